import org.junit.BeforeClass;

/**
 * Starts the real CGameApp in MicroEmulator's headless mode in this JVM and drives it through
 * the key events that GameConfig pushes (GameThread.pushEvent), one test class per JVM.
 */
public abstract class GameHarness {
   static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, SOFT_LEFT = 6, SOFT_RIGHT = 7, STAR = 12, FIRE = 18;
   static GameThread game;

   @BeforeClass
   public static void startMidlet() throws Exception {
      org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "CGameApp"});
      long end = System.currentTimeMillis() + 20000;
      while ((CGameApp.m_GameApp == null || CGameApp.m_GameApp.m_ui == null || GameConfig.frameCounter < 2) && System.currentTimeMillis() < end) {
         Thread.sleep(50);
      }
      game = CGameApp.m_GameApp.m_ui.engine;
   }

   /** Waits until the game has run n more frames. */
   static void frames(int n) throws InterruptedException {
      int end = GameConfig.frameCounter + n;
      long limit = System.currentTimeMillis() + 1000L * n + 5000;
      while (GameConfig.frameCounter < end && System.currentTimeMillis() < limit) {
         Thread.sleep(10);
      }
   }

   /** Lets a script run its commands until it waits on a dialog line or hands the game on. */
   static void untilDialog() throws InterruptedException {
      for (int i = 0; i < 60 && GameThread.sceneState == 4 && GameThread.commandCode != 2; i++) {
         frames(1);
      }
   }

   /** Presses and releases one key, as the canvas does, and lets the game handle both events. */
   static void press(int key) throws InterruptedException {
      GameThread.pushEvent(1, key);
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

   /** From the title to the map of a new game: any key skips the title, 开始游戏, the two pages. */
   static void newGame() throws InterruptedException {
      press(FIRE, 4);
      press(FIRE);
      press(FIRE);
      frames(2);
      untilDialog();
      while (GameThread.sceneState == 4) {
         press(FIRE);
         untilDialog();
      }
   }
}
