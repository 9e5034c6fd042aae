/*
 * Edits the four-letter name on the new-career entry and checks that accepting it starts a career
 * at the first level's briefing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewCareerTest {
   @Test
   public void theNameEntryLeadsToTheFirstBriefing() throws Exception {
      Phone.toMainMenu();
      Phone.choose(1, 0);
      Phone.waitForScreen(15);
      // UP turns the first letter into 'b' and DOWN turns the second into a space, as the saved
      // name shows.
      Phone.press(Phone.UP);
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.RIGHT);
      // The cursor moved right once from letter 0, then three more times: 1, 2, 3 and back to 0.
      assertEquals("the cursor wraps over the four letters", 0, Phone.number("Game", "nameCursor"));
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitForScreen(16);
      assertEquals("b aa", Phone.get("Game", "playerName"));
      assertEquals(1, Phone.number("Game", "careerMode"));
      assertEquals(0, Phone.number("Game", "progress"));
      assertEquals(0, Phone.number("Game", "levelIndex"));
      Phone.frames(2);
      assertTrue(((String[]) Phone.get("Game", "lines"))[0].startsWith("Level 1:"));
   }
}
