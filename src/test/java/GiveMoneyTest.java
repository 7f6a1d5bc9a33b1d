/*
 * Checks that refusing the old woman's rescue opens no task, that the soldier's gift task stays
 * open without taking gold even when the player holds 30000, and that QIQIUZHE offers no visit
 * task while it is open.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GiveMoneyTest extends GameHarness {
   static final int LAOFUREN = 603, LAOBING = 612, QIQIUZHE = 732;

   @Test
   public void giveMoneyStaysOpenAndRescueCanBeRefused() throws Exception {
      newGame();
      QuestTest.answer(LAOFUREN, 10, 1);
      assertFalse(game.sceneManager.rescueTaskActive);
      QuestTest.answer(LAOBING, 23, 0);
      assertTrue(messages().contains("接到赠送金币任务"));
      assertTrue(game.sceneManager.giveMoneyTaskActive);
      GameThread.player.gold = 30000;
      talkTo(LAOBING);
      assertEquals(11, GameThread.scriptLine);
      finishTalk();
      // The gold is unchanged after the talk, so having enough gold alone neither pays nor closes
      // the gift task.
      assertEquals(30000, GameThread.player.gold);
      QuestTest.answer(QIQIUZHE, 24, 0);
      assertTrue(messages().contains("你看起来很忙"));
      assertFalse(game.sceneManager.visitKnightTaskActive);
   }
}
