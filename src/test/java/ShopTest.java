/*
 * Tests the two shops that open from talk. The talk at 723 ends on shop screen 7, where each FIRE
 * buys the item under cursors[7] if the gold allows. The talk at 843 ends on screen 20, which
 * leads to the smith's buy and sell screens. Gold is set directly before each buy, so prices show
 * up as differences in gold.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest extends GameHarness {
   @Test
   public void talkingOpensThePotionShopWhichSellsForGold() throws Exception {
      newGame();
      talkTo(723);
      assertEquals(4, GameThread.sceneState);
      assertEquals("药剂师", GameThread.dialogTitle);
      assertEquals(3, GameThread.stageIndex);
      finishTalk();
      assertEquals(5, GameThread.sceneState);
      assertEquals(7, game.sceneManager.currentScreen);

      // 200 gold buys nothing
      GameThread.player.gold = 200;
      press(FIRE);
      assertTrue(messages().contains("金钱不足"));
      assertEquals(0, game.itemBag.itemCounts[0]);

      GameThread.player.gold = 1000;
      // Slot 1 costs 500, so 1000 drops to 500.
      press(RIGHT);
      assertEquals(1, game.sceneManager.cursors[7]);
      press(FIRE);
      assertEquals(1, game.itemBag.itemCounts[1]);
      assertEquals(500, GameThread.player.gold);
      // Two LEFTs from 1 wrap through 0 to 3, so the cursor cycles over four slots. Slot 3 costs
      // more than the 500 left, so the count stays 0.
      press(LEFT, 2);
      assertEquals(3, game.sceneManager.cursors[7]);
      press(FIRE);
      assertEquals(0, game.itemBag.itemCounts[3]);
      press(LEFT, 3);
      press(FIRE, 2);
      assertEquals(2, game.itemBag.itemCounts[0]);
      assertEquals(0, GameThread.player.gold);

      press(SOFT_RIGHT);
      assertEquals(2, GameThread.sceneState);

      // facing down from the tile above
      GameThread.player.setPosition(723 - MapLoader.levelWidth);
      press(DOWN);
      press(FIRE);
      assertEquals(4, GameThread.sceneState);
      assertEquals(3, GameThread.stageIndex);
   }

   @Test
   public void theSmithBuysAndSellsEquipment() throws Exception {
      newGame();
      talkTo(843);
      assertEquals("铁匠", GameThread.dialogTitle);
      finishTalk();
      assertEquals(20, game.sceneManager.currentScreen);

      // 卖装备 with an empty bag falls back to the buy screen
      press(DOWN);
      press(FIRE);
      frames(2);
      assertEquals(11, game.sceneManager.currentScreen);

      // 4999 is one short of the price: ten buys take 60000 to 10000, so each costs 5000.
      GameThread.player.gold = 4999;
      press(DOWN, 2);
      press(FIRE);
      assertTrue(messages().contains("金钱不足"));
      assertEquals(0, game.itemBag.items.size());

      GameThread.player.gold = 60000;
      for (int i = 0; i < 10; i++) {
         press(FIRE);
      }
      assertEquals(10, game.itemBag.items.size());
      assertEquals(10000, GameThread.player.gold);
      for (int i = 0; i < 10; i++) {
         assertEquals(2, ((Item) game.itemBag.items.elementAt(i)).getSlot(4));
      }
      // The bag is full at ten items, so an eleventh buy shows the full message and leaves the
      // gold alone.
      press(FIRE);
      assertTrue(messages().contains("都满了...别买了"));
      assertEquals(10000, GameThread.player.gold);

      press(SOFT_RIGHT);
      assertEquals(2, GameThread.sceneState);
      talkTo(843);
      finishTalk();
      press(DOWN);
      press(FIRE);
      frames(2);
      assertEquals(19, game.sceneManager.currentScreen);
      // Each sale pays 100, so 10000 becomes 10100.
      press(FIRE);
      assertEquals(9, game.itemBag.items.size());
      assertEquals(10100, GameThread.player.gold);
      // left on the last row, the bag shrinks; back on the sell screen the first row is sold
      press(DOWN, 8);
      press(SOFT_RIGHT);
      assertEquals(2, GameThread.sceneState);
      game.itemBag.items.setSize(2);
      talkTo(843);
      finishTalk();
      press(DOWN);
      press(FIRE);
      press(FIRE);
      assertEquals(1, game.itemBag.items.size());
      assertEquals(10200, GameThread.player.gold);
      press(SOFT_RIGHT);
   }
}
