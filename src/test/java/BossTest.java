/*
 * Checks that a boss's talk leads straight into the battle of its stage, that this battle cannot
 * be fled, and that the altar's talk changes once the first boss is beaten. The helpers here are
 * reused by EndingTest for the last boss.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BossTest extends GameHarness {
   static final int ALTAR = 295;

   /** Talks to a boss and checks that the talk ends in the battle of its stage. */
   static void bossFights(int tile, int stage) throws Exception {
      talkTo(tile);
      finishTalk();
      assertEquals(6, GameThread.sceneState);
      assertEquals(stage, game.battleScene.stage);
   }

   /** Talks to a boss in dixia5 and wins the battle it starts, which cannot be fled. */
   static void beatBoss(int tile, int stage) throws Exception {
      bossFights(tile, stage);
      // fixed(-1), which lets an ordinary flee succeed, still fails here, which proves the battle
      // cannot be fled before the stats are raised high enough to win it.
      GameThread.random = fixed(-1);
      command(3);
      assertTrue(messages().contains("失败"));
      untilCommand();
      assertEquals(6, GameThread.sceneState);
      GameThread.random = new java.util.Random(5);
      GameThread.player.attack = 900;
      GameThread.player.maxHp = GameThread.player.hp = 5000;
      fightOut();
      assertEquals(2, GameThread.sceneState);
   }

   @Test
   public void theFirstBossWakesTheAltarFor200() throws Exception {
      newGame();
      descendTo(5);
      talkTo(ALTAR);
      assertEquals("祭坛", GameThread.dialogTitle);
      assertEquals(11, GameThread.scriptLine);
      finishTalk();

      beatBoss(210, 10);
      assertTrue(game.sceneManager.firstBossDefeated);
      talkTo(ALTAR);
      assertTrue(messages().contains("生命提高200"));
      assertEquals(19, GameThread.scriptLine);
      finishTalk();
      assertEquals(2, GameThread.sceneState);
   }
}
