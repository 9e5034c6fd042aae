/*
 * Loads each of the six levels from the level select and checks its team, pointer and map, then
 * checks that play goes on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/** Each level, chosen on the level select, loads through its staged steps into play. */
@RunWith(Parameterized.class)
public class LevelsTest {
   @Parameters(name = "level {0}")
   public static Collection<Object[]> levels() {
      // Level indexes 0 to 5; the even ones are heli levels.
      return Arrays.asList(new Object[][] {{0}, {1}, {2}, {3}, {4}, {5}});
   }

   private final int level;

   public LevelsTest(int level) {
      this.level = level;
   }

   @Test
   public void loadsIntoPlayWithItsUnits() throws Exception {
      Play.level(level);
      Object[] units = (Object[]) Phone.get("Game", "units");
      boolean heli = level % 2 == 0;
      // A heli level has one active unit, the heli, of variant 3; a team level has three, of
      // variants 0, 1 and 2, all of kind 0.
      assertEquals(heli ? 1 : 3, Phone.number("Game", "activeCount"));
      for (int i = 0; i < (heli ? 1 : 3); ++i) {
         assertEquals(0, Phone.number(units[i], "kind"));
         assertEquals(heli ? 3 : i, Phone.number(units[i], "variant"));
      }
      assertNotNull(Phone.get("Game", "pointer"));
      assertNotNull(Phone.get("Game", "tileMap"));
      // Twenty frames show that the level stays in play (state 3).
      Phone.frames(20);
      assertEquals("still in play", 3, Phone.number("Game", "gameState"));
   }
}
