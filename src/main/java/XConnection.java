import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes one GameCanvas, shows it and starts the thread that runs it.
 */
public final class XConnection extends MIDlet {
   public static XConnection instance;
   private GameCanvas canvas;

   public XConnection() {
      instance = this;
   }

   @Override
   protected void startApp() {
      if (this.canvas == null) {
         this.canvas = new GameCanvas();
         Display.getDisplay(this).setCurrent(this.canvas);
         new Thread(this.canvas).start();
      }
   }

   @Override
   protected void pauseApp() {
   }

   @Override
   protected void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }
}
