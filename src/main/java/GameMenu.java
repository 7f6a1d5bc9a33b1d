/*
 * Drives the game's menu screens: each screen has an integer ID from 0 to 28, and that ID indexes
 * the per-screen cursor, item-count and scroll arrays. currentScreen selects which screen
 * handleKey and drawScreen act on. Key codes enter through handleKey, which moves the current
 * screen's cursor or runs its confirm or cancel handler. Those handlers change party, bag and gold
 * state on the shared GameThread, then switch screens with setScreen or by writing
 * GameThread.sceneState. drawScreen paints the current screen, and on the equipment and sell
 * screens it also rebuilds the item count and the filteredIndices map that the next confirm reads,
 * so those lists must be drawn before a choice is made.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMenu {

//<editor-fold defaultstate="collapsed" desc="常量.">
    public String[] mainMenuItems = new String[]{"开始游戏", "读取进度", "游戏帮助", "关于", "退出游戏"};
    /**
     * Row order matches the cursor cases 0 to 6 in handlePauseMenu, so a row inserted here also
     * needs a case there.
     */
    public String[] pauseMenuItems = new String[]{"继续", "状态", "道具", "任务", "存储", "帮助", "退出"};
    /**
     * Index i here lines up with healAmounts[i], potionPrices[i] and slot i of the bag's
     * itemCounts array, so the four arrays must keep the same order and length.
     */
    public String[] potionNames = new String[]{"微效恢复药水", "中效恢复药水 ", "强效恢复药水 ", "极效恢复药水 "};
    /**
     * For potions 0 and 1 in a one-member party, these are flat HP amounts. In every other heal
     * they are percents of maxHp, so 180 on a maxHp of 200 adds 360 before the clamp to maxHp.
     */
    public int[] healAmounts = new int[]{50, 110, 180, 240};
    /**
     * buyPotion compares the player's gold with the entry at cursors[7], and drawPotionShop
     * appends the same number to each potion name as its shown price.
     */
    public int[] potionPrices = new int[]{250, 500, 1000, 3000};// 药水售价
    /**
     * Five rows on the weapon shop screen 11. The highlighted row is passed to Bag.createItem and
     * indexes GameConfig.itemTiers, so a row here needs a matching tier row there.
     */
    public String[] equipSlotLabels = new String[]{"头盔", "胸甲", "武器", "副手", "鞋子"};
    public String noMoneyMessage = "金钱不足";
    /**
     * In the task and join handlers, row 0 of each two-option list accepts or kills and row 1
     * declines or explains.
     */
    public String[] rescueOptions = new String[]{"愿意", "不愿意"};
    public String[] giveMoneyOptions = new String[]{"愿意", "不愿意"};
    public String[] visitKnightOptions = new String[]{"愿意", "不愿意"};
    public String[] rangerJoinOptions = new String[]{"杀死", "解释"};
    public String[] knightJoinOptions = new String[]{"杀死", "解释"};

    /**
     * Drawn by drawBattleMenu with five visible rows, so all commands fit without scrolling.
     */
    public static final String[] battleCommands = new String[]{"攻击", "施法", "道具", "畏惧", "托管"};
    /**
     * Index i names inventory slot i of a party member. It is also the value that drawEquipSelect
     * compares with an item's getSlot(4) when filtering the bag.
     */
    public static final String[] equipSlotNames = new String[]{"头盔", "胸甲", "武器", "副手", "鞋子"};
    /**
     * Row 0 leads to the buy screen 11 and row 1 to the sell screen 19 through handleTradeChoice.
     */
    public String[] equipTradeOptions = new String[]{"买装备", "卖装备"};

//</editor-fold>
// ==================== 菜单系统字段 ====================
    public int currentScreen = 0;// 当前显示的菜单页面ID
    /**
     * Holds 29 entries so that every screen ID from 0 to 28 has its own cursor. A screen keeps its
     * cursor while the player visits another one, unless setScreen is asked to reset it.
     */
    public int[] cursors = new int[29];           // 每个页面的当前光标位置
    /**
     * Serves as the upper bound for cursor wrapping and list drawing. Fixed lists get their counts
     * in the constructor; screens 3, 6, 16, 17 and 19 have theirs rewritten from party size,
     * potion stock or bag contents at runtime.
     */
    public int[] itemCounts = new int[29];        // 每个页面的菜单项数量
    /**
     * Holds the first visible row of each screen's list, written back by the list-drawing methods
     * each frame so scrolling stays stable between frames.
     */
    public int[] scrollOffsets = new int[29];     // 每个页面的滚动偏移量
    /**
     * Both pending values start at -1 and are written only by setPendingStage in this class.
     */
    public int pendingStage = -1;
    public int pendingLine = -1;

// ==================== 药水管理字段 ====================
    public int healPotionIndex = -1;              // 要使用的药水索引

// ==================== 队伍管理字段 ====================
    public int partyMemberIndex = 0;              // 当前选中的队伍成员索引
    /**
     * Inventory slot index 0 to 4, taken from the cursor of screen 13, 14 or 15. Equipping, key-12
     * unequipping and the bag filter on screen 17 all act on this slot.
     */
    public int equipSlotIndex = 0;                // 当前选中的装备槽位索引

    /**
     * Maps row n of the list on screen 17 or 19 to an index in the bag's items Vector. It is
     * rebuilt during drawing, so a confirm uses the map built by the most recent frame.
     */
    public int[] filteredIndices;  // 过滤后的物品索引数组

    /**
     * Shared game object that supplies the party array, the item bag, saving and loading, and map
     * drawing for the screens here.
     */
    public GameThread game;                       // 游戏主对象

// ==================== 其他状态字段 ====================
    public int rescueTargetId = -1;
    public int scrollStep = 0;
    public int rescueKills = 0;
    public int highestEnemyId = 0;

// ==================== 任务状态字段 ====================
    public boolean rescueTaskActive = false;      // 营救任务是否激活
    /**
     * The task handlers set the flags on this object, but the busy checks and the quest log read
     * the same flags through game.sceneManager.
     */
    public boolean giveMoneyTaskActive = false;   // 给钱任务是否激活
    public boolean visitKnightTaskActive = false; // 访问骑士任务是否激活
    public boolean darkKnightJoined = false;      // 暗骑士是否加入
    public boolean darkRangerJoined = false;      // 暗游侠是否加入

    public boolean isFirstOpen = false;
    public boolean rescueTaskDone = false;
    public boolean giveMoneyTaskDone = false;
    public boolean visitKnightTaskDone = false;
    public boolean firstBossDefeated = false;
    public boolean secondBossDefeated = false;
    public boolean thirdBossDefeated = false;

    /**
     * Entry n is the potion type shown in row n of the potion use screen 6. refreshPotionList
     * fills only the first itemCounts[6] entries.
     */
    public int[] potionIndexMap = new int[4];      // 药水索引映射
    /**
     * Parallel to potionIndexMap. Entries past itemCounts[6] may keep stale names, but
     * drawMenuList stops drawing at the item count, so they are never shown.
     */
    public String[] potionLabels = new String[4];  // 药水标签数组
    private int equipScrollIndex = 0;                     // 装备选择索引
    /**
     * statColor indexes this array by the number of positive values among an item's first four
     * stats, so 0 to 4 selects one of the five colors.
     */
    public int[] statColors = new int[]{0xFFFFFFFF, 0xFF00FF00, 0xFF0F0073, 0xFFDCA000, 0xFFB300FF};// 按装备有效属性数量取色

    /**
     * Fixes item counts only for screens whose lists never change. Screens 3, 6, 16, 17 and 19 are
     * left at zero here and are filled in when those screens are entered or drawn.
     */
    public GameMenu(GameThread game) {
        this.game = game;
        itemCounts[0] = mainMenuItems.length;
        itemCounts[1] = pauseMenuItems.length;
        itemCounts[7] = potionNames.length;
        itemCounts[10] = rescueOptions.length;
        itemCounts[12] = battleCommands.length;
        // 设置其他页面的数量
        itemCounts[11] = equipSlotLabels.length;
        itemCounts[19] = equipSlotLabels.length;
        itemCounts[20] = equipTradeOptions.length;
        itemCounts[23] = giveMoneyOptions.length;
        itemCounts[24] = visitKnightOptions.length;
        itemCounts[25] = rangerJoinOptions.length;
        itemCounts[26] = knightJoinOptions.length;
        itemCounts[17] = equipSlotNames.length;
    }

    /**
     * 设置当前页面
     */
    public final void setScreen(int nextScreen, boolean resetCursor, boolean setPause) {
        if (setPause) {
            GameThread.sceneState = 5;
        }
        currentScreen = nextScreen;// 设置页面索引
        if (resetCursor) {
            cursors[nextScreen] = 0;    // 重置当前页面的光标位置为 0
            scrollOffsets[nextScreen] = 0; // 重置当前页面的滚动偏移量为 0
        }
    }

    /**
     * 设置待载入的剧情段与起始行.
     */
    public final void setPendingStage(int stage, int line) {
        pendingStage = stage;
        pendingLine = line;
    }

    /**
     * 处理按键输入.
     */
    public final void handleKey(int key) {
        // Codes 1 to 4 are directions, 6 and 18 both confirm, 7 cancels, and 12 acts only on
        // screen 17; any other code is ignored.
        switch (key) {
            case 1:
                moveUp();
                break;
            case 2:
                moveDown();
                break;
            case 3:
                moveLeft();
                break;
            case 4:
                moveRight();
                break;
            case 6:
            case 18:
                confirmSelection();
                break;
            case 7:
                cancel();
                break;
            case 12:
                switch (currentScreen) {
                    case 17:// 装备界面: 卸下装备
                        // Puts the worn item at the end of the bag and empties the slot. Stats are
                        // not recalculated here; they change when the player cancels out of screen
                        // 17, which calls recalcStats.
                        if (game.party[partyMemberIndex].inventory[equipSlotIndex] != null) {
                            game.itemBag.items.addElement(game.party[partyMemberIndex].inventory[equipSlotIndex]);// 将装备加入背包
                        }
                        game.party[partyMemberIndex].inventory[equipSlotIndex] = null;// 清空装备槽
                        break;
                }
                break;
        }
    }


    /**
     * Screens 3 and 7 list their items in a row, so they ignore up and down and use left and right
     * instead. Elsewhere the cursor wraps: at row 0 of a five-item list it moves to row 4.
     */
    public final void moveUp() {
        switch (currentScreen) {
            case 3:// 队伍成员选择界面
            case 7:// 药水商店界面
                break;
            case 28:// 帮助界面
                GameThread.menuIndex = 0;
                break;
            default:
                cursors[currentScreen]--;// 减少当前页面的光标位置
                if (cursors[currentScreen] < 0) {
                    cursors[currentScreen] = itemCounts[currentScreen] - 1;
                    // With an item count of zero, wrapping gives -1, so the cursor is pinned to 0.
                    if (cursors[currentScreen] < 0) {
                        cursors[currentScreen] = 0;
                    }
                }
                break;
        }
    }

    /**
     * 向下移动
     */
    public final void moveDown() {
        // Wraps from the last row back to 0. With an item count of zero, the cursor becomes 1,
        // which is at least 0, so it also returns to 0.
        switch (currentScreen) {
            case 3:// 队伍成员信息界面
            case 7:// 药水商店界面
                break;
            case 28:// 帮助界面
                GameThread.menuIndex = 1;
                break;
            default:
                cursors[currentScreen]++;// 增加当前页面的光标位置
                if (cursors[currentScreen] >= itemCounts[currentScreen]) {
                    cursors[currentScreen] = 0;    // 超过最后一项时回到第一项
                }
                break;
        }
    }

    /**
     * 处理向左移动的逻辑，根据当前页面动态调整光标位置
     */
    private void moveLeft() {
        // Only screens 3 and 7 move their cursor sideways, wrapping the same way moveUp does.
        // Screens 11 and 17 change equipScrollIndex instead.
        switch (currentScreen) {
            case 3:// 队伍成员信息界面
            case 7:// 药水商店界面
                cursors[currentScreen]--;// 减少当前页面的光标位置
                if (cursors[currentScreen] < 0) {
                    cursors[currentScreen] = itemCounts[currentScreen] - 1;    // 循环到最后一项
                    if (cursors[currentScreen] < 0) {
                        cursors[currentScreen] = 0;
                    }
                }
                break;
            case 11:// 装备店界面.
            case 17:// 装备选择界面
                equipScrollIndex--;// 减少装备选择索引
                if (equipScrollIndex < 0) {
                    equipScrollIndex = game.itemBag.items.size() - 1;
                    equipScrollIndex = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 处理向右移动的逻辑，根据当前页面动态调整光标位置
     */
    private void moveRight() {
        // Mirrors moveLeft: screens 3 and 7 step forward and wrap past the last item back to 0.
        switch (currentScreen) {
            case 3:// 队伍成员信息界面
            case 7:// 药水商店界面
                cursors[currentScreen]++;// 增加当前页面的光标位置
                if (cursors[currentScreen] >= itemCounts[currentScreen]) {
                    cursors[currentScreen] = 0;// 超过最后一项时回到第一项
                }
                break;
            case 11:// 装备界面.
            case 17:// 装备选择界面
                equipScrollIndex++;// 增加装备选择索引
                if (equipScrollIndex > game.itemBag.items.size() - 1) {
                    equipScrollIndex = 0;// 确保索引不超过背包大小
                }
                break;
            default:
                break;
        }
    }

    /**
     * 根据当前页面处理用户确认操作
     */
    private void confirmSelection() {
        // Dispatches the confirm key by screen. Screens without a case, such as 18 and 28, ignore
        // it.
        int i;
        switch (currentScreen) {
            case 0://主菜单界面
                handleMainMenu();
                break;
            case 1://暂停菜单界面
                handlePauseMenu();
                break;
            case 3://队伍成员信息界面
                openEquipmentMenu();
                break;
            case 6://地图药水使用界面
                // usePotion has already removed one bottle from the bag and refreshed the list. A
                // negative result means the list was empty and nothing was used.
                healPotionIndex = usePotion(); // 使用药水恢复生命值
                if (healPotionIndex < 0) {
                    return; // 如果没有使用药水，直接返回
                }
                // Potions 2 and 3 heal every member by a percent of maxHp. For example, maxHp 120
                // with potion 2 adds 120 * 180 / 100 = 216, which is then clamped to 120, so these
                // two effectively fill HP.
                if (healPotionIndex > 1) {
                    for (i = 0; i < GameThread.partySize; i++) {// 全队恢复生命值
                        int healAmount = healAmounts[healPotionIndex];
                        game.party[i].hp += game.party[i].maxHp * healAmount / 100;// 根据药水等级恢复生命值
                        if (game.party[i].hp > game.party[i].maxHp) {// 确保生命值不超过最大值
                            game.party[i].hp = game.party[i].maxHp;
                        }
                    }
                    GameThread.pushMessage("所有人HP增加");// 推送恢复生命的消息
                    return;
                }
                // A lone member gets the flat amount, for example +50 for potion 0. The break
                // keeps screen 6 open so that more potions can be used.
                if (GameThread.partySize == 1) {// 单人恢复生命值
                    GameThread.player.hp += healAmounts[healPotionIndex];
                    if (GameThread.player.hp > GameThread.player.maxHp) {// 确保生命值不超过最大值
                        GameThread.player.hp = GameThread.player.maxHp;
                    }
                    break;
                }
                // usePotion has already taken the potion from the bag, and screen 16 only picks
                // who receives it. Cancelling there puts it back and returns to screen 6.
                itemCounts[16] = GameThread.partySize; // 设置队伍大小
                setScreen(16, true, true); // 进入选择恢复对象界面
                break;
            case 7://药水商店界面
                buyPotion();
                break;
            case 10://营救少女任务接受界面.
                handleRescueTask();
                break;
            case 11://武器店买装备界面.
                buyEquipment();
                break;
            case 13://装备界面
                // Screens 13, 14 and 15 each show one member's slots, so the first argument is
                // that member's index and the cursor row is the slot.
                openEquipSlot(0, cursors[13]);
                break;
            case 14://装备界面
                openEquipSlot(1, cursors[14]);
                break;
            case 15://装备界面
                openEquipSlot(2, cursors[15]);
                break;
            case 16://选择恢复对象界面
                healMember();
                break;
            case 17://装备界面
                equipItem();
                break;
            case 19://武器店卖装备界面.
                sellItem();
                break;
            case 20://买卖装备选界面
                handleTradeChoice();
                break;
            case 23:// 给钱任务界面
                handleGiveMoneyTask();
                break;
            case 24:// 访问骑士任务界面
                handleVisitKnightTask();
                break;
            case 25:// 暗游侠加入界面
                handleRangerJoin();
                break;
            case 26:// 暗骑士加入界面
                handleKnightJoin();
                break;
        }
    }

    /**
     * 购买装备.
     */
    private void buyEquipment() {
        // The five shop rows buy an item of that slot for a fixed 5000 gold, the same figure
        // drawShopBuy prints. Gold is taken and the game saved only when the bag accepts the item.
        if (cursors[currentScreen] < 5) {
            if (GameThread.player.gold < 5000) {
                GameThread.pushMessage(noMoneyMessage);
            } else {
                // >>> 1 clears the sign bit of nextInt, so the remainder is never negative. With
                // three tiers for the row, tier is 0, 1 or 2.
                int tier = (GameThread.random.nextInt() >>> 1) % GameConfig.itemTiers[cursors[currentScreen]].length;
                Item item = Bag.createItem(cursors[currentScreen], tier, tier);
                if (game.itemBag.addItem(item, true)) {
                    GameThread.player.gold -= 5000;// 扣除金币
                    game.saveGame();              // 自动保存游戏
                }
            }
        } else if (game.itemBag.items.size() == 0) {
            GameThread.pushMessage("没有装备");// 如果背包为空，提示没有装备
        } else {
            setScreen(19, true, true);// 设置为卖装备界面
        }
    }

    /**
     * 卖出装备
     */
    private void sellItem() {
        // On screen 19, drawShopSell maps row n to bag index n, so the cursor is the Vector index.
        // Each sale pays a flat 100 gold, capped at 9999999.
        game.itemBag.items.removeElementAt(cursors[currentScreen]);
        GameThread.player.gold += 100;
        if (GameThread.player.gold > 9999999) {
            GameThread.player.gold = 9999999;
        }
        // itemCounts[19] still holds the count from the last frame, taken before this removal. If
        // the bag is now empty, the next drawShopSell recounts it and moves to screen 11 itself.
        if (itemCounts[currentScreen] <= 0) {
            setScreen(11, false, true);// 设置为买装备界面
        } else {
            cursors[currentScreen] = 0;
        }
    }

    /**
     * 将队员身上装备的属性累加到队员属性上.
     */
    public final void recalcStats() {
        int item;
        // The bonuses of the last call are taken off before the equipped totals are added, so
        // each call leaves maxHp, attack and defense raised by what is worn now. Slot 0 feeds
        // maxHp, slot 2 attack and slot 3 defense; slot 1 is not applied here.
        for (int i = 0; i < GameThread.partySize; i++) {
            game.party[i].maxHp -= game.party[i].equipHp;
            game.party[i].attack -= game.party[i].equipAttack;
            game.party[i].defense -= game.party[i].equipDefense;
            game.party[i].equipHp = game.party[i].equipAttack = game.party[i].equipDefense = 0;
            for (int j = 0; j < 5; j++) {
                if (game.party[i].inventory[j] != null) {
                    item = game.party[i].inventory[j].getSlot(0);
                    game.party[i].maxHp += item;
                    game.party[i].equipHp += item;
                    item = game.party[i].inventory[j].getSlot(2);
                    game.party[i].attack += item;
                    game.party[i].equipAttack += item;
                    item = game.party[i].inventory[j].getSlot(3);
                    game.party[i].defense += item;
                    game.party[i].equipDefense += item;
                }
            }
            // Removing the old bonus can drop maxHp below the current HP. For example, with maxHp
            // 150 that includes a 30 bonus and HP at 150, taking off the helmet leaves maxHp 120,
            // so HP is cut to 120.
            if (game.party[i].hp > game.party[i].maxHp) {
                game.party[i].hp = game.party[i].maxHp;
            }
        }
    }

    /**
     * 处理取消操作，根据当前页面返回到上一个页面或退出.
     */
    private void cancel() {
        // Screens that end a shop or the pause menu write sceneState 2, which the handlers use
        // when returning to play. Sub-screens go back to their parent without resetting its
        // cursor. The main menu ignores cancel.
        switch (currentScreen) {
            case 0://主菜单界面
                break;
            case 1://暂停菜单界面
                GameThread.sceneState = 2;
                break;
            case 3://队伍成员信息界面
                setScreen(1, false, true);// 返回暂停菜单
                break;
            case 6://药水使用界面
                setScreen(1, false, true);// 返回暂停菜单
                break;
            case 7://买药水界面
                GameThread.sceneState = 2;
                break;
            case 11://武器店买装备界面
                GameThread.sceneState = 2;
                break;
            case 13://装备界面
            case 14://装备界面
            case 15://装备界面
                setScreen(3, false, true);// 返回队伍成员信息界面
                break;
            case 16://选择恢复对象界面
                // usePotion took the potion on screen 6, so cancelling the target puts it back.
                game.itemBag.itemCounts[healPotionIndex]++;
                refreshPotionList();
                setScreen(6, false, true);// 返回药水使用界面
                break;
            case 17://装备选择界面
                // Equipping and unequipping on screen 17 only move items, so recalcStats runs here
                // to apply their bonuses before returning to the member's screen 13, 14 or 15 with
                // its cursor kept.
                recalcStats();// 重新计算状态
                switch (partyMemberIndex) {// 根据当前队伍成员索引返回相应的装备界面
                    case 0:
                        setScreen(13, false, true);
                        break;
                    case 1:
                        setScreen(14, false, true);
                        break;
                    case 2:
                        setScreen(15, false, true);
                        break;
                }
                break;
            case 18://任务界面
                setScreen(1, false, true);// 返回暂停菜单
                break;
            case 19://卖装备界面
                GameThread.sceneState = 2;
                break;
            case 20://买卖装备选界面
                GameThread.sceneState = 2;// 返回游戏状态
                break;
            case 28://帮助界面
                GameThread.menuIndex = 0;
                GameThread.sceneState = 2;
                break;
        }
    }

    /**
     * 处理主菜单.
     */
    private void handleMainMenu() {
        // If no save can be read, a new game is started instead of leaving the player on the menu.
        switch (cursors[0]) {
            case 0:// 开始游戏
                GameThread.sceneState = 8;
                break;
            case 1:// 读取进度
                if (game.loadGame()) {
                    GameThread.pushMessage("读取成功");
                } else {
                    GameThread.pushMessage("没有存档");
                    game.startNewGame();// 加载失败，开始新游戏
                }
                break;
            case 2:// 游戏帮助
                GameThread.sceneState = 3;
                break;
            case 3:// 关于
                GameThread.sceneState = 9;
                break;
            case 4:// 退出游戏
                game.running = false;
                break;
        }
    }

    /**
     * 处理暂停菜单界面
     */
    private void handlePauseMenu() {
        // In case 1 the count is written after setScreen, so currentScreen already points to
        // screen 3 when its member count is set. In case 2 the list is refreshed first, so the
        // empty check sees the current stock.
        switch (cursors[1]) {
            case 0:// 恢复游戏
                GameThread.sceneState = 2;
                break;
            case 1:// 查看队伍状态
                setScreen(3, true, true);
                itemCounts[currentScreen] = GameThread.partySize;// 获取队伍人数
                break;
            case 2:// 使用药水
                refreshPotionList();// 刷新药水列表
                if (itemCounts[6] <= 0) {
                    GameThread.pushMessage("没有药品");
                } else {
                    setScreen(6, true, true);// 设置为药水使用界面
                }
                break;
            case 3:// 查看任务
                setScreen(18, false, true);
                break;
            case 4:// 存储游戏
                if (game.saveGame()) {
                    GameThread.pushMessage("存储成功");
                } else {
                    GameThread.pushMessage("存储失败");
                }
                break;
            case 5:// 帮助
                setScreen(28, true, true);
                break;
            case 6:// 退出游戏
                game.running = false;
                break;
        }
    }

    /**
     * 购买药水
     */
    private void buyPotion() {
        // cursors[7] indexes both the price table and the bag's potion counts. For example, with
        // 800 gold, buying potion 1 leaves 300 gold, while trying potion 2 at 1000 shows the
        // not-enough-money message.
        int price = potionPrices[cursors[7]];
        if (GameThread.player.gold >= price) {
            game.itemBag.addCount(cursors[7], 1);// 将购买的药水添加到背包
            GameThread.player.gold -= price;
        } else {
            GameThread.pushMessage(noMoneyMessage); // 设置提示消息为“金钱不足”
        }
    }

    /**
     * 处理营救少女任务.
     */
    private void handleRescueTask() {
        // Accepting or refusing is allowed only while neither the give-money nor the visit-knight
        // flag on game.sceneManager is set; otherwise the busy message is shown. Every branch
        // returns to sceneState 2.
        if (!game.sceneManager.giveMoneyTaskActive && !game.sceneManager.visitKnightTaskActive) {
            switch (cursors[10]) {
                case 0:
                    GameThread.sceneState = 2;// 返回游戏状态
                    rescueTaskActive = true;// 开始营救任务
                    GameThread.pushMessage("接到营救少女任务");
                    break;
                case 1:
                    GameThread.sceneState = 2;// 返回游戏状态
                    rescueTaskActive = false;// 关闭营救任务
                    GameThread.pushMessage("你真的不愿意？");// 显示确认信息
                    break;
            }
            return;
        }
        GameThread.pushMessage("你看起来很忙");// 已有其他任务
        GameThread.sceneState = 2;
    }

    /**
     * 处理访问骑士任务的逻辑，根据用户的选择更新任务状态或显示提示信息
     */
    private void handleVisitKnightTask() {
        // Same rule as the rescue task: the two other task flags on game.sceneManager must both be
        // clear before this choice is applied.
        if (!game.sceneManager.giveMoneyTaskActive && !game.sceneManager.rescueTaskActive) {
            switch (cursors[24]) { // 根据当前菜单项的选择进行处理
                case 0:// 用户选择接受访问骑士任务
                    GameThread.sceneState = 2;// 返回游戏状态
                    visitKnightTaskActive = true;// 激活访问骑士任务
                    GameThread.pushMessage("接到访问骑士任务");// 显示任务接受的提示信息
                    break;
                case 1:// 用户选择拒绝访问骑士任务
                    GameThread.sceneState = 2;// 返回游戏状态
                    visitKnightTaskActive = false;// 关闭访问骑士任务
                    GameThread.pushMessage("你真的不愿意？");// 显示拒绝任务的提示信息
                    break;
            }
            return;
        }
        GameThread.pushMessage("你看起来很忙");// 已有其他任务
        GameThread.sceneState = 2;
    }

    private void handleGiveMoneyTask() {
        // Same rule as the rescue task, checking the rescue and visit-knight flags on
        // game.sceneManager.
        if (!game.sceneManager.rescueTaskActive && !game.sceneManager.visitKnightTaskActive) {
            switch (cursors[23]) {// 根据光标位置选择不同的任务信息
                case 0:
                    GameThread.sceneState = 2;// 返回游戏状态
                    giveMoneyTaskActive = true;// 激活给钱任务
                    GameThread.pushMessage("接到赠送金币任务");// 显示任务提示
                    break;
                case 1:
                    GameThread.sceneState = 2;// 返回游戏状态
                    giveMoneyTaskActive = false;// 关闭给钱任务
                    GameThread.pushMessage("你真的不愿意？");// 显示任务拒绝提示
                    break;
            }
            return;
        }
        GameThread.pushMessage("你看起来很忙");// 已有其他任务
        GameThread.sceneState = 2;
    }

    private void handleRangerJoin() {
        // Both choices load a stage line, create the ranger and mark him as joined; they differ in
        // the line loaded and in darkRangerMode. Only choice 1 writes sceneState 2 here.
        switch (cursors[25]) { // 根据当前菜单项的索引进行处理
            case 0: // 选择杀死
                game.loadStage(6, 20);
                GameThread.pushMessage("暗游侠加入了队伍"); // 显示暗游侠加入队伍的提示信息
                game.darkRangerMode = true;
                game.createRanger(); // 创建暗游侠
                darkRangerJoined = true; // 标记暗游侠已加入
                break;
            case 1: // 选择解释
                GameThread.sceneState = 2; // 返回游戏状态
                game.loadStage(6, 25);
                game.darkRangerMode = false;
                game.createRanger(); // 创建暗游侠
                darkRangerJoined = true; // 标记暗游侠已加入
                break;
        }
    }

    /**
     * 处理骑士加入的逻辑，根据当前菜单项的选择进行不同的操作
     */
    private void handleKnightJoin() {
        // Each choice sets darkKnightJoined and visitKnightTaskActive to the same value, loads its
        // stage line, sets darkKnightMode and then creates the knight.
        switch (cursors[26]) {// 根据当前菜单项的索引进行处理
            case 0:// 选择杀死
                GameThread.sceneState = 2;// 返回游戏状态
                darkKnightJoined = true;// 标记暗骑士已加入
                game.loadStage(7, 15);
                GameThread.pushMessage("暗骑士加入了队伍");// 显示暗骑士加入队伍的提示信息
                visitKnightTaskActive = true;// 设置访问骑士任务为激活状态
                game.darkKnightMode = true;
                game.createKnight();// 创建暗骑士
                break;
            case 1:// 选择解释
                GameThread.sceneState = 2;// 返回游戏状态
                darkKnightJoined = false;// 标记暗骑士未加入
                game.loadStage(7, 19);
                game.darkKnightMode = false;
                visitKnightTaskActive = false;// 关闭访问骑士任务
                game.createKnight();
                break;
        }
    }

    /**
     * usePotion 方法用于处理使用药水的逻辑，包括检查药水数量、更新药水库存、刷新药水列表，并返回选中的药水索引
     */
    public final int usePotion() {
        // The potion type is read before refreshPotionList, because the refresh rebuilds
        // potionIndexMap. For example, with counts {1,0,2,0} the map is [0,2]; using row 0 empties
        // type 0, the map becomes [2], but 0 is still returned.
        if (itemCounts[6] <= 0) {// 检查药水数量是否足够
            GameThread.pushMessage("没有药品");// 显示提示消息
            return -1; // 数量不足，返回 -1
        }
        int[] counts = game.itemBag.itemCounts;// 背包中的药水数量
        int potionIndex = potionIndexMap[cursors[6]];// 刷新列表前记下选中的药水
        counts[potionIndex]--;// 扣除一瓶药水
        refreshPotionList();
        return potionIndex;// 返回选中的药水索引
    }

    /**
     * 刷新药水列表，从背包中筛选出有效的药水项，更新菜单项的统计信息
     */
    public final void refreshPotionList() {
        // Compacts the stocked potion types into consecutive rows. Counts {0,3,0,1} give
        // potionIndexMap [1,3] and itemCounts[6] = 2, and a cursor left at 2 is reset to 0.
        int[] counts = game.itemBag.itemCounts;// 获取背包中所有物品的数量
        int position = 0;// 初始化计数器，用于记录有效药水项的数量
        for (int i = 0; i < counts.length; i++) { // 遍历所有物品，筛选出有效的药水项
            if (counts[i] > 0) {// 仅处理数量大于 0 的物品
                potionIndexMap[position] = i;// 将药水项的索引存储到 potionIndexMap 中
                potionLabels[position] = potionNames[i];// 将药水项的名称存储到 potionLabels 中
                position++;// 增加计数器
            }
        }
        itemCounts[6] = position;// 更新菜单项的数量为有效药水项的数量
        if (cursors[6] >= itemCounts[6]) {
            cursors[6] = 0;
        }
    }

    /**
     * 设置当前页面为装备菜单，并根据光标位置切换到相应的装备槽位
     */
    private void openEquipmentMenu() {
        // Party rows 0 to 2 open screens 13 to 15. The count is then written for whichever screen
        // is current, giving the five equipment slots.
        switch (cursors[3]) {// 获取当前光标位置
            case 0:
                setScreen(13, true, true);
                break;
            case 1:
                setScreen(14, true, true);
                break;
            case 2:
                setScreen(15, true, true);
                break;
        }
        itemCounts[currentScreen] = equipSlotNames.length;// 更新当前页面的菜单项数量
    }

    /**
     * 设置装备槽位索引和当前页面为物品选择界面
     *
     * @param memberIndex 队友索引
     * @param slotIndex 槽位索引
     */
    private void openEquipSlot(int memberIndex, int slotIndex) {
        // Resets the cursor of screen 17; its item list and count are filled by drawEquipSelect on
        // the next frame.
        partyMemberIndex = memberIndex;
        equipSlotIndex = slotIndex;
        setScreen(17, true, true);
    }

    /**
     * 恢复指定队友的生命值
     */
    private void healMember() {
        // 使用药水恢复生命值
        int healAmount = healAmounts[healPotionIndex];
        // The cursor on screen 16 is the party index, and the heal is a percent of that member's
        // maxHp. For example, maxHp 100 with potion 0 adds 100 * 50 / 100 = 50.
        game.party[cursors[currentScreen]].hp += game.party[cursors[currentScreen]].maxHp * healAmount / 100;

        // 确保生命值不超过最大值
        if (game.party[cursors[currentScreen]].hp > game.party[cursors[currentScreen]].maxHp) {
            game.party[cursors[currentScreen]].hp = game.party[cursors[currentScreen]].maxHp;
        }

        // 推送恢复生命的消息
        GameThread.pushMessage(new StringBuffer().append(game.party[cursors[currentScreen]].name).append("HP已增加").toString());

        // 返回药水使用界面
        setScreen(6, false, true);
    }

    /**
     * 装备或卸载物品
     */
    private void equipItem() {
        // itemCounts[17] and filteredIndices come from the last drawEquipSelect. The old item is
        // appended to the end of the Vector before the chosen one is removed; appending does not
        // shift earlier indices, so filteredIndices still points at the chosen item. The cursor
        // returns to 0 because the list shrinks.
        if (itemCounts[currentScreen] > 0) {
            Item item = (Item) game.itemBag.items.elementAt(filteredIndices[cursors[currentScreen]]);// 获取当前选中的物品

            if (game.party[partyMemberIndex].inventory[equipSlotIndex] != null) {// 如果装备槽已有物品，先将其放入背包
                game.itemBag.items.addElement(game.party[partyMemberIndex].inventory[equipSlotIndex]);
            }

            game.party[partyMemberIndex].inventory[equipSlotIndex] = item;// 装备新物品
            game.itemBag.items.removeElementAt(filteredIndices[cursors[currentScreen]]);
        }
        cursors[currentScreen] = 0;
    }

//--------------------------绘制游戏画面.
    /**
     * 滚动列表光标.
     */
    private void drawScrollCursor(Graphics g, int menuNumCount) {
        // Uses the same scroll window rule as drawMenuList and then draws the arrow above the
        // highlighted column. The x position is 25 * cursor + 16, so cursor 2 gives 66, the x at
        // which drawPotionShop draws the third potion.
        int menuSliderTop = scrollOffsets[currentScreen];
        if (cursors[currentScreen] == 0 || itemCounts[currentScreen] < menuNumCount) {
            menuSliderTop = 0;
        } else if (cursors[currentScreen] == itemCounts[currentScreen] - 1) {
            menuSliderTop = itemCounts[currentScreen] - menuNumCount;
        }
        if (cursors[currentScreen] - menuSliderTop < 0) {
            menuSliderTop = cursors[currentScreen];
        }
        if (cursors[currentScreen] - menuSliderTop > menuNumCount - 1) {
            menuSliderTop = cursors[currentScreen] - menuNumCount + 1;
        }
        scrollOffsets[currentScreen] = menuSliderTop;
        GameConfig.drawSprite(g, GameConfig.spriteImages[2],//绘制光标
                9 * cursors[currentScreen] + 16 * (cursors[currentScreen] + 1),
                GameConfig.frameCounter % 2 + 35,
                0, 0, 14, 15, 0, 270);
    }

    /**
     * 绘制数据页面.<br>
     * cursors[currentScreen]变量，这个变量通常表示当前界面上光标的位置或当前选中的选项。通过这个变量，函数可以知道当前界面的状态，并据此绘制相应的界面内容.
     */
    public final void drawScreen(Graphics g) {
        // Screens with no case here, such as 12, draw nothing through this method.
        switch (currentScreen) {
            case 0:// 绘制主菜单界面
                drawMainMenu(g);
                break;
            case 1:// 绘制暂停菜单界面
                drawPauseMenu(g);
                break;
            case 3:// 绘制队伍成员信息界面
                drawPartyStatus(g);
                break;
            case 6:// 绘制恢复药水界面
                game.drawMap(g);
                drawPotionList(g);
                break;
            case 7:// 绘制买药水界面
                drawPotionShop(g);// 买药水界面
                break;
            case 10:// 绘制营救少女任务界面
                drawRescueMenu(g);
                break;
            case 11:// 绘制武器店买装备界面
                drawShopBuy(g);
                GameConfig.drawText(g, "彼德武器连锁店", 75, 9, 17, 0xFFFFFFFF, 0);
                GameConfig.drawText(g, "购买", 55, 59, 17, 0xFFFFFFFF, 0);
                GameConfig.drawText(g, "价格", 55, 81, 17, 0xFFFFFFFF, 0);
                GameConfig.drawText(g, "赌博方式交易", 75, 32, 17, 0xFFFFFFFF, 0);
                break;
            case 13:// 绘制装备槽位界面
                drawEquipSlot(g, 0);
                break;
            case 14:// 绘制装备槽位界面
                drawEquipSlot(g, 1);
                break;
            case 15:// 绘制装备槽位界面
                drawEquipSlot(g, 2);
                break;
            case 16:// 绘制选择恢复对象界面
                drawHealMenu(g);
                break;
            case 17:// 绘制背包物品选择界面
                drawEquipSelect(g);
                break;
            case 18:// 绘制任务界面
                drawQuestLog(g);
                break;
            case 19:// 绘制武器店卖装备界面
                drawShopSell(g);
                GameConfig.drawText(g, "彼德武器连锁店", 75, 9, 17, 0xFFFFFFFF, 0);
                GameConfig.drawText(g, "卖出该物品", 75, 59, 17, 0xFFFFFFFF, 0);
                GameConfig.drawText(g, "价格", 55, 81, 17, 0xFFFFFFFF, 0);
                break;
            case 20:// 绘制买卖装备选界面
                drawTradeMenu(g);// 买卖装备选界面
                break;
            case 23:// 绘制给钱任务界面
                drawGiveMoney(g);
                break;
            case 24:// 绘制访问骑士任务界面
                drawVisitKnight(g);
                break;
            case 25: // 绘制暗游侠加入界面
                drawRangerJoin(g);
                break;
            case 26: // 绘制暗骑士加入界面
                drawKnightJoin(g);
                break;
            case 28:// 绘制帮助界面
                game.drawMenu(g, GameConfig.pauseHelpText);
                break;
        }
    }

// 商店界面相关    
    /**
     * 绘制商店购买界面.
     */
    private void drawShopBuy(Graphics g) {
        // Draws a frame over the map, divider strips and five slot icons at y = 19 * i;
        // drawPointer boxes the highlighted icon with the same spacing. The 5000 price is a
        // constant string beside the player's gold.
        game.drawMap(g);
        GameMenu.drawFrame(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        for (int i = 0; i < GameConfig.screenHeight / 16; i++) {
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 25, 0 + 16 * i, 105, 0, 16, 7, 0, 90);
        }
        for (int i = 0; i < GameConfig.screenWidth / 16; i++) {
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 25 + 16 * i, 23, 105, 0, 16, 7, 0, 0);
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 25 + 16 * i, 47, 105, 0, 16, 7, 0, 0);
        }
        for (int i = 0; i < GameConfig.screenWidth / 16; i++) {
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 25 + 16 * i, 100, 105, 0, 16, 7, 1, 0);
        }
        for (int i = 1; i < 6; i++) {
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 7, 19 * i, 13 * i - 13, 1, 13, 13, 0, 0);
        }
        GameThread.drawNumber(g, "5000", 81, 81);
        GameThread.drawNumber(g, new StringBuffer().append(GameThread.player.gold).append("").toString(), 81, 109);
        GameConfig.drawSprite(g, GameConfig.spriteImages[0], 51, 112, 73, 8, 8, 8, 0, 0);
        drawPointer(g, 5);
        drawMenuList(g, equipSlotLabels, 81, 59, 17, 20, 1);
    }

    /**
     * 绘制商店出售界面.
     */
    private void drawShopSell(Graphics g) {
        // Recounts the bag on every frame and fills filteredIndices with the identity map that
        // drawOptionList and sellItem rely on. When the bag is empty, it switches to the buy
        // screen and returns before drawing.
        game.drawMap(g);
        GameMenu.drawFrame(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        itemCounts[currentScreen] = game.itemBag.items.size();
        if (itemCounts[currentScreen] <= 0) {
            setScreen(11, false, true);
            return;
        } else {
            String[] menuText = new String[itemCounts[currentScreen]];
            filteredIndices = new int[itemCounts[currentScreen]];
            for (int i = 0; i < itemCounts[currentScreen]; i++) {
                filteredIndices[i] = i;
                menuText[i] = ((Item) game.itemBag.items.elementAt(i)).name;
            }
            for (int i = 0; i < GameConfig.screenHeight / 16; i++) {
                GameConfig.drawSprite(g, GameConfig.spriteImages[0], 25, 0 + 16 * i, 105, 0, 16, 7, 0, 90);
            }
            for (int i = 0; i < GameConfig.screenWidth / 16; i++) {
                GameConfig.drawSprite(g, GameConfig.spriteImages[0], 25 + 16 * i, 23, 105, 0, 16, 7, 0, 0);
                GameConfig.drawSprite(g, GameConfig.spriteImages[0], 25 + 16 * i, 47, 105, 0, 16, 7, 0, 0);
            }
            for (int i = 0; i < GameConfig.screenWidth / 16; i++) {
                GameConfig.drawSprite(g, GameConfig.spriteImages[0], 25 + 16 * i, 100, 105, 0, 16, 7, 1, 0);
            }
            for (int i = 1; i < 6; i++) {
                GameConfig.drawSprite(g, GameConfig.spriteImages[0], 7, 19 * i, 13 * i - 13, 1, 13, 13, 0, 0);
            }
            GameThread.drawNumber(g, "100", 81, 81);
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 40, 34, 81, 8, 8, 8, 0, 0);
            GameConfig.drawSprite(g, GameConfig.spriteImages[2], 105, 32 + GameConfig.frameCounter % 2, 0, 0, 14, 15, 1, 270);
            GameThread.drawNumber(g, new StringBuffer().append(GameThread.player.gold).append("").toString(), 81, 109);
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 51, 112, 73, 8, 8, 8, 0, 0);
            drawOptionList(g, menuText, 50, 32, 20, 20, 1);
        }
    }

    /**
     * 绘制主菜单界面
     */
    private void drawMainMenu(Graphics g) {
        // Anchor 20 is TOP | LEFT in MIDP Graphics, so the background starts at the top-left
        // corner.
        g.drawImage(GameConfig.spriteImages[3], 0, 0, 20);// 绘制背景图片
        GameMenu.drawFrame(g, 26, 95, 80, 30);// 绘制边框
        drawMenuList(g, mainMenuItems, 66, 105, 17, 17, 1);// 显示菜单项
    }

    /**
     * 绘制暂停菜单界面.
     */
    private void drawPauseMenu(Graphics g) {
        game.drawMap(g);// 绘制地图
        // Centers a 50-pixel-wide frame by starting it 25 pixels left of the screen's midpoint.
        GameMenu.drawFrame(g, (GameConfig.screenWidth >> 1) - 25, 35, 50, 68);// 绘制边框
        // Three of the seven rows are visible, so this list scrolls with the cursor.
        drawMenuList(g, pauseMenuItems, GameConfig.screenWidth >> 1, 46, 17, 17, 3);// 显示菜单项
    }

    /**
     * 绘制药水商店界面.
     */
    private void drawPotionShop(Graphics g) {
        GameMenu.drawFrame(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);// 绘制边框
        // Each label is the potion name directly followed by its price.
        String[] menuItems = new String[potionNames.length];
        for (int i = 0; i < potionNames.length; i++) {
            menuItems[i] = new StringBuffer().append(potionNames[i]).append(potionPrices[i]).toString();
        }
        drawMenuList(g, menuItems, GameConfig.screenWidth >> 1, 78, 17, 17, 1);// 显示菜单项
        for (int i = 0; i < GameConfig.screenWidth / 16; i++) {
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 0 + 16 * i, 22, 105, 0, 16, 16, 0, 0);
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 0 + 16 * i, GameConfig.screenHeight - 44, 105, 0, 16, 16, 2, 0);
        }
        GameConfig.drawSprite(g, GameConfig.spriteImages[6], 16, 35, 32, 0, 14, 24, 0, 0);
        GameConfig.drawSprite(g, GameConfig.spriteImages[6], 41, 35, 18, 0, 13, 25, 0, 0);
        GameConfig.drawSprite(g, GameConfig.spriteImages[6], 66, 35, 0, 0, 18, 26, 0, 0);
        GameConfig.drawSprite(g, GameConfig.spriteImages[6], 91, 35, 46, 0, 20, 24, 0, 0);
        GameConfig.drawText(g, "美布尔药剂店", GameConfig.screenWidth >> 1, 9, 17, 0, 0xFFFFFFFF);
        // Counts are drawn at x = 16 + 25 * i, under the potion sprites drawn above at x 16, 41,
        // 66 and 91.
        for (int i = 0; i < itemCounts[currentScreen]; i++) {
            GameThread.drawNumber(g, new StringBuffer().append(game.itemBag.itemCounts[i]).append("").toString(), 16 + 25 * i, 62);
        }
        drawScrollCursor(g, 5);
        GameThread.drawNumber(g, new StringBuffer().append(GameThread.player.gold).append("").toString(), 50, 106);
        GameConfig.drawSprite(g, GameConfig.spriteImages[0], 21, 108, 73, 8, 8, 8, 0, 0);
    }

    /**
     * 绘制营救少女任务界面.
     */
    private void drawRescueMenu(Graphics g) {
        // Both options are visible, drawn 20 pixels apart with anchor 17, which is TOP | HCENTER,
        // around the screen's midpoint.
        GameMenu.drawFrame(g, (GameConfig.screenWidth >> 1) - 30, 40, 60, 52);// 绘制边框
        drawMenuList(g, rescueOptions, GameConfig.screenWidth >> 1, 50, 20, 17, 2);// 显示菜单项
    }

    /**
     * 绘制暗骑士加入选择界面.
     */
    private void drawKnightJoin(Graphics g) {
        drawFrame(g, (GameConfig.screenWidth >> 1) - 30, 40, 60, 52);// 绘制边框
        drawMenuList(g, knightJoinOptions, GameConfig.screenWidth >> 1, 50, 20, 17, 2);// 显示菜单项
    }

    /**
     * 绘制暗游侠加入选择界面.
     */
    private void drawRangerJoin(Graphics g) {
        GameMenu.drawFrame(g, (GameConfig.screenWidth >> 1) - 30, 40, 60, 52);// 绘制边框
        drawMenuList(g, rangerJoinOptions, GameConfig.screenWidth >> 1, 50, 20, 17, 2);// 显示菜单项
    }

    /**
     * 绘制访问骑士界面.
     */
    private void drawVisitKnight(Graphics g) {
        drawFrame(g, (GameConfig.screenWidth >> 1) - 30, 40, 60, 52);// 绘制边框
        drawMenuList(g, visitKnightOptions, GameConfig.screenWidth >> 1, 50, 20, 17, 2);// 显示菜单项
    }

    /**
     * 绘制给钱界面.
     */
    private void drawGiveMoney(Graphics g) {
        GameMenu.drawFrame(g, (GameConfig.screenWidth >> 1) - 30, 40, 60, 52);// 绘制边框
        drawMenuList(g, giveMoneyOptions, GameConfig.screenWidth >> 1, 50, 20, 17, 2);// 显示菜单项
    }

    /**
     * 绘制地图药水列表.
     */
    public final void drawPotionList(Graphics g) {
        // Shows up to four stocked potions. Each count is read through potionIndexMap, so the
        // number beside a row belongs to that row's potion type rather than to bag slot i.
        GameMenu.drawFrame(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);// 绘制边框
        drawMenuList(g, potionLabels, 52, 12, 17, 17, 4);// 显示菜单项
        g.setColor(0xFFFFFFFF);
        for (int i = 0; i < itemCounts[currentScreen]; i++) {
            GameThread.drawNumber(g, new StringBuffer().append("").append(game.itemBag.itemCounts[potionIndexMap[i]]).toString(), 100, 15 + 16 * i);// 显示药水数量
        }
    }

    /**
     * 绘制队伍成员信息界面.
     */
    private void drawPartyStatus(Graphics g) {
        // Each member takes a 42-pixel band. The highlighted member's name is drawn in red by
        // setting the color before g.drawString; the divider strips are redrawn once per member.
        GameMenu.drawFrame(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);// 绘制边框
        g.setColor(0xFFFFFFFF);
        for (int i = 0; i < GameThread.partySize; i++) {
            if (i == cursors[currentScreen]) {
                g.setColor(0xFFFF0000);
            } else {
                g.setColor(0xFFFFFFFF);
            }
            for (int j = 0; j <= GameConfig.screenHeight / 16; j++) {
                GameConfig.drawSprite(g, GameConfig.spriteImages[0], 16 * j, 40, 105, 0, 16, 16, 0, 0);
                GameConfig.drawSprite(g, GameConfig.spriteImages[0], 16 * j, 81, 105, 0, 16, 16, 0, 0);
            }
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 16, 25 + 42 * i, 73, 0, 8, 8, 0, 0);
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 76, 25 + 42 * i, 81, 0, 8, 8, 0, 0);
            // Members whose party slot is null get icons but no name or numbers.
            if (game.party[i] != null) {
                g.drawString(game.party[i].name, 16, 9 + 42 * i, 20);
                GameThread.drawNumber(g, new StringBuffer().append(game.party[i].hp).append("/").append(game.party[i].maxHp).toString(), 56, 9 + 42 * i);
                GameThread.drawNumber(g, new StringBuffer().append(game.party[i].attack).append("").toString(), 26, 25 + 42 * i);
                GameThread.drawNumber(g, new StringBuffer().append(game.party[i].defense).append("").toString(), 86, 25 + 42 * i);
            }
        }
    }

    /**
     * 绘制选择恢复对象界面.
     */
    private void drawHealMenu(Graphics g) {
        // Reuses the status layout; since currentScreen is 16, the highlighted member follows
        // cursors[16].
        drawPartyStatus(g);// 绘制队伍成员信息
    }

    /**
     * 绘制队伍成员详细信息及装备栏.
     */
    private void drawEquipSlot(Graphics g, int mem) {
        // Shows one member's HP, attack and defense, then the five slots with the worn item's name
        // beside each slot label or a placeholder.
        drawFrame(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);// 绘制边框
        // 绘制队伍成员的基本信息
        for (int i = 0; i < GameConfig.screenWidth / 16; i++) {
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 0 + 16 * i, 40, 105, 0, 16, 16, 0, 0);
        }
        GameConfig.drawSprite(g, GameConfig.spriteImages[0], 16, 25, 73, 0, 8, 8, 0, 0);
        GameConfig.drawSprite(g, GameConfig.spriteImages[0], 76, 25, 81, 0, 8, 8, 0, 0);

        g.setColor(0xFFFFFFFF);
        GameConfig.drawText(g, game.party[mem].name, 27, 9, 17, 0xFF0000, 0);
        GameThread.drawNumber(g, new StringBuffer().append(game.party[mem].hp).append("/").append(game.party[mem].maxHp).toString(), 56, 9);
        GameThread.drawNumber(g, new StringBuffer().append(game.party[mem].attack).append("").toString(), 26, 25);
        GameThread.drawNumber(g, new StringBuffer().append(game.party[mem].defense).append("").toString(), 86, 25);
        for (int i = 1; i < 6; i++) {
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 20, 32 + 15 * i, 13 * i - 13, 1, 13, 13, 0, 0);
        }
        // Called through game.sceneManager. drawMenuList is private but reachable because that
        // field has this class's type. Rows are 15 pixels apart from y = 48, which matches the
        // item names drawn below at 48 + 15 * i.
        game.sceneManager.drawMenuList(g, equipSlotNames, 37, 48, 15, 20, 5);
        for (int i = 0; i < 5; i++) {
            if (game.party[mem].inventory[i] != null) {
                // Worn items are tinted by how many positive stats they have, through statColor.
                g.setColor(statColor(game.party[mem].inventory[i]));
                g.drawString(game.party[mem].inventory[i].name, 65, 48 + 15 * i, 20);
            } else {
                g.setColor(0xFFFFFFFF);
                g.drawString("暂无", 65, 48 + 15 * i, 20);
            }
        }
    }

    /**
     * 装备界面
     */
    private void drawEquipSelect(Graphics g) {
        // Rebuilds filteredIndices and itemCounts[17] on every frame from the bag's current
        // contents, which equipItem and the cursor wrap depend on.
        drawFrame(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);// 绘制边框
        int itemCount = game.itemBag.items.size();
        filteredIndices = null;
        filteredIndices = new int[itemCount];

        int filteredCount = 0;
        for (int i = 0; i < itemCount; i++) {
            // Keeps only bag items whose getSlot(4) equals the open slot index, so the list holds
            // items for that slot alone.
            if (((Item) game.itemBag.items.elementAt(i)).getSlot(4) == equipSlotIndex) {
                filteredIndices[filteredCount++] = i;
            }
        }

        itemCounts[currentScreen] = filteredCount;
        String[] itemNames = new String[filteredCount];
        for (int i = 0; i < filteredCount; i++) {
            itemNames[i] = ((Item) game.itemBag.items.elementAt(filteredIndices[i])).name;
        }
        g.setColor(0xFFFFFFFF);
        Item currentItem = game.party[partyMemberIndex].inventory[equipSlotIndex];
        if (currentItem != null) {
            GameConfig.drawText(g, currentItem.name, GameConfig.screenWidth >> 1, 8, 17, 0xFFFFFFFF, 0);
        }
        // Flag 0 draws the worn item's stats in the upper panel and flag 1 draws the highlighted
        // candidate's stats in the lower panel, so the two can be compared.
        drawItemStats(g, currentItem, 0);
        if (filteredCount > 0) {
            drawItemStats(g, (Item) game.itemBag.items.elementAt(filteredIndices[cursors[currentScreen]]), 1);
        }

        for (int i = 0; i < GameConfig.screenWidth / 16; i++) {
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 0 + 16 * i, 21, 105, 0, 16, 7, 0, 0);
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 0 + 16 * i, 43, 105, 0, 16, 16, 2, 0);
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 0 + 16 * i, 72, 105, 0, 16, 7, 0, 0);
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 0 + 16 * i, 94, 105, 0, 16, 16, 2, 0);
        }
        GameConfig.drawSprite(g, GameConfig.spriteImages[0], 20, 62, 81, 8, 8, 8, 0, 0);
        GameConfig.drawSprite(g, GameConfig.spriteImages[2], 110, 59 + GameConfig.frameCounter % 2, 0, 0, 14, 15, 1, 270);
        drawOptionList(g, itemNames, 48, 60, 20, 20, 1);
        GameConfig.drawText(g, "*键卸下装备", GameConfig.screenWidth >> 1, 111, 17, 0xFFFFFFFF, 0);
    }

    /**
     * 绘制选项列表.
     */
    private void drawOptionList(Graphics g, String[] menuItems, int x, int y, int lineHeight, int anchor, int visibleItems) {
        // Applies the same scroll window rule as drawMenuList. Each row's text color comes from
        // statColor of its bag item, and the highlighted row uses that color as its last drawText
        // argument.
        int topItem = scrollOffsets[currentScreen];
        if (cursors[currentScreen] == 0 || itemCounts[currentScreen] < visibleItems) {
            topItem = 0;
        } else if (cursors[currentScreen] == itemCounts[currentScreen] - 1) {
            topItem = itemCounts[currentScreen] - visibleItems;
        }
        if (cursors[currentScreen] - topItem < 0) {
            topItem = cursors[currentScreen];
        }
        if (cursors[currentScreen] - topItem > visibleItems - 1) {
            topItem = cursors[currentScreen] - visibleItems + 1;
        }
        scrollOffsets[currentScreen] = topItem;
        int bottomItem = topItem + visibleItems;
        if (bottomItem > itemCounts[currentScreen]) {
            bottomItem = itemCounts[currentScreen];
        }

        for (int n = topItem; n < bottomItem; n++) {
            // menuItems[n] and filteredIndices[n] must describe the same row; both callers build
            // them together in one pass.
            Item item = (Item) game.itemBag.items.elementAt(filteredIndices[n]);
            if (n == cursors[currentScreen]) {
                GameConfig.drawText(g, menuItems[n], x, y + lineHeight * (n - topItem), anchor, 0xFFFFFFFF, statColor(item));
            } else {
                g.setColor(statColor(item));
                GameConfig.drawText(g, menuItems[n], x, y + lineHeight * (n - topItem), anchor, 0, 0xFFFFFFFF);
            }
        }
    }

    /**
     * 获取物品列表颜色.
     */
    private int statColor(Item item) {
        // Counts positive values among stats 0 to 3. An item with stat 0 = 10 and stat 2 = 5
        // counts 2 and gets statColors[2].
        int statCount = 0;
        for (int i = 0; i < 4; i++) {
            if (item.getSlot(i) > 0) {
                ++statCount;
            }
        }
        return statColors[statCount];
    }

    /**
     * 绘制战斗菜单.
     */
    public final void drawBattleMenu(Graphics g) {
        // A 40-by-100 frame just right of center, with all five battle commands visible.
        drawFrame(g, (GameConfig.screenWidth >> 1) - 15, 15, 40, 100);// 绘制边框
        drawMenuList(g, battleCommands, (GameConfig.screenWidth >> 1) + 5, 29, 15, 17, 5);// 显示菜单项
    }

    /**
     * 绘制任务界面.
     */
    private void drawQuestLog(Graphics g) {
        drawFrame(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);// 绘制边框
        g.setColor(0xFFFFFFFF);// 设置颜色
        // Only the first active task is shown, checked in the order rescue, give money, visit
        // knight.
        if (game.sceneManager.rescueTaskActive) {
            GameConfig.drawText(g, "任务:营救女儿", GameConfig.screenWidth >> 1, 30, 17, 0, 0xFFFFFFFF);
        } else if (game.sceneManager.giveMoneyTaskActive) {
            GameConfig.drawText(g, "任务:赠送药水", GameConfig.screenWidth >> 1, 30, 17, 0, 0xFFFFFFFF);
        } else if (game.sceneManager.visitKnightTaskActive) {
            GameConfig.drawText(g, "任务:访问骑士", GameConfig.screenWidth >> 1, 30, 17, 0, 0xFFFFFFFF);
        } else {
            GameConfig.drawText(g, "没有任务", GameConfig.screenWidth >> 1, 30, 17, 0, 0xFFFFFFFF);
        }
    }

    /**
     * 绘制菜单列表.
     */
    private void drawMenuList(Graphics g, String[] menuItems, int x, int y, int lineHeight, int anchor, int visibleItems) {
        // Adjusts the stored top row so the cursor stays inside the visible window. For example,
        // with 7 items, 3 visible, the cursor at 5 and a stored top of 0, 5 - 0 > 2 gives top = 5
        // - 3 + 1 = 3, so rows 3 to 5 are drawn. Cursor 0 or a short list resets top to 0.
        int topItem = scrollOffsets[currentScreen];
        if (cursors[currentScreen] == 0 || itemCounts[currentScreen] < visibleItems) {
            topItem = 0;
        } else if (cursors[currentScreen] == itemCounts[currentScreen] - 1) {
            topItem = itemCounts[currentScreen] - visibleItems;
        }
        if (cursors[currentScreen] - topItem < 0) {
            topItem = cursors[currentScreen];
        }
        if (cursors[currentScreen] - topItem > visibleItems - 1) {
            topItem = cursors[currentScreen] - visibleItems + 1;
        }
        scrollOffsets[currentScreen] = topItem;
        int bottomItem = topItem + visibleItems;
        if (bottomItem > itemCounts[currentScreen]) {
            bottomItem = itemCounts[currentScreen];
        }
        for (int n = topItem; n < bottomItem; n++) {
            if (n == cursors[currentScreen]) {
                GameConfig.drawText(g, menuItems[n], x, y + lineHeight * (n - topItem), anchor, 0xFFFFFFFF, 0xFFFF0000);
            } else {
                // Unselected rows are drawn with both g.drawString in white and
                // GameConfig.drawText.
                g.setColor(0xFFFFFFFF);
                g.drawString(menuItems[n], x, y + lineHeight * (n - topItem), anchor);
                GameConfig.drawText(g, menuItems[n], x, y + lineHeight * (n - topItem), anchor, 0, 0xFFFFFFFF);
            }
        }
    }

    /**
     * 绘制光标.
     */
    private void drawPointer(Graphics g, int menuNumCount) {
        // Keeps the same scroll bookkeeping, then boxes the icon at y = 19 * (cursor + 1): cursor
        // 0 gives 19, matching the first slot icon drawn by drawShopBuy.
        int menuSliderTop = scrollOffsets[currentScreen];
        if (cursors[currentScreen] == 0 || itemCounts[currentScreen] < menuNumCount) {
            menuSliderTop = 0;
        } else if (cursors[currentScreen] == itemCounts[currentScreen] - 1) {
            menuSliderTop = itemCounts[currentScreen] - menuNumCount;
        }
        if (cursors[currentScreen] - menuSliderTop < 0) {
            menuSliderTop = cursors[currentScreen];
        }
        if (cursors[currentScreen] - menuSliderTop > menuNumCount - 1) {
            menuSliderTop = cursors[currentScreen] - menuNumCount + 1;
        }
        scrollOffsets[currentScreen] = menuSliderTop;
        g.setColor(16, 80, 221);//设置指针颜色.
        g.drawRect(6, 19 * (cursors[currentScreen] + 1), 14, 14);//绘制指针光标.
    }

    /**
     * 绘制边框界面.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        // Fills the inside 3 pixels in from each edge, tiles the border in 16-pixel steps and then
        // draws the corners. For a width of 50, 50 / 16 = 3 tiles cover 48 pixels, and the right
        // corners start at x + 34.
        g.setColor(115, 66, 58);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);
        for (int i = 0; i < w / 16; i++) {
            GameConfig.drawSprite(g, GameConfig.spriteImages[0],//上框
                    x + 16 * i, y, 105, 0, 16, 7, 0, 0);
            GameConfig.drawSprite(g, GameConfig.spriteImages[0],//下框
                    x + 16 * i, y + (h - 16), 105, 0, 16, 16, 2, 0);
        }
        for (int i = 0; i < h / 16; i++) {
            GameConfig.drawSprite(g, GameConfig.spriteImages[0],//左框
                    x, y + 16 * i, 105, 0, 16, 7, 0, 90);
            GameConfig.drawSprite(g, GameConfig.spriteImages[0],//右框
                    x + (w - 16), y + 16 * i, 105, 0, 16, 16, 0, 270);
        }
        GameConfig.drawSprite(g, GameConfig.spriteImages[0], x, y, 89, 0, 16, 16, 0, 0);//左上角
        GameConfig.drawSprite(g, GameConfig.spriteImages[0], x + w - 16, y, 89, 0, 16, 16, 1, 0);//右上角
        GameConfig.drawSprite(g, GameConfig.spriteImages[0], x, y + h - 15, 89, 0, 16, 16, 2, 0);//左下角
        GameConfig.drawSprite(g, GameConfig.spriteImages[0], x + w - 16, y + h - 15, 89, 0, 16, 16, 1, 90);//右下角
    }

    private void handleTradeChoice() {
        // Buying keeps the buy screen's last cursor, while selling starts at the first bag item.
        switch (cursors[20]) {
            case 0:
                setScreen(11, false, true);
                break;
            case 1:
                setScreen(19, true, true);
                break;
        }
    }

    /**
     * 绘制买卖装备选择界面.
     */
    private void drawTradeMenu(Graphics g) {
        game.drawMap(g);
        // The frame is centered by offsetting it left and up from the screen's midpoint, and the
        // two options are drawn 15 pixels apart from the vertical center.
        drawFrame(g, (GameConfig.screenWidth >> 1) - 28, (GameConfig.screenHeight >> 1) - 12, 55, 50);// 绘制边框
        g.setColor(0xFFFFFFFF);// 设置颜色
        drawMenuList(g, equipTradeOptions, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, 15, 17, 2);// 显示菜单项
    }

    /**
     * 绘制装备属性
     */
    private void drawItemStats(Graphics g, Item equip, int flag) {
        // A null item, such as an empty worn slot, draws nothing. On screen 17 the stat values are
        // packed into the next free position, so missing stats leave no gaps.
        if (equip == null) {
            return;
        }
        if (currentScreen == 17) {
            int paramX;
            int paramY;
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 15, 30, 65, 0, 8, 8, 0, 0);
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 68, 30, 73, 0, 8, 8, 0, 0);
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 15, 42, 65, 8, 8, 8, 0, 0);
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 68, 42, 81, 0, 8, 8, 0, 0);
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 15, 81, 65, 0, 8, 8, 0, 0);
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 68, 81, 73, 0, 8, 8, 0, 0);
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 15, 93, 65, 8, 8, 8, 0, 0);
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 68, 93, 81, 0, 8, 8, 0, 0);
            // Positions fill in order. With flag 1 and positive stats only in slots 1 and 3, the
            // first value is drawn at (28, 76 + 4) and the second at (81, 80).
            int[] paramArrayX = new int[]{28, 81, 28, 81};
            int[] paramArrayY = new int[]{25 + flag * 51, 25 + flag * 51,
                36 + flag * 51, 36 + flag * 51};
            g.setColor(0xFFFFFFFF);
            int n = 0;
            for (int i = 0; i < 4; i++) {
                if (equip.getSlot(i) > 0) {
                    paramX = paramArrayX[n];
                    paramY = paramArrayY[n];
                    GameThread.drawNumber(g, new StringBuffer()
                            .append(equip.getSlot(i)).append("").toString(), paramX,
                            paramY + 4);
                    n++;
                }
            }
        } else {//物品属性
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 48, 78, 0, 0, 16, 16, 0, 0);
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 88, 77, 16, 0, 16, 16, 0, 0);
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 48, 98, 48, 0, 16, 16, 0, 0);
            GameConfig.drawSprite(g, GameConfig.spriteImages[0], 128, 77, 32, 0, 16, 16, 0, 0);
            int[] paramArrayX = new int[]{66, 106, 146, 66};
            int[] paramArrayY = new int[]{54 + flag * 20, 54 + flag * 20,
                54 + flag * 20, 79 + flag * 20};
            g.setColor(0xFFFFFFFF);
            int n = 0;
            for (int i = 0; i < 4; i++) {
                if (equip.getSlot(i) > 0) {
                    int paramX = paramArrayX[n];
                    int paramY = paramArrayY[n];
                    GameThread.drawNumber(g, new StringBuffer()
                            .append(equip.getSlot(i)).append("").toString(), paramX,
                            paramY + 4);
                    n++;
                }
            }
        }
    }
//-----------------------------------------------------------------------------.
}
