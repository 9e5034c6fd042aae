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

   /** The index of the first unit of that kind and variant, or -1. */
   static int find(int kind, int variant) throws Exception {
      Object[] units = (Object[]) Phone.get("Game", "units");
      for (int i = 0; i < units.length; ++i) {
         if (units[i] != null && Phone.number(units[i], "kind") == kind && Phone.number(units[i], "variant") == variant) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Wins the level in play: in a team level unit 0 carries, unit 2 strikes the building and the
    * rest fall; in a heli level the crosshair brings the building down and the rest fall.
    */
   static void win() throws Exception {
      boolean heli = Phone.number("Game", "activeCount") == 1;
      int building = heli ? find(5, 2) : find(3, 3);
      Object target = unit(building);
      int x = Phone.number(target, "posX"), y = Phone.number(target, "posY");
      if (heli) {
         while (unit(building) != null) {
            Phone.set(pointer(), "destX", x - Phone.number("Game", "cameraX"));
            Phone.set(pointer(), "destY", y - 4 - Phone.number("Game", "cameraY"));
            Phone.frames(1);
         }
      } else {
         int carried = find(4, 1);
         Object one = unit(carried);
         pointAt(Phone.number(one, "posX"), Phone.number(one, "posY") - 5);
         Phone.press(Phone.KEY_5);
         Phone.waitFor("the carried one is gone", () -> unit(carried) == null);
         select(2);
         place(2, x - 50, y + 20, 1);
         pointAt(x, y - 10);
         Phone.press(Phone.KEY_5);
         Phone.waitFor("the building is gone", () -> unit(building) == null);
      }
      Object[] units = (Object[]) Phone.get("Game", "units");
      for (int i = 0; i < units.length; ++i) {
         if (units[i] != null && (Phone.number(units[i], "kind") == 1 || Phone.number(units[i], "kind") == 2)) {
            Phone.set(units[i], "health", 0);
         }
      }
      Phone.waitForScreen(14);
   }
}
