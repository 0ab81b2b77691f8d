/*
 * Drives the game through Play's key presses and frame steps, then checks the static fields of
 * GameCanvas, GameEngine and TileMap. Each test first calls a Play setup method (newGame,
 * openFirstChapter or openFightingChapter) and relies on it to put that shared state in place
 * before asserting.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * New game, the chapters' scripts, walking, talking, areas, the chapter change and the ending.
 */
public class StoryTest {
   @Test
   public void newGameLoadsThenTheScriptShowsItsEffectsAndHandsOverToPlay() {
      Play.newGame();
      assertEquals(2, GameCanvas.state);
      assertEquals("loading came first", 1, GameCanvas.previousState);
      // The actor walks its path (mode 2) under the cinema bars, then the script goes on.
      Play.untilMode(2, 50);
      Entity actor = GameEngine.entities[2];
      int x = actor.posX;
      assertTrue(GameEngine.cinemaHeight > 0);
      Play.untilMode(41, 100);
      // The actor ends 64 pixels left of where it stood, as two legs of 10 * 4 and 6 * 4.
      assertEquals(x - 10 * 4 - 6 * 4, actor.posX);
      assertNotNull("the dialog", Play.canvas.scene.dialogLines);
      Play.press(Play.FIRE);
      Play.untilMode(65, 20);
      assertEquals("the progress effect", 65, GameEngine.mode);
      Play.untilMode(64, 40);
      assertTrue("the map shakes", TileMap.phase < 0);
      assertTrue("the boxed message", GameEngine.messageTimer < 0 && GameEngine.message != null);
      assertEquals(1, GameEngine.getQuestState(0));
      Play.press(Play.RIGHT_SOFT);
      assertEquals(1, GameEngine.mode);
   }

   @Test
   public void theHeroWalksEightWaysTheViewFollowsAndWallsStopHim() {
      Play.openFirstChapter();
      PlayerEntity p = GameEngine.player;
      // keys and signs pair up by index, and index i is also the facing the hero reports: 0 moves
      // left, 2 down (y grows), 4 right and 6 up.
      int[] keys = {Play.LEFT, '7', Play.DOWN, '9', Play.RIGHT, '3', Play.UP, '1'};
      int[][] signs = {{-1, 0}, {-1, 1}, {0, 1}, {1, 1}, {1, 0}, {1, -1}, {0, -1}, {-1, -1}};
      for (int i = 0; i < 8; i++) {
         // The view is checked through the sum of viewX and viewY, after four more frames.
         int x = p.posX, y = p.posY, view = TileMap.viewX + TileMap.viewY;
         Play.hold(keys[i], 3);
         assertEquals("direction " + i, signs[i][0], Integer.signum(p.posX - x));
         assertEquals("direction " + i, signs[i][1], Integer.signum(p.posY - y));
         assertEquals(i, p.getFacing());
         Play.frames(4);
         assertNotEquals("the view follows", view, TileMap.viewX + TileMap.viewY);
      }

      // Two hundred frames up should reach a wall, so ten more frames must leave posY unchanged.
      Play.hold(Play.UP, 200);
      int y = p.posY;
      Play.hold(Play.UP, 10);
      assertEquals("a wall stops him", y, p.posY);
      assertTrue(y > 0);
   }

   @Test
   public void talkingOpensTheDialogAndPlayGoesOnAfterTheLastPage() {
      Play.openFirstChapter();
      PlayerEntity p = GameEngine.player;
      Play.talkToPerson();
      assertEquals(7, GameEngine.mode);
      assertTrue(p.itemCount > 0);
      assertEquals(2, GameEngine.getQuestState(0));
      // At most five pages are turned, so a longer dialog leaves mode 7 and fails the next
      // assertion.
      for (int i = 0; i < 5 && GameEngine.mode == 7; i++) {
         Play.press(Play.FIRE);
      }

      assertEquals(1, GameEngine.mode);
      assertEquals(0, p.kind);
      // Nobody in front: 5 opens nothing.
      p.posX -= 60;
      Play.press(Play.FIRE);
      // Two frames let the engine react to the press before mode is checked.
      Play.frames(2);
      assertEquals(1, GameEngine.mode);
   }

   @Test
   public void anAreaRunsItsScriptAndTheChapterChangeLoadsTheNextChapter() {
      Play.openFightingChapter();
      assertEquals(1, GameEngine.chapter);
      assertEquals(2, GameCanvas.state);
      assertEquals(1, GameEngine.mode);
      // More than one item shows the hero's items carried across the chapter change.
      assertTrue("the same hero", GameEngine.player.itemCount > 1);
   }

   @Test
   public void theLastChapterEndsWithTheScrollAndTheMenu() {
      Play.openFightingChapter();
      // Standing on scripted entity 10 starts its script.
      Entity end = Play.scripted(10);
      GameEngine.player.posX = end.posX;
      GameEngine.player.posY = end.posY;
      Play.untilMode(41, 20);
      Play.press(Play.FIRE);
      Play.until(22, 10);
      assertEquals(22, GameCanvas.state);
      Play.until(7, 400);
      assertEquals(7, GameCanvas.state);
   }
}
