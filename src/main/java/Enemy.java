/**
 * 怪物类 (Enemy Class)
 */
public final class Enemy extends Actor {

    // -----------------------------------------------------------------------
    // 构造方法 (Constructor)
    // -----------------------------------------------------------------------
    public Enemy(Actor actor) {

        // 初始化随身携带的背包容量
        this.inventory = new Item[5];

    }
}
