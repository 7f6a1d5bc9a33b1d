/*
 * Beats the third boss and checks that the altar then opens the ending, which draws and returns to
 * the main menu. It first reads the pause help to its second page, so that any page index left
 * behind would show up when the ending is drawn.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EndingTest extends GameHarness {
   @Test
   public void theLastBossLetsTheAltarShowTheEnding() throws Exception {
      newGame();
      // the pause menu's help, read to its second page, leaves no page behind
      press(SOFT_LEFT);
      // DOWN 5 reaches the pause menu's help row; the DOWN after FIRE turns to page two before
      // backing out.
      press(DOWN, 5);
      press(FIRE);
      press(DOWN);
      press(SOFT_RIGHT);
      descendTo(5);
      BossTest.beatBoss(290, 12);
      assertTrue(game.sceneManager.thirdBossDefeated);
      talkTo(BossTest.ALTAR);
      frames(3);
      assertEquals(7, GameThread.sceneState);
      // the ending page draws (a page left over from the help would throw here)
      game.render(javax.microedition.lcdui.Image.createImage(128, 128).getGraphics());
      press(SOFT_RIGHT);
      // The right soft key on the ending goes to the main menu state 5 on screen 0.
      assertEquals(5, GameThread.sceneState);
      assertEquals(0, game.sceneManager.currentScreen);
   }
}
