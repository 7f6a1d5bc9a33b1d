/*
 * Tests the rules under the game's jobs directly: stack caps, item stat ranges, tile bit packing,
 * map loading and the fixed-size event and message queues. Frames are held so the game thread
 * cannot change state between a call and its assert.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules under the jobs, with the game's frames held (as pauseApp does). */
public class RulesTest extends GameHarness {
   @Before
   public void holdFrames() throws Exception {
      // Clearing active holds the frames. The 300 ms sleep lets a frame already running finish.
      // Emptying the private messageQueue through reflection means messages() shows only what each
      // test pushes.
      game.active = false;
      Thread.sleep(300);
      java.lang.reflect.Field queue = GameThread.class.getDeclaredField("messageQueue");
      queue.setAccessible(true);
      java.util.Arrays.fill((String[]) queue.get(null), null);
   }

   @Test
   public void potionStacksStopAt99() throws Exception {
      // 97 + 5 is clamped to 99. A further add at 99 leaves the count as it is and pushes the
      // complaint message.
      game.itemBag.itemCounts[1] = 97;
      game.itemBag.addCount(1, 5);
      assertEquals(99, game.itemBag.itemCounts[1]);
      game.itemBag.addCount(1, 1);
      assertEquals(99, game.itemBag.itemCounts[1]);
      assertTrue(messages().contains("你要这么多做什么?"));
   }

   @Test
   public void itemStatsFollowTheirLevel() {
      // The seeded Random makes all 200 items repeatable. Even n use level = tier and odd n use
      // level 35, so both range branches below are exercised.
      GameThread.random = new java.util.Random(3);
      for (int n = 0; n < 200; n++) {
         int race = n % 5, tier = n % GameConfig.itemNames[race].length, level = n % 2 == 0 ? tier : 35;
         Item item = Bag.createItem(race, tier, level);
         assertEquals(GameConfig.itemNames[race][tier], item.name);
         assertEquals(race, item.getSlot(4));
         assertEquals(tier, item.getSlot(5));
         assertTrue(item.getSlot(1) <= 1);
         // The step jumps from 0 to 2, so slots 0, 2 and 3 are range-checked. Slot 1 is checked
         // separately, and slots 4 and 5 hold race and tier.
         for (int slot = 0; slot < 4; slot += slot == 0 ? 2 : 1) {
            int value = item.getSlot(slot);
            if (level < 11) {
               assertTrue(value == 0 || value >= 2 && value <= 10);
            } else {
               assertTrue(value == 0 || value >= 21 && value <= 40);
            }
         }
      }
   }

   @Test
   public void aTileHoldsSixFieldsAndTheMapsParse() {
      // Each setter returns a new int with one field written. Reading every field back proves the
      // fields do not overlap, and the index field stays 0 because it was never set.
      int tile = MapLoader.setTileType(0, 20);
      tile = MapLoader.setTileLayer(tile, 6);
      tile = MapLoader.setTileTrigger(tile, 17);
      tile = MapLoader.setTileStage(tile, 9);
      tile = MapLoader.setTileLine(tile, 15);
      assertEquals(20, MapLoader.getTileType(tile));
      assertEquals(6, MapLoader.getTileLayer(tile));
      assertEquals(17, MapLoader.getTileTrigger(tile));
      assertEquals(9, MapLoader.getTileStage(tile));
      assertEquals(15, MapLoader.getTileLine(tile));
      assertEquals(0, MapLoader.getTileIndex(tile));

      MapLoader loader = new MapLoader();
      // levelWidth is static and is set by loadLevel. Level 2 is 40 wide and square, so it has 40
      // × 40 = 1600 tiles.
      loader.loadLevel(2);
      assertEquals(40, MapLoader.levelWidth);
      assertEquals(1600, loader.tiles.length);
      assertEquals(1, MapLoader.getTileType(loader.tiles[0]));
      assertEquals(0, MapLoader.getTileType(loader.tiles[1415]));
   }

   @Test
   public void queuesDropWhatDoesNotFit() throws Exception {
      for (int i = 0; i < 12; i++) {
         GameThread.pushEvent(1, 100 + i);
      }
      // After 12 pushes, the slot at eventHead holds the argument of the fourth push (103).
      assertEquals(103, GameThread.eventArgs[GameThread.eventHead]);
      for (int i = 0; i < 8; i++) {
         GameThread.pushMessage("m" + i);
      }
      // Only 6 of the 8 pushed messages are kept, and the last one, m7, is among those dropped.
      assertEquals(6, messages().size());
      assertFalse(messages().contains("m7"));
   }
}
