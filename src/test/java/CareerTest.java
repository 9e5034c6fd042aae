/*
 * Plays careers through the menus. A first career runs from the name entry. A win there banks its
 * score into the running bonus and unlocks the next level, and a loss replays the same level. A
 * career continued at a set level is used to finish the sixth level into the high scores. It also
 * reaches the pause item that ends the level once all targets but the building are down. The
 * helper writes progress and then reopens the main menu through help.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {
   /** A career saved at the level: the main menu, shown anew, offers continue, which starts it. */
   private static void continueTheCareerAt(int level) throws Exception {
      Play.toMainMenu();
      Phone.set("Game", "progress", (byte) level);
      // Help (item 4, screen 5) and its back key show the main menu again, so continue reflects
      // the progress just written.
      Phone.choose(1, 4);
      Phone.waitForScreen(5);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForScreen(1);
      Phone.choose(1, 1);
      Phone.waitForScreen(16);
      assertEquals(level, Phone.number("Game", "levelIndex"));
      Phone.press(Phone.SOFT_LEFT);
      // On the briefing the left soft key starts the level; gameState 3 is play.
      Phone.waitFor("the level is in play", () -> Phone.number("Game", "gameState") == 3);
   }

   @Test
   public void winsUnlockLevelsAndEarnStarsAndAFailedLevelIsPlayedAgain() throws Exception {
      Phone.toMainMenu();
      // New career leads to the name entry (15); accepting the default name reaches the first
      // briefing (16).
      Phone.choose(1, 0);
      Phone.waitForScreen(15);
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitForScreen(16);
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitFor("level 1 is in play", () -> Phone.number("Game", "gameState") == 3);
      Play.win();
      int total = Phone.number("Game", "score");
      // The bonus starts from nothing in a new career, so after one win it equals that level's
      // score.
      assertEquals(total, Phone.number("Game", "bonus"));
      assertEquals("the heli alone earns no star", 0, Phone.number("Game", "starCount"));
      assertEquals(1, Phone.number("Game", "progress"));
      // Progress 1 points at the next level by index, and two levels are now open in the level
      // select.
      assertEquals(2, Phone.number("Game", "unlockCount"));
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitForScreen(16);
      assertEquals(1, Phone.number("Game", "levelIndex"));
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitFor("level 2 is in play", () -> Phone.number("Game", "gameState") == 3);
      // Killing team units 0 to 2 loses level 2; the left soft key on the failed screen (13)
      // replays it.
      for (int i = 0; i < 3; ++i) {
         Phone.set(Play.unit(i), "health", 0);
      }
      Phone.waitForScreen(13);
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitFor("level 2 is played again", () -> Phone.number("Game", "gameState") == 3);
      Play.win();
      assertEquals("all three alive: a star", 1, Phone.number("Game", "starCount"));
      // The bonus adds each won level's score: for example, 1200 from level 1 and 1500 from level
      // 2 give 2700.
      assertEquals(total + Phone.number("Game", "score"), Phone.number("Game", "bonus"));
      assertEquals(2, Phone.number("Game", "progress"));
   }

   @Test
   public void afterTheSixthLevelTheCareerIsCompleteAndItsTotalEntersTheHighScores() throws Exception {
      // A four-character name, padded with a space, as the four-letter entry makes.
      Phone.set("Game", "playerName", "zed ");
      continueTheCareerAt(5);
      Play.win();
      // Progress -1 marks the career complete after the level at index 5.
      assertEquals(-1, Phone.number("Game", "progress"));
      Phone.press(Phone.SOFT_LEFT);
      // A finished career passes screen 17 before the high scores (10), where its total beats the
      // default top value of 1000.
      Phone.waitForScreen(17);
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitForScreen(10);
      assertEquals("zed ", ((String[]) Phone.get("Game", "highScoreNames"))[0]);
      assertTrue(Integer.parseInt(((String[]) Phone.get("Game", "highScoreValues"))[0]) > 1000);
   }

   @Test
   public void inACareerAfterAllTargetsTheEndLevelItemShowsAndEndsTheLevel() throws Exception {
      continueTheCareerAt(1);
      // Carrying off unit 3 and killing units 4 to 6 leaves only the building, which opens the
      // dialog.
      Play.pointAt(100, 35);
      Phone.press(Phone.KEY_5);
      Phone.waitFor("the carried one is gone", () -> Play.unit(3) == null);
      for (int i = 4; i < 7; ++i) {
         Phone.set(Play.unit(i), "health", 0);
      }
      Phone.waitFor("the dialog opens", () -> Phone.number("Game", "dialogOpen") == 1);
      // Key 5 closes the dialog; in the pause menu, item 1 (end level) then ends the level as won
      // with outcome 4.
      Phone.press(Phone.KEY_5);
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitForScreen(7);
      Phone.choose(7, 1);
      Phone.waitForScreen(14);
      assertEquals(4, Phone.number("Game", "outcome"));
   }
}
