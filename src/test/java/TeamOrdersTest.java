/*
 * Checks the team orders of level index 1 through the game's own input. Each test reloads the
 * level, moves units with Play.place, sets the pointer with Play.pointAt and gives the order with
 * key 5, which issues every order in these tests. It then reads named numbers off units, or off
 * static fields of Game and Unit, to see the result. Play.mode is asserted before a press wherever
 * the chosen order matters. Effects that take frames, such as arrival, healing or a death, are
 * awaited with waitUntil, while ammo and counters are asserted right after the press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The orders of a team level (level 2, levelIndex 1), given with the pointer and the keys. */
public class TeamOrdersTest {
   /**
    * Unit indices as Play.unit takes them for the level's non-team units; the team itself is
    * indices 0 to 2.
    */
   static final int SOLDIER = 5, MINE = 4, CARRIED = 3, BUILDING = 7;

   /**
    * Runs before every test, so each one starts from the level as loaded rather than from where
    * the previous test left units and health.
    */
   @Before
   public void loadTheLevel() throws Exception {
      Play.level(1);
   }

   /**
    * Reads a unit's health field by name. The soldier starts at 128: one close shot of 50 leaves
    * 78, and a blow of 60 leaves at most 68.
    */
   private static int health(int index) throws Exception {
      return Phone.number(Play.unit(index), "health");
   }

   @Test
   public void keyZeroCyclesTheTeamAndThePointerMovesFasterWhileHeld() throws Exception {
      Phone.press(Phone.KEY_0);
      assertEquals(1, Phone.number("Game", "selectedUnit"));
      Object unit = Play.unit(1);
      // Key 0 moved the selection from unit 0 to unit 1, so the pointer is expected 16 pixels
      // above unit 1's posY.
      assertEquals("the pointer goes 16 pixels ahead of unit 1", Phone.number(unit, "posY") - 16, Phone.number(Play.pointer(), "posY"));
      Play.select(2);
      Play.select(0);
      int x = Phone.number(Play.pointer(), "posX");
      Phone.display().keyPressed(Phone.RIGHT);
      Phone.frames(12);
      Phone.display().keyReleased(Phone.RIGHT);
      Phone.frames(2);
      // At 2 pixels a frame, 12 held frames would give exactly 24, so a gain above 24 shows the
      // speed rose while the key was held.
      assertTrue("held, the pointer speeds up past 2 pixels a frame", Phone.number(Play.pointer(), "posX") - x > 24);
      // Forty presses of UP drive the pointer well past the top edge to check that posY is clamped
      // at 0.
      for (int i = 0; i < 40; ++i) {
         Phone.press(Phone.UP);
      }
      assertTrue("the pointer stays in the map", Phone.number(Play.pointer(), "posY") >= 0);
   }

   @Test
   public void thePointerModeFollowsWhatLiesUnderIt() throws Exception {
      Play.pointAt(80, 80);
      assertEquals("open ground: move", 0, Play.mode());
      Play.pointAt(163, 60);
      assertEquals("inside the wall: no route", 1, Play.mode());
      // Unit 0 at (214, 61) is next to the soldier; moving it to (180, 62) below turns the same
      // target into primary fire instead of close combat.
      Play.place(0, 214, 61, 2);
      Play.place(1, 160, 180, 0);
      Play.place(2, 215, 40, 2);
      Play.pointAt(230, 55);
      assertEquals("unit 0 next to the soldier: close combat", 2, Play.mode());
      Play.place(0, 180, 62, 2);
      Play.pointAt(230, 55);
      assertEquals("unit 0 in range: primary fire", 3, Play.mode());
      Play.select(1);
      Play.place(0, 40, 40, 0);
      Play.place(1, 180, 120, 1);
      Play.pointAt(230, 55);
      assertEquals("unit 1 in range: secondary fire", 4, Play.mode());
      Play.select(2);
      Play.pointAt(290, 30);
      assertEquals("unit 2 near the building: strike", 5, Play.mode());
      Play.place(2, 110, 60, 4);
      // Two frames run between the placement and the pointing, as in the mine test, before the
      // special mode is read.
      Phone.frames(2);
      Play.pointAt(110, 108);
      assertEquals("unit 2 sees the mine: special", 6, Play.mode());
      // Health is lowered to 300 so that unit 0 counts as injured for the heal mode.
      Phone.set(Play.unit(0), "health", 300);
      Play.pointAt(40, 35);
      assertEquals("an injured team member: heal", 7, Play.mode());
      Play.pointAt(100, 35);
      assertEquals("the one to carry: carry", 8, Play.mode());
   }

   private static void waitUntil(String what, Phone.Condition condition) throws Exception {
      Phone.waitFor(what, condition);
   }

   /**
    * A unit counts as removed once Play.unit gives null for its index; this covers a death, the
    * destroyed building, the removed mine and the carried one.
    */
   private static boolean gone(int index) throws Exception {
      return Play.unit(index) == null;
   }

   @Test
   public void moveFollowsARouteAroundTheWallAndNoRouteGivesNoOrder() throws Exception {
      Play.pointAt(163, 60);
      Phone.press(Phone.KEY_5);
      // State 0 right after the press means the order was refused; the move below shows state 1
      // while walking and 0 again on arrival.
      assertEquals("no route, no order", 0, Phone.number(Play.unit(0), "state"));
      Play.place(0, 120, 185, 2);
      Play.pointAt(200, 120);
      assertEquals(0, Play.mode());
      Phone.press(Phone.KEY_5);
      assertTrue("the route has waypoints around the wall", Phone.number(Play.unit(0), "nodeCount") > 1);
      waitUntil("unit 0 arrives", () -> Phone.number(Play.unit(0), "state") == 0);
      Object unit = Play.unit(0);
      // Arrival is accepted within 6 pixels of (200, 120) on each axis.
      assertTrue(Math.abs(Phone.number(unit, "posX") - 200) < 6 && Math.abs(Phone.number(unit, "posY") - 120) < 6);
      // The building's box runs from (278, 16) to (302, 40): this line lies along its bottom edge.
      Play.place(0, 250, 40, 2);
      Play.pointAt(315, 40);
      Phone.press(Phone.KEY_5);
      // State 1 shows that a route touching the building's edge is accepted rather than blocked.
      assertEquals("a line along the foot of the building is judged", 1, Phone.number(Play.unit(0), "state"));
   }

   @Test
   public void fireHitsTheEnemyUnderThePointerAndTheEnemyFiresBack() throws Exception {
      Play.place(0, 180, 62, 2);
      Play.pointAt(230, 55);
      Phone.press(Phone.KEY_5);
      // One shot takes primaryAmmo to 99.
      assertEquals(99, Phone.number("Unit", "primaryAmmo"));
      assertEquals("close: 50 damage", 78, health(SOLDIER));
      waitUntil("the soldier fires back", () -> health(0) < 512);
      Play.select(1);
      Play.place(0, 40, 40, 0);
      Play.place(1, 180, 120, 1);
      Play.pointAt(230, 55);
      Phone.press(Phone.KEY_5);
      assertEquals(24, Phone.number("Unit", "secondaryAmmo"));
      waitUntil("the soldier dies", () -> gone(SOLDIER));
   }

   @Test
   public void aStrikeDestroysTheBuildingAndHurtsAllNearTheTarget() throws Exception {
      Play.select(2);
      Play.place(2, 215, 40, 2);
      Play.pointAt(290, 30);
      Phone.press(Phone.KEY_5);
      assertEquals(3, Phone.number("Unit", "strikeCount"));
      waitUntil("the blast lands", () -> Phone.number("Unit", "phase") > 0);
      waitUntil("the building is gone", () -> gone(BUILDING));
      assertEquals("buildings gone, targets left: outcome 5", 5, Phone.number("Game", "outcome"));
   }

   @Test
   public void unitTwoWalksToTheInjuredAndHeals() throws Exception {
      Phone.set(Play.unit(0), "health", 200);
      Play.select(2);
      Play.pointAt(40, 35);
      assertEquals(7, Play.mode());
      Phone.press(Phone.KEY_5);
      waitUntil("unit 0 is healed", () -> health(0) == 400);
      assertEquals(3, Phone.number("Unit", "medkitCount"));
   }

   @Test
   public void theMedicFallingOnTheWayToHealLeavesTheTeamInHand() throws Exception {
      Phone.set(Play.unit(0), "health", 200);
      Play.select(2);
      Play.pointAt(40, 35);
      Phone.press(Phone.KEY_5);
      // Dropping the medic's health to 0 mid-walk must end the order; unit 0 keeping 200 health
      // shows that no heal was given.
      Phone.set(Play.unit(2), "health", 0);
      waitUntil("the medic is gone", () -> gone(2));
      Phone.press(Phone.KEY_0);
      assertEquals("key 0 still picks the next one", 1, Phone.number("Game", "selectedUnit"));
      assertEquals(200, health(0));
   }

   @Test
   public void holdingTheSpecialOrderOverAMineRemovesIt() throws Exception {
      Play.select(2);
      Play.place(2, 110, 60, 4);
      Phone.frames(2);
      Play.pointAt(110, 108);
      Phone.press(Phone.KEY_5);
      waitUntil("the special bar runs", () -> Phone.number("Unit", "specialTimer") > 0);
      waitUntil("the mine is removed", () -> gone(MINE));
      assertEquals(1, Phone.number("Game", "deadCount"));
   }

   @Test
   public void closeCombatTakesSixtyHealth() throws Exception {
      Play.place(0, 214, 61, 2);
      Play.pointAt(230, 55);
      Phone.frames(2);
      Phone.press(Phone.KEY_5);
      // The blow must bring the soldier to 128 - 60 = 68 or lower.
      waitUntil("the blow lands", () -> health(SOLDIER) <= 128 - 60);
   }

   @Test
   public void theCarriedOnePlaysItsRowAndIsCounted() throws Exception {
      Play.pointAt(100, 35);
      assertEquals(8, Play.mode());
      Phone.press(Phone.KEY_5);
      waitUntil("the carried one is gone", () -> gone(CARRIED));
      assertEquals(1, Phone.number("Game", "deadCount"));
   }
}
