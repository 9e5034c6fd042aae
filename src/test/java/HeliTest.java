/*
 * Tests a heli level: the heli follows its waypoints with the camera leading it, and the crosshair
 * damages whatever it sits over. Ground targets shoot back and a damaged heli smokes. Losing the
 * heli fails the level, and downing every target wins it. The aimAt helper re-aims the crosshair
 * each frame until a condition holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** A heli level (level 1, levelIndex 0): the heli flies its loop and the crosshair fights. */
public class HeliTest {
   /**
    * Indexes into units for level 1's heli, a turret, a soldier and the building.
    */
   static final int HELI = 0, TURRET = 1, SOLDIER = 2, BUILDING = 3;

   @Before
   public void loadTheLevel() throws Exception {
      Play.level(0);
   }

   private static Object heli() throws Exception {
      return Play.unit(HELI);
   }

   /** Keeps the crosshair, which sits in screen coordinates, on a unit until the condition holds. */
   private static void aimAt(int index, Phone.Condition until) throws Exception {
      // Stops re-aiming after 20 seconds; the final assert then fails if the condition is still
      // unmet.
      long end = System.currentTimeMillis() + 20000L;
      while (!until.holds() && System.currentTimeMillis() < end) {
         Object target = Play.unit(index);
         if (target != null) {
            // destX and destY are screen coordinates, so the camera offset is subtracted; the 4
            // pixels put the aim just above posY.
            Phone.set(Play.pointer(), "destX", Phone.number(target, "posX") - Phone.number("Game", "cameraX"));
            Phone.set(Play.pointer(), "destY", Phone.number(target, "posY") - 4 - Phone.number("Game", "cameraY"));
         }
         // Re-aims every frame because the camera follows the moving heli.
         Phone.frames(1);
      }
      assertTrue(until.holds());
   }

   @Test
   public void theHeliFliesItsLoopAndTheCameraRunsAheadOfIt() throws Exception {
      int x = Phone.number(heli(), "posX");
      Phone.waitFor("the heli reaches its second waypoint", () -> Phone.number(heli(), "waypointIndex") >= 2);
      assertTrue(Phone.number(heli(), "posX") > x);
      Phone.frames(2);
      int ahead = Phone.number(heli(), "posX") + 32 * Phone.number(heli(), "direction") % 4 / 2 - 64;
      // The camera's target is clamped to the range 0 to maxCameraX, and it may lag by up to 6
      // pixels.
      assertTrue(Math.abs(Phone.number("Game", "cameraX") - Math.min(Math.max(ahead, 0), Phone.number("Game", "maxCameraX"))) <= 6);
      int crosshair = Phone.number(Play.pointer(), "destY");
      // Holding DOWN for three frames at 5 pixels a frame; the bound of 10 leaves a frame of
      // slack.
      Phone.display().keyPressed(Phone.DOWN);
      Phone.frames(3);
      Phone.display().keyReleased(Phone.DOWN);
      assertTrue("the crosshair moves 5 pixels a frame", Phone.number(Play.pointer(), "destY") >= crosshair + 10);
   }

   @Test
   public void whatTheCrosshairIsOverTakesDamageAndIsCounted() throws Exception {
      // heliMode is a static flag of Unit that is set in a heli level.
      assertEquals(1, Phone.number("Unit", "heliMode"));
      aimAt(TURRET, () -> Play.unit(TURRET) == null);
      assertEquals(1, Phone.number("Game", "deadCount"));
      // The kill is counted at once, but its message reaches the bottom bar a frame later.
      Phone.frames(1);
      assertEquals("Target down: 1 of 2", ((String[]) Phone.get("Game", "lines"))[0]);
   }

   @Test
   public void groundTargetsFireAtTheHeliAndItSmokesWhenDamaged() throws Exception {
      // A known health of 500 makes any hit show as a drop.
      Phone.set(heli(), "health", 500);
      Phone.waitFor("a turret hits the heli", () -> Phone.number(heli(), "health") < 500);
      Phone.frames(2);
      assertTrue("below half health it smokes", Phone.number(heli(), "effectSlot") >= 1);
   }

   @Test
   public void theLevelIsWonWhenTheTargetsAreGoneAndLostWithTheHeli() throws Exception {
      // Losing the heli fails the level with outcome 3, and the left soft key on screen 13
      // restarts it.
      Phone.set(heli(), "health", 0);
      Phone.waitForScreen(13);
      assertEquals(3, Phone.number("Game", "outcome"));
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitFor("the level restarts", () -> Phone.number("Game", "gameState") == 3);
      aimAt(BUILDING, () -> Play.unit(BUILDING) == null);
      // Outcome 5 marks the building down while other targets remain.
      assertEquals("the building is down, targets remain", 5, Phone.number("Game", "outcome"));
      Phone.set(Play.unit(TURRET), "health", 0);
      Phone.set(Play.unit(SOLDIER), "health", 0);
      Phone.waitForScreen(14);
      // With the turret and soldier dead too, the level is won with outcome 2 on screen 14.
      assertEquals(2, Phone.number("Game", "outcome"));
   }
}
