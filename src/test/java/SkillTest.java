/*
 * Builds a three-member party by taking the second row of the offers at 852 and 848, then starts a
 * battle at tile 310. Everyone is given large hp so that three rounds of skills can run. skill
 * picks the skill command (phase 5), moves to a row and, for a skill that needs a target, confirms
 * it in phase 2. Each round issues three commands, and untilCommand lets the round play out before
 * the checks.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SkillTest extends GameHarness {
   /** 施法 for the member whose command is asked, the skill in row option, then its target. */
   private void skill(int option, boolean target) throws Exception {
      command(1);
      assertEquals(5, game.battleScene.phase);
      press(DOWN, option);
      press(FIRE);
      if (target) {
         assertEquals(2, game.battleScene.phase);
         press(FIRE);
      }
   }

   private int enemyHp() {
      int sum = 0;
      for (int i = 0; i < game.battleScene.enemies.length; i++) {
         sum += game.battleScene.enemies[i].hp;
      }
      return sum;
   }

   @Test
   public void eachMemberHasThreeSkills() throws Exception {
      newGame();
      talkTo(852);
      finishTalk();
      press(DOWN);
      press(FIRE);
      finishTalk();
      talkTo(848);
      finishTalk();
      press(DOWN);
      press(FIRE);
      finishTalk();
      assertEquals(3, GameThread.partySize);

      GameThread.player.setPosition(310);
      BattleTest.encounter();
      assertEquals(6, GameThread.sceneState);
      for (int i = 0; i < 3; i++) {
         // Members get 5000 hp and 500 defense, and enemies get 5000 hp, so nobody falls during
         // the three rounds. The hero drops to 100 hp so that the healing can be seen.
         game.party[i].maxHp = game.party[i].hp = 5000;
         game.party[i].defense = 500;
      }
      for (int i = 0; i < game.battleScene.enemies.length; i++) {
         game.battleScene.enemies[i].maxHp = game.battleScene.enemies[i].hp = 5000;
      }
      GameThread.player.hp = 100;

      // 治疗, 加攻 and 加防 on the first member
      skill(0, true);
      skill(1, true);
      skill(1, true);
      untilCommand();
      // Both buffs landed on the first member: the test reads facing and defenseBuff, and each is
      // 3.
      assertTrue(GameThread.player.hp > 100);
      assertEquals(3, GameThread.player.facing);
      assertEquals(3, GameThread.player.defenseBuff);

      // 爆炸, 横扫 and 碎灵 need no target and hit every enemy
      int hp = enemyHp();
      skill(1, false);
      skill(0, false);
      skill(2, false);
      untilCommand();
      assertTrue(enemyHp() < hp);

      // 碎灵, 冲锋 and 火焰
      hp = enemyHp();
      skill(2, false);
      skill(2, true);
      skill(0, true);
      untilCommand();
      assertTrue(enemyHp() < hp);
      assertEquals(6, GameThread.sceneState);
   }
}
