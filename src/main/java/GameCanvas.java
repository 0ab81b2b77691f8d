/*
 * Runs a 176x208 full-screen canvas that drives the whole game as a state machine over the static
 * field state. A background thread requests a repaint about every 50 ms, and each paint first
 * applies the last key through handleInput, then advances tick and timed work in updateLogic, then
 * draws the resulting state, so all progress happens inside paint. setState resets tick and the
 * pending key, records previousState and loads or drops the images each screen needs, while long
 * loads are split across fixed tick values so frames keep drawing. Apart from the game scene
 * itself, this class draws the splash, loading, menu, settings, help, about, save-slot and ending
 * screens, keeps six setting bytes and save summaries in a record store, and owns a single looping
 * MIDI player.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
   /**
    * Static so the static quit() can end the loop in run(); once it is false the loop exits and
    * the app is destroyed.
    */
   private static boolean running = true;
   /**
    * Set by hideNotify and cleared by showNotify; while it is set, run() yields without
    * repainting, so neither input nor logic advances.
    */
   private boolean paused;
   /**
    * Key code already passed through mapKeyCode, or -1 for none. keyPressed keeps only the latest
    * press and handleInput clears it after each frame, so a press is acted on at most once.
    */
   public static int lastKey;
   public GameEngine scene;
   /**
    * Start of the current frame; run() waits until 50 ms have passed from it before requesting the
    * next repaint.
    */
   private long lastFrameTime;
   private Image splashImage;
   private Image splashImage2;
   private Image loadingImage;
   private Image backgroundImage;
   private Image uiImage;
   private Image panelImage;
   private Image progressBarImage;
   /**
    * Reused as a timer: the splash screens measure from construction, and updateLogic restarts it
    * when leaving state 0 so state 5 can time its own first 2 seconds.
    */
   private long startTime;
   /**
    * Selection index whose meaning depends on state: main-menu row 0..5, settings row 0..6, help
    * page, first visible line of the about text, or save slot. setState and the return paths in
    * handleInput reset or restore it for each screen.
    */
   private int cursor;
   /**
    * Four ints per save slot, filled by parseSaveRecord: the record's first byte, then hours,
    * minutes and seconds of play time. Eight entries hold two slots.
    */
   public static int[] slotPlayTimes = new int[8];
   /**
    * Number of slots parseSaveRecord has counted; the menus treat slots below it as present.
    */
   public static int saveCount;
   /**
    * Grows on every loading screen, so each load shows the next tip, taken modulo 6.
    */
   private int tipIndex;
   /**
    * Loading-screen tips; each begins with '&' so wrapText marks its first line as an indented
    * paragraph.
    */
   private String[] tips = new String[]{
      "&\u83dc\u5355\u4e2d\u201c\u6e38\u620f\u5730\u56fe\u201d\u53ef\u67e5\u770b\u5927\u5730\u56fe",
      "&\u6309\u4f4f\u201c5\u201d\u952e\u4e0d\u677e\u53ef\u4ee5\u8fde\u7eed\u653b\u51fb\uff0c\u666e\u901a\u653b\u51fb\u6709\u81ea\u52a8\u201c\u7784\u51c6\u201d\u529f\u80fd",
      "&\u6309*\uff0c0\uff0c#\u4f7f\u7528\u5feb\u6377\u952e",
      "&\u53cc\u51fb\u201c5\u201d\u952e\u4f7f\u7528\u6cd5\u5b9d",
      "&\u5173\u95ed\u97f3\u4e50\u80fd\u4f7f\u6e38\u620f\u66f4\u4e3a\u6d41\u7545",
      "&\u201c\u4efb\u52a1\u5217\u8868\u201d\u53ef\u4ee5\u67e5\u770b\u5f53\u524d\u4efb\u52a1\u8be6\u60c5"
   };
   public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
   /**
    * Line height of smallFont; rows in the text screens are spaced fontHeight + 4 apart.
    */
   public static int fontHeight = smallFont.getHeight();
   /**
    * Width of one CJK glyph in smallFont, the unit for paragraph indents (two glyphs) and for
    * rounding wrap widths.
    */
   public static int cjkCharWidth = smallFont.charWidth('\u6211');
   /**
    * Index 0 is wrapped for the help screen and index 1 for the about screen; '&' and '$' are
    * layout markers read by wrapText.
    */
   private String[] storyText = new String[]{
      "&\u659c45\u5ea6\u89d2\u7684\u52a8\u4f5c\u89d2\u8272\u626e\u6f14\u6e38\u620f\uff0c\u5168\u7bc7\u4e2d\u56fd\u98ce\u5473\u6d53\u539a\uff0c\u5374\u4e0d\u4e4f\u65f6\u5c1a\u5143\u7d20\uff0c\u73a9\u5bb6\u626e\u6f14\u7684\u4e3b\u89d2\u5949\u5e08\u7236\u4e4b\u547d\uff0c\u4e0b\u5c71\u5bfb\u627e\u4e0a\u53e4\u7684\u795e\u5668\uff0c\u4e00\u8def\u8fc7\u5173\u65a9\u5c06\uff0c\u4f38\u5f20\u6b63\u4e49\u3002\u6700\u540e\u6d88\u706d\u4e86\u7f6a\u9b41\u7978\u9996\u5e7d\u51a5\u9b3c\u738b\uff0c\u8ba9\u4eba\u95f4\u91cd\u65b0\u6062\u590d\u5b89\u5b81\u3002&$\u57fa\u672c\u64cd\u4f5c$\u5de6\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355\uff0c\u786e\u5b9a$\u53f3\u8f6f\u952e\uff1a\u4eba\u7269\u83dc\u5355\uff0c\u8fd4\u56de$\u6570\u5b57\u952e5\uff0c\u786e\u5b9a\u952e\uff1a\u786e\u5b9a",
      "$\u793a\u4f8b\u7f51\u7edc\u7248\u6743\u6240\u6709$\u6837\u672c\u6e38\u620f\u72ec\u5bb6\u53d1\u884c$www.publisher.example$\u5ba2\u670d\u7535\u8bdd\uff1a$000-00000000$service@publisher.example"
   };
   /**
    * Text rows that fit in one help page or in the about window, set by setState from the font
    * height.
    */
   private int linesPerPage;
   private int textX;
   private int textY;
   private String[] textLines;
   /**
    * Static because the public static drawSoftKeys reads it; it is loaded at tick 22 of state 5,
    * so soft keys cannot be drawn before then.
    */
   public static Image commandImage;
   private Image keypadImage;
   private Image digitImage;
   private Image hudImage;
   private Image keyImage;
   private Image treasureImage;
   /**
    * Passed to ImageLoader.releaseGroup when help that was opened from the game is closed.
    */
   public static int selectedSlot;
   /**
    * Current screen number. Change it through setState, except where handleInput writes it
    * directly to keep tick, cursor and previousState.
    */
   public static int state = 0;
   /**
    * Screen before the last setState; decides where settings and help return to and whether state
    * 2 plays its opening wipe.
    */
   public static int previousState;
   /**
    * Frame counter, incremented once per paint by updateLogic and reset to 0 by setState; staged
    * loads, blinking and animations are keyed on it.
    */
   public static int tick;
   /**
    * At most one player exists; closeMusic nulls it so the next startMusic builds a fresh one from
    * musicPath.
    */
   public static Player musicPlayer;
   /**
    * Resource read by startMusic; a change only takes effect when a new player is created.
    */
   public static String musicPath = "/0.mid";
   /**
    * Music preference; when false the resumeMusic calls in the notify handlers, the menu and the
    * load sequences are skipped, although startMusic may still create a prefetched player.
    */
   public static boolean musicOn = true;
   /**
    * Six setting bytes stored as record 1: [0] the isHealAutoOn toggle, [1] and [2] its low and
    * high thresholds in tens of percent, [3] the isManaAutoOn toggle, [4] and [5] its thresholds.
    * Editing keeps each threshold in 1..9 with low not above high.
    */
   public static byte[] settings;

   /**
    * Loads the loading image and both splash images and starts the splash timer. An exception from
    * either createImage is swallowed; if the first one throws, the second is not attempted and
    * both splash fields stay null.
    */
   public GameCanvas() {
      this.loadingImage = ImageLoader.load(4, 0);

      try {
         this.splashImage = Image.createImage("/splogo.png");
         this.splashImage2 = Image.createImage("/splogo_2.png");
      } catch (Exception e) {
      }

      this.startTime = System.currentTimeMillis();
   }

   /**
    * Draws text four times in outlineColor, shifted one pixel left, right, up and down, then once
    * in textColor on top, giving a one-pixel outline. The anchor is passed through unchanged, and
    * textColor stays the current colour afterwards.
    */
   public static void drawOutlinedString(Graphics g, String text, int x, int y, int textColor, int outlineColor, int anchor) {
      g.setColor(outlineColor);

      for (int offset = -1; offset < 2; offset += 2) {
         g.drawString(text, x + offset, y, anchor);
      }

      for (int offset = -1; offset < 2; offset += 2) {
         g.drawString(text, x, y + offset, anchor);
      }

      g.setColor(textColor);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Fills a small triangle of |direction| rows in the current colour. Row i spans x - 1 - |i| to
    * x + |i|, so direction 4 draws rows y..y+3 with widths 2, 4, 6 and 8 (pointing up), and -4
    * draws rows y, y-1, y-2 and y-3 widening upward (pointing down). A direction of 0 draws
    * nothing.
    */
   public static void drawTriangleBar(Graphics g, int x, int y, int direction) {
      int step = direction > 0 ? 1 : -1;
      int i = 0;

      while (i != direction) {
         g.drawLine(x + Math.abs(i), y + i, x - 1 - Math.abs(i), y + i);
         i += step;
      }
   }

   /**
    * Frame loop. The outer pass stamps the frame start. The inner loop yields while paused;
    * otherwise it requests a repaint, spins until 50 ms after the stamp, and jumps back to the
    * outer loop to stamp the next frame. repaint only queues a paint, and the system calls paint
    * later, where the real work runs.
    */
   public final void run() {
      outer:
      while (running) {
         this.lastFrameTime = System.currentTimeMillis();

         while (running) {
            // lastFrameTime is not restamped while paused, so the first frame after resuming does
            // not wait.
            if (this.paused) {
               Thread.yield();
               continue;
            }

            this.repaint();

            // Limits repaint requests to about 20 per second.
            while (System.currentTimeMillis() - this.lastFrameTime < 50L) {
               Thread.yield();
            }

            continue outer;
         }
      }

      // Reached only after quit() has cleared running.
      XConnection.instance.destroyApp(true);
   }

   /**
    * When the canvas is hidden, stops and releases the player if music is on, halts the frame loop
    * and drops any pending key so it cannot fire on return.
    */
   @Override
   protected final void hideNotify() {
      if (musicOn) {
         pauseMusic();
         closeMusic();
      }

      this.paused = true;
      lastKey = -1;
   }

   /**
    * Resumes the loop; resumeMusic recreates the player that hideNotify released.
    */
   @Override
   protected final void showNotify() {
      if (musicOn) {
         resumeMusic();
      }

      this.paused = false;
   }

   /**
    * Releases the music and stops the run loop, which then destroys the app; called from the last
    * main-menu row.
    */
   private static void quit() {
      if (musicOn) {
         pauseMusic();
         closeMusic();
      }

      running = false;
   }

   // '&' starts an indented paragraph, '$' forces a line break; other text wraps at maxWidth.
   private static String[] wrapText(String text, int maxWidth) {
      // Returns one string per line. A leading '&' is kept on lines that open a paragraph, and the
      // marker characters themselves are dropped. Scanning starts at index 1, so text must be
      // non-empty. Example: "&ab$cd" gives {"&ab", "cd"}, because the '$' at index 3 ends the
      // first line and the next line starts after it.
      int lineCount = 0;
      int start = 1;
      int indent = cjkCharWidth * 2;
      int lineWidth = 0;
      String prefix = "";
      Vector vector = new Vector();
      // A leading '&' reserves two CJK widths for the first line's indent and stays as a prefix,
      // which drawPage and paint check for.
      if (text.charAt(0) == '&') {
         lineWidth = indent;
         prefix = "&";
      }

      for (int i = 1; i < text.length(); i++) {
         if (text.charAt(i) == '$') {
            vector.addElement(prefix + text.substring(start, i));
            start = i + 1;
            lineWidth = 0;
            prefix = "";
            lineCount++;
         } else if (text.charAt(i) == '&') {
            vector.addElement(prefix + text.substring(start, i));
            start = i + 1;
            lineWidth = indent;
            prefix = "&";
            lineCount++;
         } else if (lineWidth + smallFont.substringWidth(text, start, i - start + 1) > maxWidth) {
            vector.addElement(prefix + text.substring(start, i));
            start = i;
            lineWidth = 0;
            prefix = "";
            lineCount++;
         }
      }

      // Whatever follows the last break becomes the final line; it is empty when the text ends
      // with a marker. lineCount always equals the vector size.
      vector.addElement(prefix + text.substring(start));
      lineCount++;
      String[] lines = new String[lineCount];

      for (int i = 0; i < lineCount; i++) {
         lines[i] = (String)vector.elementAt(i);
      }

      return lines;
   }

   // '^' followed by b, g or r switches the colour; any other code resets it to white.
   public static void drawColoredText(String text, int x, int y, int anchor, Graphics g) {
      // Draws the runs between colour codes, moving x right by each run's width. For "a^rb": "a"
      // is drawn at x, x grows by its width, pos jumps to 3, the colour becomes 0xFF0000, and "b"
      // is drawn after it.
      int pos = 0;

      int colorCode;
      // Segments are left-anchored because x advances by each segment's measured width. Each code
      // spans two characters. Text before the first code uses whatever colour g already has.
      while ((colorCode = text.indexOf('^', pos)) >= 0) {
         g.drawSubstring(text, pos, colorCode - pos, x, y, anchor | Graphics.LEFT);
         x += smallFont.substringWidth(text, pos, colorCode - pos);
         pos = colorCode + 2;
         // A '^' as the last character makes charAt(colorCode + 1) throw, so every code needs its
         // letter.
         switch (text.charAt(colorCode + 1)) {
            case 'b':
               g.setColor(255);
               break;
            case 'g':
               g.setColor(65280);
               break;
            case 'r':
               g.setColor(16711680);
               break;
            default:
               g.setColor(16777215);
         }
      }

      g.drawSubstring(text, pos, text.length() - pos, x, y, anchor | Graphics.LEFT);
   }

   // Like wrapText, but carries the current '^' colour code over to each new line.
   public static String[] wrapColoredText(String text, int maxWidth) {
      // Returns lines in which each continuation begins with the colour code in effect, so each
      // line can be drawn on its own by drawColoredText. For "&x^ryy$z": at the '^' the prefix
      // becomes "&x^r", start moves past the code and lastCode becomes 'r'; the '$' then emits
      // "&x^ryy", and the last line is "^rz".
      int lineCount = 0;
      int start = 1;
      int indent = cjkCharWidth * 2;
      int lineWidth = 0;
      String prefix = "";
      // drawColoredText matches no case for 'w', so a line carried over before any code starts
      // white through its default branch.
      char lastCode = 'w';
      Vector vector = new Vector();
      if (text.charAt(0) == '&') {
         lineWidth = indent;
         prefix = "&";
      }

      for (int i = 1; i < text.length(); i++) {
         if (text.charAt(i) == '$') {
            vector.addElement(prefix + text.substring(start, i));
            start = i + 1;
            lineWidth = 0;
            prefix = "^" + lastCode;
            lineCount++;
         } else if (text.charAt(i) == '&') {
            vector.addElement(prefix + text.substring(start, i));
            start = i + 1;
            lineWidth = indent;
            prefix = "&^" + lastCode;
            lineCount++;
         } else if (text.charAt(i) == '^') {
            prefix = prefix + text.substring(start, i);
            prefix = prefix + text.substring(i, i + 2);
            lineWidth += smallFont.substringWidth(text, start, i - start);
            start = i + 2;
            i++;
            lastCode = text.charAt(i);
         } else if (lineWidth + smallFont.substringWidth(text, start, i - start + 1) > maxWidth) {
            vector.addElement(prefix + text.substring(start, i));
            start = i;
            lineWidth = 0;
            // A width break in the middle of a run repeats the current code at the start of the
            // new line; '&' and '$' breaks do the same with their own prefixes.
            prefix = "^" + lastCode;
            lineCount++;
         }
      }

      vector.addElement(prefix + text.substring(start));
      lineCount++;
      String[] lines = new String[lineCount];

      for (int i = 0; i < lineCount; i++) {
         lines[i] = (String)vector.elementAt(i);
      }

      return lines;
   }

   /**
    * Draws the title background and, once 20 ticks have passed, shows the prompt for 8 of every 16
    * ticks, outlined in black and centred on the bottom edge.
    */
   private void drawStartPrompt(Graphics g) {
      g.setClip(0, 0, 176, 208);
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.drawImage(this.backgroundImage, 0, 0, 20);
      if (tick > 20 && tick % 16 < 8) {
         drawOutlinedString(g, "<\u6309\u4efb\u610f\u952e\u8fdb\u5165>", 88, 206, 16776960, 0, 33);
      }
   }

   /**
    * Covers the screen in the current colour except for a central opening that grows with
    * progress; paint uses it as the reveal when play starts. For progress 60: halfSpan is
    * 60*173/100 = 103, halved to 51; halfW is 37 and top is 44. The bands above row 44, below row
    * 164, left of x 37 and right of x 139 are filled.
    */
   private static void drawWipe(Graphics g, int progress) {
      int halfSpan = progress * 173 / 100;
      halfSpan /= 2;
      int halfW = 88 - halfSpan;
      int top = 104 - progress;
      g.setClip(0, 0, 176, 208);
      // Each pair of bands is skipped once the opening reaches that edge: the vertical pair from
      // progress 104, the side pair once halfSpan reaches 88, at progress 102.
      if (104 - progress > 0) {
         g.fillRect(0, 0, 176, 104 - progress);
         g.fillRect(0, 104 + progress, 176, 104 - progress);
      }

      if (88 - halfSpan > 0) {
         g.fillRect(0, 104 - progress, 88 - halfSpan, progress * 2);
         g.fillRect(88 + halfSpan, 104 - progress, 88 - halfSpan, progress * 2);
      }

      // Horizontal lines inside the opening cut off its corners, moving 100/173 px sideways per
      // row, the same ratio that scales halfSpan.
      for (int i = 0; i < progress / 2; i++) {
         g.drawLine(halfW, top + i, halfW + halfSpan - i * 100 / 173, top + i);
         g.drawLine(halfW + halfSpan * 2, top + i, halfW + halfSpan + i * 100 / 173, top + i);
         g.drawLine(halfW, top + progress * 2 - i, halfW + halfSpan - i * 100 / 173, top + progress * 2 - i);
         g.drawLine(halfW + halfSpan * 2, top + progress * 2 - i, halfW + halfSpan + i * 100 / 173, top + progress * 2 - i);
      }

      int i = top + progress / 2;

      // Fills triangles against the left and right sides of the opening that widen row by row
      // toward its centre row 104, again by 100/173 px per row.
      for (int row = 0; row < progress / 2 + 1; row++) {
         g.drawLine(halfW, i + row, halfW + row * 100 / 173, i + row);
         g.drawLine(halfW + halfSpan * 2, i + row, halfW + halfSpan * 2 - row * 100 / 173, i + row);
         g.drawLine(halfW, i + progress - row, halfW + row * 100 / 173, i + progress - row);
         g.drawLine(halfW + halfSpan * 2, i + progress - row, halfW + halfSpan * 2 - row * 100 / 173, i + progress - row);
      }
   }

   /**
    * Draws six menu rows 22 px apart starting at y 38. Row i takes the strip at i*56 when it is
    * selected and the strip at 336 + i*56 otherwise. The sprite at 672 is drawn on both sides of
    * the cursor row, once with transform 8192 and once with 0.
    */
   private void drawMainMenu(Graphics g, int cursor) {
      g.drawImage(this.backgroundImage, 0, 0, 20);
      drawDialogBox(g, this.panelImage, 148, 164, false);
      ImageLoader.drawRegion(g, this.uiImage, 672, 0, 30, 19, 8192, 30, 38 + cursor * 22);
      ImageLoader.drawRegion(g, this.uiImage, 672, 0, 30, 19, 0, 116, 38 + cursor * 22);

      for (int i = 0; i < 6; i++) {
         if (cursor == i) {
            ImageLoader.drawRegion(g, this.uiImage, i * 56, 0, 56, 19, 0, 60, 38 + i * 22);
         } else {
            ImageLoader.drawRegion(g, this.uiImage, 336 + i * 56, 0, 56, 19, 0, 60, 38 + i * 22);
         }
      }
   }

   /**
    * Draws the 14x12 soft-key icons from commandImage in the bottom-left and bottom-right corners;
    * the left icon is the image's first 14 px and the right icon the next 14.
    */
   public static void drawSoftKeys(Graphics g, boolean hasLeft, boolean hasRight) {
      if (hasLeft) {
         ImageLoader.drawRegion(g, commandImage, 0, 0, 14, 12, 0, 2, 194);
      }

      if (hasRight) {
         ImageLoader.drawRegion(g, commandImage, 14, 0, 14, 12, 0, 160, 194);
      }
   }

   /**
    * Draws three 26x25 key tiles 35 px apart and stamps a digit into the bottom-right corner of
    * each. Digits index a strip of 6 px glyphs, so digit 5 reads from x 30.
    */
   private void drawSkillBar(Graphics g, int x, int y, int leftDigit, int midDigit, int rightDigit) {
      ImageLoader.drawRegion(g, this.keyImage, 52, 0, 26, 25, 0, x, y);
      ImageLoader.drawRegion(g, this.keyImage, 104, 0, 26, 25, 0, x + 35, y);
      ImageLoader.drawRegion(g, this.keyImage, 156, 0, 26, 25, 0, x + 70, y);
      g.setClip(0, 0, 176, 208);
      g.setColor(0);
      // Black 7x10 patches clear the corner under each digit before the digit is drawn.
      g.fillRect(x + 26 - 1 - 6, y + 25 - 10, 7, 10);
      g.fillRect(x + 26 - 1 + 35 - 6, y + 25 - 10, 7, 10);
      g.fillRect(x + 26 - 1 + 70 - 6, y + 25 - 10, 7, 10);
      ImageLoader.drawRegion(g, this.digitImage, leftDigit * 6, 0, 6, 8, 0, x + 26 - 6, y + 25 - 9);
      ImageLoader.drawRegion(g, this.digitImage, midDigit * 6, 0, 6, 8, 0, x + 35 + 26 - 6, y + 25 - 9);
      ImageLoader.drawRegion(g, this.digitImage, rightDigit * 6, 0, 6, 8, 0, x + 70 + 26 - 6, y + 25 - 9);
   }

   /**
    * Same layout as drawSkillBar, but each part is limited to the given rectangle so the bar can
    * sit inside a demo box; the rectangle also replaces the full-screen clip for the black
    * patches.
    */
   private void drawSkillBarClipped(
      Graphics g, int x, int y, int leftDigit, int midDigit, int rightDigit, int clipX, int clipY, int clipW, int clipH
   ) {
      ImageLoader.drawRegionClipped(g, this.keyImage, 52, 0, 26, 25, 0, x, y, clipX, clipY, clipW, clipH);
      ImageLoader.drawRegionClipped(g, this.keyImage, 104, 0, 26, 25, 0, x + 35, y, clipX, clipY, clipW, clipH);
      ImageLoader.drawRegionClipped(g, this.keyImage, 156, 0, 26, 25, 0, x + 70, y, clipX, clipY, clipW, clipH);
      g.setClip(clipX, clipY, clipW, clipH);
      g.setColor(0);
      g.fillRect(x + 26 - 1 - 6, y + 25 - 10, 7, 10);
      g.fillRect(x + 26 - 1 + 35 - 6, y + 25 - 10, 7, 10);
      g.fillRect(x + 26 - 1 + 70 - 6, y + 25 - 10, 7, 10);
      ImageLoader.drawRegionClipped(
         g, this.digitImage, leftDigit * 6, 0, 6, 8, 0, x + 26 - 6, y + 25 - 9, clipX, clipY, clipW, clipH
      );
      ImageLoader.drawRegionClipped(
         g, this.digitImage, midDigit * 6, 0, 6, 8, 0, x + 35 + 26 - 6, y + 25 - 9, clipX, clipY, clipW, clipH
      );
      ImageLoader.drawRegionClipped(
         g, this.digitImage, rightDigit * 6, 0, 6, 8, 0, x + 70 + 26 - 6, y + 25 - 9, clipX, clipY, clipW, clipH
      );
   }

   /**
    * Draws one help page. Pages below totalPages show wrapped text and the next fifteen are fixed
    * diagrams, so the counter shows totalPages + 15 pages. With 23 lines at 7 per page, totalPages
    * is 4 and the first page reads 1 / 19.
    */
   private void drawPage(Graphics g, int page) {
      // Ceiling division: a partly filled last page still counts.
      int totalPages = this.textLines.length / this.linesPerPage + (this.textLines.length % this.linesPerPage == 0 ? 0 : 1);
      if (page < totalPages) {
         g.setClip(0, 0, 176, 208);
         g.setColor(16777215);
         int end = Math.min(this.textLines.length, page * this.linesPerPage + this.linesPerPage);

         for (int i = page * this.linesPerPage; i < end; i++) {
            // '&' marks a paragraph start from wrapText; the marker is skipped and the rest is
            // indented by two CJK widths.
            if (this.textLines[i].startsWith("&")) {
               g.drawSubstring(
                  this.textLines[i], 1, this.textLines[i].length() - 1, this.textX + cjkCharWidth * 2, this.textY + (i - page * this.linesPerPage) * (fontHeight + 4), 20
               );
            } else {
               g.drawString(this.textLines[i], this.textX, this.textY + (i - page * this.linesPerPage) * (fontHeight + 4), 20);
            }
         }
      } else if (page == totalPages) {
         g.setClip(5, 0, 166, 208);
         g.drawImage(this.hudImage, -23, 80, 20);
         g.setColor(8587703);
         g.fillRect(63, 118, 64, 4);
         g.setColor(11799727);
         g.fillRect(63, 120, 64, 1);
         g.setClip(10, 86, 176, 32);
         g.drawImage(this.hudImage, -189, 125, 36);
         g.setClip(20, 87, 23, 32);
         g.drawImage(this.hudImage, 20, 126, 36);
         drawSkillBar(g, 60, 87, 5, 8, 8);
         g.setClip(0, 0, 176, 208);
         g.setColor(16711680);
         g.drawLine(24, 112, 24, 133);
         g.drawLine(27, 92, 27, 75);
         g.drawLine(72, 92, 72, 71 - fontHeight);
         g.drawLine(142, 92, 142, 75);
         g.drawLine(107, 104, 107, 130);
         g.drawLine(72, 130, 107, 130);
         g.drawLine(72, 130, 72, 137 + fontHeight);
         g.drawLine(117, 120, 117, 130);
         g.drawLine(142, 130, 117, 130);
         g.drawLine(142, 130, 142, 133);
         g.setColor(16777215);
         g.drawString("\u751f\u547d", 24, 135, 17);
         g.drawString("\u6cd5\u529b", 27, 73, 33);
         g.drawString("\u5feb\u6377\u952e*", 72, 71 - fontHeight - 2, 33);
         g.drawString("\u5feb\u6377\u952e#", 142, 73, 33);
         g.drawString("\u5feb\u6377\u952e0", 72, 137 + fontHeight + 2, 17);
         g.drawString("\u7ecf\u9a8c", 142, 135, 17);
      } else if (page == totalPages + 1) {
         g.setClip(0, 0, 176, 208);
         g.drawImage(this.treasureImage, 172, 36, 24);
         g.setClip(5, 0, 166, 208);
         g.drawImage(this.hudImage, -23, 150 - fontHeight, 20);
         g.setColor(8587703);
         g.fillRect(63, 188 - fontHeight, 64, 4);
         g.setColor(11799727);
         g.fillRect(63, 190 - fontHeight, 64, 1);
         g.setColor(8239099);
         g.fillRect(146, 58, 24, 3);
         g.setClip(10, 156 - fontHeight, 176, 32);
         g.drawImage(this.hudImage, -189, 195 - fontHeight, 36);
         g.setClip(20, 157 - fontHeight, 23, 32);
         g.drawImage(this.hudImage, 20, 196 - fontHeight, 36);
         drawSkillBar(g, 60, 157 - fontHeight, 5, 8, 8);
         g.setClip(0, 0, 176, 208);
         g.setColor(16711680);
         g.drawLine(140, 47, 126, 47);
         g.drawLine(153, 60, 153, 68);
         g.setColor(16777215);
         g.drawString("\u6cd5\u5b9d", 122, 47 + fontHeight / 2, 40);
         g.drawString("\u6cd5\u5b9d\u80fd\u91cf", 170, 72, 24);
      } else if (page == totalPages + 2) {
         drawKeypadHint(g, 2, 0, 3, 28);
         this.drawScrollingGrid(g, 6, 83, 60);
         ImageLoader.drawAnimation(g, 38, 49, tick, 127, 104, 0);
         g.setClip(0, 0, 176, 208);
         g.setColor(16777215);
         g.drawString("\u5411\u4e0a\u79fb\u52a8", 127, 152, 17);
      } else if (page == totalPages + 3) {
         drawKeypadHint(g, 8, 0, 3, 28);
         this.drawScrollingGrid(g, 2, 83, 60);
         ImageLoader.drawAnimation(g, 38, 17, tick, 127, 104, 0);
         g.setClip(0, 0, 176, 208);
         g.setColor(16777215);
         g.drawString("\u5411\u4e0b\u79fb\u52a8", 127, 152, 17);
      } else if (page == totalPages + 4) {
         drawKeypadHint(g, 4, 0, 3, 28);
         this.drawScrollingGrid(g, 0, 83, 60);
         ImageLoader.drawAnimation(g, 38, 1, tick, 127, 104, 0);
         g.setClip(0, 0, 176, 208);
         g.setColor(16777215);
         g.drawString("\u5411\u5de6\u79fb\u52a8", 127, 152, 17);
      } else if (page == totalPages + 5) {
         drawKeypadHint(g, 6, 0, 3, 28);
         this.drawScrollingGrid(g, 4, 83, 60);
         ImageLoader.drawAnimation(g, 38, 33, tick, 127, 104, 0);
         g.setClip(0, 0, 176, 208);
         g.setColor(16777215);
         g.drawString("\u5411\u53f3\u79fb\u52a8", 127, 152, 17);
      } else if (page == totalPages + 6) {
         drawKeypadHint(g, 1, 0, 3, 28);
         this.drawScrollingGrid(g, 7, 83, 60);
         ImageLoader.drawAnimation(g, 38, 57, tick, 127, 104, 0);
         g.setClip(0, 0, 176, 208);
         g.setColor(16777215);
         g.drawString("\u5411\u5de6\u4e0a\u79fb\u52a8", 127, 152, 17);
      } else if (page == totalPages + 7) {
         drawKeypadHint(g, 3, 0, 3, 28);
         this.drawScrollingGrid(g, 5, 83, 60);
         ImageLoader.drawAnimation(g, 38, 41, tick, 127, 104, 0);
         g.setClip(0, 0, 176, 208);
         g.setColor(16777215);
         g.drawString("\u5411\u53f3\u4e0a\u79fb\u52a8", 127, 152, 17);
      } else if (page == totalPages + 8) {
         drawKeypadHint(g, 7, 0, 3, 28);
         this.drawScrollingGrid(g, 1, 83, 60);
         ImageLoader.drawAnimation(g, 38, 9, tick, 127, 104, 0);
         g.setClip(0, 0, 176, 208);
         g.setColor(16777215);
         g.drawString("\u5411\u5de6\u4e0b\u79fb\u52a8", 127, 152, 17);
      } else if (page == totalPages + 9) {
         drawKeypadHint(g, 9, 0, 3, 28);
         this.drawScrollingGrid(g, 3, 83, 60);
         ImageLoader.drawAnimation(g, 38, 25, tick, 127, 104, 0);
         g.setClip(0, 0, 176, 208);
         g.setColor(16777215);
         g.drawString("\u5411\u53f3\u4e0b\u79fb\u52a8", 127, 152, 17);
      } else if (page == totalPages + 10) {
         // The second argument 18 + tick % 21 / 7 cycles through 18, 19 and 20, changing every 7
         // ticks.
         drawKeypadHint(g, 5, 0, 3, 28);
         this.drawScrollingGrid(g, -1, 83, 60);
         ImageLoader.drawAnimation(g, 38, 18 + tick % 21 / 7, tick, 127, 104, 0);
         g.setClip(0, 0, 176, 208);
         g.setColor(16777215);
         g.drawString("\u666e\u901a\u653b\u51fb", 127, 152, 17);
      } else if (page == totalPages + 11) {
         this.drawScrollingGrid(g, -1, 83, 60);
         int phase = tick % 40;
         if (phase > 17 && phase < 26) {
            ImageLoader.drawAnimationClipped(g, 42, 0, phase - 18, 127, 104, 0, 84, 61, 86, 86);
         }

         if (phase < 25 && phase > 17) {
            ImageLoader.drawAnimation(g, 38, 18, phase - 18, 127, 104, 0);
         } else {
            ImageLoader.drawAnimation(g, 38, 16, phase, 127, 104, 0);
         }

         drawKeypadHint(g, 5, 1, 3, 28);
         g.setClip(0, 0, 176, 208);
         g.setColor(16777215);
         g.drawString("\u4f7f\u7528\u6cd5\u5b9d", 127, 152, 17);
      } else if (page == totalPages + 12) {
         drawKeypadHint(g, 10, 2, 3, 28);
         g.setClip(83, 60, 88, 88);
         g.setColor(6505533);
         g.fillRect(83, 60, 88, 88);
         g.drawImage(this.hudImage, 147, 80, 17);
         if (tick % 8 < 4) {
            g.setColor(16776960);
         } else {
            g.setColor(16711680);
         }

         g.drawRect(84, 85, 31, 28);
         this.drawSkillBarClipped(g, 87, 87, Math.max(0, 9 - (tick + 20) % 480 / 40), 9, 9, 83, 60, 88, 88);
         g.setClip(0, 0, 176, 208);
         g.setColor(16777215);
         g.drawString("\u5feb\u6377\u952e*", 127, 152, 17);
      } else if (page == totalPages + 13) {
         drawKeypadHint(g, 11, 2, 3, 28);
         g.setClip(83, 60, 88, 88);
         g.setColor(6505533);
         g.fillRect(83, 60, 88, 88);
         g.drawImage(this.hudImage, 138, 80, 17);
         if (tick % 8 < 4) {
            g.setColor(16776960);
         } else {
            g.setColor(16711680);
         }

         g.drawRect(110, 85, 31, 28);
         this.drawSkillBarClipped(g, 78, 87, 9, Math.max(0, 9 - (tick + 20) % 480 / 40), 9, 83, 60, 88, 88);
         g.setClip(0, 0, 176, 208);
         g.setColor(16777215);
         g.drawString("\u5feb\u6377\u952e0", 127, 152, 17);
      } else if (page == totalPages + 14) {
         drawKeypadHint(g, 12, 2, 3, 28);
         g.setClip(83, 60, 88, 88);
         g.setColor(6505533);
         g.fillRect(83, 60, 88, 88);
         g.drawImage(this.hudImage, 129, 80, 17);
         if (tick % 8 < 4) {
            g.setColor(16776960);
         } else {
            g.setColor(16711680);
         }

         g.drawRect(136, 85, 31, 28);
         this.drawSkillBarClipped(g, 69, 87, 9, 9, Math.max(0, 9 - (tick + 20) % 480 / 40), 83, 60, 88, 88);
         g.setClip(0, 0, 176, 208);
         g.setColor(16777215);
         g.drawString("\u5feb\u6377\u952e#", 127, 152, 17);
      }

      // Common footer: a page counter and two arrows that slide outward by tick % 8 px.
      g.setClip(0, 0, 176, 208);
      g.setColor(16776960);
      g.drawString(page + 1 + " / " + (totalPages + 15), 88, 202, 33);
      g.drawString("<", 88 - cjkCharWidth * 2 - tick % 8, 202, 40);
      g.drawString(">", 88 + cjkCharWidth * 2 + tick % 8, 202, 36);
   }

   /**
    * Fills an 88x88 box and draws the diagonal grid shifted by tick so it appears to scroll.
    * Horizontal shifts advance 2 px per tick modulo 44 and vertical shifts 1 px modulo 22, one
    * grid period each, so the pattern repeats without a jump. -1 keeps the grid still, and any
    * value not listed draws only the fill.
    */
   private void drawScrollingGrid(Graphics g, int gridDir, int gridX, int gridY) {
      // The clip limits both the fill and the grid to the inner 86x86.
      g.setClip(gridX + 1, gridY + 1, 86, 86);
      g.setColor(6505533);
      g.fillRect(gridX, gridY, 88, 88);
      g.setColor(0);
      if (gridDir == -1) {
         drawGridLines(g, gridX, gridY);
      } else if (gridDir == 2) {
         drawGridLines(g, gridX, gridY - tick * 1 % 22);
      } else if (gridDir == 6) {
         drawGridLines(g, gridX, gridY - 22 + tick * 1 % 22);
      } else if (gridDir == 0) {
         drawGridLines(g, gridX - 44 + tick * 2 % 44, gridY);
      } else if (gridDir == 4) {
         drawGridLines(g, gridX - tick * 2 % 44, gridY);
      } else if (gridDir == 1) {
         drawGridLines(g, gridX - 44 + tick * 2 % 44, gridY - tick * 1 % 22);
      } else if (gridDir == 3) {
         drawGridLines(g, gridX - tick * 2 % 44, gridY - tick * 1 % 22);
      } else if (gridDir == 7) {
         drawGridLines(g, gridX - 44 + tick * 2 % 44, gridY - 22 + tick * 1 % 22);
      } else if (gridDir == 5) {
         drawGridLines(g, gridX - tick * 2 % 44, gridY - 22 + tick * 1 % 22);
      }
   }

   /**
    * Draws lines of slope 1/2 in both directions across a 132x110 area, crossing into a diamond
    * lattice with a period of 44 by 22 px. The area is one period larger than the 88 px box, so it
    * still covers the box at any scroll offset.
    */
   private static void drawGridLines(Graphics g, int x, int y) {
      for (int i = 0; i < 3; i++) {
         g.drawLine(x + i * 44, y, x + 132, y + (3 - i) * 22);
         g.drawLine(x + (3 - i) * 44, y, x, y + (3 - i) * 22);
         g.drawLine(x + i * 44, y + 110, x + 132, y + (2 + i) * 22);
         g.drawLine(x + (3 - i) * 44, y + 110, x, y + (2 + i) * 22);
      }

      // Two longer diagonals complete the lattice across the middle rows.
      g.drawLine(x, y + 22, x + 132, y + 88);
      g.drawLine(x + 132, y + 22, x, y + 88);
   }

   /**
    * Chooses which key to light, then draws the keypad. animType 0 lights keyId steadily. 1 lights
    * it at phases 11-12 and 16-17 of a 40-tick cycle. 2 lights it at phases 16-19 while tick % 480
    * is below 400. 13 is used for nothing lit, because drawKeypad matches key ids only up to 12.
    */
   private void drawKeypadHint(Graphics g, int keyId, int animType, int x, int y) {
      int litKey;
      if (animType == 0) {
         litKey = keyId;
      } else {
         int phase = tick % 40;
         if (animType == 2) {
            if (phase > 15 && phase < 20 && tick % 480 < 400) {
               litKey = keyId;
            } else {
               litKey = 13;
            }
         } else if ((phase > 10 && phase < 13 || phase > 15 && phase < 18)) {
            litKey = keyId;
         } else {
            litKey = 13;
         }
      }

      this.drawKeypad(g, litKey, x, y);
   }

   /**
    * Draws a five-button direction pad, then 66 px lower a 3x4 keypad labelled 1-9, *, 0 and #.
    * keyId is one more than a key's index: 2, 4, 5, 6 and 8 light the pad's top, left, centre,
    * right and bottom, and 10, 11 and 12 light *, 0 and #. A lit key uses the second 23 px tile
    * and a green glyph.
    */
   private void drawKeypad(Graphics g, int keyId, int x, int y) {
      // Indices 1..7 on a three-column grid take column i % 3 and row i / 3. Skipping i % 4 == 2
      // (2 and 6) leaves 1, 3, 4, 5 and 7, which form the plus shape.
      for (int i = 1; i < 8; i++) {
         if (i % 4 != 2) {
            if (i == keyId - 1) {
               ImageLoader.drawRegion(g, this.keypadImage, 23, 0, 23, 19, 0, x + i % 3 * 26, y + i / 3 * 22);
            } else {
               ImageLoader.drawRegion(g, this.keypadImage, 0, 0, 23, 19, 0, x + i % 3 * 26, y + i / 3 * 22);
            }
         }
      }

      g.setClip(0, 0, 176, 208);
      // A lit pad glyph is green and sits 3 px lower than the black resting glyph.
      if (keyId == 2) {
         g.setColor(65280);
         drawTriangleBar(g, x + 26 + 11, y + 9, 4);
      } else {
         g.setColor(0);
         drawTriangleBar(g, x + 26 + 11, y + 9 - 3, 4);
      }

      if (keyId == 4) {
         g.setColor(65280);
         g.fillTriangle(x + 9, y + 22 + 8 + 3, x + 13, y + 22 + 8 - 1, x + 13, y + 22 + 8 + 7);
      } else {
         g.setColor(0);
         g.fillTriangle(x + 9, y + 22 + 8, x + 13, y + 22 + 8 - 4, x + 13, y + 22 + 8 + 4);
      }

      if (keyId == 6) {
         g.setColor(65280);
         g.fillTriangle(x + 52 + 13, y + 22 + 8 + 3, x + 52 + 9, y + 22 + 8 - 1, x + 52 + 9, y + 22 + 8 + 7);
      } else {
         g.setColor(0);
         g.fillTriangle(x + 52 + 13, y + 22 + 8, x + 52 + 9, y + 22 + 8 - 4, x + 52 + 9, y + 22 + 8 + 4);
      }

      if (keyId == 8) {
         g.setColor(65280);
         drawTriangleBar(g, x + 26 + 11, y + 44 + 9 + 4, -4);
      } else {
         g.setColor(0);
         drawTriangleBar(g, x + 26 + 11, y + 44 + 9 + 4 - 3, -4);
      }

      if (keyId == 5) {
         g.setColor(65280);
         g.fillRect(x + 26 + 8, y + 22 + 3 + 6, 6, 4);
      } else {
         g.setColor(0);
         g.fillRect(x + 26 + 8, y + 22 + 6, 6, 4);
      }

      y += 66;

      for (int i = 0; i < 12; i++) {
         // Indices 9, 10 and 11 are labelled *, 0 and #; the others show i + 1.
         String label = i < 9 ? i + 1 + "" : (i == 9 ? "*" : (i == 10 ? "0" : "#"));
         if (i == keyId - 1) {
            ImageLoader.drawRegion(g, this.keypadImage, 23, 0, 23, 19, 0, x + i % 3 * 26, y + i / 3 * 22);
            g.setClip(0, 0, 176, 208);
            // A lit label is centred within 22 px instead of 19, which moves it down slightly.
            drawOutlinedString(g, label, x + i % 3 * 26 + 11, y + i / 3 * 22 + (22 - fontHeight) / 2, 65280, 0, 17);
         } else {
            ImageLoader.drawRegion(g, this.keypadImage, 0, 0, 23, 19, 0, x + i % 3 * 26, y + i / 3 * 22);
            g.setClip(0, 0, 176, 208);
            drawOutlinedString(g, label, x + i % 3 * 26 + 11, y + i / 3 * 22 + (19 - fontHeight) / 2, 16777215, 0, 17);
         }
      }
   }

   /**
    * Draws seven rows in three framed groups: music, the heal toggle with its two thresholds, and
    * the mana toggle with its two. The cursor sets the scroll: row 0 shows the top, rows 1-3 shift
    * up by two row heights and rows 4-6 by six, with arrows marking content hidden above or below.
    * The selected row is yellow, and threshold rows are grey while their toggle is off.
    */
   private void drawSettings(Graphics g) {
      drawDialogBox(g, this.panelImage, 176, 208, true);
      ImageLoader.drawRegion(g, this.uiImage, 448, 0, 56, 19, 0, 60, 10);
      int rowY = 36 + fontHeight;
      g.setClip(0, 0, 176, 208);
      g.setColor(16776960);
      if (this.cursor >= 4) {
         rowY -= (4 + fontHeight) * 6;
         drawTriangleBar(g, 88, 20 + fontHeight, 4);
      } else if (this.cursor >= 1) {
         rowY -= (4 + fontHeight) * 2;
         drawTriangleBar(g, 88, 20 + fontHeight, 4);
         drawTriangleBar(g, 88, 200, -4);
      } else {
         drawTriangleBar(g, 88, 200, -4);
      }

      // Clips to the list area below the title so that scrolled rows disappear under it.
      g.setClip(4, 28 + fontHeight, 168, 164 - fontHeight);
      g.setColor(8947848);
      g.drawRoundRect(10, rowY - 8, 156, 16 + fontHeight, 8, 8);
      g.drawRoundRect(10, rowY + (4 + fontHeight) * 2 - 8, 156, (4 + fontHeight) * 3 + 16, 8, 8);
      g.drawRoundRect(10, rowY + (4 + fontHeight) * 6 - 8, 156, (4 + fontHeight) * 3 + 16, 8, 8);
      if (this.cursor == 0) {
         g.setColor(16776960);
      } else {
         g.setColor(16777215);
      }

      g.drawString("\u97f3\u4e50", 88 + cjkCharWidth * 2, rowY, 24);
      if (musicOn) {
         g.drawString("\u5f00", 105 + cjkCharWidth * 2, rowY, 17);
      } else {
         g.drawString("\u5173", 105 + cjkCharWidth * 2, rowY, 17);
      }

      rowY += (4 + fontHeight) * 2;
      if (this.cursor == 1) {
         g.setColor(16776960);
      } else {
         g.setColor(16777215);
      }

      g.drawString("\u81ea\u52a8\u8865\u5145\u751f\u547d", 88 + cjkCharWidth * 2, rowY, 24);
      if (isHealAutoOn()) {
         g.drawString("\u5f00", 105 + cjkCharWidth * 2, rowY, 17);
      } else {
         g.drawString("\u5173", 105 + cjkCharWidth * 2, rowY, 17);
      }

      if (this.cursor == 2) {
         g.setColor(16776960);
      } else if (isHealAutoOn()) {
         g.setColor(16777215);
      } else {
         g.setColor(8947848);
      }

      g.drawString("\u751f\u547d\u4f4e\u4e8e", 88, rowY + (8 + fontHeight), 24);
      // A threshold shows settings[n] followed by "0%", so a value of 3 reads 30%. The full string
      // is drawn first in the row colour, then the number alone is drawn over it in red for the
      // low threshold or green for the high one when the toggle is on.
      g.drawString(settings[1] + "0% \u5f00\u59cb", 90, rowY + (8 + fontHeight), 20);
      if (isHealAutoOn()) {
         g.setColor(16711680);
      }

      g.drawString(settings[1] + "0%", 90, rowY + (8 + fontHeight), 20);
      if (this.cursor == 3) {
         g.setColor(16776960);
      } else if (isHealAutoOn()) {
         g.setColor(16777215);
      }

      g.drawString("\u751f\u547d\u9ad8\u4e8e", 88, rowY + (8 + fontHeight) * 2, 24);
      g.drawString(settings[2] + "0% \u505c\u6b62", 90, rowY + (8 + fontHeight) * 2, 20);
      if (isHealAutoOn()) {
         g.setColor(65280);
      }

      g.drawString(settings[2] + "0%", 90, rowY + (8 + fontHeight) * 2, 20);
      if (this.cursor == 4) {
         g.setColor(16776960);
      } else {
         g.setColor(16777215);
      }

      // Moves from the heal toggle past its two threshold lines to the mana group, four row
      // heights in all.
      rowY += (4 + fontHeight) * 4;
      g.drawString("\u81ea\u52a8\u8865\u5145\u6cd5\u529b", 88 + cjkCharWidth * 2, rowY, 24);
      if (isManaAutoOn()) {
         g.drawString("\u5f00", 105 + cjkCharWidth * 2, rowY, 17);
      } else {
         g.drawString("\u5173", 105 + cjkCharWidth * 2, rowY, 17);
      }

      if (this.cursor == 5) {
         g.setColor(16776960);
      } else if (isManaAutoOn()) {
         g.setColor(16777215);
      } else {
         g.setColor(8947848);
      }

      g.drawString("\u6cd5\u529b\u4f4e\u4e8e", 88, rowY + (8 + fontHeight), 24);
      g.drawString(settings[4] + "0% \u5f00\u59cb", 90, rowY + (8 + fontHeight), 20);
      if (isManaAutoOn()) {
         g.setColor(16711680);
      }

      g.drawString(settings[4] + "0%", 90, rowY + (8 + fontHeight), 20);
      if (this.cursor == 6) {
         g.setColor(16776960);
      } else if (isManaAutoOn()) {
         g.setColor(16777215);
      }

      g.drawString("\u6cd5\u529b\u9ad8\u4e8e", 88, rowY + (8 + fontHeight) * 2, 24);
      g.drawString(settings[5] + "0% \u505c\u6b62", 90, rowY + (8 + fontHeight) * 2, 20);
      if (isManaAutoOn()) {
         g.setColor(65280);
      }

      g.drawString(settings[5] + "0%", 90, rowY + (8 + fontHeight) * 2, 20);
   }

   /**
    * Handles input, advances logic, then draws the resulting state, so a state change made in this
    * frame is already drawn in this frame.
    */
   @Override
   public final void paint(Graphics g) {
      g.setFont(smallFont);
      this.handleInput();
      this.updateLogic();
      switch (state) {
         case 0:
            // Splash sequence: splashImage2 for the first 2 s, then splashImage for the next 2 s;
            // after that updateLogic switches state.
            if (System.currentTimeMillis() - this.startTime < 2000L) {
               g.setColor(16777215);
               g.fillRect(0, 0, 176, 208);
               g.drawImage(this.splashImage2, (176 - this.splashImage2.getWidth()) / 2, (208 - this.splashImage2.getHeight()) / 2, 20);
            } else if (System.currentTimeMillis() - this.startTime < 4000L) {
               g.setColor(16777215);
               g.fillRect(0, 0, 176, 208);
               g.drawImage(this.splashImage, (176 - this.splashImage.getWidth()) / 2, (208 - this.splashImage.getHeight()) / 2, 20);
            }
            break;
         case 1:
         case 12:
         case 4:
            // Loading screen shared by new game, reload and load from a save: the tip lines and a
            // progress bar.
            drawDialogBox(g, this.panelImage, 176, 208, false);
            g.setClip(0, 0, 176, 208);
            g.setColor(16776960);

            for (int i = 0; i < this.textLines.length; i++) {
               if (this.textLines[i].startsWith("&")) {
                  g.drawSubstring(this.textLines[i], 1, this.textLines[i].length() - 1, 16 + cjkCharWidth * 2, 43 + i * 30, 20);
               } else {
                  g.drawString(this.textLines[i], 16, 43 + i * 30, 20);
               }
            }

            // The bar grows 3.38 px per tick: tick 25 gives 25*2*169/100 = 84 px, and tick 50
            // gives the full 169 px.
            int barWidth = tick * 2 * 169 / 100;
            ImageLoader.drawRegion(g, this.progressBarImage, 0, 0, barWidth, 23, 0, 3, 153);
            break;
         case 2:
            this.scene.paint(g);
            // After a loading screen, the frames at ticks 0 to 16 are overlaid by drawWipe in the
            // dialog fill colour, with the opening growing 12 px per tick.
            if (previousState == 12 || previousState == 1 || previousState == 4) {
               if (tick < 17) {
                  g.setColor(6302254);
                  drawWipe(g, tick * 12);
                  break;
               }
            }
            break;
         case 5:
            // Startup loading screen: the loading image for 2 s after the splash, then a caption
            // until the staged loads finish.
            if (System.currentTimeMillis() - this.startTime < 2000L) {
               g.setColor(16777215);
               g.fillRect(0, 0, 176, 208);
               g.drawImage(this.loadingImage, (176 - this.loadingImage.getWidth()) / 2, (208 - this.loadingImage.getHeight()) / 2, 20);
            } else {
               g.setColor(0);
               g.fillRect(0, 0, 176, 208);
               g.setColor(16777215);
               g.drawString("\u8bfb\u53d6\u4e2d", 88, 178, 17);
            }
            break;
         case 6:
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(16777215);
            g.drawString("\u6253\u5f00\u97f3\u4e50\uff1f", 88, 104, 17);
            g.drawString("\u662f", 4, 204, 36);
            g.drawString("\u5426", 172, 204, 40);
            break;
         case 7:
            this.drawMainMenu(g, cursor);
            drawSoftKeys(g, true, false);
            break;
         case 8:
            this.drawSettings(g);
            drawSoftKeys(g, true, true);
            break;
         case 9:
            drawDialogBox(g, this.panelImage, 176, 208, true);
            ImageLoader.drawRegion(g, this.uiImage, 504, 0, 56, 19, 0, 60, 10);
            this.drawPage(g, cursor);
            drawSoftKeys(g, false, true);
            break;
         case 10:
            drawDialogBox(g, this.panelImage, 176, 208, true);
            ImageLoader.drawRegion(g, this.uiImage, 560, 0, 56, 19, 0, 60, 10);
            g.setClip(0, 0, 176, 208);
            g.setColor(16777215);
            // About screen: a window of linesPerPage centred lines starting at cursor, with arrows
            // when lines are hidden above or below.
            int end = Math.min(this.textLines.length, cursor + this.linesPerPage);

            for (int i = cursor; i < end; i++) {
               g.drawString(this.textLines[i], 88, this.textY + (i - cursor) * (fontHeight + 4), 17);
            }

            if (cursor > 0) {
               drawTriangleBar(g, 88, this.textY - 5 - 4, 4);
            }

            if (end < this.textLines.length) {
               drawTriangleBar(g, 88, this.textY + this.linesPerPage * (fontHeight + 4) - 4 + 4 + 4, -4);
            }

            drawSoftKeys(g, false, true);
            break;
         case 11:
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(16777215);
            g.drawString("\u6e38 \u620f \u7ed3 \u675f", 88, 104, 33);
            break;
         case 13:
            // Save-slot picker drawn over the main menu, with its second row shown as selected.
            this.drawMainMenu(g, 1);
            drawSaveSlots(g, cursor);
            drawSoftKeys(g, true, true);
            break;
         case 22:
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(16777215);

            for (int i = 0; i < this.textLines.length; i++) {
               g.drawString(this.textLines[i], 10, 208 - tick + 30 * i, 20);
            }
            break;
         case 23:
            this.drawSettings(g);
            g.setColor(16777215);
            int offset = 0;
            if (this.cursor >= 4) {
               offset = offset - (4 + fontHeight) * 6;
            } else if (this.cursor >= 1) {
               offset = offset - (4 + fontHeight) * 2;
            }

            // settings[cursor - 1] is the value being edited, and each arrow shows only while the
            // value can still move within 1..9. cursor % 3 / 2 is 1 for rows 2 and 5 and 0 for
            // rows 3 and 6, which selects the first or second threshold line. offset mirrors the
            // scroll in drawSettings, and the arrows bob 0–3 px.
            if (settings[cursor - 1] < 9) {
               drawTriangleBar(
                  g,
                  88 + smallFont.stringWidth("00%") / 2,
                  offset + 32 + 4 + fontHeight + (4 + fontHeight) * (cursor > 4 ? 6 : 2) + (8 + fontHeight) * (2 - cursor % 3 / 2) - 6 + tick % 8 / 2,
                  4
               );
            }

            if (settings[cursor - 1] > 1) {
               drawTriangleBar(
                  g,
                  88 + smallFont.stringWidth("00%") / 2,
                  offset + 32 + 4 + fontHeight + (4 + fontHeight) * (cursor > 4 ? 6 : 2) + (8 + fontHeight) * (2 - cursor % 3 / 2) + fontHeight + 6 - tick % 8 / 2,
                  -4
               );
            }

            drawSoftKeys(g, true, true);
            break;
         case 25:
            this.drawStartPrompt(g);
      }
   }

   /**
    * Writes the six setting bytes over record 1 of the "vo" store, the record loadData creates.
    * Any failure is swallowed, and the settings then exist only in memory.
    */
   public static void saveSettings() {
      try {
         RecordStore rs = RecordStore.openRecordStore("vo", true);
         try {
            rs.setRecord(1, settings, 0, 6);
         } finally {
            rs.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Opens or creates the "vo" store. An empty store gets default settings as record 1: both
    * toggles off, heal thresholds 3 and 7, mana thresholds 4 and 6. Otherwise record 1 becomes
    * settings and the save summaries are read. Exceptions are swallowed.
    */
   private static void loadData() {
      try {
         RecordStore rs = RecordStore.openRecordStore("vo", true);
         try {
            int numRecords = rs.getNumRecords();
            saveCount = 0;
            if (numRecords == 0) {
               settings = new byte[]{0, 3, 7, 0, 4, 6};
               rs.addRecord(settings, 0, 6);
            } else {
               settings = rs.getRecord(1);

               // Reads every fourth record starting at id 2 and maps id i to slot i / 4, so ids 2
               // and 6 become slots 0 and 1. The bound is the record count, so a store with 9
               // records reads ids 2 and 6.
               for (int i = 2; i < numRecords; i += 4) {
                  byte[] record = rs.getRecord(i);
                  parseSaveRecord(record, i / 4);
               }
            }
         } finally {
            rs.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Fills four slotPlayTimes entries for slot index: the record's first byte, then the long that
    * ByteUtil.readLong returns for offset 1, taken as milliseconds and split into hours, minutes
    * and seconds. 3,723,000 ms gives 1, 2 and 3. index must be 0 or 1 to stay within the
    * eight-entry array.
    */
   public static void parseSaveRecord(byte[] data, int index) {
      slotPlayTimes[index * 4] = data[0];
      long timeMs = ByteUtil.readLong(data, 1);
      slotPlayTimes[index * 4 + 1] = (int)(timeMs / 1000L / 3600L);
      slotPlayTimes[index * 4 + 2] = (int)(timeMs / 1000L / 60L % 60L);
      slotPlayTimes[index * 4 + 3] = (int)(timeMs / 1000L % 60L);
      // A slot is counted only when it reaches past those already counted, so reading the same
      // slot again does not raise saveCount.
      if (index >= saveCount) {
         saveCount++;
      }
   }

   /**
    * Draws a framed box in the middle of the screen with two slot entries. A filled slot shows its
    * stored first value plus one and its play time; an empty slot shows a placeholder. The entry
    * at cursor is yellow, and the colour returns to white after it.
    */
   public static void drawSaveSlots(Graphics g, int cursor) {
      int boxWidth = cjkCharWidth * 9 + 24;
      int boxHeight = 38 + fontHeight * 4;
      g.setClip(0, 0, 176, 208);
      g.setColor(3744277);
      g.fillRect((176 - boxWidth) / 2, (208 - boxHeight) / 2, boxWidth, boxHeight);
      g.setColor(11237241);
      g.drawRect((176 - boxWidth) / 2, (208 - boxHeight) / 2, boxWidth, boxHeight);
      g.setColor(16777215);

      for (int i = 0; i < 2; i++) {
         if (i == cursor) {
            g.setColor(16776960);
         }

         if (i < saveCount) {
            g.drawString("\u7b49\u7ea7 " + (slotPlayTimes[i * 4] + 1), (176 - boxWidth) / 2 + 12, (208 - boxHeight) / 2 + 10 + i * (14 + fontHeight * 2), 20);
            // Minutes and seconds are zero-padded by using ":0" for values below 10, so 1, 2, 3
            // reads 1:02:03.
            g.drawString(
               "\u6e38\u620f\u65f6\u957f "
                  + slotPlayTimes[i * 4 + 1]
                  + (slotPlayTimes[i * 4 + 2] < 10 ? ":0" : ":")
                  + slotPlayTimes[i * 4 + 2]
                  + (slotPlayTimes[i * 4 + 3] < 10 ? ":0" : ":")
                  + slotPlayTimes[i * 4 + 3],
               (176 - boxWidth) / 2 + 12,
               (208 - boxHeight) / 2 + 10 + fontHeight + 4 + i * (14 + fontHeight * 2),
               20
            );
         } else {
            g.drawString("\u7a7a", (176 - boxWidth) / 2 + 12, (208 - boxHeight) / 2 + 10 + i * (14 + fontHeight * 2), 20);
         }

         if (i == cursor) {
            g.setColor(16777215);
         }
      }
   }

   /**
    * Advances tick and runs the timed work of each state. Most loading states do one step at a
    * fixed tick, so each frame stays short and the screen keeps refreshing.
    */
   private void updateLogic() {
      tick++;
      switch (state) {
         case 0:
            // Waits out the 4 s splash, frees both splash images and restarts startTime for the
            // next screen's own 2 s timer.
            if (System.currentTimeMillis() - this.startTime < 4000L) {
               return;
            }

            this.splashImage = null;
            this.splashImage2 = null;
            this.startTime = System.currentTimeMillis();
            this.setState(5);
            break;
         // New game: also builds slot images at tick 40, then falls through to the steps it shares
         // with reload (state 4).
         case 1:
            if (tick == 40) {
               this.scene.buildSlotImages();
            }
         case 4:
            // Releases the player on the first tick, so the startMusic after loading creates a new
            // one and reads musicPath again.
            if (tick == 1) {
               if (musicOn) {
                  pauseMusic();
               }

               closeMusic();
            }

            if (tick == 5) {
               if (this.scene == null) {
                  this.scene = new GameEngine();
               }

               // The flag is true only for a new game; state 4 reinitialises without it.
               this.scene.initState(state == 1);
            } else if (tick == 15) {
               this.scene.loadLevelData();
               this.scene.loadPageData();
            } else if (tick == 20) {
               this.scene.unlockSlotItems();
            } else if (tick == 25) {
               this.scene.loadItemNames();
            } else if (tick == 35) {
               this.scene.createView();
            } else if (tick == 45) {
               this.scene.loadPortraits();
            } else if (tick > 50) {
               this.textLines = null;
               this.panelImage = null;
               this.progressBarImage = null;
               startMusic();
               this.scene.restartScript();
               if (state == 1) {
                  this.scene.sessionStart = System.currentTimeMillis();
               }

               if (musicOn) {
                  resumeMusic();
               }

               this.setState(2);
            }
            break;
         case 2:
            // After each scene update, GameEngine.mode values hand control to help (34), settings
            // (63), the main menu (36), state 11 (37) or the ending text (57).
            this.scene.update();
            if (GameEngine.mode == 34) {
               this.setState(9);
            } else if (GameEngine.mode == 63) {
               this.setState(8);
            } else if (GameEngine.mode == 36) {
               this.scene.resetGame();
               closeMusic();
               pauseMusic();
               // On the way back to the menu, row 1 is preselected when saves exist and row 0
               // otherwise; states 11 and 22 use the same rule.
               this.cursor = saveCount > 0 ? 1 : 0;
               this.setState(7);
            } else if (GameEngine.mode == 37) {
               this.scene.resetGame();
               this.setState(11);
            } else if (GameEngine.mode == 57) {
               this.scene.resetGame();
               this.setState(22);
            }
            break;
         // Releases the scene state, and the reload runs through state 4 from the next frame.
         case 3:
            this.releaseScene();
            this.setState(4);
            break;
         // Startup loads are spread over ticks 11, 22, 33 and 44, and state 6 follows after tick
         // 63.
         case 5:
            if (tick == 11) {
               this.uiImage = ImageLoader.load(4, 1);
            } else if (tick == 22) {
               this.backgroundImage = ImageLoader.load(4, 2);

               try {
                  commandImage = Image.createImage("/cmd.png");
               } catch (IOException e) {
               }
            } else if (tick == 33) {
               this.panelImage = ImageLoader.load(2, 0);
            } else if (tick == 44) {
               // With saves present, the main menu will open on row 1.
               loadData();
               if (saveCount > 0) {
                  this.cursor = 1;
               }
            } else if (tick > 63) {
               this.loadingImage = null;
               this.setState(6);
            }
            break;
         // Shows for 40 ticks, about 2 s at 50 ms per frame, then returns to the menu.
         case 11:
            if (tick > 40) {
               this.cursor = saveCount > 0 ? 1 : 0;
               this.setState(7);
            }
            break;
         // Loads the save slot at cursor: the same steps as a new game plus the slot's game data
         // at tick 10, its entities at tick 20 and its patches at tick 23, all reading the cursor
         // chosen in state 13.
         case 12:
            if (tick == 1) {
               if (musicOn) {
                  pauseMusic();
               }

               closeMusic();
            }

            if (tick == 5) {
               if (this.scene == null) {
                  this.scene = new GameEngine();
               }

               this.scene.initState(false);
            } else if (tick == 10) {
               this.scene.loadGame(this.cursor);
            } else if (tick == 15) {
               this.scene.loadLevelData();
               this.scene.loadPageData();
            } else if (tick == 20) {
               GameEngine.loadEntities(this.cursor);
            } else if (tick == 23) {
               GameEngine.loadPatches(this.cursor);
            } else if (tick == 25) {
               this.scene.unlockSlotItems();
            } else if (tick == 30) {
               this.scene.loadItemNames();
            } else if (tick == 35) {
               this.scene.createView();
            } else if (tick == 40) {
               this.scene.loadPortraits();
            } else if (tick == 45) {
               this.scene.buildSlotImages();
            } else if (tick > 50) {
               this.textLines = null;
               this.panelImage = null;
               this.progressBarImage = null;
               startMusic();
               GameEngine.mode = 1;
               this.scene.centerCamera();
               // Back-date the session start by the slot's saved play time.
               this.scene.sessionStart = System.currentTimeMillis()
                  - (slotPlayTimes[this.cursor * 4 + 1] * 3600 + slotPlayTimes[this.cursor * 4 + 2] * 60 + slotPlayTimes[this.cursor * 4 + 3]) * 1000;
               if (musicOn) {
                  resumeMusic();
               }

               this.setState(2);
            }
            break;
         // bottom works out to 208 - tick + 30 per line, matching the positions paint uses; with
         // one line it drops below 104 at tick 135.
         case 22:
            int bottom = 208 - tick;

            for (int i = 0; i < this.textLines.length; i++) {
               bottom += 30;
            }

            if (bottom < 104) {
               this.cursor = saveCount > 0 ? 1 : 0;
               this.textLines = null;
               this.setState(7);
            }
      }
   }

   private void releaseScene() {
      this.scene.releaseState();
   }

   /**
    * Every transition resets tick to 0 so each state's tick schedule starts over, records the old
    * state, and drops any pending key so the key that caused the change is not reused by the new
    * screen.
    */
   private void setState(int newState) {
      tick = 0;
      previousState = state;
      state = newState;
      lastKey = -1;
      switch (state) {
         // Game loads first drop the menu images, then fall through to the loading-screen setup
         // shared with state 4.
         case 1:
         case 12:
            this.uiImage = null;
            this.backgroundImage = null;
            this.textLines = null;
         case 4:
            // The six tips rotate in order, wrapped at 144 px.
            this.textLines = wrapText(this.tips[this.tipIndex++ % 6], 144);
            this.panelImage = ImageLoader.load(2, 0);

            try {
               this.progressBarImage = Image.createImage("/bar.png");
            } catch (Exception e) {
            }
            break;
         // The load sequences release these images, so the menu reloads whichever ones are
         // missing.
         case 7:
            if (this.uiImage == null) {
               this.uiImage = ImageLoader.load(4, 1);
            }

            if (this.backgroundImage == null) {
               this.backgroundImage = ImageLoader.load(4, 2);
            }

            if (this.panelImage == null) {
               this.panelImage = ImageLoader.load(2, 0);
            }

            musicPath = "/0.mid";
            if (musicOn) {
               resumeMusic();
            }
            break;
         case 8:
            if (this.uiImage == null) {
               this.uiImage = ImageLoader.load(4, 1);
            }

            if (this.panelImage == null) {
               this.panelImage = ImageLoader.load(2, 0);
            }

            this.cursor = 0;
            break;
         // Help setup. Coming from the game, it borrows the scene's digit and HUD images and the
         // scene's treasure icon when there is one; otherwise it loads all three.
         case 9:
            ImageLoader.prepare(42);
            if (this.uiImage == null) {
               this.uiImage = ImageLoader.load(4, 1);
            }

            if (this.panelImage == null) {
               this.panelImage = ImageLoader.load(2, 0);
            }

            this.keypadImage = ImageLoader.load(7, 0);
            this.keyImage = ImageLoader.load(2, 2);
            if (previousState == 2) {
               this.digitImage = this.scene.digitFont;
               this.hudImage = this.scene.hudImage;
               if (this.scene.treasureIcon != null) {
                  this.treasureImage = this.scene.treasureIcon;
               } else {
                  this.treasureImage = ImageLoader.load(6, 0);
               }
            } else {
               this.digitImage = ImageLoader.load(3, 0);
               this.hudImage = ImageLoader.load(1, 0);
               this.treasureImage = ImageLoader.load(6, 0);
            }

            this.cursor = 0;
            // The wrap width is rounded down to whole CJK glyphs and centred: a glyph width of 13
            // gives 143 px and textX 16.
            int helpWidth = 144 / cjkCharWidth * cjkCharWidth;
            this.textX = (176 - helpWidth) / 2;
            this.textLines = wrapText(this.storyText[0], helpWidth);
            // With fontHeight 14, rows are 18 px, 148 / 18 = 8 lines fit, the block is 140 px tall
            // and textY is 38 + 2 = 40.
            this.linesPerPage = 148 / (fontHeight + 4);
            int helpHeight = this.linesPerPage * (fontHeight + 4) - 4;
            this.textY = 38 + (144 - helpHeight) / 2;
            break;
         // About screen: the same centring with a taller window of 158 / (fontHeight + 4) lines.
         case 10:
            this.cursor = 0;
            int aboutWidth = 144 / cjkCharWidth * cjkCharWidth;
            this.textX = (176 - aboutWidth) / 2;
            this.textLines = wrapText(this.storyText[1], aboutWidth);
            this.linesPerPage = 158 / (fontHeight + 4);
            int aboutHeight = this.linesPerPage * (fontHeight + 4) - 4;
            this.textY = 38 + (154 - aboutHeight) / 2;
            break;
         // Both end screens stop and release the music.
         case 11:
            pauseMusic();
            closeMusic();
            break;
         case 22:
            pauseMusic();
            closeMusic();
            this.textLines = wrapText("$\u6e38\u620f\u7ed3\u675f\uff0c\u656c\u8bf7\u671f\u5f85\u7eed\u4f5c\u3002", 156);
            break;
         // The title prompt restarts the theme from the beginning by closing the player and
         // recreating it from musicPath, and starts it only when music is on.
         case 25:
            musicPath = "/0.mid";
            pauseMusic();
            closeMusic();
            startMusic();
            if (musicOn) {
               resumeMusic();
            }
      }
   }

   /**
    * Maps device key codes to one internal set: digits 1-9 to 0-8, 0 to 11, * to 12 and # to 13.
    * The negative codes -1 to -7 map to 1, 7, 3, 5, 4, 9 and 10, so they act like keys 2, 8, 4, 6
    * and 5 plus the two soft-key codes. Anything else becomes -1.
    */
   private static int mapKeyCode(int keyCode) {
      return switch (keyCode) {
         case KEY_POUND -> 13;
         case KEY_STAR -> 12;
         case KEY_NUM0 -> 11;
         case KEY_NUM1 -> 0;
         case KEY_NUM2 -> 1;
         case KEY_NUM3 -> 2;
         case KEY_NUM4 -> 3;
         case KEY_NUM5 -> 4;
         case KEY_NUM6 -> 5;
         case KEY_NUM7 -> 6;
         case KEY_NUM8 -> 7;
         case KEY_NUM9 -> 8;
         case -7 -> 10;
         case -6 -> 9;
         case -5 -> 4;
         case -4 -> 5;
         case -3 -> 3;
         case -2 -> 7;
         case -1 -> 1;
         default -> -1;
      };
   }

   /**
    * Code 4 (key 5 or code -5) or the left soft-key code 9 confirms.
    */
   public static boolean isConfirmKey(int keyCode) {
      return keyCode == 4 || keyCode == 9;
   }

   /**
    * Only the right soft-key code 10 cancels.
    */
   public static boolean isCancelKey(int keyCode) {
      return keyCode == 10;
   }

   private static boolean isLeftSoftKey(int keyCode) {
      return keyCode == 9;
   }

   private static boolean isRightSoftKey(int keyCode) {
      return keyCode == 10;
   }

   /**
    * Draws a width x height panel centred on the 176x208 screen from tiles of src: 11 px edge
    * tiles along each side, a solid interior fill, then the 21 px corner tile at all four corners
    * with different transform values. hasButton adds two 9x9 markers near the top, at fixed x 42
    * and 125.
    */
   public static void drawDialogBox(Graphics g, Image src, int width, int height, boolean hasButton) {
      // The tile count rounds up so the edge is fully covered. Width 176 leaves 134 px, which 12
      // tiles (132 px) do not cover, so 13 are drawn and the last one reaches into the corner area
      // that is painted afterwards.
      int w1 = (width - 42) / 11 + ((width - 42) % 11 == 0 ? 0 : 1);
      int x = (176 - width) / 2;
      int y = (208 - height) / 2;

      for (int i = 0; i < w1; i++) {
         ImageLoader.drawRegion(g, src, 10, 1, 11, 20, 0, x + 21 + i * 11, y + 1);
         ImageLoader.drawRegion(g, src, 10, 1, 11, 20, 16384, x + 21 + i * 11, y + height - 21);
      }

      int h1 = (height - 42) / 11 + ((height - 42) % 11 == 0 ? 0 : 1);

      for (int i = 0; i < h1; i++) {
         ImageLoader.drawRegion(g, src, 1, 10, 20, 11, 0, x + 1, y + 21 + i * 11);
         ImageLoader.drawRegion(g, src, 1, 10, 20, 11, 8192, x + width - 21, y + 21 + i * 11);
      }

      // The interior fill is clipped to the area inside the 21 px border.
      g.setClip(x + 21, y + 21, width - 42, height - 42);
      g.setColor(6302254);
      g.fillRect(x + 21, y + 21, width - 42, height - 42);
      ImageLoader.drawRegion(g, src, 0, 0, 21, 21, 0, x, y);
      ImageLoader.drawRegion(g, src, 0, 0, 21, 21, 8192, x + width - 21, y);
      ImageLoader.drawRegion(g, src, 0, 0, 21, 21, 16384, x, y + height - 21);
      ImageLoader.drawRegion(g, src, 0, 0, 21, 21, 24576, x + width - 21, y + height - 21);
      if (hasButton) {
         ImageLoader.drawRegion(g, src, 79, 0, 9, 9, 0, 42, (208 - height) / 2 + 16);
         ImageLoader.drawRegion(g, src, 79, 0, 9, 9, 8192, 125, (208 - height) / 2 + 16);
      }
   }

   /**
    * Only records the mapped key; it is consumed on the next paint.
    */
   @Override
   public final void keyPressed(int keyCode) {
      lastKey = mapKeyCode(keyCode);
   }

   /**
    * Applies lastKey to the current screen, then clears it at the end so each key acts once. Up
    * and down are codes 1 and 7; left and right are 3 and 5.
    */
   private void handleInput() {
      switch (state) {
         case 2:
            // The game scene consumes the key itself; lastKey is left as it returns.
            lastKey = this.scene.handleKey(lastKey);
            return;
         // Music prompt: the left soft key keeps music on and the right one turns it off; both go
         // on to the title prompt, and other keys are ignored.
         case 6:
            if (!isLeftSoftKey(lastKey)) {
               if (!isRightSoftKey(lastKey)) {
                  break;
               }

               musicOn = false;
            }

            this.setState(25);
            break;
         case 7:
            // Up and down wrap through the six rows: from row 0, up gives (0 + 5) % 6 = 5.
            if (lastKey == 1) {
               this.cursor = (this.cursor + 6 - 1) % 6;
            } else if (lastKey == 7) {
               this.cursor = (this.cursor + 1) % 6;
            } else if (isConfirmKey(lastKey)) {
               switch (this.cursor) {
                  case 0:
                     this.setState(1);
                     break;
                  case 1:
                     this.setState(13);
                     // setState(13) leaves cursor alone, so it is reset here to select slot 0.
                     this.cursor = 0;
                     break;
                  case 2:
                     this.setState(8);
                     break;
                  case 3:
                     this.setState(9);
                     break;
                  case 4:
                     this.setState(10);
                     break;
                  case 5:
                     quit();
               }
            }
            break;
         // Confirm toggles rows 0, 1 and 4 and opens the value editor for threshold rows 2, 3, 5
         // and 6.
         case 8:
            if (isConfirmKey(lastKey)) {
               if (this.cursor == 0) {
                  toggleMusic();
               } else if (this.cursor == 1) {
                  settings[0] ^= 1;
               } else if (this.cursor == 4) {
                  settings[3] ^= 1;
               } else if (previousState == 2) {
                  state = 2;
                  this.setState(23);
               } else {
                  this.setState(23);
               }
            } else if (isCancelKey(lastKey)) {
               // Cancel saves the settings, then either returns to the game, flagging the player
               // for refresh and switching the scene to mode 33, or returns to the menu on row 2.
               saveSettings();
               if (previousState == 2) {
                  uiImage = null;
                  panelImage = null;
                  GameEngine.player.needsRefresh = true;
                  GameEngine.mode = 33;
                  this.setState(2);
               } else {
                  this.cursor = 2;
                  this.setState(7);
               }
            } else if (lastKey == 1) {
               if (this.cursor == 4) {
                  if (isHealAutoOn()) {
                     this.cursor--;
                  } else {
                     this.cursor -= 3;
                  }
               } else if (this.cursor > 0) {
                  this.cursor--;
               }
            } else if (lastKey == 7) {
               if (this.cursor == 1) {
                  if (isHealAutoOn()) {
                     this.cursor++;
                  } else {
                     this.cursor += 3;
                  }
               } else if (this.cursor == 4) {
                  if (isManaAutoOn()) {
                     this.cursor++;
                  }
               } else if (this.cursor < 6) {
                  this.cursor++;
               }
            }
            break;
         case 9:
            if (lastKey == 3) {
               // The page count is the text pages plus the 15 diagram pages, and left and right
               // wrap around it: with 19 pages, left from page 0 goes to 18.
               int pageCount = this.textLines.length / this.linesPerPage + (this.textLines.length % this.linesPerPage == 0 ? 0 : 1) + 15;
               // tick restarts so each page's animations begin from their first frame.
               tick = 0;
               this.cursor = (this.cursor + pageCount - 1) % pageCount;
            } else if (lastKey == 5) {
               int pageCount = this.textLines.length / this.linesPerPage + (this.textLines.length % this.linesPerPage == 0 ? 0 : 1) + 15;
               tick = 0;
               this.cursor = (this.cursor + 1) % pageCount;
            } else if (isCancelKey(lastKey)) {
               this.textLines = null;
               this.digitImage = null;
               this.keyImage = null;
               this.hudImage = null;
               this.treasureImage = null;
               this.keypadImage = null;
               if (previousState == 2) {
                  ImageLoader.releaseGroup(selectedSlot);
               } else {
                  ImageLoader.releaseAll();
               }

               if (previousState == 2) {
                  this.uiImage = null;
                  this.panelImage = null;
                  GameEngine.mode = 33;
                  this.setState(2);
               } else {
                  this.cursor = 3;
                  this.setState(7);
               }
            }
            break;
         case 10:
            if (lastKey == 1) {
               if (this.cursor > 0) {
                  this.cursor--;
               }
            } else if (lastKey == 7) {
               // Scrolls down only while lines remain below the window, so the last view stays
               // full.
               if (this.cursor + this.linesPerPage < this.textLines.length) {
                  this.cursor++;
               }
            } else if (isCancelKey(lastKey)) {
               this.textLines = null;
               this.cursor = 4;
               this.setState(7);
            }
            break;
         case 13:
            if (isCancelKey(lastKey)) {
               this.cursor = 1;
               this.setState(7);
            } else if (saveCount > 0) {
               if (lastKey == 1) {
                  this.cursor = (this.cursor + saveCount - 1) % saveCount;
               } else if (lastKey == 7) {
                  this.cursor = (this.cursor + 1) % saveCount;
               } else if (isConfirmKey(lastKey)) {
                  this.setState(12);
               }
            }
            break;
         case 23:
            if (lastKey == 1) {
               // Editable rows 2, 3, 5 and 6 map to settings[cursor - 1], that is bytes 1, 2, 4
               // and 5; up raises the value to at most 9.
               if (settings[this.cursor - 1] < 9) {
                  settings[this.cursor - 1]++;
                  // Raising a low threshold (rows 2 and 5, where cursor % 3 == 2) also lifts the
                  // matching high one in settings[cursor] so that low stays at or below high: low
                  // 7 and high 7 become 8 and 8.
                  if (this.cursor % 3 == 2 && settings[this.cursor] < settings[this.cursor - 1]) {
                     settings[this.cursor] = settings[this.cursor - 1];
                  }
               }
            } else if (lastKey == 7) {
               if (settings[this.cursor - 1] > 1) {
                  settings[this.cursor - 1]--;
                  // Lowering a high threshold (rows 3 and 6) pulls the matching low one down to
                  // the same value.
                  if (this.cursor % 3 == 0 && settings[this.cursor - 2] > settings[this.cursor - 1]) {
                     settings[this.cursor - 2] = settings[this.cursor - 1];
                  }
               }
            } else if (isCancelKey(lastKey) || isConfirmKey(lastKey)) {
               // Assigned directly rather than through setState, so cursor, tick and previousState
               // carry back to the settings screen.
               state = 8;
            }
            break;
         // The title prompt ignores keys for its first 20 ticks, the same moment the prompt starts
         // blinking.
         case 25:
            if (lastKey != -1 && tick > 20) {
               this.setState(7);
            }
      }

      // Cleared for every state except 2, which returned early.
      lastKey = -1;
   }

   /**
    * A key counts only while it is held: releasing it before the next paint clears it.
    */
   @Override
   public final void keyReleased(int keyCode) {
      lastKey = -1;
   }

   /**
    * settings must already be loaded; a nonzero byte 0 means on.
    */
   public static boolean isHealAutoOn() {
      return settings[0] != 0;
   }

   /**
    * settings must already be loaded; a nonzero byte 3 means on.
    */
   public static boolean isManaAutoOn() {
      return settings[3] != 0;
   }

   /**
    * If no player exists, creates one from musicPath and realizes and prefetches it without
    * starting it. Failures are swallowed, so the field may stay null or hold a player that stopped
    * part-way through setup.
    */
   private static void startMusic() {
      if (musicPlayer == null) {
         try (InputStream stream = GameCanvas.class.getResourceAsStream(musicPath)) {
            musicPlayer = Manager.createPlayer(stream, "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            // A loop count of -1 repeats indefinitely.
            musicPlayer.setLoopCount(-1);
            System.gc();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Creates a player if needed and starts it only from PREFETCHED. If creation failed, the field
    * is still null, the call inside the try throws, and the catch swallows it.
    */
   private static void resumeMusic() {
      if (musicPlayer == null) {
         startMusic();
      }

      try {
         // A player that is already started is left alone.
         if (musicPlayer.getState() == Player.PREFETCHED) {
            musicPlayer.start();
         }
      } catch (Exception e) {
      }
   }

   private static void pauseMusic() {
      if (musicPlayer != null) {
         try {
            musicPlayer.stop();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Nulling the field makes the next startMusic load musicPath again.
    */
   private static void closeMusic() {
      if (musicPlayer != null) {
         musicPlayer.close();
         musicPlayer = null;
      }
   }

   /**
    * Turning music off releases the player entirely; turning it on recreates and starts it.
    */
   private static void toggleMusic() {
      musicOn = !musicOn;
      if (musicOn) {
         resumeMusic();
      } else {
         pauseMusic();
         closeMusic();
      }
   }
}
