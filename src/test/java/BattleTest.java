/*
 * Drives one battle after another on the surface map through real key events. It checks in order
 * that the town rolls no encounters, then the command cursor, fleeing, potions with a cancelled
 * target, winning for gold, and defeat. Every step depends on the state left by the step before,
 * so the order of the blocks matters.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest extends GameHarness {
   /** Walks right with every step rolling an encounter. */
   static void encounter() throws Exception {
      // fixed(38) makes every nextInt return 38, so each step rolls an encounter; the loop gives
      // up after 20 frames, and the seeded Random(11) restored afterwards keeps later rolls varied
      // but repeatable.
      GameThread.random = fixed(38);
      GameThread.pushEvent(1, RIGHT);
      for (int i = 0; i < 20 && GameThread.sceneState != 6; i++) {
         frames(1);
      }
      GameThread.pushEvent(2, RIGHT);
      frames(2);
      GameThread.random = new java.util.Random(11);
   }

   @Test
   public void encountersFleeingPotionsWinningAndLosing() throws Exception {
      newGame();
      // no battle inside the town
      encounter();
      assertEquals(2, GameThread.sceneState);

      GameThread.player.setPosition(310);
      encounter();
      assertEquals(6, GameThread.sceneState);
      assertEquals(12, game.sceneManager.currentScreen);
      assertEquals(1, game.battleScene.enemies.length);
      press(DOWN);
      assertTrue(game.sceneManager.cursors[12] != 0);
      press(UP);
      assertEquals(0, game.sceneManager.cursors[12]);

      // 畏惧: a failed flee lets the enemy act, a good one leaves the battle
      GameThread.random = fixed(5);
      command(3);
      assertTrue(messages().contains("失败"));
      assertEquals(7, game.battleScene.phase);
      untilCommand();
      assertTrue(GameThread.player.hp < 180);
      GameThread.random = fixed(-1);
      command(3);
      assertTrue(messages().contains("成功"));
      assertEquals(2, GameThread.sceneState);

      // 道具: a small potion on the chosen member
      game.itemBag.itemCounts[0] = 1;
      GameThread.player.hp = 60;
      encounter();
      command(2);
      // Phase 3 picks the item, phase 2 picks the target and phase 1 is the command menu again;
      // cancelling at phase 2 must return the potion that phase 3 took.
      assertEquals(3, game.battleScene.phase);
      press(FIRE);
      assertEquals(2, game.battleScene.phase);
      assertTrue(game.battleScene.targetIsAlly);
      // cancelling the target gives the potion back
      press(SOFT_RIGHT);
      assertEquals(1, game.battleScene.phase);
      assertEquals(1, game.itemBag.itemCounts[0]);
      command(2);
      press(FIRE);
      press(FIRE);
      assertEquals(0, game.itemBag.itemCounts[0]);
      untilCommand();
      assertTrue(GameThread.player.hp > 60);

      // 攻击 a chosen enemy until it falls: gold and 获得金钱
      GameThread.player.attack = 400;
      int gold = GameThread.player.gold;
      command(0);
      assertEquals(2, game.battleScene.phase);
      press(FIRE);
      untilCommand();
      assertEquals(2, GameThread.sceneState);
      assertTrue(messages().contains("获得金钱"));
      assertTrue(GameThread.player.gold >= gold + 40 && GameThread.player.gold <= gold + 60);

      // losing: 1/15 of the gold, and the party back at 1 HP on tile 550
      GameThread.player.attack = 1;
      GameThread.player.defense = 0;
      GameThread.player.hp = 1;
      GameThread.player.gold = 1500;
      encounter();
      fightOut();
      assertEquals(2, GameThread.sceneState);
      // 1500 / 15 = 100 gold is lost, leaving 1400; the position 160, 288 is column 10, row 18 in
      // 16-pixel tiles.
      assertEquals(1400, GameThread.player.gold);
      assertEquals(1, GameThread.player.hp);
      assertEquals(160, GameThread.player.x);
      assertEquals(288, GameThread.player.y);
   }
}
