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
}
