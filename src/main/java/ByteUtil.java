import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Byte and number helpers. Every number in the data files and in the save records is big-endian.
 */
public final class ByteUtil {
   private static final Random rng = new Random();

   /**
    * A number in [lo, hi).
    */
   public static int random(int lo, int hi) {
      return lo + rng.nextInt(hi - lo);
   }

   /**
    * Each (x, y) is the centre of a square box of side s; true when the two boxes overlap.
    */
   public static boolean overlaps(int x1, int y1, int s1, int x2, int y2, int s2) {
      return Math.abs(x1 - x2) * 2 < s1 + s2 && Math.abs(y1 - y2) * 2 < s1 + s2;
   }

   public static int readShort(byte[] b, int off) {
      return (short)((b[off] << 8) | (b[off + 1] & 255));
   }

   public static int readInt(byte[] b, int off) {
      return (b[off] << 24) | (b[off + 1] & 255) << 16 | (b[off + 2] & 255) << 8 | (b[off + 3] & 255);
   }

   public static long readLong(byte[] b, int off) {
      return (long)readInt(b, off) << 32 | (readInt(b, off + 4) & 0xFFFFFFFFL);
   }

   public static short readShort(DataInputStream in) throws IOException {
      return in.readShort();
   }

   public static int readInt(DataInputStream in) throws IOException {
      return in.readInt();
   }

   public static int readCount(DataInputStream in) throws IOException {
      return in.readShort();
   }

   /**
    * A record file starts with a count, then one int length a record; this skips to record index.
    */
   public static void seekRecord(DataInputStream in, int index) throws IOException {
      int[] lengths = new int[readCount(in)];
      for (int i = 0; i < lengths.length; i++) {
         lengths[i] = in.readInt();
      }

      for (int i = 0; i < index; i++) {
         in.skipBytes(lengths[i]);
      }
   }
}
