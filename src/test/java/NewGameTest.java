/*
 * Starts a new game through the opening page and the night overlay, reads the welcome talk to its
 * end, then checks walking speed, the camera and two collisions on the surface.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest extends GameHarness {
   @Test
   public void startShowsOpeningAndNightThenWalksTheSurface() throws Exception {
      press(FIRE, 4);
      press(FIRE);
      // State 8 is the opening page; the overlay is not drawn until the next FIRE asks for it.
      assertEquals(8, GameThread.sceneState);
      assertFalse(game.overlayDrawn);
      press(FIRE);
      assertTrue(game.overlayShown);
      frames(2);
      untilDialog();
      assertEquals(4, GameThread.sceneState);
      assertEquals(2, GameThread.commandCode);
      assertEquals("雷奥", GameThread.dialogTitle);
      while (GameThread.sceneState == 4) {
         press(FIRE);
         untilDialog();
      }
      assertEquals(2, GameThread.sceneState);
      assertFalse(GameThread.nightMode);

      // walking right moves four pixels a frame and the camera follows
      int x = GameThread.player.x, camera = GameThread.cameraX;
      hold(RIGHT, 5);
      // At four pixels a frame, five held frames give at least 16 pixels, and the player stops at
      // once on release.
      assertTrue(GameThread.player.x >= x + 16);
      assertEquals(4, GameThread.player.facing);
      assertTrue(GameThread.cameraX > camera);
      int stopped = GameThread.player.x;
      frames(3);
      assertEquals(stopped, GameThread.player.x);

      // the house at column 4 of row 23 stops the walk left, and the camera comes back
      camera = GameThread.cameraX;
      hold(LEFT, 40);
      assertEquals(76, GameThread.player.x);
      assertTrue(GameThread.cameraX < camera);

      // down until the fence's bottom row 31 is the next row the feet would enter
      hold(DOWN, 60);
      // Whatever the number of frames held, the walk ends at these fixed coordinates, so the
      // checks compare exact values.
      assertEquals(476, GameThread.player.y);
   }
}
