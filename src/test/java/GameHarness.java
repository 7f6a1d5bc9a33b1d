/*
 * Gives every test class one real running game, started in a fresh home directory before its
 * tests, plus helpers that push key events and wait on the frame counter rather than on wall time.
 * Each helper returns once the game has settled into the expected state or a frame or time limit
 * has passed, so a failing test ends in a wrong assertion rather than a hang. Helpers such as
 * talkTo, takePortal and descendTo place the player by tile index and rely on the level layouts of
 * the real game.
 */
import org.junit.BeforeClass;

/**
 * Starts the real CGameApp in MicroEmulator's headless mode in this JVM and drives it through
 * the key events that GameConfig pushes (GameThread.pushEvent), one test class per JVM.
 */
public abstract class GameHarness {
   /**
    * These codes match what GameConfig.toEvent produces, so pushed events look exactly like real
    * keys.
    */
   static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, SOFT_LEFT = 6, SOFT_RIGHT = 7, STAR = 12, FIRE = 18;
   static GameThread game;

   @BeforeClass
   public static void startMidlet() throws Exception {
      // file record stores under a fresh home, so that a save outlives a restart of the MIDlet
      System.setProperty("user.home", java.nio.file.Files.createTempDirectory("home").toString());
      launch();
   }

   /** Starts CGameApp in the headless emulator and waits for its first frames. */
   static void launch() throws Exception {
      // Clearing the static instance and noting frameCounter let the wait below see a new MIDlet
      // rather than an earlier one.
      CGameApp.m_GameApp = null;
      GameConfig.tick = 0;
      int start = GameConfig.frameCounter;
      org.microemu.app.Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "CGameApp"});
      long end = System.currentTimeMillis() + 20000;
      // Waits up to 20 seconds for the MIDlet, its canvas and two painted frames; if any of these
      // never appears, the last line throws NullPointerException.
      while ((CGameApp.m_GameApp == null || CGameApp.m_GameApp.m_ui == null || GameConfig.frameCounter < start + 2) && System.currentTimeMillis() < end) {
         Thread.sleep(50);
      }
      game = CGameApp.m_GameApp.m_ui.engine;
   }

   /** Waits until the game has run n more frames. */
   static void frames(int n) throws InterruptedException {
      int end = GameConfig.frameCounter + n;
      // The limit of one second a frame plus five seconds lets a stalled game fail its assertions
      // instead of blocking the test forever.
      long limit = System.currentTimeMillis() + 1000L * n + 5000;
      while (GameConfig.frameCounter < end && System.currentTimeMillis() < limit) {
         Thread.sleep(10);
      }
   }

   /** Lets a script run its commands until it waits on a dialog line or hands the game on. */
   static void untilDialog() throws InterruptedException {
      // commandCode 2 is the state of a script waiting on a dialog line; the loop stops there, or
      // once sceneState leaves 4, or after 60 frames.
      for (int i = 0; i < 60 && GameThread.sceneState == 4 && GameThread.commandCode != 2; i++) {
         frames(1);
      }
   }

   /** Presses and releases one key, as the canvas does, and lets the game handle both events. */
   static void press(int key) throws InterruptedException {
      GameThread.pushEvent(1, key);
      // The frame between press and release lets the game handle the press on its own, and the two
      // frames after let the release and its effects settle.
      frames(1);
      GameThread.pushEvent(2, key);
      frames(2);
   }

   static void press(int key, int times) throws InterruptedException {
      for (int i = 0; i < times; i++) {
         press(key);
      }
   }

   /** Holds a direction key for n frames (4 pixels a frame while the path is free). */
   static void hold(int key, int n) throws InterruptedException {
      GameThread.pushEvent(1, key);
      frames(n);
      GameThread.pushEvent(2, key);
      frames(2);
   }

   /** The messages waiting in GameThread's queue, the one on screen first. */
   static java.util.List<String> messages() throws Exception {
      java.lang.reflect.Field queue = GameThread.class.getDeclaredField("messageQueue");
      java.lang.reflect.Field head = GameThread.class.getDeclaredField("messageHead");
      queue.setAccessible(true);
      head.setAccessible(true);
      // Reads the private ring buffer by reflection, starting at messageHead and wrapping with the
      // modulo; empty slots are null and skipped, so a queue of four with head 3 is read in slot
      // order 3, 0, 1, 2.
      String[] q = (String[]) queue.get(null);
      java.util.List<String> list = new java.util.ArrayList<String>();
      for (int i = 0; i < q.length; i++) {
         String m = q[(head.getInt(null) + i) % q.length];
         if (m != null) {
            list.add(m);
         }
      }
      return list;
   }

   /** Stands the player on a tile right of an NPC, faces it and talks to it with FIRE. */
   static void talkTo(int npcTile) throws InterruptedException {
      // Index plus one is the tile to the right of the NPC; mapDirty makes the game pick up the
      // moved player, LEFT turns toward the NPC, and FIRE starts the talk.
      GameThread.player.setPosition(npcTile + 1);
      game.mapDirty = true;
      press(LEFT);
      press(FIRE);
      untilDialog();
   }

   /** Goes on through a talk until it hands the game to the map or a menu. */
   static void finishTalk() throws InterruptedException {
      untilDialog();
      // Each FIRE advances one waiting line, until the script leaves the dialog state 4 for the
      // map, a menu or a battle.
      while (GameThread.sceneState == 4) {
         press(FIRE);
         untilDialog();
      }
   }

   /** A Random whose every nextInt is the given value, to steer a roll of the game. */
   static java.util.Random fixed(final int value) {
      // Only the no-argument nextInt is overridden; other Random methods, nextInt(int) among them,
      // still draw from the inherited generator.
      return new java.util.Random() {
         public int nextInt() {
            return value;
         }
      };
   }

   /** Walks from a tile beside a portal onto it and lets the next level's first script run. */
   static void takePortal(int besideTile, int direction) throws InterruptedException {
      int level = MapLoader.currentLevel;
      GameThread.player.setPosition(besideTile);
      game.mapDirty = true;
      GameThread.pushEvent(1, direction);
      // Holds the direction for up to 40 frames until the level number changes, then releases the
      // key and runs through the arrival script.
      for (int i = 0; i < 40 && MapLoader.currentLevel == level; i++) {
         frames(1);
      }
      GameThread.pushEvent(2, direction);
      frames(2);
      finishTalk();
   }

   /** The tiles beside each level's portal down, and the way onto it. */
   static final int[][] DOWN_PORTALS = {{102, LEFT}, {225, LEFT}, {236, RIGHT}, {222, RIGHT}, {194, RIGHT}};

   /** Goes down the portals from the surface to the given level, with no random battle. */
   static void descendTo(int level) throws InterruptedException {
      // fixed(0) keeps every step from rolling a battle during the walk; Random(7) afterwards
      // restores varied but repeatable rolls.
      GameThread.random = fixed(0);
      while (MapLoader.currentLevel < level) {
         takePortal(DOWN_PORTALS[MapLoader.currentLevel][0], DOWN_PORTALS[MapLoader.currentLevel][1]);
      }
      GameThread.random = new java.util.Random(7);
   }

   /** Picks a row of the battle's command menu (攻击, 施法, 道具, 畏惧, 托管) and confirms it. */
   static void command(int row) throws InterruptedException {
      // Moves the cursor down one row a press, relying on it wrapping so that every row is
      // reached.
      while (game.sceneManager.cursors[12] != row) {
         press(DOWN);
      }
      press(FIRE);
   }

   /** Waits until the battle asks for a command again or is over. */
   static void untilCommand() throws InterruptedException {
      // Phase 1 is the command menu; the loop also ends when the battle is over or after 400
      // frames.
      for (int i = 0; i < 400 && GameThread.sceneState == 6 && game.battleScene != null && game.battleScene.phase != 1; i++) {
         frames(1);
      }
      frames(2);
   }

   /** Plays the battle's rounds with 托管 until it ends. */
   static void fightOut() throws InterruptedException {
      for (int round = 0; round < 40 && GameThread.sceneState == 6; round++) {
         command(4);
         untilCommand();
      }
   }

   /** From the title to the map of a new game: any key skips the title, 开始游戏, the two pages. */
   static void newGame() throws InterruptedException {
      // Returns at once when the game is not on the title screen, so tests that call it again in
      // the same JVM keep the game they have.
      if (GameThread.sceneState != 1) {
         return;
      }
      press(FIRE, 4);
      press(FIRE);
      press(FIRE);
      frames(2);
      finishTalk();
   }
}
