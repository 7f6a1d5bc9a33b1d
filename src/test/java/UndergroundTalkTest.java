import static org.junit.Assert.*;

import org.junit.Test;

public class UndergroundTalkTest extends GameHarness {
   /** Quits a game under way as GameThread's loop does, starts anew, takes an offer and goes down. */
   static void takeOfferAndGoDown(int npc, int screen, int level) throws Exception {
      if (GameThread.sceneState != 1) {
         // Clearing running ends the game thread's loop. join waits up to 5 s before launch starts
         // a fresh MIDlet at the title.
         game.running = false;
         game.join(5000);
         launch();
      }
      newGame();
      QuestTest.answer(npc, screen, 0);
      descendTo(level);
   }

   @Test
   public void theGuardAndTheFirstBossTalkWhileTheRescueIsOpen() throws Exception {
      takeOfferAndGoDown(QuestTest.LAOFUREN, 10, 1);
      assertTrue(game.sceneManager.rescueTaskActive);
      talkTo(92);
      assertEquals("守卫", GameThread.dialogTitle);
      assertEquals(21, GameThread.scriptLine);
      finishTalk();
      assertEquals(2, GameThread.sceneState);
      descendTo(5);
      BossTest.bossFights(210, 10);
   }

   @Test
   public void theSecondBossFightsWhileTheGiftIsOpen() throws Exception {
      takeOfferAndGoDown(QuestTest.LAOBING, 23, 5);
      assertTrue(game.sceneManager.giveMoneyTaskActive);
      BossTest.bossFights(214, 11);
   }
}
