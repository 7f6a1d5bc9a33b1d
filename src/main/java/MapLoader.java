import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class MapLoader {
   // =======================================================================
   // 成员变量 (Instance Fields)
   // =======================================================================
   private String tileChars;             // 地图资源解析用的字符映射表 (字符转索引)
   /**
    * Each int packs six fields: bits 0-4 tile index, 5-10 type, 11-15 layer, 16-21 trigger, 22-25
    * stage and 26-29 line. Bits 30-31 are unused.
    */
   public int[] tiles;                   // 当前关卡的地图数据 (32位掩码数组)
   /**
    * This is static, yet every MapLoader constructor replaces the array, so constructing a second
    * loader drops every level's saved tile states.
    */
   public static Vector[] levelObjects;  // 各关卡保存下来的地块状态集合
   
   // =======================================================================
   // 静态变量 (Static Fields)
   // =======================================================================
   public static int currentLevel; // 当前正在加载的关卡 ID
   public static int levelWidth;   // 当前关卡宽度 (Tile 单位)
   public static int levelHeight;  // 当前关卡高度 (Tile 单位)
   
   // 各关卡的 .gmd 资源路径
   public static final String[] levelPaths = new String[]{
      "/res/1.gmd",
      "/res/d1.gmd",
      "/res/d2.gmd",
      "/res/d3.gmd",
      "/res/d4.gmd",
      "/res/d5.gmd"
   };

   // =======================================================================
   // 构造函数 (Constructor)
   // =======================================================================
   public MapLoader() {
      // 统一初始化字符映射表
      this.tileChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~`!@#$%^&*()-=+_|[]{}";
      
      // 初始化对象容器：按路径数组长度分配
      levelObjects = new Vector[levelPaths.length];
   }

   // =======================================================================
   // 核心逻辑 (Core Logic)
   // =======================================================================

   /**
    * 加载指定关卡数据
    * @param level 目标关卡 ID 索引
    */
   public final void loadLevel(int level) {
      // 先保存当前关卡的地块状态
      if (this.tiles != null) buildObjects();
      this.tiles = null;
      // This changes only after buildObjects has filed the old map under the previous level
      // number. Swapping the order would store the old tiles under the new level.
      currentLevel = level;
      
      byte[] data = null;
      // level must be a valid index into levelPaths, 0 to 5.
      InputStream is = getClass().getResourceAsStream(levelPaths[level]);
      DataInputStream dis = new DataInputStream(is);
      
      try {
         // 先读取关卡数据的总字节数，再按此大小分配缓冲区
         data = new byte[dis.readShort()];
         
         dis.readFully(data);
         is.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
      
      // 原始矩阵转压缩位图
      parseLevel(data);
   }

   /**
    * 扫描当前地图，将带有对象或传送信息的地块状态转存至当前关卡的容器
    */
   public final void buildObjects() {
      levelObjects[currentLevel] = null;
      levelObjects[currentLevel] = new Vector(8, 2); 
      
      // Only tiles with a nonzero stage or layer are kept. A tile whose only nonzero fields are
      // type, trigger or line is not saved, so changes to those alone are lost on reload.
      for(int i = 0; i < tiles.length; i++) {
         // Bit 22-25 有值(对象) 或 Bit 11-15 有值(传送门)，即视为需保存的地块
         if(getTileStage(tiles[i]) > 0 || getTileLayer(tiles[i]) > 0) {
            // (位置索引, Bit 22-25, Bit 26-29, Bit 5-10, Bit 11-15, Bit 16-21)
            levelObjects[currentLevel].addElement(new MapObject(i, 
                                        getTileStage(tiles[i]), 
                                        getTileLine(tiles[i]), 
                                        getTileType(tiles[i]), 
                                        getTileLayer(tiles[i]), 
                                        getTileTrigger(tiles[i])));
         }
      }
   }

   // =======================================================================
   // 位操作助手 (Bitwise Operation Helpers)
   // =======================================================================
   private static int setTileIndex(int tileData, int value) { return tileData & 0xFFFFFFE0 | value; }
   public static int getTileIndex(int tileData) { return tileData & 0x1F; }

   /**
    * Setters clear their own field but do not mask the value, so a value wider than the field
    * spills into the next one. For example, setTileType with 64 sets bit 11, the lowest layer bit.
    * Widths: index 0-31, type and trigger 0-63, layer 0-31, stage and line 0-15.
    */
   public static int setTileType(int tileData, int value) { return tileData & 0xFFFFF81F | value << 5; }
   public static int getTileType(int tileData) { return (tileData & 0x7E0) >>> 5; }

   public static int setTileLayer(int tileData, int value) { return tileData & 0xFFFF07FF | value << 11; }
   public static int getTileLayer(int tileData) { return (tileData & 0xF800) >>> 11; }

   public static int setTileTrigger(int tileData, int value) { return tileData & 0xFFC0FFFF | value << 16; }
   public static int getTileTrigger(int tileData) { return (tileData & 0x3F0000) >>> 16; }

   public static int setTileStage(int tileData, int value) { return tileData & 0xFC3FFFFF | value << 22; }
   public static int getTileStage(int tileData) { return (tileData & 0x3C00000) >>> 22; }

   public static int setTileLine(int tileData, int value) { return tileData & 0xC3FFFFFF | value << 26; }
   public static int getTileLine(int tileData) { return (tileData & 0x3C000000) >>> 26; }

   // =======================================================================
   // 数据解析 (Data Parsing)
   // =======================================================================

   /**
    * 解析原始字节流为内存 Bitmap 结构
    * @param rawBuffer 读取到的原生二进制字节流
    */
   private boolean parseLevel(byte[] rawBuffer) {
      int ptr = 0; // 游标指针
      int itemPtr = 0;
      
      // 阶段 1：解析第一行指定的地图宽度
      for(itemPtr = 0; itemPtr < rawBuffer.length; itemPtr++) {
         if(rawBuffer[itemPtr] == '\r') {
            // A NumberFormatException from a non-numeric line is not caught here.
            levelWidth = Integer.parseInt(new String(rawBuffer, 0, itemPtr));
            // A false return leaves tiles null, since loadLevel already cleared it, and loadLevel
            // ignores the return value.
            if(levelWidth <= 0) return false;
            // This assumes CRLF line endings: the +2 skips both the \r and the following \n.
            ptr = itemPtr + 2; // 跳过 \r\n
            break;
         }
      }

      // 阶段 2：解析第二行指定的地图高度
      for(itemPtr = ptr; itemPtr < rawBuffer.length; itemPtr++) {
         if(rawBuffer[itemPtr] == '\r') {
            levelHeight = Integer.parseInt(new String(rawBuffer, ptr, itemPtr - ptr));
            if(levelHeight <= 0) return false;
            ptr = itemPtr + 2;
            break;
         }
      }

      // 阶段 3：初始化位图空间
      this.tiles = null;
      // For example, a 20 by 15 level needs 300 ints. Both grids that follow fill this same array.
      this.tiles = new int[levelWidth * levelHeight];
      
      int tileIdx = 0; // 基础层索引
      int typeIdx = 0; // 地块类型层索引
      char[] charMap = this.tileChars.toCharArray();

      // -----------------------------------------------------------------------
      // 阶段 4：循环翻译字符映射 (Bitmap 重建)
      // -----------------------------------------------------------------------
      for(; ptr < rawBuffer.length; ++ptr) {
         // Line breaks are skipped, so rows are never checked against levelWidth. Each grid is
         // read as one row-major run of characters.
         if(rawBuffer[ptr] == '\r' || rawBuffer[ptr] == '\n') continue;
         
         // 基础层还没填满时，先填基础层
         if(tileIdx < this.tiles.length) {
            // A character missing from tileChars is dropped without advancing tileIdx, so it does
            // not take up a tile.
            for(itemPtr = 0; itemPtr < charMap.length; itemPtr++) {
               if(charMap[itemPtr] == rawBuffer[ptr]) {
                  // The stored value is the character's position in tileChars, e.g. 'c' gives 2.
                  this.tiles[tileIdx] = setTileIndex(this.tiles[tileIdx], itemPtr);
                  ++tileIdx;
                  break;
               }
            }
         } 
         // 基础层填满后，后续字符映射为地块类型数据
         else {
            // 先清零，未匹配的字符保持为 0
            this.tiles[typeIdx] = setTileType(this.tiles[typeIdx], 0);
            
            for(itemPtr = 0; itemPtr < charMap.length; itemPtr++) {
               if(charMap[itemPtr] == rawBuffer[ptr]) {
                  this.tiles[typeIdx] = setTileType(this.tiles[typeIdx], itemPtr);
                  break;
               }
            }
            // Unlike in the first grid, every character here advances typeIdx, even unmatched
            // ones. The type grid may therefore hold at most width times height characters, or the
            // write runs past tiles.
            ++typeIdx;
         }
      }
      
      return true;
   }
}
