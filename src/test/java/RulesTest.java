/*
 * Checks the low-level rules directly on fresh objects: numbers read from byte arrays, the id set,
 * inventory rows with their hotkey slots, damage and levelling, and the save round trip of each
 * entity type.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules the jobs rest on: numbers in the saves, id sets, the inventory and hotkey rows,
 * damage, levels and saving every kind of entity.
 */
public class RulesTest {
   @Test
   public void savedNumbersReadBackSignedAndBoxesOverlapByTheirCentres() {
      // Numbers are read big-endian and signed. Bytes -1,-1 give -1; bytes 1,44 give 1*256+44 =
      // 300; the first eight bytes form 0xFFFF followed by zero bytes.
      byte[] b = {-1, -1, 0, 0, 0, 0, 0, 0, 1, 44};
      assertEquals(-1, ByteUtil.readShort(b, 0));
      assertEquals(300, ByteUtil.readShort(b, 8));
      assertEquals(-65536L << 32, ByteUtil.readLong(b, 0));
      assertTrue(ByteUtil.overlaps(0, 0, 10, 9, 0, 10));
      // The first two overlap calls differ only in 9 versus 10, so boxes that exactly touch count
      // as apart.
      assertFalse(ByteUtil.overlaps(0, 0, 10, 10, 0, 10));
      assertFalse(ByteUtil.overlaps(0, 0, 10, 0, -10, 10));
   }

   @Test
   public void aFlagSetHandsOutItsIdsInRisingOrder() {
      FlagSet s = new FlagSet(3);
      s.add(70);
      s.add((byte)5);
      s.add(38);
      s.remove(38);
      assertFalse(s.contains(38));
      assertFalse("past its words", s.contains(200));
      // After rewind, take returns the remaining ids from the lowest upward, then -1. The bits
      // array alone rebuilds the set, with only id 5 in its first word.
      s.rewind();
      assertEquals(5, s.take());
      assertEquals(70, s.take());
      assertEquals(-1, s.take());
      assertEquals(1 << 5, new FlagSet(s.bits).bits[0]);
   }

   @Test
   public void itemsOfOneKindStayTogetherAndHotkeysKeepTheirItems() {
      GameEngine.slots[0] = new byte[7];
      GameEngine.slots[1] = new byte[7];
      PlayerEntity p = new PlayerEntity(true);
      p.addItem(0, 2);
      p.addItem(4, 1);
      GameEngine.slots[0][1] = 2;
      // Slot values hold the row plus one. A slot value of 2 points at the sword on row 1; when
      // the new potion kind goes in at row 1, the slot moves with the sword to 3.
      assertEquals("a second potion kind goes before the sword", 3, p.addItem(1, 3));
      assertEquals(1, p.inventory[2]);
      assertEquals("the sword's slot follows it", 3, GameEngine.slots[0][1]);
      GameEngine.slots[1][1] = 1;
      p.changeCount(0, 1);
      assertEquals(1, p.counts[0]);
      // Each changeCount call takes one from row 0's count of 2. At zero the row is removed, later
      // rows move up, a slot pointing at it becomes 0, and the sword's slot drops back to 2.
      p.changeCount(0, 1);
      assertEquals(2, p.itemCount);
      assertEquals("the emptied row's slot points at nothing", 0, GameEngine.slots[1][1]);
      assertEquals(2, GameEngine.slots[0][1]);
      assertEquals(4, p.inventory[2]);
      GameEngine.slots[0] = GameEngine.slots[1] = null;
   }

   @Test
   public void damageLessTheDefenceAndExperienceRaiseTheLevel() {
      PlayerEntity p = new PlayerEntity(true);
      p.changeHitPoints(-10);
      assertEquals(100 - 7, p.getStat(1));
      p.changeHitPoints(-1);
      assertEquals("at least one", 92, p.getStat(1));
      p.changeHitPoints(500);
      assertEquals(100, p.getStat(1));
      // 35 experience gives level 1 with 5 experience left, raising the cap to 120 and attack to
      // 13.
      p.modifyStat(14, 35);
      assertEquals(1, p.getStat(0));
      assertEquals(5, p.getStat(7));
      assertEquals(120, p.getStat(9));
      assertEquals(13, p.getStat(2));
      p.adjustStat(6, -999);
      assertEquals(0, p.getStat(6));
      MonsterEntity someone = new MonsterEntity(false);
      someone.changeHitPoints(-50);
      assertEquals("without hit points nobody dies", 0, someone.kind);
   }

   @Test
   public void everyEntityReadsBackWhatItSaved() {
      PlayerEntity p = new PlayerEntity(true);
      p.posX = -300;
      p.gold = 70000;
      p.addItem(7, 4);
      p.setEquip(0, 6);
      p.setFlag(7, 3);
      p.manaFrac = 450;
      MonsterEntity m = new MonsterEntity(true);
      m.scriptStart = 1234;
      m.setSpawn(40, 50);
      m.setSprite(5, 26);
      ItemDropEntity d = new ItemDropEntity(false);
      d.setFrame(0, 20);
      d.timer = 299;
      d.dropIndex = 2;
      Skill s = new Skill(true);
      Entity[] in = {p, m, d, s};
      Entity[] out = {new PlayerEntity(false), new MonsterEntity(false), new ItemDropEntity(false), new Skill()};
      for (int i = 0; i < in.length; i++) {
         byte[] buf = new byte[in[i].byteSize()];
         // Saving writes a type tag first and returns the end offset. Loading from offset 1, just
         // after the tag, must consume the rest, and saving the copy must give the same bytes.
         assertEquals(buf.length, in[i].saveTo(buf, 0));
         assertEquals("the type tag", new int[]{1, 3, 2, 4}[i], buf[0]);
         assertEquals(buf.length, out[i].loadFrom(buf, 1));
         byte[] again = new byte[buf.length];
         out[i].saveTo(again, 0);
         assertArrayEquals(buf, again);
      }

      PlayerEntity q = (PlayerEntity)out[0];
      assertEquals(-300, q.posX);
      assertEquals(70000, q.gold);
      assertEquals(4, q.counts[0]);
      assertEquals(3, q.inventory[1]);
      assertEquals(8, q.equipped[3]);
      assertEquals(1234, out[1].scriptStart);
      assertEquals(3, out[1].direction);
      assertEquals(20, out[2].getStat(1));
   }
}
