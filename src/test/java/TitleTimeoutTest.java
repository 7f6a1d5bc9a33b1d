/*
 * With no key pressed, the title is still showing after 70 frames and has handed over to the main
 * menu by frame 84.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTimeoutTest extends GameHarness {
   @Test
   public void titleHandsOverToTheMainMenuAfterTick80() throws Exception {
      frames(70);
      assertEquals(1, GameThread.sceneState);
      frames(14);
      assertEquals(5, GameThread.sceneState);
      assertEquals(0, game.sceneManager.currentScreen);
   }
}
