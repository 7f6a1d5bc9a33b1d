/*
 * Holds a map character's stats, position and sprite indices, and draws its walking frame relative
 * to the camera. init fills in the stats, puts home and spawn on the same point, and may roll a
 * random drop through Bag's static helpers. draw copies the player's state on each call and
 * advances the walk counter while that state is 2. It then picks a frame from the facing and from
 * whether the counter is odd or even.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
   public int    id;            // 角色唯一标识 ID
   public String name;          // 角色显示名称
   public int    hp;            // 当前生命值 (Current HP)
   public int    maxHp;         // 最大生命值 (Max HP)
   public int    defense;       // 防御力 (Defense)
   public int    attack;        // 攻击力 (Attack)
   public int    equipHp;       // recalcStats 上次加上的装备加成 (Equipment bonuses last added)
   public int    equipAttack;
   public int    equipDefense;
   public int    state = 1;     // 角色状态：2=行走
   public int    level = 1;     // 当前等级 (Level)
   public int    facing;        // 朝向：1=上, 2=下, 3=左, 4=右 
   public int    turnCount;
   public int    pendingDamage;
   public boolean critical = false;
   public int    spawnX;
   public int    spawnY;
   public int    homeX;
   public int    homeY;
   public Item[] inventory;     // 角色物品栏 (数组)

   // 位置与 Sprite 参数
   public int    x;             // 像素 X 坐标
   public int    y;             // 像素 Y 坐标
   public int    battleImage;
   public int    battleSprite;
   public int    attackImage;
   public int    attackSprite;
   public int    flipped = 0;
   public int    defenseBuff = 0;
   public int    animTick = 0;  // 行走动画计数
   public void init(int id, String name, int maxInventorySize, int atk, int def, int hp, int homeX, int homeY, int battleImage, int battleSprite, int attackImage, int attackSprite)
   {
      this.id = id;
      
      this.battleImage = battleImage;
      this.battleSprite = battleSprite;
      this.attackImage = attackImage;
      this.attackSprite = attackSprite;
      
      this.name    = name;
      this.maxHp   = hp;
      this.hp      = hp;
      this.defense = def;
      this.attack  = atk;
      this.homeX  = this.spawnX = homeX;
      this.homeY  = this.spawnY = homeY;

      // 有物品栏时，以约 8% 的概率随机生成一件掉落物品
      if (maxInventorySize > 0 && (GameThread.random.nextInt() >>> 1) % 100 <= 7)
      {
         Bag.randomTier();
         // The drop roll above passes for values 0 to 7 out of 0 to 99, so 8 in 100. category is 0
         // to 3. itemLevel is a valid index into that category's name list, and the same number is
         // passed to createItem as both the name index and the stat level.
         int category = (GameThread.random.nextInt() >>> 1) % 4;
         int itemLevel = (GameThread.random.nextInt() >>> 1) % GameConfig.itemNames[category].length;

         // The array is created only when a drop is rolled, and it replaces any array already
         // assigned, such as a subclass's. With no drop the field keeps its earlier value. The
         // drop always goes in slot 0.
         this.inventory = new Item[maxInventorySize];
         Item rewardItem = Bag.createItem(category, itemLevel, itemLevel);
         this.inventory[0] = rewardItem;
      } 

   }
   public void draw(Graphics g)
   {
      int frameWidth = 15;
      int srcX = 0;
      boolean flip = false;

      // 计算屏幕投影后的绘制坐标
      int screenX = this.x - GameThread.cameraX;
      int screenY = this.y - GameThread.cameraY;
      // Every actor takes the player's state, so animTick advances once per draw only while the
      // player is in state 2.
      this.state = GameThread.player.state;

      switch (this.state)
      {
         case 2:
            this.animTick++;
            break;
         default:
            break;
      }
      
      // 根据朝向选择动画帧 (状态 2 为移动中)
      switch (this.facing)
      {
         case 1: // 上
            // Up and down mirror the same 15-wide frame on even counts. Up reads from source x 30
            // and down from source x 0.
            if (this.animTick % 2 == 0) flip = true;
            srcX = 30;
            break;
         case 2: // 下
            if (this.animTick % 2 == 0) flip = true;
            break;
         case 3: // 左
            // Left and right share two 12-pixel-wide frames at source x 45 and 57, in opposite
            // parity order, and right is also mirrored. For example, animTick 5 gives 45 facing
            // left and 57 facing right.
            srcX = (this.animTick % 2 == 0 ? 57 : 45);

            frameWidth = 12;
            break;
         case 4: // 右
            srcX = (this.animTick % 2 == 0 ? 45 : 57);
            flip = true;
            frameWidth = 12;
            break;
      }
      
      // 调用 GameConfig 渲染方法进行 Sprite 绘制
      GameConfig.drawTile(g, GameConfig.spriteImages[1], screenX, screenY, srcX, 0, frameWidth, 21, 20, flip);
   }

}
