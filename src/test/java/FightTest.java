/*
 * Drives the fighting chapter through Play: each test calls Play.openFightingChapter, then moves
 * entities by setting their fields and advances with frames and key presses. Checks read the
 * shared statics of GameEngine and GameCanvas and the player's stats, used here as 0 level, 1 hit
 * points, 6 mana, 7 experience and 9 the hit-point cap. These statics outlive a test, so a test
 * that changes a setting puts it back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Fighting, loot, hotkeys, skills, auto-heal and death in the fighting chapter.
 */
public class FightTest {
   /**
    * Returns the first living monster among the first entityCount entities, so killed ones are
    * skipped, or null when none has hit points left; the wave test relies on that null after
    * clearing foes.
    */
   static MonsterEntity monster() {
      for (int i = 0; i < GameEngine.entityCount; i++) {
         if (GameEngine.entities[i] instanceof MonsterEntity && GameEngine.entities[i].getStat(1) > 0) {
            return (MonsterEntity)GameEngine.entities[i];
         }
      }

      return null;
   }

   @Test
   public void holdingFiveKillsAMonsterThatComesAndHitsBackForExperience() {
      Play.openFightingChapter();
      PlayerEntity p = GameEngine.player;
      Play.frames(5);
      MonsterEntity m = monster();
      assertNotNull("a wave came", m);
      int distance = Math.abs(m.posX - p.posX) + Math.abs(m.posY - p.posY);
      Play.frames(10);
      assertTrue("it comes after the hero", Math.abs(m.posX - p.posX) + Math.abs(m.posY - p.posY) < distance);
      // Kills every entity except the player and m and zeroes spawnTimer, so no other foe or wave
      // changes the hit points measured next.
      Play.clearFoes(m);
      // Away from the shopkeeper, whom 5 would talk to instead.
      m.posX = 256;
      m.posY = 136;
      p.posX = m.posX - 20;
      p.posY = m.posY;
      int hp = p.getStat(1);
      Play.frames(25);
      assertTrue("the monster hits", p.getStat(1) < hp);
      int monsterHp = m.getStat(1);
      int exp = p.getStat(7);
      int level = p.getStat(0);
      Play.hold('5', 3);
      assertTrue("the hit lands", m.getStat(1) < monsterHp);
      // A pickup takes the key, so the hero presses again.
      for (int i = 0; i < 30 && m.getStat(1) > 0; i++) {
         Play.hold('5', 8);
      }

      assertEquals(0, m.getStat(1));
      // A level-up can leave experience lower than before: in RulesTest, 35 experience gives level
      // 1 with 5 left. So either a rise in experience or a rise in level counts.
      assertTrue("it gave experience", p.getStat(7) > exp || p.getStat(0) > level);
   }

   @Test
   public void aBrokenContainerLeavesLootThatFivePicksUp() {
      Play.openFightingChapter();
      PlayerEntity p = GameEngine.player;
      ItemDropEntity box = GameEngine.container;
      p.posX = box.posX - 30;
      p.posY = box.posY;
      // Kind 20 is the unbroken container; 5 is pressed with eight frames between until the kind
      // changes, at most 20 times.
      for (int i = 0; i < 20 && box.kind == 20; i++) {
         Play.press('5');
         Play.frames(8);
      }

      assertEquals("it turned into its loot", 16, box.kind);
      p.posX = box.posX;
      p.posY = box.posY;
      Play.press('5');
      assertEquals("得到1雷印 共1", GameEngine.message);
      Play.frames(2);
      assertEquals(5, box.kind);
   }

   @Test
   public void newMonstersComeAsTheHeroWalksOn() {
      Play.openFightingChapter();
      Play.frames(10);
      assertEquals("the first wave is out", 0, GameEngine.spawnTimer);
      PlayerEntity p = GameEngine.player;
      Play.clearFoes(null);
      Play.frames(2);
      assertNull(monster());
      // Moving the hero 200 pixels right for a single frame and then back is enough walking for a
      // new wave to appear within ten frames, after clearFoes left none.
      p.posX += 200;
      Play.frames(1);
      p.posX -= 200;
      Play.frames(10);
      assertNotNull("a new wave", monster());
   }

   @Test
   public void hotkeysUseItemsAndCastSkillsWithChargeAndMana() {
      Play.openFightingChapter();
      PlayerEntity p = GameEngine.player;
      // The potion (row 0) onto *, the fire charm onto 0, through the item tab.
      Play.setHotkey(0, 0);
      Play.setHotkey(2, 1);
      p.changeHitPoints(-60);
      int hp = p.getStat(1);
      Play.press('*');
      assertEquals(Math.min(hp + 50, p.getStat(9)), p.getStat(1));
      int mana = p.getStat(6);
      Play.press('0');
      // Just after binding, the skill has no charge, so the first press spends nothing; 25 frames
      // charge it, and the next cast costs 3 mana.
      assertEquals("not charged yet", mana, p.getStat(6));
      Play.frames(25);
      Play.press('0');
      assertEquals(mana - 3, p.getStat(6));
      p.adjustStat(6, -999);
      Play.frames(25);
      Play.press('0');
      assertEquals("法力不足", GameEngine.message);
   }

   @Test
   public void aSecondQuickPressOfFiveUsesTheChargedTreasure() {
      Play.openFightingChapter();
      PlayerEntity p = GameEngine.player;
      p.addItem(3, 1);
      Play.wear(3);
      Play.frames(15);
      int mana = p.getStat(6);
      p.posX -= 40;
      Play.press('5');
      Play.frame();
      Play.press('5');
      assertEquals("the treasure's skill spent mana", mana - 5, p.getStat(6));
   }

   @Test
   public void autoHealUsesPotionsBelowTheLowThresholdUpToTheHighOne() {
      Play.openFightingChapter();
      PlayerEntity p = GameEngine.player;
      // Setting 0 switches auto-heal on; 1 and 2 are the low and high thresholds in tenths of stat
      // 9, which is why the assertion below compares hit points times 10 with 7 times stat 9.
      GameCanvas.settings[0] = 1;
      GameCanvas.settings[1] = 3;
      GameCanvas.settings[2] = 7;
      Play.clearFoes(null);
      p.addItem(0, 5);
      p.changeHitPoints(-(p.getStat(1) - 10));
      Play.frames(40);
      assertTrue(p.getStat(1) * 10 >= 7 * p.getStat(9));
      // Two potions took 10 to 110 (capped), over the high threshold; none after that.
      assertEquals("stopped at the high one", 8 - 2, p.counts[0]);
      p.changeHitPoints(-(p.getStat(1) - 50));
      Play.frames(40);
      assertEquals("not below the low one", 6, p.counts[0]);
      GameCanvas.settings[0] = 0;
   }

   @Test
   public void atZeroHitPointsTheGameIsOver() {
      Play.openFightingChapter();
      // A single frame reaches state 11; within 60 more frames the canvas moves on to state 7, the
      // main menu.
      GameEngine.player.changeHitPoints(-9999);
      Play.frame();
      assertEquals(11, GameCanvas.state);
      Play.until(7, 60);
      assertEquals(7, GameCanvas.state);
   }
}
