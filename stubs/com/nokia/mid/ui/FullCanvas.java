package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's UI API FullCanvas, which no registry serves: an abstract Canvas that takes
 * the whole screen. GameCanvas uses nothing else of it.
 */
public abstract class FullCanvas extends Canvas {
   protected FullCanvas() {
      this.setFullScreenMode(true);
   }
}
