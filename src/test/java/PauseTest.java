/*
 * Drives the pause screen of level 2. Resuming keeps the same units and leaves the paused time out
 * of playTime. Hiding the canvas pauses the game, and the options and help opened from pause come
 * back to it. Restart rebuilds the level, and quit leads to the main menu. The resume helper
 * selects item 0 and waits for play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The pause screen (7) of a level in play. */
public class PauseTest {
   @Before
   public void loadTheLevel() throws Exception {
      Play.level(1);
   }

   private static void resume() throws Exception {
      Phone.choose(7, 0);
      Phone.waitFor("play goes on", () -> Phone.number("Game", "gameState") == 3);
   }

   @Test
   public void resumeReturnsToTheLevelWithThePausedTimeLeftOut() throws Exception {
      Object unit = Play.unit(0);
      // In play, both soft keys open the pause screen.
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForScreen(7);
      // playTime is read while paused; the 1.5 seconds spent paused are left out, so by the next
      // pause less than a second has been added.
      long banked = (Long) Phone.get("Game", "playTime");
      Thread.sleep(1500L);
      resume();
      assertSame("the same units play on", unit, Play.unit(0));
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitForScreen(7);
      assertTrue((Long) Phone.get("Game", "playTime") - banked < 1000L);
      resume();
   }

   @Test
   public void hidingTheCanvasPausesAndOptionsAndHelpComeBack() throws Exception {
      // The host hides the canvas, say for a call, and shows it again. (MicroEmulator, switching
      // to another screen and back, sends the canvas a late hideNotify, so the calls go direct.)
      Object canvas = Phone.get("CMIDlet", "appCore");
      Phone.type("Game").getMethod("hideNotify").invoke(canvas);
      // hideNotify switches to the pause screen at once, so no wait is needed.
      assertEquals(7, Phone.screen());
      Phone.type("Game").getMethod("showNotify").invoke(canvas);
      Phone.waitForScreen(7);
      // Flag 16 in itemFlags[7][1] hides the end level item of the pause menu outside a career.
      assertEquals("end level is hidden outside a career", 16, ((byte[][]) Phone.get("Game", "itemFlags"))[7][1]);
      // Options (item 3) and help (item 4) both return to the pause screen with the right soft
      // key.
      Phone.choose(7, 3);
      Phone.waitForScreen(4);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForScreen(7);
      Phone.choose(7, 4);
      Phone.waitForScreen(5);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForScreen(7);
      resume();
   }

   @Test
   public void restartReloadsTheLevelAndQuitReturnsToTheMainMenu() throws Exception {
      Object unit = Play.unit(0);
      // Unit 0 is moved away, so the rebuilt unit shows its fresh start at x 40.
      Play.place(0, 70, 70, 3);
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitForScreen(7);
      Phone.choose(7, 2);
      Phone.waitFor("play starts again", () -> Phone.number("Game", "gameState") == 3);
      assertNotSame(unit, Play.unit(0));
      assertEquals(40, Phone.number(Play.unit(0), "posX"));
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitForScreen(7);
      // Quit (item 5) passes through screen 9, whose left soft key goes to the main menu.
      Phone.choose(7, 5);
      Phone.waitForScreen(9);
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitForScreen(1);
   }
}
