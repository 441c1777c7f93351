package game.menu;
import java.util.Vector;

import board.FormState;
import board.Tile;
import board.Tile2;
import board.TileMap;
import board.Unit;
import data.Crop;
import data.ItemData;
import data.Scoreboard;
import data.Stage;
import data.UnitData;
import game.GameState;
import ralrarex.android.data.FileCache;
import ralrarex.android.io.BitOps;
import ralrarex.android.io.Localizer;
import ralrarex.android.ui.ImagePack;

// City screen: advances the game clock and positions the view over the tile map.
public final class CityPanel extends GameForm {
	private static int viewWidth;
	private int scrollX; // left edge of the view
	private int scrollY; // top edge of the view
	private int flashFrame;
	private boolean dayWrapped; // set when the clock passes midnight
	public int splitRows;
	public int entryYieldAmount;
	public long globalHitPoints;
	public int portraitFrameCount;
	private int hudX;

	// Advances the clock by the given seconds and runs what depends on the
	// day, day-part, month and year changes this causes.
		private void advanceTime(int seconds) {
			// The old clock fields must be read before the addition, because every threshold test
			// below compares these snapshots with the new values.
			int prevTime = this.gameState.vars.values[3];
			int prevYear = this.gameState.vars.values[0];
			int prevMonth = this.gameState.vars.values[1];
			int prevDayPart = this.gameState.vars.values[2];
			this.gameState.vars.values[3] += seconds;
			// This is a loop so that one call can roll over several day-parts. values[2] runs 0..3
			// and values[1] runs 0..11, and each overflow carries into the next field.
			while (this.gameState.vars.values[3] >= 86400) {
			this.gameState.vars.values[2]++;
			this.gameState.vars.values[3] -= 86400;
			if (this.gameState.vars.values[2] >= 4) {
			this.gameState.vars.values[2] = 0;
			this.gameState.vars.values[1]++;
			if (this.gameState.vars.values[1] >= 12) {
			this.gameState.vars.values[1] = 0;
			this.gameState.vars.values[0]++;
				}
			}
		 }
			int prevTicks = GameState.timeToTicks(prevDayPart, prevTime);
			int ticks = this.gameState.getTicks();
			int prevHour = prevTicks / 3600;
			int hour = ticks / 3600;
			// hour falls back only when the tick count wraps. This method only ever sets
			// dayWrapped.
			if (hour < prevHour) // detect midnight crossing
				dayWrapped = true;
			// The image is reloaded only when the new month also changes tierOf. The old pack is
			// released and dropped before the new one loads.
			if (prevMonth != this.gameState.vars.values[1] && gameState.mapId != GameState.tierOf(this.gameState.vars.values[1])) { // season change detected
				if (this.gameState.cityImage != null)
					this.gameState.cityImage.release();
				this.gameState.cityImage = null;
				this.gameState.mapId = GameState.tierOf(this.gameState.vars.values[1]);
				this.gameState.cityImage = new ImagePack("img" + this.gameState.mapId + ".inf",null);
				this.gameState.cityImage.load(FileCache.read(1, 8));
				GameState.runGc();
				resetDistances();
				gameState.map.refresh();
				if (!this.gameState.isFlagSet(156)) {
					int season = GameState.tierOf(this.gameState.vars.values[1]);
					String seasonNames[] = { Localizer.localizeText("春"), Localizer.localizeText("夏"), Localizer.localizeText("秋"), Localizer.localizeText("冬") };
					// Only one season event fires. In season 0, type 56 takes precedence over 51;
					// seasons 2 and 3 fire none.
					if (season == 0 && this.gameState.map.objectsByType[56].size() > 0)
						this.gameState.triggerEvent(156, this.gameState.stages[56].title + "\t" + seasonNames[season], null);
					else if (season == 0 && this.gameState.map.objectsByType[51].size() > 0)
						this.gameState.triggerEvent(156, this.gameState.stages[51].title + "\t" + seasonNames[season], null);
					else if (season == 1 && this.gameState.map.objectsByType[53].size() > 0)
						this.gameState.triggerEvent(156, this.gameState.stages[53].title + "\t" + seasonNames[season], null);
				}
			}
			if (GameState.isNightHour(GameState.timeToTicks(prevDayPart, prevTime)) != GameState.isNightHour(GameState.timeToTicks(this.gameState.vars.values[2], this.gameState.vars.values[3]))) {
				resetDistances();
				this.gameState.map.refresh();
				flashFrame = 0;
			}
			if (prevMonth != this.gameState.vars.values[1]) {
				for (int i = 0; i < this.gameState.weekTallies[0].length; i++) {
					for (int j = 0; j < this.gameState.weekTallies[0][i].length; j++)
						this.gameState.weekTallies[0][i][j] = 0;

				}
				this.gameState.resetCounters(-1, 3, prevMonth);
			}
			if (prevYear != this.gameState.vars.values[0]) {
				for (int i = 0; i < this.gameState.weekTallies[1].length; i++) {
					for (int j = 0; j < this.gameState.weekTallies[1][i].length; j++)
						this.gameState.weekTallies[1][i][j] = 0;

				}
			}
			if (prevMonth != this.gameState.vars.values[1]) {
				for (int i = 0; i < this.gameState.map.objects.size(); i++)
					((Tile2) this.gameState.map.objects.elementAt(i)).setIdle(this.gameState.vars.values[1]);

			}
			// Tests of the form prev < X <= now fire once, on the call that moves the tick count
			// past X. A step that leaves ticks below prevTicks does not match.
			if (prevTicks < 43800 && 43800 <= ticks) {
				for (int i = 0; i < this.gameState.scoreboards.length; i++) {
					Scoreboard board = this.gameState.scoreboards[i];
					if (board.weekStarted) {
						board.weekStartTime ++;
						if (board.weekStartTime >= board.weekOffset) {
							// weekStartTime counts 43800-tick crossings. The week ends when it
							// reaches weekOffset, and one crossing earlier the board index is
							// stored in values[30] unless the board has flag 4.
							this.gameState.finishWeek(this.gameState.findNextWeek());
						} else if (board.weekStartTime == board.weekOffset - 1 && !board.hasFlag(4))
							this.gameState.vars.values[30] = i;
					}
				}
				if (!this.gameState.isFlagSet(141) && BitOps.hasBits(this.gameState.vars.values[6], 4))
					this.gameState.triggerEvent(141, null, null);
				// prevMonth is zero-based, so prevMonth + 1 is the month number of the month
				// before this call.
				if (!this.gameState.isFlagSet(147) && prevMonth + 1 == 11)
					this.gameState.triggerEvent(147, null, new int[] { 4 });
				if (!this.gameState.isFlagSet(115) && prevMonth + 1 == 6) {
					this.gameState.triggerEvent(115, null, null);
					this.gameState.vars.values[6] |= 8;
				}
				if (!this.gameState.isFlagSet(118) && prevMonth + 1 == 7) {
					this.gameState.triggerEvent(118, null, null);
					this.gameState.vars.values[6] |= 2;
				}
				// The three checks share flag, so at most one of events 157, 158 and 159 fires per
				// call, in that order.
				if (BitOps.hasBits(this.gameState.vars.values[6], 8)) {
					boolean flag = false;
					if (!this.gameState.isFlagSet(157)) {
						for (int i = 0; i < this.gameState.map.objects.size() && !flag; i++) {
							Tile2 tile = (Tile2) this.gameState.map.objects.elementAt(i);
							if (tile.resolveType().width == 2) {
								int levelSum = 0;
								for (int j = 0; j < tile.upgradeLevels.length; j++)
									levelSum += tile.upgradeLevels[j];

								if (levelSum >= 4)
									flag = true;
							}
						}

						if (flag)
							this.gameState.triggerEvent(157, null, null);
					}
					if (!flag && !this.gameState.isFlagSet(158)) {
						for (int i = 0; i < this.gameState.map.objects.size() && !flag; i++) {
							Stage s = ((Tile2) this.gameState.map.objects.elementAt(i)).getType();
							if (s.width == 3 && s.hitCount >= s.towerLimit * 3)
								flag = true;
						}

						if (flag)
							this.gameState.triggerEvent(158, null, null);
					}
					if (!flag && !this.gameState.isFlagSet(159)) {
						for (int i = 0; i < this.gameState.map.objects.size() && !flag; i++) {
							Tile2 tile = (Tile2) this.gameState.map.objects.elementAt(i);
							if (tile.power >= 91)
								flag = true;
						}

						if (flag)
							this.gameState.triggerEvent(159, null, null);
					}
				}
			}
			if (prevTicks < 57600 && 57600 <= ticks) {
				if (!this.gameState.isFlagSet(123) && prevMonth + 1 == 5)
					this.gameState.triggerEvent(123, null, null);
				if (this.gameState.flags.values[18] == 0 && !this.gameState.isFlagSet(176)) {
					boolean allDone = true;
					for (int i = 0; i < this.gameState.items.length && allDone; i++) {
						ItemData item = this.gameState.items[i];
						// && binds tighter than ||. An item counts as done if it is not
						// special-active, or if its stage is nonzero and at least 90 time is left;
						// any other item blocks event 176.
						if (!item.isSpecialActive() || item.stage != 0 && item.timeLeft >= 90)
							continue;
						allDone = false;
					}

					if (allDone)
						this.gameState.triggerEvent(176, null, null);
				}
			}
			if (this.gameState.vars.values[25] > 0) {
				this.gameState.vars.values[26] += seconds;
				// 345600 is 4 × 86400, the four day-parts that make a month in the loop above.
				// Each time it is reached, values[25] halves by integer division, so 1 drops to 0
				// and the decay stops; seconds past the mark are discarded.
				if (this.gameState.vars.values[26] >= 345600) {
					this.gameState.vars.values[26] = 0;
					this.gameState.vars.values[25] /= 2;
				}
			}
			// At hour 4, every kind-0 tile and its unit first drop their link, so no link from the
			// previous day survives.
			if (prevHour < 4 && 4 <= hour) {
				Tile2 kindObjects[] = gameState.map.getObjectsByKind(0);
				for (int i = 0; i < kindObjects.length; i++) {
					Tile2 tile = kindObjects[i];
					if (tile.linkedUnit != null)
						tile.linkedUnit.linkedTile = null;
					tile.linkedUnit = null;
				}
				Vector vector = new Vector();
				for (int i = 0; i < kindObjects.length; i++) {
					Tile2 tile = kindObjects[i];
					if (tile.units.size() != 0 && tile.orderIndex == -1) {
						Unit unit = (Unit) tile.units.firstElement();
						if (gameState.units.indexOf(unit) != -1 && unit.waitState == -1) {
							if(!unit.getOwner().isUnlocked())
								continue;
							// Units whose skill 4 succeeds are linked at once and never enter the
							// random draw.
							if (unit.tryUseSkill(4)) {
								unit.ownerTile.linkedUnit = unit;
								unit.linkedTile = unit.ownerTile;
							} else {
								vector.addElement(unit);
							}
						}
					}
				}
				int power = gameState.getWorkPower();
				// Work power is scaled by (190 - rank + a roll of 0..19) percent. For rank 50 and
				// a roll of 10, power 400 becomes 400 * 150 / 100 = 600, which allows up to 30
				// picks.
				power = power * (100 - GameState.rankOf(this.gameState.vars.values[1]) + 100- 10 + GameState.randomBelow(20)) / 100;
				// The cap of half the candidates is taken before the priority filter below, so
				// picks can exceed what is left; the draw loop stops when the vector empties.
				int picks = GameState.minInt(power / 20, vector.size() / 2);
				for (int i = vector.size() - 1; i >= 0; i--)
					if (((Unit) vector.elementAt(i)).priority < 1000)
						vector.removeElementAt(i);

				// sort by priority, highest first
				for (int i = 0; i < vector.size() - 1; i++) {
					for (int j = vector.size() - 1; j > i; j--)
						if (((Unit) vector.elementAt(j - 1)).priority < ((Unit) vector.elementAt(j)).priority) {
							Object obj = vector.elementAt(j);
							vector.setElementAt(vector.elementAt(j - 1), j);
							vector.setElementAt(obj, j - 1);
						}

				}

				// Picks come from random indices, so which units are chosen does not depend on
				// their place in the sorted order.
				while (picks > 0 && vector.size() > 0) {
					int index = GameState.randomBelow(vector.size());
					Unit unit = (Unit) vector.elementAt(index);
					unit.ownerTile.linkedUnit = unit;
					unit.linkedTile = unit.ownerTile;
					vector.removeElementAt(index);
					picks--;
				}
			}
			if (BitOps.hasBits(gameState.vars.values[6], 4)) {
				// In months 0, 3, 6 and 9, crossing hour 16 arms values[27]. Spawns are then tried
				// on calls with an empty queue until one returns 0 or three return nonzero.
				if (this.gameState.vars.values[1] % 3 == 0 && prevHour < 16 && 16 <= hour) {
					gameState.vars.values[27] = 1;
					gameState.vars.values[28] = 0;
				}
				if (gameState.vars.values[27] == 1 && gameState.queue.size() == 0) {
					if (this.gameState.spawnNext(true, true, 2) == 0) {
						gameState.vars.values[27] = 0;
					} else {
						gameState.vars.values[28]++;
						if (gameState.vars.values[28] >= 3)
							gameState.vars.values[27] = 0;
					}
				}
				// values[19] counts calls, not seconds. After a spawn returning more than 0, the
				// next attempt waits 65 calls; otherwise it waits 25.
				gameState.vars.values[19]--;
				if (gameState.vars.values[19] <= 0 && gameState.queue.size() == 0) {
					if (this.gameState.spawnNext(true, true, 1) > 0)
						gameState.vars.values[19] = 65;
					else
						gameState.vars.values[19] = 25;
				}
				for (int i = 0; i < this.gameState.crops.length; i++) {
					Crop crop = this.gameState.crops[i];
					if (crop.state == 3 && (crop.seasonId == -1 || crop.stageCount < crop.seasonId)) {
						crop.harvestCount= crop.harvestCount + seconds;
						// 24*60*60*4/4 equals 86400 seconds, so waterCost 2 needs 172800
						// accumulated seconds.
						if (crop.harvestCount >= crop.waterCost * 24 * 60 * 60 * 4/4) {
							crop.state = 0;
							this.gameState.logEvent(new int[] { 18, crop.index }, 0, null);
							crop.stageCount ++;
						}
					}
				}

				for (int i = 0; i < this.gameState.crops.length; i++) {
					Crop crop = this.gameState.crops[i];
					if (crop.state != 2)
						continue;
					crop.progress = GameState.minInt(crop.progress + seconds, crop.bonusLevel);
					if (crop.progress < crop.bonusLevel)
						continue;

					// Crops with yieldAmount -1 complete only at night with an empty queue. Until
					// then, progress is held one below bonusLevel so the next call tests again.
					if (crop.yieldAmount == -1 && (gameState.isDaytime() || gameState.queue.size() > 0)) {
						crop.progress--;
						continue;
					}
					if (crop.sellPrice == 0) {
						crop.state = 3;
						this.gameState.addMessage(0, this.formatLocalized("『<co=008000><0></co>』完成", crop.name));

						if (crop.yieldAmount == -1) {
							this.gameState.vars.values[8] = crop.maxHarvest != -1 ? crop.maxHarvest : crop.requiredLevel;
							FormState form = new FormState(gameState.lookupName(crop.wiltPatterns), 0, 50, this.gameState.vars.values[8], null, null);
							gameState.reports.addElement(form);
						} else {
							this.gameState.vars.values[8] = crop.maxHarvest != -1 ? crop.maxHarvest : crop.requiredLevel;
							this.gameState.startEvent(crop.wiltPatterns, null, null, 0);
						}
						// The timer resets only while stages remain. Once stageCount reaches
						// seasonId, the crop stays in state 3.
						if (crop.seasonId == -1 || crop.stageCount < crop.seasonId)
							crop.harvestCount = 0;
					}

				}

			}
			if (prevMonth != this.gameState.vars.values[1]) {
				int upkeep = gameState.getUpkeep();
				if (upkeep > 0) {
					this.gameState.payCost(upkeep);
					this.gameState.adjustStat(1, 3, upkeep);
					this.gameState.addMessage(0, this.formatLocalized("用去维护费<0> ", this.formatMoney("元", (long) upkeep)));
				}
				for (int i = 0; i < this.gameState.stages.length; i++) {
					if (gameState.stages[i] == null)
						continue;
					Stage stage = gameState.stages[i];
					// Sets the new month's budget to last month's maxTime less bossHp per placed
					// object of that type, e.g. 1000 - 50 × 4 = 800. maxTime is then zeroed to
					// collect the new month's total.
					stage.timeLeft= stage.maxTime - stage.bossHp * gameState.map.objectsByType[i].size();
					stage.maxTime = 0;
				}

				for (int i = 0; i < this.gameState.map.objects.size(); i++) {
					Tile2 obj = (Tile2) this.gameState.map.objects.elementAt(i);
					// bonusA keeps last month's bonusB net of the first stat, and bonusB restarts
					// from zero.
					obj.bonusA = obj.bonusB - obj.getFirstStat();
					obj.bonusB = 0;
				}

				if (BitOps.hasBits(this.gameState.vars.values[6], 2)) {
					for (int i = 0; i < this.gameState.unitTypes.length; i++) {
						UnitData unitType = this.gameState.unitTypes[i];
						if (unitType.isFlagSet(8) && unitType.quantity != 0 && unitType.settings[1] != 0) {
							int limit = unitType.stages[0] + this.gameState.vars.values[35];
							unitType.monthCounter ++;
							if (unitType.monthCounter == unitType.stages[2] && unitType.eventLength > 0)
								unitType.eventLength = 0;
							else if (unitType.monthCounter > limit && unitType.eventLength == 0) {
								int chanceType = unitType.stages[3];
								int chance = chanceType == 0 ? 100 : chanceType == 1 ? 30 : chanceType == 2 ? 10 : 0;
								if (GameState.randomBelow(100) < chance) {
									int base = 1;
									// When values[35] is 2, the range shifts up by one. With
									// stages[0] = 3, limit goes from 5 to 4, and eventLength falls
									// in 2..5 instead of 1..5.
									if (this.gameState.vars.values[35] == 2) {
										limit--;
										base++;
									}
									unitType.eventLength=base + GameState.randomBelow(limit);
									if (unitType.eventLength > 0)
										unitType.monthCounter = 0;
								}
							}
						}
					}

				}
			}
			// Each visible non-building whose footprint has no neighbouring flag-4 tile restarts
			// hover 21 with limit 40.
			if (prevDayPart != this.gameState.vars.values[2] || prevTime < 43200 && 43200 <= this.gameState.vars.values[3]) {
				Tile2 visible[] = gameState.map.getVisibleObjects();
				for (int i = 0; i < visible.length; i++) {
					if (visible[i].isBuilding())
						continue;
					boolean found = false;
					Stage type = visible[i].getType();
					for (int x = 0; x < type.endX && !found; x++) {
						for (int y = 0; y < type.startY && !found; y++) {
							int cellX = (visible[i].row - (type.startY - 1)) + y;
							int cellY = (visible[i].col - (type.endX - 1)) + x;
							for (int d = 0; d < GameState.directionOffsets.length && !found; d++) {
								int nx = GameState.directionOffsets[d][0] + cellX;
								int ny = GameState.directionOffsets[d][1] + cellY;
								if (gameState.map.isInBounds(nx, ny) && gameState.map.tiles[ny][nx].hasFlag(4))
									found = true;
							}

						}

					}

					if (!found) {
						visible[i].hoverIndex = 21;
						visible[i].hoverLimit = 40;
						visible[i].hoverTicks = 0;
					}
				}

			}
			if (prevHour < 11 && 11 <= hour)
				layoutItems();
			// Moves by one per call within 0..40, whatever the number of seconds.
			if (this.gameState.isDaytime())
				this.gameState.vars.values[16] = GameState.clampRange(this.gameState.vars.values[16] + 1, 0, 40);
			else
				this.gameState.vars.values[16] = GameState.clampRange(this.gameState.vars.values[16] - 1, 0, 40);
			if (prevHour != hour && hour == 0) {
				for (int i = 0; i < this.gameState.units.size(); i++) {
					Unit unit = (Unit) this.gameState.units.elementAt(i);
					if (unit.kind == 1)
						unit.idleTicks++;
				}

			}
			if (GameState.isNightHour(this.gameState.getTicks()) != GameState.isNightHour(GameState.timeToTicks(prevDayPart, prevTime)))
				resetDistances();
	}
	/**
	 * Clamps the focus into the view less 6 at the right and bottom, then centres the scroll on
	 * it. scrollY is clamped to viewTop first and to the bottom second, so the bottom limit wins
	 * on a short map.
	 */
	private void centerOn(int i, int j) {
		TileMap map = this.gameState.map;
		int right = map.viewLeft + map.viewWidth;
		int bottom = map.viewTop + map.viewHeight;
		this.gameState.vars.values[4] = GameState.clampRange(i, map.viewLeft, right - 3 * 2);
		this.gameState.vars.values[5] = GameState.clampRange(j, map.viewTop, bottom - 3 * 2);
		scrollX = GameState.clampRange(this.gameState.vars.values[4] - getProgress() / 2, map.viewLeft, right - getProgress());
		scrollY = GameState.maxInt(this.gameState.vars.values[5] - getScaledViewHeight() / 2, map.viewTop);
		scrollY = GameState.minInt(scrollY, bottom - getScaledViewHeight());
	}
	/**
	 * Sums the stage's startCoins over each reachable cell where that stage can be placed.
	 */
	private int sumVisibleZ(int stageId) {
        Vector vector = findReachableCells();
        int total = 0;
        for (int k = 0; k < vector.size(); k++) {
            int y = ((int[]) vector.elementAt(k))[1];
            int x = ((int[]) vector.elementAt(k))[0];
            Tile tile = gameState.map.tiles[y][x];
            if (canPlaceBuilding(gameState.stages[stageId].index, tile.col, tile.row))
                total += gameState.stages[stageId].startCoins;
        }

        return total;
    }
	/**
	 * Returns the shared cellBuffer, so callers must copy the pair before the next call. Of the
	 * lower, right and diagonal neighbours, the first whose direction moves locateCell to another
	 * cell gives the result.
	 */
	private int[] nearestFreeCell(int i, int j) {
		int cellX = 0;
		int cellY = 0;
		int cell[] = gameState.locateCell(i, j);
		cellX = cell[0];
		cellY = cell[1];
		int offsets[][] = { { 0, 1 }, { 1, 0 }, { 1, 1 }};
		for (int k = 0; k < offsets.length; k++) {
			int x = offsets[k][0] + cellX;
			int y = offsets[k][1] + cellY;
			if (!gameState.map.isInBounds(x, y))
				continue;
			int next[] = gameState.locateCell(i, j + gameState.map.tiles[y][x].getDirection());
			if (next[0] != cellX || next[1] != cellY) {
				cellX = next[0];
				cellY = next[1];
				break;
			}
		}

		cellBuffer[0] = cellX;
		cellBuffer[1] = cellY;
		return cellBuffer;
	}
	/**
	 * Clamps the scroll position as in centerOn, then stores the view centre as the focus.
	 */
	private void setViewPosition(int i, int j) {
		TileMap map = this.gameState.map;
		int right = map.viewLeft + map.viewWidth;
		int bottom = map.viewTop + map.viewHeight;
		scrollX = GameState.clampRange(i, map.viewLeft, right - getProgress());
		scrollY = GameState.maxInt(j, map.viewTop);
		scrollY = GameState.minInt(scrollY, bottom - getScaledViewHeight());
		this.gameState.vars.values[4] = scrollX + getProgress() / 2;
		this.gameState.vars.values[5] = scrollY + getScaledViewHeight() / 2;
	}
	/**
	 * Sums getCount over reachable tiles of kind i; the result is 0 when none match.
	 */
	private int sumByType(int i) {
		Vector vector = findReachableCells();
		int total = 0;
		for (int k = 0; k < vector.size(); k ++) {
			int y = ((int[]) vector.elementAt(k))[1];
			int x = ((int[]) vector.elementAt(k))[0];
			Tile tile = gameState.map.tiles[y][x];
			total = tile.getKind() == i ? tile.getCount() + total : total;
		}
		return total;
	}
	private int[] cellBuffer = new int[2]; // reusable result buffer for nearestFreeCell
}
