/*
 * Walks the in-game menus key by key through Play and checks where each press lands by
 * GameEngine.mode and GameCanvas.state, reading private fields by reflection where the result is
 * only drawn. Tests end back in play (mode 1) or at the main menu (state 7), because the statics
 * carry over to the next test. Items are found by id with row each time, since adding, using or
 * dropping items moves rows.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The character menu, the system menu with saves and the world map, Continue, and the shop.
 */
public class MenuTest {
   /**
    * The inventory holds two bytes per row with the item id first, read unsigned through & 255;
    * returns -1 when no row holds the id.
    */
   static int row(int id) {
      PlayerEntity p = GameEngine.player;
      for (int row = 0; row < p.itemCount; row++) {
         if ((p.inventory[row * 2] & 255) == id) {
            return row;
         }
      }

      return -1;
   }

   @Test
   public void equipmentIsWornAndTakenOffAndTheLevelRequirementIsSaid() {
      Play.openFightingChapter();
      PlayerEntity p = GameEngine.player;
      int attack = p.getStat(2);
      Play.press(Play.RIGHT_SOFT);
      Play.frame();
      assertEquals("the status tab", 13, GameEngine.mode);
      Play.press(Play.FIRE);
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      // From the status tab, FIRE, DOWN, FIRE opens the weapon list, and FIRE there wears its
      // first entry. equipped[1] stores the id plus one, so 0 means nothing is worn.
      assertEquals("the weapons", 61, GameEngine.mode);
      Play.press(Play.FIRE);
      assertEquals(attack + 5, p.getStat(2));
      assertEquals(4 + 1, p.equipped[1]);
      Play.press(Play.FIRE);
      Play.press(Play.DOWN);
      Play.press(Play.DOWN);
      // Two rows down is a weapon the hero's level is too low for; the refusal shows only as
      // status text.
      Play.press(Play.FIRE);
      assertEquals("等级必须达到3", statusText());
      Play.press(Play.FIRE);
      Play.press(Play.UP);
      Play.press(Play.UP);
      Play.press(Play.FIRE);
      assertEquals("taken off", attack, p.getStat(2));
      assertEquals(0, p.equipped[1]);
      Play.closeMenu();
   }

   static String statusText() {
      try {
         java.lang.reflect.Field f = GameEngine.class.getDeclaredField("statusText");
         f.setAccessible(true);
         // The text lives on the canvas's current scene. Reflection failures become an
         // AssertionError, so callers need no throws clause.
         return (String)f.get(Play.canvas.scene);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   @Test
   public void theItemTabUsesAndDropsItemsAndTheQuestTabShowsTheQuests() {
      Play.openFightingChapter();
      PlayerEntity p = GameEngine.player;
      p.changeHitPoints(-60);
      int hp = p.getStat(1);
      int potions = p.counts[row(0)];
      Play.openItem(0);
      Play.press(Play.FIRE);
      assertEquals(hp + 50, p.getStat(1));
      assertEquals(potions - 1, p.counts[row(0)]);
      Play.closeMenu();
      Play.openItem(1);
      Play.press(Play.DOWN);
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      Play.press(Play.RIGHT);
      Play.press(Play.DOWN);
      // This path through the item options and the dialog they open drops all of item 1, so no row
      // holds it afterwards.
      Play.press(Play.FIRE);
      assertEquals("both dropped", -1, row(1));
      Play.closeMenu();
      Play.press(Play.RIGHT_SOFT);
      Play.frame();
      Play.press(Play.RIGHT);
      Play.press(Play.RIGHT);
      // The tab two steps right of status is the quest tab, mode 9; FIRE on a quest opens its text
      // in mode 60.
      Play.press(Play.FIRE);
      assertEquals(9, GameEngine.mode);
      assertEquals("quests in state 1 or 2", 2, Play.canvas.scene.listSize);
      Play.press(Play.FIRE);
      assertEquals("the quest's text", 60, GameEngine.mode);
      Play.frame();
      Play.closeMenu();
   }

   @Test
   public void savesGoIntoBothSlotsAndContinueLoadsThemBack() {
      Play.openFightingChapter();
      PlayerEntity p = GameEngine.player;
      Play.setHotkey(0, 0);
      Play.wear(6);
      p.gold = 1234;
      p.posX -= 16;
      int x = p.posX, y = p.posY, items = p.itemCount;
      // Slot 0 holds 1234 gold and slot 1 holds 77, so the gold tells apart which slot each load
      // below read.
      save(0);
      p.gold = 77;
      save(1);
      assertEquals(2, GameCanvas.saveCount);
      Play.choose(1);
      assertEquals(13, GameCanvas.state);
      // Continue, state 13, loads the first slot on FIRE. GameEngine.player is a new object after
      // the load, so p has to be fetched again.
      Play.press(Play.FIRE);
      Play.until(2, 100);
      p = GameEngine.player;
      assertEquals(1, GameEngine.chapter);
      assertEquals(1234, p.gold);
      assertEquals(x, p.posX);
      assertEquals(y, p.posY);
      assertEquals(items, p.itemCount);
      assertEquals(6 + 1, p.equipped[2]);
      assertEquals("the * hotkey", 0, GameEngine.slots[0][2]);
      assertEquals(1, GameEngine.getQuestState(1));
      Play.frames(2);
      assertEquals(1, GameEngine.mode);
      // Continuing again with DOWN loads slot 1, which shows the two slots are stored separately.
      Play.choose(1);
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      Play.until(2, 100);
      assertEquals(77, GameEngine.player.gold);
   }

   /** Saves through the system menu, answering yes when the slot is taken. */
   static void save(int slot) {
      Play.press(Play.LEFT_SOFT);
      Play.press(Play.FIRE);
      assertEquals(39, GameEngine.mode);
      for (int i = 0; i < slot; i++) {
         Play.press(Play.DOWN);
      }

      // Slots fill in order, so any slot below saveCount already holds a save, and FIRE first asks
      // whether to overwrite it; UP then FIRE picks yes.
      boolean taken = slot < GameCanvas.saveCount;
      Play.press(Play.FIRE);
      if (taken) {
         assertEquals("overwriting asks first", 40, GameEngine.mode);
         Play.press(Play.UP);
         Play.press(Play.FIRE);
      }

      assertEquals(38, GameEngine.mode);
      assertEquals("保存成功", statusText());
      Play.frame();
      // After the success message, FIRE dismisses it and RIGHT_SOFT leaves the system menu for
      // play.
      Play.press(Play.FIRE);
      Play.press(Play.RIGHT_SOFT);
      assertEquals(1, GameEngine.mode);
   }

   @Test
   public void theWorldMapShowsVisitedPlacesScrollsAndRecentres() throws Exception {
      Play.openFightingChapter();
      Play.press(Play.LEFT_SOFT);
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      assertEquals(59, GameEngine.mode);
      assertTrue(GameEngine.eventMask.contains(0) && GameEngine.eventMask.contains(1));
      java.lang.reflect.Field f = GameEngine.class.getDeclaredField("mapView");
      f.setAccessible(true);
      TileMap map = (TileMap)f.get(Play.canvas.scene);
      int x = map.cameraX;
      Play.press(Play.LEFT);
      // Each LEFT moves the map camera 6 to the left, and FIRE recentres it on its starting x.
      assertEquals(x - 6, map.cameraX);
      Play.press(Play.FIRE);
      assertEquals(x, map.cameraX);
      Play.press(Play.RIGHT_SOFT);
      assertEquals(33, GameEngine.mode);
      // Back to the main menu asks first; no stays.
      for (int i = 0; i < 3; i++) {
         Play.press(Play.DOWN);
      }

      Play.press(Play.FIRE);
      assertEquals(35, GameEngine.mode);
      // The question's first answer is no and returns to the system menu; UP moves to the other
      // answer, which leaves for the main menu.
      Play.press(Play.FIRE);
      assertEquals(33, GameEngine.mode);
      Play.press(Play.FIRE);
      Play.press(Play.UP);
      Play.press(Play.FIRE);
      Play.frame();
      assertEquals(7, GameCanvas.state);
   }

   @Test
   public void settingsAndHelpOpenFromTheGameAndComeBackToIt() {
      Play.openFirstChapter();
      Play.press(Play.LEFT_SOFT);
      Play.press(Play.DOWN);
      Play.press(Play.DOWN);
      // Settings opens as canvas state 8 and help as state 9. RIGHT_SOFT returns from either
      // straight into play's system menu, mode 33, with the cursor still on the entry that was
      // chosen, so one DOWN reaches help.
      Play.press(Play.FIRE);
      Play.frame();
      assertEquals(8, GameCanvas.state);
      Play.press(Play.RIGHT_SOFT);
      assertEquals(2, GameCanvas.state);
      assertEquals(33, GameEngine.mode);
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      Play.frame();
      assertEquals(9, GameCanvas.state);
      Play.press(Play.RIGHT);
      Play.press(Play.RIGHT_SOFT);
      assertEquals(2, GameCanvas.state);
      assertEquals(33, GameEngine.mode);
      Play.press(Play.RIGHT_SOFT);
      assertEquals(1, GameEngine.mode);
   }

   @Test
   public void theShopSellsForTheTotalPriceAndBuysAtHalf() {
      Play.openFightingChapter();
      PlayerEntity p = GameEngine.player;
      Play.talkToPerson();
      assertEquals(42, GameEngine.mode);
      int gold = p.gold;
      int potions = p.counts[row(0)];
      Play.press(Play.FIRE);
      Play.press(Play.FIRE);
      Play.press(Play.RIGHT);
      Play.press(Play.RIGHT);
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      assertEquals("two at half again the list price", gold - 60, p.gold);
      assertEquals(potions + 2, p.counts[row(0)]);
      Play.press(Play.FIRE);
      // Ten more RIGHT presses raise the amount past what the remaining gold can pay, so the
      // purchase is refused with a message.
      for (int i = 0; i < 10; i++) {
         Play.press(Play.RIGHT);
      }

      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      assertEquals("金钱不足！", statusText());
      Play.press(Play.FIRE);
      Play.press(Play.RIGHT_SOFT);
      Play.press(Play.RIGHT_SOFT);
      assertEquals(42, GameEngine.mode);
      p.addItem(10, 1);
      gold = p.gold;
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      // Quest item 10, added just above, gives the sell list something to refuse in mode 47. The
      // list cursor starts on row 0, so row(10) DOWN presses reach item 10, and moving UP from
      // there to row(4) reaches item 4, which sells for 25.
      for (int i = 0; i < row(10); i++) {
         Play.press(Play.DOWN);
      }

      Play.press(Play.FIRE);
      assertEquals("a quest item is refused", 47, GameEngine.mode);
      for (int i = row(10); i > row(4); i--) {
         Play.press(Play.UP);
      }

      Play.press(Play.FIRE);
      Play.press(Play.FIRE);
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      assertEquals("sold at half", gold + 25, p.gold);
      assertEquals(-1, row(4));
      Play.press(Play.RIGHT_SOFT);
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      assertEquals("left the shop", 1, GameEngine.mode);
   }
}
