/*
 * Follows the branch where the ranger is recruited peacefully and the knight joins in his dark
 * form, which opens the visit task that QIQIUZHE closes for 40 HP.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DarkKnightTest extends GameHarness {
   static final int QIQIUZHE = 732, YOUXIA = 852, QISHI = 848;

   @Test
   public void rangerJoinsByTalkAndTheDarkKnightEndsTheVisit() throws Exception {
      newGame();
      talkTo(YOUXIA);
      finishTalk();
      // DOWN picks the second answer, which recruits the plain ranger; at the knight, FIRE alone
      // takes the first answer, which brings the dark knight.
      press(DOWN);
      press(FIRE);
      assertEquals("游侠", game.party[1].name);
      untilDialog();
      assertEquals(25, GameThread.scriptLine);
      finishTalk();

      talkTo(QISHI);
      finishTalk();
      press(FIRE);
      assertTrue(messages().contains("暗骑士加入了队伍"));
      assertEquals("暗骑士", game.party[2].name);
      assertEquals(3, GameThread.partySize);
      assertTrue(game.sceneManager.visitKnightTaskActive);
      untilDialog();
      assertEquals(15, GameThread.scriptLine);
      finishTalk();

      talkTo(QIQIUZHE);
      assertTrue(game.sceneManager.visitKnightTaskDone);
      assertTrue(messages().contains("生命提高40"));
      assertEquals(14, GameThread.scriptLine);
      finishTalk();
   }
}
