/*
 * Opens the default high score table of ten rows, topped by 1000, and checks how it scrolls.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest {
   @Test
   public void theDefaultTableScrollsThreeRowsAtATime() throws Exception {
      Phone.toMainMenu();
      Phone.choose(1, 6);
      Phone.waitForScreen(10);
      assertEquals(10, Phone.number("Game", "highScoreCount"));
      assertEquals("1000", ((String[]) Phone.get("Game", "highScoreValues"))[0]);
      for (int i = 0; i < 9; ++i) {
         Phone.press(Phone.DOWN);
      }
      // Ten rows less the three shown leaves 7 as the last scroll position, after nine DOWN
      // presses from row 0.
      assertEquals("the last three rows show", 7, Phone.number("Game", "nameScroll"));
      Phone.press(Phone.UP);
      assertEquals(6, Phone.number("Game", "nameScroll"));
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForScreen(1);
   }
}
