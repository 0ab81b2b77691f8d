/**
 * Loot and the breakable container of script op 33. Pooled loot waits in kind 5 until a dying
 * monster gives it a dropTable row and a timer; it then lies as kind 15 (gold) or 16 (an item)
 * until picked up or the timer runs out.
 */
public final class ItemDropEntity extends Entity {
   public int timer;
   public int dropIndex;

   public ItemDropEntity(boolean fresh) {
      if (fresh) {
         this.kind = 5;
      }
   }

   @Override
   public boolean update() {
      if (this.kind == 7) {
         this.kind = this.lie();
      } else if (this.kind == 5) {
         if (this.timer > 0) {
            this.lie();
            this.kind = 7;
         }
      } else if ((this.kind == 15 || this.kind == 16) && --this.timer <= 0) {
         this.timer = 0;
         this.kind = 5;
      }

      return false;
   }

   /**
    * Looks like its loot; returns the kind it lies as.
    */
   private int lie() {
      int kind = GameEngine.dropTable[this.dropIndex * 3 + 1] == 0 ? 15 : 16;
      this.spriteSet = 40;
      this.sequence = kind - 15;
      return kind;
   }

   /**
    * The frame, and the hit points of a container.
    */
   public void setFrame(int frame, int hitPoints) {
      this.frame = frame;
      this.stats[1] = this.stats[9] = hitPoints;
   }

   /**
    * A broken container turns into its loot.
    */
   @Override
   protected void onKilled(int damage) {
      this.kind = this.lie();
      this.timer = 300;
   }

   @Override
   public int saveTo(byte[] buf, int i) {
      buf[i++] = 2;
      i = super.saveTo(buf, i);
      i = putShort(buf, i, this.timer);
      buf[i++] = (byte)this.dropIndex;
      return i;
   }

   @Override
   public int loadFrom(byte[] buf, int i) {
      i = super.loadFrom(buf, i);
      this.timer = ByteUtil.readShort(buf, i);
      this.dropIndex = buf[i + 2];
      return i + 3;
   }

   @Override
   public int byteSize() {
      return 1 + super.byteSize() + 3;
   }
}
