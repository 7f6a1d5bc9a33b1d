/*
 * Follows the branch where the ranger is killed-and-recruited in his dark form, which closes the
 * rescue task and moves the knight onto the ranger's tile. It then recruits the plain knight and
 * gives a potion to a picked party member from the pause menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PartyTest extends GameHarness {
   static final int LAOFUREN = 603, YOUXIA = 852, QISHI = 848;

   /**
    * A tile's stage is non-zero where an NPC script stands, so 0 means the tile is empty of NPCs.
    */
   private int count(int tile) {
      return MapLoader.getTileStage(game.mapData.tiles[tile]);
   }

   @Test
   public void darkRangerJoinsAndEndsTheRescueThenTheKnightJoins() throws Exception {
      newGame();
      assertEquals(0, count(QISHI));
      talkTo(LAOFUREN);
      finishTalk();
      // The FIRE after the talk accepts the rescue offered on a menu screen.
      press(FIRE);
      assertTrue(game.sceneManager.rescueTaskActive);

      // 杀死: the dark ranger joins, leaves his tile and puts the knight on his
      talkTo(YOUXIA);
      assertEquals("游侠", GameThread.dialogTitle);
      finishTalk();
      assertEquals(25, game.sceneManager.currentScreen);
      press(FIRE);
      assertTrue(messages().contains("暗游侠加入了队伍"));
      assertEquals(2, GameThread.partySize);
      assertEquals("暗游侠", game.party[1].name);
      untilDialog();
      assertEquals(20, GameThread.scriptLine);
      finishTalk();
      // The ranger's tile is cleared to stage 0 and type 0, while the knight's tile gets stage 7
      // and a non-zero type.
      assertEquals(0, count(YOUXIA));
      assertEquals(0, MapLoader.getTileType(game.mapData.tiles[YOUXIA]));
      assertEquals(7, count(QISHI));
      assertTrue(MapLoader.getTileType(game.mapData.tiles[QISHI]) > 0);

      // the rescue's reward once, then line 14 with 你已经完成了任务
      talkTo(LAOFUREN);
      // The rescue raises attack by 40 to 130 once; the second talk keeps 130 and only says the
      // task is done.
      assertEquals(130, GameThread.player.attack);
      assertTrue(messages().contains("攻击力提高40"));
      assertEquals(15, GameThread.scriptLine);
      finishTalk();
      talkTo(LAOFUREN);
      assertEquals(130, GameThread.player.attack);
      assertTrue(messages().contains("你已经完成了任务"));
      finishTalk();

      // 解释: the knight joins and leaves his tile
      talkTo(QISHI);
      assertEquals("骑士", GameThread.dialogTitle);
      finishTalk();
      assertEquals(26, game.sceneManager.currentScreen);
      press(DOWN);
      press(FIRE);
      assertEquals(3, GameThread.partySize);
      assertEquals("骑士", game.party[2].name);
      assertFalse(game.sceneManager.darkKnightJoined);
      untilDialog();
      assertEquals(19, GameThread.scriptLine);
      finishTalk();
      assertEquals(2, GameThread.sceneState);
      assertEquals(0, count(QISHI));

      // with a party a small potion is given to the member picked on screen 16
      game.itemBag.itemCounts[0] = 1;
      game.party[2].hp = 10;
      press(SOFT_LEFT);
      // DOWN twice reaches 道具 in the pause menu; the FIREs open the item list and pick the small
      // potion, which leads to the target screen 16.
      press(DOWN, 2);
      press(FIRE);
      press(FIRE);
      assertEquals(16, game.sceneManager.currentScreen);
      // cancelling the target gives the potion back
      press(SOFT_RIGHT);
      assertEquals(6, game.sceneManager.currentScreen);
      assertEquals(1, game.itemBag.itemCounts[0]);
      press(FIRE);
      press(DOWN, 2);
      press(FIRE);
      // The member picked with DOWN 2 is party[2]; the potion adds half that member's maxHp to the
      // 10 HP.
      assertEquals(10 + game.party[2].maxHp / 2, game.party[2].hp);
      assertTrue(messages().contains("骑士HP已增加"));
   }
}
