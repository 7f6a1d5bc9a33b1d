import static org.junit.Assert.*;

import org.junit.Test;

public class EndingTest extends GameHarness {
   @Test
   public void theLastBossLetsTheAltarShowTheEnding() throws Exception {
      newGame();
      descendTo(5);
      BossTest.beatBoss(290, 12);
      assertTrue(game.sceneManager.isTalking);
      talkTo(BossTest.ALTAR);
      frames(3);
      assertEquals(7, GameThread.sceneState);
      press(SOFT_RIGHT);
      assertEquals(5, GameThread.sceneState);
      assertEquals(0, game.sceneManager.currentScreen);
   }
}
