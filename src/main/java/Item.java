/**
 * Attributes live in one long, eight bits per slot, slots 0-7. A slot value of 256 or more spills
 * into the next slot. For example, setSlot(2, 5) adds 5 << 16.
 */
public final class Item {
   // 道具名称
   public String name;
   
   // 核心压缩存储容器：采用 long 类型实现 64 位属性位图压缩
   // 每 8 位模拟一个属性槽，可存储最多 8 种不同的属性/标签
   public long slots;

   // 构造函数：
   public Item(String name) {
      // slots starts at 0, so every slot reads 0 until it is written.
      this.name = name;
   }

   /**
    * 属性槽位填入方法
    * @param slotIndex 属性槽位索引 (0~7)
    * @param value     属性值
    */
   public final void setSlot(int slotIndex, long value) {
      // 1. 计算该属性值在 64 位变量中的偏移量 (每个槽位占 8 位)
      int bitShift = slotIndex << 3;
      
      // 2. 将传入的 value 向左移位到目标槽位，并通过按位或 (OR) 合并进主数据体
      // 按位或不会清除槽位中原有的位，需要外部逻辑保证每个槽位只写入一次
      this.slots |= value << bitShift;
   }

   /**
    * 属性槽位提取方法
    * @param slotIndex 属性槽位索引 (0~7)
    * @return 该槽位存储的 8 位整数值
    */
   public final int getSlot(int slotIndex) {
      // 1. 计算该槽位起始位
      int bitShift = slotIndex << 3;
      
      // 2. 将主数据体右移至最低位，并通过 0xFF 掩码剥离出目标槽位的数值
      return (int)(this.slots >> bitShift & 255L);
   }
}
