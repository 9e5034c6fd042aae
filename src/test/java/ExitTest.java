/*
 * Turns sound off in the options, exits through main menu item 7 and restarts the MIDlet, checking
 * that the sound question opens on the saved 'off'.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
   @Test
   public void exitSavesTheRecordAndClosesTheMidlet() throws Exception {
      Phone.toMainMenu();
      Phone.choose(1, 3);
      Phone.waitForScreen(4);
      Phone.press(Phone.SOFT_LEFT);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForScreen(1);
      Phone.choose(1, 7);
      Phone.restart();
      Phone.waitForScreen(0);
      assertEquals("sound turned off in the options was saved on exit", 1, Phone.cursor(0));
   }
}
