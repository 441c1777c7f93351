package game.menu;

import board.Facility;
import board.Tile;
import board.Unit;
import data.Crop;
import data.ItemData;
import data.Scoreboard;
import data.Stage;
import data.UnitData;
import game.GameState;
import java.util.Vector;
import ralrarex.android.interpolation.Interpolation;
import ralrarex.android.io.BitOps;
import ralrarex.android.ui.Panel;

/**
 * One screen class whose behaviour is picked by mode2. A child screen opened with switchTo is kept
 * in parent, and its choice or action is checked at the start of a later call before parent is
 * cleared.
 */
public final class MenuScreen extends GameForm {

	private static final String[] labels;
	private int mode;
	private int scrollOffset;
	private int animFrame;
	private int firstVisible;
	private Panel panel;
	private int[][] choices;
	private int startFrame;
	private String[] lines;
	private int rowCount;
	private int selectedIndex2;
	private MenuScreen parent;
	private String key;
	private int dayCount;
	private UnitData font;
	private boolean tipPending;
	private int tipTimer;
	private int[] marks;
	private int[][] rewards;
	private Vector items;
	private Vector particles;
	private boolean[] flags;
	private int maxRow;
	private int phase;
	private int phaseTimer;
	private int candidates;
	private String[] captions;
	private int subCursor;
	public int animIndex;
	public int kind;
	public Unit unit;
	public Tile iconSet;
	public ItemData buildingType;
	public Stage stage;
	public Crop border;
	public Scoreboard festival;
	public int[] indices;
	public int level;
	private int action = -1;
	/**
	 * -1 means no answer yet. Owner screens read 0 or 1 from here after this screen closes.
	 */
	public int choice = -1;
	public int mode2;
	private int activeLayer;

	/**
	 * This runs once per tick for the current mode. Branches that wait on a child look at parent
	 * first and return early while the answer decides what happens.
	 */
	private boolean handleInput() {

		if (mode2 == 18) {
			if (parent != null) {
				if (parent.choice == 1) {
					return closeScreen();
				}
				parent = null;
			}
			animFrame = (animFrame + 1) % 20;
			int tempIndex = selectedIndex2;
			if (input.isRepeated(65536)) {
				// Adding the length before % keeps the result non-negative, because Java's % keeps
				// the sign of the dividend. For example, (0-1+3)%3 is 2.
				selectedIndex2 = (selectedIndex2 - 1 + 3) % 3;
			} else if (input.isRepeated(262144)) {
				selectedIndex2 = (selectedIndex2 + 1 + 3) % 3;
			}
			if (tempIndex != selectedIndex2) {
				activeLayer = 0;
				scrollOffset = 0;
			}
			if (selectedIndex2 == 0) {
				if (input.isRepeated(131072)) {
					activeLayer = (activeLayer - 1 + 3) % 3;
				}
				if (input.isRepeated(524288)) {
					activeLayer = (activeLayer + 1) % 3;
				}
				if (input.isPressed(1048576)) {
					if (activeLayer == 0) {
						return switchTo(new MenuScreen(40));
					}
					if (activeLayer == 1) {
						// The child is kept so that its choice of 1 also closes this screen on the
						// next call.
						parent = new MenuScreen(38);
						return switchTo(parent);
					}
					if (activeLayer == 2) {
						return switchTo(new MenuScreen(31));
					}
				}
			} else if (selectedIndex2 == 1) {
				moveCursor(2, 1);
			} else if (selectedIndex2 == 2) {
				if (input.isRepeated(131072)) {
					// The bound leaves 7 rows visible over history plus one extra row. With 10
					// entries the offset stops at 4.
					scrollOffset = GameState.clampRange(scrollOffset - 1, 0, gameState.history.size() + 1 - 7);
				} else if (input.isRepeated(524288)) {
					scrollOffset = GameState.clampRange(scrollOffset + 1, 0, gameState.history.size() + 1 - 7);
				}
			}
			if (GameState.isKeyPressed(2)) {
				return closeScreen();
			}
		} else if (mode2 == 20) {
			if (parent != null) {
				if (parent.choice == 0) {
					ItemData building = parent.buildingType;
					if (building != null) {
						// A building index may sit in only one slot. If it already sits elsewhere,
						// that slot takes over this slot's old value, so the two swap.
						int index = GameState.indexOf(gameState.slots, building.index);
						if (index != -1) {
							gameState.slots[index] = gameState.slots[activeLayer];
						}
						gameState.slots[activeLayer] = building.index;
					} else {
						// Confirming with no building clears the slot.
						gameState.slots[activeLayer] = -1;
					}
				}
				parent = null;
			}
			animFrame = (animFrame + 1) % 20;
			if (input.isRepeated(65536)) {
				activeLayer = (activeLayer - 1 + gameState.slots.length) % gameState.slots.length;
			}
			if (input.isRepeated(262144)) {
				activeLayer = (activeLayer + 1) % gameState.slots.length;
			}
			if (input.isPressed(1048576)) {
				int index = gameState.slots[activeLayer];
				// A slot value of -1 means empty and opens the picker with no building.
				ItemData sb = index != -1 ? gameState.itemDefs[index] : null;
				parent = new MenuScreen(23);
				parent.buildingType = sb;
				return switchTo(parent);
			}
			if (GameState.isKeyPressed(2)) {
				return closeScreen();
			}
		} else if (mode2 == 21) {
			int tempIndex = selectedIndex2;
			if (unit != null) {
				if (input.isRepeated(65536)) {
					selectedIndex2 = (selectedIndex2 - 1 + 2) % 2;
				}
				if (input.isRepeated(262144)) {
					selectedIndex2 = (selectedIndex2 + 1) % 2;
				}
			}
			// The member list resets only when it is entered, not when leaving it.
			if (tempIndex != selectedIndex2 && selectedIndex2 == 1) {
				activeLayer = 0;
				scrollOffset = 0;
			}
			// selectedIndex2 moves only while unit is set, so reaching 1 this way needs a unit.
			if (selectedIndex2 == 1) {
				int size = unit.members.size() + 1;
				if (input.isRepeated(131072)) {
					scrollOffset = GameState.clampRange(scrollOffset - 1, 0, size - 7);
				} else if (input.isRepeated(524288)) {
					scrollOffset = GameState.clampRange(scrollOffset + 1, 0, size - 7);
				}
			}
			if (GameState.isKeyPressed(2)) {
				return closeScreen();
			}
			if (input.isPressed(1048576)) {
				return closeScreen();
			}
		} else if (mode2 == 23) {
			boolean done = false;
			moveCursor(indices.length, 5);
			if (input.isPressed(1048576)) {
				if (indices[activeLayer] != -1) {
					int index = GameState.indexOf(gameState.slots, indices[activeLayer]);
					// A building already placed in a different slot is refused unless it is the
					// one this slot holds.
					if (buildingType != gameState.itemDefs[indices[activeLayer]] && index != -1) {
						return switchTo(createConfirm("已设定", ""));
					}
				}
				buildingType = null;
				if (indices[activeLayer] != -1) {
					buildingType = gameState.itemDefs[indices[activeLayer]];
				}
				choice = 0;
				done = true;
			} else if (GameState.isKeyPressed(2)) {
				done = true;
			} else if (input.isRepeated(65536)) {
				selectedIndex2 = (selectedIndex2 - 1 + 2) % 2;
			} else if (input.isRepeated(262144)) {
				selectedIndex2 = (selectedIndex2 + 1) % 2;
			}
			if (done) {
				// Entries marked on open lose their new flag when the picker closes either way.
				for (int i = 0; i < marks.length; i++) {
					if (marks[i] > 0 && indices[i] != -1) {
						gameState.itemDefs[indices[i]].isNew = false;
					}
				}
				return closeScreen();
			}
		} else if (mode2 == 22) {
			if (parent != null) {
				if (parent.choice == 0) {
					return true;
				}
				parent = null;
			}
			animFrame = (animFrame + 1) % 20;
			if (items.size() > 0) {
				moveCursor(items.size(), 5);
			}
			if (input.isPressed(1048576)) {
				if (items.size() > 0) {
					// items holds Integer indexes into unitDefs.
					UnitData u = gameState.unitDefs[((Integer) items.elementAt(activeLayer)).intValue()];
					int price = u.getPrice();
					if (gameState.saveData.money[0] < price) {
						return switchTo(createConfirm("金额不足", ""));
					}
					gameState.payMoney(price);
					gameState.record(1, 0, price);
					u.owned++;
					if (u.stock > 0) {
						u.stock--;
					}
					if (u.kind == 0) {
						gameState.itemCounts[u.index]++;
					}
					// The total is taken after owned was incremented, so it includes this
					// purchase.
					int count = 0;
					for (int i = 0; i < gameState.unitDefs.length; i++) {
						if (gameState.unitDefs[i].owned > 0) {
							count += gameState.unitDefs[i].owned;
						}
					}
					// The salary rise is doubled from 200 owned, quadrupled from 250 and six times
					// from 300. It is capped at 10,000,000 and then rounded down to a multiple of
					// 100. For example, params[2]=150 with 260 owned adds 600, and 12,345 becomes
					// 12,945, which rounds to 12,900.
					if (u.params[2] > 0) {
						int add = u.params[2];
						if (count >= 300) {
							add *= 6;
						} else if (count >= 250) {
							add *= 4;
						} else if (count >= 200) {
							add *= 2;
						}
						u.salary = GameState.minInt(add + u.salary, 10000000);
						u.salary = u.salary / 100 * 100;
					}
					if (u.stock == 0) {
						// Walking backwards lets removeElementAt drop every matching entry without
						// skipping the one after it.
						for (int i = items.size() - 1; i >= 0; i--) {
							if (((Integer) items.elementAt(i)).intValue() == u.index) {
								items.removeElementAt(i);
							}
						}
					}
					// The event opened here is kept so that events 171 and 137 start only when it
					// returned null.
					MenuScreen m2 = gameState.openEvent(u.gridA, null, null, 0);
					if (items.size() == 0) {
						gameState.startEvent(120, null, null);
						for (int i = 0; i < marks.length; i++) {
							if (marks[i] > 0) {
								gameState.unitDefs[i].isNew = false;
							}
						}
						return closeScreen();
					}
					// This keeps the cursor inside the shortened list.
					activeLayer = GameState.minInt(activeLayer, items.size() - 1);
					scrollToRow(items.size(), 5);
					if (gameState.saveData.flags[35] == 0 && !gameState.isEventSeen(170) && count >= 55) {
						gameState.startEvent(170, null, null);
					} else if (gameState.saveData.flags[35] == 1 && !gameState.isEventSeen(171) && count >= 150) {
						if (m2 == null) {
							gameState.startEvent(171, null, null);
						}
					} else if (m2 == null) {
						gameState.startEvent(137, null, null);
					}
				}
			} else if (GameState.isKeyPressed(2)) {
				if (!gameState.isEventSeen(120)) {
					gameState.startEvent(120, null, null);
				}
				for (int i = 0; i < marks.length; i++) {
					if (marks[i] > 0) {
						gameState.unitDefs[i].isNew = false;
					}
				}
				return closeScreen();
			}
		} else if (mode2 == 29) {
			animFrame = (animFrame + 1) % 20;
			moveCursor(indices.length, 6);
			if (input.isPressed(1048576)) {
				if (indices.length > 0) {
					// Crops in state 2 or 4 are running, and at most three may run at once. Only a
					// crop in state 1 can be opened.
					int running = 0;
					for (int i = 0; i < indices.length; i++) {
						Crop crop = gameState.crops[indices[i]];
						if (crop.state == 2 || crop.state == 4) {
							running++;
						}
					}
					if (gameState.crops[indices[activeLayer]].state == 1) {
						if (running >= 3) {
							return switchTo(createConfirm("已经在进行三个投资了", ""));
						}
						parent = new MenuScreen(30);
						parent.border = gameState.crops[indices[activeLayer]];
						parent.marks = marks;
						return switchTo(parent);
					}
				}
			} else if (GameState.isKeyPressed(2)) {
				for (int i = 0; i < marks.length; i++) {
					if (marks[i] > 0) {
						gameState.crops[i].ready = false;
					}
				}
				return closeScreen();
			}
		} else if (mode2 == 24) {
			// count the result up, then hand out the prizes
			long target = 100L * festival.points;
			animFrame++;
			if (phase == 0 && animFrame >= 10) {
				// target is points times 100, so the shorter count durations apply only when
				// points is 0 or below. With 3 points the count runs to 300 over 50 frames.
				int duration = 50;
				if (target < 10L) {
					duration = 25;
				}
				if (target <= 2L) {
					duration = 5;
				}
				// Counting starts after a 10-frame delay. Phase 1 begins only after the count has
				// held for another 10 frames.
				int elapsed = animFrame - 10;
				animIndex = (int) Interpolation.ease(0L, target, duration, elapsed, 60);
				if (elapsed >= duration + 10) {
					phase = 1;
					animFrame = 0;
					gameState.playSound(15);
					// Bit 0x800 of flags[6] is set here, before the tip shows, so the tip appears
					// only once per save.
					if (!BitOps.isSet(gameState.saveData.flags[6], 2048)) {
						tipPending = true;
						tipTimer = 0;
						gameState.saveData.flags[6] |= 0x800;
					}
				}
			}
			// While the tip is pending, all input is ignored. The tip opens 40 frames after the
			// count ends.
			if (tipPending) {
				if (++tipTimer >= 40) {
					switchTo(createTip("\u5f97\u5206\u8fd8\u662f\u633a\u9ad8\u7684\u561b!!<br>\u5411\u4e0b\u62c9\u52a8\u6eda\u52a8\u6761\u67e5\u770b\u8be6\u7ec6\u6295\u7968\u5185\u5bb9\u3002",
							""));
					tipPending = false;
				}
				return true;
			}
			if (phase == 1) {
				moveCursor(2, 1);
				if (input.isPressed(1048576)) {
					int finished = 0;
					for (int i = 0; i < gameState.scoreboards.length; i++) {
						if (gameState.scoreboards[i].cleared || gameState.scoreboards[i].status == 1) {
							finished++;
						}
					}
					// A reward row with -1 in column 0 is money, and any other row is a unit index
					// and a count. Here the money amount goes to event 116 instead of being paid
					// out.
					if (festival.status != 1 || festival.cleared) {
						int prize = 0;
						for (int i = 0; i < rewards.length; i++) {
							if (rewards[i][0] == -1) {
								prize = rewards[i][1];
							} else {
								gameState.giveReward(new int[]{6, rewards[i][0], rewards[i][1]}, 0,
										formatLocalized("\u9644\u52a0\u5956\u52b1\u300e<co=000080><0></co>\u300f<1>\u4e2a\u83b7\u5f97",
										new StringBuilder(String.valueOf(gameState.unitDefs[rewards[i][0]].name)).append("\t")
										.append(rewards[i][1]).toString()));
							}
						}
						gameState.startEvent(116,
								new StringBuilder(String.valueOf(festival.name)).append("\t").append(formatMoney("元", (long) prize))
								.toString(), new int[]{prize});
						gameState.startEvent(149, new StringBuilder(String.valueOf(festival.name)).append(festival.name).toString(), null);
					} else {
						// This branch hands prize payout to a mode-34 screen, which pays the
						// rewards and marks the festival cleared.
						MenuScreen m2 = new MenuScreen(34);
						m2.rewards = rewards;
						m2.festival = festival;
						switchTo(m2);
						if (finished == gameState.scoreboards.length) {
							if (gameState.stages[65].level == 0) {
								gameState.startEvent(172, null, null);
							} else {
								gameState.startEvent(173, null, null);
							}
						} else {
							gameState.openEvent(festival.talkId,
									new StringBuilder(String.valueOf(gameState.saveData.names[0])).append("\t").append(festival.name).toString(),
									null, 0);
						}
					}
					if (!festival.hasFlag(4)) {
						switchTo(createNotice(10));
						if (finished >= gameState.scoreboards.length) {
							gameState.startEvent(174, null, null);
						} else {
							gameState.startEvent(150, null, null);
						}
						switchTo(new MenuScreen(33));
					}
					return closeScreen();
				}
			}
		} else if (mode2 == 25) {
			animFrame++;
			if (selectedIndex2 == 0) {
				// When every index is 0, a different sound plays and the wait is shorter: 55
				// frames instead of 103.
				boolean allZero = true;
				for (int i = 0; i < indices.length; i++) {
					if (indices[i] != 0) {
						allZero = false;
					}
				}
				if (animFrame == 40) {
					if (!allZero) {
						gameState.playSound(13);
					} else {
						gameState.playSound(14);
					}
				}
				// After 55 frames with all indices 0, a non-empty items list moves straight on to
				// applying effects. Otherwise the screen waits for a press.
				if (allZero) {
					if (animFrame >= 55) {
						if (items.size() > 0) {
							animFrame = 0;
							selectedIndex2 = 1;
							return true;
						}
						if (input.isPressed(1048576)) {
							return closeScreen();
						}
					}
					return true;
				}
				if (animFrame >= 103 && input.isPressed(1048576)) {
					if (items.size() == 0) {
						return closeScreen();
					}
					animFrame = 0;
					selectedIndex2 = 1;
				}
				return true;
			}
			if (animFrame >= 60 && input.isPressed(1048576)) {
				// items holds pairs of an effect type and its (index, amount) rows
				int type = (Integer) items.elementAt(0);
				int[][] effects = (int[][]) items.elementAt(1);
				// Type 2 raises stage params. Type 1 first learns any ability still in state 0,
				// then raises it. Type 5 uses only the first row and keeps stamina at 0 or above.
				if (type == 2) {
					for (int i = 0; i < effects.length; i++) {
						this.stage.params[effects[i][0]] += effects[i][1];
					}
				} else if (type == 1) {
					for (int i = 0; i < effects.length; i++) {
						if (gameState.abilityDefs[effects[i][0]].state == 0) {
							gameState.setAbilityLearned(effects[i][0], true);
						}
						this.stage.abilities[effects[i][0]] += effects[i][1];
					}
				} else if (type == 5) {
					Stage current = this.stage;
					int value = this.stage.stamina;
					current.stamina = GameState.maxInt(effects[0][1] + value, 0);
				}
				// Each step consumes one type and its rows. The map is released only when no pairs
				// remain.
				items.removeElementAt(0);
				items.removeElementAt(0);
				if (items.size() == 0) {
					gameState.map.setBusy(false);
					gameState.map.setDimmed(false);
					gameState.map.setFrozen(false);
					return closeScreen();
				}
				animFrame = 0;
			}
		} else if (mode2 == 26) {
			gameState.screen.layers[8].update();
			if (input.isPressed(1048576)) {
				return closeScreen();
			}
		} else if (mode2 == 28) {
			animFrame = (animFrame + 1) % 20;
			moveCursor(indices.length, 5);
			if (input.isPressed(1048576)) {
				UnitData u = gameState.unitDefs[indices[activeLayer]];
				if (gameState.itemCounts[u.index] <= 0) {
					return switchTo(createMessage("没有此物品"));
				}
				parent = new MenuScreen(25);
				parent.font = u;
				parent.iconSet = iconSet;
				parent.stage = this.stage;
				// The item is used up before the effect screen opens, and its count never goes
				// below 0.
				gameState.itemCounts[u.index] = GameState.maxInt(gameState.itemCounts[u.index] - 1, 0);
				return switchTo(parent);
			}
			if (GameState.isKeyPressed(2)) {
				return closeScreen();
			}
		} else if (mode2 == 30) {
			if (parent != null) {
				Crop crop = gameState.crops[indices[selectedIndex2]];
				// Action 2 means the map command was already issued on an earlier call, so this
				// call only closes.
				if (parent.action == 2) {
					parent = null;
					return closeScreen();
				}
				// Crops whose maxHarvest is not -1 are confirmed through the map view. The others
				// are invested in directly on "yes".
				if (parent.action == 1 && parent.choice == 0) {
					parent.action = 2;
					display.setView(gameState.mapView);
					MapView view = gameState.mapView;
					// command[0] stays 0, and only the crop index is set.
					int[] command = new int[2];
					command[1] = crop.index;
					view.execute(command);
					return true;
				}
				if (parent.action == 0 && parent.choice == 0) {
					parent = null;
					gameState.invest(crop);
					return closeScreen();
				}
			}
			if (input.isRepeated(65536)) {
				selectedIndex2 = (selectedIndex2 - 1 + indices.length) % indices.length;
			}
			if (input.isRepeated(262144)) {
				selectedIndex2 = (selectedIndex2 + 1) % indices.length;
			}
			if (input.isPressed(1048576)) {
				Crop crop = gameState.crops[indices[selectedIndex2]];
				if (crop.state != 2 && crop.state != 4) {
					if (crop.price > gameState.saveData.money[0]) {
						return switchTo(createMessage("资金不足"));
					}
					parent = createConfirm(formatLocalized("向『<0>』企划<br>投资<1>",
							new StringBuilder(String.valueOf(crop.name)).append("\t").append(formatMoney("元", (long) crop.price))
							.toString()), "是\t否");
					if (crop.maxHarvest == -1) {
						parent.action = 0;
					} else {
						parent.action = 1;
					}
					return switchTo(parent);
				}
				return switchTo(createMessage("已经正在投资"));
			}
			if (GameState.isKeyPressed(2)) {
				return closeScreen();
			}
		} else if (mode2 == 31) {
			animFrame = (animFrame + 1) % 20;
			if (input.isRepeated(131072)) {
				scrollOffset = GameState.clampRange(scrollOffset - 1, 0, items.size() - 7);
			} else if (input.isRepeated(524288)) {
				scrollOffset = GameState.clampRange(scrollOffset + 1, 0, items.size() - 7);
			} else if (GameState.isKeyPressed(2)) {
				return closeScreen();
			}
		} else if (mode2 != 32 && mode2 != 33) {
			if (mode2 == 34) {
				phaseTimer++;
				gameState.screen.layers[8].update();
				if (phase == 0 && phaseTimer == 40) {
					gameState.playSound(11);
				}
				if (phase == 0 && phaseTimer >= 90 && input.isPressed(1048576)) {
					phase = 1;
					phaseTimer = 0;
					selectedIndex2++;
					gameState.playMusic(12);
					// rows of falling particles above the screen
					particles = new Vector<>();
					int step = 4;
					int shift = 0;
					// This builds 28 rows from y=-14 to -176. The x step grows by 3 per row, and
					// shift cycles 0, 8, 16, 4, 12 so rows interleave. Each particle is {x, y,
					// frame, phase}.
					for (int y = -14; y >= -180; y -= 6) {
						for (int x = 18; x < 200; x += step) {
							int px = x + shift + GameState.randomInt(6) - 3;
							int py = GameState.randomInt(6) + y - 3;
							particles.addElement(new int[]{px, py, GameState.randomInt(9), GameState.randomInt(20)});
						}
						shift += 8;
						shift %= 20;
						step += 3;
					}
				}
				if (particles != null) {
					for (int i = particles.size() - 1; i >= 0; i--) {
						int[] particle = (int[]) particles.elementAt(i);
						// Each particle falls 1 or 2 pixels per tick and 1 less near the wrap of
						// its 30-tick half-cycle.
						particle[1] += GameState.randomInt(2) + 1;
						if (particle[3] % 30 < 4 || 26 < particle[3] % 30) {
							particle[1]--;
						}
						// Phase runs from 0 to 59. The frame value is even in the first half and
						// odd in the second. x drifts right for phases 11..19 and left for 31..49.
						particle[3] = (particle[3] + 1 + GameState.randomInt(5)) % 60;
						if (particle[3] < 30) {
							particle[2] = particle[2] / 2 * 2;
						}
						if (particle[3] >= 30) {
							particle[2] = particle[2] / 2 * 2 + 1;
						}
						if (10 < particle[3] && particle[3] < 20) {
							particle[0]++;
						}
						if (30 < particle[3] && particle[3] < 50) {
							particle[0]--;
						}
						// A particle is dropped once it falls past y 85.
						if (particle[1] > 85) {
							particles.removeElementAt(i);
						}
					}
				}
				// Money rows are recorded and earned directly here, unlike in mode 24.
				if (phase == 1 && phaseTimer >= 17 && input.isPressed(1048576)) {
					for (int i = 0; i < rewards.length; i++) {
						if (rewards[i][0] == -1) {
							gameState.record(0, 5, rewards[i][1]);
							gameState.earnMoney(rewards[i][1]);
						} else {
							gameState.giveReward(new int[]{6, rewards[i][0], rewards[i][1]}, 0,
									formatLocalized("\u9644\u52a0\u5956\u52b1\u300e<co=000080><0></co>\u300f<1>\u4e2a\u83b7\u5f97",
									new StringBuilder(String.valueOf(gameState.unitDefs[rewards[i][0]].name)).append("\t")
									.append(rewards[i][1]).toString()));
						}
					}
					festival.cleared = true;
					return closeScreen();
				}
			} else if (mode2 == 36) {
				if (parent != null) {
					if (parent.choice == 1) {
						return closeScreen();
					}
					parent = null;
				}
				animFrame = (animFrame + 1) % 20;
				moveCursor(indices.length, 7);
				if (input.isPressed(1048576)) {
					if (indices.length > 0) {
						parent = new MenuScreen(37);
						parent.stage = null;
						if (indices[activeLayer] != -1) {
							parent.stage = gameState.stages[indices[activeLayer]];
						}
						return switchTo(parent);
					}
				} else if (GameState.isKeyPressed(2)) {
					return closeScreen();
				}
			} else if (mode2 == 37) {
				animFrame = (animFrame + 1) % 20;
				moveCursor(items.size(), 7);
				if (input.isRepeated(65536)) {
					selectedIndex2 = (selectedIndex2 - 1 + 2) % 2;
				}
				if (input.isRepeated(262144)) {
					selectedIndex2 = (selectedIndex2 + 1 + 2) % 2;
				}
				if (input.isPressed(1048576)) {
					Facility facility = (Facility) items.elementAt(activeLayer);
					gameState.mapView.focus(gameState.map.cells[facility.gridX][facility.gridY]);
					choice = 1;
					return closeScreen();
				}
				if (GameState.isKeyPressed(2)) {
					return closeScreen();
				}
				// The sort screen gets this same items vector, so sorting there reorders this
				// list.
				if (GameState.isKeyPressed(8)) {
					MenuScreen m2 = new MenuScreen(43);
					m2.items = items;
					return switchTo(m2);
				}
			} else if (mode2 == 38) {
				if (parent != null) {
					if (parent.choice == 1) {
						choice = 1;
						return closeScreen();
					}
					parent = null;
				}
				animFrame = (animFrame + 1) % 20;
				moveCursor(indices.length, 7);
				if (input.isPressed(1048576)) {
					if (indices.length > 0) {
						parent = new MenuScreen(39);
						parent.buildingType = gameState.itemDefs[indices[activeLayer]];
						return switchTo(parent);
					}
				} else if (GameState.isKeyPressed(2)) {
					return closeScreen();
				}
			} else if (mode2 == 39) {
				animFrame = (animFrame + 1) % 20;
				moveCursor(indices.length, 7);
				if (input.isPressed(1048576)) {
					Unit placed = (Unit) gameState.placedUnits.elementAt(indices[activeLayer]);
					gameState.mapView.focus(placed);
					choice = 1;
					return closeScreen();
				}
				if (GameState.isKeyPressed(2)) {
					return closeScreen();
				}
			} else if (mode2 == 40) {
				animFrame = (animFrame + 1) % 20;
				moveCursor(indices.length, 7);
				if (input.isPressed(1048576)) {
					if (activeLayer < indices.length) {
						Facility facility = (Facility) gameState.map.facilities.elementAt(indices[activeLayer]);
						gameState.mapView.focus(gameState.map.cells[facility.gridX][facility.gridY]);
						transition.start(gameState.mapView);
						return closeScreen();
					}
				} else if (GameState.isKeyPressed(2)) {
					return closeScreen();
				}
			} else if (mode2 == 42) {
				int tempIndex = selectedIndex2;
				if (input.isRepeated(65536)) {
					selectedIndex2 = (selectedIndex2 - 1 + indices.length) % indices.length;
				}
				if (input.isRepeated(262144)) {
					selectedIndex2 = (selectedIndex2 + 1 + indices.length) % indices.length;
				}
				if (tempIndex != selectedIndex2) {
					animIndex = startFrame;
					animIndex = 0;
					animFrame = animIndex * 30;
				}
				// Each frame lasts 30 ticks: 20 shown and 10 with animIndex -1 as a gap. With 3
				// frames animFrame cycles 0..89, tick 47 gives index 1 and tick 55 gives -1.
				if (gameState.animations[indices[selectedIndex2]].frames.length > 1) {
					int length = gameState.animations[indices[selectedIndex2]].frames.length;
					animFrame = (animFrame + 1) % (length * 30);
					if (animFrame % 30 < 20) {
						animIndex = animFrame / 30;
					} else {
						animIndex = -1;
					}
				}
				if (GameState.isKeyPressed(2)) {
					for (int i = 0; i < marks.length; i++) {
						if (marks[i] > 0) {
							gameState.animations[i].isNew = false;
						}
					}
					return closeScreen();
				}
			} else if (mode2 == 43) {
				// sort the list by the chosen column; marks hold each column's direction
				int[] selected = takeSelection();
				if (selected != null) {
					int id = selected[0];
					int sortKey;
					// Choice ids 22 to 26 map to columns 0 to 4, and any other id falls back to
					// column 0.
					if (id == 22) {
						sortKey = 0;
					} else if (id == 23) {
						sortKey = 1;
					} else if (id == 24) {
						sortKey = 2;
					} else if (id == 25) {
						sortKey = 3;
					} else if (id == 26) {
						sortKey = 4;
					} else {
						sortKey = 0;
					}
					// This is a bubble pass, so equal values keep their order. A direction mark of
					// 0 sorts high to low and 1 sorts low to high. flags is swapped with items so
					// the two stay aligned.
					for (int i = 0; i < items.size() - 1; i++) {
						for (int j = items.size() - 1; j > i; j--) {
							Facility prev = (Facility) items.elementAt(j - 1);
							Facility next = (Facility) items.elementAt(j);
							int prevValue;
							int nextValue;
							if (sortKey == 0) {
								prevValue = prev.getRank();
								nextValue = next.getRank();
							} else if (sortKey == 1) {
								prevValue = prev.rating;
								nextValue = next.rating;
							} else if (sortKey == 2) {
								prevValue = prev.getIncome();
								nextValue = next.getIncome();
							} else if (sortKey == 3) {
								prevValue = prev.getCost();
								nextValue = next.getCost();
							} else if (sortKey == 4) {
								prevValue = prev.age;
								nextValue = next.age;
							} else {
								nextValue = 0;
								prevValue = 0;
							}
							if (marks[sortKey] == 0 && prevValue < nextValue || marks[sortKey] == 1 && prevValue > nextValue) {
								Object tmp = items.elementAt(j - 1);
								items.setElementAt(items.elementAt(j), j - 1);
								items.setElementAt(tmp, j);
								if (flags != null) {
									boolean flag = flags[j - 1];
									flags[j - 1] = flags[j];
									flags[j] = flag;
								}
							}
						}
					}
					// The chosen column flips its direction and every other column resets to 0, so
					// picking the same column again reverses the order.
					for (int i = 0; i < marks.length; i++) {
						if (i == sortKey) {
							marks[i] = (marks[sortKey] + 1) % 2;
						} else {
							marks[i] = 0;
						}
					}
					display.invalidate();
				}
			}
		} else {
			// The list is built on the first call only. It holds just the boards whose entryState
			// is 1.
			if (indices == null) {
				Vector vc = new Vector<>();
				int current = gameState.getCurrentScoreboard();
				for (int i = 0; i < gameState.scoreboards.length; i++) {
					if (current == i) {
						// This is set before the add, so it is the list position the current board
						// takes.
						selectedIndex2 = vc.size();
					}
					if (gameState.scoreboards[i].entryState == 1) {
						vc.addElement(new Integer(i));
					}
				}
				indices = GameState.toIntArray(vc);
				marks = new int[indices.length];
			}
			if (parent != null) {
				if (parent.choice == 0) {
					int index = indices[selectedIndex2];
					// On confirm, every board without flag 4 gets fresh member and result lists.
					// Other joined boards without flag 4 are left, with their entry count reset,
					// before the chosen board joins.
					for (int i = 0; i < gameState.scoreboards.length; i++) {
						Scoreboard scoreboard = gameState.scoreboards[i];
						if (!scoreboard.hasFlag(4)) {
							scoreboard.members = new Vector<>();
							scoreboard.results = new Vector<>();
						}
					}
					for (int i = 0; i < gameState.scoreboards.length; i++) {
						Scoreboard scoreboard = gameState.scoreboards[i];
						if (i != index && scoreboard.joined && !scoreboard.hasFlag(4)) {
							scoreboard.joined = false;
							scoreboard.entryCount = 0;
						}
					}
					Scoreboard scoreboard = gameState.scoreboards[index];
					scoreboard.join();
					gameState.startEvent(151, scoreboard.name, null);
					for (int i = 0; i < marks.length; i++) {
						if (marks[i] > 0) {
							gameState.scoreboards[indices[i]].isNew = false;
						}
					}
					return closeScreen();
				}
				parent = null;
			}
			if (input.isRepeated(65536)) {
				selectedIndex2 = (selectedIndex2 - 1 + indices.length) % indices.length;
			} else if (input.isRepeated(262144)) {
				selectedIndex2 = (selectedIndex2 + 1) % indices.length;
			}
			// Sign-up is accepted only in mode 33; mode 32 only browses.
			if (mode2 == 33 && input.isPressed(1048576)) {
				parent = createConfirm(formatLocalized("<0>\n申请参加", gameState.scoreboards[indices[selectedIndex2]].name), "是\t否");
				return switchTo(parent);
			}
			if (GameState.isKeyPressed(2)) {
				for (int i = 0; i < marks.length; i++) {
					if (marks[i] > 0) {
						gameState.scoreboards[indices[i]].isNew = false;
					}
				}
				return closeScreen();
			}
			// Code 7 opens the selected board's event without leaving the list.
			if (GameState.isKeyPressed(7)) {
				int index = indices[selectedIndex2];
				gameState.openEvent(gameState.scoreboards[index].eventId, null, null, 0);
			}
		}
		return true;
	}

	// returns the chosen row of choices, or null while nothing is chosen
	private int[] takeSelection() {
		animFrame++;
		// animFrame stops at 3.
		if (animFrame > 3) {
			animFrame = 3;
		}
		display.invalidate();
		if (input.isRepeated(131072)) {
			activeLayer = (activeLayer + choices.length - 1) % choices.length;
		}
		if (input.isRepeated(524288)) {
			activeLayer = (activeLayer + 1) % choices.length;
		}
		int[] arr = null;
		// In modes 2, 3 and 4, code 262144 also confirms and code 65536 also cancels.
		if (input.isPressed(1048576) || (mode2 == 2 || mode2 == 4 || mode2 == 3) && input.isPressed(262144)) {
			animFrame = 3;
			display.invalidate();
			arr = choices[activeLayer];
		} else if (GameState.isKeyPressed(2) || (mode2 == 2 || mode2 == 4 || mode2 == 3) && input.isPressed(65536)) {
			// Cancelling closes the screen with choice -1 and still returns null.
			choice = -1;
			closeScreen();
		}
		return arr;
	}

	// the upper bits of the request select which value is read
	@Override
	public final int readField(int request, int arg) {
		// Only the bits above the low 16 select the field, so 0x20005 and 0x20000 both read
		// activeLayer. Unknown fields are passed on with the low bits already stripped.
		int field = ~0xffff & request;
		int value;
		switch (field) {
		case 131072:
			value = activeLayer;
			break;
		case 262144:
			value = scrollOffset;
			break;
		case 327680:
			value = subCursor;
			break;
		default:
			value = super.readField(field, arg);
			break;
		}
		return value;
	}

}
