/**
 * A set of small ids kept as bits in 32-bit words.
 */
public final class FlagSet {
   public int[] bits;
   private int next;

   public FlagSet(int words) {
      this.bits = new int[words];
   }

   public FlagSet(int[] bits) {
      this.bits = bits;
   }

   public void add(int id) {
      this.bits[id >> 5] |= 1 << (id & 31);
   }

   public void remove(int id) {
      this.bits[id >> 5] &= ~(1 << (id & 31));
   }

   public boolean contains(int id) {
      return id >= 0 && id >> 5 < this.bits.length && (this.bits[id >> 5] & 1 << (id & 31)) != 0;
   }

   public void clear() {
      for (int i = 0; i < this.bits.length; i++) {
         this.bits[i] = 0;
      }
   }

   /**
    * Starts take() over from the smallest id.
    */
   public void rewind() {
      this.next = 0;
   }

   /**
    * The next id in the set in rising order, or -1 when none is left.
    */
   public int take() {
      while (this.next < this.bits.length * 32) {
         if (this.contains(this.next++)) {
            return this.next - 1;
         }
      }

      return -1;
   }
}
