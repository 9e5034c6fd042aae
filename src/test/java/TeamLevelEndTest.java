/*
 * Tests messages, dialogs and the end of level 2. Helpers kill a unit and wait for its slot in
 * units to empty, carry off unit 3, and have unit 2 strike the building. Together they test the
 * dialog opened when only the building is left, the loss when no strikes remain, the hand-over of
 * a dead member's selection, and the level's loss and win.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Messages, dialogs and the end of a team level (level 2, levelIndex 1). */
public class TeamLevelEndTest {
   /**
    * Indexes into units for the one carried off, the mine, a soldier, a patrol and the building;
    * indexes 0 to 2 are the team.
    */
   static final int CARRIED = 3, MINE = 4, SOLDIER = 5, PATROL = 6, BUILDING = 7;

   @Before
   public void loadTheLevel() throws Exception {
      Play.level(1);
   }

   private static void kill(int index) throws Exception {
      Phone.set(Play.unit(index), "health", 0);
      // A dead unit leaves units as a null slot.
      Phone.waitFor("unit " + index + " is gone", () -> Play.unit(index) == null);
   }

   private static void carry() throws Exception {
      // Key 5 acts on the unit at the pointer; the helper then waits for its slot to empty.
      Play.pointAt(100, 35);
      Phone.press(Phone.KEY_5);
      Phone.waitFor("the carried one is gone", () -> Play.unit(CARRIED) == null);
   }

   private static void strikeTheBuilding() throws Exception {
      // Unit 2 is selected, stood at (215, 40) and pointed at (290, 30), where key 5 strikes the
      // building.
      Play.select(2);
      Play.place(2, 215, 40, 2);
      Play.pointAt(290, 30);
      Phone.press(Phone.KEY_5);
      Phone.waitFor("the building is gone", () -> Play.unit(BUILDING) == null);
   }

   @Test
   public void aKillShowsItsMessageInTheBottomBar() throws Exception {
      kill(SOLDIER);
      Phone.frames(1);
      assertTrue(Phone.number("Game", "textPhase") > 0);
      // The bottom bar counts soldiers down out of 4.
      assertEquals("Soldier down: 1 of 4", ((String[]) Phone.get("Game", "lines"))[0]);
   }

   @Test
   public void allTargetsDownWithTheBuildingStandingOpensADialogThatKeyZeroEnds() throws Exception {
      carry();
      kill(MINE);
      kill(SOLDIER);
      kill(PATROL);
      // Outcome 1 with the dialog open means all targets are down but the building stands; key 0
      // ends the level as won with outcome 4.
      assertEquals(1, Phone.number("Game", "outcome"));
      assertEquals(1, Phone.number("Game", "dialogOpen"));
      Phone.press(Phone.KEY_0);
      assertEquals(4, Phone.number("Game", "outcome"));
      Phone.waitForScreen(14);
   }

   @Test
   public void bossesLeftWithNoStrikesLoseTheLevel() throws Exception {
      // With strikeCount at 0, a kill sets outcome 3 and opens the dialog; key 5 then leads to the
      // failed screen.
      Phone.set("Unit", "strikeCount", (short) 0);
      kill(SOLDIER);
      assertEquals(3, Phone.number("Game", "outcome"));
      assertEquals(1, Phone.number("Game", "dialogOpen"));
      Phone.press(Phone.KEY_5);
      Phone.waitForScreen(13);
   }

   @Test
   public void aDeadTeamMemberHandsTheSelectionOn() throws Exception {
      // Killing the selected unit 0 passes the selection to 1; two presses of key 0 go to 2 and
      // back to 1, skipping the dead one.
      kill(0);
      assertEquals(1, Phone.number("Game", "selectedUnit"));
      Phone.press(Phone.KEY_0);
      Phone.press(Phone.KEY_0);
      assertEquals("the dead one is skipped", 1, Phone.number("Game", "selectedUnit"));
      assertEquals(0, Phone.number("Game", "outcome"));
   }

   @Test
   public void theLevelIsLostWhenTheTeamIsDeadAndWonWhenAllIsDown() throws Exception {
      // Units 0 and 1 are zeroed without waiting; the wait on unit 2 covers all three.
      Phone.set(Play.unit(0), "health", 0);
      Phone.set(Play.unit(1), "health", 0);
      kill(2);
      Phone.waitForScreen(13);
      assertEquals(3, Phone.number("Game", "outcome"));
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitFor("the level restarts", () -> Phone.number("Game", "gameState") == 3);
      carry();
      strikeTheBuilding();
      kill(MINE);
      kill(SOLDIER);
      kill(PATROL);
      Phone.waitForScreen(14);
      assertEquals(2, Phone.number("Game", "outcome"));
   }
}
