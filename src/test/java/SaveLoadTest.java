/*
 * Saves through the pause menu, quits the MIDlet, launches it again and loads from the title, then
 * checks what came back. restartAndLoad needs the pause menu reachable from the map. The first
 * save holds the hero alone, and loading it undoes a recruit made after the save. The second save
 * holds the party, gold, bag, position and tile stages, and each is checked after reloading.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveLoadTest extends GameHarness {
   /** From the pause menu's 退出, starts the MIDlet again and picks 读取进度 on the title. */
   static void restartAndLoad() throws Exception {
      press(SOFT_LEFT);
      // The seventh pause-menu row quits, and join lets the old game thread end before launch
      // starts a new one.
      press(DOWN, 6);
      press(FIRE);
      game.join(5000);
      launch();
      // As in StartTest, four presses pass the title phases and open the main menu. DOWN then FIRE
      // picks its second row, the load.
      press(FIRE, 4);
      press(DOWN);
      press(FIRE);
      assertTrue(messages().contains("读取成功"));
      assertEquals(2, GameThread.sceneState);
   }

   static void recruitRanger() throws Exception {
      talkTo(852);
      finishTalk();
      press(FIRE);
      finishTalk();
   }

   @Test
   public void aSaveComesBackAfterARestart() throws Exception {
      newGame();
      // a save of the hero alone, loaded after the ranger has joined
      press(SOFT_LEFT);
      // The fifth pause-menu row saves, and SOFT_RIGHT then leaves the menu.
      press(DOWN, 4);
      press(FIRE);
      press(SOFT_RIGHT);
      recruitRanger();
      assertEquals(2, GameThread.partySize);
      restartAndLoad();
      assertEquals(1, GameThread.partySize);
      // Loading the save from before the recruit puts tile 852's stage back to 6.
      assertEquals(6, MapLoader.getTileStage(game.mapData.tiles[852]));

      recruitRanger();
      GameThread.player.gold = 6000;
      game.itemBag.itemCounts[3] = 4;
      Item helmet = Bag.createItem(0, 2, 2);
      game.party[1].inventory[0] = helmet;
      // The single bag item is why items.size() must read 1 after the load.
      game.itemBag.addItem(Bag.createItem(4, 1, 1), false);
      GameThread.player.setPosition(550);
      int x = GameThread.player.x, y = GameThread.player.y;

      press(SOFT_LEFT);
      press(DOWN, 4);
      press(FIRE);
      assertTrue(messages().contains("存储成功"));
      press(SOFT_RIGHT);
      restartAndLoad();
      assertEquals(0, MapLoader.currentLevel);
      assertEquals(x, GameThread.player.x);
      assertEquals(y, GameThread.player.y);
      assertEquals(6000, GameThread.player.gold);
      assertEquals("游侠", game.party[1].name);
      assertEquals(helmet.name, game.party[1].inventory[0].name);
      assertEquals(helmet.slots, game.party[1].inventory[0].slots);
      assertEquals(1, game.itemBag.items.size());
      assertEquals(4, game.itemBag.itemCounts[3]);
      // Tile stages come back from the save as well: tile 852 now reads 0 after the saved recruit.
      assertEquals(0, MapLoader.getTileStage(game.mapData.tiles[852]));
      assertEquals(7, MapLoader.getTileStage(game.mapData.tiles[848]));
      assertEquals(3, MapLoader.getTileStage(game.mapData.tiles[723]));
   }
}
