/*
 * Moves the main menu cursor without a saved career, where continue is hidden and skipped, then
 * enters the level select and returns with the back key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
   @Test
   public void theCursorSkipsHiddenItemsAndSelectAndBackFollowTheScreens() throws Exception {
      Phone.toMainMenu();
      assertEquals("without a career the cursor starts on new career", 0, Phone.cursor(1));
      Phone.press(Phone.DOWN);
      assertEquals("continue (item 1) is hidden", 2, Phone.cursor(1));
      Phone.press(Phone.UP);
      assertEquals(0, Phone.cursor(1));
      Phone.choose(1, 2);
      Phone.waitForScreen(2);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForScreen(1);
   }
}
