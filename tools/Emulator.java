/*
 * Starts MicroEmulator's window at the paint rate of the phones the game was written for. The game
 * repaints without pause, so on a desktop it would otherwise run hundreds of frames a second.
 * Run as a source file: java -cp "target/lib/*" tools/Emulator.java [MicroEmulator arguments]
 */
public class Emulator {
   static final int FRAMES_PER_SECOND = 20;

   public static void main(String[] args) throws Exception {
      org.microemu.device.ui.EventDispatcher.maxFps = FRAMES_PER_SECOND;
      org.microemu.app.Main.main(args);
   }
}
