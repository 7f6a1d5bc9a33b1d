/*
 * Drives quest offers through the harness: answer talks to an NPC, lets the talk finish, checks
 * that the offer screen is showing, picks row 0 or row 1 and expects the map state (sceneState 2)
 * back. The test refuses and then accepts one offer. It checks that an open quest changes her
 * talk, then shows that the other two offers are not taken while it is open. Last it opens and
 * closes the pause menu's quest page. newGame must run first so that no quest flag starts set.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class QuestTest extends GameHarness {
   static final int LAOFUREN = 603, LAOBING = 612, QIQIUZHE = 732;

   /** Talks to an NPC whose talk ends in a two-row offer and answers it. */
   static void answer(int npc, int screen, int row) throws Exception {
      talkTo(npc);
      finishTalk();
      assertEquals(screen, game.sceneManager.currentScreen);
      // Row 0 is under the cursor when the offer opens, and one DOWN selects row 1, which this
      // test uses as the refusal.
      if (row == 1) {
         press(DOWN);
      }
      press(FIRE);
      assertEquals(2, GameThread.sceneState);
   }

   @Test
   public void offersAreTakenOrRefusedAndOneQuestAtATime() throws Exception {
      newGame();
      answer(QIQIUZHE, 24, 1);
      assertTrue(messages().contains("你真的不愿意？"));
      assertFalse(game.sceneManager.visitKnightTaskActive);
      answer(QIQIUZHE, 24, 0);
      assertTrue(messages().contains("接到访问骑士任务"));
      assertTrue(game.sceneManager.visitKnightTaskActive);

      // while it is open she asks again from line 9
      talkTo(QIQIUZHE);
      // scriptLine and commandArgs are read before finishTalk, so they show where this repeat talk
      // started rather than where it ended.
      assertEquals(10, GameThread.scriptLine);
      assertEquals("哥哥还好吗?", GameThread.commandArgs[0]);
      finishTalk();
      assertEquals(2, GameThread.sceneState);

      // the other two offers are turned down
      answer(LAOBING, 23, 0);
      assertTrue(messages().contains("你看起来很忙"));
      assertFalse(game.sceneManager.giveMoneyTaskActive);
      answer(LAOFUREN, 10, 0);
      assertFalse(game.sceneManager.rescueTaskActive);

      // the pause menu's 任务 page, and back
      press(SOFT_LEFT);
      press(DOWN, 3);
      press(FIRE);
      assertEquals(18, game.sceneManager.currentScreen);
      press(SOFT_RIGHT);
      assertEquals(1, game.sceneManager.currentScreen);
      press(SOFT_RIGHT);
      assertEquals(2, GameThread.sceneState);
   }
}
