/*
 * Checks that choosing the last main-menu row ends the game thread.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends GameHarness {
   @Test
   public void quitEndsTheMidlet() throws Exception {
      press(FIRE, 4);
      press(UP);
      assertEquals(4, game.sceneManager.cursors[0]);
      // Only the press is sent, because the thread stops before a release could be handled.
      GameThread.pushEvent(1, FIRE);
      game.join(5000);
      assertFalse(game.running);
      assertFalse(game.isAlive());
   }
}
