/*
 * Checks the end of a single level: the bars, the result screen's stats and score, and the way
 * back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The end of a single level: the bars, the result screen with its stats and score, and back. */
public class LevelEndTest {
   @Test
   public void aWinScoresTimeHealthAndFiveHundredThenReturnsToTheLevelSelect() throws Exception {
      Play.level(1);
      Play.win();
      assertTrue("the bars ran", Phone.number("Game", "transitionProgress") > 65);
      short[] stats = (short[]) Phone.get("Game", "stats");
      assertEquals("two soldiers", 2, stats[0]);
      assertEquals("the mine", 1, stats[2]);
      assertEquals("the building", 1, stats[3]);
      // Kill points are 10 a soldier, 20 for stats[1], 5 a mine and 30 a building, plus 500 for
      // the win. For example, 2 soldiers, 1 mine and 1 building with stats[1] at 0 give 20 + 5 +
      // 30 + 500 = 555.
      int expected = 10 * stats[0] + 20 * stats[1] + 5 * stats[2] + 30 * stats[3] + 500;
      // The time bonus is 900 less the seconds played, never below zero; 120 seconds gives 780.
      expected += Math.max(0, 900 - (int) ((Long) Phone.get("Game", "playTime") / 1000L));
      for (int i = 0; i < 3; ++i) {
         // Each team member adds its health plus 100.
         expected += Phone.number(Play.unit(i), "health") + 100;
      }
      assertEquals(expected, Phone.number("Game", "score"));
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitForScreen(2);
   }

   @Test
   public void aLossShowsTheFailedScreenWithTheKillPointsAlone() throws Exception {
      Play.level(1);
      for (int i = 0; i < 3; ++i) {
         Phone.set(Play.unit(i), "health", 0);
      }
      Phone.waitForScreen(13);
      // Nothing was killed, so the loss scores zero.
      assertEquals(0, Phone.number("Game", "score"));
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForScreen(9);
   }
}
