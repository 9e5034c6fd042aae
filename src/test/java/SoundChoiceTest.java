/*
 * Picks 'off' on the sound question, exits through main menu item 7 and restarts, checking that
 * the record store brought back both the cursor and the disabled sound.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SoundChoiceTest {
   @Test
   public void theChoiceIsSavedAndRestoredOnTheNextStart() throws Exception {
      Phone.start();
      Phone.waitForScreen(0);
      // DOWN moves the cursor from 'on' (0) to 'off' (1).
      Phone.press(Phone.DOWN);
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitForScreen(1);
      assertFalse((Boolean) Phone.get("Game", "soundEnabled"));
      Phone.choose(1, 7);
      Phone.restart();
      Phone.waitForScreen(0);
      assertEquals("the cursor is on the saved 'off'", 1, Phone.cursor(0));
      assertFalse((Boolean) Phone.get("Game", "soundEnabled"));
   }
}
