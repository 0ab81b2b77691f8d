import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet once in a MicroEmulator device without a window, the way
 * org.microemu.app.Headless does, and drives the GameCanvas that XConnection made: keys through
 * keyPressed, frames through paint into an off-screen image.
 */
final class Play {
   static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
   static GameCanvas canvas;
   static Image screen;
   static Graphics g;
   /** The canvas states seen while starting, in order. */
   static StringBuilder startStates = new StringBuilder();

   static synchronized void start() {
      if (canvas != null) {
         return;
      }

      System.setProperty("java.awt.headless", "true");
      org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "XConnection"});
      long until = System.currentTimeMillis() + 20000;
      while (canvas == null && System.currentTimeMillis() < until) {
         if (XConnection.instance != null && Display.getDisplay(XConnection.instance).getCurrent() instanceof GameCanvas) {
            canvas = (GameCanvas)Display.getDisplay(XConnection.instance).getCurrent();
         }

         Thread.yield();
      }

      // The canvas's own thread stops asking for frames while it is hidden; the tests give them.
      canvas.hideNotify();
      screen = Image.createImage(176, 208);
      g = screen.getGraphics();
      int last = -1;
      while (GameCanvas.state != 6) {
         frame();
         if (GameCanvas.state != last) {
            startStates.append(last = GameCanvas.state).append(' ');
         }
      }

      // Music off: this machine may have no sound device. GameCanvasTest turns it on.
      press(RIGHT_SOFT);
      startStates.append(GameCanvas.state).append(' ');
      // The prompt takes keys after 20 frames.
      frames(21);
      press(FIRE);
      startStates.append(GameCanvas.state);
   }

   static void frame() {
      canvas.paint(g);
   }

   static void frames(int n) {
      for (int i = 0; i < n; i++) {
         frame();
      }
   }

   /** Runs frames until the canvas is in state, at most n of them. */
   static void until(int state, int n) {
      for (int i = 0; i < n && GameCanvas.state != state; i++) {
         frame();
      }
   }

   /** Runs frames until the game is in mode, at most n of them. */
   static void untilMode(int mode, int n) {
      for (int i = 0; i < n && GameEngine.mode != mode; i++) {
         frame();
      }
   }

   /** One press: a frame with the key down, then it is let go. */
   static void press(int key) {
      canvas.keyPressed(key);
      frame();
      canvas.keyReleased(key);
   }

   static void hold(int key, int n) {
      canvas.keyPressed(key);
      frames(n);
      canvas.keyReleased(key);
      frame();
   }

   /** Back at the main menu, from wherever the last test left the program. */
   static void menu() {
      start();
      if (GameCanvas.state == 2) {
         GameEngine.mode = 36;
         frame();
      }

      for (int i = 0; i < 200 && GameCanvas.state != 7; i++) {
         canvas.keyPressed(RIGHT_SOFT);
         frame();
         canvas.keyReleased(RIGHT_SOFT);
      }
   }

   /** The canvas's private cursor: the menu entry, the settings row or the page. */
   static int cursor() {
      try {
         java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("cursor");
         f.setAccessible(true);
         return f.getInt(canvas);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   /** Moves the main menu's cursor down to an entry and picks it. */
   static void choose(int entry) {
      menu();
      while (cursor() != entry) {
         press(DOWN);
      }

      press(FIRE);
   }

   /** A new game from the menu, up to the start of play in the first chapter. */
   static void newGame() {
      choose(0);
      until(2, 100);
   }

   /** Plays the first chapter's opening up to free play. */
   static void openFirstChapter() {
      newGame();
      untilMode(41, 200);
      press(FIRE);
      untilMode(64, 200);
      press(RIGHT_SOFT);
      frame();
   }

   /** The first entity of a kind that runs a part of the script: a person (0) or an area (10). */
   static Entity scripted(int kind) {
      for (Entity e : GameEngine.entities) {
         if (e != null && e.scriptStart > 0 && e.kind == kind) {
            return e;
         }
      }

      return null;
   }

   /** Steps up to the chapter's person from the left and presses 5. */
   static void talkToPerson() {
      Entity person = scripted(0);
      GameEngine.player.posX = person.posX - 20;
      GameEngine.player.posY = person.posY;
      press(RIGHT);
      press(FIRE);
      frames(2);
   }

   /** Every foe but one is beaten, and no wave is due. */
   static void clearFoes(Entity keep) {
      GameEngine.spawnTimer = 0;
      for (int i = 0; i < GameEngine.entityCount; i++) {
         if (GameEngine.entities[i] != GameEngine.player && GameEngine.entities[i] != keep) {
            GameEngine.entities[i].changeHitPoints(-999);
         }
      }
   }

   /** Goes on into the fighting chapter and up to free play there. */
   static void openFightingChapter() {
      openFirstChapter();
      PlayerEntity p = GameEngine.player;
      Entity area = scripted(10);
      p.posX = area.posX;
      p.posY = area.posY;
      untilMode(41, 20);
      press(FIRE);
      until(2, 200);
      untilMode(64, 200);
      press(RIGHT_SOFT);
      frame();
   }

   /** Opens the character menu's item tab on the row that holds an item. */
   static void openItem(int id) {
      press(RIGHT_SOFT);
      frame();
      press(RIGHT);
      press(FIRE);
      PlayerEntity p = GameEngine.player;
      for (int row = 0; (p.inventory[row * 2] & 255) != id; row++) {
         press(DOWN);
      }

      press(FIRE);
   }

   /** Back to play from any depth of the character menu. */
   static void closeMenu() {
      for (int i = 0; i < 6 && GameEngine.mode != 1; i++) {
         press(RIGHT_SOFT);
      }
   }

   /** Binds an item to hotkey slot 0 (*), 1 (0) or 2 (#) through the item tab. */
   static void setHotkey(int id, int slot) {
      openItem(id);
      if (GameEngine.player.getItemKind(id) == 0) {
         press(DOWN);
      }

      press(FIRE);
      for (int i = 0; i < slot; i++) {
         press(RIGHT);
      }

      press(FIRE);
      closeMenu();
   }

   /** Wears a piece (or the treasure) through the item tab's first option. */
   static void wear(int id) {
      openItem(id);
      press(FIRE);
      closeMenu();
   }
}
