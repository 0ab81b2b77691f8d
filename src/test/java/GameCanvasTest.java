import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The program's own screens: start, settings, help, about, music and quit.
 */
public class GameCanvasTest {
   @Test
   public void startGoesThroughSplashLoadingMusicQuestionAndPromptToTheMenu() {
      Play.start();
      // 0 splash, 5 loading, 6 the music question, 25 the blinking prompt, 7 the menu.
      assertTrue(Play.startStates.toString(), Play.startStates.toString().matches("0 5 6 25 7"));
      Play.menu();
      int first = Play.cursor();
      for (int i = 0; i < 6; i++) {
         Play.press(Play.DOWN);
      }

      assertEquals("six entries wrap", first, Play.cursor());
   }

   @Test
   public void settingsToggleAndKeepThresholdsInRangeAndAreSaved() throws Exception {
      Play.choose(2);
      assertEquals(8, GameCanvas.state);
      boolean music = GameCanvas.musicOn;
      Play.press(Play.FIRE);
      assertEquals(!music, GameCanvas.musicOn);
      Play.press(Play.FIRE);
      byte heal = GameCanvas.settings[0];
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      assertEquals(heal ^ 1, GameCanvas.settings[0]);
      if (GameCanvas.settings[0] == 0) {
         Play.press(Play.FIRE);
      }

      // Row 2 edits the low heal threshold: up stops at 9 and pulls the high one along.
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      assertEquals(23, GameCanvas.state);
      for (int i = 0; i < 12; i++) {
         Play.press(Play.UP);
      }

      assertEquals(9, GameCanvas.settings[1]);
      assertEquals(9, GameCanvas.settings[2]);
      Play.press(Play.FIRE);
      // Row 3, the high one: down stops at 1 and pulls the low one down.
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      for (int i = 0; i < 12; i++) {
         Play.press(Play.DOWN);
      }

      assertEquals(1, GameCanvas.settings[2]);
      assertEquals(1, GameCanvas.settings[1]);
      Play.press(Play.RIGHT_SOFT);
      Play.press(Play.RIGHT_SOFT);
      assertEquals(7, GameCanvas.state);
      RecordStore rs = RecordStore.openRecordStore("vo", false);
      assertArrayEquals(GameCanvas.settings, rs.getRecord(1));
      rs.closeRecordStore();
   }

   @Test
   public void helpPagesTurnBothWaysThroughTheDrawnPages() {
      Play.choose(3);
      assertEquals(9, GameCanvas.state);
      Play.press(Play.LEFT);
      int last = Play.cursor();
      assertTrue("text pages and 15 drawn pages", last >= 15);
      for (int i = 0; i <= last; i++) {
         Play.press(Play.RIGHT);
         Play.frames(3);
      }

      assertEquals(last, Play.cursor());
      Play.press(Play.RIGHT_SOFT);
      assertEquals(7, GameCanvas.state);
   }

   @Test
   public void aboutScrollsAndStopsAtBothEnds() {
      Play.choose(4);
      assertEquals(10, GameCanvas.state);
      Play.press(Play.UP);
      assertEquals(0, Play.cursor());
      for (int i = 0; i < 30; i++) {
         Play.press(Play.DOWN);
      }

      // The last line is on screen and the list goes no further.
      int end = Play.cursor();
      Play.press(Play.DOWN);
      assertEquals(end, Play.cursor());
      for (int i = 0; i < 30; i++) {
         Play.press(Play.UP);
      }

      assertEquals(0, Play.cursor());
      Play.press(Play.RIGHT_SOFT);
      assertEquals(7, GameCanvas.state);
   }

   @Test
   public void musicPlaysItsTrackOnlyWhenOn() {
      Play.choose(2);
      if (!GameCanvas.musicOn) {
         Play.press(Play.FIRE);
      }

      assertNotNull("the player is built from /0.mid", GameCanvas.musicPlayer);
      Play.press(Play.FIRE);
      assertNull(GameCanvas.musicPlayer);
      Play.press(Play.RIGHT_SOFT);
      assertNull(GameCanvas.musicPlayer);
   }

   @Test
   public void quitEndsTheMidlet() throws Exception {
      Play.choose(5);
      java.lang.reflect.Field running = GameCanvas.class.getDeclaredField("running");
      running.setAccessible(true);
      assertFalse(running.getBoolean(null));
      // The other tests give their own frames, so the loop may run again for them.
      running.setBoolean(null, true);
   }
}
