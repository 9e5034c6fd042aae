/*
 * Runs the whole game on one full-screen canvas. A background thread repaints without pause, and
 * each paint works out which keys were newly pressed, then dispatches on gameState to the splash
 * loader, the menu system, the staged level loader, the in-game update and draw, or the
 * end-of-level transition. Level state lives in static fields shared with Unit: tile map and
 * collision flags, the unit and shot arrays, the path graph, the camera and the pointer. In play,
 * units update, the outcome is recomputed as units die, the pointer mode is chosen from what lies
 * under it, and the map is scrolled through a cached tile image before units are drawn in layers.
 * Settings, career progress and high scores persist in a single record store record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static, so Unit and the static helpers read it directly. Only the sort
 * scratch counters, partitionBounds and levelData belong to the instance, which is the single
 * canvas the constructor makes current.
 */
public final class Game extends FullCanvas implements Runnable {
   /**
    * One tile number per map cell, in rows of mapWidth cells. A stored 0xFF reads as -1, which
    * tileAt treats as an empty cell with no flags.
    */
   public static byte[] tileMap;
   /**
    * Indexed by tile number. The low five bits make a tile solid for isSolid, and bits 5 to 7 hold
    * the kind that traceLine can match. Only odd levelIndex values load it.
    */
   public static byte[] tileFlags;
   public static byte mapWidth;
   public static byte mapHeight;
   /**
    * Always mapWidth * mapHeight. scrollTiles uses it to stop drawing a new column once the row
    * start passes the end of the map.
    */
   public static short mapSize;
   /**
    * False forces the next updateView to redraw the whole cached map through drawMapView. That
    * call sets it true, and later frames then scroll the cache a strip at a time.
    */
   public static boolean scrolling = false;
   public static int mapPixelWidth;
   public static int mapPixelHeight;
   /**
    * The view is 128 pixels wide and 110 high; the 18 rows beneath it belong to the status panel.
    * These limits keep the camera inside the map.
    */
   public static int maxCameraX;
   public static int maxCameraY;
   /**
    * Read cursor into levelData. loadLevel leaves it on the first tile byte, and load step 11
    * continues reading from there.
    */
   public static int readPos;
   /**
    * All objects of the level, in file order. Dead entries are set to null and never compacted, so
    * every loop checks for null. selectNextUnit only cycles through indices 0 to 2.
    */
   public static Unit[] units = null;
   /**
    * One marker unit for each object whose type bits are 2 to 6. The marker and its unit point at
    * each other through linkIndex.
    */
   public static Unit[] shots = new Unit[6];
   public static int shotCount;
   /**
    * Number of path regions. nextStep and nodeCoords are gridSize by gridSize tables indexed as
    * from * gridSize + to.
    */
   public static byte gridSize;
   /**
    * Next region on the way from one region to another. A stored 255 reads back as -1, meaning no
    * way through.
    */
   public static byte[] nextStep;
   /**
    * Two bytes per region pair: the exit node in the current region, then the entry node in the
    * next region.
    */
   public static byte[] nodeCoords;
   /**
    * Four shorts per region, in the order left, right, top, bottom. findPathStep tests them
    * inclusively.
    */
   public static short[] regionBounds;
   public static byte[] nodeEdgeCount;
   public static short[][] nodeX;
   public static short[][] nodeY;
   /**
    * For each region, an n by n table giving the next node on the way from one node to another
    * inside that region. A -1 ends the walk.
    */
   public static byte[][] adjacency;
   /**
    * Region and node pairs, two shorts per entry. planRoute copies them into a unit's 14-slot
    * waypoint arrays.
    */
   public static short[] pathStack = new short[28];
   public static short pathLength = 0;
   /**
    * Region and node pairs already rejected by findPathStep, one pair for each of its six
    * attempts.
    */
   public static short[] visitedPath = new short[12];
   public static byte animPhase = 0;
   public static int cameraX = 0;
   public static int cameraY = 0;
   public static int soundCount;
   public static boolean soundsLoaded = false;
   public static boolean soundEnabled = false;
   public static Sound[] sounds = null;
   public static boolean skipMusic = false;
   /**
    * paint rebuilds pressedKeys as the bits in heldKeys that prevKeys lacked, so a held key counts
    * as pressed for one frame only.
    */
   public static int prevKeys = 0;
   public static int pressedKeys = 0;
   public static int heldKeys = 0;
   public static int releasedKeys = 0;
   /**
    * Shared by readResource and loadTileSet. Both close the stream and null the field before
    * returning normally.
    */
   public static InputStream resourceStream = null;
   /**
    * Offset table from /a.bin. It is loaded only while units are built (loadIndex before and
    * clearIndex after), so it is null the rest of the time.
    */
   public static byte[] indexData = null;
   public static int entryCount = 0;
   public static int[] entryOffsets = null;
   public static DirectGraphics directGraphics;
   /**
    * run keeps repainting while this is false. Menu action 1 sets it, which ends the loop and
    * destroys the MIDlet.
    */
   public static boolean running;
   /**
    * 0 and 1 are the splash and startup loading, 3 is play, 4 the menus, 5 the staged level load,
    * 6 leaving a level and 7 the end-of-level transition.
    */
   public static int gameState = 0;
   public static byte loadStep = 0;
   public static byte loadSteps = 0;
   public static boolean pauseOverlay = false;
   /**
    * When set, the level load skips the map, tile and collision steps and the path grid step. The
    * level load also has further skips tied to aborted.
    */
   public static boolean reloadFlag = false;
   /**
    * Set by menu action 10. The level load then skips creating units and map data and only
    * rebuilds graphics and the cache.
    */
   public static boolean aborted = false;
   public static Random random = new Random();
   public static int lineError = 0;
   /**
    * Bresenham state for the camera pan, set up by setCameraTarget and advanced by updateCamera.
    * The deltas are stored doubled.
    */
   public static int stepX;
   public static int stepY;
   public static int targetX;
   public static int targetY;
   public static int deltaY = 0;
   public static int deltaX = 0;
   public static boolean movingToTarget = false;
   /**
    * accelerate adds scrollAccel each held frame until the speed reaches maxScrollSpeed, and
    * keyReleased drops it back to 1. The pointer moves (scrollSpeed >> 2) + 1 pixels per frame, so
    * 4 gives 2 pixels and 43 gives 11.
    */
   public static short scrollSpeed = 4;
   public static short maxScrollSpeed = 43;
   public static short scrollAccel = 3;
   /**
    * Position of the last accepted move or carry order. Pressing select again on the same spot
    * issues nothing.
    */
   public static int lastTargetX = 0;
   public static int lastTargetY = 0;
   /**
    * selectUnit fills slot 0 with the acting unit and slots 2 and 3 with its position. updateGame
    * clears slot 0 after the next round of unit updates.
    */
   public static int[] selection = new int[]{-1, -1, -1, -1};
   /**
    * Eight unit steps, clockwise from straight up in screen coordinates (y grows downward). Unit
    * direction values index them.
    */
   public static final byte[][] directions = new byte[][]{{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
   public static int prevAction;
   public static byte previousUnit;
   /**
    * One flag per status row of the three team members. drawDialog redraws a row and clears its
    * flag.
    */
   public static boolean[] dirtyFlags;
   public static boolean panelDirty = true;
   public static boolean panelRedraw = true;
   public static long frameCount = 0L;
   public static int textTimer = 0;
   public static int textPhase = 0;
   public static int lineSpacing;
   public static boolean showHud = true;
   public static boolean satOverlay = false;
   /**
    * True until the first showNotify, so the thread paints nothing before the canvas is shown and
    * startApp does not set the canvas current a second time.
    */
   public static boolean suspended = true;
   public static Image[] fontImages = new Image[2];
   public static Image helpImage = null;
   /**
    * Sprite data per sprite index, loaded on demand from "/i" + (index + 1). leaveLevel keeps slot
    * 13 and enterScreen drops slots 6, 7, 8 and 29.
    */
   public static byte[][] frameData = new byte[30][];
   public static byte[] glyphWidth = null;
   public static byte[] glyphWidth2 = null;
   /**
    * Maps a character code to a glyph number. glyphWidth and glyphOffset then give that glyph's
    * width and x position in the font strip.
    */
   public static byte[] charIndex = null;
   public static short[] glyphOffset = null;
   public static short[] glyphOffset2 = null;
   public static int unitCount;
   public static byte selectedUnit = -1;
   public static int activeCount = 0;
   /**
    * Y keys and unit indices of the middle-layer units. Load step 13 sizes them to the number of
    * layer-1 units, so the per-frame sort never allocates.
    */
   public static int[] sortKeys = null;
   public static short[] sortValues = null;
   public int drawCandidates = 0;
   public int drawCount = 0;
   /**
    * partition reports both of its final indices here, because a method returns only one value.
    */
   public int[] partitionBounds = new int[2];
   /**
    * drawSortedUnits re-sorts when this reaches 0 and otherwise counts down from 3, so the sort
    * runs on one frame in four. A unit death resets it to 0 so no stale index is drawn.
    */
   public static byte sortCountdown = 0;
   /**
    * Sprite unit used on menu screens for star and high-score icons. Its boxes are read from set
    * 14.
    */
   public static Unit cursorUnit;
   /**
    * Effect units advanced and drawn every frame. initLevelUnits fills slots 0 to 12 and
    * clearEffects releases only those.
    */
   public static Unit[] effects = new Unit[21];
   /**
    * The on-map cursor. Its animation number doubles as the current order mode: 0 move, 1 no
    * route, 2 exchange, 3 primary fire, 4 secondary fire, 5 strike, 6 special, 7 heal, 8 carry.
    */
   public static Unit pointer;
   public static Unit statusIcon;
   public static boolean movedThisFrame = false;
   public static int fadeColor = 0;
   /**
    * Bit 0 selects the level variant: even values use the heli object file and heliMode, odd
    * values use path, collision and the team file. levelIndex >> 1 selects the map.
    */
   public static byte levelIndex = 0;
   /**
    * Career level to resume, or -1 when there is none. It is stored in the record and copied into
    * levelIndex on load.
    */
   public static byte progress = -1;
   public static boolean careerMode = false;
   public static long splashStart = 0L;
   public static long splashPaused = 0L;
   /**
    * Number of frames during which select presses are swallowed after the pointer drops from fire
    * mode 3 or 4 back to move mode. -1 means inactive.
    */
   public static byte backCooldown = -1;
   /**
    * Milliseconds of play time, added up from lastTickTime at pauses and at the level end.
    */
   public static long playTime;
   public static long lastTickTime;
   public static short[] stats = new short[4];
   public static short score;
   public static short bonus;
   public static byte starCount;
   /**
    * Number of live units among the first activeCount when the level ends. Exactly 3 on outcome 2
    * earns a star in career mode.
    */
   public static byte unitsInRange = 0;
   public static boolean showBonus = false;
   /**
    * Width in pixels covered by the end-of-level bars. It grows by 10 per frame until it passes
    * 65.
    */
   public static short transitionProgress;
   public static long transitionTimer;
   private static int fontHeight = 8;
   private static int smallFontHeight = 4;
   public static int menuMargin = 10;
   public static int lineGap = 3;
   /**
    * 5 * 9 + 4 = 49. drawStatsMenu uses it as the height of the stats panel.
    */
   public static final int panelWidth = 5 * (fontHeight + 1) + 4;
   /**
    * 9 * 9 + 8 - 1 = 88 pixels, tall enough for nine 9-pixel text lines plus the panel border.
    */
   public static final int textBoxHeight = 9 * (fontHeight + 1) + 8 - 1;
   /**
    * 32 bytes per 8x8 tile, holding two 4-bit palette indices per byte with the left pixel in the
    * high nibble.
    */
   public static byte[][] tileImages;
   /**
    * 16-bit colours read little-endian. drawTile passes them to drawPixels with format 4444.
    */
   public static short[] palette = null;
   public static byte tileCount = 0;
   public byte[] levelData = null;
   /**
    * Two flip bits per map cell, four cells per byte, with the first cell in the top two bits.
    */
   public static byte[] backgroundData = null;
   public static Image menuImage = null;
   /**
    * Strings stored as raw bytes, one byte per character. They come from the menu file or the
    * in-game file, so the same id means different text in each.
    */
   private static byte[][] texts;
   private static byte savedFlagA = 0;
   private static byte soundDefault = 0;
   /**
    * Three text ids for each levelIndex from 0 to 5, shown on screen 16.
    */
   public static final short[][] creditIds = {{72, 73, 74}, {75, 76, 77}, {78, 79, 80}, {81, 82, 83}, {84, 85, 86},
         {87, 88, 89}};
   public static boolean dialogOpen = false;
   public static boolean dialogCancelable = false;
   /**
    * Number of levels enabled on screen 2. goToScreen sets the flags of that many items to 1.
    */
   public static byte unlockCount = 1;
   /**
    * Per-screen tables from /menu.bin, indexed by screen number. The item arrays are further
    * indexed by item position.
    */
   public static byte[] menuCursor;
   public static short[] menuTitle;
   public static short[][] menuItemText;
   public static byte[] menuBack;
   public static byte[] menuType;
   public static byte[][] itemFlags;
   public static short[][] itemText;
   public static byte[][] itemAction;
   public static byte[][] itemNext;
   public static byte previousScreen;
   public static byte currentScreen;
   public static boolean menuDirty = false;
   public static boolean menuRedraw = true;
   public static int arrowPhase = 0;
   public static int cursorY;
   /**
    * Wrapped text lines for dialogs, messages and scroll screens. enterScreen allocates 150 slots,
    * while the level load allocates only 15.
    */
   private static String[] lines = new String[150];
   private static int lineCount = 0;
   private static int scrollOffset;
   private static byte nameLength = 4;
   private static byte nameCursor;
   private static String alphabet;
   private static StringBuffer nameBuffer;
   private static String playerName;
   private static byte nameScroll = 0;
   /**
    * High-score entries are kept as strings, best first. findScoreSlot parses the values back into
    * numbers.
    */
   public static byte maxHighScores = 10;
   public static byte highScoreCount = 0;
   public static String[] highScoreNames = new String[maxHighScores];
   public static String[] highScoreValues = new String[maxHighScores];
   public static byte[] levelReached = new byte[maxHighScores];
   /**
    * pathFound holds the last route result, so frames that skip route finding reuse it.
    * pathBlocked holds the last pointer blocking test.
    */
   public static boolean pathFound = true;
   public static boolean pathBlocked = false;
   public static byte teamCount = 0;
   public static byte unitTotal = 0;
   public static byte deadCount = 0;
   public static boolean killFlag = false;
   public static short lastUnitType = 0;
   public static byte buildingCount = 0;
   public static byte flagCount = 0;
   public static byte bossCount = 0;
   /**
    * 0 while playing. updateOutcome sets 1, 2, 3 or 5; the quit paths set 4. Values 2 to 4 end the
    * level in updateGame.
    */
   public static byte outcome = 0;
   /**
    * Cached map image of 136 by 120 pixels, one tile larger than the view in each direction, so a
    * sub-tile offset can be shown by blitting it shifted.
    */
   public static Image mapImage = null;
   public static Graphics mapGraphics = null;
   public static int lastCamX;
   public static int lastCamY;
   /**
    * Sub-tile scroll of the cache, always 0 to 7 after drawMapView. tileX and tileY are the map
    * cell drawn at the cache's top left.
    */
   public static int offsetX;
   public static int offsetY;
   public static int tileX;
   public static int tileY;

   /**
    * The constructor makes this canvas current and starts the thread that drives every repaint, so
    * all game logic runs on that thread through paint.
    */
   public Game() {
      Display.getDisplay(CMIDlet.midlet).setCurrent(this);
      (new Thread(this)).start();
   }

   /**
    * Drops the map, flips, path graph and collision data together, because each depends on the
    * level loaded with them.
    */
   private static void unloadTiles() {
      tileMap = null;
      backgroundData = null;
      clearPathData();
      clearTileFlags();
   }

   /**
    * The file starts with a colour count, then two bytes whose product divided by 64 pixels per
    * tile gives the tile count; 32 and 64 give 2048 / 64 = 32 tiles. The palette follows, then 32
    * bytes per tile. Any exception is swallowed and leaves the arrays partly filled.
    */
   private static void loadTileSet(String path) {
      try {
         // The path is absolute, so the class used to look up the resource does not matter.
         resourceStream = "a".getClass().getResourceAsStream(path);
         int colors = resourceStream.read() & 255;
         tileCount = (byte)((resourceStream.read() & 255) * (resourceStream.read() & 255) / 64);
         palette = new short[colors];
         tileImages = new byte[tileCount][];

         for(int i = 0; i < colors; ++i) {
            palette[i] = (short)((resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8));
         }

         for(int i = 0; i < tileCount; ++i) {
            tileImages[i] = new byte[32];

            for(int j = 0; j < 32; ++j) {
               tileImages[i][j] = (byte)resourceStream.read();
            }
         }

         resourceStream.close();
         resourceStream = null;
      } catch (Exception e) {
      }

   }

   /**
    * Even levels read the heli object file for map levelIndex >> 1, odd levels the team file. The
    * first byte is the object count, and each Unit constructor consumes its own bytes.
    */
   private static void loadLevelObjects() {
      byte[] data;
      if((levelIndex & 1) == 0) {
         data = readResource("/l" + (levelIndex >> 1) + "_hel_objs.bin");
      } else {
         data = readResource("/l" + (levelIndex >> 1) + "_team_objs.bin");
      }

      unitCount = readU8(data, 0);
      // A one-element array lets each Unit constructor advance the shared read position past the
      // bytes it consumed.
      int[] offset = new int[]{1};
      units = new Unit[unitCount];
      activeCount = 0;
      selectedUnit = -1;
      shotCount = 0;

      for(int i = 0; i < unitCount; ++i) {
         units[i] = new Unit(data, offset, (short)i);
         byte type;
         // Objects whose type bits are 2 to 6 get a marker in shots at the same position, using
         // sprite 9 for type 2 and sprite 10 otherwise.
         if((type = (byte)(units[i].flags & 7)) >= 2 && type <= 6) {
            int sprite = 10;
            if(type == 2) {
               sprite = 9;
            }

            shots[shotCount] = new Unit(7, 127, 2, sprite, (byte)7, units[i].posX, units[i].posY);
            units[i].targetSlot = shotCount;
            shots[shotCount].targetSlot = i;
            ++shotCount;
         }
      }

      // Selects unit 0 and centres on it. centerOnUnit needs the pointer, which load step 2
      // creates before step 8 calls this method.
      selectedUnit = 0;
      centerOnUnit();
   }

   private static void clearTileFlags() {
      tileFlags = null;
   }

   private static void clearPathData() {
      regionBounds = null;
      nodeCoords = null;
      nodeEdgeCount = null;
      nextStep = null;
      nodeX = (short[][])null;
      nodeY = (short[][])null;
      adjacency = (byte[][])null;
   }

   /**
    * Only odd levels have a path graph. Levels below 4 share one file and the rest share another.
    */
   private static void loadPathGrid() {
      if((levelIndex & 1) == 0) {
         return;
      }

      int pos = 0;
      byte[] data;
      if(levelIndex < 4) {
         data = readResource("/l0path.bin");
      } else {
         data = readResource("/l2path.bin");
      }

      if(data != null) {
         ++pos;
         // Layout: grid size, then gridSize² pairs of node bytes, then gridSize² next-region
         // bytes, then for each region its node count, four bounds, node coordinates and an n by n
         // next-node table.
         gridSize = (byte)readU8(data, 0);
         int cells;
         nodeCoords = new byte[(cells = gridSize * gridSize) << 1];

         for(int i = 0; i < cells; ++i) {
            // readU8 followed by a byte cast turns a stored 255 into -1, which is how the end
            // markers in these tables arise.
            nodeCoords[i << 1] = (byte)readU8(data, pos++);
            nodeCoords[(i << 1) + 1] = (byte)readU8(data, pos++);
         }

         nextStep = new byte[cells];

         for(int i = 0; i < cells; ++i) {
            nextStep[i] = (byte)readU8(data, pos++);
         }

         nodeEdgeCount = new byte[gridSize];
         regionBounds = new short[gridSize << 2];
         nodeX = new short[gridSize][];
         nodeY = new short[gridSize][];
         adjacency = new byte[gridSize][];

         for(int region = 0; region < gridSize; ++region) {
            nodeEdgeCount[region] = (byte)readU8(data, pos++);

            for(int k = 0; k < 4; ++k) {
               regionBounds[(region << 2) + k] = readU16(data, pos);
               pos += 2;
            }

            nodeX[region] = new short[nodeEdgeCount[region]];
            nodeY[region] = new short[nodeEdgeCount[region]];

            for(int node = 0; node < nodeEdgeCount[region]; ++node) {
               nodeX[region][node] = readU16(data, pos);
               pos += 2;
               nodeY[region][node] = readU16(data, pos);
               pos += 2;
            }

            int size = nodeEdgeCount[region] * nodeEdgeCount[region];
            adjacency[region] = new byte[size];

            for(int k = 0; k < size; ++k) {
               adjacency[region][k] = (byte)readU8(data, pos++);
            }
         }
      }
   }

   // Finds the nearest reachable path node around (x, y), trying up to six candidates.
   private static short[] findPathStep(short x, short y, short ignore) {
      // Each attempt looks through every region whose bounds contain (x, y) and picks the closest
      // node by squared distance that no earlier attempt rejected. That node is accepted if the
      // straight line to it is clear. Otherwise it is recorded in visitedPath and the next attempt
      // skips it.
      short bestRegion = -1;
      short bestNode = -1;

      for(short attempt = 0; attempt < 6; ++attempt) {
         int best = Integer.MAX_VALUE;

         for(short region = 0; region < gridSize; ++region) {
            if(x >= regionBounds[(region << 2) + 0] && x <= regionBounds[(region << 2) + 1] && y >= regionBounds[(region << 2) + 2] && y <= regionBounds[(region << 2) + 3]) {
               for(short node = 0; node < nodeEdgeCount[region]; ++node) {
                  int dist = nodeDistance(x, y, region, node);
                  if(best > dist) {
                     boolean visited = false;

                     for(int i = 0; i < attempt; ++i) {
                        if(visitedPath[i << 1] == region && visitedPath[(i << 1) + 1] == node) {
                           visited = true;
                           break;
                        }
                     }

                     if(!visited) {
                        bestRegion = region;
                        bestNode = node;
                        best = dist;
                     }
                  }
               }
            }
         }

         // No region contains the point, so there is no node to start from.
         if(bestRegion == -1) {
            return new short[]{-1, -1};
         }

         if(!isBlocked(x, y, nodeX[bestRegion][bestNode], nodeY[bestRegion][bestNode], ignore)) {
            return new short[]{bestRegion, bestNode};
         }

         visitedPath[attempt << 1] = bestRegion;
         visitedPath[(attempt << 1) + 1] = bestNode;
      }

      return new short[]{-1, -1};
   }

   /**
    * Squared distance from (x, y) to a node. Callers only compare the results, so no square root
    * is needed.
    */
   private static int nodeDistance(short x, short y, short region, short node) {
      return squaredDistance(nodeX[region][node], nodeY[region][node], x, y);
   }

   /**
    * For example, (0, 0) and (3, 4) give 9 + 16 = 25.
    */
   private static int squaredDistance(short x1, short y1, short x2, short y2) {
      return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
   }

   /**
    * A line counts as free only when the tile trace reaches its end point and no movement-blocking
    * unit (mode 1) other than ignore lies across it.
    */
   private static boolean isBlocked(short x1, short y1, short x2, short y2, short ignore) {
      int[] hit = traceLine(x1, y1, x2, y2, (byte)0);
      if(hit[0] == x2 && hit[1] == y2) {
         int unit = nearestUnit(x1, y1, x2, y2, (byte)1, ignore);
         if(hit[0] == x2 && hit[1] == y2 && unit == -1) {
            return false;
         }
      }

      return true;
   }

   /**
    * The unit standing at the start point is excluded from blocking tests as the mover itself. A
    * clear direct line returns true with pathLength 0, so planRoute then produces the target as
    * the single waypoint.
    */
   private static boolean findRoute(short fromX, short fromY, short toX, short toY) {
      short self = (short)unitAt(fromX, fromY, -1, (byte)0);
      pathLength = 0;
      if(!isBlocked(fromX, fromY, toX, toY, self)) {
         return true;
      }

      // Both ends are snapped to their nearest visible nodes. Then the regions are followed
      // through nextStep, walking inside each region from the current node to its exit node.
      short[] start = findPathStep(fromX, fromY, self);
      short[] end = findPathStep(toX, toY, self);
      short startRegion = start[0];
      short endRegion = end[0];
      if(startRegion != -1 && endRegion != -1) {
         short startNode = start[1];
         short endNode = end[1];
         short region = startRegion;
         short node = startNode;

         // For example, with start region 0 and end region 2, nextStep[0 * gridSize + 2] gives the
         // next region, say 1. The walk in region 0 runs from the start node to the exit node
         // stored for pair (0, 1), and the walk continues in region 1 from the entry node.
         while(region != endRegion) {
            short next;
            if((next = nextStep[region * gridSize + endRegion]) == -1) {
               return false;
            }

            short exitNode = nodeCoords[gridSize * region + next << 1];
            short entryNode = nodeCoords[(gridSize * region + next << 1) + 1];
            if(walkRoute(region, node, exitNode, fromX, fromY, toX, toY, self)) {
               return true;
            }

            region = next;
            node = entryNode;
         }

         // In the final region the walk heads for the node nearest the target. The result is true
         // whether or not this walk reached a node that sees the target.
         walkRoute(region, node, endNode, fromX, fromY, toX, toY, self);
         return true;
      }

      return false;
   }

   /**
    * Follows the region's next-node table from startNode towards endNode. A node that the origin
    * can see restarts the stack at that node, which drops the earlier detour. The walk returns
    * true as soon as a pushed node can see the target.
    */
   private static boolean walkRoute(short region, short startNode, short endNode, short fromX, short fromY, short toX, short toY, short ignore) {
      for(short node = startNode; node != -1; node = adjacency[region][node * nodeEdgeCount[region] + endNode]) {
         boolean pushed = false;
         if(!isBlocked(fromX, fromY, nodeX[region][node], nodeY[region][node], ignore)) {
            pathLength = 0;
            pushPathNode(region, node);
            pushed = true;
         }

         if(!isBlocked(nodeX[region][node], nodeY[region][node], toX, toY, ignore)) {
            if(!pushed) {
               pushPathNode(region, node);
            }

            return true;
         }

         if(!pushed) {
            pushPathNode(region, node);
         }
      }

      return false;
   }

   /**
    * Entries are stored as two shorts, region then node, at index pathLength * 2.
    */
   private static void pushPathNode(short region, short node) {
      pathStack[pathLength << 1] = region;
      pathStack[(pathLength << 1) + 1] = node;
      ++pathLength;
   }

   /**
    * Each unit's waypoint arrays are allocated once and reused. The final waypoint is always the
    * target itself, so the count is pathLength + 1.
    */
   public static boolean planRoute(Unit unit, short fromX, short fromY, short toX, short toY) {
      if(unit.waypointX == null) {
         unit.waypointX = new short[14];
         unit.waypointY = new short[14];
      }

      if(!findRoute(fromX, fromY, toX, toY)) {
         return false;
      }

      unit.nodeCount = (short)(pathLength + 1);

      for(int i = 0; i < pathLength; ++i) {
         unit.waypointX[i] = nodeX[pathStack[i << 1]][pathStack[(i << 1) + 1]];
         unit.waypointY[i] = nodeY[pathStack[i << 1]][pathStack[(i << 1) + 1]];
      }

      unit.waypointX[pathLength] = toX;
      unit.waypointY[pathLength] = toY;
      return true;
   }

   /**
    * Every odd level uses the same collision table.
    */
   private static void loadCollision() {
      if((levelIndex & 1) != 0) {
         tileFlags = readResource("/l0col.bin");
      }
   }

   /**
    * Map 1 reuses map 0's file. The header is one skipped byte, the width and height in tiles, and
    * two more skipped bytes, after which readPos points at the tile bytes read in load step 11.
    */
   private boolean loadLevel() {
      int map;
      if((map = levelIndex >> 1) == 1) {
         map = 0;
      }

      readPos = 0;
      this.levelData = readResource("/l" + map + ".bin");
      ++readPos;
      mapWidth = this.levelData[readPos++];
      mapHeight = this.levelData[readPos++];
      mapSize = (short)(mapWidth * mapHeight);
      readPos += 2;
      tileMap = new byte[mapWidth * mapHeight];
      backgroundData = readResource("/l" + map + "flpBG.bin");
      mapPixelWidth = mapWidth << 3;
      mapPixelHeight = mapHeight << 3;
      // For example, a 40 by 30 tile map is 320 by 240 pixels, so the camera x ranges over 0 to
      // 192 and y over 0 to 130.
      maxCameraX = mapPixelWidth - 128;
      maxCameraY = mapPixelHeight - 110;
      return true;
   }

   /**
    * Releases every unit with release(true) and clears the shot markers without releasing them.
    */
   private static void unloadUnits() {
      if(units != null) {
         for(int i = 0; i < unitCount; ++i) {
            if(units[i] != null) {
               units[i].releaseRoute(true);
               units[i] = null;
            }
         }
      }

      units = null;

      for(int i = 0; i < shotCount; ++i) {
         if(shots[i] != null) {
            shots[i] = null;
         }
      }

      shotCount = 0;
   }

   // Draws one 8x8 tile from 4-bit pixel data, flipped as stored in the background flip table.
   private static void drawTile(Graphics g, int tile, int index, int x, int y) {
      // index >> 2 picks the byte and (3 - (index & 3)) * 2 the bit pair. Cell 5 reads byte 1
      // shifted right by 4. Each of the two bits adds one flip transform.
      int transform = 0;
      byte flip;
      if(((flip = (byte)(backgroundData[index >> 2] >> (3 - (short)(index & 3) << 1) & 3)) & 1) == 1) {
         transform = 16384;
      }

      if((flip & 2) == 2) {
         transform |= 8192;
      }

      int p = 0;

      // Expands the 32 packed bytes into 64 palette colours in Unit.pixels, high nibble
      // first, so each byte yields two neighbouring pixels.
      for(int i = 0; i < 32; ++i) {
         Unit.pixels[p++] = palette[(tileImages[tile][i] & 240) >> 4];
         Unit.pixels[p++] = palette[tileImages[tile][i] & 15];
      }

      // drawPixels draws the full 8x8 block, so the clip is narrowed to the tile's own cell.
      g.setClip(x, y, 8, 8);
      DirectUtils.getDirectGraphics(g).drawPixels(Unit.pixels, true, 0, 8, x, y, 8, 8, transform, 4444);
   }

   // Empty map cells (0xFF) have no collision flags.
   private static byte tileAt(int x, int y) {
      // Converts pixel coordinates to a cell by dividing by 8; pixel (20, 9) is column 2, row 1.
      int index = mapWidth * (y >> 3) + (x >> 3);
      byte tile;
      if((tile = tileMap[index]) == -1) {
         return 0;
      }

      return tileFlags[tile];
   }

   /**
    * Bits 5 to 7 of the flags. Flags 69 give kind 2, and since 69 & 31 = 5 the tile is also solid.
    */
   private static byte tileKind(byte flags) {
      return (byte)(7 & flags >> 5);
   }

   public static int isSolid(int x, int y) {
      byte flags;
      if((byte)((flags = tileAt(x, y)) & 31) == 0) {
         return 0;
      }

      return 1;
   }

   /**
    * Mode 0 accepts every unit. Mode 1 accepts only visible units that block movement: not
    * category 0, 2 or 4, and not category 5 with role 2. Mode 2 accepts only categories 1 and 3.
    * The hit box comes from the unit's current frame and includes its edges; the first unit found
    * wins.
    */
   private static int unitAt(int x, int y, int skip, byte mode) {
      for(int i = 0; i < unitCount; ++i) {
         if(i != skip && units[i] != null && (mode == 0 || mode == 1 && units[i].kind != 2 && units[i].kind != 0
               && units[i].kind != 4 && (units[i].kind != 5 || units[i].variant != 2)
               || mode == 2 && (units[i].kind == 3 || units[i].kind == 1)) && (mode != 1 || units[i].onScreen)) {
            Unit unit = units[i];
            byte frame = Unit.partReference[unit.spriteSet][unit.animSeq][unit.currentFrame];
            int left = unit.posX - Unit.boxOffsetX[unit.spriteSet][frame];
            int top = unit.posY - Unit.boxOffsetY[unit.spriteSet][frame];
            if(x >= left && x <= left + Unit.boxWidth[unit.spriteSet][frame] && y >= top && y <= top + Unit.boxHeight[unit.spriteSet][frame]) {
               return i;
            }
         }
      }

      return -1;
   }

   /**
    * Returns the sign of the cross product of a = p2 - p1 and b = p3 - p1. For collinear points it
    * returns 1 when p3 lies beyond p2 in the same direction, 0 when p3 lies on the segment, and -1
    * when p3 lies behind p1.
    */
   private static int orientation(int x1, int y1, int x2, int y2, int x3, int y3) {
      int ax = x2 - x1;
      int ay = y2 - y1;
      int bx = x3 - x1;
      int by = y3 - y1;
      if(ax * by > ay * bx) {
         return 1;
      }

      if(ax * by < ay * bx) {
         return -1;
      }

      if(ax * bx >= 0 && ay * by >= 0) {
         if(ax * ax + ay * ay < bx * bx + by * by) {
            return 1;
         }

         return 0;
      }

      return -1;
   }

   // Intersects the horizontal edge (x1..x2, y) with the segment a-b.
   private static int[] lineIntersection(int x1, int x2, int y, int ax, int ay, int bx, int by) {
      // The segments cross when each one's endpoints fall on opposite sides of, or on, the other.
      // The x where segment a-b meets height y is then solved with integer division. A segment
      // lying along the edge is left to the edges that meet it, as it would divide by zero.
      if(ay != by && orientation(x1, y, x2, y, ax, ay) * orientation(x1, y, x2, y, bx, by) <= 0
            && orientation(ax, ay, bx, by, x1, y) * orientation(ax, ay, bx, by, x2, y) <= 0) {
         int dx = x1 - x2;
         int ix = (dx * (bx * ay - ax * by) - (ax - bx) * (y * -1 * dx)) / (-(by - ay) * dx);
         return new int[]{ix, y};
      }

      return new int[]{-1, -1};
   }

   // Intersects the vertical edge (x, y1..y2) with the segment a-b.
   private static int[] lineIntersectionY(int x, int y1, int y2, int ax, int ay, int bx, int by) {
      // Same test as lineIntersection with the axes swapped. It solves for y where segment a-b
      // meets the vertical line at x.
      if(ax != bx && orientation(x, y1, x, y2, ax, ay) * orientation(x, y1, x, y2, bx, by) <= 0
            && orientation(ax, ay, bx, by, x, y1) * orientation(ax, ay, bx, by, x, y2) <= 0) {
         int dy = y2 - y1;
         int iy = ((by - ay) * (x * -1 * dy) - dy * (bx * ay - ax * by)) / (dy * (ax - bx));
         return new int[]{x, iy};
      }

      return new int[]{-1, -1};
   }

   /**
    * Tests the box edges in the order top, right, bottom, left. A later hit replaces the kept one
    * only when its signed x distance from x1 is on the same side and smaller, or when the kept
    * distance is 0. -1 means no edge was hit.
    */
   private static int[] closestIntersection(int left, int top, int right, int bottom, int x1, int y1, int x2, int y2) {
      int best = 0;
      int hitX = -1;
      int hitY = -1;
      int[] topHit;
      if((topHit = lineIntersection(left, right, top, x1, y1, x2, y2))[0] != -1) {
         hitX = topHit[0];
         hitY = topHit[1];
         best = x1 - topHit[0];
      }

      int[] rightHit;
      if((rightHit = lineIntersectionY(right, top, bottom, x1, y1, x2, y2))[0] != -1
            && (best < 0 && x1 - rightHit[0] > best || best > 0 && x1 - rightHit[0] < best || best == 0)) {
         hitX = rightHit[0];
         hitY = rightHit[1];
         best = x1 - rightHit[0];
      }

      int[] bottomHit;
      if((bottomHit = lineIntersection(right, left, bottom, x1, y1, x2, y2))[0] != -1
            && (best < 0 && x1 - bottomHit[0] > best || best > 0 && x1 - bottomHit[0] < best || best == 0)) {
         hitX = bottomHit[0];
         hitY = bottomHit[1];
         best = x1 - bottomHit[0];
      }

      int[] leftHit;
      if((leftHit = lineIntersectionY(left, bottom, top, x1, y1, x2, y2))[0] != -1
            && (best < 0 && x1 - leftHit[0] > best || best > 0 && x1 - leftHit[0] < best || best == 0)) {
         hitX = leftHit[0];
         hitY = leftHit[1];
      }

      return new int[]{hitX, hitY};
   }

   /**
    * A skip of -1 means the unit standing on the start point is excluded. Of the units that pass
    * the unitAt mode filter, it returns the one whose box the segment enters nearest to x1 along
    * x, or -1.
    */
   private static int nearestUnit(int x1, int y1, int x2, int y2, byte mode, short skip) {
      if(skip == -1) {
         skip = (short)unitAt(x1, y1, -1, (byte)0);
      }

      int best = 0;
      int found = -1;

      for(int i = 0; i < unitCount; ++i) {
         if(i != skip && units[i] != null && (mode == 0 || mode == 1 && units[i].kind != 2 && units[i].kind != 0
               && units[i].kind != 4 && (units[i].kind != 5 || units[i].variant != 2)
               || mode == 2 && (units[i].kind == 3 || units[i].kind == 1)) && (mode != 1 || units[i].onScreen)) {
            Unit unit = units[i];
            byte frame = Unit.partReference[unit.spriteSet][unit.animSeq][unit.currentFrame];
            int left = unit.posX - Unit.boxOffsetX[unit.spriteSet][frame];
            int top = unit.posY - Unit.boxOffsetY[unit.spriteSet][frame];
            int[] hit;
            if((hit = closestIntersection(left, top, left + Unit.boxWidth[unit.spriteSet][frame], top + Unit.boxHeight[unit.spriteSet][frame], x1, y1, x2, y2))[0] != -1
                  && (best < 0 && x1 - hit[0] > best || best > 0 && x1 - hit[0] < best || best == 0)) {
               found = i;
               best = x1 - hit[0];
            }
         }
      }

      return found;
   }

   // Walks a Bresenham line and stops at the first solid tile of the requested kind.
   public static int[] traceLine(int x1, int y1, int x2, int y2, byte kind) {
      // Kind -1 skips the trace. Kind 0 stops on any solid tile, and any other kind stops only on
      // solid tiles of that kind. The start pixel is never tested, and the end point is returned
      // when nothing stops the line, which callers compare against.
      if(kind == -1) {
         return new int[]{x1, y1};
      }

      int dy = y2 - y1;
      int dx = x2 - x1;
      int sx = 1;
      int sy = 1;
      if(dx < 0) {
         dx = -dx;
         sx = -1;
      }

      if(dy < 0) {
         dy = -dy;
         sy = -1;
      }

      // The deltas are doubled so the error term stays an integer. From (0, 0) to (10, 4), the
      // x-major branch starts with error 8 - 10 = -2 and steps y each time the error reaches 0.
      int dx2 = dx << 1;
      int dy2 = dy << 1;
      if(dx2 > dy2) {
         int error = dy2 - (dx2 >> 1);

         while(x1 != x2) {
            if(error >= 0) {
               y1 += sy;
               error -= dx2;
            }

            x1 += sx;
            error += dy2;
            if(kind != -1 && isSolid(x1, y1) != 0) {
               if(kind == 0) {
                  return new int[]{x1, y1};
               }

               byte found;
               if((found = tileKind(tileAt(x1, y1))) == kind) {
                  return new int[]{x1, y1};
               }
            }
         }
      } else {
         int error = dx2 - (dy2 >> 1);

         while(y1 != y2) {
            if(error >= 0) {
               x1 += sx;
               error -= dy2;
            }

            y1 += sy;
            error += dx2;
            if(kind != -1 && isSolid(x1, y1) != 0) {
               if(kind == 0) {
                  return new int[]{x1, y1};
               }

               byte found;
               if((found = tileKind(tileAt(x1, y1))) == kind) {
                  return new int[]{x1, y1};
               }
            }
         }
      }

      return new int[]{x2, y2};
   }

   /**
    * Returns null when the image cannot be created, and callers draw whatever they get.
    */
   private static Image loadImage(String path) {
      Image image = null;

      try {
         image = Image.createImage(path);
      } catch (Exception e) {
      }

      return image;
   }

   /**
    * Loads each sprite slot once. A failed read leaves the slot null, because the write into the
    * null array throws and the exception is swallowed.
    */
   public static void loadSprite(int index) {
      if(frameData[index] != null) {
         return;
      }

      try {
         frameData[index] = readResource("/i" + (index + 1));
         byte[] data = frameData[index];
         frameData[index][1] = 15;
         data[0] = 15;
      } catch (Exception e) {
      }

   }

   /**
    * Clears all four key masks, so no press carries over into the next screen or order.
    */
   public static void resetInput() {
      prevKeys = 0;
      pressedKeys = 0;
      heldKeys = 0;
      releasedKeys = 0;
   }

   /**
    * Layer 0 is drawn under the sorted middle layer and layer 2 over it, in index order.
    */
   private static void drawUnitsOfType(Graphics g, byte layer) {
      for(int i = 0; i < unitCount; ++i) {
         if(units[i] != null && units[i].rowMode == layer) {
            units[i].paint(g);
         }
      }

   }

   /**
    * Hoare partition around the middle key that swaps sortValues alongside the keys. It stops once
    * the two indices cross and leaves both in partitionBounds.
    */
   private void partition(int low, int high) {
      int pivot = sortKeys[low + high >> 1];

      while(true) {
         if(sortKeys[low] < pivot) {
            ++low;
            continue;
         }

         while(sortKeys[high] > pivot) {
            --high;
         }

         if(low <= high) {
            int key = sortKeys[low];
            sortKeys[low] = sortKeys[high];
            sortKeys[high] = key;
            short value = sortValues[low];
            sortValues[low] = sortValues[high];
            sortValues[high] = value;
            ++low;
            --high;
         }

         if(low > high) {
            this.partitionBounds[0] = low;
            this.partitionBounds[1] = high;
            return;
         }
      }
   }

   private void quickSort(int low, int high) {
      if(low < high) {
         this.partition(low, high);
         // The right boundary must be read before the first recursive call, which overwrites
         // partitionBounds.
         int next = this.partitionBounds[0];
         this.quickSort(low, this.partitionBounds[1]);
         this.quickSort(next, high);
      }

   }

   // Draws the visible units of the middle layer, re-sorted by y every few frames.
   private void drawSortedUnits(Graphics g) {
      // Only visible layer-1 units enter the sort. On the three frames between sorts, the previous
      // order and drawCount are reused.
      int count = 0;
      if(sortCountdown == 0) {
         this.drawCount = 0;

         for(short i = 0; i < unitCount; ++i) {
            if(units[i] != null && units[i].rowMode == 1 && units[i].onScreen) {
               sortKeys[count] = units[i].posY;
               sortValues[count++] = i;
               ++this.drawCount;
            }
         }

         // Ascending y, so units lower on the screen are drawn later and overlap those above them.
         this.quickSort(0, this.drawCount - 1);
         sortCountdown = 3;
      } else {
         --sortCountdown;
      }

      for(int i = 0; i < this.drawCount; ++i) {
         units[sortValues[i]].paint(g);
      }

   }

   /**
    * Frees the level's graphics and in-game texts and runs the garbage collector, then reloads
    * menu texts, the menu tables, the menu image and the icon unit. Units and the map stay loaded,
    * which lets the pause screen return to the level.
    */
   private static void enterScreen(byte screen) {
      mapImage = null;
      mapGraphics = null;
      helpImage = null;
      texts = (byte[][])null;
      frameData[7] = null;
      frameData[8] = null;
      frameData[6] = null;
      frameData[29] = null;
      tileImages = (byte[][])null;
      System.gc();
      lines = new String[150];
      loadInitialData();
      menuImage = loadImage("/s");
      loadTexts(true);
      loadMenu();
      goToScreen(screen);
      gameState = 4;
   }

   private static void drawTransition(Graphics g) {
      showBonus = false;
      // On the first frame the result screen (13 for outcome 3, 14 otherwise) is prepared.
      // gameState is forced back to 7 so the bars finish over the last game frame.
      if(transitionProgress == 0) {
         transitionTimer = 0L;
         enterScreen(outcome == 3 ? (byte)13 : (byte)14);
         gameState = 7;
      }

      // After the bars pass 65 pixels, three more frames pass before the career bookkeeping runs
      // and the menu takes over.
      if(transitionProgress > 65) {
         ++transitionTimer;
         if(transitionTimer > 2L) {
            if(careerMode && outcome != 3) {
               bonus += score;
               if(outcome == 2 && unitsInRange == 3) {
                  ++starCount;
                  showBonus = true;
               }
            }

            unitsInRange = 0;
            gameState = 4;
            if(outcome != 3) {
               if(careerMode) {
                  // Completing level 5 ends the career: levelIndex becomes -1 and the score is
                  // recorded. Otherwise finishing the newest level unlocks one more; with
                  // unlockCount 3, finishing level 2 raises it to 4.
                  ++levelIndex;
                  if(levelIndex == 6) {
                     levelIndex = -1;
                     recordScore(playerName);
                  }

                  if(levelIndex > unlockCount - 1) {
                     ++unlockCount;
                  }

                  progress = levelIndex;
               }

               persistRecord(true);
            }

            return;
         }
      } else {
         transitionProgress += 10;
      }

      // Each pass advances 10 pixels. It draws a 9-pixel bar and a 1-pixel line inward from both
      // the left and right edges until the two sides reach the progress width.
      for(int x = 0; x < transitionProgress; ++x) {
         g.setColor(7559982);
         g.fillRect(x, 0, 9, 128);
         g.fillRect(129 - x - 9, 0, 9, 128);
         x += 9;
         g.setColor(4465668);
         g.fillRect(x, 0, 1, 128);
         g.fillRect(129 - x - 1, 0, 1, 128);
      }

      drawText(g, getText(outcome == 3 ? 57 : 96), 0, 64, (byte)0, 1, 128);
   }

   /**
    * The remainder lies between -(bound - 1) and bound - 1, so the absolute value lies in 0 to
    * bound - 1.
    */
   public static int randomInt(int bound) {
      return Math.abs(random.nextInt() % bound);
   }

   private void updateGame(Graphics g) {
      animPhase = (byte)(1 - animPhase);
      // Either soft key (mask 96) banks the play time and opens pause screen 7.
      if((pressedKeys & 96) != 0) {
         resetInput();
         pauseGame();
         enterScreen((byte)7);
         return;
      }

      // An open dialog blocks play. Select closes it, and key 0 closes a cancelable dialog with
      // outcome 4. The 88-pixel box is centred in the 110-pixel view at y = 11.
      if(dialogOpen) {
         if((heldKeys & 4097) != 0) {
            dialogOpen = false;
            resetInput();
            return;
         }

         if(dialogCancelable && (heldKeys & 128) != 0) {
            dialogOpen = false;
            outcome = 4;
            resetInput();
            return;
         }

         int y = 110 - textBoxHeight >> 1;
         drawPanel(g, 4, y, 120, textBoxHeight, 16350468, 0, 5185065, true);
         y += 5;
         drawLines(g, y, 9);
         return;
      }

      // Outcomes 2 to 4 end the level. Except for outcome 3, unused seconds of the limit are added
      // to the score (300 on even levels, 900 on odd): 900 minus 700 played adds 200. Each
      // surviving unit adds its health plus 100, and outcome 2 adds 500.
      if(outcome >= 2 && outcome <= 4) {
         if(outcome != 3) {
            playTime += System.currentTimeMillis() - lastTickTime;
            int seconds = (int)(playTime / 1000L);
            int remaining;
            if((remaining = (levelIndex % 2 == 0 ? 300 : 900) - seconds) > 0) {
               score += remaining * 1;
            }

            unitsInRange = 0;

            for(int i = 0; i < activeCount; ++i) {
               if(units[i] != null) {
                  ++unitsInRange;
                  score += units[i].health * 1 + 100;
               }
            }

            if(outcome == 2) {
               score += 500;
            }
         }

         transitionProgress = 0;
         gameState = 7;
      }

      boolean changed = false;

      // A dead unit frees its shot marker, updates the outcome counters, is released and set to
      // null, and forces a re-sort so the draw list holds no stale index.
      for(int i = 0; i < unitCount; ++i) {
         if(units[i] != null) {
            units[i].update();
            if(units[i].dead) {
               if(units[i].targetSlot >= 0) {
                  shots[units[i].targetSlot] = null;
               }

               if(updateOutcome(units[i])) {
                  changed = true;
               }

               units[i].releaseRoute(false);
               units[i] = null;
               sortCountdown = 0;
            }
         }
      }

      for(int i = 0; i < shotCount; ++i) {
         if(shots[i] != null) {
            shots[i].update();
         }
      }

      // A changed outcome shows its message: 1 opens the cancelable dialog, 5 shows text 8 in the
      // bottom bar, and 3 with bosses left and no strikes opens dialog 9.
      if(changed) {
         if(outcome == 1) {
            openDialog(0, true);
         } else if(outcome == 5) {
            layoutText(getText(8));
         } else if(outcome == 3 && bossCount > 0 && Unit.strikeCount <= 0) {
            openDialog(9, false);
         }
      } else if(killFlag && lastUnitType != 1) {
         // Text ids start at 1 for type 2, so type 3 shows text 2. The first "c0" is replaced with
         // the number dead and the first "t0" with the total.
         String text = getText(1 + lastUnitType - 2);
         String withCount = replaceText(text, "c0", String.valueOf(deadCount));
         String withTotal = replaceText(withCount, "t0", String.valueOf(unitTotal));
         layoutText(withTotal);
      }

      killFlag = false;

      // Clears selection[0] whenever it holds a unit index, so an entry made by updateSelection
      // survives only until the next frame's unit updates.
      for(int i = 0; i < unitCount; ++i) {
         if(selection[0] == i) {
            selection[0] = -1;
         }
      }

      // These flags mark one-frame events. They are cleared after all units have had a chance to
      // see them.
      Unit.healing = false;
      Unit.specialDone = false;
      Unit.drainActive = false;
      Unit.primaryFired = false;
      Unit.secondaryFired = false;

      for(int i = 0; i < 9; ++i) {
         if(Unit.blastTimers[i] > 0) {
            Unit.blastTimers[i]--;
         }
      }

      if(Unit.phase > 0) {
         Unit.phase--;
      }

      updateSelection();

      // Effects that finished their animation are parked with claimedBy -1. A role-7 effect
      // jumps 64 pixels up-left on frame 0 and then moves 16 pixels down-right each frame.
      for(int i = 0; i < 21; ++i) {
         if(effects[i] != null) {
            if(effects[i].isAnimFinished()) {
               effects[i].currentFrame = 0;
               effects[i].claimedBy = -1;
            }

            if(effects[i].claimedBy >= 0) {
               Unit effect = effects[i];
               if(effect.variant == 7) {
                  if(effect.currentFrame == 0) {
                     effect.posX -= 64;
                     effect.posY -= 64;
                  } else {
                     effect.posX += 16;
                     effect.posY += 16;
                  }
               }

               effect.advanceFrame();
            }
         }
      }

      // Draw order: camera, map, layer 0, sorted layer 1, layer 2, shots, effects, pointer,
      // overlay, then the bottom bar.
      updateCamera();
      this.updateView(g);
      drawUnitsOfType(g, (byte)0);
      this.drawSortedUnits(g);
      // With one active unit, the pointer links to the sorted unit under it with the largest y,
      // which is the one drawn on top.
      if(activeCount == 1) {
         pointer.targetSlot = -1;

         for(int i = this.drawCount - 1; i >= 0; --i) {
            if(units[sortValues[i]].isUnderCursor()) {
               pointer.targetSlot = sortValues[i];
               break;
            }
         }
      }

      drawUnitsOfType(g, (byte)2);

      for(int i = 0; i < shotCount; ++i) {
         if(shots[i] != null) {
            shots[i].paint(g);
         }
      }

      for(int i = 0; i < 21; ++i) {
         if(effects[i] != null && effects[i].claimedBy >= 0) {
            effects[i].paint(g);
         }
      }

      pointer.paint(g);
      if(satOverlay) {
         drawSatOverlay(g);
      }

      drawDialog(g);
   }

   /**
    * Marks the view while the camera follows the pointer beyond the selected unit's range.
    */
   private static void drawSatOverlay(Graphics g) {
      g.setClip(0, 0, 128, 110);
      g.setColor(8387687);
      g.drawRect(4, 4, 120, 102);
      g.drawString("SAT", 14, 14, 20);
   }

   private static void fillScreen(Graphics g, int color) {
      g.setColor(color);
      g.fillRect(0, 0, 128, 128);
   }

   /**
    * Each splash frame runs one startup step: the saved record, the fonts, the sounds, the menu
    * icon unit, texts and menus. Step 6 has no case and does nothing. The splash waits for
    * loadStep to pass 9.
    */
   private static void runLoadStep() {
      switch(loadStep) {
      case 0:
         playerName = "";
         persistRecord(false);
         break;
      case 1:
         fontImages[0] = loadImage("/fs.png");
         break;
      case 2:
         loadSounds();
         break;
      case 3:
         loadInitialData();
         break;
      case 4:
         glyphWidth = readResource("/fs");
         glyphWidth2 = readResource("/fss");
         fontImages[1] = loadImage("/fss.png");
         break;
      case 5:
         // Prefix sums of the glyph widths give each glyph's x offset in its strip; widths 3, 4, 5
         // give offsets 0, 3, 7.
         glyphOffset = new short[glyphWidth.length];

         for(int i = 1; i < glyphWidth.length; ++i) {
            glyphOffset[i] = (short)(glyphOffset[i - 1] + glyphWidth[i - 1]);
         }

         glyphOffset2 = new short[glyphWidth2.length];

         for(int i = 1; i < glyphWidth2.length; ++i) {
            glyphOffset2[i] = (short)(glyphOffset2[i - 1] + glyphWidth2[i - 1]);
         }
         break;
      case 7:
         charIndex = readResource("/fc");
         break;
      case 8:
         loadTexts(true);
         break;
      case 9:
         loadMenu();
         // With no saved scores, the default table is used. The sound menu's cursor starts on the
         // saved choice.
         if(highScoreCount == 0) {
            loadDefaultHighScores();
         }

         goToScreen((byte)0);
         menuCursor[0] = soundDefault;
         break;
      default:
         break;
      }

      ++loadStep;
   }

   /**
    * Also advances loadStep, which is how the level load moves to its next step each frame. The
    * bar width is loadStep * 120 / loadSteps, so step 8 of 16 fills 60 pixels.
    */
   private static void drawLoadingBar(Graphics g) {
      if(pauseOverlay) {
         fillScreen(g, 5974794);
      }

      g.setColor(65280);
      int y = 128 - fontHeight - 3 - 10;
      g.drawRect(4, y, 120, fontHeight);
      g.fillRect(4, y, loadStep * 120 / loadSteps, fontHeight);
      ++loadStep;
   }

   /**
    * Called with 0 to 5 from load steps 2 to 7. Step 0 creates the pointer and, on odd levels, the
    * status icon. The other steps fill effect slots 0 to 12 in groups, and step 4 adds nothing.
    */
   private static void initLevelUnits(int step) {
      switch(step) {
      case 0:
         pointer = new Unit(7, 127, 2, 3, (byte)7, 100, 285);
         if((levelIndex & 1) == 1) {
            statusIcon = new Unit(10, 200, 8, 0, (byte)29, 0, 0);
            return;
         }
         break;
      case 1:
         for(int i = 7; i < 12; ++i) {
            effects[i] = new Unit(6, 1, 12, 0, (byte)1, 0, 0);
         }
         break;
      case 2:
         for(int i = 4; i < 7; ++i) {
            effects[i] = new Unit(6, 4, 12, 2, (byte)1, 0, 0);
         }
         break;
      case 3:
         for(int i = 1; i < 4; ++i) {
            effects[i] = new Unit(6, 2, 12, 1, (byte)1, 0, 0);
         }

         effects[0] = new Unit(6, 0, 12, 3, (byte)1, 0, 0);
         return;
      case 4:
         return;
      case 5:
         effects[12] = new Unit(6, 7, 13, 0, (byte)26, 0, 0);
         break;
      default:
         break;
      }

   }

   /**
    * Releases only effect slots 0 to 12, the ones initLevelUnits fills, along with the pointer and
    * the status icon.
    */
   private static void clearEffects() {
      for(int i = 0; i < 13; ++i) {
         if(effects[i] != null) {
            effects[i].releaseRoute(true);
            effects[i] = null;
         }
      }

      if(pointer != null) {
         pointer.releaseRoute(true);
         pointer = null;
      }

      if(statusIcon != null) {
         statusIcon.releaseRoute(true);
         statusIcon = null;
      }

   }

   /**
    * Sprite 14 and frameData slot 13 are kept through the unload. With toMenu, a career without
    * progress goes to screen 17 and resets its totals, a career with progress picks its screen in
    * state 6, and a single level returns to screen 2. Then the record is saved.
    */
   private static void leaveLevel(boolean toMenu) {
      unloadTiles();
      clearRedrawFlags();

      for(int i = 0; i < entryCount; ++i) {
         if(i != 14) {
            Unit.unloadSpriteSet(i);
         }
      }

      for(int i = 0; i < 30; ++i) {
         if(i != 13) {
            frameData[i] = null;
         }
      }

      unloadUnits();
      clearEffects();
      sortKeys = null;
      sortValues = null;
      if(toMenu) {
         if(careerMode) {
            if(progress == -1) {
               enterScreen((byte)17);
               bonus = 0;
               starCount = 0;
            }
         } else {
            enterScreen((byte)2);
         }

         persistRecord(true);
      }

   }

   private void drawCurrentState(Graphics g) {
      // Sets light 0 to level 100 on every frame before drawing.
      DeviceControl.setLights(0, 100);
      switch(gameState) {
      case 0:
      case 1:
         // The first splash frame starts the timer and the first image. After 2000 ms of visible
         // time (time hidden is subtracted), state 0 switches images. State 1 waits until the
         // startup steps are done before entering the menu.
         if(gameState == 0 && menuImage == null) {
            splashStart = System.currentTimeMillis();
            menuImage = loadImage("/vug.png");
            fadeColor = 16777215;
            splashPaused = 0L;
         }

         fillScreen(g, fadeColor);
         g.drawImage(menuImage, 64, 64, 3);
         runLoadStep();
         if(System.currentTimeMillis() - splashStart - splashPaused >= 2000L) {
            if(gameState == 0) {
               menuImage = loadImage("/logo.png");
               ++gameState;
            } else if(gameState == 1 && loadStep > 9) {
               menuImage = loadImage("/s");
               ++gameState;
               fadeColor = 5974794;
               gameState = 4;
            }

            splashStart = System.currentTimeMillis();
            splashPaused = 0L;
            return;
         }
         break;
      case 3:
         this.updateGame(g);
         return;
      case 4:
         drawMenuItem(g, currentScreen);
         return;
      case 5:
         // One load step runs per frame, and drawLoadingBar then advances loadStep, so a level
         // takes 17 frames to load.
         switch(loadStep) {
         case 0:
            loadSteps = 16;
            fillScreen(g, 5974794);
            g.drawImage(menuImage, 64, 0, 17);
            break;
         case 1:
            // Frees the menu data, texts and icon unit before allocating the level, then loads
            // in-game texts and the sprites for this variant: 7 always, plus 6 and 29 on odd
            // levels or 8 on even ones.
            clearMenuData();
            menuImage = null;
            texts = (byte[][])null;
            cursorUnit.releaseRoute(true);
            cursorUnit = null;
            Unit.unloadSpriteSet(14);
            System.gc();
            lines = new String[15];
            loadTexts(false);
            loadSprite(7);
            if((levelIndex & 1) == 1) {
               loadSprite(6);
               loadSprite(29);
            } else {
               loadSprite(8);
            }

            if(!aborted) {
               loadIndex();
            }
            break;
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
            if(!aborted) {
               initLevelUnits(loadStep - 2);
            }
            break;
         case 8:
            if(!aborted) {
               loadLevelObjects();
            }

            if(!aborted) {
               clearIndex();
            }
            break;
         case 9:
            loadTileSet("/t4");
            break;
         case 10:
            if(!reloadFlag && !aborted) {
               this.loadLevel();
            }
            break;
         case 11:
            if(!reloadFlag && !aborted) {
               for(int i = 0; i < mapWidth * mapHeight; ++i) {
                  // Continues from readPos left by loadLevel. levelData is dropped once the tiles
                  // are copied.
                  tileMap[i] = this.levelData[readPos++];
               }

               this.levelData = null;

               // Drop tile graphics that the map never uses.
               for(int tile = 0; tile < tileCount; ++tile) {
                  // Scans the whole map for each tile number, so the cost is tiles times cells.
                  boolean used = false;

                  for(int i = 0; i < mapWidth * mapHeight; ++i) {
                     if(tileMap[i] == tile) {
                        used = true;
                        break;
                     }
                  }

                  if(!used) {
                     tileImages[tile] = null;
                  }
               }
            }
            break;
         case 12:
            if(!reloadFlag && !aborted) {
               loadCollision();
            }
            break;
         case 13:
            if(!aborted) {
               // Sizes the sort arrays to the middle-layer units, then resets ammo and effects. A
               // role-0 unit jumps the camera straight to the target that centerOnUnit set instead
               // of panning to it.
               this.drawCandidates = 0;
               this.drawCount = 0;
               sortKeys = null;
               sortValues = null;

               for(int i = 0; i < unitCount; ++i) {
                  if(units[i] != null && units[i].rowMode == 1) {
                     ++this.drawCandidates;
                  }
               }

               sortKeys = new int[this.drawCandidates];
               sortValues = new short[this.drawCandidates];
            }

            if(!aborted) {
               resetLevel();
               if(units[selectedUnit].variant == 0) {
                  cameraX = targetX;
                  cameraY = targetY;
               }
            }
            break;
         case 14:
            if(!reloadFlag && !aborted) {
               loadPathGrid();
            }
            break;
         case 15:
            if((levelIndex & 1) == 0) {
               helpImage = loadImage("/ih.png");
            }

            // The cache image is created here; scrolling = false makes the first game frame fill
            // it.
            mapImage = Image.createImage(136, 120);
            mapGraphics = mapImage.getGraphics();
            scrolling = false;
            break;
         case 16:
            drawLoadingBar(g);
            reloadFlag = false;
            if(!aborted) {
               // The score and counters are reset, then every unit is counted again so
               // updateOutcome can compare against the totals.
               loadStep = 0;
               score = 0;

               for(int i = 0; i < stats.length; ++i) {
                  stats[i] = 0;
               }

               outcome = 0;
               deadCount = 0;
               unitTotal = 0;
               flagCount = 0;
               bossCount = 0;
               buildingCount = 0;
               teamCount = 0;
               killFlag = false;

               for(int i = 0; i < units.length; ++i) {
                  countUnit(units[i]);
               }
            }

            layoutText((String)null);
            dialogOpen = false;
            resetInput();
            gameState = 3;
            scrolling = false;
            lastTickTime = System.currentTimeMillis();
            return;
         default:
            break;
         }

         drawLoadingBar(g);
         return;
      case 6:
         leaveLevel(true);
         loadStep = 0;
         // A career that did not end on screen 17 shows this level's credit screen 16 after
         // unloading.
         if(careerMode && currentScreen != 17) {
            goToScreen((byte)16);
            gameState = 4;
            return;
         }
         break;
      case 7:
         drawTransition(g);
         break;
      default:
         break;
      }

   }

   /**
    * Clips to the glyph's own box and draws the whole font strip shifted left by the glyph offset,
    * so only that glyph shows. The clip is restored to the 128 by 110 view.
    */
   private static int drawGlyph(Graphics g, int ch, int x, int y, byte font) {
      byte glyph = charIndex[ch];
      byte width;
      if(font == 0) {
         width = glyphWidth[glyph];
         g.setClip(x, y, width, fontHeight);
         g.drawImage(fontImages[0], x - glyphOffset[glyph], y, 20);
      } else {
         width = glyphWidth2[glyph];
         g.setClip(x, y, width, smallFontHeight);
         g.drawImage(fontImages[1], x - glyphOffset2[glyph], y, 20);
      }

      g.setClip(0, 0, 128, 110);
      return width;
   }

   /**
    * Control characters add nothing and a space adds 2. Normal glyphs overlap by one pixel and
    * small ones do not: in the normal font, widths 5 and 4 measure 4 + 3 = 7.
    */
   private static int measureText(String text, byte font) {
      int width = 0;

      for(int i = 0; i < text.length(); ++i) {
         char c;
         if((c = text.charAt(i)) >= ' ') {
            if(c == ' ') {
               width += 2;
            } else if(font == 0) {
               width += glyphWidth[charIndex[c]] - 1;
            } else {
               width += glyphWidth2[charIndex[c]];
            }
         }
      }

      return width;
   }

   // Anchor bits: 1 centers, 8 right-aligns within width, 32 raises small text by one line.
   public static int drawText(Graphics g, String text, int x, int y, byte font, int anchor, int width) {
      // Anchor 4, used by callers for left alignment, has no branch, so it draws from x.
      int offset = 0;
      if(fontImages[font] == null) {
         return 0;
      }

      int start;
      if((anchor & 1) != 0) {
         offset = width - measureText(text, font) >> 1;
         start = x + offset;
      } else if((anchor & 8) != 0) {
         offset = width - measureText(text, font);
         start = x + offset;
      } else {
         start = x;
      }

      if((anchor & 32) != 0 && font == 1) {
         y -= smallFontHeight;
      }

      for(int i = 0; i < text.length(); ++i) {
         char c;
         if((c = text.charAt(i)) < ' ') {
            // A newline moves down fontHeight - 1 pixels and returns to x, not to the aligned
            // start.
            if(c == '\n') {
               y += fontHeight - 1;
               offset = 0;
            }
         } else if(c == ' ') {
            offset += 2;
         } else {
            // drawGlyph returns the width. Normal text advances width - 1 and small text (font 1)
            // the full width, matching measureText.
            offset += drawGlyph(g, c, x + offset, y, font) - 1 + font;
         }
      }

      return start;
   }

   /**
    * Replaces the held mask with this key alone, so only the most recently pressed key counts.
    */
   public final void keyPressed(int keyCode) {
      heldKeys = keyToMask(keyCode);
   }

   public final void keyRepeated(int keyCode) {
      heldKeys = keyToMask(keyCode);
   }

   /**
    * A key that is not in the held mask (because another key replaced it) is logged in
    * releasedKeys instead. Any release also drops the pointer speed back to 1.
    */
   public final void keyReleased(int keyCode) {
      if((heldKeys & keyToMask(keyCode)) != 0) {
         heldKeys &= ~keyToMask(keyCode);
      } else {
         releasedKeys |= keyToMask(keyCode);
      }

      scrollSpeed = 1;
   }

   /**
    * Each keypad digit code ('0', '2', '4', '5', '6', '8') and each negative device key code gets
    * one bit. The tests elsewhere pair them: 8208 = 8192 | 16 joins '6' with -4 to move right, and
    * 2056 joins '4' with -3 to move left.
    */
   private static int keyToMask(int keyCode) {
      switch(keyCode) {
      case -7:
         return 64;
      case -6:
         return 32;
      case -4:
         return 16;
      case -3:
         return 8;
      case -2:
         return 4;
      case -1:
         return 2;
      case 48:
         return 128;
      case 50:
         return 512;
      case 52:
         return 2048;
      case 53:
         return 4096;
      case 54:
         return 8192;
      case 56:
         return 32768;
      default:
         return 0;
      }
   }

   public final void paint(Graphics g) {
      // Edge detection. With prevKeys 0 and heldKeys 16, pressedKeys is 16. On the next frame
      // prevKeys is also 16, so it is 0.
      pressedKeys = ~prevKeys & heldKeys;
      prevKeys = heldKeys;
      ++frameCount;
      directGraphics = DirectUtils.getDirectGraphics(g);
      this.drawCurrentState(g);
   }

   public final void resumeDisplay() {
      // The constructor has already asked for this canvas. Asking again before its first frame
      // makes MicroEmulator send showNotify and then hideNotify, which would leave it suspended.
      if(!suspended && frameCount > 0L) {
         Display.getDisplay(CMIDlet.midlet).setCurrent(this);
      }

   }

   public static void suspendGame() {
      suspended = true;
   }

   /**
    * Returning to the screen forces a full redraw of menus and panels and restarts menu music when
    * allowed. splashPaused becomes the length of the hidden interval that hideNotify stamped.
    */
   public final void showNotify() {
      menuRedraw = true;
      if(soundEnabled && !skipMusic && currentScreen != 0 && gameState == 4) {
         requestSound(0, true);
      }

      panelRedraw = true;
      if(dirtyFlags != null) {
         dirtyFlags[0] = dirtyFlags[1] = dirtyFlags[2] = true;
      }

      suspended = false;
      splashPaused = System.currentTimeMillis() - splashPaused;
   }

   /**
    * Hiding stops sound and clears keys. During play it banks play time and opens pause screen 7.
    */
   public final void hideNotify() {
      suspended = true;
      stopSounds();
      resetInput();
      if(gameState == 3) {
         pauseGame();
      }

      if(gameState == 3) {
         enterScreen((byte)7);
      }

      splashPaused = System.currentTimeMillis();
   }

   private static void clearRedrawFlags() {
      dirtyFlags = null;
      Unit.blastTimers = null;
      Unit.blastX = null;
      Unit.blastY = null;
   }

   /**
    * Resets the per-level statics in Unit. Level 5 gets 150/30 ammo and 5 strikes instead of
    * 100/25 and 4, and the heli mode follows bit 0 of levelIndex.
    */
   private static void resetLevel() {
      pointer.removed = false;
      backCooldown = -1;
      Unit.lastColor = 0;
      Unit.strikeTimer = -10;
      Unit.pulseStepX = -28;
      Unit.pulseStepY = -21;
      Unit.pulseWidth = 106;
      Unit.pulseHeight = 80;
      if(levelIndex == 5) {
         Unit.maxPrimaryAmmo = 150;
         Unit.maxSecondaryAmmo = 30;
         Unit.maxStrikes = 5;
      } else {
         Unit.maxPrimaryAmmo = 100;
         Unit.maxSecondaryAmmo = 25;
         Unit.maxStrikes = 4;
      }

      Unit.primaryAmmo = Unit.maxPrimaryAmmo;
      Unit.secondaryAmmo = Unit.maxSecondaryAmmo;
      Unit.strikeCount = Unit.maxStrikes;
      Unit.medkitCount = 4;

      for(int i = 0; i < 3; ++i) {
         Unit.skipHit[i] = false;
      }

      prevAction = 0;
      dirtyFlags = new boolean[3];
      dirtyFlags[0] = dirtyFlags[1] = dirtyFlags[2] = true;
      Unit.placePointer = true;
      Unit.dying = false;
      Unit.specialPending = false;
      Unit.carryPending = false;
      Unit.healPending = false;
      Unit.exchangePending = false;
      Unit.specialDone = false;
      Unit.drainActive = false;
      Unit.primaryFired = false;
      Unit.secondaryFired = false;
      if((levelIndex & 1) == 1) {
         Unit.heliMode = false;
      } else {
         Unit.heliMode = true;
      }

      Unit.blastTimers = new byte[9];
      Unit.blastX = new short[9];
      Unit.blastY = new short[9];

      for(int i = 0; i < 9; ++i) {
         Unit.blastTimers[i] = 0;
         Unit.blastY[i] = 0;
         Unit.blastX[i] = 0;
      }

      satOverlay = false;
      panelRedraw = true;
   }

   /**
    * Loops with no sleep. serviceRepaints blocks until paint finishes, so the frame rate is
    * whatever paint takes. Setting running ends the loop.
    */
   public final void run() {
      running = false;

      while(!running) {
         if(!suspended) {
            this.repaint();
            this.serviceRepaints();
         }
      }

      CMIDlet.midlet.destroyApp(true);
   }

   // Resources start with a little-endian 32-bit length.
   private static byte[] readResource(String path) {
      byte[] data = null;

      try {
         resourceStream = path.getClass().getResourceAsStream(path);
         // The length is read little-endian from four bytes; 0x10, 0x02, 0, 0 give 528. The loop
         // reads until the array is full, and on any exception the method returns null or a partly
         // filled array.
         data = new byte[(resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8)
               + ((resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8) << 16)];

         for(int pos = 0; pos < data.length; pos += resourceStream.read(data, pos, data.length - pos)) {
         }

         resourceStream.close();
         resourceStream = null;
      } catch (Exception e) {
      }

      return data;
   }

   /**
    * Wraps at 124 pixels and spreads the lines over the 18-pixel bottom bar. One line gets spacing
    * (18 - 8) / 2 = 5. textPhase is (3 + extra lines) << 1, so a single line blinks through 6
    * phases.
    */
   private static void layoutText(String text) {
      lineCount = 0;
      if(text != null) {
         wrapLines(text, 124);
         lineSpacing = (18 - lineCount * fontHeight) / (lineCount + 1);
         textTimer = 5;
         textPhase = 3 + (lineCount > 1 ? lineCount - 1 : 0) << 1;
         return;
      }

      textTimer = 0;
      textPhase = 0;
   }

   /**
    * The message is followed by texts 6 and 7 as further lines, wrapped to 112 pixels to fit
    * inside the dialog box.
    */
   private static void openDialog(int textId, boolean cancelable) {
      lineCount = 0;
      dialogCancelable = cancelable;
      wrapLines(getText(textId), 112);
      wrapLines(getText(6), 112);
      wrapLines(getText(7), 112);
      dialogOpen = true;
      scrollOffset = 0;
   }

   private static void drawDialog(Graphics g) {
      if(panelRedraw) {
         panelDirty = true;
      }

      // A message in progress owns the bottom bar. Other frames redraw the panel only when marked
      // dirty, and the status rows only when their flags are set.
      if(textPhase > 0) {
         g.setClip(0, 110, 128, 18);
         g.setColor(0);
         g.fillRect(0, 110, 128, 18);
         // Text blinks: it is shown on even phases only.
         if((textPhase & 1) == 0) {
            int y = 110 + lineSpacing;

            for(int i = 0; i < lineCount; ++i) {
               drawText(g, lines[i], 0, y, (byte)0, 1, 128);
               y += fontHeight + lineSpacing;
            }
         }

         // The timer runs out after 6 frames on shown phases and 3 on hidden ones. When the last
         // phase ends, the status panel is fully redrawn.
         --textTimer;
         if(textTimer < 0) {
            --textPhase;
            textTimer = (textPhase & 1) == 0 ? 5 : 2;
         }

         if(textPhase <= 0) {
            Unit.lastColor = 0;
            dirtyFlags[0] = dirtyFlags[1] = dirtyFlags[2] = true;
            panelRedraw = true;
            return;
         }
      } else {
         if(panelDirty) {
            g.setClip(0, 110, 128, 18);
            g.setColor(0);
            // Role 3 draws the scope panel. Other roles redraw all three rows after a full
            // invalidation, or otherwise the previously selected row and the current one.
            if(units[selectedUnit] != null) {
               switch(units[selectedUnit].variant) {
               case 3:
                  Unit.drawStatusBar(g);
                  units[selectedUnit].updateHealthEffect();
                  break;
               default:
                  if(panelRedraw) {
                     for(byte i = 2; i >= 0; --i) {
                        Unit.drawSlot(g, i);
                     }
                     break;
                  }

                  if(previousUnit != selectedUnit) {
                     Unit.drawSlot(g, previousUnit);
                     previousUnit = selectedUnit;
                  }

                  Unit.drawSlot(g, selectedUnit);
                  break;
               }
            }

            panelRedraw = false;
            panelDirty = false;
         }

         if(units[selectedUnit] != null) {
            switch(units[selectedUnit].variant) {
            case 3:
               // A role-3 unit with alarm above 0 gets the view frame, and the status rows are not
               // drawn that frame.
               if(units[selectedUnit].hitFlash > 0) {
                  drawFrame(g);
                  return;
               }
               break;
            default:
               for(byte i = 0; i < 3; ++i) {
                  if(dirtyFlags[i]) {
                     Unit.drawSlotHealth(g, i);
                     dirtyFlags[i] = false;
                  }
               }

               if(showHud) {
                  showHud = false;
                  Unit.drawSlotFrames(g);
               }
               break;
            }
         }
      }
   }

   /**
    * Two nested rectangles trace the 128 by 110 view edge.
    */
   public static void drawFrame(Graphics g) {
      g.setClip(0, 0, 128, 128);
      g.setColor(16711680);
      g.drawRect(0, 0, 127, 109);
      g.drawRect(1, 1, 125, 107);
   }

   // Keeps the pointer and the selected unit on the same screen.
   private static void clampCamera() {
      // The pointer's box is read from frame 0 of its base set, not its current frame, so the
      // limits stay steady while it animates.
      short offX = Unit.boxOffsetX[pointer.spriteSet2][Unit.partReference[pointer.spriteSet2][pointer.animSeq][0]];
      short offY = Unit.boxOffsetY[pointer.spriteSet2][Unit.partReference[pointer.spriteSet2][pointer.animSeq][0]];
      short width = Unit.boxWidth[pointer.spriteSet2][Unit.partReference[pointer.spriteSet2][pointer.animSeq][0]];
      short height = Unit.boxHeight[pointer.spriteSet2][Unit.partReference[pointer.spriteSet2][pointer.animSeq][0]];
      Unit unit = units[selectedUnit];
      short left = (short)(unit.posX - Unit.boxOffsetX[unit.spriteSet2][Unit.partReference[unit.spriteSet2][unit.animSeq][0]]);
      short top = (short)(unit.posY - Unit.boxOffsetY[unit.spriteSet2][Unit.partReference[unit.spriteSet2][unit.animSeq][0]]);
      short right = (short)(left + Unit.boxWidth[unit.spriteSet2][Unit.partReference[unit.spriteSet2][unit.animSeq][0]]);
      short bottom = (short)(top + Unit.boxHeight[unit.spriteSet2][Unit.partReference[unit.spriteSet2][unit.animSeq][0]]);
      // If the unit's right edge and the pointer span more than 128 pixels, the pointer is pulled
      // in. With the right edge at 300, a pointer 8 wide with offset 0 at x 160 gives 300 - 160 +
      // 8 = 148, so x becomes 300 + 8 - 128 = 180.
      if(right - pointer.posX + width - offX > 128) {
         pointer.posX = right + width - offX - 128;
      } else if(pointer.posX - left + width - offX > 128) {
         pointer.posX = left - width + offX + 128;
      }

      if(bottom - pointer.posY + height - offY > 110) {
         // 128 - 18 is the 110-pixel view height, written the same way in the other vertical
         // branch.
         pointer.posY = bottom + height - offY - 128 + 18;
         return;
      }

      if(pointer.posY - top + height - offY > 110) {
         pointer.posY = top - height + offY + 128 - 18;
      }

   }

   private static void updateCamera() {
      if(units[selectedUnit] == null) {
         return;
      }

      int unitX = units[selectedUnit].posX;
      int unitY = units[selectedUnit].posY;
      int camX;
      int camY;
      // A role-3 unit puts the view 32 pixels ahead along its facing. Facing right (direction 2),
      // camX = unitX + 32 - 64.
      if(units[selectedUnit].variant == 3) {
         camX = unitX + (directions[units[selectedUnit].direction][0] << 5);
         camY = unitY + (directions[units[selectedUnit].direction][1] << 5);
         camX -= 64;
         if(camX < 0) {
            camX = 0;
         }

         if(camX > maxCameraX) {
            camX = maxCameraX;
         }

         camY -= 55;
         if(camY <= 0) {
            camY = 0;
         } else if(camY >= maxCameraY) {
            camY = maxCameraY;
         }
      } else if(!movingToTarget) {
         Unit unit = units[selectedUnit];
         short ptrLeft = (short)(pointer.posX - Unit.boxOffsetX[pointer.spriteSet2][Unit.partReference[pointer.spriteSet2][pointer.animSeq][0]]);
         short ptrTop = (short)(pointer.posY - Unit.boxOffsetY[pointer.spriteSet2][Unit.partReference[pointer.spriteSet2][pointer.animSeq][0]]);
         short ptrRight = (short)(ptrLeft + Unit.boxWidth[pointer.spriteSet2][Unit.partReference[pointer.spriteSet2][pointer.animSeq][0]]);
         short ptrBottom = (short)(ptrTop + Unit.boxHeight[pointer.spriteSet2][Unit.partReference[pointer.spriteSet2][pointer.animSeq][0]]);
         short unitLeft = (short)(unit.posX - Unit.boxOffsetX[unit.spriteSet2][Unit.partReference[unit.spriteSet2][unit.animSeq][0]]);
         short unitTop = (short)(unit.posY - Unit.boxOffsetY[unit.spriteSet2][Unit.partReference[unit.spriteSet2][unit.animSeq][0]]);
         short unitRight = (short)(unitLeft + Unit.boxWidth[unit.spriteSet2][Unit.partReference[unit.spriteSet2][unit.animSeq][0]]);
         short unitBottom = (short)(unitTop + Unit.boxHeight[unit.spriteSet2][Unit.partReference[unit.spriteSet2][unit.animSeq][0]]);
         int ptrX = pointer.posX;
         int ptrY = pointer.posY;
         // Otherwise the camera centres on the midpoint of pointer and unit; unit x 100 and
         // pointer x 180 give 140, so camX becomes 76 before clamping.
         camX = ptrX > unitX ? ptrX - (ptrX - unitX >> 1) : unitX - (unitX - ptrX >> 1);
         camY = ptrY > unitY ? ptrY - (ptrY - unitY >> 1) : unitY - (unitY - ptrY >> 1);
         camX -= 64;
         camY -= 55;
         if(selectedUnit != 1) {
            clampCamera();
         }

         // A role-1 unit may leave the screen. The camera then follows the pointer's box edge and
         // the overlay marks that the unit is out of view.
         if(units[selectedUnit] != null && units[selectedUnit].variant == 1) {
            satOverlay = false;
            if(unitRight - ptrLeft > 128) {
               camX = ptrLeft;
               satOverlay = true;
            } else if(ptrRight - unitLeft > 128) {
               camX = ptrRight - 128;
               satOverlay = true;
            }

            if(unitBottom - ptrTop > 110) {
               camY = ptrTop;
               satOverlay = true;
            } else if(ptrBottom - unitTop > 110) {
               camY = ptrBottom - 128 + 18;
               satOverlay = true;
            }
         }

         if(camX < 0) {
            camX = 0;
         }

         if(camX > maxCameraX) {
            camX = maxCameraX;
         }

         if(camY <= 0) {
            camY = 0;
         } else if(camY >= maxCameraY) {
            camY = maxCameraY;
         }
      } else {
         // The pan ends once both axes are within 16 pixels. The camera stays where it is rather
         // than snapping to the target.
         int distY = Math.abs(cameraY - targetY);
         int distX = Math.abs(cameraX - targetX);
         if(distY < 16 && distX < 16) {
            movingToTarget = false;
            return;
         }

         // Pan along a Bresenham line towards the target, at most 16 pixels per frame.
         int steps = 16;
         camX = cameraX;
         camY = cameraY;
         // Same error stepping as traceLine, using the doubled deltas from setCameraTarget, so the
         // pan follows a straight line.
         if(deltaX > deltaY) {
            for(; camX != targetX && steps > 0; --steps) {
               if(lineError >= 0) {
                  camY += stepY;
                  lineError -= deltaX;
               }

               camX += stepX;
               lineError += deltaY;
            }
         } else {
            for(; camY != targetY && steps > 0; --steps) {
               if(lineError >= 0) {
                  camX += stepX;
                  lineError -= deltaY;
               }

               camY += stepY;
               lineError += deltaX;
            }
         }
      }

      cameraX = camX;
      cameraY = camY;
   }

   /**
    * Called once per frame while a direction key is held.
    */
   private static void accelerate() {
      if(scrollSpeed < maxScrollSpeed) {
         scrollSpeed += scrollAccel;
      }

   }

   /**
    * Used for the role-3 unit's pointer in screen coordinates. The pointer must stay at least 20
    * pixels ahead of the unit on the side it faces. Near the map edge, the cardinal directions let
    * the pointer move further and turn the unit. With strict set it refuses instead of clamping.
    */
   public static boolean clampPointer(boolean strict, int dx, int dy) {
      int relX = units[selectedUnit].posX - cameraX;
      int relY = units[selectedUnit].posY - cameraY;
      int minX = 0;
      int maxX = 128;
      int minY = 0;
      int maxY = 110;
      switch(units[selectedUnit].direction) {
      case 0:
         minX = relX + 20;
         if(pointer.posY < 51) {
            units[selectedUnit].animSeq = units[selectedUnit].direction;
            pointer.destY += dy;
            if(pointer.destY < 51 - cameraY) {
               pointer.destY = pointer.posY - cameraY;
            }
         }
         break;
      case 1:
         minX = relX + 20;
         minY = relY + 20;
         units[selectedUnit].animSeq = units[selectedUnit].direction;
         break;
      case 2:
         minY = relY + 20;
         if(pointer.posX > maxCameraX + 128 - 51) {
            units[selectedUnit].animSeq = units[selectedUnit].direction;
            pointer.destX += dx;
            if(pointer.destX > 77 + maxCameraX - cameraX) {
               pointer.destX = pointer.posX - cameraX;
            }
         }
         break;
      case 3:
         maxX = relX - 20;
         minY = relY + 20;
         units[selectedUnit].animSeq = units[selectedUnit].direction;
         break;
      case 4:
         maxX = relX - 20;
         if(pointer.posY > maxCameraY + 128 - 51) {
            units[selectedUnit].animSeq = units[selectedUnit].direction;
            pointer.destY += dy;
            if(pointer.destY > 77 + maxCameraY - cameraY) {
               pointer.destY = pointer.posY - cameraY;
            }
         }
         break;
      case 5:
         maxX = relX - 20;
         maxY = relY - 20;
         units[selectedUnit].animSeq = units[selectedUnit].direction;
         break;
      case 6:
         maxY = relY - 20;
         if(pointer.posX < 51) {
            units[selectedUnit].animSeq = units[selectedUnit].direction;
            pointer.destX += dx;
            if(pointer.destX < 51 - cameraX) {
               pointer.destX = pointer.posX - cameraX;
            }
         }
         break;
      case 7:
         minX = relX + 20;
         maxY = relY - 20;
         units[selectedUnit].animSeq = units[selectedUnit].direction;
         break;
      default:
         break;
      }

      // Strict mode reports an out-of-range position unchanged, and movePointer then undoes the
      // step.
      if(strict && (pointer.destX < minX || pointer.destY < minY || pointer.destX > maxX || pointer.destY > maxY)) {
         return false;
      }

      if(pointer.destX < minX) {
         pointer.destX = minX;
      }

      if(pointer.destY < minY) {
         pointer.destY = minY;
      }

      if(pointer.destX >= maxX) {
         pointer.destX = maxX - 1;
      }

      if(pointer.destY >= maxY) {
         pointer.destY = maxY - 1;
      }

      return true;
   }

   /**
    * A role-3 unit moves the pointer on screen only. Otherwise the pointer moves over the map at
    * the accelerated speed, stays inside the map and on screen with the unit, and turns the unit
    * toward itself unless the unit is moving.
    */
   public static void movePointer(int dx, int dy) {
      if(units[selectedUnit].variant == 3) {
         pointer.destX += dx;
         pointer.destY += dy;
         if(!clampPointer(true, dx, dy)) {
            pointer.destX -= dx;
            pointer.destY -= dy;
         }

         units[selectedUnit].animSeq = units[selectedUnit].direction;
         return;
      }

      movedThisFrame = true;
      int moveX = dx > 0 ? (scrollSpeed >> 2) + 1 : (dx == 0 ? 0 : -(scrollSpeed >> 2) - 1);
      int moveY = dy > 0 ? (scrollSpeed >> 2) + 1 : (dy == 0 ? 0 : -(scrollSpeed >> 2) - 1);
      pointer.posX += moveX;
      pointer.posY += moveY;
      short offX = Unit.boxOffsetX[pointer.spriteSet2][Unit.partReference[pointer.spriteSet2][pointer.animSeq][0]];
      short offY = Unit.boxOffsetY[pointer.spriteSet2][Unit.partReference[pointer.spriteSet2][pointer.animSeq][0]];
      if(pointer.posX < offX) {
         pointer.posX = offX;
      }

      if(pointer.posY < offY) {
         pointer.posY = offY;
      }

      if(pointer.posX >= maxCameraX + 128 - 8) {
         pointer.posX = maxCameraX + 128 - 9;
      }

      // The lower limit allows for the 18-pixel status bar under the view.
      if(pointer.posY >= maxCameraY - 18 + 128 - 8) {
         pointer.posY = maxCameraY - 18 + 128 - 9;
      }

      if(selectedUnit != 1) {
         clampCamera();
      }

      if(units[selectedUnit].state != 1) {
         pointer.state = 1;
         units[selectedUnit].direction = Unit.directionOf(pointer.posX - units[selectedUnit].posX, pointer.posY - units[selectedUnit].posY);
      }

   }

   /**
    * Cycles through units 0, 1, 2 and wraps from 2 to 0, skipping dead ones.
    */
   public static void selectNextUnit() {
      previousUnit = selectedUnit;

      do {
         if(selectedUnit == 2) {
            selectedUnit = 0;
         } else {
            ++selectedUnit;
         }
      } while(units[selectedUnit] == null);

      panelDirty = true;
      showHud = true;
      Unit.carryPending = false;
   }

   /**
    * Places the pointer 16 pixels ahead along the unit's facing and pans the camera to it. It also
    * sets alert on every category-2 role-3 unit unless the newly selected unit has role 2. A
    * role-3 unit instead gets pointer mode 4 without moving it.
    */
   public static void centerOnUnit() {
      if(units[selectedUnit].variant != 3) {
         pointer.setPosition(units[selectedUnit].posX + (directions[units[selectedUnit].direction][0] << 4), units[selectedUnit].posY + (directions[units[selectedUnit].direction][1] << 4));

         for(int i = 0; i < unitCount; ++i) {
            if(units[i] != null && units[i].kind == 2 && units[i].variant == 3) {
               units[i].removed = units[selectedUnit].variant != 2;
            }
         }

         pointer.setAnim(0, 0);
      } else {
         pointer.setAnim(4, 0);
      }

      setCameraTarget(pointer.posX, pointer.posY);
   }

   // Handles the pointer, its mode and the fire/select keys for the selected unit.
   private static void updateSelection() {
      // In heal mode, the target is the injured team member under the pointer with the largest y,
      // which is the one drawn in front.
      if(pointer.animSeq == 7) {
         boolean found = false;

         for(int i = 0; i < 3; ++i) {
            if(units[i] != null && units[i].health < units[i].maxHealth && units[i].isUnderCursor()) {
               if(!found) {
                  found = true;
                  units[selectedUnit].enemyIndex = i;
               } else if(units[i].posY > units[units[selectedUnit].enemyIndex].posY) {
                  units[selectedUnit].enemyIndex = i;
               }
            }
         }

         showHud = true;
      } else if(activeCount == 3 && !Unit.healPending && units[2] != null && units[2].enemyIndex >= 0) {
         units[2].enemyIndex = -1;
         showHud = true;
      }

      // While the overlay is shown, select presses are ignored.
      if(satOverlay && (heldKeys & 4097) != 0) {
         return;
      }

      if(pointer.animSeq != 6 && Unit.specialTimer > 0) {
         Unit.specialTimer = -1;
         Unit.specialPending = false;
      }

      // Pressing select cancels any pending carry, heal or exchange whose pointer mode is no
      // longer shown.
      if((heldKeys & 4097) != 0) {
         if(Unit.carryPending && pointer.animSeq != 8) {
            Unit.carryPending = false;
         }

         if(Unit.healPending && pointer.animSeq != 7) {
            Unit.healPending = false;
         }

         if(Unit.exchangePending && pointer.animSeq != 2) {
            Unit.exchangePending = false;
         }
      }

      // Pending actions finish once the acting unit stops moving (moveState 0). A carry detaches
      // its target and steps its animation back by one.
      if(Unit.carryPending && units[selectedUnit].state == 0) {
         Unit.carryPending = false;
         if(units[selectedUnit].health > 0 && units[Unit.orderTarget] != null && units[Unit.orderTarget].looping) {
            units[Unit.orderTarget].setAnim(units[Unit.orderTarget].animSeq - 1, 0);
            units[Unit.orderTarget].looping = false;
         }
      }

      if(Unit.healPending && units[2] != null && units[2].state == 0) {
         Unit.healing = true;
         Unit.healPending = false;
      }

      if(Unit.exchangePending && units[selectedUnit] != null && units[selectedUnit].state == 0) {
         if(units[Unit.exchangeTarget] != null) {
            Unit.drainActive = true;
            Unit.exchangeCooldown = 10;
         }

         Unit.exchangePending = false;
      }

      if(Unit.specialPending && Unit.specialTimer < 0 && units[selectedUnit] != null && units[selectedUnit].state == 0) {
         Unit.specialTimer = 16;
      }

      if(units[selectedUnit] != null && units[selectedUnit].variant != 3) {
         pointer.state = 0;
         if(movingToTarget) {
            return;
         }

         prevAction = pointer.animSeq;
         // scrollSpeed is 1 only after a key release, so the route search runs once the pointer
         // comes to rest after moving, not on every frame while it moves.
         if(scrollSpeed == 1 && movedThisFrame) {
            chooseTarget(false);
         } else {
            chooseTarget(true);
         }

         if(backCooldown >= 0) {
            --backCooldown;
            if((heldKeys & 4097) != 0) {
               resetInput();
            } else if(heldKeys != 0) {
               backCooldown = -1;
            }
         }

         // Leaving fire mode for move mode starts a 5-frame cooldown, so a repeated fire press
         // does not turn into a move order.
         if((prevAction == 3 || prevAction == 4) && pointer.animSeq == 0) {
            backCooldown = 5;
         }

         if(prevAction != pointer.animSeq) {
            panelDirty = true;
            if(scrollSpeed <= 1 && (prevAction == 4 || prevAction == 3 || prevAction == 5 || prevAction == 2 || prevAction == 6) && pointer.animSeq == 0) {
               resetInput();
            }
         }

         movedThisFrame = false;
         command: {
            if((heldKeys & 8208) != 0) {
               accelerate();
               movePointer(1, 0);
            } else if((heldKeys & 2056) != 0) {
               accelerate();
               movePointer(-1, 0);
            } else if((heldKeys & 514) != 0) {
               accelerate();
               movePointer(0, -1);
            } else if((heldKeys & 32772) != 0) {
               accelerate();
               movePointer(0, 1);
            } else if((heldKeys & 4097) != 0) {
               panelDirty = true;
               switch(pointer.animSeq) {
               case 0:
                  // Move order to 2 pixels short of the pointer along the unit's facing. A repeat
                  // on the same spot, or a failed moveTo, issues nothing.
                  if(lastTargetX == pointer.posX && lastTargetY == pointer.posY || !units[selectedUnit]
                        .tryMoveTo(pointer.posX - (directions[units[selectedUnit].direction][0] << 1), pointer.posY - (directions[units[selectedUnit].direction][1] << 1))) {
                     break command;
                  }

                  lastTargetX = pointer.posX;
                  lastTargetY = pointer.posY;
                  break command;
               case 2:
                  if(Unit.exchangeCooldown < 1 && units[Unit.exchangeTarget] != null && units[selectedUnit] != null
                        && units[selectedUnit].tryMoveTo(pointer.getBodyOrigin(true), pointer.getBodyOrigin(false))) {
                     Unit.exchangePending = true;
                     selectUnit(selectedUnit);
                  }
                  break command;
               case 3:
                  // Primary fire costs one round, turns the unit, starts action 2 and sets a
                  // 3-frame cooldown. A unit that was moving forgets its last target, so the same
                  // spot can be ordered again.
                  if(units[selectedUnit].stepCounter == 0 && Unit.primaryAmmo > 0) {
                     units[selectedUnit].direction = Unit.directionOf(pointer.posX - units[selectedUnit].posX, pointer.posY - units[selectedUnit].posY);
                     if(units[selectedUnit].state == 1) {
                        lastTargetX = 0;
                        lastTargetY = 0;
                     }

                     units[selectedUnit].setState((byte)2);
                     --Unit.primaryAmmo;
                     Unit.primaryFired = true;
                     requestSound(3, true);
                     units[selectedUnit].stepCounter = 3;
                     selectUnit(selectedUnit);
                  }
                  break;
               case 4:
                  if(units[selectedUnit].stepCounter == 0 && Unit.secondaryAmmo > 0) {
                     units[selectedUnit].direction = Unit.directionOf(pointer.posX - units[selectedUnit].posX, pointer.posY - units[selectedUnit].posY);
                     if(units[selectedUnit].state == 1) {
                        lastTargetX = 0;
                        lastTargetY = 0;
                     }

                     units[selectedUnit].setState((byte)2);
                     --Unit.secondaryAmmo;
                     Unit.secondaryFired = true;
                     requestSound(3, true);
                     units[selectedUnit].stepCounter = 16;
                     selectUnit(selectedUnit);
                  }
                  break command;
               case 5:
                  // A strike is allowed only while its timer is idle at -10. It stores the pointer
                  // position and runs the timer from 30.
                  if(Unit.strikeTimer == -10 && Unit.strikeCount > 0) {
                     --Unit.strikeCount;
                     units[selectedUnit].direction = Unit.directionOf(pointer.posX - units[selectedUnit].posX, pointer.posY - units[selectedUnit].posY);
                     Unit.strikeTimer = 30;
                     units[selectedUnit].setState((byte)0);
                     Unit.strikeX = pointer.posX;
                     Unit.strikeY = pointer.posY;
                     selectUnit(selectedUnit);
                  }
                  break command;
               case 6:
                  // The special order stops 8 pixels short of the target along the direction to
                  // the pointer.
                  if(Unit.specialTimer < 0 && units[selectedUnit]
                        .tryMoveTo(pointer.getBodyOrigin(true) - (directions[Unit.directionOf(pointer.posX - units[selectedUnit].posX, pointer.posY - units[selectedUnit].posY)][0] << 3),
                        pointer.getBodyOrigin(false) - (directions[Unit.directionOf(pointer.posX - units[selectedUnit].posX, pointer.posY - units[selectedUnit].posY)][1] << 3))) {
                     Unit.specialPending = true;
                  }
                  break command;
               case 7:
                  break;
               case 8:
                  if(lastTargetX == pointer.posX && lastTargetY == pointer.posY || !units[selectedUnit]
                        .tryMoveTo(pointer.getBodyOrigin(true) - (directions[units[selectedUnit].direction][0] << 1),
                        pointer.getBodyOrigin(false) + (directions[units[selectedUnit].direction][1] << 1))) {
                     break command;
                  }

                  Unit.carryPending = true;
                  Unit.orderTarget = -1;
                  break command;
               default:
                  break command;
               }

               // Reached only by the cases that end with a plain break. It heals when the unit is
               // under the pointer or can walk to it, while medkits remain.
               if(units[selectedUnit] != null && units[selectedUnit].stepCounter == 0 && Unit.medkitCount > 0
                     && (units[selectedUnit].isUnderCursor() || units[selectedUnit].tryMoveTo(pointer.getBodyOrigin(true), pointer.getBodyOrigin(false)))) {
                  Unit.healPending = true;
               }

               // The select press is consumed, so one press gives one order.
               resetInput();
            } else if((heldKeys & 128) != 0) {
               heldKeys = 0;
               // Key 0 moves to the next unit, except for a role-1 unit with the overlay shown,
               // which only recentres.
               if(units[selectedUnit].variant != 1 || !satOverlay) {
                  selectNextUnit();
               }

               centerOnUnit();
            }
         }

         pointer.advanceFrame();
      }
   }

   /**
    * Records which unit acted and where. updateGame clears the index on the next frame.
    */
   private static void selectUnit(int index) {
      selection[0] = index;
      selection[2] = units[index].posX;
      selection[3] = units[index].posY;
   }

   // Prepares a Bresenham pan of the camera so that (x, y) ends up near the view centre.
   private static void setCameraTarget(int x, int y) {
      // Clamped the same way as in updateCamera, so the pan never aims outside the map.
      x -= 64;
      if(x < 0) {
         x = 0;
      }

      if(x > maxCameraX) {
         x = maxCameraX;
      }

      y -= 55;
      if(y <= 0) {
         y = 0;
      } else if(y >= maxCameraY) {
         y = maxCameraY;
      }

      targetX = x;
      targetY = y;
      deltaY = targetY - cameraY;
      deltaX = targetX - cameraX;
      if(deltaY < 0) {
         deltaY = -deltaY;
         stepY = -1;
      } else {
         stepY = 1;
      }

      if(deltaX < 0) {
         deltaX = -deltaX;
         stepX = -1;
      } else {
         stepX = 1;
      }

      if(deltaX == 0 && deltaY == 0) {
         movingToTarget = false;
         return;
      }

      // The deltas are doubled as in traceLine. From (0, 0) to (40, 10), deltaX is 80, deltaY is
      // 20 and the error starts at 20 - 40 = -20.
      deltaY <<= 1;
      deltaX <<= 1;
      if(deltaX > deltaY) {
         lineError = deltaY - (deltaX >> 1);
      } else {
         lineError = deltaX - (deltaY >> 1);
      }

      movingToTarget = true;
   }

   /**
    * Unsigned byte, 0 to 255.
    */
   public static short readU8(byte[] data, int pos) {
      return (short)(data[pos] & 255);
   }

   /**
    * Little-endian. Because the result is cast to short, values above 32767 come back negative.
    */
   public static short readU16(byte[] data, int pos) {
      return (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
   }

   /**
    * Little-endian signed 32-bit value.
    */
   private static int readInt32(byte[] data, int pos) {
      return data[pos] & 255 | (data[pos + 1] & 255) << 8 | (data[pos + 2] & 255) << 16 | (data[pos + 3] & 255) << 24;
   }

   /**
    * The file holds a tune count and that many 32-bit offsets, with tunes stored after the table.
    * Consecutive offsets bound each tune, so count entries give count - 1 tunes; offsets 0, 120,
    * 300 give tunes of 120 and 180 bytes.
    */
   private static void loadSounds() {
      if(sounds == null) {
         try {
            byte[] data = readResource("/m");
            int pos = 0;
            short count = readU16(data, 0);
            pos += 2;
            int[] offsets = new int[count];

            for(int i = 0; i < count; ++i) {
               offsets[i] = readInt32(data, pos);
               pos += 4;
            }

            soundCount = count - 1;
            sounds = new Sound[soundCount];

            for(int i = 0; i < soundCount; ++i) {
               byte[] tune = new byte[offsets[i + 1] - offsets[i]];
               System.arraycopy(data, offsets[i] + pos, tune, 0, tune.length);
               sounds[i] = new Sound(tune, 1);
            }

            // Any failure leaves soundsLoaded false, so playSoundNow does nothing from then on.
            soundsLoaded = true;
         } catch (Exception e) {
            soundsLoaded = false;
         }

         System.gc();
      }

   }

   private static void stopSounds() {
      try {
         if(sounds != null) {
            for(int i = 0; i < sounds.length; ++i) {
               if(sounds[i] != null) {
                  sounds[i].stop();
               }
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * Plays the tune once. Errors are ignored so sound never stops the game.
    */
   private static void playSound(int id) {
      try {
         if(sounds[id] != null) {
            sounds[id].play(1);
         }
      } catch (Exception e) {
      }

   }

   /**
    * A forced request cuts off whatever is playing. An unforced one plays only when nothing is
    * playing.
    */
   public static void requestSound(int id, boolean force) {
      if(soundEnabled && (force || !isSoundPlaying())) {
         playSoundNow(id);
      }

   }

   /**
    * Treats a tune in state 0 as playing. Any exception counts as silence.
    */
   private static boolean isSoundPlaying() {
      try {
         if(sounds != null) {
            for(int i = 0; i < sounds.length; ++i) {
               if(sounds[i] != null && sounds[i].getState() == 0) {
                  return true;
               }
            }

            return false;
         }

         return false;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Ids at or beyond the number of loaded tunes are ignored.
    */
   private static void playSoundNow(int id) {
      if(soundEnabled && soundsLoaded && id < soundCount) {
         try {
            if(isSoundPlaying()) {
               stopSounds();
            }

            playSound(id);
         } catch (Exception e) {
         }

      }
   }

   // Saves or loads settings, progress and the high score table in a single record.
   private static void persistRecord(boolean save) {
      RecordStore store = null;

      try {
         RecordEnumeration records = (store = RecordStore.openRecordStore("BHD", true)).enumerateRecords(null, null, false);
         if(save) {
            // Each score entry costs its two strings plus three bytes: two length bytes and the
            // level byte.
            int scoresSize = 0;

            for(byte i = 0; i < highScoreCount; ++i) {
               scoresSize = scoresSize + highScoreNames[i].length() + highScoreValues[i].length();
               scoresSize += 3;
            }

            String total = "" + bonus;
            byte[] data = new byte[6 + playerName.length() + 1 + total.length() + 1 + scoresSize];
            data[0] = soundEnabled ? (byte)1 : (byte)0;
            data[1] = savedFlagA;
            data[2] = progress;
            data[3] = unlockCount;
            data[4] = starCount;
            data[5] = (byte)playerName.length();
            System.arraycopy(playerName.getBytes(), 0, data, 6, data[5]);
            int pos = 6 + data[5];
            data[pos] = (byte)total.length();
            ++pos;
            System.arraycopy(total.getBytes(), 0, data, pos, data[pos - 1]);
            pos += data[pos - 1];
            data[pos++] = highScoreCount;

            for(byte i = 0; i < highScoreCount; ++i) {
               data[pos++] = (byte)highScoreNames[i].length();
               System.arraycopy(highScoreNames[i].getBytes(), 0, data, pos, data[pos - 1]);
               pos += data[pos - 1];
               data[pos++] = (byte)highScoreValues[i].length();
               System.arraycopy(highScoreValues[i].getBytes(), 0, data, pos, data[pos - 1]);
               pos += data[pos - 1];
               data[pos++] = levelReached[i];
            }

            // Only the first record is used. It is overwritten when present, otherwise added.
            if(records.hasNextElement()) {
               store.setRecord(records.nextRecordId(), data, 0, data.length);
            } else {
               store.addRecord(data, 0, data.length);
            }
         } else if(records.hasNextElement()) {
            byte[] record = store.getRecord(records.nextRecordId());
            soundEnabled = record[0] != 0;
            // The sound menu cursor is 0 for on and 1 for off, which matches toggleSound on screen
            // 0.
            soundDefault = (byte)(soundEnabled ? 0 : 1);
            savedFlagA = record[1];
            progress = levelIndex = record[2];
            unlockCount = record[3];
            starCount = record[4];
            playerName = new String(record, 6, record[5]);
            int pos = 5 + (record[5] + 1);
            bonus = Short.parseShort(new String(record, pos + 1, record[pos]));
            pos += record[pos] + 1;
            highScoreCount = record[pos++];
            int length = record.length;
            int i = 0;

            // Entries are read until the record ends, not by the stored count.
            while(pos < length) {
               highScoreNames[i] = new String(record, pos + 1, record[pos]);
               pos += record[pos] + 1;
               highScoreValues[i] = new String(record, pos + 1, record[pos]);
               pos += record[pos] + 1;
               levelReached[i] = record[pos++];
               ++i;
            }
         }

         records.destroy();
      } catch (Exception e) {
      }

      // Closing runs separately, so the store is also closed after a failed read or write.
      try {
         if(store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Loads a count and then that many strings, each a two-byte length followed by its bytes. The
    * menu and in-game sets replace one another in texts.
    */
   private static void loadTexts(boolean menu) {
      int pos = 0;

      try {
         byte[] data = readResource(menu ? "/menu_texts.bin" : "/ingame_texts.bin");
         short count = readU16(data, 0);
         pos += 2;
         texts = new byte[count][];
         short total = count;
         int index = 0;

         for(int i = 0; i < total; ++i) {
            short length = readU16(data, pos);
            pos += 2;
            texts[index] = new byte[length];
            System.arraycopy(data, pos, texts[index], 0, length);
            ++index;
            pos += length;
         }
      } catch (Exception e) {
      }

   }

   private static String getText(int id) {
      return decodeText(texts[id]);
   }

   /**
    * Each byte becomes the character with the same code, 0 to 255.
    */
   private static String decodeText(byte[] data) {
      char[] chars = new char[data.length];

      for(int i = 0; i < data.length; ++i) {
         chars[i] = (char)readU8(data, i);
      }

      return String.valueOf(chars);
   }

   /**
    * Banks the time played since lastTickTime, so the end-of-level time bonus leaves out pause
    * time.
    */
   private static void pauseGame() {
      playTime += System.currentTimeMillis() - lastTickTime;
      pauseOverlay = true;
   }

   /**
    * Loads a count followed by that many 32-bit offsets into indexData.
    */
   private static void loadIndex() {
      indexData = readResource("/a.bin");
      int pos = 0;
      entryCount = readU16(indexData, 0);
      pos += 2;
      entryOffsets = new int[entryCount];

      for(int i = 0; i < entryCount; ++i) {
         entryOffsets[i] = readInt32(indexData, pos);
         pos += 4;
      }

   }

   private static void clearIndex() {
      indexData = null;
      entryOffsets = null;
   }

   /**
    * Creates the menu icon unit between loading and clearing the offset index.
    */
   private static void loadInitialData() {
      loadIndex();
      cursorUnit = new Unit(9, 0, 14, 7, (byte)13, 30, 30);
      clearIndex();
   }

   private static void clearMenuData() {
      menuType = null;
      menuTitle = null;
      menuBack = null;
      menuItemText = (short[][])null;
      menuCursor = null;
      itemFlags = (byte[][])null;
      itemText = (short[][])null;
      itemAction = (byte[][])null;
      itemNext = (byte[][])null;
   }

   /**
    * Menu layout: screen count, then per screen its type, title id, two soft label ids, back
    * screen, starting cursor and item count, then per item a text id, flags, next screen and
    * action.
    */
   private static void loadMenu() {
      byte[] data = readResource("/menu.bin");
      int pos = 0;
      ++pos;
      byte count;
      menuType = new byte[count = data[0]];
      menuTitle = new short[count];
      menuBack = new byte[count];
      menuItemText = new short[count][2];
      menuCursor = new byte[count];
      itemFlags = new byte[count][];
      itemText = new short[count][];
      itemAction = new byte[count][];
      itemNext = new byte[count][];

      for(byte screen = 0; screen < count; ++screen) {
         menuType[screen] = data[pos++];
         menuTitle[screen] = readU16(data, pos);
         pos += 2;
         menuItemText[screen][0] = readU16(data, pos);
         pos += 2;
         menuItemText[screen][1] = readU16(data, pos);
         pos += 2;
         menuBack[screen] = data[pos++];
         menuCursor[screen] = data[pos++];
         byte items = data[pos++];
         itemFlags[screen] = new byte[items];
         itemText[screen] = new short[items];
         itemAction[screen] = new byte[items];
         itemNext[screen] = new byte[items];

         for(byte item = 0; item < items; ++item) {
            itemText[screen][item] = readU16(data, pos);
            pos += 2;
            itemFlags[screen][item] = data[pos++];
            itemNext[screen][item] = data[pos++];
            itemAction[screen][item] = data[pos++];
         }
      }

   }

   private static void drawMenuItem(Graphics g, byte screen) {
      // Screens 7 and 13 to 17 keep menu music from starting, and returning to screen 1 allows it
      // again.
      if(screen != 7 && (screen < 13 || screen > 17)) {
         if(screen == 1) {
            skipMusic = false;
         }
      } else {
         skipMusic = true;
      }

      switch(menuType[screen]) {
      case 0:
         drawMenuList(g, screen);
         break;
      case 1:
      case 4:
         drawScrollList(g, screen);
         break;
      case 2:
         drawCredits(g, screen);
         break;
      case 3:
         drawNameEntry(g, screen);
         break;
      case 5:
         drawHighScores(g, screen);
         break;
      case 6:
         drawStatsMenu(g, screen);
         break;
      default:
         break;
      }

      drawItemIcons(g, screen);
   }

   /**
    * Actions change game state before processMenuInput follows the item's next screen. The keys
    * are cleared afterwards so the same press does not act again.
    */
   private static void handleMenuAction(int action) {
      switch(action) {
      case 1:
         persistRecord(true);
         running = true;
         break;
      case 3:
         toggleSound();
         if(soundEnabled && !skipMusic) {
            requestSound(0, true);
            break;
         }

         stopSounds();
         break;
      case 5:
         // Starting a new career first records an unfinished one's total.
         if(bonus != 0 && progress != -1) {
            recordScore(playerName);
            persistRecord(true);
         }

         playerName = nameBuffer.toString();
         careerMode = true;
         bonus = 0;
         starCount = 0;
         levelIndex = 0;
         progress = 0;
         break;
      case 6:
         levelIndex = progress;
         careerMode = true;
         break;
      case 7:
         loadStep = 0;
         gameState = 6;
         break;
      case 8:
      case 11:
         aborted = false;
         loadStep = 0;
         // Action 8 reloads the level without re-reading the map and path data, while action 11
         // loads everything.
         reloadFlag = action == 8;
         stopSounds();
         gameState = 5;
         pauseOverlay = false;
         playTime = 0L;
         break;
      case 9:
         careerMode = false;
         levelIndex = menuCursor[2];
         break;
      case 10:
         // Returns from a pause by re-running the load steps with unit and map creation skipped,
         // so the current level resumes.
         aborted = true;
         panelRedraw = true;
         Unit.lastColor = 0;
         if(dirtyFlags != null) {
            dirtyFlags[0] = dirtyFlags[1] = dirtyFlags[2] = true;
         }

         loadStep = 0;
         reloadFlag = false;
         gameState = 5;
         pauseOverlay = false;
         break;
      case 12:
         initNameEntry();
         break;
      case 13:
         requestSound(0, true);
         leaveLevel(false);
         break;
      case 14:
         outcome = 4;
         transitionProgress = 0;
         gameState = 7;
         break;
      default:
         break;
      }

      resetInput();
   }

   /**
    * Besides switching screens, this rebuilds dynamic menu state: enabled levels, remembered back
    * targets, the continue item and music.
    */
   private static void goToScreen(byte screen) {
      menuDirty = true;
      previousScreen = currentScreen;
      currentScreen = screen;
      lineCount = 0;
      menuRedraw = true;
      if(screen == 2) {
         for(byte i = 0; i < unlockCount; ++i) {
            itemFlags[screen][i] = 1;
         }
      }

      if((screen == 4 || screen == 5) && (previousScreen == 1 || previousScreen == 7)) {
         menuBack[screen] = previousScreen;
      }

      if(screen == 9 && (previousScreen == 13 || previousScreen == 7 || previousScreen == 16)) {
         menuBack[screen] = previousScreen;
      }

      if(screen == 10 && (previousScreen == 1 || previousScreen == 7)) {
         menuBack[screen] = previousScreen;
      }

      if(screen == 1) {
         // Without progress the continue item is hidden with flag 16 and the cursor starts on the
         // first item. Item 0's follow-up screen is 18 once the career is past level 0, and 15
         // otherwise.
         if(progress == -1) {
            itemFlags[screen][1] = 16;
            menuCursor[screen] = 0;
         } else {
            itemFlags[screen][1] = 1;
            menuCursor[screen] = 1;
         }

         itemAction[screen][0] = 12;
         if(progress >= 1) {
            itemNext[screen][0] = 18;
         } else {
            itemNext[screen][0] = 15;
         }

         requestSound(0, false);
      }

      if(screen == 7) {
         menuCursor[screen] = 0;
         // Item 1 of the pause screen is shown only in a career after outcome 1.
         if(careerMode && outcome == 1) {
            itemFlags[screen][1] = 1;
         } else {
            itemFlags[screen][1] = 16;
         }
      }

      if(screen == 16) {
         // Coming from screen 15 hides the right soft label. After the result screen 14, back
         // leads to screen 9.
         if(previousScreen == 15) {
            menuItemText[screen][1] = -1;
         } else {
            menuItemText[screen][1] = 56;
         }

         if(previousScreen == 14) {
            menuBack[screen] = 9;
         } else {
            menuBack[screen] = previousScreen;
         }
      }

      if(screen == 14) {
         requestSound(1, true);
      }

   }

   /**
    * The left label is drawn left-aligned (anchor 4 has no branch in drawText) and the right one
    * right-aligned on the bottom text row. An id of -1 hides a label.
    */
   private static void drawItemIcons(Graphics g, byte screen) {
      short left = menuItemText[screen][0];
      short right = menuItemText[screen][1];
      if(left != -1) {
         drawText(g, getText(left), 0, 128 - fontHeight, (byte)0, 4, 128);
      }

      if(right != -1) {
         drawText(g, getText(right), 0, 128 - fontHeight, (byte)0, 8, 128);
      }

   }

   /**
    * Select runs the item's action and follows its next screen. Back follows the screen's back
    * target, as long as the right label is shown. True tells the caller the screen changed and
    * this frame's drawing should stop.
    */
   private static boolean processMenuInput(byte screen) {
      if(isSelectPressed() && menuItemText[screen][0] != -1) {
         handleMenuAction(itemAction[screen][menuCursor[screen]]);
         menuDirty = true;
         if(itemNext[screen][menuCursor[screen]] != -1) {
            goToScreen(itemNext[screen][menuCursor[screen]]);
            return true;
         }

         if(screen == 7 && menuCursor[screen] == 0) {
            return true;
         }
      } else if(isBackPressed() && menuItemText[screen][1] != -1 && menuBack[screen] != -1) {
         goToScreen(menuBack[screen]);
         return true;
      }

      return false;
   }

   private static boolean isSelectPressed() {
      // 4129 = 4096 | 32 | 1, which includes the bits of key '5' and key -6.
      if((pressedKeys & 4129) != 0) {
         return true;
      }

      return false;
   }

   private static boolean isBackPressed() {
      if((pressedKeys & 64) != 0) {
         return true;
      }

      return false;
   }

   // Moves the cursor up or down, skipping hidden items (flag 16).
   private static void moveMenuCursor(byte screen) {
      byte count = (byte)itemText[screen].length;
      // 2570 combines the bits of '2', '4', -1 and -3 to move up, and 40980 combines '6', '8', -2
      // and -4 to move down.
      if((pressedKeys & 2570) != 0) {
         menuDirty = true;
         byte item = menuCursor[screen];

         // Stops at item 0 without testing it in the loop. The check below then rejects a hidden
         // item 0.
         while(--item > 0 && itemFlags[screen][item] == 16) {
         }

         if(item > -1 && itemFlags[screen][item] != 16) {
            menuCursor[screen] = item;
            return;
         }
      } else if((pressedKeys & 40980) != 0) {
         menuDirty = true;
         byte item = menuCursor[screen];

         while(++item < count - 1 && itemFlags[screen][item] == 16) {
         }

         if(item < count && itemFlags[screen][item] != 16) {
            menuCursor[screen] = item;
         }
      }

   }

   private static void drawMenuList(Graphics g, byte screen) {
      if(processMenuInput(screen)) {
         return;
      }

      moveMenuCursor(screen);
      // When nothing changed, only the cursor row's strip is repainted, which keeps the arrows
      // moving without redrawing the whole menu.
      if(!menuDirty && !menuRedraw) {
         g.setClip(18, cursorY, 92, fontHeight);
         fillScreen(g, 5974794);
         g.drawImage(menuImage, 64, 0, 17);
         drawMenuRow(g, screen, menuCursor[screen], cursorY);
      } else {
         int y = drawStatsHeader(g, screen, 40 + menuMargin, menuMargin + fontHeight, true);
         int hidden = 0;
         boolean lastVisible = true;

         for(int i = 0; i < itemText[screen].length; ++i) {
            if((itemFlags[screen][i] & 16) == 16) {
               ++hidden;
            } else if(i > menuCursor[screen]) {
               lastVisible = false;
            }
         }

         // At most three rows are shown; start one or two visible rows above the cursor.
         int visible = itemText[screen].length - hidden;
         byte first;
         if(visible > 3) {
            first = menuCursor[screen];
            int before = 1;
            if(lastVisible) {
               before = 2;
            }

            do {
               if(--first >= 0 && itemFlags[screen][first] != 16) {
                  --before;
               }
            } while(first > 0 && before > 0);

            if(first <= -1 || itemFlags[screen][first] == 16) {
               first = menuCursor[screen];
            }
         } else {
            first = 0;
         }

         byte drawn = 0;
         byte item = first;

         // Rows wrap around to item 0 after the last one and skip hidden items until three rows
         // are drawn or every visible item has been drawn.
         while(drawn < 3 && drawn < itemText[screen].length - hidden) {
            if((itemFlags[screen][item] & 16) == 0) {
               drawMenuRow(g, screen, item, y);
               y += (lineGap << 1) + fontHeight;
               ++drawn;
            }

            if(item < itemText[screen].length - 1) {
               ++item;
               continue;
            }

            item = 0;
         }
      }
   }

   private static void drawMenuRow(Graphics g, byte screen, byte item, int y) {
      String text = getText(itemText[screen][item]);
      // The item with flags 4 and text 4 has the sound state appended, text 5 when on and text 6
      // when off.
      if(itemFlags[screen][item] == 4 && itemText[screen][item] == 4) {
         text = text + " " + getText(soundEnabled ? 5 : 6);
      }

      drawText(g, text, 18, y, (byte)0, 1, 92);
      if(item == menuCursor[screen]) {
         cursorY = y;
         y += 7;
         g.setClip(0, 0, 128, 128);
         // arrowPhase cycles 0 to 7, so the arrows bob outward by 0 to 3 pixels.
         int rightX = 93 + (arrowPhase >> 1);
         directGraphics.fillTriangle(rightX, y - 6, rightX + 6, y - 6, rightX + 3, y, -1342177520);
         int leftX = 28 - (arrowPhase >> 1);
         directGraphics.fillTriangle(leftX, y, leftX + 6, y, leftX + 3, y - 6, -1342177520);
         arrowPhase = arrowPhase + 1 & 7;
      }

   }

   /**
    * Label left-aligned and value right-aligned within 112 pixels. Returns the y of the next row,
    * 9 pixels lower.
    */
   private static int drawSplitRow(Graphics g, int y, String label, String value) {
      drawText(g, label, 8, y, (byte)0, 4, 112);
      drawText(g, value, 8, y, (byte)0, 8, 112);
      int next;
      return next = y + (fontHeight + 1);
   }

   /**
    * Odd heights grow by one so the 2-pixel stripes end on the bottom line. Stripes run every 2
    * pixels inside the rounded border.
    */
   private static void drawPanel(Graphics g, int x, int y, int width, int height, int borderColor, int lineColor, int fillColor, boolean filled) {
      g.setClip(0, 0, 128, 128);
      if(height % 2 != 0) {
         ++height;
      }

      if(filled) {
         g.setColor(fillColor);
         g.fillRoundRect(x, y, width, height, 8, 8);
      }

      g.setColor(borderColor);
      g.drawRoundRect(x, y, width, height, 8, 8);
      g.setColor(lineColor);
      g.drawLine(x + 1 + 2, y + 2, x + width - 1 - 2, y + 2);

      for(int lineY = y + 4; lineY < y + height - 2; lineY += 2) {
         g.drawLine(x + 1, lineY, x + width - 1, lineY);
      }

      g.drawLine(x + 1 + 2, y + height - 2, x + width - 1 - 2, y + height - 2);
   }

   private static void drawStatsMenu(Graphics g, byte screen) {
      if(processMenuInput(screen)) {
         return;
      }

      if(menuRedraw || menuDirty) {
         int y;
         if(careerMode) {
            y = drawStatsHeader(g, screen, 10, 10 + fontHeight, false);
         } else {
            y = drawStatsHeader(g, screen, 15, 25 + fontHeight, false);
         }

         // Career mode adds the bonus note, then the star icon (animation 4 + starCount) centred
         // above the stats panel.
         if(careerMode) {
            if(showBonus) {
               drawText(g, getText(115), 8, y, (byte)0, 1, 112);
            }

            int rowY = y + (fontHeight + 1);
            cursorUnit.setAnim(4 + starCount, 0);
            int spriteTop;
            int baseY = spriteTop = rowY + 4;
            int spriteX = 128 - Unit.boxWidth[14][Unit.partReference[14][cursorUnit.animSeq][cursorUnit.currentFrame]] >> 1;
            int drawY = spriteTop - Unit.boxOffsetY[14][Unit.partReference[14][cursorUnit.animSeq][cursorUnit.currentFrame]];
            int drawX = spriteX - Unit.boxOffsetX[14][Unit.partReference[14][cursorUnit.animSeq][cursorUnit.currentFrame]];
            cursorUnit.setPosition(drawX + cameraX, drawY + cameraY);
            cursorUnit.paint(g);
            y = baseY + 4 + Unit.boxHeight[14][Unit.partReference[14][cursorUnit.animSeq][cursorUnit.currentFrame]];
         }

         drawPanel(g, 4, y, 120, panelWidth, 13462801, 5580324, 0, false);
         y += 2;
         int rowY = drawSplitRow(g, y, getText(92), String.valueOf(stats[0]));
         // Stats rows 1 to 3 appear only when positive. The score row is always shown, and the
         // career total only in career mode.
         if(stats[1] > 0) {
            rowY = drawSplitRow(g, rowY, getText(93), String.valueOf(stats[1]));
         }

         if(stats[2] > 0) {
            rowY = drawSplitRow(g, rowY, getText(94), String.valueOf(stats[2]));
         }

         if(stats[3] > 0) {
            rowY = drawSplitRow(g, rowY, getText(95), String.valueOf(stats[3]));
         }

         ++rowY;
         int scoreY = drawSplitRow(g, rowY, getText(97), String.valueOf(score));
         if(careerMode) {
            drawSplitRow(g, scoreY, getText(98), String.valueOf(bonus));
         }
      }
   }

   /**
    * Clears both dirty flags, so a screen redraws only after input or goToScreen marks it again.
    */
   private static int drawStatsHeader(Graphics g, byte screen, int y, int spacing, boolean withLogo) {
      g.setClip(0, 0, 128, 128);
      fillScreen(g, 5974794);
      if(withLogo) {
         g.drawImage(menuImage, 64, 0, 17);
      }

      menuDirty = false;
      menuRedraw = false;
      if(menuTitle[screen] >= 0) {
         drawText(g, getText(menuTitle[screen]), 0, y, (byte)0, 1, 128);
         y += spacing;
      }

      return y;
   }

   private static void drawScrollList(Graphics g, byte screen) {
      if(processMenuInput(screen)) {
         return;
      }

      // Scrolling is possible only once the text has been built and is longer than the six lines
      // shown.
      if(!menuRedraw && lineCount > 6) {
         if(scrollOffset < lineCount - 6 && (pressedKeys & 40980) != 0) {
            ++scrollOffset;
            menuDirty = true;
         }

         if(scrollOffset > 0 && (pressedKeys & 2570) != 0) {
            --scrollOffset;
            menuDirty = true;
         }
      }

      if(menuDirty || menuRedraw) {
         // Lines are built once per screen visit, since goToScreen resets lineCount. Items with
         // flag 17 get a blank line before them.
         if(lineCount == 0) {
            scrollOffset = 0;
            if(screen == 16) {
               for(int i = 0; i < creditIds[levelIndex].length; ++i) {
                  wrapLines(getText(creditIds[levelIndex][i]), 112);
               }
            } else {
               for(int i = 0; i < itemText[screen].length; ++i) {
                  if(itemFlags[screen][i] == 17) {
                     addLine("");
                  }

                  if(screen == 6 && itemText[screen][i] == 63) {
                     // The about item on screen 6 has the MIDlet-Version application property
                     // appended.
                     wrapLines(getText(itemText[screen][i]) + " " + ((MIDlet)CMIDlet.midlet).getAppProperty("MIDlet-Version"), 112);
                  } else {
                     wrapLines(getText(itemText[screen][i]), 112);
                  }
               }
            }
         }

         drawLines(g, drawStatsHeader(g, screen, 42, 3 + fontHeight, true), 6);
         drawScrollArrows(g, scrollOffset > 0, scrollOffset + 6 < lineCount);
      }

   }

   /**
    * Stops at count lines or the end of the text, starting from scrollOffset.
    */
   private static int drawLines(Graphics g, int y, int count) {
      for(int i = 0; i < count && scrollOffset + i < lineCount; ++i) {
         drawText(g, lines[scrollOffset + i], 8, y, (byte)0, 1, 112);
         y += fontHeight + 1;
      }

      return y;
   }

   private static void drawScrollArrows(Graphics g, boolean up, boolean down) {
      g.setClip(0, 0, 128, 128);
      if(down) {
         directGraphics.fillTriangle(61, 122, 67, 122, 64, 128, -1342177520);
      }

      if(up) {
         directGraphics.fillTriangle(61, 120, 67, 120, 64, 114, -1342177520);
      }

   }

   /**
    * Replaces only the first occurrence of key.
    */
   private static String replaceText(String text, String key, String value) {
      int index;
      if((index = text.indexOf(key)) == -1) {
         return text;
      }

      return text.substring(0, index) + value + text.substring(index + key.length());
   }

   /**
    * On screen 0 the choice follows the cursor (item 0 means on) and is saved at once. Elsewhere
    * it toggles.
    */
   private static void toggleSound() {
      if(currentScreen == 0) {
         soundEnabled = menuCursor[currentScreen] == 0;
         persistRecord(true);
         return;
      }

      soundEnabled = !soundEnabled;
   }

   /**
    * Appends to the shared line buffer. Callers reset lineCount first.
    */
   private static void addLine(String text) {
      lines[lineCount++] = text;
   }

   // Splits text at spaces into lines no wider than maxWidth pixels.
   private static void wrapLines(String text, int maxWidth) {
      // Works word by word. A word is measured alone to see whether it fits, then counted with its
      // trailing space. With words 8 pixels wide and a 2-pixel space, "aa bb" at width 20 stays on
      // one line (10 + 8 = 18). At width 15 it breaks before "bb".
      int start = 0;
      int lineWidth = 0;
      int lineStart = 0;
      int end;

      for(; start <= text.length() - 1; start = end + 1) {
         if((end = text.indexOf(32, start)) == -1) {
            end = text.length();
         }

         if(lineWidth + measureText(text.substring(start, end), (byte)0) > maxWidth) {
            addLine(text.substring(lineStart, start));
            lineWidth = 0;
            lineStart = start;
         }

         lineWidth += measureText(text.substring(start, end == text.length() ? end : end + 1), (byte)0);
      }

      // After the loop start is text.length() + 1, so this takes the rest of the text from the
      // last line start.
      addLine(text.substring(lineStart, start - 1));
   }

   private static void drawCredits(Graphics g, byte screen) {
      if(processMenuInput(screen)) {
         return;
      }

      if(menuRedraw) {
         int y = drawStatsHeader(g, screen, 80, 0, true);
         if(lineCount == 0) {
            wrapLines(getText(itemText[screen][0]), 118);
         }

         for(int i = 0; i < lineCount; ++i) {
            drawText(g, lines[i], 5, y, (byte)0, 1, 118);
            y += fontHeight + 1;
         }
      }

   }

   private static void drawNameEntry(Graphics g, byte screen) {
      if(processMenuInput(screen)) {
         return;
      }

      // Up and down cycle the letter through the 27-character alphabet with wraparound: "a" minus
      // one gives (-1 + 27) % 27 = 26, the space.
      int letter = alphabet.indexOf(nameBuffer.charAt(nameCursor));
      if((pressedKeys & 32772) != 0) {
         --letter;
         menuDirty = true;
      } else if((pressedKeys & 514) != 0) {
         ++letter;
         menuDirty = true;
      }

      nameBuffer.setCharAt(nameCursor, alphabet.charAt((letter + alphabet.length()) % alphabet.length()));
      if((pressedKeys & 8208) != 0) {
         ++nameCursor;
         menuDirty = true;
      } else if((pressedKeys & 2056) != 0) {
         --nameCursor;
         menuDirty = true;
      }

      if(menuRedraw || menuDirty) {
         drawStatsHeader(g, screen, 0, 0, true);
         // Left and right move the cursor, which is wrapped modulo nameLength here, before the
         // letters are drawn.
         nameCursor = (byte)((nameCursor + nameLength) % nameLength);
         drawText(g, getText(itemText[screen][0]), 0, 65, (byte)0, 1, 128);
         // The letters are centred as a group, with 2 pixels between boxes.
         int x = 128 - measureText(nameBuffer.toString(), (byte)0) - (nameLength - 1 << 1) >> 1;

         for(int i = 0; i < nameLength; ++i) {
            String letterText = String.valueOf(nameBuffer.charAt(i));
            drawText(g, letterText, x, 80, (byte)0, 0, 128);
            int width = measureText(letterText, (byte)0);
            if(nameCursor == i) {
               g.setColor(8387687);
               g.drawRect(x - 1, 79, width + 2, fontHeight + 2);
            }

            x += width + 2;
         }
      }
   }

   /**
    * The alphabet is a to z plus a space. The name always restarts as four "a"s.
    */
   private static void initNameEntry() {
      StringBuffer letters = new StringBuffer(30);

      for(char c = 'a'; c <= 'z'; ++c) {
         letters.append(c);
      }

      letters.append(' ');
      alphabet = letters.toString();
      if(nameBuffer == null) {
         nameBuffer = new StringBuffer();
         nameBuffer.setLength(nameLength);
      }

      nameCursor = 0;

      for(int i = 0; i < nameLength; ++i) {
         nameBuffer.setCharAt(i, 'a');
      }

   }

   /**
    * Default table, highest value first from 1000 down to 100, with no stars.
    */
   private static void loadDefaultHighScores() {
      highScoreCount = 10;
      highScoreNames[6] = highScoreNames[7] = highScoreNames[8] = highScoreNames[9] = "nova";
      highScoreNames[3] = highScoreNames[4] = highScoreNames[5] = "juno";
      highScoreNames[0] = highScoreNames[1] = highScoreNames[2] = "ace";
      highScoreValues[9] = "100";
      highScoreValues[8] = "200";
      highScoreValues[7] = "350";
      highScoreValues[6] = "400";
      highScoreValues[5] = "600";
      highScoreValues[4] = "660";
      highScoreValues[3] = "710";
      highScoreValues[2] = "801";
      highScoreValues[1] = "950";
      highScoreValues[0] = "1000";

      for(int i = 0; i < 10; ++i) {
         levelReached[i] = 0;
      }

   }

   private static void drawHighScores(Graphics g, byte screen) {
      if(menuRedraw) {
         nameScroll = 0;
      }

      if(processMenuInput(screen)) {
         return;
      }

      // Three entries are visible at once. Scrolling is possible only with more than three.
      if(3 < highScoreCount) {
         if(nameScroll < highScoreCount - 3 && (pressedKeys & 40980) != 0) {
            ++nameScroll;
            menuDirty = true;
         }

         if(nameScroll > 0 && (pressedKeys & 2570) != 0) {
            --nameScroll;
            menuDirty = true;
         }
      }

      if(menuRedraw || menuDirty) {
         int y;
         drawPanel(g, 6, y = drawStatsHeader(g, screen, 43, 5 + fontHeight, true), 116, 48, 13462801, 5580324, 0, false);
         y += 4;
         int spriteX = 10 - Unit.boxOffsetX[14][Unit.partReference[14][cursorUnit.animSeq][cursorUnit.currentFrame]];

         for(int i = nameScroll; i < Math.min(nameScroll + 3, highScoreCount); ++i) {
            // Each row shows the entry's stars through the icon animation, then rank, name and
            // value.
            cursorUnit.setAnim(levelReached[i], 0);
            int spriteY = y - Unit.boxOffsetY[14][Unit.partReference[14][cursorUnit.animSeq][cursorUnit.currentFrame]];
            cursorUnit.setPosition(spriteX + cameraX, spriteY + cameraY);
            g.setClip(0, 0, 128, 128);
            cursorUnit.paint(g);
            int textY = spriteY + (Unit.boxHeight[14][Unit.partReference[14][cursorUnit.animSeq][cursorUnit.currentFrame]] - fontHeight >> 1);
            drawText(g, String.valueOf(i + 1), 0, textY, (byte)0, 8, 30);
            drawText(g, highScoreNames[i], 40, textY, (byte)0, 4, 128);
            drawText(g, highScoreValues[i], 0, textY, (byte)0, 8, 118);
            y += 15;
         }

         drawScrollArrows(g, nameScroll > 0, nameScroll + 3 < highScoreCount);
      }

   }

   // Picks the pointer mode from the unit under the pointer, or from whether a route exists.
   private static void chooseTarget(boolean skipRoute) {
      // Prefers a unit other than the selected one. The selected unit is kept only when nothing
      // else is under the pointer.
      Unit unit = units[selectedUnit];
      int target = -1;

      for(int i = 0; i < units.length; ++i) {
         if(units[i] != null && units[i].onScreen && units[i].isUnderCursor()) {
            target = i;
            if(units[i] != unit) {
               break;
            }
         }
      }

      // Moving off a unit forces a fresh route check on this frame.
      if(pointer.targetSlot != -1 && target == -1 && !movedThisFrame) {
         skipRoute = false;
         movedThisFrame = true;
      }

      pointer.targetSlot = target;
      if(target != -1) {
         Unit other;
         // Some targets block the pointer outright: category 5 without role 2, and categories 1
         // and 3 unless the selected unit has role 2.
         if((other = units[target]).kind == 5 && other.variant != 2 || unit.variant != 2 && (other.kind == 3 || other.kind == 1)) {
            setPointerMode(false);
            return;
         }

         if(other.kind == 4 && other.variant == 1) {
            if(pointer.animSeq != 8) {
               pointer.setAnim(8, 0);
            }

            return;
         }

         // A role-2 unit tries heal, special, exchange and strike. Roles 0 and 1 treat category 0
         // as a move target and otherwise try exchange and their own fire mode.
         if(unit.variant == 2) {
            if(canAttackUnit(other.slot)) {
               return;
            }
         } else if(unit.variant == 0 || unit.variant == 1) {
            if(other.kind == 0) {
               pathFound = true;
               setPointerMode(pathFound);
               return;
            }

            if((other.kind != 2 || other.variant != 3) && canTargetUnit(other.slot)) {
               return;
            }
         }
      }

      // The blocking test is repeated only when the pointer moved, and the route search only when
      // skipRoute is false. Otherwise the last results stand.
      if(pathBlocked = movedThisFrame ? pointer.isBlocked() : pathBlocked) {
         pathFound = false;
      } else if(!skipRoute) {
         pathFound = findRoute((short)unit.posX, (short)unit.posY, (short)pointer.posX, (short)pointer.posY);
      }

      setPointerMode(pathFound);
   }

   /**
    * Ranges are squared: heal 6241 is 79², special 11236 is 106², exchange 529 is 23² and strike
    * 8100 is 90². Heal is tried only on injured category-0 units.
    */
   private static boolean canAttackUnit(int index) {
      if(units[index].kind == 0) {
         if(units[index].health != units[index].maxHealth) {
            if(tryAction(6241, (short)7, index, Unit.medkitCount)) {
               return true;
            }

            return false;
         }
      } else if(units[index].kind == 2 && units[index].variant == 3) {
         if(tryAction(11236, (short)6, index, (short)1)) {
            return true;
         }
      } else {
         if(units[index].kind == 2 && units[index].variant != 3 && tryAction(529, (short)2, index, (short)1)) {
            return true;
         }

         if(tryAction(8100, (short)5, index, Unit.strikeCount)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Exchange within 23² first, then primary fire within 74² for role 0 or secondary fire within
    * 112² for role 1.
    */
   private static boolean canTargetUnit(int index) {
      if(tryAction(529, (short)2, index, (short)1)) {
         return true;
      }

      if(units[selectedUnit].variant == 0 && tryAction(5476, (short)3, index, Unit.primaryAmmo)) {
         return true;
      }

      if(units[selectedUnit].variant == 1 && tryAction(12544, (short)4, index, Unit.secondaryAmmo)) {
         return true;
      }

      return false;
   }

   /**
    * The shot stops only on tiles of kind 1. It then fails if any category-1 or category-3 unit
    * lies across the line.
    */
   private static boolean hasClearShot() {
      int fromX = units[selectedUnit].posX;
      int fromY = units[selectedUnit].posY;
      int toX = pointer.posX;
      int toY = pointer.posY;
      int[] hit;
      if((hit = traceLine(fromX, fromY, toX, toY, (byte)1))[0] == toX && hit[1] == toY) {
         if(nearestUnit(fromX, fromY, toX, toY, (byte)2, (short)-1) != -1) {
            return false;
         }

         return true;
      }

      return false;
   }

   // rangeSq is a squared distance; mode is the pointer animation to switch to.
   private static boolean tryAction(int rangeSq, short mode, int index, short available) {
      // A category-5 role-2 unit is never an exchange target.
      if(units[index].kind == 5 && units[index].variant == 2 && mode == 2) {
         return false;
      }

      // available is the ammo or item count for the mode. Strike and special skip the
      // line-of-sight test.
      if(available > 0 && units[index].isInAttackRange(rangeSq, mode) && (mode == 5 || mode == 6 || hasClearShot())) {
         if(pointer.animSeq != mode) {
            pointer.setAnim(mode, 0);
         }

         return true;
      }

      return false;
   }

   /**
    * Sets move mode 0 when a route exists and no-route mode 1 otherwise.
    */
   private static void setPointerMode(boolean canMove) {
      if(canMove) {
         if(pointer.animSeq != 0) {
            pointer.setAnim(0, 0);
            return;
         }
      } else {
         pointer.setAnim(1, 0);
      }

   }

   /**
    * Called when a unit dies. Once outcome is 2 or 4 it changes nothing. Returns true when the
    * outcome changed, so updateGame shows the matching message.
    */
   private static boolean updateOutcome(Unit unit) {
      if(outcome != 2 && outcome != 4) {
         byte previous = outcome;
         if(unit.kind == 0) {
            --teamCount;
         }

         byte type;
         if((type = (byte)(unit.flags & 7)) >= 1 && type <= 6) {
            ++deadCount;
            killFlag = true;
         } else if((unit.flags & 16) == 16) {
            --buildingCount;
         }

         if((unit.flags & 64) == 64) {
            --bossCount;
         }

         // While team members remain, no flag-32 unit has died, and either no bosses remain or
         // strikes remain: all typed units gone with no buildings gives 2, with buildings left
         // gives 1, and buildings gone with typed units left gives 5.
         if((unit.flags & 32) != 32 && teamCount != 0 && (bossCount <= 0 || Unit.strikeCount > 0)) {
            if(unitTotal == deadCount) {
               if(buildingCount == 0) {
                  outcome = 2;
               } else {
                  outcome = 1;
               }
            } else if(buildingCount == 0) {
               outcome = 5;
            }

            if(outcome != previous) {
               return true;
            }

            return false;
         }

         // Otherwise the level ends: 2 if every typed unit and building is gone, 3 if not.
         outcome = unitTotal == deadCount && buildingCount == 0 ? (byte)2 : (byte)3;
         if(outcome != previous) {
            return true;
         }

         return false;
      }

      return false;
   }

   /**
    * Counts the totals that updateOutcome decrements. lastUnitType keeps the type of the last
    * typed unit counted, which chooses the kill message.
    */
   private static void countUnit(Unit unit) {
      byte type;
      if((type = (byte)(unit.flags & 7)) >= 1 && type <= 6) {
         ++unitTotal;
         lastUnitType = type;
      } else if((unit.flags & 32) == 32) {
         ++flagCount;
      } else if((unit.flags & 16) == 16) {
         ++buildingCount;
      }

      if((unit.flags & 64) == 64) {
         ++bossCount;
      }

      if(unit.kind == 0) {
         ++teamCount;
      }

   }

   /**
    * When the new total ranks below every entry, it is appended only if there is room. Otherwise
    * entries from the slot down shift by one: with 10 entries and slot 3, entries 3 to 8 move to 4
    * to 9 and the old 10th is dropped.
    */
   private static void recordScore(String name) {
      int slot;
      if((slot = findScoreSlot()) == highScoreCount) {
         if(highScoreCount < maxHighScores) {
            highScoreNames[highScoreCount] = new String(name);
            highScoreValues[highScoreCount] = new String();
            highScoreValues[highScoreCount] = String.valueOf(bonus);
            levelReached[highScoreCount] = starCount;
            ++highScoreCount;
         }
      } else {
         if(highScoreCount < maxHighScores) {
            ++highScoreCount;
         }

         for(int i = highScoreCount - 1; i > slot; --i) {
            highScoreNames[i] = highScoreNames[i - 1];
            highScoreValues[i] = highScoreValues[i - 1];
            levelReached[i] = levelReached[i - 1];
         }

         highScoreNames[slot] = name;
         highScoreValues[slot] = "" + bonus;
         levelReached[slot] = starCount;
      }

      persistRecord(true);
   }

   /**
    * Parses each stored value digit by digit and returns the first slot with a smaller value.
    * Against the defaults, a total of 700 passes 1000, 950, 801 and 710 and lands in slot 4. Equal
    * totals rank below.
    */
   private static int findScoreSlot() {
      int slot;

      for(slot = 0; slot < highScoreCount; ++slot) {
         int value = 0;
         int factor = 1;

         for(int i = highScoreValues[slot].length() - 1; i >= 0; --i) {
            // Subtracting 48 turns a digit character into its value.
            value += (highScoreValues[slot].charAt(i) - 48) * factor;
            factor *= 10;
         }

         if(bonus > value) {
            break;
         }
      }

      return slot;
   }

   // Scrolls the cached map image in whole tiles, then blits it with the sub-tile offset.
   private void updateView(Graphics g) {
      int dx = cameraX - lastCamX;
      int dy = cameraY - lastCamY;
      int camX = cameraX;
      int camY = cameraY;
      if(scrolling) {
         // Camera moves larger than a tile are fed to scrollTiles one tile at a time, so each
         // newly exposed strip is drawn. The leftover pixels are added afterwards.
         if(Math.abs(dx) >= 8) {
            int sign = 1;
            if(dx < 0) {
               sign = -1;
            }

            cameraX = lastCamX;
            cameraY = lastCamY;
            int rest;

            for(rest = sign * dx; rest >= 8; rest -= 8) {
               cameraX += sign * 8;
               scrollTiles();
               lastCamX = cameraX;
            }

            cameraX += sign * rest;
            cameraY = camY;
            camX = cameraX;
         }

         if(Math.abs(dy) >= 8) {
            int sign = 1;
            if(dy < 0) {
               sign = -1;
            }

            cameraX = lastCamX;
            cameraY = lastCamY;
            int rest;

            for(rest = sign * dy; rest >= 8; rest -= 8) {
               cameraY += sign * 8;
               scrollTiles();
               lastCamY = cameraY;
            }

            cameraY += sign * rest;
            cameraX = camX;
         }

         // This call applies the remaining sub-tile movement, or a move on both axes of under 8
         // pixels.
         scrollTiles();
      }

      if(!scrolling) {
         drawMapView(g);
         return;
      }

      // The cache holds the view aligned to whole tiles, and blitting it shifted by the offsets
      // shows the exact camera position.
      g.setClip(0, 0, 128, 110);
      g.drawImage(mapImage, -offsetX, -offsetY, 20);
      lastCamX = cameraX;
      lastCamY = cameraY;
   }

   /**
    * Offsets stay in 0 to 7. Crossing a tile edge moves tileX or tileY and marks a new column or
    * row. At the map edge the tile index holds and the offset is not updated.
    */
   private static void scrollTiles() {
      int dx = cameraX - lastCamX;
      int dy = cameraY - lastCamY;
      int shift = 0;
      boolean newRow = false;
      boolean newColumn = false;
      if(dx != 0) {
         if(dx < 0) {
            if(offsetX + dx < 0) {
               if(tileX > 0) {
                  --tileX;
                  offsetX += 8 + dx;
                  newColumn = true;
                  shift = 8;
               }
            } else {
               offsetX += dx;
            }
         } else if(offsetX + dx >= 8) {
            if(tileX < mapWidth - 1) {
               ++tileX;
               offsetX += dx - 8;
               newColumn = true;
               shift = -8;
            }
         } else {
            offsetX += dx;
         }
      }

      if(dy != 0) {
         if(dy < 0) {
            if(offsetY + dy < 0) {
               if(tileY > 0) {
                  --tileY;
                  offsetY += 8 + dy;
                  newRow = true;
               }
            } else {
               offsetY += dy;
            }
         } else if(offsetY + dy >= 8) {
            if(tileY < mapHeight - 1) {
               ++tileY;
               offsetY += dy - 8;
               newRow = true;
            }
         } else {
            offsetY += dy;
         }
      }

      // Shift the cached image by one tile in strips so it can copy onto itself.
      if(newColumn || newRow) {
         // A vertical shift also applies the horizontal shift when a column changed in the same
         // step.
         if(newRow) {
            if(dy > 0) {
               for(int y = 0; y < 112; y += 8) {
                  mapGraphics.setClip(0, y, 136, 8);
                  mapGraphics.drawImage(mapImage, shift, -8, 20);
               }
            } else {
               for(int y = 0; y < 112; y += 8) {
                  mapGraphics.setClip(0, 112 - y, 136, 8);
                  mapGraphics.drawImage(mapImage, shift, 8, 20);
               }
            }
         } else if(dx > 0) {
            for(int x = 0; x < 128; x += 8) {
               mapGraphics.setClip(x, 0, 8, 120);
               mapGraphics.drawImage(mapImage, -8, 0, 20);
            }
         } else {
            for(int x = 0; x < 128; x += 8) {
               mapGraphics.setClip(128 - x, 0, 8, 120);
               mapGraphics.drawImage(mapImage, 8, 0, 20);
            }
         }
      }

      // A new left column is drawn at x 0, and a new right column at x 128, which is the 17th
      // cache column (tileX + 16).
      if(newColumn) {
         if(dx < 0) {
            int rowStart = tileY * mapWidth;

            for(int y = 0; y < 120 && rowStart < mapSize; rowStart += mapWidth, y += 8) {
               int index = tileX + rowStart;
               drawTile(mapGraphics, tileMap[index], index, 0, y);
            }
         } else if(tileX + 16 < mapWidth) {
            int rowStart = tileY * mapWidth;

            for(int y = 0; y < 120 && rowStart < mapSize; rowStart += mapWidth, y += 8) {
               int index = tileX + 16 + rowStart;
               drawTile(mapGraphics, tileMap[index], index, 128, y);
            }
         }
      }

      // A new top row is drawn at y 0, and a new bottom row at y 112, which is the 15th cache row
      // (tileY + 14).
      if(newRow) {
         if(dy < 0) {
            int rowStart = tileY * mapWidth;
            int column = tileX;

            for(int x = 0; x < 136 && column < mapWidth; ++column, x += 8) {
               int index = column + rowStart;
               drawTile(mapGraphics, tileMap[index], index, x, 0);
            }
         } else if(tileY + 14 < mapHeight) {
            int rowStart = (tileY + 14) * mapWidth;
            int column = tileX;

            for(int x = 0; x < 136 && column < mapWidth; ++column, x += 8) {
               int index = column + rowStart;
               drawTile(mapGraphics, tileMap[index], index, x, 112);
            }
         }
      }

   }

   /**
    * Redraws every cache tile from the camera's tile and sets the offsets to the camera's sub-tile
    * remainder. Setting scrolling means later frames update the cache incrementally.
    */
   private static void drawMapView(Graphics g) {
      g.setClip(0, 0, 128, 110);
      tileX = cameraX >> 3;
      tileY = cameraY >> 3;
      int row = tileY;

      for(int y = 0; row < mapHeight && y < 120; ++row, y += 8) {
         int rowStart = row * mapWidth;
         int column = tileX;

         for(int x = 0; column < mapWidth && x < 136; ++column, x += 8) {
            drawTile(mapGraphics, tileMap[column + rowStart], column + rowStart, x, y);
         }
      }

      lastCamX = cameraX;
      lastCamY = cameraY;
      offsetX = cameraX & 7;
      offsetY = cameraY & 7;
      g.drawImage(mapImage, -offsetX, -offsetY, 20);
      scrolling = true;
   }
}
