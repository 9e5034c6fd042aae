/*
 * Checks that the MIDlet's canvas becomes current and paints frames, and that the start-up steps
 * reach the sound question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
   @Test
   public void theGameBecomesCurrentAndItsThreadPaintsFrames() throws Exception {
      Phone.start();
      long before = (Long) Phone.get("Game", "frameCount");
      Phone.frames(5);
      assertTrue((Long) Phone.get("Game", "frameCount") >= before + 5);
   }

   @Test
   public void theSplashAndStartUpStepsLeadToTheSoundQuestion() throws Exception {
      Phone.start();
      Phone.waitForScreen(0);
      // loadStep past 9 shows the staged start-up is done, and the sounds are loaded by then.
      assertTrue(Phone.number("Game", "loadStep") > 9);
      assertTrue(Phone.get("Game", "sounds") != null);
      assertEquals("no saved choice: the cursor is on 'on'", 0, Phone.cursor(0));
   }
}
