/*
 * Keeps a stack of screens and drives them one frame at a time: runFrame is called repeatedly, and
 * each call does one job chosen from the screens' status codes. The codes form a cycle: 0 means
 * added and waiting for load, 1 ready, 2 live and updated each frame, 3 waiting to be drawn, and 4
 * closed and waiting for unload and removal. pushScreen, showScreen, popScreen and the Screen
 * methods that call them only change the stack, statuses and titles. The loading, unloading,
 * updating and drawing happen later, inside runFrame.
 */
package ralrarex.android.screen;

import android.app.KeyguardManager;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.gesture.GestureSceneBase;
import ralrarex.android.gesture.ResourceSet;
import ralrarex.android.io.ObjectList;
import ralrarex.android.ui.ColorUtil;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageBox;
import ralrarex.android.ui.ScreenLock;

public class ScreenManager implements Runnable
{
	/**
	 * run clears this when its loop ends; runFrame unloads threadScreen itself only while this is
	 * null.
	 */
	private Thread t;

	//需要显示在页面上的数据
	private Screen overlay;

	//在线程中绘制的屏
	private Screen threadScreen;

	// 可以请求退出了
	private boolean exitRequested;
	//栈变量
	private ObjectList stack = new ObjectList();
	//是否该进行页面切换了
	private boolean popRequested = false;
	//是否需要Redraw
	private boolean redraw = true;
	//正处于即将切换的过程中
	private boolean switching = false;
	//是否刷新状态显示
	private boolean showStatus = true;
	//当前正在刷新的Screen
	private Screen currentScreen;

	protected ScreenManager()
	{
	}

	/**
	 * Draws the overlay screen from origin 0,0 after clearing ui; an exception from its draw is
	 * swallowed, so the caller still flushes the frame.
	 */
	private void drawFrame(ColorUtil ui)
	{
		ui.setOrigin(0, 0);
		ui.clear();
		try
		{
			if (overlay != null) overlay.draw(ui);
		} catch (Exception ex)
		{
		}
	}

	/**
	 * Only status 4 counts as inactive, so a screen just added (status 0) and not yet loaded
	 * already counts as active for Screen.setTitles.
	 */
	public static boolean isActive(Screen dlg)
	{
		return dlg.status != 4;
	}

	/**
	 * Draws from bottom to top, skipping screens at 0 or 4. When redraw is false only the top
	 * entry is drawn; with three screens that is index 2. An exception ends the whole pass, and
	 * redraw is cleared either way.
	 */
	public final void drawStack(ColorUtil ui)
	{
		try
		{
			// 从栈底往上画内容
			for (int i = 0; i < stack.size(); i++)
			{
				Screen dlg = (Screen) stack.get(i);
				if (redraw || i == stack.size() - 1)
				{
					try
					{
						// Set while drawing so getActiveScreen reports the screen being drawn.
						this.currentScreen = dlg;
						if (dlg.status == 0 || dlg.status == 4)
						{
						} else
							dlg.draw(ui);
					} finally
					{
						this.currentScreen = null;
					}
				}
			}
		} catch (Exception ex)
		{
		}
		redraw = false;
	}

	/**
	 * 使一个screen在栈顶显示出来，栈中的其它screen都设为关闭状态
	 * @return 总返回true
	 */
	public final boolean showScreen(Screen scr)
	{
		int index = stack.indexOf(scr);
		if (index != -1)
		{
			stack.removeAt(index);
		}
		// 设置栈中所有窗口为关闭状态
		for (int i = 0; i < stack.size(); i++)
		{
			Screen dlg = (Screen) stack.get(i);
			dlg.status = 4;
		}
		// 如果是第一次进入
		if (index == -1)
		{
			// A new screen goes through pushScreen, which gives it status 0 and sets its manager,
			// so it is loaded on a later frame.
			this.pushScreen(null, scr);
		} else
		{
			// A screen already in the stack returns to the top with its status unchanged; every
			// other screen was closed above, so later frames unload them one by one.
			stack.add(scr);
			Display d = Display.getInstance();
			d.setTitles(scr.title, scr.message);
		}
		return true;
	}

	/**
	 * 压入新栈。
	 *
	 * @param screen 上一个screen，如果没有，则传null
	 * @param current 要加入的screen
	 */
	public final boolean pushScreen(Screen screen, Screen current)
	{
		int index = stack.indexOf(current);
		if (index != -1)
		{
			stack.removeAt(index);
		}

		// Looked up after current was removed, so the index fits the stack as it is now; an anchor
		// at 0 or 4 is ignored and current goes on top.
		int pageOrder = -1;
		if (screen != null && screen.status != 0 && screen.status != 4)
		{
			pageOrder = stack.indexOf(screen);
		}
		// 如果current不在栈中
		if (index == -1)
		{	// 初始化current
			// A screen already in the stack keeps its status, so pushing it again moves it without
			// reloading.
			current.status = 0;
		}
		// 找到上一个screen时插入到它之上，否则加入到栈顶
		if (pageOrder != -1)
		{
			// Example: for stack [A,B,C] and pushScreen(A, D) with A live, the result is
			// [A,D,B,C]; C stays on top and keeps the titles.
			stack.insert(current, pageOrder + 1);
		} else
		{
			stack.add(current);
		}
		// 产生重画
		redraw = true;
		// 栈中只有一屏或栈底屏已关闭时，标题和建议用空内容覆盖
		if (stack.size() == 1 || ((Screen) stack.first()).status == 4)
		{
			Display.getInstance().setTitles("", "");
		}
		// Never null here, because current was just added.
		Screen dlg = topScreen();
		Display.getInstance().setTitles(dlg.title, dlg.message);
		// Screen.switchTo and finish do nothing while manager is null.
		current.manager = this;
		return true;
	}

	/**
	 * 根据数组址获得相应的栈中的screen
	 */
	public final Screen getScreen(int index)
	{
		return (Screen) stack.get(index);
	}

	/**
	 * 请求页面切换
	 */
	public void requestPop()
	{
		// runFrame acts on this only when the device is unlocked and the window has focus; until
		// then the flag stays set.
		popRequested = true;
	}

	/**
	 * 加入一个Screen（加到栈顶）
	 * @return 总返回true
	 */
	public final boolean addScreen(Screen scr)
	{
		return pushScreen(null, scr);
	}

	protected void onStart()
	{
	}

	/**
	 * 要求退出这一个screen <br>
	 * <br>
	 * 这一个screen的unload函数将会自动调用，接着这一个screen将自动从栈中弹出，然而<br>
	 * 这一个screen的load函数不会自动调用。
	 *
	 * @param screen 传入null时为栈顶的screen
	 * @return 总返回true，
	 */
	public final boolean popScreen(Screen screen)
	{
		if (stack.size() == 0)
			return true;

		if (screen == null)
			screen = (Screen) stack.last();

		// The screen is not removed here; runFrame unloads it and takes it off the stack on a
		// later frame.
		screen.status = 4;
		redraw = true;

		// 还有显示状态
		if (stack.size() > 1)
		{
			Display disp = Display.getInstance();
			for (int i = stack.size() - 1; i >= 0; i--)
			// 解锁下层的屏
			{
				Screen dlg = (Screen) stack.get(i);
				if (dlg.status != 4)
				{
					disp.setTitles(dlg.title, dlg.message);
					// The search starts at the top and skips the just-closed screen by its status.
					// The first open screen gets the titles. If it was waiting to draw (3), it
					// goes back to 1, so it runs onStart and update again before it is drawn.
					if (dlg.status == 3)
					{
						dlg.status = 1;
					}
					break;
				}
			}
		}
		return true;
	}

	protected void onStop()
	{
		// showStatus is false for one onStop after replaceScreen or insertScreenAtBottom, so
		// refreshStatus is skipped once; refresh always runs.
		Display d = Display.getInstance();
		if (showStatus)
			d.refreshStatus();
		showStatus = true;
		d.refresh();
	}

	public final void replaceScreen(Screen scr)
	{
		// Unlike pushScreen, this neither resets status nor sets manager; switching makes the next
		// draw frame skip drawing.
		stack.remove(scr);
		stack.add(scr);
		Display disp = Display.getInstance();
		disp.setTitles(scr.title, scr.message);
		switching = true;
		redraw = true;
		showStatus = false;
	}

	public final void insertScreenAtBottom(Screen scr)
	{
		stack.remove(scr);
		stack.insert(scr, 0);
		Display disp = Display.getInstance();
		// The top screen changes only if scr was the only entry or was on top.
		Screen dlg = (Screen) stack.last();
		disp.setTitles(dlg.title, dlg.message);
		switching = true;
		redraw = true;
		showStatus = false;
	}

	public final boolean goBack()
	{
		return popScreen(null);
	}

	/**
	 * 主循环的一帧
	 * @return false表示本帧处理了屏的载入、卸载或更新
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public final boolean runFrame() throws IOException, InterruptedException
	{
		Display d = Display.getInstance();
		IApplication app = IApplication.getInstance();
		// An empty stack does nothing and returns true.
		if (this.stack.size() != 0)
		{	// 请求退出
			if (app.isExiting())
			{
				this.stack.clear();
			} else
			{
				ScreenLock lock = ScreenLock.getInstance();
				// 屏幕锁
				KeyguardManager mKeyguardManager = (KeyguardManager) app.getSystemService("keyguard");
				// inKeyguardRestrictedInputMode is true while the lock screen shows. Then, or
				// while the app is not running, or without window focus, the frame sleeps 100 ms
				// and leaves the stack untouched.
				boolean havekeyGuard = mKeyguardManager.inKeyguardRestrictedInputMode();
				if (havekeyGuard || !app.isRunning())
				{
					lock.lock();
					IApplication.sleep(100);
				} else if (!app.hasWindowFocus())
				{
					IApplication.sleep(100);
				} else
				{
					lock.onUnlocked();
					ResourceSet r = d.getResourceSet();
					// 如果没有弹出
					if (!popRequested)
					{	// 卸载已关闭的屏
						// At most one closed screen is handled per frame, searching from the top.
						// After pauseAll on three screens, the stack takes three frames to empty.
						for (int i = this.stack.size() - 1; i >= 0; i--)
						{
							Screen dlg = (Screen) this.stack.get(i);
							if (dlg.status == 4)
							{
								try
								{
									this.currentScreen = dlg;
									dlg.unload();
									// 如果仍是关闭状态，表示需要移除该页，从栈中释放
									if (dlg.status == 4)
									{
										this.stack.removeAt(i);
									}
									System.gc();
								} finally
								{
									this.currentScreen = null;
								}
								// After each unload or load, the active gesture scenes are emptied
								// and the display cleared, so the next frame starts from nothing.
								if (r != null)
								{
									Vector objs = r.getScenes();
									for (int j = 0; j < objs.size(); j++)
									{
										GestureSceneBase obj = (GestureSceneBase) objs.elementAt(j);
										if(obj.isActive())
										{
											obj.clearItems();
										}
									}
								}
								d.clear();
								return false;
							}

						}
						// 载入新加入的屏
						for (int i = 0; i < this.stack.size(); i++)
						{
							Screen dlg = (Screen) this.stack.get(i);
							if (dlg.status == 0)
							{
								try
								{
									this.currentScreen = dlg;
									dlg.load();
									if (dlg.status == 0)
									{
										dlg.status = 1;
									}
									System.gc();
								} finally
								{
									this.currentScreen = null;
								}

								if (r != null) {
									Vector objs = r.getScenes();
									for (int j = 0; j < objs.size(); j++)
									{
										GestureSceneBase obj = (GestureSceneBase) objs.elementAt(j);
										if(obj.isActive())
										{
											obj.clearItems();
										}
									}
								}
								d.clear();
								return false;
							}
						}
						if (threadScreen != null)
						{
							// 线程已结束时卸载线程中的屏
							if (t == null && threadScreen != null)
							{
								try
								{
									threadScreen.unload();
								} catch (Exception ex)
								{
								}
							}
							// Clearing the field ends run's loop, which then unloads the screen it
							// captured.
							threadScreen = null;
							if (threadScreen != null)
							{
								try
								{
									threadScreen.load();
								} catch (Exception ex)
								{
								}
							}
						}
						if (app.isExiting())
						{
							this.stack.clear();
							return true;
						}
						// 请求退出时弹出确认框
						if (exitRequested)
						{
							MessageBox dlg = new MessageBox(3, "确认");
							dlg.setText("welcome");
							// A result of 4 closes every screen and ends the frame; any other
							// value lets the frame continue. The flag is cleared in both cases.
							int txt = dlg.show();
							exitRequested = false;

							if (txt == 4)
							{
								pauseAll();
								return true;
							}
						}
						if (r != null)
							r.flush();
						if (r != null)
							r.update();
						if (r != null)
							r.flush();
						// 重置栈顶以外所有Screen的waitCount数
						for (int i = 0; i < this.stack.size() - 1; i++)
						{
							// Only the top screen's waitCount grows, once per update frame, while
							// every screen below is reset to 0.
							Screen dlg = (Screen) stack.get(i);
							dlg.waitCount = 0;
						}
						// 取栈顶
						Screen dlg = (Screen) stack.last();
						// 如果状态为初始化
						if (dlg.status == 1)
						{
							onStart();
							dlg.status = 2;
						}
						// 如果是存活的
						if (dlg.status == 2)
						{
							try
							{
								this.currentScreen = dlg;
								// true moves the screen to 3 so the next frame draws it; false
								// leaves it at 2, updating every frame without drawing. A status
								// changed inside update, for example by finish, is kept.
								if (dlg.update() && dlg.status == 2)
								{
									dlg.status = 3;
								}
							} finally
							{
								this.currentScreen = null;
							}
							// 刷新一次帧数
							dlg.waitCount++;
							return false;
						} else
						{
							// Any other top status lands here; in the cycle it is 3. The draw
							// order is background, resource draw, overlay screen, resource
							// overlay, foreground, then flush.
							onStop();
							if (r != null)
								r.flush();
							if (r != null)
								r.layout();
							// 不在切换过程中时绘制
							if (!switching)
							{
								if (r != null)
									r.beginDraw();
								ColorUtil ui = d.getGraphics();
								if (ui != null)
								{
									if (r != null)
										r.drawBackground(ui);

									if (r != null) 
										r.draw(ui);
									if (overlay != null)
										drawFrame(ui);
									if (r != null)
										r.drawOverlay(ui);
									if (r != null)
										r.drawForeground(ui);
									d.flushGraphics();
								}
							}
							Screen dlg2 = (Screen) stack.last();
							// Returning the top to 1 restarts the cycle with onStart and update on
							// the next frame.
							if (dlg2.status != 0 && dlg2.status != 4)
								dlg2.status = 1;

							switching = false;
							if (app.isExiting())
								this.stack.clear();
							if (r != null)
								r.flush(); 
							return true;
						}
					} else
					{
						// 取消弹出请求
						Screen dlg = (Screen) this.stack.last();
						try
						{
							this.currentScreen = dlg;
							// A pending pop request closes the top screen; this frame does no other
							// work.
							popScreen(dlg);
							popRequested = false;
						} finally
						{
							this.currentScreen = null;
						}
						return false;
					}
				}
			}
		}
		return true;
	}

	public final void invalidate()
	{
		redraw = true;
	}

	public final int screenCount()
	{
		return stack.size();
	}

	public final Screen topScreen()
	{
		if (stack.size() == 0)
			return null;
		return (Screen) stack.last();
	}

	public final boolean pauseAll()
	{
		for (int i = 0; i < stack.size(); i++)
		{
			Screen dlg = (Screen) stack.get(i);
			dlg.status = 4;
		}
		return true;
	}

	public final Screen getActiveScreen()
	{
		// While a load, unload, update or draw runs, this returns the screen being processed;
		// otherwise it returns the top, which is null on an empty stack.
		return currentScreen == null ? topScreen() : currentScreen;
	}

	public final void requestExit()
	{
		exitRequested = true;
	}

	public final boolean isExitRequested()
	{
		return exitRequested;
	}

	@Override
	public void run()
	{
		// The screen is captured before the loop, so it can still be unloaded after threadScreen
		// is cleared. The loop redraws it about every 50 ms and ignores exceptions in a pass.
		Screen screenInThread = this.threadScreen;
		while (threadScreen != null)
		{
			try
			{
				Display d = Display.getInstance();
				ColorUtil ui = d.getGraphics();
				threadScreen.draw(ui);
				if (overlay != null)
				{
					drawFrame(ui);
				}
				d.flushGraphics();
				Thread.sleep(50);
			} catch (Exception ex)
			{
			}
		}
		if (screenInThread != null)
		{
			try
			{
				screenInThread.unload();
			} catch (Exception ex)
			{
			}
		}
		// 去掉Thread成员
		t = null;
	}
}
