/*
 * High-score screen with two pages. Page 0 shows bestScore through formatScoreLabel, and page 1
 * shows currentTime through formatMoney in 元. initialize randomly picks one guest index that
 * qualifies, loads the rank sprite and sets the titles. update flips pages or goes back, draw
 * renders while mode is 0, and unload releases the sprite.
 */
package game.menu;

import java.util.Vector;

import app.battle.EffectLayer;
import game.GameState;
import ralrarex.android.data.FileCache;
import ralrarex.android.ui.ColorUtil;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Sprite;

public final class RankForm extends GameForm {
	private static final int[][] positionPairs = { { 0, 2 } };
	private Sprite rankImages; // 图片
	private int mode; // 模式
	private int pageIndex; // 高分榜页码
	private int selectedRank; // 展示的角色索引
	private int scrollTick;
	private int animFrame;

	/**
	 * 构造函数
	 */
	public RankForm() {
		super(3);
	}

	/**
	 * 读取设定值，本画面没有
	 */
	@Override
	public final int getOption(int key, int value) {
		return 0;
	}

	/**
	 * 处理绘制
	 */
	@Override
	public final void draw(ColorUtil g) {
		// Centers the 240-wide layout inside the theme panel, 13 pixels down; the finally block
		// resets the origin even if drawing throws.
		g.setOrigin((theme.getWidth() - 240) / 2 + 0, (theme.getHeight() - 240) / 2 + 13);
		try {
			Font font = g.getFont();

			String text; // 标题
			long score = gameState.bestScore();
			// 第二页使用另一项记录
			if (pageIndex == 1) {
				score = gameState.currentTime();
			}

			if (mode == 0) {
				// 显示页数
				gameState.drawWindow(g, 200, 170, 0, "高分榜 " + (pageIndex + 1) + "/2");
				EffectLayer.spawnPlacedEffect(g, 44 - animFrame % 20 / 5, 42,
						gameState.sprites.frames[9], 3, 16);
				EffectLayer.spawnPlacedEffect(g, animFrame % 20 / 5 + 193, 42,
						gameState.sprites.frames[9], 1, 18);
				// 按页选择标题
				text = "最高通关得点";
				if (pageIndex == 1) {
					text = "15年内的最高资金";
				}
				// 显示标题
				g.setColor(ColorUtil.rgb(60, 100, 200));
				g.drawString(text, 120f - font.measureWidth(text) / 2f, 59f);
				// 绘制排名图片
				rankImages.draw(g, 29f, 78f, 0);
				rankImages.draw(g, 29f, 78f, 2, scrollTick);
				// Wrapping by the frame count of animation 2 keeps scrollTick a valid frame index
				// for the draw call above.
				scrollTick = (scrollTick + 1) % rankImages.animations[2].frameCount();
				text = gameState.graphicsCache.strings[pageIndex + 0];
				// 显示第一名
				if (!text.equals(GameState.defaultTexts[pageIndex+0]) && selectedRank != -1) //名称
				{
					int num = gameState.charaSprites.animations[2].frameCount();
					// 显示角色
					int y = selectedRank == 53 ? 74 : 76;
					gameState.drawCharacter(g, 120, y + 81, 2, animFrame % num, gameState.guestTypes[selectedRank]);
					gameState.drawEffect(g, 120, y + 81 - 30, 4, animFrame);
				}
				g.setColor(ColorUtil.rgb(0, 0, 60));
				g.drawString(text, 120f - font.measureWidth(text) / 2f, 166f);
				// 显示高分榜
				g.setColor(ColorUtil.rgb(60, 100, 200));
				g.drawString("高分榜", 58f, 186f);
				text = "";
				// 第一页为得点，第二页为资金
				if (pageIndex == 0) {
					text = formatScoreLabel("P", score);
				} else if (pageIndex == 1) {
					text = formatMoney("元", score);
				}
				g.setColor(ColorUtil.rgb(200, 100, 60));
				g.drawString(text, 186 - font.stringWidth(text), 186f);
			}
		} finally {
			g.setOrigin(0, 0);
		}
	}

	/**
	 * 写入设定值
	 */
	@Override
	public final void setOption(int writer, int value) {
	}

	/**
	 * 初始化
	 */
	@Override
	public final boolean initialize() {
		super.initialize();

		Vector vector = new Vector();
		for (int i = 0; i < gameState.graphicsCache.blobs[0].length; ++i) {
			// A guest qualifies when its blob count is positive, flag 1 is set and flag 16 is
			// clear.
			if (gameState.graphicsCache.blobs[0][i] > 0 && gameState.guestTypes[i].hasFlag(1) && !gameState.guestTypes[i].hasFlag(16)) {
				vector.addElement(new Integer(i));
			}
		}
		selectedRank = -1;
		if (vector.size() > 0) {
			// A random candidate is chosen; with no candidates selectedRank stays -1 and draw
			// skips the character.
			selectedRank = (Integer) vector.elementAt(GameState.randomBelow(vector.size()));
		}
		rankImages = new Sprite("img2.inf", "seb2.inf");
		rankImages.load(FileCache.read(1, 3));

		mode = 0;
		// mode is always 0 here, so positionPairs[0] = {0, 2} picks labelTexts[0] and
		// labelTexts[2] as the titles.
		int[] positions = positionPairs[mode];
		if (positions != null) {
			int left = positions[0];
			int right = positions[1];
			setTitles(GameState.labelTexts[left], GameState.labelTexts[right]);
		}

		return true;
	}

	/**
	 * 每帧更新，处理按键
	 */
	@Override
	public final boolean update() {
		animFrame = (animFrame + 1) % Integer.MAX_VALUE;
		if (mode == 0) {
			if (input.isPressed(65536)) {
				// Adding 2 before the modulo keeps the page from going negative, so both keys
				// toggle between 0 and 1.
				pageIndex = (pageIndex - 1 + 2) % 2;
			} else if (input.isPressed(262144)) {
				pageIndex = (pageIndex + 1) % 2;
			} else if (GameState.isKeyPressed(2)) {
				// The key-2 check runs only when neither page key is pressed, and its goBack
				// result becomes update's return value.
				return display.goBack();
			}
		}
		return true;
	}

	/**
	 * 释放资源
	 */
	@Override
	public final boolean unload() {
		if (rankImages != null) {
			rankImages.release();
		}
		// Setting the field to null makes a second unload call skip dispose.
		rankImages = null;
		return true;
	}


	/**
	 * 返回字符串
	 */
	@Override
	public final String toString() {
		return "RankForm:" + mode;
	}
}
