/*
 * Checks that losing a battle on underground level 3 sends the party, at 1 HP and in night mode,
 * to tile column 15, row 35 of level 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DefeatBelowTest extends GameHarness {
   @Test
   public void aPartyBeatenInDixia3WakesInDixia2() throws Exception {
      newGame();
      descendTo(3);
      // Tile index 168 is chosen as a spot off the level's scripted tiles where encounter can roll
      // a battle.
      GameThread.player.setPosition(20 * 8 + 8);
      GameThread.player.attack = 1;
      GameThread.player.defense = 0;
      GameThread.player.hp = 1;
      BattleTest.encounter();
      assertEquals(6, GameThread.sceneState);
      fightOut();
      assertEquals(2, GameThread.sceneState);
      assertEquals(2, MapLoader.currentLevel);
      assertTrue(GameThread.nightMode);
      assertEquals(15 * 16, GameThread.player.x);
      assertEquals(35 * 16, GameThread.player.y);
      assertEquals(1, GameThread.player.hp);
   }
}
