/*
 * Models the controlled character with fixed starting stats and tile-based movement in 4-pixel
 * steps, including map-edge clamping and camera scrolling. isPathFree probes the tiles just beyond
 * the body through game.mapData, and interact either sets facing and state 2 or acts on the tile
 * in front, driving quest rewards. updateMovement moves the player and scrolls the camera. On a
 * tile with a nonzero layer it loads another level and places the player via tileSpawnIndex and
 * setPosition. It then restores that level's saved tiles with applyChanges or calls loadStage(0,
 * 0).
 */
import java.util.Vector;

public final class Player extends Actor
{
   // -----------------------------------------------------------------------
   // 域定义 (Field Definition)
   // -----------------------------------------------------------------------
   public GameThread game; // 游戏引擎上下文引用，用于交互及调用地图加载等核心API

   public int gold;        // 货币/金币数量

   // 碰撞检测相关的区域索引与坐标边界
   public int tileMinX;
   /**
    * These four fields hold the tile bounds computed by the last isPathFree call. Each direction
    * writes only the ones it needs, so the others keep whatever an earlier call left.
    */
   public int tileMaxX; 
   public int tileY;
   public int tileMaxY; 
   
   // -----------------------------------------------------------------------
   // 常量数组: 传送门映射表 (Trigger Spawn Table)
   // -----------------------------------------------------------------------
   // 地图跳转后落地的地块索引，以 MapLoader 中的 Trigger ID 为下标
   public int[] tileSpawnIndex
      = new int[]{  0, 134,  34, 221,  34, 110, 126, 177, 
                  193,  34, 226, 110, 126, 161,  53, 110, 
                  235, 235};

   // -----------------------------------------------------------------------
   // 构造方法 (Constructor)
   // -----------------------------------------------------------------------
   public Player(GameThread game)
   {
      // The start point (20, 70) is stored in both the spawn and home fields. x and y themselves
      // are not set here.
      this.id = 100; // 玩家ID固定为 100
      
      this.game = game;
      
      // 默认设置：面朝右方 (4)，初始状态为 1
      this.spawnY = this.homeY = 70;
      this.spawnX = this.homeX = 20;
      this.facing = 4;
      this.state  = 1;
      this.name = "雷奥";
      
      // 初始数值
      this.attack  = 90;
      this.defense = 70;
      this.maxHp   = 180;
      this.hp      = 180;
      this.gold    = 50;

      // 初始化随身携带的背包容量
      this.inventory = new Item[5];

      // Actor.init is not called, so these sprite fields are set directly and no random drop is
      // rolled.
      battleImage = 1;
      battleSprite = 72;
      attackImage = 1;
      attackSprite = 76;

   }

   // -----------------------------------------------------------------------
   // 状态读取与设置 (State Access)
   // -----------------------------------------------------------------------
   public final int getState()
   {
      return this.state;
   }

   // 绝对瞬移定位 (Teleport Logic)
   public final void setPosition(int targetTileIndex)
   {
       // 由地图矩阵索引换算行列
       int tileX = targetTileIndex % MapLoader.levelWidth;
       // Example with levelWidth 20: index 45 gives column 5 and row 2, so x 80 and y 32.
       int tileY = targetTileIndex / MapLoader.levelWidth;

       // 地块坐标转像素位置 (每块 16 像素)
       x = tileX * 16 ;
       y = tileY * 16 ;

       // 摄像机镜头中心锁定
       // 防止镜头越过左上角
       GameThread.cameraX = (x + 7) - (GameConfig.screenWidth >> 1);
       // The camera centres on pixel (x + 7, y + 10), the same point updateMovement uses for the
       // tile underfoot, and is then clamped. The lower bound is applied first, so on a map
       // narrower than the screen the later clamp decides and leaves a negative offset.
       GameThread.cameraY = (y + 10) - (GameConfig.screenHeight >> 1);
       if (GameThread.cameraX < 0) GameThread.cameraX = 0;
       if (GameThread.cameraY < 0) GameThread.cameraY = 0;
       // 防止镜头越过地图右下边界
       if (GameThread.cameraX > 16 * MapLoader.levelWidth - GameConfig.screenWidth) GameThread.cameraX 
           = 16 * MapLoader.levelWidth - GameConfig.screenWidth;
       if (GameThread.cameraY > 16 * MapLoader.levelHeight - GameConfig.screenHeight) GameThread.cameraY
           = 16 * MapLoader.levelHeight - GameConfig.screenHeight;
   }

    // -----------------------------------------------------------------------
   // 朝向设定 (Set Facing Direction)
   // -----------------------------------------------------------------------
   private void setFacing(int dir)
   {
      this.facing = dir;
   }
   // -----------------------------------------------------------------------
   // 路径碰撞探测 (Path Collision Detection)
   // 遇到的第一个有类型的地块决定结果：夜间模式下类型 4、7、8、18 可通行，其余阻挡
   // -----------------------------------------------------------------------
   public final boolean isPathFree()
   {
      // Each case probes the one row or column just past the body in the facing direction, using
      // the current position. It returns at the first tile with a nonzero type. If no typed tile
      // is found, or facing is outside 1 to 4, the result is true.
      switch (this.facing)
      {
         case 1: // 上
            // Columns span pixels x + 4 to x + 11, so x 20 checks only column 1 while x 26 checks
            // columns 1 and 2. The row probed is the one holding pixel y + 6.
            tileMinX = (x + 4) / 16;
            tileMaxX = (x + 16 - 1 - 4) / 16;
            // 上方检测行
            tileY = (y + 10 - 4) / 16;
            if (tileY < 0) tileY = 0;

            for (int i = tileMinX; i <= tileMaxX; i++)
            {
               // 地图读取坐标
               int mapIdx = tileY * MapLoader.levelWidth + i;

               // 取属性
               if (MapLoader.getTileType(game.mapData.tiles[mapIdx]) > 0)
               {
                  int attr = MapLoader.getTileType(game.mapData.tiles[mapIdx]);
                  // nightMode is set by updateMovement whenever a portal leads to a layer other
                  // than 1.
                  if (GameThread.nightMode)
                  {
                     switch (attr + 29)
                     {
                        case 33:
                        case 36:
                        case 37:
                        case 47:
                           return true;
                        default:
                           return false;
                     }
                  }
                  else return false;
               }
            }
            break;
         case 2: // 下
            tileMinX = (x + 4) / 16;
            tileMaxX = (x + 16 - 1 - 4) / 16;
            // The row probed holds pixel y + 21, the bottom edge of the 22-pixel body, clamped to
            // the last map row.
            tileMaxY = (y + 22 - 1 - 4 + 4) / 16;
            if (tileMaxY > MapLoader.levelHeight - 1) tileMaxY = MapLoader.levelHeight - 1;
            for (int i = tileMinX; i <= tileMaxX; i++)
            {
               int mapIdx = tileMaxY * MapLoader.levelWidth + i;
               if (MapLoader.getTileType(game.mapData.tiles[mapIdx]) > 0)
               {
                  int attr = MapLoader.getTileType(game.mapData.tiles[mapIdx]);
                  if(GameThread.nightMode)
                  {                     
                     switch(attr + 29){
                        case 33:
                        case 36:
                        case 37:
                        case 47: return true;
                        default: return false;
                     }
                  }else return false;
               }
            }
            break;
         case 3: // 左
            // Left probes the column holding pixel x, over the rows holding pixels y + 12 to y +
            // 17.
            tileMinX = (x + 4 - 4) / 16; // indexX
            tileY = (y + 12) / 16; // indexY
            tileMaxY = (y + 22 - 1 - 4) / 16;
            if (tileMinX < 0) tileMinX = 0;
            for (int i = tileY; i <= tileMaxY; i++)
            {
               int mapIdx = i * MapLoader.levelWidth + tileMinX;
               if (MapLoader.getTileType(game.mapData.tiles[mapIdx]) > 0)
               {
                  int attr = MapLoader.getTileType(game.mapData.tiles[mapIdx]);
                  if(GameThread.nightMode){
                     switch(attr + 29){
                        case 33:
                        case 36:
                        case 37:
                        case 47: return true;
                        default: return false;
                     }
                  }else return false;
               }
            }
            break;
         case 4: // 右
            // Right probes the column holding pixel x + 15, clamped to the last column, over the
            // same rows as left.
            tileMaxX = (x + 16 - 1 - 4 + 4) / 16;
            tileY = (y + 12) / 16;
            tileMaxY = (y + 22 - 1 - 4) / 16;
            if (tileMaxX > MapLoader.levelWidth - 1) tileMaxX = MapLoader.levelWidth - 1;
            for (int i = tileY; i <= tileMaxY; i++)
            {
               int mapIdx = i * MapLoader.levelWidth + tileMaxX;
               if (MapLoader.getTileType(game.mapData.tiles[mapIdx]) > 0)
               {
                  int attr = MapLoader.getTileType(game.mapData.tiles[mapIdx]);
                  if(GameThread.nightMode){
                     switch(attr + 29){
                        case 33:
                        case 36:
                        case 37:
                        case 47: return true;
                        default: return false;
                     }
                  }else return false;
               }
            }
            break;
      }
      return true;
   }

   // -----------------------------------------------------------------------
   // 主要每步位移逻辑 (Movement Logic)
   // -----------------------------------------------------------------------
   public final boolean updateMovement()
   {
      // A step moves 4 pixels. The camera scrolls by the same step only near an edge: sprite top
      // within 55 of the camera top, past 53 going down, within 57 of the left, or past 55 going
      // right.
      int dx = 0;
      int dy = 0;
      
      // 朝向方向的位移距离
      switch (this.facing)
      {
         case 1: 
            dy = -4;
            // 角色接近屏幕边缘时卷动镜头
            if (y - GameThread.cameraY < 55) GameThread.scrollCamera(0, -4);
            break;
         case 2:
            dy = 4;
            if (y - GameThread.cameraY > 53) GameThread.scrollCamera(0, 4);
            break;
         case 3:
            dx = -4;
            if (x - GameThread.cameraX < 57) GameThread.scrollCamera(-4, 0);
            break;
         case 4:
            dx = 4;
            if (x - GameThread.cameraX > 55) GameThread.scrollCamera(4, 0);
            break;
      }
      
      // 累加位移
      x += dx;
      y += dy;

      // 基础坐标越界拦截
      if (x < 0) x = 0;
      if (y < 0) y = 0;
      // These limits keep the 15 by 22 sprite box inside the map. On a 20-tile-wide map x stays at
      // most 305.
      if (x > MapLoader.levelWidth * 16 - 15) x = MapLoader.levelWidth * 16 - 15;
      if (y > MapLoader.levelHeight * 16 - 22) y = MapLoader.levelHeight * 16 - 22;
      
      // 获取当前脚下区块信息
      int tileX = (x + 7) / 16; //indexX
      // The tile underfoot is the one holding pixel (x + 7, y + 10).
      int tileY = (y + 10) / 16; // indexY
      int tileData = this.game.mapData.tiles[tileY * MapLoader.levelWidth + tileX];
      
      // 判断当前所站地块是否带有传送层级
      int layer = MapLoader.getTileLayer(tileData);
      // A nonzero layer marks a portal, and the target level index is layer - 1. Layer 1 loads
      // level 0 and layer 3 loads level 2.
      if (layer > 0)
      {
         // 取出落地位置
         int trigger = MapLoader.getTileTrigger(tileData);
         // tileSpawnIndex has 18 entries, so trigger must be 0 to 17 even though the field can
         // hold up to 63. The entry is a tile index in the new level, which setPosition turns into
         // pixels.
         int targetSpawn = tileSpawnIndex[trigger];
         // 载入目标区域的数据
         this.game.mapData.loadLevel(layer - 1);

         // loadLevel first saves the old level's tiles that have a stage or layer, then replaces
         // levelWidth, levelHeight and tiles. setPosition must run after it so its arithmetic uses
         // the new size. Layer 1 selects palette 1 and turns night mode off, and any other layer
         // selects palette 2 and night mode.
         switch(layer)
         {
            case 1:
               GameConfig.setPalette(1);
               GameThread.nightMode = false;
               break;
            default:
               GameConfig.setPalette(2);
               GameThread.nightMode = true;
               break;
         }

         // 覆写此时的角色坐标位置
         setPosition(targetSpawn);
         // 提示重绘地图
         this.game.mapDirty = true;
         
         // 检查是否有先前保存的该关卡数据
         Vector localDataArray = MapLoader.levelObjects[MapLoader.currentLevel];
         // This entry is filled only by an earlier buildObjects, which runs when the player leaves
         // that level. If it exists, the saved tiles are written back; otherwise loadStage(0, 0)
         // runs.
         if(localDataArray != null)
         {
            applyChanges(localDataArray);
         }else game.loadStage(0, 0);
         // 地图已切换，返回 false
         return false;
      }
      // With no portal underfoot the move stands and true is returned.
      return true;
   }


   /**
    * Writes each saved record's five fields back into the freshly loaded tiles, leaving the tile
    * index bits as read from the file. The values came from the getters, so they fit their fields
    * and no setter spills into a neighbour. Only tiles with a nonzero stage or layer were saved,
    * so every other tile keeps its file value.
    */
   public final void applyChanges(Vector localDataArray)
   {
      for(int i = 0; i < localDataArray.size(); i++)
      {
         int index   = ((MapObject)localDataArray.elementAt(i)).index;
         int stage   = ((MapObject)localDataArray.elementAt(i)).stage;
         int line    = ((MapObject)localDataArray.elementAt(i)).line;
         int type    = ((MapObject)localDataArray.elementAt(i)).type;
         int layer   = ((MapObject)localDataArray.elementAt(i)).layer;
         int trigger = ((MapObject)localDataArray.elementAt(i)).trigger;
         
         // 将保存的地块数据逐一还原
         game.mapData.tiles[index] = MapLoader.setTileStage(game.mapData.tiles[index], stage);
         game.mapData.tiles[index] = MapLoader.setTileLine(game.mapData.tiles[index], line);
         game.mapData.tiles[index] = MapLoader.setTileType(game.mapData.tiles[index], type);
         game.mapData.tiles[index] = MapLoader.setTileLayer(game.mapData.tiles[index], layer);
         game.mapData.tiles[index] = MapLoader.setTileTrigger(game.mapData.tiles[index], trigger);
         
      }
   }

   /**
    * Keys 1 to 4 only turn the player and mark walking, and the move itself is left to
    * updateMovement. Keys 6 and 18 both act on the tile in front, and any other key does nothing.
    */
   public final void interact(int key)
   {
      switch (key)
      {
         case 1: // 上
         case 2: // 下
         case 3: // 左
         case 4: // 右
            setFacing(key);
            this.state = 2;
            break;
         case 6: // 与面前的对象交互
         case 18:
            // 面前目标格子的坐标
            int targetX = 0;
            int targetY = 0;
            
            switch (facing)
            {
               case 1:
                  // Up samples pixel (x + 7, y), the top row of the body.
                  targetX = (x + 7) / 16;
                  targetY = y / 16;
                  break;
               case 2:
                  // Facing down samples pixel (x + 7, y + 27), six below the body like the sides.
                  targetX = (x + 7) / 16;
                  targetY = (y + 22 - 1 + 6) / 16;
                  if (targetY > MapLoader.levelHeight - 1) targetY = MapLoader.levelHeight - 1;
                  break;
               case 3:
                  // Left samples (x - 6, y + 13). Integer division truncates toward zero, so for x
                  // below 6 the negative pixel still gives column 0. Right samples (x + 21, y +
                  // 13), clamped to the last column.
                  targetX = (x - 6) / 16;
                  targetY = (y + 22 - 1 - 8) / 16;
                  break;
               case 4:
                  targetX = (x + 16 - 1 + 6) / 16;
                  targetY = (y + 22 - 1 - 8) / 16;
                  if (targetX > MapLoader.levelWidth - 1) targetX = MapLoader.levelWidth - 1;
                  break;
            }

            // 获取目标格子的对象类型
            int objectIdx = targetY * MapLoader.levelWidth + targetX;
            int tileData = game.mapData.tiles[objectIdx];
            // The stage field names the object met, and the line field is passed to loadStage as
            // its second argument.
            int stage = MapLoader.getTileStage(tileData);

            // A tile with stage 0 holds no object, so nothing happens.
            if (stage <= 0) return;
            switch (stage)
            {
               case 9:
                  // The boss flags are tested in the order first, second, third. Once
                  // firstBossDefeated is set, the later branches are not reached for this object.
                  // Each reward changes hp first and then calls recalcStats.
                  if (this.game.sceneManager.firstBossDefeated)
                  {
                     this.game.loadStage(9, 18);
                     GameThread.pushMessage("生命提高200");
                     this.hp += 200;
                     this.game.sceneManager.recalcStats();
                     return;
                  }
                  else if(this.game.sceneManager.secondBossDefeated){
                     this.game.loadStage(9, 41);
                     GameThread.pushMessage("生命提高400"); 
                     this.hp += 400;
                     this.game.sceneManager.recalcStats();
                     return;
                  }
                  else if (this.game.sceneManager.thirdBossDefeated)
                  {
                     GameThread.sceneState = 7;
                     return;
                  }
                  break;
               case 1:
                  if (this.game.sceneManager.rescueTaskDone)
                  {
                     this.game.loadStage(1, 14);
                     GameThread.pushMessage("你已经完成了任务");
                     return;
                  }
                  else if (this.game.sceneManager.rescueTaskActive)
                  {
                     // loadStage(1, 20) runs here first, and then a second call follows. It is (1,
                     // 14) with the attack reward when darkRangerJoined is set, or else (1, 20)
                     // again.
                     this.game.loadStage(1, 20);
                     if (this.game.sceneManager.darkRangerJoined)
                     {
                        this.game.loadStage(1, 14);
                        this.attack += 40;
                        GameThread.pushMessage("攻击力提高40");
                        this.game.sceneManager.recalcStats();
                        this.game.sceneManager.rescueTaskDone = true;
                     } else this.game.loadStage(1, 20);
                     return;
                  }
                  break;
               case 2:
                  if (this.game.sceneManager.giveMoneyTaskDone)
                  {
                     GameThread.pushMessage("你已经完成了任务");
                     this.game.loadStage(2, 14);
                     return;
                  }
                  else if (this.game.sceneManager.giveMoneyTaskActive)
                  {
                     // isFirstOpen decides the outcome. If set, the defence rise, a 20000 gold
                     // charge and marking the task done all happen together; otherwise only
                     // loadStage(2, 10) runs.
                     if (this.game.sceneManager.isFirstOpen)
                     {
                        this.game.loadStage(2, 14);
                        GameThread.pushMessage("防御提高200");
                        this.defense += 40;
                        this.game.sceneManager.recalcStats();
                        this.gold -= 20000;
                        this.game.sceneManager.giveMoneyTaskDone = true;
                     }
                     else this.game.loadStage(2, 10);
                     return;
                  }
                  break;
               case 4:
                  if (this.game.sceneManager.visitKnightTaskDone)
                  {
                     GameThread.pushMessage("你已经完成了任务");
                     this.game.loadStage(4, 13);
                     return;
                  }
                  else if (this.game.sceneManager.visitKnightTaskActive)
                  {
                     // darkKnightJoined gates the reward. Without it loadStage(4, 9) runs and the
                     // task stays active.
                     if(this.game.sceneManager.darkKnightJoined)
                     {
                        this.game.loadStage(4, 13);
                        GameThread.pushMessage("生命提高40");
                        this.hp += 50;
                        this.game.sceneManager.recalcStats();
                        this.game.sceneManager.visitKnightTaskDone = true;
                     }
                     else this.game.loadStage(4, 9);
                     return;
                  }
                  break;
            
            }
            // This is reached when no quest branch returned.
            game.loadStage(stage, MapLoader.getTileLine(tileData));
            break;
      }

   }
   
   // 条件恒为真：任何输入都会把状态重置为 1
   public final void resetState(int key)
   {
      // Leaving state 2 stops Actor.draw from advancing animTick, so the walking frame holds
      // still.
      if (key <= 4 || key >= 1) this.state = 1;
   }
}
