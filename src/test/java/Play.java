/** Gets a level into play through the menus, as a player would. */
final class Play {
   private Play() {
   }

   /** Leaves any level for the main menu, then loads the level from the level select. */
   static void level(int level) throws Exception {
      if (!Phone.started() || Phone.number("Game", "gameState") != 3) {
         Phone.toMainMenu();
      } else {
         Phone.press(Phone.SOFT_LEFT);
         Phone.waitForScreen(7);
         Phone.choose(7, 5);
         Phone.waitForScreen(9);
         Phone.press(Phone.SOFT_LEFT);
         Phone.waitForScreen(1);
      }
      Phone.set("Game", "unlockCount", (byte) 6);
      Phone.choose(1, 2);
      Phone.waitForScreen(2);
      Phone.choose(2, level);
      Phone.waitForScreen(16);
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitFor("level " + level + " is in play", () -> Phone.number("Game", "gameState") == 3);
   }
}
