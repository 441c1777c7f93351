package game.menu;

import data.Investment;
import data.ItemData;
import data.Notice;
import data.Stage;
import data.UnitData;
import board.Unit;
import board.Tile2;
import app.battle.EffectLayer;
import game.GameState;
import ralrarex.android.gesture.GestureConfig;
import ralrarex.android.io.BitOps;
import ralrarex.android.io.StringUtils;
import ralrarex.android.ui.ColorUtil;
import java.util.Vector;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.ui.TextBox;

/**
 * 旅馆信息、客户群、购买物品、投资计划等窗口的绘制
 */
public final class MenuScreen extends GameForm {

	public int bounds2[];
	public int level;
	public int hoverCount;
	public int mode2;
	private int cursor; // 光标位置

	private int scrollOffset; // 显示开始项目
	private int animTick; // 动画计数器
	private int animFrame; // 文本展开计数
	private int animFrame2; // 动画循环索引 (第二)
	private int selectedIndex2; // 页
	private int buildingIds[];
	private Vector items;
	private int eventIds[];
	private SpriteSheet eventAnims[];
	public Unit drawer;
	public ItemData buildingType;
	public Stage background;
	public Notice frame;

	private void drawDetail(ColorUtil g) {

		switch (mode2) {
			case 17:
			case 35:
			case 41:
				// Detail windows draw only while this form is the current one.
				if (GameState.isCurrentForm(this)) {
					// Titles are chosen by mode2; any other mode2 in this branch leaves it empty.
					String title = mode2 == 17 ? "新设施" : "";

					title = mode2 == 35 ? "新客户群" : title;
					title = mode2 == 41 ? "新功效" : title;
					// 背景
					gameState.drawWindow(g, 200, 170, 0, title);

					// 框架
					gameState.drawListBackground(g, 26, 54, 212, 199);

					// 事件图标
					eventAnims[eventIds[selectedIndex2]].animations[0].drawFrame(g, 29f, 58f, eventAnims[eventIds[selectedIndex2]].images, 0);

					// 闪耀动画帧
					switch (mode2) {
						case 17:
						case 41:
							eventAnims[eventIds[selectedIndex2]].animations[2].drawFrame(g, 29f, 58f, eventAnims[eventIds[selectedIndex2]].images, animFrame2);
							// Pre-increment, then wrap by the frame count of animation 2, so the
							// index always stays within that animation.
							animFrame2 = ++animFrame2 % eventAnims[eventIds[selectedIndex2]].animations[2].frameCount();
							break;
						case 35:
							// Alternates persona 21 and 13 every 16 ticks (32-tick period).
							int persona = (animTick % 32 < 16) ? 21 : 13;

							gameState.drawCharacter(g, 100, 137, persona, animTick % gameState.charaSprites.animations[persona].frameCount(), gameState.characterList[2]);
							break;
					}

					// 显示边界递增
					animFrame++;

					// Reveal height grows 3 pixels per frame and stops at 49. Frame 16 gives 48,
					// and frame 17 gives 51, capped to 49. So the text is fully shown exactly when
					// the continue marker appears (animFrame >= 17).
					int hh = animFrame * 3;

					hh = (hh >= 49) ? 49 : hh; // 不超过最大高度

					// 动画实体
					switch (mode2) {
						case 17:
							eventAnims[eventIds[selectedIndex2]].draw(g, 120f, 98f, 1);

							// 剪切

							g.setClip(84f, 66f, 72f, 64f);
							gameState.drawFacility(g, background, 90, 97, false, GameState.maxInt(background.spawnRate, 0));
							g.resetClip();
							break;
						case 35:
							// 客户群对象
							if (level == 1) {
								for (int i = 0; i < bounds2.length; i++) {
									gameState.drawCharacter(g, 140 + i * 20, 137, 1, animTick % gameState.charaSprites.animations[2].frameCount(), gameState.characterList[bounds2[i]]);
								}

								gameState.drawEffect(g, 140, 107, 15, animTick);
							} else {
								for (int i = 0; i < bounds2.length; i++) {
									gameState.drawCharacter(g, 140 + i * 20, 137, 2, animTick % gameState.charaSprites.animations[2].frameCount(), gameState.characterList[bounds2[i]]);
								}
							}
							break;

						case 41: {
							eventAnims[eventIds[selectedIndex2]].draw(g, 120f, 98f, 1);

							// 剪切

							g.setClip(84f, 66f, 72f, 64f);
							gameState.drawFacility(g, gameState.dataRecords[69], 90, 97, false, 0);

							// Over a 24-tick cycle, (animTick+1)%24 values 15..22 select pose 6 (8
							// ticks). All other values select pose 32.
							int f = ((animTick + 1) % 24 < 15) || (23 <= (animTick + 1) % 24) ? 32 : 6;

							gameState.drawCharacterPose(g, 120, 105, f, gameState.characterList[2], 8);
							g.resetClip();
							break;
						}

					}

					// 剪切主文本
					g.setClip(28f, 146f, 182f, hh);

					// 文本
					String text = null;

					switch (mode2) {
						case 17:
							// Flag 64 drops the "现在" prefix.
							text = (background.hasFlag(64) ? "" : localizeText("现在")) + formatLocalized("可以建造<co=3c64c8><0></co><br>了!!", background.title);
							break;
						case 35:
							// A single new group is named. Several are shown only as a count.
							if (bounds2.length == 1) {
								text = formatLocalized("<co=3c64c8><0></co><br>成为了我们的新客户群!!", gameState.characterList[bounds2[0]].name);
							} else {
								text = formatCountText("有<0>人<br>成为了我们的新客户群!!", bounds2.length);
							}
							break;
						case 41:
							text = formatLocalized("发现了温泉新功效<br><co=3c64c8><0></co><br>!!", frame.text);
							break;
					}

					// 文本
					TextBox.drawWrapped(g, text, 28f, 146f, 182f, 44f, ColorUtil.rgb(37, 35, 54), 4);

					// 剪切

					g.resetClip();
					// 文本展开完毕后显示继续标记
					if (animFrame >= 17) {
						gameState.sprites.animations[8].draw(g, 203f, 201f, gameState.sprites.images);

						EffectLayer.enableNext();
					}
				}
				break;

			case 18: {
				// 旅馆信息

				int[] y = drawPanel(g, 218, 202, "旅馆信息 " + (selectedIndex2 + 1) + "/3", 8, 24, 21, 80, 7);

				int ch = y[7] + 10;
				int cY = innerOffset(y[4]);

				switch (selectedIndex2) {
					case 0:
						// 旅馆名称

						g.setColor(ColorUtil.rgb(30, 30, 30));
						g.drawTextAligned(gameState.gameData.texts[0], 120f, cY, 2);

						// 奖杯
						int ttt = y[4] + 7 + 6;

						g.setColor(ColorUtil.rgb(60, 100, 200));
						g.drawText("获得奖杯", (float) ch, (float) ttt);

						ttt += 50;
						int trophyX = ch + 6;

						for (int i = 0; i < gameState.investorList.length; i++) {
							int xx = trophyX + i * 24;

							if (gameState.investorList[i].obtained) // 已获得?
							{
								gameState.drawTrophy(g, gameState.investorList[i], xx, ttt, animTick);
							} else {
								// 阴影
								g.setFilterColor(0, 0, 0);

								// 阴影对象

								int[] face = gameState.sprites.animations[77].getPart(gameState.investorList[i].iconIndex, 0);
								// Part 0's [5] value moves the silhouette down and is taken off
								// the source height, trimming its top.
								int shrink = face[5];

								int[] xxx = gameState.sprites.animations[77].getPart(gameState.investorList[i].iconIndex, 2);

								g.drawImageRegion(gameState.sprites.images[xxx[1]], xxx[6] + xx, xxx[7] + ttt + shrink, xxx[2], xxx[3] + shrink, xxx[4], xxx[5] - shrink);
								// The black filter is set only around each unobtained silhouette.
								// A different filter is set right after, so later drawing does not
								// use black.
								g.setFilterColor(0, 255, 0);
							}
						}

						// 最佳景色
						ttt += 6;

						int xVar = 122;
						int l1X = 90;
						int l2X = 150;

						// The non-interactive layout narrows the highlight to 112 and shifts both
						// columns right (100 and 155).
						if (!isInteractive()) {
							xVar -= 10;
							l1X += 10;
							l2X += 5;
						}

						g.setColor(ColorUtil.rgb(60, 100, 200));
						g.drawText("最佳景色 ", (float) ch, (float) ttt);

						// 方块
						if (cursor == 0) // 选定?
						{
							g.setColor(ColorUtil.rgb(255, 157, 187));
							g.fillRect(l1X, ttt - 1, xVar, 14f);
						}

						// Touch ids are 0x20000 plus the row: 131072, 131073 and 131074 for the
						// three selectable rows. Other lists build the same ids with 0x20000 | i.
						EffectLayer.addTouchArea(g, 3, l1X, ttt - 1, xVar, 14, 131072);

						// 景色最高值
						int bonus = 0;

						// Keeps the highest power among tiles carrying both flags 131072 and
						// 0x8000. If none qualify, or all have power 0 or less, bonus stays 0 and
						// "--" is shown.
						for (int i = 0; i < gameState.mapData.tiles.size(); i++) {
							Tile2 space = (Tile2) gameState.mapData.tiles.elementAt(i);

							if (space.hasFlag(131072) && space.hasFlag(0x8000) && bonus < space.power) {
								bonus = space.power;
							}
						}

						if (bonus == 0) {
							g.setColor(ColorUtil.rgb(30, 30, 30));
							g.drawTextAligned("--", l2X, ttt, 2);
						} else {
							gameState.drawNumber(g, 74, String.valueOf(bonus), l2X, ttt, 0, 2);
						}

						if (cursor == 0) {
							gameState.sprites.animations[0].draw(g, 220f, ttt + 6, gameState.sprites.images);
						}
						// 投宿人数
						cY = ttt + 16;

						int lodgers = 0;

						// A guest counts as a lodger only with state 1 and a non-null room.
						for (int i = 0; i < gameState.placedObjects.size(); i++) {
							Unit drawer = (Unit) gameState.placedObjects.elementAt(i);

							if (drawer.state == 1) {
								if (drawer.room != null) {
									lodgers++;
								}
							}
						}

						g.setColor(ColorUtil.rgb(60, 100, 200));
						g.drawText("住宿客人", (float) ch, (float) cY);

						// 方块
						if (cursor == 1) // 选定?
						{
							g.setColor(ColorUtil.rgb(255, 157, 187));
							g.fillRect(l1X, cY - 1, xVar, 14f);
						}

						EffectLayer.addTouchArea(g, 3, l1X, cY - 1, xVar, 14, 131073);

						g.setColor(ColorUtil.rgb(30, 30, 30));

						g.drawTextAligned(formatCountText("<0>人", lodgers), l2X, cY, 2);

						if (cursor == 1) {
							gameState.sprites.animations[0].draw(g, 220f, cY + 6, gameState.sprites.images);
						}

						// 维护费
						cY += 16;

						g.setColor(ColorUtil.rgb(60, 100, 200));
						g.drawText("维护费", (float) ch, (float) cY);

						// 方块
						if (cursor == 2) // 选定?
						{
							g.setColor(ColorUtil.rgb(255, 157, 187));
							g.fillRect(l1X, cY - 1, xVar, 14f);
						}

						EffectLayer.addTouchArea(g, 3, l1X, cY - 1, xVar, 14, 131074);

						g.setColor(ColorUtil.rgb(30, 30, 30));

						g.drawTextAligned(formatLocalized("<0>/月", formatMoney("元", (long) gameState.getMaintenanceCost())), l2X, cY, 2);

						if (cursor == 2) {
							gameState.sprites.animations[0].draw(g, 220f, cY + 6, gameState.sprites.images);
						}
						// 来访人数
						cY += 16 + 4;

						g.setColor(ColorUtil.rgb(60, 100, 200));
						g.drawText("来客", (float) ch, (float) cY);

						g.setColor(ColorUtil.rgb(30, 30, 30));
						g.drawTextAligned(formatCountText("<0>人", gameState.gameData.values[22]), 115f, cY, 4);

						// 适用相性
						g.setColor(ColorUtil.rgb(60, 100, 200));
						g.drawText("适用相性", 125f, (float) cY);

						int constant = 0;

						// Only companies with status 1 contribute. mapData.counts is read by the
						// same index, so it must be at least as long as companyList.
						for (int i = 0; i < gameState.companyList.length; i++) {
							if (gameState.companyList[i].status == 1) {
								constant += gameState.mapData.counts[i];
							}
						}

						g.setColor(ColorUtil.rgb(30, 30, 30));
						g.drawTextAligned(formatCountText("<0>个", constant), y[5] - 10, cY, 4);

						// 底部
						cY = footerY(y[6]);

						// 描述
						g.setColor(ColorUtil.rgb(60, 100, 200));

						String text = (cursor == 0) ? "旅馆内景色最佳设施" : "";

						text = (cursor == 1) ? "目前入住人数" : text;
						text = (cursor == 2) ? "每月所需要的维护费总额" : text;

						g.drawTextAligned(text, 120f, cY, 2);

						break;

					case 1: {
						// 收支

						int x = ch - 10;
						String[] type = {"年度收支", "月度收支"};

						// 标题
						g.setColor(ColorUtil.rgb(60, 100, 200));
						g.drawText(type[cursor], (float) (x + 10), (float) cY);
						g.drawText("收入", (float) (x + 88), (float) cY);
						g.drawText("支出", (float) (x + 166), (float) cY);

						// 目录
						drawListScroll(g, y, 2, 1, 131072);

						int bY = y[7] + 10;
						int h = y[4];
						long tax1 = 0;
						long tax2 = 0;

						// Picks the stats table opposite to the cursor: cursor 0 ("年度收支") reads
						// table 1, cursor 1 ("月度收支") reads table 0. The cursor must stay 0 or 1
						// because it also indexes type[].
						long[][] stats = gameState.statTables[(cursor + 1) % 2];

						// 最后一行为合计
						for (int i = 0; i <= 7; i++) {
							int hi = h + 9 + i * 16;
							String label;
							long temp1;
							long temp2;

							if (i == 7) {
								label = "合计";
								temp1 = tax1;
								temp2 = tax2;
							} else {
								label = GameState.expenseLabels[i];
								temp1 = stats[0][i];
								temp2 = stats[1][i];

								// Sums include every category, even those whose income or expense
								// column is hidden by expenseCategories.
								tax1 += temp1;
								tax2 += temp2;
							}

							int xx = bY + 36;

							if (!isInteractive()) {
								xx += 20;
							}

							// 项目文本
							g.setColor(ColorUtil.rgb(60, 100, 200));

							g.drawStyledTextAligned(textStyle("10,,+1"), label, xx, hi, 4);

							int[] pos1 = gameState.layoutColumn(xx + 5, y[5] - 10, 5, 0, 2);

							if (BitOps.hasBits(GameState.expenseCategories[i], 1)) // 显示?
							{
								g.setColor(ColorUtil.rgb(30, 30, 230));
								g.drawStyledTextAligned(textStyle("10,,+1"), formatMoney("\\", temp1), pos1[1], hi, 4);
							}

							int[] pos2 = gameState.layoutColumn(bY + 43, y[5] - 10, 5, 1, 2);

							if (BitOps.hasBits(GameState.expenseCategories[i], 2)) // 显示?
							{
								g.setColor(ColorUtil.rgb(230, 30, 30));
								g.drawStyledTextAligned(textStyle("10,,+1"), formatMoney("\\", temp2), pos2[1], hi, 4);
							}

							// 分隔线
							g.setColor(ColorUtil.rgb(240, 240, 255));

							g.drawLine(bY + 24, hi + 12, y[5] - 6, hi + 12);
						}

						cY = footerY(y[6]);
						// 来客人数
						g.setColor(ColorUtil.rgb(30, 30, 30));
						g.drawText("来客", (float) (bY + 100), (float) cY);
						g.drawTextAligned("人", y[5] - 10, cY, 4);
						g.setColor(ColorUtil.rgb(30, 30, 230));
						// Column 7 of the income row holds the visitor count, not money, and is
						// not part of the totals above.
						g.drawTextAligned(String.valueOf(stats[0][7]), y[5] - 10 - 14, cY, 4);
						break;
					}

					case 2:
						// 住宿记录

						g.setColor(ColorUtil.rgb(60, 100, 200));
						g.drawText("住宿记录", (float) ch, (float) cY);
						g.drawTextAligned("使用金额", y[5] - 10, cY, 4);

						// 目录
						drawListScroll(g, y, gameState.historyLog.size() + 1, 7, 0xffffffff);

						int t1 = y[4] + 7 + 4;

						g.setColor(ColorUtil.rgb(206, 187, 153));
						g.drawLine(ch + 30 + 3, y[4] + 2, ch + 30 + 3, y[6] - 3);

						for (int i = 0; i < 7; i++) {
							// 行索引 (0 为当前月份)

							int idx = scrollOffset + i;

							int[] nnn = null;

							// Row idx 0 is the current month header, so history entry idx-1 feeds
							// row idx. That is why the scroll count is historyLog.size() + 1.
							if (idx - 1 >= 0 && idx - 1 < gameState.historyLog.size()) {
								nnn = (int[]) gameState.historyLog.elementAt(idx - 1);
							}

							if ((idx == 0) || (nnn != null)) {
								// 月份行
								if ((idx == 0) || (nnn[2] == 3)) {
									int aaa = (idx != 0) ? nnn[3] : gameState.gameData.values[1];

									g.setColor(ColorUtil.rgb(60, 100, 200));
									g.fillRect(ch - 1, t1 - 1, y[5] - 10 - ch + 1 + 1, 14f);

									g.setColor(ColorUtil.rgb(255, 255, 255));
									g.drawText(formatCountText("<0>月", aaa + 1), (float) (ch + 6), (float) t1);
								} else {
									int dol = nnn[1];

									// Minutes split into hour and minute; for example 605 gives
									// hour 10 and minute 5.
									int aaa = nnn[0] / 60;
									int vip = nnn[0] % 60;

									if (nnn[2] == 0) {
										g.setColor(ColorUtil.rgb(255, 220, 128));
										g.fillRect(ch, t1 - 1, 30f, 14f);
									}

									if (nnn[2] == 1) {
										g.setColor(ColorUtil.rgb(128, 160, 255));
										g.fillRect(ch, t1 - 1, 30f, 14f);
									}

									g.setColor(ColorUtil.rgb(30, 30, 30));
									g.drawTextAligned(aaa + ":" + StringUtils.padLeft(String.valueOf(vip), '0'), ch + 30, t1, 4);

									gameState.drawCharacterPose(g, ch + 30 + 10 + 6, t1 + 12, 28, gameState.characterList[dol], 0);

									// 客人名称
									g.setColor(ColorUtil.rgb(30, 30, 30));
									g.drawStyledText(textStyle("10,,+1"), gameState.characterList[dol].name, ch + 30 + 10 + 10, t1);

									if (nnn[2] == 0) // 入住?
									{
										g.drawStyledTextAligned(textStyle("10,,+1"), "入住", y[5] - 10, t1, 4);
									}

									if (nnn[2] == 1) // 使用金额
									{
										g.drawStyledTextAligned(textStyle("10,,+1"), formatMoney("元", (long) nnn[3]), y[5] - 10, t1, 4);
									}

									if (nnn[2] == 2) // 连住?
									{
										g.drawStyledTextAligned(textStyle("10,,+1"), formatCountText("连住第 <0>天", nnn[3]), y[5] - 10, t1, 4);
									}
								}

								// 到行
								t1 += 18;
							}
						}
						cY = footerY(y[6]);
						g.setColor(ColorUtil.rgb(60, 100, 200));
						// 描述
						g.drawTextAligned(formatCountText("住宿记录最多显示 <0>条", 60), 120f, cY, 2);
						break;
				}
				break;
			}

			case 20: {
				// 目标客户群

				int[] x = drawPanel(g, 218, 154, "目标客户群", 8, 24, 21, 80, 0);

				gameState.drawListBackground(g, x[7], x[4], x[5], x[6]);

				int ch = x[7] + 10;
				int cY = innerOffset(x[4]);

				gameState.drawCharacter(g, ch + 6, cY + 12, 1, 0, gameState.characterList[4].avatar);
				// 文本
				g.setColor(ColorUtil.rgb(60, 100, 200));
				g.drawTextAligned("更改宣传的客户群对象", ch + 20, cY, 1);

				cY = x[4] + 7 - 10;

				// 分隔线
				g.setColor(ColorUtil.rgb(206, 187, 153));
				g.drawLine(ch + 30 - 5, x[4] + 2, ch + 30 - 5, x[6] - 3);

				g.setColor(ColorUtil.rgb(0, 0, 255));
				gameState.sprites.drawIconFrame(g, ch + 5 - 3, cY + 11, 69, 0);
				gameState.sprites.drawIconFrame(g, ch + 5 - 10, cY + 75, 68, 0);

				for (int i = 0; i < gameState.activeSlots.length; i++) {
					// 索引
					ItemData dol = null;

					if (gameState.activeSlots[i] != -1) {
						dol = gameState.characterList[gameState.activeSlots[i]];
					}

					// 坐标
					int[] pos = gameState.layoutColumn(ch + 25 + 5, x[5] - 5, 2, i, gameState.activeSlots.length);
					int w = (pos[1] - pos[0]) / 2;
					int xx = pos[0] + w;
					int yy = cY + 80 - 19;

					// 动画帧 (选定时)
					int type = 0;

					// 光标
					if (cursor == i) // 选定?
					{
						// Only the selected slot animates; the others stay on frame 0.
						type = animTick % gameState.charaSprites.animations[2].frameCount();

						g.setColor(ColorUtil.rgb(128, 200, 255));
						g.fillRect(xx - 23, yy - 32, 46f, 40f);
					}

					// The touch area is larger than the highlight: 66x160, starting 33 left of and
					// 92 above the character position.
					EffectLayer.addTouchArea(g, 3, xx - 23 - 10, yy - 32 - 60, 66, 160, 0x20000 | i);

					// 角色
					if (dol != null) {
						gameState.drawCharacter(g, xx, yy + 2, 2, type, dol);
					}

					// 满足值条
					int barY = yy - 48;

					GameState.drawGauge(g, xx - 23, barY, gameState.sprites.animations[66], gameState.sprites.images, 0, 1000, 1000, 46);
					gameState.sprites.drawIconFrame(g, xx + 23, barY, 66, 1);

					if (dol != null) {
						// Fill reaches the full 40 pixels when bonusCount reaches getDuration()-1.
						// For example, bonusCount 3 with duration 7 gives 3*40/6 = 20, half the
						// bar.
						int bbb = GameState.minInt(dol.bonusCount * 40 / (dol.getDuration() - 1), 40);

						if (bbb > 0) {
							barY += 3;
							GameState.drawGauge(g, xx - 23 + 3, barY, gameState.sprites.animations[67], gameState.sprites.images, 0, 1000, 1000, bbb);
						}

					}

					// 人气
					int textY = yy + 5;

					GameState.drawBadge(g, xx - 23 - 1, textY + 10 - 1);

					if (dol != null) {
						textY += 10;
						gameState.drawNumber(g, 29, String.valueOf(dol.timeLeft), xx, textY + 1, 0, 2);
					}
					// 选定图标
					if (cursor == i) // 选定?
					{
						gameState.sprites.drawIcon(g, xx - 28, yy - 26, 1);
					}

				}

				// 底部
				cY = footerY(x[6]);

				// 索引
				int vvv = gameState.activeSlots[cursor];
				ItemData dol = null;

				if (vvv != -1) {
					dol = gameState.characterList[vvv];
				}

				g.setColor(ColorUtil.rgb(30, 30, 30));

				if (dol != null) {
					g.drawText(dol.name, (float) ch, (float) cY);
				} else {
					g.drawText("未设定", (float) ch, (float) cY);
				}
				// 所持金
				g.setColor(ColorUtil.rgb(60, 100, 200));
				g.drawTextAligned("所持金", 146f, cY, 4);

				// 所持金数值
				g.setColor(ColorUtil.rgb(30, 30, 30));
				g.drawTextAligned((dol != null) ? formatMoney("元", (long) dol.maxTurns) : "", x[5] - 10, cY, 4);

				break;
			}

			case 21: {
				// 住客信息

				int h = (drawer != null) ? 7 : 4;

				int[] x = drawPanel(g, 218, 186, "住客信息 " + (selectedIndex2 + 1) + "/2", 8, 24, 21, 80, h);

				gameState.drawListBackground(g, x[7], x[4], x[5], x[6]);

				ItemData cc = buildingType;
				int ch = x[7] + 10;
				int cY = innerOffset(x[4]);
				// 标准文本
				int bY = 100;

				if (selectedIndex2 == 0) {
					// 客户群名称
					g.setColor(ColorUtil.rgb(30, 30, 30));
					g.drawTextAligned(cc.name, (float) bY, cY, 2);

					// 住宿状态
					String vip = (drawer.stayDays == 0) && (BitOps.hasBits(drawer.flags, 4096)) ? "一日归" : "";

					vip = (drawer.stayDays == 1) ? "住宿" : vip;
					vip = (drawer.stayDays >= 2) ? formatCountText("连住第 <0>天", drawer.stayDays) : vip;

					g.setColor(ColorUtil.rgb(60, 100, 200));
					g.drawTextAligned(vip, x[5] - 10, cY, 4);

					cY = x[4] + 7 + 8;
					// 角色显示
					bY = ch + ((95 - ch) / 2);

					gameState.drawCharacter(g, bY, cY + 48 + 12, 2, animTick % gameState.charaSprites.animations[2].frameCount(), cc);

					// 客人
					g.setColor(ColorUtil.rgb(60, 100, 200));
					g.drawStyledText(textStyle("10,,+1"), "客人", 100f, cY);

					g.setColor(ColorUtil.rgb(30, 30, 30));
					g.drawStyledTextAligned(textStyle("10,,+1"), gameState.shopItems[cc.kind].label, x[5] - 10, cY, 4);
					cY += 16;

					// 住宿次数
					g.setColor(ColorUtil.rgb(60, 100, 200));
					g.drawStyledText(textStyle("10,,+1"), "住宿 ", 100f, cY);

					g.setColor(ColorUtil.rgb(30, 30, 30));
					g.drawStyledTextAligned(textStyle("10,,+1"), formatCountText("<0>回", cc.score), x[5] - 10, cY, 4);
					cY += 16;

					// 所持金
					g.setColor(ColorUtil.rgb(60, 100, 200));
					g.drawStyledText(textStyle("10,,+1"), "所持金", 100f, cY);

					g.setColor(ColorUtil.rgb(30, 30, 30));
					g.drawStyledTextAligned(textStyle("10,,+1"), formatMoney("元", (long) drawer.money), x[5] - 10, cY, 4);
					cY += 16;

					// 人气
					g.setColor(ColorUtil.rgb(60, 100, 200));
					g.drawStyledText(textStyle("10,,+1"), "人气", 100f, cY);

					cY += 16;

					g.setColor(ColorUtil.rgb(30, 30, 30));
					// cY was already advanced, so the value is drawn one row up (minus 16) to line
					// up with the "人气" label.
					g.drawStyledTextAligned(textStyle("10,,+1"), GameState.formatValue((long) cc.timeLeft), x[5] - 10, cY - 2 - 16, 4);

					// 满足值
					g.setColor(ColorUtil.rgb(60, 100, 200));
					g.drawStyledText(textStyle("10,,+1"), "满足值", 100f, cY);

					g.setColor(ColorUtil.rgb(30, 30, 30));
					g.drawStyledTextAligned(textStyle("10,,+1"), "" + cc.bonusCount + "/" + cc.getDuration(), x[5] - 10, cY - 2, 4);

					// 满足值条

					int vvv = x[6] - 38 + 10;

					gameState.sprites.drawIcon(g, x[7] + 10, vvv, 69);

					int tan = x[7] + 10 + 15;

					vvv += 2;

					GameState.drawGauge(g, tan - 1, vvv, gameState.sprites.animations[66], gameState.sprites.images, 0, 1000, 1000, 168);
					gameState.sprites.drawIconFrame(g, tan + 168 - 1, vvv, 66, 1);

					// Same scaling as the small gauge, but 162 pixels inside the 168-pixel frame.
					// For example, bonusCount 2 with duration 5 gives 2*162/4 = 81.
					int bbb = GameState.minInt(cc.bonusCount * 162 / (cc.getDuration() - 1), 162);

					if (bbb > 0) {
						GameState.drawGauge(g, tan + 3 - 1, vvv + 3, gameState.sprites.animations[67], gameState.sprites.images, 0, 1000, 1000, bbb);
					}

					// 底部
					cY = footerY(x[6]);

					// 描述
					g.setColor(ColorUtil.rgb(60, 100, 200));
					g.drawTextAligned("住宿客人的信息", 120f, cY, 2);

				} else if (selectedIndex2 == 1) {
					// 使用过的设施

					Vector t = drawer.usageLog;
					// One extra row beyond the log for the total line.
					int ih = t.size() + 1; // 最后一行为合计

					// 标准文本
					g.setColor(ColorUtil.rgb(60, 100, 200));
					g.drawText("设施", (float) ch, (float) cY);
					g.drawTextAligned("费用", x[5] - 10, cY, 4);
					g.drawTextAligned("满足", x[5] - 80, cY, 4);

					drawListScroll(g, x, ih, 7, 0xffffffff);

					// 目录
					int vvv = x[4] + 7;

					// At most 7 rows are drawn, starting at scrollOffset.
					for (int i = scrollOffset; (i < (scrollOffset + 7)) && (i < ih); i++) {
						String fitText;

						if (i == t.size()) {
							// 分隔线

							g.setColor(ColorUtil.rgb(206, 187, 153));
							g.drawLine(x[7] + 2, vvv, x[5] - 3, vvv);
							vvv += 4;

							g.setColor(ColorUtil.rgb(60, 100, 200));
							g.drawText("合计", (float) ch, (float) vvv);

							// 合计
							int price = 0;
							int fit = 0;

							for (int i1 = 0; i1 < t.size(); i1++) {
								// Each log entry is an Object[] of name and int[] cost. cost[1] is
								// the fee and cost[2] the satisfaction, and -1 marks a missing
								// value. Missing values are skipped in the sums and shown blank
								// per row.
								int[] cost = (int[]) ((Object[]) t.elementAt(i1))[1];

								if (cost[1] != -1) {
									price += cost[1];
								}

								if (cost[2] != -1) {
									fit += cost[2];
								}

							}

							g.setColor(ColorUtil.rgb(30, 30, 30));
							g.drawTextAligned(formatMoney("元", (long) price), x[5] - 10, vvv, 4);

							fitText = formatCountText("<0>P", fit);
						} else {
							Object[] information = (Object[]) t.elementAt(i);
							int[] cost = (int[]) information[1];

							g.setColor(ColorUtil.rgb(30, 30, 30));
							g.drawText((String) information[0], (float) ch, (float) vvv);
							g.drawTextAligned(cost[1] == -1 ? "" : formatMoney("元", (long) cost[1]), x[5] - 10, vvv, 4);

							fitText = cost[2] == -1 ? "" : formatCountText("<0>P", cost[2]);
						}

						g.drawTextAligned(fitText, x[5] - 80, vvv, 4);
						vvv += 16;
					}

					// 描述
					cY = footerY(x[6]);

					g.setColor(ColorUtil.rgb(60, 100, 200));
					g.drawTextAligned("使用过的设施记录", 120f, cY, 2);

				}

				break;
			}

			case 22:
				// 购买物品
				int[] y = drawPanel(g, 218, 186, "购买物品", 8, 24, 21, 80, 4);
				int ch = y[7] + 10;
				int cY = innerOffset(y[4]);

				// 目录
				drawListScroll(g, y, items.size(), 5, 131072);

				g.setColor(ColorUtil.rgb(60, 100, 200));
				g.drawTextAligned("价格", y[5] - 10, cY, 4);
				g.drawTextAligned("库存", (y[5] - 80) + 9, cY, 4);

				g.drawText("合计", (float) ch, (float) cY);

				// 商品总数
				g.setColor(ColorUtil.rgb(30, 30, 30));
				g.drawTextAligned(formatCountText("<0>类", items.size()), 65 + ch, cY, 4);
				cY = y[4] + 7;

				for (int i = scrollOffset; (i < (scrollOffset + 5)) && (i < items.size()); i++) {
					// items holds Integer indices into buildingList, not the items themselves.
					int idx = ((Integer) (items.elementAt(i))).intValue(); // 数据索引
					UnitData ming = gameState.buildingList[idx];

					if (cursor == i) // 选定?
					{
						g.setColor(ColorUtil.rgb(200, 200, 255));
						g.fillRect(ch - 1, cY - 1, y[5] - 10 - ch + 2, 14f);
					}

					EffectLayer.addTouchAreaWithGesture(g, 11, ch - 1, cY - 1, y[5] - 10 - ch + 2, 14, 0x20000 | i, GestureConfig.createWithMode(16));

					// 名称
					g.setColor(ColorUtil.rgb(30, 30, 30));
					g.drawStyledText(textStyle("10,,+1"), ming.name, ch + 20, cY);

					// 价格
					int price = ming.getEffectValue();

					g.setColor(ColorUtil.rgb(30, 30, 30));

					// 资金不足时红色
					if (gameState.gameData.money[0] < price) {
						g.setColor(ColorUtil.rgb(200, 0, 0));
					}

					g.drawStyledTextAligned(textStyle("10,,+1"), formatMoney("元", (long) price), y[5] - 10, cY, 4);

					// 种类
					gameState.drawCategoryIcon(g, ch, cY - 3, ming.category);

					if (ming.done) {
						gameState.sprites.drawIcon(g, ch - 6, cY - 2, 45);
					}

					// 库存
					if ((ming.startValue != -1) && (!ming.hasFlag(2))) {
						gameState.drawNumber(g, 31, String.valueOf(ming.startValue), y[5] - 80, cY + 2, 0, 4);
					}

					// 选择图标
					if (cursor == i) {
						gameState.sprites.animations[1].draw(g, ch - 10, cY + 6, gameState.sprites.images);
					}

					// 进入下一行
					cY += 16;

					// This runs on every drawn frame for each visible marked item, so
					// buildingIds[ming.index] counts draws, not items.
					if (ming.done) {
						buildingIds[ming.index]++;
					}
				}

				if (items.size() == 0) {
					g.setColor(ColorUtil.rgb(30, 30, 30));
					g.drawTextAligned("售罄", 120f, cY, 2);
				}

				// 底部
				cY = (y[6] - 21) - 16;
				g.setColor(ColorUtil.rgb(206, 187, 153));
				g.drawLine(y[7] + 2, cY, y[5] - 3, cY);
				cY += 4;

				// 现在光标的项目
				UnitData ming = null;

				// When the list is empty the cursor is out of range, ming stays null and no
				// description is drawn.
				if (cursor < items.size()) {
					ming = gameState.buildingList[((Integer) (items.elementAt(cursor))).intValue()];
				}

				if (ming != null) {
					// 项目描述
					TextBox.drawStyledWrapped(textStyle("10,,+1"), g, ming.description, y[7] + 10, cY, y[5] - y[7] - 20, 32f, ColorUtil.rgb(30, 30, 30), 4);

					if (!ming.hasFlag(2)) // 显示?
					{
						g.setColor(ColorUtil.rgb(60, 100, 200));
						g.drawStyledText(textStyle("-1,+10"), "所有数", 130f, cY + 16);

						// 持有数
						int have = gameState.ownedCounts[ming.index];

						// Items with baseCost 1 show visitCounts at gridA[0][1] instead of the
						// owned count.
						int set = (ming.baseCost == 1) ? gameState.visitCounts[ming.gridA[0][1]] : have;

						g.setColor(ColorUtil.rgb(30, 30, 30));
						g.drawTextAligned(formatCountText("<0>个", set), y[5] - 10, cY + 16, 4);
					}

				}

				// 底部
				cY = footerY(y[6]);

				// 描述
				g.setColor(ColorUtil.rgb(60, 100, 200));
				g.drawTextAligned("点击确定购买物品", 120f, cY, 2);

				break;

			case 23:
				// 变更目标客户群

				int[] h = drawPanel(g, 218, 186, "变更目标客户群 " + (selectedIndex2 + 1) + "/2", 8, 24, 21, 80, 7);

				gameState.drawListBackground(g, h[7], h[4], h[5], h[6]);

				ch = h[7] + 10;
				cY = innerOffset(h[4]);

				// The count is one less than bounds2 holds. An entry of -1 is drawn as the "解除设定"
				// row rather than as a group.
				if (selectedIndex2 == 0) {
					g.setColor(ColorUtil.rgb(60, 100, 200));
					g.drawText("合计", (float) ch, (float) cY);
					g.setColor(ColorUtil.rgb(30, 30, 30));
					g.drawTextAligned(formatCountText("<0>类", bounds2.length - 1), 65 + ch, cY, 4);

					g.setColor(ColorUtil.rgb(60, 100, 200));
					g.drawTextAligned("所持金", h[5] - 10, cY, 4);

				} else {
					if (isInteractive()) {
						gameState.sprites.drawIconFrame(g, 54f, cY - 1, 32, 1);

					} else {
						gameState.sprites.drawIconFrame(g, 86f, cY - 1, 32, 1);
					}

					g.setColor(ColorUtil.rgb(60, 100, 200));
					g.drawTextAligned("星越多越难满足", 130f, cY, 2); // 描述
				}

				// 目录
				drawListScroll(g, h, bounds2.length, 5, 131072);

				int ckf = h[4] + 7 + 3;

				for (int i = 0; i < 5; i++) {

					int posValue = scrollOffset + i;

					if (posValue < bounds2.length) // 数据有?
					{
						ItemData dol = (bounds2[posValue] != -1) ? gameState.characterList[bounds2[posValue]] : null;

						// 当前设定中的客户群?
						boolean cdf = GameState.indexOf(gameState.activeSlots, bounds2[posValue]) != -1;

						if (cdf) {
							g.setColor(ColorUtil.rgb(200, 255, 200));
							g.fillRect(ch - 1, ckf - 1, h[5] - 10 - ch + 1, 18 + 1);

						}

						// 选定?
						if (cursor == posValue) {
							g.setColor(ColorUtil.rgb(200, 200, 255));
							g.fillRect(ch - 1, ckf - 1, h[5] - 10 - ch + 1, 18 + 1);

						}

						EffectLayer.addTouchAreaWithGesture(g, 11, ch - 1, ckf - 1, h[5] - 10 - ch + 1, 18 + 1, 0x20000 | posValue, GestureConfig.createWithMode(16));

						if (dol == null) {
							g.setColor(ColorUtil.rgb(30, 30, 30));

							g.drawTextAligned("[  解除设定  ]", ((h[5] - 10) - ch) / 2 + ch, ckf + 2, 2);
						} else {
							gameState.drawCharacter(g, ch + 8, ckf + 12 + 5, 28, 0, dol);

							if (dol.isReady) {
								gameState.sprites.drawIcon(g, ch - 4, ckf, 45);

							}

							if (selectedIndex2 == 0) {
								g.setColor(ColorUtil.rgb(30, 30, 30));
								g.drawText(dol.name, (float) (ch + 30), (float) ckf);
								g.setColor(ColorUtil.rgb(30, 30, 30));
								g.drawTextAligned(formatMoney("元", (long) dol.maxTurns), h[5] - 10, ckf, 4);

							} else {
								// 星级
								int pri = 0;

								if (dol.level <= 0) {
									pri = 1;
								} else if (dol.level <= 2) {
									pri = 2;
								} else if (dol.level <= 5) {
									pri = 3;
								} else if (dol.level <= 8) {
									pri = 4;
								} else if (dol.level <= 10) {
									pri = 5;
								} else if (dol.level <= 20) {
									pri = 6;
								}

								for (int k = 0; k < 5; k++) {
									gameState.sprites.drawIconFrame(g, ch + 30 + k * 14, ckf - 1, 32, (k < pri) ? 1 : 0);

								}

								String[] diff = {"非常简单", "简单", "稍有难度", "难", "非常难", "难上加难"};

								g.setColor(ColorUtil.rgb(30, 30, 30));
								g.drawText(diff[pri - 1], (float) (ch + 30 + 56 + 13 + 6), (float) ckf);
							}

						}

						if (cursor == posValue) {
							gameState.sprites.animations[1].draw(g, ch - 10, ckf + 9, gameState.sprites.images);
						}

						// 满足值条

						ckf += 18 - 5;

						if (dol != null) {
							g.setColor(ColorUtil.rgb(128, 128, 128));
							g.fillRect(ch + 30, ckf, h[5] - 10 - (ch + 30), 3f);

							int modw = h[5] - 10 - (ch + 30) - 2;

							g.setColor(ColorUtil.rgb(188, 210, 249));
							g.fillRect(ch + 30 + 1, ckf + 1, modw, 1f);

							// Bar width uses the same bonusCount/(duration-1) ratio scaled to modw
							// and capped at modw.
							int bar = GameState.minInt(dol.bonusCount * modw / (dol.getDuration() - 1), modw);

							g.setColor(ColorUtil.rgb(255, 135, 0));
							g.fillRect(ch + 30 + 1, ckf + 1, bar, 1f);
						}

						ckf += 9;

						if (dol != null) {
							if (dol.isReady) {
								// Here the counter is indexed by list position (posValue). Case 22
								// uses ming.index and case 29 uses plan.index instead.
								buildingIds[posValue] += 1;
							}
						}
					}
				}

				// 底部

				cY = footerY(h[6]);

				// bounds2[cursor] is read without a length check, so this page expects the cursor
				// to point into bounds2.
				ItemData dol = (bounds2[cursor] != -1) ? gameState.characterList[bounds2[cursor]] : null;

				if (selectedIndex2 == 0) {
					g.setColor(ColorUtil.rgb(30, 30, 30));

					if ((dol != null) && (dol.typeCount != -1)) {
						// typeCount of -1 means no type name is shown.
						g.drawTextAligned(ItemData.typeNames[dol.typeCount], (135 - ch) / 2 + ch, cY, 2);
					}

				} else {
					gameState.sprites.drawIconFrame(g, ch - 10, cY - 1, 68, 0);

					// 人气
					GameState.drawBadge(g, ch + 10 + 10, cY - 1);

					if (dol != null) {
						gameState.drawNumber(g, 29, String.valueOf(dol.timeLeft), ch + 10 + 10 + 23, cY + 1, 0, 2);
					}

				}

				// 住宿次数
				g.setColor(ColorUtil.rgb(60, 100, 200));
				g.drawText("住宿 ", 145f, (float) cY);

				g.setColor(ColorUtil.rgb(30, 30, 30));
				g.drawTextAligned((dol != null) ? formatCountText("<0> 回", dol.score) : "", h[5] - 5, cY, 4);

				break;

			case 29:
				// 投资计划一览

				y = drawPanel(g, 218, 186, "投资计划一览", 8, 24, 21, 80, 4);
				ch = y[7] + 10;
				cY = innerOffset(y[4]);

				drawListScroll(g, y, bounds2.length, 6, 131072);

				g.setColor(ColorUtil.rgb(60, 100, 200));
				g.drawTextAligned("要实行哪种投资呢", 120f, cY, 2);

				cY = y[4] + 7 + 2;

				if (bounds2.length == 0) {
					g.setColor(ColorUtil.rgb(30, 30, 30));
					g.drawTextAligned("没有可实行的投资", 120f, cY, 2);
				}

				for (int i = scrollOffset; (i < (scrollOffset + 6)) && (i < bounds2.length); i++) {
					Investment plan = gameState.investments[bounds2[i]];

					if (cursor == i) // 选定?
					{
						g.setColor(ColorUtil.rgb(200, 200, 255));
						g.fillRect(ch - 1, cY - 1, y[5] - 10 - ch + 1, 14f);
					}

					EffectLayer.addTouchAreaWithGesture(g, 11, ch - 1, cY - 1, y[5] - 10 - ch + 1, 14, 0x20000 | i, GestureConfig.createWithMode(16));

					gameState.drawCategoryIcon(g, ch, cY - 3, plan.category);

					if (plan.isNew) {
						gameState.sprites.drawIcon(g, ch - 6, cY - 2, 45);
					}

					// 名称
					g.setColor(ColorUtil.rgb(30, 30, 30));
					g.drawStyledText(textStyle("10,,+1"), plan.name, ch + 20, cY);

					// Plan states: 1 shows cost, 2 shows progress, 3 shows "完了", 4 shows "实行中".
					// Progress is integer percent; for example progress 3 of total 8 gives 37%.
					if (plan.state == 2) {
						// 进度
						g.drawStyledTextAligned(textStyle("10,,+1"), plan.progress * 100 / plan.total + "%", y[5] - 10, cY, 4);

						int barW = y[5] - 10 - (ch + 20);

						g.setColor(ColorUtil.rgb(0, 0, 0));
						g.fillRect(ch + 20, cY + 13, barW, 3f);
						g.setColor(ColorUtil.rgb(16, 48, 16));
						g.fillRect(ch + 20 + 1, cY + 13 + 1, barW - 2, 1f);

						// Green fill uses the inner bar width (barW - 2) scaled by progress/total.
						// Nothing is drawn while it rounds to 0.
						int done = (barW - 2) * plan.progress / plan.total;

						if (done > 0) {
							g.setColor(ColorUtil.rgb(100, 255, 100));
							g.fillRect(ch + 20 + 1, cY + 13 + 1, done, 1f);
						}
					} else if (plan.state == 1) {
						// 资金不足时红色
						if (gameState.gameData.money[0] >= plan.cost) {
							g.setColor(ColorUtil.rgb(0, 0, 200));
						} else {
							g.setColor(ColorUtil.rgb(200, 0, 0));
						}

						g.drawStyledTextAligned(textStyle("10,,+1"), formatMoney("元", (long) plan.cost), y[5] - 10, cY, 4);
					} else if (plan.state == 3) {
						g.setColor(ColorUtil.rgb(128, 128, 128));
						g.drawStyledTextAligned(textStyle("10,,+1"), "完了", y[5] - 10, cY, 4);
					} else if (plan.state == 4) {
						g.drawStyledTextAligned(textStyle("10,,+1"), "实行中", y[5] - 10, cY, 4);
					}

					if (cursor == i) {
						gameState.sprites.animations[1].draw(g, ch - 10, cY + 1, gameState.sprites.images);
					}

					cY += 18;

					if (plan.isNew) {
						buildingIds[plan.index]++;
					}
				}

				// 底部
				cY = footerY(y[6]);

				// The footer reads bounds2[cursor] only when the list is non-empty.
				if (bounds2.length > 0) {
					if (gameState.investments[bounds2[cursor]].state == 3) {
						g.setColor(ColorUtil.rgb(60, 100, 200));
						g.drawTextAligned("投资计划已完成", 120f, cY, 2);
					} else {
						// 已完成的投资数
						int finished = 0;

						// Counting starts at index 1, so investments[0] is never included in the
						// finished count.
						for (int i = 1; i < gameState.investments.length; i++) {
							if (gameState.investments[i].state == 3) {
								finished++;
							}
						}

						g.setColor(ColorUtil.rgb(30, 30, 30));
						g.drawTextEmphasized(formatCountText("<0>个 完成", finished), y[5], cY, 4);
					}
				}

				break;

			default:
				drawScreen(g);
				break;
		}

	}

	/**
	 * The single string becomes the heading, with empty body text.
	 */
	public static MenuScreen createMessage(String text) {

		return createTitledMessage(text, "");
	}

	public static MenuScreen createTitledMessage(String head, String text) {

		MenuScreen me = new MenuScreen();

		// mode2 1 has no case in drawDetail, so it falls to drawScreen.
		me.mode2 = 1;
		me.setInfo(head, text);

		return me;
	}

	public static MenuScreen createWithValue(int value) {

		MenuScreen me = new MenuScreen(10);

		me.hoverCount = value;

		return me;
	}
}
