import static org.junit.Assert.*;

import org.junit.Test;

public class SaveLoadTest extends GameHarness {
   @Test
   public void aSaveComesBackAfterARestart() throws Exception {
      newGame();
      talkTo(852);
      finishTalk();
      press(FIRE);
      finishTalk();
      GameThread.player.gold = 6000;
      game.itemBag.itemCounts[3] = 4;
      Item helmet = Bag.createItem(0, 2, 2);
      game.party[1].inventory[0] = helmet;
      game.itemBag.addItem(Bag.createItem(4, 1, 1), false);
      GameThread.player.setPosition(550);
      int x = GameThread.player.x, y = GameThread.player.y;

      press(SOFT_LEFT);
      press(DOWN, 4);
      press(FIRE);
      assertTrue(messages().contains("存储成功"));
      press(DOWN, 2);
      press(FIRE);
      game.join(5000);

      launch();
      press(FIRE, 4);
      press(DOWN);
      press(FIRE);
      assertTrue(messages().contains("读取成功"));
      assertEquals(2, GameThread.sceneState);
      assertEquals(0, MapLoader.currentLevel);
      assertEquals(x, GameThread.player.x);
      assertEquals(y, GameThread.player.y);
      assertEquals(6000, GameThread.player.gold);
      assertEquals("游侠", game.party[1].name);
      assertEquals(helmet.name, game.party[1].inventory[0].name);
      assertEquals(helmet.slots, game.party[1].inventory[0].slots);
      assertEquals(1, game.itemBag.items.size());
      assertEquals(4, game.itemBag.itemCounts[3]);
      assertEquals(0, MapLoader.getTileCount(game.mapData.tiles[852]));
      assertEquals(7, MapLoader.getTileCount(game.mapData.tiles[848]));
      assertEquals(3, MapLoader.getTileCount(game.mapData.tiles[723]));
   }
}
