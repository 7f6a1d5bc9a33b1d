/*
 * Walks the title's main menu: cursor wrapping, the help and about pages, and loading with no
 * save, which falls back to a new game.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest extends GameHarness {
   private void toMenuRow(int row) throws Exception {
      while (game.sceneManager.cursors[0] != row) {
         press(DOWN);
      }
   }

   @Test
   public void cursorHelpAboutLoadWithoutSaveAndStart() throws Exception {
      // Four presses get past the title stages to the menu; UP from row 0 wraps to row 4 and DOWN
      // wraps back.
      press(FIRE, 4);
      assertEquals(0, game.sceneManager.cursors[0]);
      press(UP);
      assertEquals(4, game.sceneManager.cursors[0]);
      press(DOWN);
      assertEquals(0, game.sceneManager.cursors[0]);

      // 游戏帮助: two pages turned with down and up, the right soft key goes back
      toMenuRow(2);
      press(FIRE);
      assertEquals(3, GameThread.sceneState);
      press(DOWN);
      assertEquals(1, GameThread.menuIndex);
      press(UP);
      assertEquals(0, GameThread.menuIndex);
      press(SOFT_RIGHT);
      assertEquals(5, GameThread.sceneState);

      // 关于
      toMenuRow(3);
      press(FIRE);
      assertEquals(9, GameThread.sceneState);
      // A second DOWN on the last page of about stays on page 1, and leaving it resets menuIndex
      // to 0 for the next pager.
      press(DOWN);
      press(DOWN);
      assertEquals(1, GameThread.menuIndex);
      press(SOFT_RIGHT);
      assertEquals(5, GameThread.sceneState);
      assertEquals(0, GameThread.menuIndex);

      // 读取进度 with no save: 没有存档, then a new game with the welcome dialog
      toMenuRow(1);
      press(FIRE);
      assertTrue(messages().contains("没有存档"));
      frames(2);
      untilDialog();
      assertEquals(4, GameThread.sceneState);
      assertEquals("雷奥", GameThread.dialogTitle);
      assertEquals(0, MapLoader.currentLevel);
      // The new game starts on level 0 at 128, 352, which is column 8, row 22 in 16-pixel tiles.
      assertEquals(128, GameThread.player.x);
      assertEquals(352, GameThread.player.y);
   }
}
