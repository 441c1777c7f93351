package ralrarex.android.screen;

import java.io.IOException;

import ralrarex.android.gesture.GestureListener;
import ralrarex.android.ui.ColorUtil;
import ralrarex.android.ui.Display;

/**
 * 一个Screen代表了一个页面，比如一个菜单页面，或者一个游戏页面这样的完整的页面
 * 所有显性的页面都需要继承自它。
 *
 */
public abstract class Screen implements GestureListener
{
	//当前屏的状态
	protected int status;
	//当前等待的帧数
	protected int waitCount;
	//绑定到一个ScreenManager的实例
	protected ScreenManager manager;
	protected String title = "";
	protected String message = "";

	/**
	 * 屏的编号
	 */
	public int order;

	/**
	 * 创建一个新屏
	 * @param orderById 屏的编号
	 */
	public Screen(int orderById)
	{
		// Only stored here; the manager never reads it.
		this.order = orderById;
	}

	/**
	 * 画面绘成
	 * @param ui 绘图对象
	 */
	public abstract void draw(ColorUtil ui);

	/**
	 * 从一屏切换到另一屏（在stack中新开一层，置于此屏之上）
	 * @param currentOrToThread 要切换到的屏
	 * @return 总返回true
	 */
	public final boolean switchTo(Screen currentOrToThread) {

		// Without a manager this does nothing but still returns true. pushScreen sets the manager,
		// so a screen that was never pushed cannot switch.
		if (manager != null)
			manager.pushScreen(this, currentOrToThread);
		return true;
	}

	/**
	 * 当屏处于初始化状态时由ScreenManager自动调用，load完成后draw开始执行。 <br>
	 * 负责载入资源，如音乐，定位，构建数据等。
	 */
	public abstract boolean load();

	/**
	 * 更新屏幕数据，一般是负责监听屏幕按钮。 返回false表示暂停draw, 返回true表示刷新draw
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public abstract boolean update() throws IOException, InterruptedException;

	/**
	 * 当从Stack中释放一个屏幕时自动调用(比如Stack中的某个screen执行了finish())。<br>
	 * 执行完这一方法后，如果这个对象仍处于关闭状态，
	 * 会自动从stack中弹出这个对象，从而释放此对象的引用。所以请在这里将对象引用指向null。
	 */
	public abstract boolean unload();

	/**
	 * 调用finish，关闭整个页面，finish就会自动调用从stack中弹出 <br>
	 * 上一屏将会处于激活状态，并自动执行{@link #draw}
	 */
	public final boolean finish()
	{
		// Only marks this screen closed (status 4). The manager unloads and removes it on a later
		// frame, so unload has not run when this returns.
		if (manager != null)
			manager.popScreen(this);
		return true;
	}

	/**
	 * 配置当前激活屏的标题和建议
	 * 
	 * @param t1
	 *            标题
	 * @param t2
	 *            建议
	 */
	public final void setTitles(String t1, String t2)
	{
		// 如果这个dlg是激活状态，则配置相关标题
		if (ScreenManager.isActive(this))
		{
			// Kept on the screen so the manager can restore them when this screen becomes the open
			// top again. An inactive screen keeps its old values.
			this.title = t1;
			this.message = t2;
			Display.getInstance().setTitles(t1, t2);
		}
	}
}
