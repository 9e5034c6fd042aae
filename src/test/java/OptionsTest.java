/*
 * In the options (screen 4), both the left soft key and key 5 flip soundEnabled, and the right
 * soft key goes back to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
   @Test
   public void theSoundItemTogglesAndBackReturnsToTheMainMenu() throws Exception {
      Phone.toMainMenu();
      boolean before = (Boolean) Phone.get("Game", "soundEnabled");
      Phone.choose(1, 3);
      Phone.waitForScreen(4);
      Phone.press(Phone.SOFT_LEFT);
      assertEquals(!before, Phone.get("Game", "soundEnabled"));
      Phone.press(Phone.KEY_5);
      assertEquals(before, Phone.get("Game", "soundEnabled"));
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForScreen(1);
   }
}
