/*
 * Serves as the game's MIDP canvas and as a static store that the engine reads: the fixed 128 by
 * 128 screen, two frame counters, the small system font, seven sprite sheets with a precomputed
 * 16-pixel source grid, text pages, and equipment and enemy tables. Each update call raises both
 * counters and paints at once through GameThread.render. Key presses and releases are mapped to
 * game event codes and pushed to GameThread as kind 1 and kind 2. setPalette fills spriteImages,
 * which the drawing helpers take their images from. The sound helpers share one MIDI player, so
 * each new tune or effect replaces the last.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The canvas that CGameApp shows, and the static home of the screen size, frame counters, font,
 * sprite sheets and tables, texts, item and enemy tables, sound and drawing helpers.
 */
public final class GameConfig extends Canvas {

   // =======================================================================
   // 屏幕、计数器与字体 (Screen, counters, font)
   // =======================================================================
   public static final int screenWidth = 128;
   public static final int screenHeight = 128;
   /**
    * Both counters rise by one in update, once per painted frame; the test harness resets tick on
    * launch and counts frames by watching frameCounter.
    */
   public static int tick = 0;          // 帧计数：标题阶段与消息计时
   public static int frameCounter = 0;  // 帧计数：闪烁与倒地动画
   /**
    * Set on the Graphics by drawText on every call, so text drawn through it never depends on an
    * earlier font choice.
    */
   public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

   // =======================================================================
   // 图片与精灵表 (Sprite sheets and tables)
   // =======================================================================
   /**
    * 0 UI frame and icons, 1 player and title logo, 2 cursor arrow, 3 map tiles, objects, allies,
    * main-menu background, 4 enemies and day objects 25..28, 5 digit strip, 6 potions and effects.
    */
   public static Image[] spriteImages = new Image[7];

   /**
    * One 16 by 16 source rectangle per sprite index, eight to a row of a 128 by 128 sheet: map
    * tiles and objects 0..28 by day and 29..57 by night, player 72/76, knight 93/94, ranger 96/97,
    * enemies 99..106, effects 107..116.
    */
   public static int[] spriteSrcX = new int[117];
   public static int[] spriteSrcY = new int[117];
   public static int[] spriteSrcW = new int[117];
   public static int[] spriteSrcH = new int[117];

   static {
      // Worked example: index 93 gives x = 93 % 8 * 16 = 80 and y = (93 / 8) % 8 * 16 = 48. The %
      // 8 on the row wraps indices of 64 and up back to the top of a sheet, so 72 maps to (0, 16)
      // and 99 to (48, 64), the same rectangles that lower indices use on another sheet.
      for (int i = 0; i < spriteSrcX.length; i++) {
         spriteSrcX[i] = i % 8 * 16;
         spriteSrcY[i] = i / 8 % 8 * 16;
         spriteSrcW[i] = 16;
         spriteSrcH[i] = 16;
      }
   }

   /** 队伍三人的标签，与 GameThread.party 同序 */
   public static String[] partyLabels = new String[]{"雷奥", "游侠", "骑士"};

   // =======================================================================
   // 文本 (Texts: pages of lines)
   // =======================================================================
   public static String[][] helpText = new String[][]{
      {"游戏帮助", "方向键: 行走", "5键: 对话/确定", "左软键: 菜单", "右软键: 返回", "*键: 卸下装备"},
      {"游戏目标", "帮助镇上的居民", "结识游侠和骑士", "走入地下五层", "打倒三个魔头", "点亮地底祭坛"}
   };
   public static String[][] aboutText = new String[][]{
      {"关于", "地下城传说", "回合制角色扮演", "版本 1.0"},
      {"制作", "图片与音乐", "尚未完成", "感谢游玩"}
   };
   public static String[][] introText = new String[][]{
      {"雷奥来到了", "边境的小镇。", "传说镇子下面", "的地底深处,", "沉睡着魔王。", "", "按任意键继续"}
   };
   public static String[][] endingText = new String[][]{
      {"祭坛亮起光芒,", "黑暗散去了。", "魔王被封印,", "小镇重获和平。", "", "全剧终", "右软键返回"}
   };
   public static String[][] pauseHelpText = new String[][]{
      {"方向键: 行走", "5键: 对话/确定", "左软键: 菜单", "右软键: 返回"},
      {"状态: 更换装备", "道具: 使用药水", "任务: 查看任务", "存储: 保存进度"}
   };

   // =======================================================================
   // 道具与怪物 (Items and enemies)
   // =======================================================================
   /** 装备名，按 头盔、胸甲、武器、副手、鞋子 分行；下标即等级 */
   public static String[][] itemNames = new String[][]{
      {"皮帽", "铁盔", "钢盔", "秘银头盔", "龙骨头盔"},
      {"布衣", "皮甲", "锁子甲", "板甲", "龙鳞甲"},
      {"短剑", "长剑", "战斧", "秘银剑", "屠龙刀"},
      {"木盾", "铁盾", "塔盾", "秘银盾", "龙鳞盾"},
      {"草鞋", "皮靴", "铁靴", "疾风靴", "龙皮靴"}
   };
   /** 武器店每行可卖的品阶 */
   public static int[][] itemTiers = new int[][]{
      {1, 2, 3}, {1, 2, 3}, {1, 2, 3}, {1, 2, 3}, {1, 2, 3}
   };
   /** 每个战斗场景的怪物类型：0..5 为各关随机遇敌，10..12 为三个魔头 */
   public static int[][] unitGroups = new int[][]{
      {0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 6},
      {6}, {6}, {6}, {6},
      {7, 7}, {8, 8}, {9, 9, 9}
   };
   /** 怪物名，按类型 */
   public static String[] enemyNames = new String[]{
      "野狼", "毒蛇", "蝙蝠", "骷髅兵", "僵尸", "石像鬼", "黑巫师", "骷髅王", "血魔", "魔王"
   };
   /** 第 0 行: 所有怪物的 攻击, 防御, 生命 */
   public static int[][] enemyStats = new int[][]{
      {120, 50, 120}
   };

   // =======================================================================
   // 画布 (The canvas)
   // =======================================================================
   GameThread engine;

   /**
    * Full-screen mode removes the title and command bar, so the 128-pixel layout gets the whole
    * display; engine is used by every paint, so it must be set before the canvas is shown.
    */
   public GameConfig(GameThread engine) {
      this.engine = engine;
      setFullScreenMode(true);
   }

   /**
    * repaint only queues a paint, and serviceRepaints blocks until paint has run, so the frame is
    * drawn before the caller goes on and frameCounter counts frames actually painted.
    */
   public void update() {
      tick++;
      frameCounter++;
      repaint();
      serviceRepaints();
   }

   protected void paint(Graphics g) {
      engine.render(g);
   }

   /**
    * Kind 1 marks a press and kind 2 a release; both pass through the same mapping, so a release
    * carries the same code as its press.
    */
   protected void keyPressed(int keyCode) {
      GameThread.pushEvent(1, toEvent(keyCode));
   }

   protected void keyReleased(int keyCode) {
      GameThread.pushEvent(2, toEvent(keyCode));
   }

   /** 按键码转为游戏事件: 上1 下2 左3 右4 左软键6 右软键7 *键12 确定18，其它原样 */
   private int toEvent(int keyCode) {
      // Soft keys and * are matched on their raw codes first because getGameAction maps only the
      // standard game keys; -6 and -7 are the usual left and right soft-key codes, which MIDP
      // leaves to each device.
      switch (keyCode) {
         case -6:
            return 6;
         case -7:
            return 7;
         case KEY_STAR:
            return 12;
      }
      // A key with no game action falls through and keeps its raw code, so the digit 5 arrives as
      // KEY_NUM5, 53, unless the device binds it to FIRE, in which case it becomes 18.
      switch (getGameAction(keyCode)) {
         case UP:
            return 1;
         case DOWN:
            return 2;
         case LEFT:
            return 3;
         case RIGHT:
            return 4;
         case FIRE:
            return 18;
      }
      return keyCode;
   }

   // =======================================================================
   // 资源 (Resources)
   // =======================================================================
   /**
    * Palette 0 loads every sheet; the map palettes, 1 by day and 2 underground, reload the map
    * and enemy sheets 3 and 4.
    */
   public static void setPalette(int palette) {
      // Palette 2 adds an "n" to the name, so setPalette(2) loads /img/3n.png and /img/4n.png,
      // while setPalette(1) reloads /img/3.png and /img/4.png. A sheet that fails to load is only
      // printed, and its slot keeps the image it had, or null on the first call.
      for (int i = 0; i < spriteImages.length; i++) {
         if (palette == 0 || i == 3 || i == 4) {
            try {
               spriteImages[i] = Image.createImage("/img/" + i + (palette == 2 ? "n" : "") + ".png");
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
   }

   /**
    * Shared by setMode and playSound: play closes the previous player before creating the next, so
    * starting an effect stops the music.
    */
   private static javax.microedition.media.Player tune;

   /** 背景音乐: 0 主菜单, 1 白天地图, 3 战斗与地下 */
   public static void setMode(int mode) {
      // A loop count of -1 repeats the tune until a later play call closes it.
      play("/snd/m" + mode + ".mid", -1);
   }

   /** 战斗结束的音效: 1 白天, 2 地下 */
   public static void playSound(int sound) {
      // Plays once, and because it takes over the shared player, no music sounds after it until
      // setMode is called again.
      play("/snd/s" + sound + ".mid", 1);
   }

   private static void play(String path, int loops) {
      // Any exception, such as one for a missing resource, is printed rather than rethrown, so
      // sound never interrupts the game loop.
      try {
         if (tune != null) {
            tune.close();
         }
         tune = Manager.createPlayer(GameConfig.class.getResourceAsStream(path), "audio/midi");
         tune.setLoopCount(loops);
         tune.start();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // =======================================================================
   // 绘制 (Drawing helpers)
   // =======================================================================
   /** Sprite transforms by mirror (0 none, 1 left-right, 2 top-bottom) and rotation / 90. */
   private static final int[][] transforms = new int[][]{{0, 5, 3, 6}, {2, 7, 1, 4}, {1, 4, 2, 7}};

   public static void drawSprite(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, int mirror, int rotation) {
      // rotation must be 0, 90, 180 or 270 and mirror must be 0..2, or the lookup throws
      // ArrayIndexOutOfBoundsException; for example, mirror 1 with rotation 90 picks code 7. The
      // sprite is always anchored at its top-left corner.
      g.drawRegion(img, srcX, srcY, w, h, transforms[mirror][rotation / 90], x, y, Graphics.TOP | Graphics.LEFT);
   }

   public static void drawTile(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, int anchor, boolean mirror) {
      // Offers only the left-right mirror, code 2 (TRANS_MIRROR), and leaves the anchor to the
      // caller.
      g.drawRegion(img, srcX, srcY, w, h, mirror ? 2 : 0, x, y, anchor);
   }

   /** 带一像素描边的文字 */
   public static void drawText(Graphics g, String text, int x, int y, int anchor, int outlineColour, int textColour) {
      // The four one-pixel offsets go down first in the outline colour and the text goes last on
      // top; drawn the other way, the outline would cover the letters. The Graphics is left
      // holding this font and textColour.
      g.setFont(font);
      g.setColor(outlineColour);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.setColor(textColour);
      g.drawString(text, x, y, anchor);
   }
}
