/*
 * Runs the game's main loop thread and holds most of its shared state: the current scene, the
 * camera, the party, the input event queue, the on-screen message queue and a small script
 * interpreter. Each frame, run calls updateFrame, which takes one queued key event, advances the
 * state of the current scene, and then lets the UI update; render draws whatever sceneState
 * selects. Scripts are read one line at a time from resources into commandCode and commandArgs,
 * and runCommand executes them while sceneState is 4. saveGame and loadGame write and read one
 * record with the same field order, so the two must change together. Most fields are static and
 * shared with other classes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The constructor starts the title scene. Gameplay begins through startNewGame or loadGame, which
 * both end with sceneState set for map play or script play.
 */
public final class GameThread extends Thread {
   /**
    * Target length of one frame in milliseconds. run sleeps off whatever part of it the frame did
    * not use.
    */
   private long frameInterval = 100L;
   public static Random random = new Random();
   public boolean running;
   public boolean active;
   /**
    * Selects which branch updateState, render and handleKey take. 1 title, 2 map walking, 3 help
    * pages, 4 script running, 5 menu screens, 6 battle, 7 ending pages, 8 intro and night overlay,
    * 9 about pages.
    */
   public static int sceneState;
   /**
    * When set, drawMap repaints every visible ground tile into offscreenImage. Otherwise it only
    * shifts the cached image and repaints the exposed edge.
    */
   public boolean mapDirty = true;
   /**
    * Cached ground layer that drawMap reuses between frames. offscreenGraphics must always belong
    * to the current offscreenImage, so both are replaced together.
    */
   public Image offscreenImage = null;
   public Graphics offscreenGraphics;
   public boolean darkRangerMode;
   public boolean darkKnightMode;
   public MapLoader mapData;
   public static Player player;
   public GameMenu sceneManager;
   /**
    * Party slots: 0 is the player, 1 the ranger, 2 the knight. Only the first partySize entries
    * are saved and loaded; later slots may still hold old actors.
    */
   public Actor[] party = new Actor[3];
   public static int partySize = 1;
   public Enemy ranger;
   public Enemy knight;
   public BattleMenu battleScene;
   public Bag itemBag = new Bag(this);
   public static long frameStartTime;
   public static long frameEndTime;
   /**
    * Top-left of the view in map pixels. Tiles are 16 pixels, so cameraX / 16 is the first visible
    * column.
    */
   public static int cameraX = 0;
   public static int cameraY = 0;
   /**
    * How far the camera really moved in the last scrollCamera call. drawMap uses it to shift the
    * cached ground image and then resets it to zero.
    */
   public static int scrollDX = 0;
   public static int scrollDY = 0;
   /**
    * Current page in drawMenu. Scenes 3 and 9 change it from key input.
    */
   public static int menuIndex = 0;
   /**
    * Selects the night tile set. Every tile and object index gets 29 added before it is used in
    * the GameConfig sprite tables.
    */
   public static boolean nightMode = false;
   public boolean overlayDrawn = false;
   public boolean overlayShown = false;
   /**
    * Ring buffer of input events. eventTypes holds 1 for a key handled by the scene or 2 for a key
    * passed to the player; eventArgs holds the key. Head equal to tail means empty.
    */
   public static int[] eventTypes = new int[10];
   public static int[] eventArgs = new int[10];
   public static int eventHead = 0;
   public static int eventTail = 0;
   /**
    * Tick at which the message at messageHead began showing. Each message stays on screen for 8
    * ticks.
    */
   private static int messageTimer = 0;
   /**
    * Six slot ring of pending pop-up messages. A null slot is free, and messageHead is the one
    * being shown.
    */
   private static String[] messageQueue = new String[6];
   private static int messageHead = 0;
   public static String dialogTitle = "";
   public static int portraitIndex = 0;
   public static int spriteIndex = 0;
   public static int stageIndex = 0;
   /**
    * Code and arguments of the script line last parsed by parseCommand. runCommand and the dialog
    * drawing read them until the next line is loaded.
    */
   public static int commandCode;
   public static String[] commandArgs;
   /**
    * Zero-based line to read from the current script. loadNextScript increments it, and command 17
    * or loadStage set it directly.
    */
   public static int scriptLine = 0;
   /**
    * Script resources, indexed through scriptIndexByChapter.
    */
   public static final String[] scriptPaths = new String[]{
      "/res/dishang/init.gsd", "/res/dishang/laofuren.gsd", "/res/dishang/laobing.gsd", "/res/dishang/fumoshi.gsd", "/res/dishang/qiqiuzhe.gsd", "/res/dishang/tiejiang.gsd", "/res/dishang/youxia.gsd", "/res/dishang/qishi.gsd", "/res/dixia1/init.gsd", "/res/dixia1/rukouNPC1.gsd", "/res/dixia2/init.gsd", "/res/dixia3/init.gsd", "/res/dixia4/init.gsd", "/res/dixia5/init.gsd", "/res/dixia5/boss1.gsd", "/res/dixia5/boss2.gsd", "/res/dixia5/boss3.gsd"
   };
   /**
    * Row is MapLoader.currentLevel and column is the stage number; the value indexes scriptPaths.
    * Example: level 1, stage 1 gives 9, the tenth path. A stage must be below the row length, or
    * the lookup throws.
    */
   public static final int[][] scriptIndexByChapter = new int[][]{
      {0, 1, 2, 3, 4, 5, 6, 7}, {8, 9}, {10}, {11}, {12}, {13, 14, 15, 16, 13, 13, 13, 13, 13, 13}
   };

   public GameThread(CGameApp app) {
      offscreenImage = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
      offscreenGraphics = offscreenImage.getGraphics();
      running = true;
      sceneManager = new GameMenu(this);
      // Scene 1 is the title sequence, which updateFrame leaves for menu screen 0 once tick passes
      // 80.
      sceneState = 1;
      mapData = null;
      mapData = new MapLoader();
      player = null;
      player = new Player(this);
      party[0] = player;
      cameraX = 0;
      cameraY = 0;
      // Level 0 is loaded while the new player already exists.
      mapData.loadLevel(0);
      player = null;
      player = new Player(this);
      party[0] = player;
   }

   public final void startNewGame() {
      mapDirty = true;
      mapData = null;
      mapData = new MapLoader();
      player = null;
      ranger = null;
      knight = null;
      player = new Player(this);
      party[0] = player;
      partySize = 1;
      nightMode = false;
      mapData.loadLevel(0);
      GameConfig.setMode(1);
      // This is overwritten at once: loadStage below sets sceneState to 4 to run the opening
      // script.
      sceneState = 2;
      loadStage(0, 0);
   }

   /**
    * Builds the knight, puts it in party slot 2 and sets partySize to 3. The constructor is given
    * the current ranger, so createRanger should run first. darkKnightMode picks the name and a
    * different fourth init value.
    */
   public final void createKnight() {
      knight = null;
      knight = new Enemy(ranger);
      if (darkKnightMode) {
         knight.init(101, "暗骑士", 0, 103, 76, 200, 88, 70, 3, 93, 3, 94);
      } else {
         knight.init(101, "骑士", 0, 113, 76, 200, 88, 70, 3, 93, 3, 94);
      }

      party[2] = null;
      party[2] = knight;
      // Assigned rather than incremented, so the knight always makes the counted party three.
      partySize = 3;
   }

   /**
    * Builds the ranger from the player, puts it in party slot 1 and sets partySize to 2.
    * darkRangerMode picks the name and the fourth init value.
    */
   public final void createRanger() {
      ranger = null;
      ranger = new Enemy(player);
      if (darkRangerMode) {
         ranger.init(102, "暗游侠", 0, 160, 65, 140, 54, 70, 3, 96, 3, 97);
      } else {
         ranger.init(102, "游侠", 0, 150, 65, 140, 54, 70, 3, 96, 3, 97);
      }

      party[1] = null;
      party[1] = ranger;
      // Assigned outright: calling this after createKnight would shrink the counted party to two
      // and leave the knight out of save and load.
      partySize = 2;
   }

   /**
    * Paces each frame to frameInterval. A frame that took 30 ms sleeps 70 ms, and one that took
    * 100 ms or more does not sleep. Clearing running ends the loop and shuts the application down.
    */
   public final void run() {
      while (running) {
         frameStartTime = System.currentTimeMillis();
         // Frames are processed only while active is set. The loop keeps pacing either
         // way.
         if (active) {
            updateFrame();
            System.gc();
         }

         frameEndTime = System.currentTimeMillis();
         if (frameEndTime - frameStartTime < frameInterval) {
            try {
               Thread.sleep(frameInterval - (frameEndTime - frameStartTime));
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

      if (!running) {
         CGameApp.m_GameApp.destroyApp(false);
      }
   }

   /**
    * Takes at most one queued input event, then steps scene logic, then updates the UI. Input
    * comes first so a key press takes effect in the same frame.
    */
   private void updateFrame() {
      processInputEvents();
      updateState();
      switch (sceneState) {
         // On the title scene, passing tick 80 opens menu screen 0. There is no break, so the UI
         // update under default still runs.
         case 1:
            if (GameConfig.tick > 80) {
               sceneManager.setScreen(0, true, true);
            }
         default:
            CGameApp.m_GameApp.m_ui.update();
      }
   }

   /**
    * Executes the parsed script line, one command per frame while sceneState is 4. Most commands
    * load the next line, so the following frame runs it. Code 2, dialogue, has no case here; the
    * script waits until handleOkKey advances it. Codes 3, 4, 5 and 17 do not load the next line,
    * so the script stops there until something else resumes it.
    */
   private void runCommand() {
      switch (commandCode) {
         // Ends script play and returns to map walking.
         case 3:
            sceneState = 2;
            break;
         case 4:
            sceneManager.setScreen(Integer.parseInt(commandArgs[0]), true, true);
            break;
         // Starts a fixed battle with the given id. The script line is not advanced here.
         case 5: {
            int battleId = Integer.parseInt(commandArgs[0]);
            battleScene = new BattleMenu(this, battleId, false);
            GameConfig.setMode(3);
            break;
         }
         // Sets the speaker name shown by drawDialogBox for the following dialogue lines.
         case 8:
            dialogTitle = commandArgs[0];
            loadNextScript();
            break;
         // Arguments are object id, stage, line and level. Level 0 writes the script stage and
         // line into that tile of the current map. Levels 1 and up edit the stored object list at
         // index level - 1: the first object with a matching index is updated, or a new one is
         // appended with type, layer and trigger 0.
         case 9: {
            int objectId = Integer.parseInt(commandArgs[0]);
            int stage = Integer.parseInt(commandArgs[1]);
            int line = Integer.parseInt(commandArgs[2]);
            int level = Integer.parseInt(commandArgs[3]);
            if (level == 0) {
               setTile(objectId, stage, line);
            } else {
               Vector<MapObject> objects = MapLoader.levelObjects[level - 1];
               // If that level has no list yet, nothing is stored and the script just moves on.
               if (objects != null) {
                  for (int i = 0; i < objects.size(); i++) {
                     MapObject object = objects.elementAt(i);
                     if (object.index == objectId) {
                        object.stage = stage;
                        object.line = line;
                        loadNextScript();
                        return;
                     }
                  }

                  objects.addElement(new MapObject(objectId, stage, line, 0, 0, 0));
               }
            }

            loadNextScript();
            break;
         }
         case 10: {
            int objectId = Integer.parseInt(commandArgs[0]);
            int value = Integer.parseInt(commandArgs[1]);
            int level = Integer.parseInt(commandArgs[2]);
            // Level 0 sets the type bits of the current map tile. Otherwise it sets the type
            // of a stored object, or adds a new object at 0,0 if none matches.
            if (level == 0) {
               mapData.tiles[objectId] = MapLoader.setTileType(mapData.tiles[objectId], value);
            } else {
               Vector<MapObject> objects = MapLoader.levelObjects[level - 1];
               if (objects != null) {
                  for (int i = 0; i < objects.size(); i++) {
                     MapObject object = objects.elementAt(i);
                     if (object.index == objectId) {
                        object.type = value;
                        loadNextScript();
                        return;
                     }
                  }

                  objects.addElement(new MapObject(objectId, 0, 0, value, 0, 0));
               }
            }

            loadNextScript();
            break;
         }
         // Picks the image slot and the sprite rectangle that drawDialogBox uses for the portrait.
         case 11:
            portraitIndex = Integer.parseInt(commandArgs[0]);
            spriteIndex = Integer.parseInt(commandArgs[1]);
            loadNextScript();
            break;
         case 12:
            Integer.parseInt(commandArgs[0]);
            loadNextScript();
            break;
         // Moves the player to the given position through setPosition, the same call loadGame
         // makes with a saved map tile index.
         case 13: {
            int position = Integer.parseInt(commandArgs[0]);
            player.setPosition(position);
            loadNextScript();
            break;
         }
         // Sets the layer and trigger bits of one map tile. A layer above 0 makes drawMap show a
         // bobbing marker on that tile.
         case 14: {
            int tileIndex = Integer.parseInt(commandArgs[0]);
            int layer = Integer.parseInt(commandArgs[1]);
            int trigger = Integer.parseInt(commandArgs[2]);
            mapData.tiles[tileIndex] = MapLoader.setTileLayer(mapData.tiles[tileIndex], layer);
            mapData.tiles[tileIndex] = MapLoader.setTileTrigger(mapData.tiles[tileIndex], trigger);
            loadNextScript();
            break;
         }
         // The companion is added before the next line loads, so recalcStats sees the new party.
         case 15:
            createKnight();
            loadNextScript();
            sceneManager.recalcStats();
            break;
         case 16:
            createRanger();
            loadNextScript();
            sceneManager.recalcStats();
            break;
         // Jumps to another stage and line of the current level. loadStage reloads the script and
         // keeps sceneState at 4.
         case 17:
            loadStage(Integer.parseInt(commandArgs[0]), Integer.parseInt(commandArgs[1]));
            break;
         // Asks the map to rebuild its objects, the same step saveGame runs before writing.
         case 18:
            mapData.buildObjects();
            loadNextScript();
      }
   }

   /**
    * Per-frame logic for scenes that need more than input handling.
    */
   private void updateState() {
      switch (sceneState) {
         case 2:
            // An encounter roll is made only when every check passes: player state 2, a free path,
            // updateMovement returning true, and canPlayerMove allowing it.
            if (player.getState() == 2 && player.isPathFree() && player.updateMovement() && canPlayerMove()) {
               // random encounter on a roll of 19 or 77 out of 100
               int roll = (random.nextInt() >>> 1) % 100;
               if (roll == 19 || roll == 77) {
                  // The battle uses the current level number as its id, and the final argument
                  // marks it as a random encounter, unlike the scripted battle in command 5.
                  battleScene = new BattleMenu(this, MapLoader.currentLevel, true);
                  GameConfig.setMode(3);
               }
            }
            break;
         case 4:
            runCommand();
            break;
         case 5:
            // A menu screen has asked for a script stage. It runs once, and the request is cleared
            // so it does not start again next frame.
            if (sceneManager.pendingStage >= 0) {
               loadStage(sceneManager.pendingStage, sceneManager.pendingLine);
               sceneManager.setPendingStage(-1, -1);
            }
            break;
         case 6:
            // When the battle reports finished, it is released and play returns to map walking,
            // unless the scene has already been switched to script play.
            if (battleScene != null && battleScene.finished) {
               battleScene.release();
               battleScene = null;
               if (sceneState != 4) {
                  sceneState = 2;
               }
            }
            break;
         // Set by render after it draws the night overlay, so a new game starts only after that
         // screen has been shown once.
         case 8:
            if (overlayShown) {
               startNewGame();
            }
      }
   }

   /**
    * Only gates random encounters. On level 0, the rectangle from (0, 274) to (260, 500) returns
    * false, so no encounters happen there. Case 0 falls through to true outside the rectangle, and
    * every other level returns true.
    */
   private boolean canPlayerMove() {
      int playerX = player.x;
      int playerY = player.y;
      switch (MapLoader.currentLevel) {
         case 0:
            if (isInside(playerX, playerY, 0, 274, 260, 500)) {
               return false;
            }
         default:
            return true;
      }
   }

   /**
    * Strict comparisons: a point exactly on an edge counts as outside.
    */
   private static boolean isInside(int x, int y, int left, int top, int right, int bottom) {
      if (x > left && x < right && y > top && y < bottom) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Moves the camera by dx and dy and keeps it inside the map. An axis step that would leave the
    * map is undone whole rather than clamped to the edge. Example: a map 20 tiles wide and a
    * screen 176 wide give a maximum x of 144; from 140, dx = 8 gives 148, so cameraX stays 140 and
    * scrollDX becomes 0.
    */
   public static void scrollCamera(int dx, int dy) {
      int oldX = cameraX;
      int oldY = cameraY;
      cameraX += dx;
      cameraY += dy;
      if (cameraX < 0 || cameraX > 16 * MapLoader.levelWidth - GameConfig.screenWidth) {
         cameraX -= dx;
      }

      if (cameraY < 0 || cameraY > 16 * MapLoader.levelHeight - GameConfig.screenHeight) {
         cameraY -= dy;
      }

      // Recorded after the bounds check, so drawMap shifts by the distance actually moved.
      scrollDX = cameraX - oldX;
      scrollDY = cameraY - oldY;
   }

   /**
    * Draws the current scene, then the pop-up message on top. Scene 4 draws through
    * drawDialogScene, which shows only dialogue lines.
    */
   public final void render(Graphics g) {
      switch (sceneState) {
         case 1:
            drawTitle(g);
            break;
         case 2:
            drawMap(g);
            break;
         case 3:
            drawMenu(g, GameConfig.helpText);
            break;
         case 4:
            drawDialogScene(g);
            break;
         case 5:
            sceneManager.drawScreen(g);
            break;
         case 6:
            if (battleScene != null) {
               battleScene.paint(g);
            }
            break;
         case 7:
            drawMenu(g, GameConfig.endingText);
            break;
         case 8:
            // After a key in scene 8, the night text replaces the intro pages. Setting
            // overlayShown lets updateState start the new game on the next frame, and the early
            // return skips drawMessage for this frame.
            if (overlayDrawn) {
               g.setColor(0);
               g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
               g.setColor(-1);
               GameConfig.drawText(g, "夜幕低垂。。。", GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, 17, 0, -1);
               overlayShown = true;
               return;
            } else {
               drawMenu(g, GameConfig.introText);
            }
            break;
         case 9:
            drawMenu(g, GameConfig.aboutText);
      }

      drawMessage(g);
   }

   public final void drawMenu(Graphics g, String[][] pages) {
      GameMenu.drawFrame(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      g.setColor(-1);

      for (int i = 0; i < pages[menuIndex].length; i++) {
         GameConfig.drawText(g, pages[menuIndex][i], 11, 10 + 14 * i, 20, 0, -1);
      }

      if (menuIndex + 1 < pages.length) {
         GameConfig.drawSprite(g, GameConfig.spriteImages[2], GameConfig.screenWidth - 18, GameConfig.screenHeight - 15 + GameConfig.tick % 2, 0, 0, 14, 15, 2, 90);
      }
   }

   /**
    * Title sequence driven by tick: two phases of the first image, one of the second image, one of
    * the third image with a blinking prompt, then the third image alone from tick 80. The prompt
    * shows while tick % 4 is 0 or 1, so it blinks two ticks on and two off.
    */
   private static void drawTitle(Graphics g) {
      g.setColor(-1);
      g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      if (GameConfig.tick < 20) {
         g.drawImage(GameConfig.spriteImages[1], GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 3);
         if (GameConfig.tick % 4 < 2) {
            GameConfig.drawText(g, "按任意键继续", GameConfig.screenWidth / 2, 110, 17, 0, 16777215);
         }
      } else if (GameConfig.tick < 40) {
         g.drawImage(GameConfig.spriteImages[1], GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, 3);
         if (GameConfig.tick % 4 < 2) {
            GameConfig.drawText(g, "按任意键继续", GameConfig.screenWidth / 2, 110, 17, 0, 16777215);
         }
      } else if (GameConfig.tick < 60) {
         g.drawImage(GameConfig.spriteImages[2], GameConfig.screenWidth >> 1, (GameConfig.screenHeight >> 1) - 20, 17);
         if (GameConfig.tick % 4 < 2) {
            GameConfig.drawText(g, "按任意键继续", GameConfig.screenWidth / 2, 110, 17, 0, 16777215);
         }
      } else if (GameConfig.tick < 80) {
         g.drawImage(GameConfig.spriteImages[3], 0, 0, 20);
         if (GameConfig.tick % 4 < 2) {
            GameConfig.drawText(g, "按任意键继续", GameConfig.screenWidth / 2, 110, 17, 0, 16777215);
         }
      } else {
         g.drawImage(GameConfig.spriteImages[3], 0, 0, 20);
      }
   }

   /**
    * Draws the map in layers: ground tiles from the cached offscreenImage, then objects and
    * trigger markers straight onto g, then the player on top.
    */
   public final void drawMap(Graphics g) {
      boolean specialTile = false;
      // Start is rounded down and end rounded up, so partly visible tiles are included. Example:
      // cameraX 20 on a screen 176 wide gives columns 1 to 12, which cover pixels 16 to 207.
      int startCol = cameraX / 16;
      int endCol = (cameraX + GameConfig.screenWidth + 16 - 1) / 16;
      int startRow = cameraY / 16;
      int endRow = (cameraY + GameConfig.screenHeight + 16 - 1) / 16;
      int srcX;
      int row;
      int col;
      int tile;
      int drawX;
      int drawY;
      if (mapDirty) {
         // redraw the whole visible ground layer
         for (row = startRow; row < endRow; row++) {
            for (col = startCol; col < endCol; col++) {
               tile = MapLoader.getTileIndex(mapData.tiles[row * MapLoader.levelWidth + col]);
               // Night tiles sit 29 entries further along the same GameConfig sprite tables.
               if (nightMode) {
                  tile += 29;
               }

               // Day tiles 2, 9 and 10 set the extra drawTile flag. They fall through into the
               // shared drawing code, and the flag is cleared after each tile.
               switch (tile) {
                  case 2:
                  case 9:
                  case 10:
                     specialTile = true;
                  default:
                     drawX = col * 16 - cameraX;
                     drawY = row * 16 - cameraY;
                     srcX = GameConfig.spriteSrcX[tile];
                     int srcY = GameConfig.spriteSrcY[tile];
                     int srcW = GameConfig.spriteSrcW[tile];
                     int srcH = GameConfig.spriteSrcH[tile];
                     GameConfig.drawTile(offscreenGraphics, GameConfig.spriteImages[3], drawX, drawY, srcX, srcY, srcW, srcH, 20, specialTile);
                     specialTile = false;
               }
            }
         }

         mapDirty = false;
      } else {
         // shift the cached ground layer by the scroll delta and redraw only the exposed edge
         Image shifted = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
         // The old image is copied shifted against the scroll direction, so content that was
         // already drawn keeps its screen position relative to the map.
         shifted.getGraphics().drawImage(offscreenImage, -scrollDX, -scrollDY, 20);
         offscreenImage = null;
         offscreenImage = shifted;
         offscreenGraphics = offscreenImage.getGraphics();
         offscreenGraphics.drawImage(offscreenImage, 0, 0, 20);
         // Only the first nonzero delta, checked in this order, gets its edge repainted. Two
         // columns or rows are redrawn so that a partly visible edge tile is painted whole.
         if (scrollDX < 0) {
            for (row = startRow; row < endRow; row++) {
               for (col = startCol; col < startCol + 2; col++) {
                  tile = MapLoader.getTileIndex(mapData.tiles[row * MapLoader.levelWidth + col]);
                  if (nightMode) {
                     tile += 29;
                  }

                  switch (tile) {
                     case 2:
                     case 9:
                     case 10:
                        specialTile = true;
                     default:
                        drawX = col * 16 - cameraX;
                        drawY = row * 16 - cameraY;
                        srcX = GameConfig.spriteSrcX[tile];
                        int srcY = GameConfig.spriteSrcY[tile];
                        int srcW = GameConfig.spriteSrcW[tile];
                        int srcH = GameConfig.spriteSrcH[tile];
                        GameConfig.drawTile(offscreenGraphics, GameConfig.spriteImages[3], drawX, drawY, srcX, srcY, srcW, srcH, 20, specialTile);
                        specialTile = false;
                  }
               }
            }
         } else if (scrollDX > 0) {
            for (row = startRow; row < endRow; row++) {
               for (col = endCol - 2; col < endCol; col++) {
                  tile = MapLoader.getTileIndex(mapData.tiles[row * MapLoader.levelWidth + col]);
                  if (nightMode) {
                     tile += 29;
                  }

                  switch (tile) {
                     case 2:
                     case 9:
                     case 10:
                        specialTile = true;
                     default:
                        drawX = col * 16 - cameraX;
                        drawY = row * 16 - cameraY;
                        srcX = GameConfig.spriteSrcX[tile];
                        int srcY = GameConfig.spriteSrcY[tile];
                        int srcW = GameConfig.spriteSrcW[tile];
                        int srcH = GameConfig.spriteSrcH[tile];
                        GameConfig.drawTile(offscreenGraphics, GameConfig.spriteImages[3], drawX, drawY, srcX, srcY, srcW, srcH, 20, specialTile);
                        specialTile = false;
                  }
               }
            }
         } else if (scrollDY < 0) {
            // For vertical scrolls the loop variables swap roles: row walks the columns and col
            // walks the rows, which is why the tile index and draw position use them reversed.
            for (row = startCol; row < endCol; row++) {
               for (col = startRow; col < startRow + 2; col++) {
                  tile = MapLoader.getTileIndex(mapData.tiles[col * MapLoader.levelWidth + row]);
                  if (nightMode) {
                     tile += 29;
                  }

                  switch (tile) {
                     case 2:
                     case 9:
                     case 10:
                        specialTile = true;
                     default:
                        drawX = row * 16 - cameraX;
                        drawY = col * 16 - cameraY;
                        srcX = GameConfig.spriteSrcX[tile];
                        int srcY = GameConfig.spriteSrcY[tile];
                        int srcW = GameConfig.spriteSrcW[tile];
                        int srcH = GameConfig.spriteSrcH[tile];
                        GameConfig.drawTile(offscreenGraphics, GameConfig.spriteImages[3], drawX, drawY, srcX, srcY, srcW, srcH, 20, specialTile);
                        specialTile = false;
                  }
               }
            }
         } else if (scrollDY > 0) {
            for (row = startCol; row < endCol; row++) {
               for (col = endRow - 2; col < endRow; col++) {
                  tile = MapLoader.getTileIndex(mapData.tiles[col * MapLoader.levelWidth + row]);
                  if (nightMode) {
                     tile += 29;
                  }

                  switch (tile) {
                     case 2:
                     case 9:
                     case 10:
                        specialTile = true;
                     default:
                        drawX = row * 16 - cameraX;
                        drawY = col * 16 - cameraY;
                        srcX = GameConfig.spriteSrcX[tile];
                        int srcY = GameConfig.spriteSrcY[tile];
                        int srcW = GameConfig.spriteSrcW[tile];
                        int srcH = GameConfig.spriteSrcH[tile];
                        GameConfig.drawTile(offscreenGraphics, GameConfig.spriteImages[3], drawX, drawY, srcX, srcY, srcW, srcH, 20, specialTile);
                        specialTile = false;
                  }
               }
            }
         }

         // The delta has now been applied, so it is cleared; a frame without a scroll will shift
         // by zero.
         scrollDX = 0;
         scrollDY = 0;
      }

      g.drawImage(offscreenImage, 0, 0, 20);

      // object layer and trigger markers
      for (row = startRow; row < endRow; row++) {
         for (col = startCol; col < endCol; col++) {
            int imageIndex = 3;
            int rawTile = mapData.tiles[row * MapLoader.levelWidth + col];
            int objectType = MapLoader.getTileType(rawTile);
            // Object sprites are centred on the tile and stand on its bottom edge. Example: a
            // sprite 20 wide and 30 high at column 2, row 3 with the camera at 0 is drawn at x 32
            // + 8 - 10 = 30 and y 48 + 16 - 30 = 34.
            int objectX = col * 16 - cameraX + 8 - (GameConfig.spriteSrcW[objectType] >> 1);
            int objectY = row * 16 - cameraY + 16 - GameConfig.spriteSrcH[objectType];
            if (nightMode) {
               // Night objects use index type + 29. Some types get a fixed pixel nudge, and some
               // set the drawTile flag.
               if (objectType > 0) {
                  int nightType = objectType + 29;
                  int nightX = col * 16 - cameraX + 8 - (GameConfig.spriteSrcW[nightType] >> 1);
                  int nightY = row * 16 - cameraY + 16 - GameConfig.spriteSrcH[nightType];
                  switch (nightType) {
                     case 33:
                     case 49:
                     case 51:
                     case 54:
                        nightX -= 5;
                        break;
                     case 35:
                        nightY -= 10;
                        break;
                     case 47:
                        specialTile = true;
                        nightX += 7;
                        break;
                     case 48:
                     case 50:
                        specialTile = true;
                        break;
                     case 52:
                     case 53:
                     case 55:
                        specialTile = true;
                        nightX += 5;
                  }

                  GameConfig.drawTile(g, GameConfig.spriteImages[3], nightX, nightY, GameConfig.spriteSrcX[nightType], GameConfig.spriteSrcY[nightType], GameConfig.spriteSrcW[nightType], GameConfig.spriteSrcH[nightType], 20, specialTile);
                  specialTile = false;
               }
            } else if (objectType > 0) {
               // Day object types 25 to 28 come from image slot 4; all others come from slot 3.
               switch (objectType) {
                  case 25:
                  case 26:
                  case 27:
                  case 28:
                     imageIndex = 4;
               }

               GameConfig.drawTile(g, GameConfig.spriteImages[imageIndex], objectX, objectY, GameConfig.spriteSrcX[objectType], GameConfig.spriteSrcY[objectType], GameConfig.spriteSrcW[objectType], GameConfig.spriteSrcH[objectType], 20, false);
               specialTile = false;
            }

            // A tile with a nonzero layer gets the same bobbing arrow sprite that drawMenu uses,
            // offset by tick % 2.
            if (MapLoader.getTileLayer(rawTile) > 0) {
               GameConfig.drawSprite(g, GameConfig.spriteImages[2], col * 16 - cameraX, row * 16 - cameraY + GameConfig.tick % 2, 0, 0, 14, 15, 2, 90);
            }
         }
      }

      player.draw(g);
   }

   /**
    * Draws only while the current command is dialogue (code 2); for any other code this scene
    * draws nothing.
    */
   private void drawDialogScene(Graphics g) {
      if (commandCode == 2) {
         drawMap(g);
         drawDialogBox(g);
      }
   }

   /**
    * Starts script play at a given stage and line of the current level. The script path comes from
    * scriptIndexByChapter, and loadScript parses that line at once, so runCommand can execute it
    * next frame.
    */
   public final void loadStage(int stage, int line) {
      stageIndex = stage;
      scriptLine = line;
      int scriptIndex = scriptIndexByChapter[MapLoader.currentLevel][stage];
      loadScript(scriptPaths[scriptIndex]);
      sceneState = 4;
   }

   /**
    * Stores a script stage and line in one map tile through the MapLoader bit setters. The tile
    * keeps its other bits.
    */
   private void setTile(int tileIndex, int stage, int line) {
      mapData.tiles[tileIndex] = MapLoader.setTileStage(mapData.tiles[tileIndex], stage);
      mapData.tiles[tileIndex] = MapLoader.setTileLine(mapData.tiles[tileIndex], line);
   }

   /**
    * Handles only the event at the head of the queue, so at most one event is used per frame. Type
    * 1 goes to the scene key handler and type 2 to the player.
    */
   private void processInputEvents() {
      if (eventHead != eventTail) {
         if (eventTypes[eventHead] == 1) {
            handleKey(eventArgs[eventHead]);
            popEvent(true);
            return;
         }

         if (eventTypes[eventHead] == 2) {
            sendPlayerKey(eventArgs[eventHead]);
            popEvent(true);
         }
      }
   }

   /**
    * Routes a key by scene. On the title, a key jumps tick to the next phase boundary, 20, 40 or
    * 60; from tick 60 on it opens menu screen 0.
    */
   private void handleKey(int key) {
      switch (sceneState) {
         case 1:
            if (GameConfig.tick < 20) {
               GameConfig.tick = 20;
            } else if (GameConfig.tick < 40) {
               GameConfig.tick = 40;
            } else if (GameConfig.tick < 60) {
               GameConfig.tick = 60;
            } else {
               sceneManager.setScreen(0, true, true);
            }
            break;
         case 2:
            handleKeyAction(key);
            break;
         // Help pages: key 7 returns to menu screen 0. Key 2 steps from page 0 to 1 and wraps back
         // to 0, and key 1 steps back without going below 0. helpText needs at least two pages for
         // this.
         case 3:
            if (key == 7) {
               menuIndex = 0;
               GameConfig.setMode(0);
               sceneManager.setScreen(0, true, true);
               return;
            }

            if (key == 2) {
               if (menuIndex < 1) {
                  menuIndex++;
               } else {
                  menuIndex = 0;
               }
               break;
            }

            if (key == 1) {
               if (menuIndex == 0) {
                  menuIndex = 0;
               } else {
                  menuIndex--;
               }
            }
            break;
         case 4:
            handleOkKey(key);
            break;
         case 5:
            sceneManager.handleKey(key);
            break;
         case 6:
            if (battleScene != null) {
               battleScene.onKey(key);
            }
            break;
         // Ending: key 7 loads level 1, puts the player at the origin, forces a full map redraw
         // and returns to menu screen 0.
         case 7:
            if (key == 7) {
               mapData.loadLevel(1);
               GameConfig.setMode(0);
               player.x = 0;
               player.y = 0;
               mapDirty = true;
               sceneManager.setScreen(0, true, true);
            }
            break;
         // Any key on the intro pages arms the night overlay that render draws next.
         case 8:
            overlayDrawn = true;
            break;
         case 9:
            if (key == 7) {
               menuIndex = 0;
               GameConfig.setMode(0);
               sceneManager.setScreen(0, true, true);
               return;
            }

            // About pages work like help pages, except that key 2 stops at page 1 instead of
            // wrapping.
            if (key == 2) {
               if (menuIndex < 1) {
                  menuIndex++;
               } else {
                  menuIndex = 1;
               }
               break;
            }

            if (key == 1) {
               if (menuIndex == 0) {
                  menuIndex = 0;
               } else {
                  menuIndex--;
               }
            }
      }
   }

   /**
    * While walking, key 6 opens menu screen 1; every other key goes to the player.
    */
   private void handleKeyAction(int key) {
      switch (key) {
         case 6:
            sceneManager.setScreen(1, true, true);
            break;
         default:
            player.interact(key);
      }
   }

   /**
    * The key value is not used; any key advances a dialogue line.
    */
   private void handleOkKey(int key) {
      advanceScript();
   }

   /**
    * Player keys are ignored until a player exists.
    */
   private static void sendPlayerKey(int key) {
      if (player != null) {
         player.resetState(key);
      }
   }

   /**
    * Writes the whole game state as one RecordStore record, in the exact order loadGame reads it.
    * Returns false if any step throws.
    */
   public final boolean saveGame() {
      mapData.buildObjects();

      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         out.writeInt(MapLoader.currentLevel);
         out.writeInt(player.gold);
         // Map tile under the player: column (x + 8) / 16 and row (y + 19) / 16. Example: x 40, y
         // 45 gives column 3, row 4, so the tile is 4 * levelWidth + 3.
         out.writeInt((player.y + 19) / 16 * MapLoader.levelWidth + (player.x + 8) / 16);
         out.writeInt(player.x);
         out.writeInt(player.y);
         out.writeInt(partySize);

         int i;
         int j;
         // For each party member: hp, then five inventory slots, each written as its index with
         // name and slot bits, or as -1 when empty.
         for (i = 0; i < partySize; i++) {
            out.writeInt(party[i].hp);

            for (j = 0; j < 5; j++) {
               if (party[i].inventory[j] != null) {
                  out.writeInt(j);
                  out.writeUTF(party[i].inventory[j].name);
                  out.writeLong(party[i].inventory[j].slots);
               } else {
                  out.writeInt(-1);
               }
            }
         }

         out.writeInt(itemBag.items.size());

         for (i = 0; i < itemBag.items.size(); i++) {
            out.writeUTF(((Item)itemBag.items.elementAt(i)).name);
            out.writeLong(((Item)itemBag.items.elementAt(i)).slots);
         }

         for (i = 0; i < itemBag.itemCounts.length; i++) {
            out.writeInt(itemBag.itemCounts[i]);
         }

         out.writeInt(sceneManager.rescueTargetId);
         out.writeInt(sceneManager.scrollStep);
         out.writeInt(sceneManager.rescueKills);
         out.writeInt(sceneManager.highestEnemyId);

         // For each level, the object count followed by six ints per object, or -1 when that level
         // has no list.
         for (i = 0; i < MapLoader.levelObjects.length; i++) {
            if (MapLoader.levelObjects[i] != null) {
               out.writeInt(MapLoader.levelObjects[i].size());

               for (j = 0; j < MapLoader.levelObjects[i].size(); j++) {
                  MapObject object = (MapObject)MapLoader.levelObjects[i].elementAt(j);
                  out.writeInt(object.index);
                  out.writeInt(object.stage);
                  out.writeInt(object.line);
                  out.writeInt(object.type);
                  out.writeInt(object.layer);
                  out.writeInt(object.trigger);
               }
            } else {
               out.writeInt(-1);
            }
         }

         byte[] data = buffer.toByteArray();
         // Opening with create first makes sure the store exists, so the delete cannot fail for a
         // missing store. The new store's single record then gets id 1, which loadGame reads.
         RecordStore.openRecordStore("zf", true).closeRecordStore();
         RecordStore.deleteRecordStore("zf");
         RecordStore store = RecordStore.openRecordStore("zf", true);
         store.addRecord(data, 0, data.length);
         buffer.close();
         out.close();
         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Reads the record written by saveGame back into the live game. If the store or record cannot
    * be opened, nothing changes and false is returned. A failure later in the read returns false
    * with the state partly restored.
    */
   public final boolean loadGame() {
      RecordStore store;
      byte[] record;
      try {
         store = RecordStore.openRecordStore("zf", false);
         record = store.getRecord(1);
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }

      try {
         ByteArrayInputStream buffer = new ByteArrayInputStream(record);
         DataInputStream in = new DataInputStream(buffer);
         // The level must load before the position and objects are applied on top of it.
         MapLoader.currentLevel = in.readInt();
         mapData.loadLevel(MapLoader.currentLevel);
         player.gold = in.readInt();
         // The saved tile index is applied first; the exact pixel coordinates read next then
         // replace the coarse position.
         player.setPosition(in.readInt());
         player.x = in.readInt();
         player.y = in.readInt();
         // The party is rebuilt from the player alone; the saved size decides which companions are
         // recreated.
         int savedPartySize = in.readInt();
         party[0] = null;
         party[0] = player;
         partySize = 1;
         // The ranger must be created before the knight, because createKnight builds from ranger.
         // These calls also raise partySize, which the loop below relies on.
         if (savedPartySize > 1) {
            createRanger();
         }

         if (savedPartySize > 2) {
            createKnight();
         }

         int i;
         int j;
         int value;
         for (i = 0; i < partySize; i++) {
            party[i].hp = in.readInt();

            for (j = 0; j < 5; j++) {
               party[i].inventory[j] = null;
               // A negative index marks an empty slot, which has no name or bits in the data.
               if ((value = in.readInt()) >= 0) {
                  party[i].inventory[j] = new Item(in.readUTF());
                  party[i].inventory[j].slots = in.readLong();
               }
            }
         }

         i = in.readInt();
         // The bag is emptied first, so saved items are not added to whatever was already in it.
         itemBag.items.removeAllElements();

         for (j = 0; j < i; j++) {
            Item item = new Item(in.readUTF());
            item.slots = in.readLong();
            itemBag.addItem(item, false);
         }

         for (j = 0; j < itemBag.itemCounts.length; j++) {
            itemBag.itemCounts[j] = in.readInt();
         }

         sceneManager.rescueTargetId = in.readInt();
         sceneManager.scrollStep = in.readInt();
         sceneManager.rescueKills = in.readInt();
         sceneManager.highestEnemyId = in.readInt();

         for (j = 0; j < MapLoader.levelObjects.length; j++) {
            // A stored -1 leaves that level's current object list as it is. Any other count
            // replaces the list with a fresh one filled from the data.
            if ((value = in.readInt()) >= 0) {
               MapLoader.levelObjects[j] = null;
               MapLoader.levelObjects[j] = new Vector(9, 2);

               for (int k = 0; k < value; k++) {
                  MapLoader.levelObjects[j].addElement(new MapObject(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt()));
               }
            }
         }

         // Saved object changes for the current level are applied to the player.
         player.applyChanges(MapLoader.levelObjects[MapLoader.currentLevel]);
         in.close();
         buffer.close();
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }

      sceneManager.recalcStats();
      // The display mode follows the current nightMode value. The flag itself is not part of the
      // saved data.
      if (nightMode) {
         GameConfig.setMode(3);
      } else {
         GameConfig.setMode(1);
      }

      sceneState = 2;
      mapDirty = true;
      return true;
   }

   /**
    * Adds an event at the tail. When the buffer fills, head is pushed forward, so the oldest event
    * is dropped. Example with 10 slots: head 0, tail 9; a push wraps tail to 0, head moves to 1,
    * and at most nine events wait.
    */
   public static void pushEvent(int type, int arg) {
      eventTypes[eventTail] = type;
      eventArgs[eventTail] = arg;
      eventTail++;
      if (eventTail > eventTypes.length - 1) {
         eventTail = 0;
      }

      if (eventTail == eventHead) {
         eventHead++;
         if (eventHead > eventTypes.length - 1) {
            eventHead = 0;
         }
      }
   }

   /**
    * Clears the type at head so the event cannot be handled twice. Head only advances when advance
    * is true and the slot held an event.
    */
   private static void popEvent(boolean advance) {
      if (eventTypes[eventHead] != 0) {
         eventTypes[eventHead] = 0;
         if (advance) {
            eventHead++;
            if (eventHead > eventTypes.length - 1) {
               eventHead = 0;
            }
         }
      }
   }

   /**
    * Puts a message in the first free slot after messageHead, wrapping around. With all six slots
    * full, the message is dropped.
    */
   public static void pushMessage(String message) {
      int slot = messageHead;

      for (int i = 0; i < messageQueue.length; i++) {
         slot++;
         if (slot >= messageQueue.length) {
            slot = 0;
         }

         if (messageQueue[slot] == null) {
            messageQueue[slot] = message;
            return;
         }
      }
   }

   /**
    * Shows the head message for 8 ticks, centred in a frame near the top. After that its slot is
    * cleared and head moves on. The timer restarts only when the next slot holds a message, so
    * empty slots are skipped one per frame until a message is found.
    */
   private static void drawMessage(Graphics g) {
      if (messageTimer + 8 > GameConfig.tick) {
         if (messageQueue[messageHead] != null) {
            int width = GameConfig.font.stringWidth(messageQueue[messageHead]);
            GameMenu.drawFrame(g, (GameConfig.screenWidth >> 1) - (width >> 1) - 11, 12, width + 28, 32);
            g.setColor(16777215);
            GameConfig.drawText(g, messageQueue[messageHead], (GameConfig.screenWidth >> 1) + 3, 22, 17, 0, -1);
         }
      } else {
         messageQueue[messageHead] = null;
         messageHead++;
         if (messageHead >= messageQueue.length) {
            messageHead = 0;
         }

         if (messageQueue[messageHead] != null) {
            messageTimer = GameConfig.tick;
         }
      }
   }

   // reads line number scriptLine of a UTF-16BE script resource and parses it as a command
   private void loadScript(final String path) {
      // Holds one line of at most 60 bytes, 30 UTF-16 characters including the line end. A longer
      // line gets split and counted as more than one line.
      byte[] line = new byte[60];
      InputStream resource = this.getClass().getResourceAsStream(path);
      DataInputStream in = new DataInputStream(resource);

      try {
         // Skips the two-byte byte order mark at the start of the resource.
         in.skip(2L);
         int lineNumber = 0;

         while (true) {
            // A line ends at a 0x00 byte followed by 0x0A, the big-endian newline. Bytes after it
            // in the buffer are left over from earlier lines, and parseCommand ignores them
            // because it stops at the carriage return.
            for (int i = 0; i < line.length; i++) {
               line[i] = in.readByte();
               if (line[i] == 10 && line[i - 1] == 0) {
                  break;
               }
            }

            // Each call reads from the top of the file and counts lines until scriptLine is
            // reached, then parses that line and closes the stream.
            if (lineNumber == scriptLine) {
               char[] chars = new char[line.length / 2];

               for (int i = 0; i < line.length / 2; i++) {
                  // Combines each high and low byte pair into one char; masking the low byte with
                  // 255 keeps its sign from spreading into the high bits.
                  chars[i] = (char)(line[2 * i] << 8 | line[2 * i + 1] & 255);
               }

               parseCommand(chars);
               resource.close();
               return;
            }

            lineNumber++;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // splits a space separated line ending in '\r' into a command code and its arguments
   private static void parseCommand(char[] chars) {
      // The first part becomes the command code and the rest become commandArgs. Example: "2 hello
      // there" followed by a carriage return gives code 2 and arguments "hello" and "there".
      int start = 0;
      int spaces = 0;
      int count = 0;

      int i;
      // Counts spaces only up to the carriage return, so the parts array has room for exactly the
      // fields on this line.
      for (i = 0; i < chars.length; i++) {
         if (chars[i] == ' ') {
            spaces++;
         } else if (chars[i] == '\r') {
            break;
         }
      }

      String[] parts = new String[spaces + 1];

      for (i = 0; i < chars.length; i++) {
         if (chars[i] == ' ') {
            parts[count++] = new String(chars, start, i - start);
            start = i + 1;
         } else if (chars[i] == '\r') {
            parts[count] = new String(chars, start, i - start);
            break;
         }
      }

      commandCode = Integer.parseInt(parts[0]);
      commandArgs = null;
      commandArgs = new String[parts.length - 1];

      for (int j = 1; j < parts.length; j++) {
         commandArgs[j - 1] = parts[j];
      }
   }

   /**
    * Only dialogue lines wait for a key; for other codes the key does nothing here.
    */
   private void advanceScript() {
      if (commandCode == 2) {
         loadNextScript();
      }
   }

   /**
    * Reads the next line of the same stage file. The file is found again from currentLevel and
    * stageIndex, so both must not change in the middle of a script.
    */
   private void loadNextScript() {
      scriptLine++;
      int scriptIndex = scriptIndexByChapter[MapLoader.currentLevel][stageIndex];
      loadScript(scriptPaths[scriptIndex]);
   }

   /**
    * Dialogue box: a frame 60 pixels high at y 68, the portrait chosen by command 11, the speaker
    * name from command 8, and each argument of the current line on its own row, 12 pixels apart
    * from y 96.
    */
   private void drawDialogBox(Graphics g) {
      GameMenu.drawFrame(g, 0, 68, GameConfig.screenWidth, 60);
      GameConfig.drawSprite(g, GameConfig.spriteImages[portraitIndex], 12, 149, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex], GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
      GameConfig.drawText(g, dialogTitle, 10, 78, 20, 0, -1);

      for (int i = 0; i < commandArgs.length; i++) {
         if (commandArgs[i] != null) {
            GameConfig.drawText(g, commandArgs[i], 9, 96 + 12 * i, 20, 0, -1);
         }
      }
   }

   // draws digits and '/' from the number strip image
   public static void drawNumber(Graphics g, String text, int x, int y) {
      // Draws each character 9 pixels to the right of the previous one. A digit d is taken from
      // source x d * 9 of the strip, and '/' from source x 90.
      char[] chars = text.toCharArray();

      // Each pass draws the characters that match one digit, so after ten passes every digit in
      // the text is drawn. Other characters leave a blank 9-pixel gap.
      for (int digit = 0; digit < 10; digit++) {
         for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '/') {
               GameConfig.drawSprite(g, GameConfig.spriteImages[5], x + 9 * i, y, 90, 0, 9, 11, 0, 0);
            } else if (digit + 48 == chars[i]) {
               GameConfig.drawSprite(g, GameConfig.spriteImages[5], x + 9 * i, y, digit * 9, 0, 9, 11, 0, 0);
            }
         }
      }
   }
}
