/*
 * Checks that a saved career changes the main menu: with progress set, the cursor opens on
 * continue, new career goes first to screen 18 before anything else, and continue opens the
 * briefing at the saved level in career mode.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CareerInProgressTest {
   @Test
   public void newCareerAsksFirstAndContinueResumesAtTheSavedLevel() throws Exception {
      Phone.start();
      Phone.waitForScreen(0);
      // Progress is written while the sound question still shows, so the main menu opens with a
      // career already saved.
      Phone.set("Game", "progress", (byte) 3);
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitForScreen(1);
      assertEquals("continue is shown and chosen", 1, Phone.cursor(1));
      Phone.choose(1, 0);
      Phone.waitForScreen(18);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForScreen(1);
      Phone.choose(1, 1);
      Phone.waitForScreen(16);
      assertEquals(3, Phone.number("Game", "levelIndex"));
      assertEquals(1, Phone.number("Game", "careerMode"));
   }
}
