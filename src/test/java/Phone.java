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
   static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, RIGHT = -4;
   static final int KEY_0 = 48, KEY_5 = 53;

   private static MIDlet midlet;

   private Phone() {
   }

   static void start() throws Exception {
      if (midlet == null) {
         if (System.getProperty("phone.home") == null) {
            // The record store lives in files under this test JVM's own home, so a restarted
            // MIDlet reads what the last one saved.
            java.io.File home = java.nio.file.Files.createTempDirectory("phone").toFile();
            System.setProperty("phone.home", home.getPath());
            System.setProperty("user.home", home.getPath());
         }
         EventDispatcher.maxFps = 20;
         Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "--propertiesjad", "target/game.jad", "CMIDlet"});
         midlet = MIDletBridge.getCurrentMIDlet();
      }
      waitFor("the game canvas is current", () -> display().getCurrent() == get("CMIDlet", "appCore"));
   }

   static boolean started() {
      return midlet != null;
   }

   /** Waits until the MIDlet has destroyed itself, then starts it again. */
   static void restart() throws Exception {
      waitFor("the MIDlet is destroyed", () -> get("CMIDlet", "appCore") == null);
      midlet = null;
      start();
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

   private static java.lang.reflect.Field field(Object owner, String name) throws Exception {
      java.lang.reflect.Field field = (owner instanceof String ? type((String) owner) : owner.getClass()).getDeclaredField(name);
      field.setAccessible(true);
      return field;
   }

   /** A static field of a game class (named by a String), or a field of a game object. */
   static Object get(Object owner, String name) throws Exception {
      return field(owner, name).get(owner instanceof String ? null : owner);
   }

   static int number(Object owner, String field) throws Exception {
      Object value = get(owner, field);
      return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
   }

   static void set(Object owner, String name, Object value) throws Exception {
      field(owner, name).set(owner instanceof String ? null : owner, value);
   }

   /** From the start, past the sound question, to the main menu. */
   static void toMainMenu() throws Exception {
      start();
      waitForScreen(0);
      press(SOFT_LEFT);
      waitForScreen(1);
   }

   static int screen() throws Exception {
      return number("Game", "currentScreen");
   }

   static void waitForScreen(int screen) throws Exception {
      // The result screens are entered while the end-of-level bars still run over them.
      waitFor("menu screen " + screen + " shows", () -> number("Game", "gameState") == 4 && screen() == screen
            && (screen != 13 && screen != 14 || number("Game", "transitionProgress") > 65));
      frames(1);
   }

   static int cursor(int screen) throws Exception {
      return ((byte[]) get("Game", "menuCursor"))[screen];
   }

   /** Moves the cursor of the screen to a shown item and selects it. */
   static void choose(int screen, int item) throws Exception {
      while (cursor(screen) > item) {
         press(UP);
      }
      while (cursor(screen) < item) {
         press(DOWN);
      }
      press(SOFT_LEFT);
   }

   /** Waits until the game thread has painted n more frames, or the MIDlet has ended. */
   static void frames(int n) throws Exception {
      long target = (Long) get("Game", "frameCount") + n;
      waitFor(n + " frames pass", () -> (Long) get("Game", "frameCount") >= target || get("CMIDlet", "appCore") == null);
   }

   /** Holds the key for two frames, so a frame sees it pressed, then lets it go. */
   static void press(int keyCode) throws Exception {
      DisplayAccess display = display();
      display.keyPressed(keyCode);
      frames(2);
      display.keyReleased(keyCode);
      frames(2);
   }
}
