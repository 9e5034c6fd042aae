/*
 * Scrolls the help text one line each way and reads the about screen's last words.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAndAboutTest {
   /**
    * Only the first lineCount entries of lines are in use, so the copy is cut there.
    */
   private static String[] lines() throws Exception {
      String[] lines = (String[]) Phone.get("Game", "lines");
      return java.util.Arrays.copyOf(lines, Phone.number("Game", "lineCount"));
   }

   @Test
   public void helpScrollsAndAboutEndsWithTheVersion() throws Exception {
      Phone.toMainMenu();
      Phone.choose(1, 4);
      Phone.waitForScreen(5);
      // Two frames pass so the screen's text is in lines before it is read.
      Phone.frames(2);
      assertTrue("help is longer than the six lines shown", lines().length > 6);
      Phone.press(Phone.DOWN);
      assertEquals(1, Phone.number("Game", "scrollOffset"));
      Phone.press(Phone.UP);
      assertEquals(0, Phone.number("Game", "scrollOffset"));
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForScreen(1);
      Phone.choose(1, 5);
      Phone.waitForScreen(6);
      Phone.frames(2);
      String[] about = lines();
      // The about text ends with the version.
      assertTrue(String.join(" ", about).endsWith(" 1.0.0"));
   }
}
