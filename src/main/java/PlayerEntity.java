/*
 * The hero's state and per-tick behaviour. Each tick, update applies any pending standstill,
 * follows the skill and swing timers, and in mode 1 hands a chosen talk script to GameEngine,
 * walks, regenerates and uses restoring items by itself. Items live in two parallel arrays,
 * inventory (id and flag per row) and counts, and GameEngine.slots keep row + 1 pointers into them
 * that addItem and changeCount shift whenever a row is inserted or removed. Item definitions are
 * read from /g.dat on the first itemDef call and kept. saveTo, loadFrom and byteSize must agree
 * byte for byte on the record layout.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The hero: stats, gold, items, equipment, walking, talking, attacking and the automatic use of
 * restoring items.
 */
public final class PlayerEntity extends Entity {
   /**
    * Saved as two shorts, high half first, and read back as one int.
    */
   public int gold;
   /**
    * Two bytes a row: the item id, then its flag (script op 28).
    */
   public byte[] inventory = new byte[16];
   /**
    * One count per inventory row; addItem doubles it together with inventory when full.
    */
   public short[] counts = new short[8];
   /**
    * Rows in use in inventory and counts.
    */
   public int itemCount;
   /**
    * Item id + 1 of the piece worn for each kind 3..8; 0 for none.
    */
   public byte[] equipped = new byte[6];
   /**
    * Cycles 0..3 while walking; stopping resets it.
    */
   public int stepCounter;
   /**
    * 1 while GameEngine.playerSkill reports it is running, else 0.
    */
   public int castState;
   /**
    * Index in GameEngine.entities of the foe hit by the last swing; -1 when none was in reach.
    */
   public int target = -1;
   /**
    * Thousandths of a mana point; each 1000 gathered adds one point.
    */
   public int manaFrac;
   /**
    * Ticks of regeneration left; every eighth tick of it heals.
    */
   public int healTimer;
   /**
    * While above 0, mana gathers 100 thousandths a tick instead of 10, a point every 10 ticks
    * instead of every 100.
    */
   public int manaTimer;
   public boolean casting;
   public boolean needsRefresh;
   /**
    * Set during a swing once the key is let go and slot 3 holds something.
    */
   public boolean treasureReady;
   private boolean moving;
   /**
    * Ticks left of the attack animation, which draw turns into actions 2..4.
    */
   private int swing;
   /**
    * Script position waiting for the talk key to be let go; 0 for none.
    */
   private int talkPos;
   /**
    * Latches that keep auto-restoring on between the low and the high threshold.
    */
   private boolean healing;
   private boolean restoringMana;
   /**
    * Ticks before autoRestore may run again.
    */
   private int autoDelay;
   /**
    * g.dat by item id: kind, stat count, then the stat entries (code, high, low).
    */
   private static byte[][] itemDefs;

   /**
    * A fresh hero stands facing direction 2 (sequence 2 * 8 + 0) with full hit points and mana;
    * otherwise each field keeps its default.
    */
   public PlayerEntity(boolean fresh) {
      if (fresh) {
         this.spriteSet = 38;
         this.sequence = 16;
         this.direction = 2;
         this.stats[1] = this.stats[9] = 100;
         this.stats[2] = 10;
         this.stats[3] = 3;
         this.stats[6] = this.stats[10] = 30;
      }
   }

   @Override
   public boolean isAlly() {
      return true;
   }

   /**
    * Level 0 needs 30 experience, level 2 needs 90.
    */
   public int getMaxExp() {
      return 30 * (this.stats[0] + 1);
   }

   public int getFacing() {
      return this.direction;
   }

   /**
    * 0..7 walks that way; -1 stops.
    */
   public void setAction(int dir) {
      // Stopping keeps the direction, so the hero still faces the way he walked.
      if (dir < 0) {
         this.moving = false;
         this.stepCounter = 0;
      } else {
         this.direction = dir;
         this.moving = true;
      }
   }

   /**
    * Stands still, facing the same way.
    */
   public void refresh() {
      this.moving = false;
      this.stepCounter = 0;
      this.swing = 0;
      // A dead hero (kind 5) stays dead.
      if (this.kind != 5) {
         this.kind = 0;
      }

      this.sequence = this.direction * 8;
   }

   /**
    * The 5 key in a demoMode chapter: talks, never fights.
    */
   public void talkOnly() {
      this.talk();
   }

   /**
    * The 5 key in the field: talks to whoever is in front, else swings at the nearest foe in reach.
    */
   public void talkOrAttack() {
      if (this.talk()) {
         return;
      }

      // Kind 23 marks an 8-tick swing.
      this.kind = 23;
      this.swing = 8;
      this.treasureReady = false;
      this.target = -1;
      int best = 48;

      // Distance is |dx| + 2|dy|, less half the foe's size; the smallest under 48 wins. A size-16
      // foe at dx 30, dy 5 gives 40 < 48 + 8, so it is taken and best drops to 32. Allies, the
      // hero among them, and foes without hit points are skipped.
      for (int i = 0; i < GameEngine.entityCount; i++) {
         Entity e = GameEngine.entities[i];
         int d = Math.abs(e.posX - this.posX) + Math.abs(e.posY - this.posY) * 2;
         if (!e.isAlly() && e.getStat(1) > 0 && d < best + e.size / 2) {
            best = d - e.size / 2;
            this.target = i;
         }
      }

      if (this.target >= 0) {
         Entity e = GameEngine.entities[this.target];
         // directionTo gives -1 when the foe is within 4 px across and 2 px down or up; the hero
         // then keeps his facing.
         int dir = directionTo(e.posX - this.posX, e.posY - this.posY);
         if (dir >= 0) {
            this.direction = dir;
         }

         // changeHitPoints lessens this by the foe's defence, to at least 1.
         e.changeHitPoints(-this.stats[2]);
      }
   }

   /**
    * Probes a 24 px box four steps ahead, 16 px left for direction 0 or 12 px down for direction
    * 2. The first entity in list order with a script wins; it stops the walk and leaves kind 4 for
    * update to act on.
    */
   private boolean talk() {
      int x = this.posX + DX[this.direction] * 4;
      int y = this.posY + DY[this.direction] * 4;

      for (int i = 0; i < GameEngine.entityCount; i++) {
         Entity e = GameEngine.entities[i];
         if (e != this && e.scriptStart > 0 && ByteUtil.overlaps(x, y, 24, e.posX, e.posY, e.size)) {
            this.talkPos = e.scriptStart;
            this.kind = 4;
            this.moving = false;
            return true;
         }
      }

      return false;
   }

   @Override
   public boolean update() {
      // Lets other code ask for a standstill that takes effect at the start of the next tick.
      if (this.needsRefresh) {
         this.needsRefresh = false;
         this.refresh();
      }

      if (GameEngine.playerSkill != null) {
         this.castState = GameEngine.playerSkill.isRunning() ? 1 : 0;
      }

      // A cast plays a 6-tick swing animation without entering kind 23, so nothing is hit.
      if (this.casting) {
         this.casting = false;
         this.swing = 6;
      }

      if (this.kind == 23) {
         // Letting go of 5 mid-swing opens the second press that uses the treasure.
         if (GameCanvas.lastKey != 4) {
            this.treasureReady = GameEngine.slots[3] != null;
         }

         if (--this.swing <= 0) {
            this.kind = 0;
            this.treasureReady = false;
         }
      } else if (this.swing > 0) {
         this.swing--;
      }

      // Outside mode 1 only the timers above run: no walking, talking, regeneration or
      // auto-restoring.
      if (GameEngine.mode != 1) {
         return false;
      }

      // The dialog opens once 5 is let go, so the press does not also turn its first page.
      if (this.kind == 4) {
         if (this.talkPos > 0 && GameCanvas.lastKey != 4) {
            GameEngine.scriptPos = this.talkPos;
            this.talkPos = 0;
            GameEngine.setMode(0);
            return false;
         }

         // Once the script has been handed over, the next tick in mode 1 frees the hero again.
         if (this.talkPos == 0) {
            this.kind = 0;
         }
      }

      // The wall test is on the step's destination; a blocked step still advances stepCounter.
      if (this.moving && this.kind != 4 && this.kind != 5) {
         int x = this.posX + DX[this.direction];
         int y = this.posY + DY[this.direction];
         if (!blocked(x, y)) {
            this.posX = x;
            this.posY = y;
         }

         this.stepCounter = (this.stepCounter + 1) % 4;
      }

      // The value is decremented first, so healTimer 16 heals twice, at 8 and at 0. Each heal is a
      // twentieth of the most hit points, at least 1: 5 for 100, 1 for 15.
      if (this.healTimer > 0 && --this.healTimer % 8 == 0) {
         this.changeHitPoints(Math.max(1, this.stats[9] / 20));
      }

      this.manaFrac += this.manaTimer > 0 ? 100 : 10;
      if (this.manaTimer > 0) {
         this.manaTimer--;
      }

      if (this.manaFrac >= 1000) {
         this.manaFrac -= 1000;
         this.adjustStat(6, 1);
      }

      // After a use sets 10, ten ticks count it down and the eleventh runs autoRestore, so uses
      // are 11 ticks apart.
      if (this.autoDelay > 0) {
         this.autoDelay--;
      } else {
         this.autoRestore();
      }

      return false;
   }

   /**
    * Below the low threshold the hero starts using restoring items, one every 10 ticks, until the
    * high threshold is reached or none is left. Thresholds are tens of percent.
    */
   private void autoRestore() {
      // With s[1] = 3, s[2] = 8 and 100 most hit points, healing starts below 30 and stops at 80
      // or more.
      byte[] s = GameCanvas.settings;
      if (GameCanvas.isHealAutoOn()) {
         if (this.stats[1] * 10 < s[1] * this.stats[9]) {
            this.healing = true;
         }

         if (this.stats[1] * 10 >= s[2] * this.stats[9]) {
            this.healing = false;
         }

         if (this.healing) {
            // Running out of items clears the latch; while healing, the mana check waits for a
            // later tick.
            this.healing = this.useRestoring(2);
            return;
         }
      }

      if (GameCanvas.isManaAutoOn()) {
         if (this.stats[6] * 10 < s[4] * this.stats[10]) {
            this.restoringMana = true;
         }

         if (this.stats[6] * 10 >= s[5] * this.stats[10]) {
            this.restoringMana = false;
         }

         if (this.restoringMana) {
            this.restoringMana = this.useRestoring(12);
         }
      }
   }

   /**
    * Uses one kind-0 item that has a stat entry with this code; false when none is held.
    */
   private boolean useRestoring(int code) {
      // Takes the first row in inventory order whose item is of kind 0 and has an entry with the
      // code, then applies every entry of that item, not just the matching one.
      for (int row = 0; row < this.itemCount; row++) {
         byte[] def = itemDef(this.inventory[row * 2] & 255);
         for (int i = 0; def[0] == 0 && i < def[1]; i++) {
            if (def[2 + i * 3] == code) {
               for (int k = 0; k < def[1]; k++) {
                  // Unsigned 16-bit value from high and low bytes: 0x01, 0x2C gives 300.
                  int v = ((def[3 + k * 3] & 255) << 8) + (def[4 + k * 3] & 255);
                  if (def[2 + k * 3] == 2) {
                     this.restoreHitPoints(v);
                  } else if (def[2 + k * 3] == 12) {
                     this.restoreMana(v);
                  } else {
                     this.modifyStat(def[2 + k * 3], v);
                  }
               }

               // Uses up one; the row, and its slot pointers, may go.
               this.changeCount(row, 1);
               this.autoDelay = 10;
               return true;
            }
         }
      }

      return false;
   }

   @Override
   public void draw(Graphics g, int viewX, int viewY) {
      // A swing cycles actions 4, 3, 2 as swing counts down from 8; otherwise 1 walking, 0
      // standing. The fade flicker of Entity.draw is not applied.
      int action = this.swing > 0 ? 2 + this.swing % 3 : (this.moving ? 1 : 0);
      ImageLoader.drawAnimation(g, this.spriteSet, this.direction * 8 + action, GameCanvas.tick, this.posX - viewX, this.posY - viewY, 0);
   }

   /**
    * At 0 hit points the game is over.
    */
   @Override
   protected void onKilled(int damage) {
      this.kind = 5;
      // Mode 37 is entered as soon as hit points reach 0.
      GameEngine.setMode(37);
   }

   public void restoreHitPoints(int v) {
      this.changeHitPoints(v);
   }

   public void restoreMana(int v) {
      this.adjustStat(6, v);
   }

   public void adjustStat(int i, int v) {
      // Clamps to 0 and the cap: most mana (index 10) for mana, most hit points (index 9) for any
      // other stat.
      this.stats[i] = Math.max(0, Math.min(this.stats[i] + v, this.stats[i == 6 ? 10 : 9]));
   }

   /**
    * Item stat codes are twice the stat index, +1 for the variant. Experience past getMaxExp
    * raises the level and the stats.
    */
   public void modifyStat(int code, int v) {
      // Code 2 or 3 is hit points, 12 mana, 14 experience; hit points and mana are then capped at
      // their most.
      int i = code / 2;
      this.stats[i] += v;
      this.stats[1] = Math.min(this.stats[1], this.stats[9]);
      this.stats[6] = Math.min(this.stats[6], this.stats[10]);

      // Level 0 with 25 experience gaining 80: 105 - 30 = 75 at level 1, 75 - 60 = 15 at level 2,
      // then 15 < 90 stops. Each level refills hit points and mana to their new most.
      while (i == 7 && this.stats[7] >= this.getMaxExp()) {
         this.stats[7] -= this.getMaxExp();
         this.stats[0]++;
         this.stats[1] = this.stats[9] += 20;
         this.stats[6] = this.stats[10] += 5;
         this.stats[2] += 3;
         this.stats[3] += 1;
      }
   }

   /**
    * Linear search by id; -1 when not held.
    */
   private int findRow(int id) {
      for (int row = 0; row < this.itemCount; row++) {
         if ((this.inventory[row * 2] & 255) == id) {
            return row;
         }
      }

      return -1;
   }

   /**
    * Adds n of an item and returns the new total. A new item goes after the last row of its kind,
    * so rows of one kind stay together; hotkey slots keep pointing at their items.
    */
   public int addItem(int id, int n) {
      // With kinds [0, 0, 3] a new kind-0 item goes to row 2 and the kind-3 row moves to 3; a kind
      // not yet held goes at the end.
      int row = this.findRow(id);
      if (row < 0) {
         int kind = this.getItemKind(id);
         row = this.itemCount;

         for (int i = 0; i < this.itemCount; i++) {
            if (this.getItemKind(this.inventory[i * 2] & 255) == kind) {
               row = i + 1;
            }
         }

         if (this.itemCount == this.counts.length) {
            byte[] inv = new byte[this.inventory.length * 2];
            short[] cnt = new short[this.counts.length * 2];
            System.arraycopy(this.inventory, 0, inv, 0, this.inventory.length);
            System.arraycopy(this.counts, 0, cnt, 0, this.counts.length);
            this.inventory = inv;
            this.counts = cnt;
         }

         // Opens the row by moving later rows one up in both arrays.
         System.arraycopy(this.inventory, row * 2, this.inventory, row * 2 + 2, (this.itemCount - row) * 2);
         System.arraycopy(this.counts, row, this.counts, row + 1, this.itemCount - row);
         this.inventory[row * 2] = (byte)id;
         this.inventory[row * 2 + 1] = 0;
         this.counts[row] = 0;
         this.itemCount++;
         // Slots point at row + 1, so pointers of row + 1 or more, which meant rows at or past the
         // insert, move up one.
         shiftSlots(row + 1, 1);
      }

      this.counts[row] = (short)(this.counts[row] + n);
      return this.counts[row];
   }

   /**
    * Takes n away from a row; a row at 0 goes, and the hotkey slots that pointed at it point at
    * nothing.
    */
   public void changeCount(int row, int n) {
      // n is taken away; a count reaching 0 or below removes the row.
      this.counts[row] = (short)(this.counts[row] - n);
      if (this.counts[row] <= 0) {
         this.itemCount--;
         System.arraycopy(this.inventory, row * 2 + 2, this.inventory, row * 2, (this.itemCount - row) * 2);
         System.arraycopy(this.counts, row + 1, this.counts, row, this.itemCount - row);

         // Slots on the removed row are cleared before the later rows' pointers move down one.
         for (int i = 0; i < 4; i++) {
            if (GameEngine.slots[i] != null && GameEngine.slots[i][1] == row + 1) {
               GameEngine.slots[i][1] = 0;
            }
         }

         shiftSlots(row + 2, -1);
      }
   }

   /**
    * Moves each slot's row pointer (row + 1) at or past from by d.
    */
   private static void shiftSlots(int from, int d) {
      for (int i = 0; i < 4; i++) {
         if (GameEngine.slots[i] != null && (GameEngine.slots[i][1] & 255) >= from) {
            GameEngine.slots[i][1] = (byte)(GameEngine.slots[i][1] + d);
         }
      }
   }

   public void setEquip(int row, int kind) {
      // Kinds 3..8 map to entries 0..5; the id is stored plus one so 0 means nothing worn.
      this.equipped[kind - 3] = (byte)((this.inventory[row * 2] & 255) + 1);
   }

   /**
    * Takes the entry index 0..5, not the item kind.
    */
   public void unequip(int slot) {
      this.equipped[slot] = 0;
   }

   /**
    * An item not held is ignored.
    */
   public void setFlag(int itemId, int flag) {
      int row = this.findRow(itemId);
      if (row >= 0) {
         this.inventory[row * 2 + 1] = (byte)flag;
      }
   }

   public int getItemKind(int id) {
      return itemDef(id)[0];
   }

   /**
    * g.dat is a count byte, then per item a stat count, a requirement count, the kind, three bytes
    * per stat and two per requirement, which are skipped.
    */
   private static byte[] itemDef(int id) {
      if (itemDefs == null) {
         try {
            DataInputStream in = new DataInputStream(PlayerEntity.class.getResourceAsStream("/g.dat"));
            itemDefs = new byte[in.readByte() & 255][];

            for (int i = 0; i < itemDefs.length; i++) {
               int stats = in.readByte();
               int reqs = in.readByte();
               itemDefs[i] = new byte[2 + stats * 3];
               itemDefs[i][0] = in.readByte();
               itemDefs[i][1] = (byte)stats;
               in.readFully(itemDefs[i], 2, stats * 3);
               in.skipBytes(reqs * 2);
            }

            in.close();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return itemDefs[id];
   }

   @Override
   public int saveTo(byte[] buf, int i) {
      // Type tag 1 precedes the Entity fields.
      buf[i++] = 1;
      i = super.saveTo(buf, i);
      i = putShort(buf, i, this.gold >> 16);
      i = putShort(buf, i, this.gold);
      buf[i++] = (byte)this.itemCount;

      // Four bytes a row: id, flag, count.
      for (int row = 0; row < this.itemCount; row++) {
         buf[i++] = this.inventory[row * 2];
         buf[i++] = this.inventory[row * 2 + 1];
         i = putShort(buf, i, this.counts[row]);
      }

      System.arraycopy(this.equipped, 0, buf, i, 6);
      i += 6;
      i = putShort(buf, i, this.manaFrac);
      i = putShort(buf, i, this.healTimer);
      i = putShort(buf, i, this.manaTimer);
      return i;
   }

   @Override
   public int loadFrom(byte[] buf, int i) {
      i = super.loadFrom(buf, i);
      this.gold = ByteUtil.readInt(buf, i);
      i += 4;
      this.itemCount = buf[i++] & 255;
      // Room for at least eight rows; with more, the arrays start full and the next new item
      // doubles them.
      this.inventory = new byte[Math.max(8, this.itemCount) * 2];
      this.counts = new short[Math.max(8, this.itemCount)];

      for (int row = 0; row < this.itemCount; row++) {
         this.inventory[row * 2] = buf[i++];
         this.inventory[row * 2 + 1] = buf[i++];
         this.counts[row] = (short)ByteUtil.readShort(buf, i);
         i += 2;
      }

      System.arraycopy(buf, i, this.equipped, 0, 6);
      i += 6;
      this.manaFrac = ByteUtil.readShort(buf, i);
      this.healTimer = ByteUtil.readShort(buf, i + 2);
      this.manaTimer = ByteUtil.readShort(buf, i + 4);
      return i + 6;
   }

   @Override
   public int byteSize() {
      // Tag, Entity fields, gold 4, row count 1, 4 a row, equipment 6, three timers 6, matching
      // saveTo.
      return 1 + super.byteSize() + 4 + 1 + this.itemCount * 4 + 6 + 6;
   }
}
