/*
 * Each key press on the title moves GameConfig.tick into the next 20-tick phase. The fourth press,
 * made during the 60–80 phase, leaves the title (sceneState 1) for the main menu: sceneState 5 on
 * screen 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameHarness {
   @Test
   public void anyKeySkipsEachTitlePhaseThenOpensTheMainMenu() throws Exception {
      assertEquals(1, GameThread.sceneState);
      press(UP);
      assertTrue(GameConfig.tick >= 20 && GameConfig.tick < 40);
      press(UP);
      assertTrue(GameConfig.tick >= 40 && GameConfig.tick < 60);
      press(UP);
      assertTrue(GameConfig.tick >= 60 && GameConfig.tick < 80);
      assertEquals(1, GameThread.sceneState);
      press(UP);
      assertEquals(5, GameThread.sceneState);
      assertEquals(0, game.sceneManager.currentScreen);
   }
}
