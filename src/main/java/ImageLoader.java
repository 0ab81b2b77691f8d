import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Loads and draws the art. Plain images come by group and index from /i{group}_{index}.png.
 * Sprite sets 0..95 are an image /a{set}.png and a table /a{set}.dat: a frame count, 8 bytes a
 * frame, a sequence count, then each sequence as a length and its frame numbers. A frame is [0]
 * its cell in the image (source x = cell * width), [1] y offset, [2] height, [3] width, [4] depth,
 * [5] x offset, [6] mirrored depth, [7] spare. A sequence is direction * 8 + action.
 */
public final class ImageLoader {
   public static byte[][][] frames = new byte[96][][];
   private static byte[][][] sequences = new byte[96][][];
   private static Image[] sets = new Image[96];

   public static Image load(int group, int index) {
      try {
         return Image.createImage("/i" + group + "_" + index + ".png");
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Nokia's flip codes (8192 left-right, 16384 upside down) as a MIDP transform.
    */
   private static int toTransform(int flags) {
      switch (flags & 24576) {
         case 8192:
            return Sprite.TRANS_MIRROR;
         case 16384:
            return Sprite.TRANS_MIRROR_ROT180;
         case 24576:
            return Sprite.TRANS_ROT180;
         default:
            return Sprite.TRANS_NONE;
      }
   }

   public static int flipFlags(boolean h, boolean v) {
      return (h ? 8192 : 0) | (v ? 16384 : 0);
   }

   /**
    * Draws the region with its top left at (x, y), clipped to itself.
    */
   public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y) {
      g.setClip(x, y, w, h);
      if (w > 0 && h > 0) {
         g.drawRegion(img, sx, sy, w, h, toTransform(transform), x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   public static void drawRegionClipped(
      Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int clipX, int clipY, int clipW, int clipH
   ) {
      g.setClip(clipX, clipY, clipW, clipH);
      g.clipRect(x, y, w, h);
      if (w > 0 && h > 0) {
         g.drawRegion(img, sx, sy, w, h, toTransform(transform), x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Loads a set now; drawing a set that is not loaded loads it too.
    */
   public static void prepare(int set) {
      if (sets[set] != null) {
         return;
      }

      try {
         DataInputStream in = new DataInputStream(ImageLoader.class.getResourceAsStream("/a" + set + ".dat"));
         byte[][] f = new byte[in.readUnsignedByte()][8];
         for (int i = 0; i < f.length; i++) {
            in.readFully(f[i]);
         }

         byte[][] s = new byte[in.readUnsignedByte()][];
         for (int i = 0; i < s.length; i++) {
            s[i] = new byte[in.readUnsignedByte()];
            in.readFully(s[i]);
         }

         in.close();
         frames[set] = f;
         sequences[set] = s;
         sets[set] = Image.createImage("/a" + set + ".png");
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void drawFrame(Graphics g, int set, int frame, int x, int y, int flags) {
      prepare(set);
      byte[] f = frames[set][frame];
      int w = f[3] & 255;
      int h = f[2] & 255;
      x = (flags & 8192) != 0 ? x - f[5] - w : x + f[5];
      drawRegion(g, sets[set], (f[0] & 255) * w, 0, w, h, flags, x, y + f[1]);
   }

   public static void drawFrameClipped(Graphics g, int set, int frame, int x, int y, int flags, int clipX, int clipY, int clipW, int clipH) {
      prepare(set);
      byte[] f = frames[set][frame];
      int w = f[3] & 255;
      int h = f[2] & 255;
      x = (flags & 8192) != 0 ? x - f[5] - w : x + f[5];
      drawRegionClipped(g, sets[set], (f[0] & 255) * w, 0, w, h, flags, x, y + f[1], clipX, clipY, clipW, clipH);
   }

   /**
    * Map objects: the frame itself, the same at every tick.
    */
   public static void drawFrameAt(Graphics g, int set, int frame, int tick, int x, int y, int flags) {
      drawFrame(g, set, frame, x, y, flags);
   }

   /**
    * Draws frame number frame of a sequence; true, drawing nothing, once the sequence has run out.
    */
   public static boolean drawFrame(Graphics g, int set, int seq, int frame, int x, int y, int flags) {
      prepare(set);
      byte[] s = sequences[set][seq];
      if (frame >= s.length) {
         return true;
      }

      drawFrame(g, set, s[frame], x, y, flags);
      return false;
   }

   public static void drawAnimation(Graphics g, int set, int seq, int tick, int x, int y, int flags) {
      prepare(set);
      byte[] s = sequences[set][seq];
      drawFrame(g, set, s[tick % s.length], x, y, flags);
   }

   public static void drawAnimationClipped(Graphics g, int set, int seq, int tick, int x, int y, int flags, int clipX, int clipY, int clipW, int clipH) {
      prepare(set);
      byte[] s = sequences[set][seq];
      drawFrameClipped(g, set, s[tick % s.length], x, y, flags, clipX, clipY, clipW, clipH);
   }

   /**
    * Loads every set in GameEngine.ownedItems, once a level's lists are built.
    */
   public static void commit() {
      GameEngine.ownedItems.rewind();
      for (int set = GameEngine.ownedItems.take(); set >= 0; set = GameEngine.ownedItems.take()) {
         prepare(set);
      }
   }

   /**
    * After the in-game menu: releases the sets it put in ownedItems and loads those it put in
    * pendingItems.
    */
   public static void flush() {
      GameEngine.ownedItems.rewind();
      for (int set = GameEngine.ownedItems.take(); set >= 0; set = GameEngine.ownedItems.take()) {
         releaseGroup(set);
      }

      GameEngine.pendingItems.rewind();
      for (int set = GameEngine.pendingItems.take(); set >= 0; set = GameEngine.pendingItems.take()) {
         prepare(set);
      }

      GameEngine.ownedItems.clear();
      GameEngine.pendingItems.clear();
   }

   public static void releaseGroup(int set) {
      sets[set] = null;
      frames[set] = null;
      sequences[set] = null;
   }

   /**
    * Drops the level's sets: every set.
    */
   public static void release() {
      releaseAll();
   }

   public static void releaseAll() {
      for (int set = 0; set < sets.length; set++) {
         releaseGroup(set);
      }
   }
}
