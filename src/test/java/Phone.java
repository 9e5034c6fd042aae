import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts CMIDlet once per test JVM under MicroEmulator's Headless host, with the record store in
 * memory, at the paint rate that tools/Emulator.java gives the window, and presses keys through
 * the host. The game's classes live in the MIDlet's class loader, so their state is read by name.
 */
final class Phone {
   static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
   static final int KEY_0 = 48, KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;

   private static MIDlet midlet;

   private Phone() {
   }

   static void start() throws Exception {
      if (midlet == null) {
         EventDispatcher.maxFps = 20;
         Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes", "--propertiesjad", "target/game.jad", "CMIDlet"});
         midlet = MIDletBridge.getCurrentMIDlet();
      }
      waitFor("the game canvas is current", () -> display().getCurrent() == get("CMIDlet", "appCore"));
   }

   interface Condition {
      boolean holds() throws Exception;
   }

   static void waitFor(String what, Condition condition) throws Exception {
      long end = System.currentTimeMillis() + 30000L;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting until " + what);
         }
         Thread.sleep(5L);
      }
   }

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
   }

   static Class<?> type(String name) throws Exception {
      return midlet.getClass().getClassLoader().loadClass(name);
   }

   /** A static field of a game class, or a field of a game object. */
   static Object get(Object owner, String field) throws Exception {
      if (owner instanceof String) {
         return type((String) owner).getField(field).get(null);
      }
      return owner.getClass().getField(field).get(owner);
   }

   static int number(Object owner, String field) throws Exception {
      Object value = get(owner, field);
      return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
   }

   static void set(Object owner, String field, Object value) throws Exception {
      if (owner instanceof String) {
         type((String) owner).getField(field).set(null, value);
      } else {
         owner.getClass().getField(field).set(owner, value);
      }
   }

   /** Waits until the game thread has painted n more frames. */
   static void frames(int n) throws Exception {
      long target = (Long) get("Game", "frameCount") + n;
      waitFor(n + " frames pass", () -> (Long) get("Game", "frameCount") >= target);
   }

   /** Holds the key for two frames, so a frame sees it pressed, then lets it go. */
   static void press(int keyCode) throws Exception {
      display().keyPressed(keyCode);
      frames(2);
      display().keyReleased(keyCode);
      frames(2);
   }
}
