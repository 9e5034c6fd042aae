import org.junit.Test;

public class ScratchTest {
   static void dump() throws Exception {
      Object[] units = (Object[]) Phone.get("Game", "units");
      for (int i = 0; i < units.length; ++i) {
         Object u = units[i];
         if (u == null) { System.out.println(i + " null"); continue; }
         System.out.println(i + " kind " + Phone.number(u, "kind") + " v " + Phone.number(u, "variant") + " pos " + Phone.number(u, "posX") + "," + Phone.number(u, "posY")
            + " hp " + Phone.number(u, "health") + " st " + Phone.number(u, "state") + " anim " + Phone.number(u, "animSeq") + " dir " + Phone.number(u, "direction") + " on " + Phone.number(u, "onScreen") + " rem " + Phone.number(u, "removed"));
      }
      Object p = Play.pointer();
      System.out.println("pointer " + Phone.number(p, "posX") + "," + Phone.number(p, "posY") + " mode " + Play.mode() + " link " + Phone.number(p, "targetSlot") + " sel " + Phone.number("Game", "selectedUnit") + " cam " + Phone.number("Game", "cameraX") + "," + Phone.number("Game", "cameraY") + " outcome " + Phone.number("Game", "outcome"));
   }

   @Test
   public void explore() throws Exception {
      Play.level(1);
      dump();
      Play.pointAt(150, 200);
      dump();
      Phone.press(Phone.KEY_5);
      Phone.frames(40);
      dump();
      Play.pointAt(250, 60);
      dump();
      Phone.frames(80);
      dump();
   }
}
