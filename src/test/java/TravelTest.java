/*
 * Takes the portals from the town down to level 5 and back up, checking level, arrival tile and
 * night mode, and that each level keeps its state across visits. tile() turns the player's pixel
 * position into a tile index, using 16-pixel tiles and the current levelWidth. The fixed random
 * source makes each portal trip repeatable.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TravelTest extends GameHarness {
   private int tile() {
      return GameThread.player.y / 16 * MapLoader.levelWidth + GameThread.player.x / 16;
   }

   @Test
   public void downToDixia5AndBackUpKeepingEachLevel() throws Exception {
      newGame();
      assertFalse(GameThread.nightMode);
      GameThread.random = fixed(0);
      takePortal(102, LEFT);
      assertEquals(1, MapLoader.currentLevel);
      assertTrue(GameThread.nightMode);
      assertEquals(34, tile());
      assertNotNull(MapLoader.levelObjects[0]);

      // rukouNPC1 at the entrance
      talkTo(92);
      assertEquals("守卫", GameThread.dialogTitle);
      assertEquals(1, GameThread.stageIndex);
      finishTalk();
      assertEquals(2, GameThread.sceneState);

      // underground the bones (type 4) can be walked through
      GameThread.player.setPosition(20 * 10 + 10);
      hold(RIGHT, 10);
      assertTrue(GameThread.player.x >= 200);

      descendTo(5);
      assertEquals(5, MapLoader.currentLevel);
      assertEquals(126, tile());
      GameThread.random = fixed(0);
      // Each row holds the portal tile, the facing key, the level reached and the tile arrived on.
      int[][] up = {{125, LEFT, 4, 193}, {111, RIGHT, 3, 221}, {54, RIGHT, 2, 235}, {133, LEFT, 1, 226}, {35, RIGHT, 0, 161}};
      for (int i = 0; i < up.length; i++) {
         takePortal(up[i][0], up[i][1]);
         assertEquals(up[i][2], MapLoader.currentLevel);
         assertEquals(up[i][3], tile());
         assertEquals(2, GameThread.sceneState);
      }
      assertFalse(GameThread.nightMode);
      assertEquals(1, MapLoader.getTileStage(game.mapData.tiles[603]));

      // dixia1 again: its init does not run twice and its NPC and portals are still there
      takePortal(102, LEFT);
      assertEquals(1, MapLoader.currentLevel);
      assertEquals(2, GameThread.sceneState);
      assertEquals(1, MapLoader.getTileStage(game.mapData.tiles[92]));
      assertEquals(3, MapLoader.getTileLayer(game.mapData.tiles[224]));
   }
}
