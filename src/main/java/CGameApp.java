import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CGameApp extends MIDlet {

   // =======================================================================
   // 成员变量 (Instance Fields)
   // =======================================================================
   private boolean needsStart;          // 首次运行标志：用于区分是初次启动还是恢复运行
   private GameThread engine;           // 游戏逻辑引擎核心线程
   private Display display;             // MIDlet 显示上下文管理器
   public GameConfig m_ui;              // 用户界面与游戏视图容器

   // =======================================================================
   // 静态变量 (Static Fields)
   // =======================================================================
   public static CGameApp m_GameApp;    // 全局单例访问点

   // =======================================================================
   // 构造函数 (Constructor)
   // =======================================================================
   public CGameApp() {
      // 1. 初始化单例与基础组件
      m_GameApp = this;
      // The display is looked up once here and reused by startApp and destroyApp. m_GameApp is
      // assigned first, so the GameThread built below is handed this same instance.
      this.display = Display.getDisplay(this);
      
      // 2. 加载初始资源
      GameConfig.setPalette(0);
      
      // 3. 实例化核心引擎与用户界面模块
      this.engine = new GameThread(m_GameApp);
      this.m_ui = new GameConfig(this.engine);
      
      // 4. 设置状态机初始值 (true 表示等待 startApp 触发启动)
      this.needsStart = true;
   }

   // =======================================================================
   // 生命周期回调 (Lifecycle Callbacks)
   // =======================================================================

   /**
    * 系统回调：游戏启动或切换至前台
    */
   public final void startApp() {
      // 仅在首次运行时启动主线程，防止线程重复创建
      if (needsStart) {
         // A thread may be started only once, and startApp runs again on every resume after
         // pauseApp. needsStart keeps that second call from throwing IllegalThreadStateException.
         this.engine.start();
         this.needsStart = false;
      }
      
      // 恢复引擎执行状态
      this.engine.active = true;
      
      // 请求显示当前游戏界面
      this.display.setCurrent(this.m_ui);
   }

   /**
    * 系统回调：游戏切后台或被打断
    */
   public final void pauseApp() {
      // 通过清除标志位暂停引擎逻辑更新
      this.engine.active = false;
   }

   /**
    * 系统回调：游戏销毁与资源释放
    * @param unconditional 是否无条件销毁
    */
   public final void destroyApp(boolean unconditional) {
      // 1. 解除界面绑定
      this.display.setCurrent(null);
      
      // 2. 停止引擎线程
      this.engine.active = false;
      // This clears the same active flag that pauseApp clears, then running as well.
      // startApp sets active again but never sets running.
      this.engine.running = false;
      
      // 3. 通知系统销毁完成
      notifyDestroyed();
   }
}
