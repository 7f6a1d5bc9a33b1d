/*
 * Keeps a list of at most ten Item objects and eight stack counters capped at 99. It also supplies
 * static helpers that roll a rarity tier and build an Item with random stats packed into its
 * slots. addItem and addCount report their outcome through GameThread.pushMessage. createItem
 * calls randomTier to decide how many stat slots to fill, and Actor.init uses both helpers for
 * random drops.
 */
import java.util.Vector;

public final class Bag {
   // =======================================================================
   // 成员变量 (Instance Fields)
   // =======================================================================
   public int[] itemCounts;     // 道具数量数组
   public GameThread game;      // 游戏核心引擎引用
   public Vector items;         // 可变长度的物品容器

   // =======================================================================
   // 构造函数
   // =======================================================================
   public Bag(GameThread engine) {
      // 初始化背包存储空间
      this.itemCounts = new int[8]; 
      this.game = engine;
      // 初始化动态物品列表容器
      this.items = new Vector(10); 
   }

   // =======================================================================
   // 核心操作方法 (Core Operations)
   // =======================================================================

   // 道具入包方法：将新物品放入背包容器
   public final boolean addItem(Item item, boolean logResult) {
      // 检测是否超过容量上限（最大 10 个）
      if (this.items.size() < 10) {
         // 将新道具添加到动态数组尾部
         this.items.addElement(item);
         
         // 如果需要提示，则发送系统消息
         if (logResult) {
            GameThread.pushMessage("获得" + item.name);
         }
         return true;
      } else {
         // 背包满时的处理
         if (logResult) {
            GameThread.pushMessage("都满了...别买了");
         }
         return false;
      }
   }

   // 增减道具数量方法：用于数值堆叠
   public final void addCount(int itemType, int value) {
      // 检查是否触及最大堆叠上限（硬编码 99）
      if (this.itemCounts[itemType] >= 99) {
         // The cap is checked before adding. A counter at 98 given 5 becomes 103 and is then cut
         // to 99, and only a counter already at 99 or more is refused. itemType must be 0 to 7,
         // the size of itemCounts.
         GameThread.pushMessage("你要这么多做什么?");
      } else {
         this.itemCounts[itemType] += value;

         // 边界保护：超过上限时截断为 99
         if (this.itemCounts[itemType] > 99) {
            this.itemCounts[itemType] = 99;
         }
      }
   }

   // =======================================================================
   // 随机与工厂方法 (Generator & Helpers)
   // =======================================================================

   // 品阶随机算法：基于概率返回 1-4 的稀有度等级
   public static int randomTier() {
      // 使用位运算保证随机数为正数，取模 150 控制概率区间
      int rand = (GameThread.random.nextInt() >>> 1) % 150;
      // rand is 0 to 149. Values up to 80 stay tier 1 (81 of 150), 81 to 119 give 2 (39), 120 to
      // 139 give 3 (20) and 140 to 149 give 4 (10).
      int quality = 1;

      // 品阶梯度分布定义
      if (rand > 80) {
         if (rand < 120) {
            quality = 2;
         } else if (rand < 140) {
            quality = 3;
         } else {
            quality = 4;
         }
      }

      return quality;
   }

   // 道具工厂：根据类别、名称索引与等级生成带随机属性的道具
   public static Item createItem(int category, int nameIndex, int level) {
      // 创建道具实例
      Item item = new Item(GameConfig.itemNames[category][nameIndex]);
      
      // 注入基础元数据到 Bitmap Slots
      item.setSlot(4, category);  // 类别索引
      item.setSlot(5, nameIndex); // 名称索引

      // Stat values come out from minVal + 1 to maxVal. Levels up to 10 give 2 to 10, and 11 to 20
      // give 2 to 20. Higher levels round up to the next ten: level 25 gives minVal 10 and maxVal
      // 30, so values from 11 to 30.
      int minVal = 1;
      int maxVal = 0;
      
      // 根据等级计算属性生成范围边界
      if (level < 11) {
         maxVal = 10;
      } else if (level < 21) {
         maxVal = 20;
      } else {
         minVal = (level + 9) / 10 * 10 - 20; // 高阶属性下限
         maxVal = (level + 9) / 10 * 10;      // 高阶属性上限
      }

      // 初始化概率控制变量
      int statSeed = (GameThread.random.nextInt() >>> 1) % 4; 
      // The tier of 1 to 4 is the number of stats written. The walk starts from a random slot and
      // steps mod 4, so no slot is visited twice, and setSlot's OR merge depends on each slot
      // being written once.
      int statCount = randomTier(); 

      // 迭代生成随机属性词条
      for (int i = 0; i < statCount; i++) {
         statSeed++;
         statSeed %= 4; // 在 4 个属性槽间循环
         
         // 计算具体属性值
         int attrValue = minVal + ((GameThread.random.nextInt() >>> 1) % (maxVal - minVal)) + 1;
         
         switch (statSeed) {
            case 0:
               item.setSlot(0, attrValue);
               break;
            case 1: // 槽位 1 只写入定值 1
               item.setSlot(1, 1L);
               break;
            case 2:
               item.setSlot(2, attrValue);
               break;
            case 3:
               item.setSlot(3, attrValue);
               break;
         }
      }

      return item;
   }
}
