/**
 * One saved tile of a level: MapLoader.buildObjects files these per level, Player.applyChanges
 * puts them back over a freshly parsed map, and GameThread saves, loads and edits them.
 */
public final class MapObject {
   public int index;    // 地块在地图数组中的索引
   public int stage;    // Bit 22-25: 对象编号 (NPC 的脚本段)
   public int line;     // Bit 26-29: 对象状态 (对话起始行)
   public int type;     // Bit 5-10: 地块类型
   public int layer;    // Bit 11-15: 传送层级
   public int trigger;  // Bit 16-21: 传送落点

   /**
    * Copies the six values as given, with no check against the bit widths noted on the fields:
    * four bits (0..15) for stage and line, six (0..63) for type and trigger, and five (0..31) for
    * layer.
    */
   public MapObject(int index, int stage, int line, int type, int layer, int trigger) {
      this.index = index;
      this.stage = stage;
      this.line = line;
      this.type = type;
      this.layer = layer;
      this.trigger = trigger;
   }
}
