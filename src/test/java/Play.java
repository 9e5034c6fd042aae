/** Gets a level into play through the menus, as a player would. */
final class Play {
   private Play() {
   }

   /** From wherever the game is, to the main menu: quits a level, leaves the result screens. */
   static void toMainMenu() throws Exception {
      if (!Phone.started()) {
         Phone.toMainMenu();
         return;
      }
      Phone.waitFor("play or a menu", () -> Phone.number("Game", "gameState") == 3 || Phone.number("Game", "gameState") == 4);
      while (Phone.number("Game", "gameState") != 4 || Phone.screen() != 1) {
         if (Phone.number("Game", "gameState") == 3) {
            Phone.press(Phone.SOFT_LEFT);
            Phone.waitForScreen(7);
         }
         int screen = Phone.screen();
         if (screen == 7) {
            Phone.choose(7, 5);
         } else {
            Phone.press(screen == 9 || screen == 14 || screen == 17 ? Phone.SOFT_LEFT : Phone.SOFT_RIGHT);
         }
         Phone.frames(2);
      }
   }

   /** Loads the level from the level select, as a single level. */
   static void level(int level) throws Exception {
      toMainMenu();
      Phone.set("Game", "unlockCount", (byte) 6);
      Phone.choose(1, 2);
      Phone.waitForScreen(2);
      Phone.choose(2, level);
      Phone.waitForScreen(16);
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitFor("level " + level + " is in play", () -> Phone.number("Game", "gameState") == 3);
   }

   static Object unit(int index) throws Exception {
      return ((Object[]) Phone.get("Game", "units"))[index];
   }

   static Object pointer() throws Exception {
      return Phone.get("Game", "pointer");
   }

   static int mode() throws Exception {
      return Phone.number(pointer(), "animSeq");
   }

   /** Puts the pointer on a map position, as it is on the frame after the player let go of a key. */
   static void pointAt(int x, int y) throws Exception {
      Phone.set(pointer(), "posX", x);
      Phone.set(pointer(), "posY", y);
      Phone.set("Game", "scrollSpeed", (short) 1);
      Phone.set("Game", "movedThisFrame", true);
      Phone.frames(3);
   }

   /** Stands a unit on a map position, facing the given direction (0 up, clockwise). */
   static void place(int index, int x, int y, int direction) throws Exception {
      Object unit = unit(index);
      Phone.set(unit, "posX", x);
      Phone.set(unit, "posY", y);
      Phone.set(unit, "direction", (byte) direction);
   }

   /** Presses key 0 until the team member is selected. */
   static void select(int index) throws Exception {
      while (Phone.number("Game", "selectedUnit") != index) {
         Phone.press(Phone.KEY_0);
      }
      Phone.waitFor("the camera pan ends", () -> Phone.number("Game", "movingToTarget") == 0);
   }
}
