/*
 * Checks that beating the boss after descending to 5 sets the second-boss flag and that the altar
 * then grants 400 life.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SecondBossTest extends GameHarness {
   @Test
   public void theSecondBossWakesTheAltarFor400() throws Exception {
      newGame();
      descendTo(5);
      BossTest.beatBoss(214, 11);
      assertTrue(game.sceneManager.secondBossDefeated);
      talkTo(BossTest.ALTAR);
      assertTrue(messages().contains("生命提高400"));
      // The script position is read while the altar dialogue is still open, before finishTalk ends
      // it.
      assertEquals(42, GameThread.scriptLine);
      finishTalk();
   }
}
