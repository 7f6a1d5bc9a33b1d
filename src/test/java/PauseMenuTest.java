/*
 * Opens each row of the pause menu in turn, from resume to quit, and checks its screen, messages
 * and effects. The equipment part checks that the weapon's bonus is added once on leaving and
 * removed again when it is taken off. The save written here goes to the temporary home set by
 * GameHarness.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseMenuTest extends GameHarness {
   /**
    * Every row is reached from a fresh pause menu on screen 1, so the row number is the count of
    * DOWN presses.
    */
   private void pauseRow(int row) throws Exception {
      press(SOFT_LEFT);
      assertEquals(1, game.sceneManager.currentScreen);
      press(DOWN, row);
      press(FIRE);
   }

   @Test
   public void everyEntryOfThePauseMenu() throws Exception {
      newGame();
      pauseRow(0);
      assertEquals(2, GameThread.sceneState);

      // 道具 without potions, then with them: flat heal for one member, the whole party for 2 and 3
      pauseRow(2);
      assertTrue(messages().contains("没有药品"));
      assertEquals(1, game.sceneManager.currentScreen);
      game.itemBag.itemCounts[0] = 1;
      game.itemBag.itemCounts[2] = 1;
      GameThread.player.hp = 100;
      // With potions, FIRE opens the list on screen 6; the next two FIREs use potion 0 (100 to
      // 150) and then potion 2 (150 to 180).
      press(FIRE);
      assertEquals(6, game.sceneManager.currentScreen);
      press(FIRE);
      assertEquals(150, GameThread.player.hp);
      assertEquals(0, game.itemBag.itemCounts[0]);
      press(FIRE);
      assertEquals(180, GameThread.player.hp);
      assertTrue(messages().contains("所有人HP增加"));
      press(SOFT_RIGHT);
      press(SOFT_RIGHT);
      assertEquals(2, GameThread.sceneState);

      // 状态: a weapon from the bag is equipped with FIRE, taken off with *, stats follow on leaving
      Item sword = new Item("短剑");
      sword.setSlot(2, 9);
      sword.setSlot(4, 2);
      game.itemBag.addItem(sword, false);
      int attack = GameThread.player.attack;
      pauseRow(1);
      assertEquals(3, game.sceneManager.currentScreen);
      press(FIRE);
      assertEquals(13, game.sceneManager.currentScreen);
      press(DOWN, 2);
      // DOWN 2 selects the weapon slot, index 2 of the inventory; screen 17 lists the one item in
      // the bag that fits it.
      press(FIRE);
      assertEquals(17, game.sceneManager.currentScreen);
      assertEquals(1, game.sceneManager.itemCounts[17]);
      press(FIRE);
      Item weapon = GameThread.player.inventory[2];
      assertNotNull(weapon);
      assertEquals(0, game.itemBag.items.size());
      press(SOFT_RIGHT);
      assertEquals(13, game.sceneManager.currentScreen);
      // The bonus is applied when backing out to screen 13, taken as the weapon's slot-2 value.
      assertEquals(attack + weapon.getSlot(2), GameThread.player.attack);
      // backing out again adds the bonus no second time
      press(FIRE);
      press(SOFT_RIGHT);
      assertEquals(attack + weapon.getSlot(2), GameThread.player.attack);
      press(FIRE);
      press(STAR);
      assertNull(GameThread.player.inventory[2]);
      assertEquals(1, game.itemBag.items.size());
      // After * takes the weapon off, three right soft keys and one more lead back to the map,
      // where attack is the starting value again.
      press(SOFT_RIGHT, 3);
      press(SOFT_RIGHT);
      assertEquals(2, GameThread.sceneState);
      assertEquals(attack, GameThread.player.attack);

      // 任务 with no quest, 存储, 帮助's two pages
      pauseRow(3);
      assertEquals(18, game.sceneManager.currentScreen);
      press(SOFT_RIGHT);
      // From the task screen, one right soft key returns to the menu with its cursor still on row
      // 3, so DOWN reaches 存储 and a further DOWN reaches 帮助.
      press(DOWN);
      press(FIRE);
      assertTrue(messages().contains("存储成功"));
      press(DOWN);
      press(FIRE);
      assertEquals(28, game.sceneManager.currentScreen);
      press(DOWN);
      assertEquals(1, GameThread.menuIndex);
      press(UP);
      assertEquals(0, GameThread.menuIndex);
      press(SOFT_RIGHT);
      assertEquals(2, GameThread.sceneState);

      // 退出
      pauseRow(6);
      // The game thread is expected to end within five seconds of choosing 退出.
      game.join(5000);
      assertFalse(game.isAlive());
   }
}
