/*
 * Models one placed map object, anchored at the bottom-right cell of its footprint, and derives
 * its figures from the cells around it. setTile fixes the object's stage and label, and tick runs
 * the build countdown. When that countdown ends, spawnUnits places the object's units and triggers
 * the map refresh. computePower, applyUpgrades and markActiveFlags read the two-cell ring that
 * floorRect and countTypes build around the footprint. recalcBonuses, the limit methods and
 * updateThresholds then turn those results into stats. load restores the fields in the order save
 * writes them, and relinkUnits must run after game.units is filled to turn stored indices back
 * into Unit references. All instances share the static GameState reference and the static scratch
 * arrays.
 */
package board;

import data.RoomData;
import data.Stage;
import data.Notice;
import data.Crop;
import game.GameState;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class Tile2 {

    /**
     * hoverIndex and pressIndex each hold a timed slot, with -1 meaning none; their ticks and
     * limits say how long the slot lasts. peakX and peakY keep the largest hit values seen by
     * recordHit, and power caches the last computePower result.
     */
    public int   col,  row, hoverIndex, hoverTicks, hoverLimit, pressIndex, pressTicks, pressLimit, power, peakX, peakY, baseAttack, baseDefense, baseHealth, bonusA, bonusB;
    /**
     * remaining counts down the build ticks from total, and remaining > 0 means the object is
     * still being built. idleTicks uses Integer.MAX_VALUE to mean "not counting". orderIndex
     * indexes game.crops, or is -1. statBonus and thresholds are sized to game.shopItems.
     */
    public int     idleTicks, remaining, total, orderIndex, counter, statBonus[], thresholds[], levels[];
    /** The very array levels is (the names TileMap and the map screen use): efficacy levels of a bath. */
    public int upgradeLevels[], demand[];
    public boolean active, dirty, flagged;
    public byte    usageCounts[]; //活动计数
    public Vector  units, unitQueues[]; //单位与动作队列
    private Stage stage; //地块记录
    public Unit linkedUnit; //关联单位
    public Tile buildings[], roads[], spawns[], fields[], exits[], scripts[]; //相邻地块缓存
    /**
     * Parallel to fields, exits and scripts respectively: refreshNeighbors fills each entry from
     * the first value of game.sumAt at that tile, divided by 10.
     */
    public int     buildValues[], spawnValues[], targetValues[];
    /**
     * unitIndices and leaderIndex hold game.units indices read by load until relinkUnits resolves
     * them. lastSourceId and lastSourceSlot let recordHit merge repeated hits from the same unit.
     * typeCounts and recipeCounts are reused scratch buffers.
     */
    private int     unitIndices[], leaderIndex, variant, lastSourceId, lastSourceSlot, typeCounts[], recipeCounts[];
    public String  label; //实例标签
    /**
     * Set lazily by whichever of floorRect or init runs first, so static callers of floorRect work
     * before any Tile2 is built.
     */
    private static GameState game; //游戏全局状态
    private static Stage stages[]; //地块类型缓存

    /**
     * Ring rectangle for this object's own stage and anchor; it shares floorRect's static result
     * array.
     */
    private int[] footprintRect() {
        return floorRect(stage, col, row);
    }

    /**
     * Gives the object hover slot 8 for 20 ticks; tick calls this when construction completes.
     */
    private void updateSpawns() {
        updateUnits(8, 20, false);
    }

    /**
     * Classifies cell (x, y) of a w by h ring rectangle by its distance from the rectangle's
     * corners. On a 6x6 rectangle, (0,0) gives 4 and (1,0) or (4,0) gives 3. Other outer-edge
     * cells such as (2,0) give 2. Inner-ring corners such as (1,1) give 1, and other inner-ring
     * cells such as (2,1) give 0. computePower divides by 10, 8, 4, 2 or 1 for tiers 4 to 0.
     */
    public static int tierOf(int x, int y, int w, int h) {
        if (y == 0 || y == h - 1) {
          if (x == 0 || x == w - 1) {
            return 4;
          }
          return x == 1 || x == w - 2 ? 3 : 2;
        }
        if (x == 0 || x == w - 1) {
          return y == 1 || y == h - 2 ? 3 : 2;
        }
        return (y == 1 || y == h - 2) && (x == 1 || x == w - 2) ? 1 : 0;
    }

    /**
     * Returns {left, top, width, height} for the footprint plus a two-cell ring on every side. The
     * tile's (c, r) is the footprint's bottom-right cell, with s.startY columns and s.endX rows.
     * For a 2x2 stage at (10,10), the footprint starts at (9,9) and the result is {7, 7, 6, 6},
     * covering x and y 7 to 12. The result is the static tmp array and is overwritten by the next
     * call.
     */
    public static int[] floorRect(Stage s, int c, int r) {
        if (game == null) {
          game = GameState.getInstance();
          stages = game.facilityTypes;
        }
        int startX = s.startY;
        int startY = s.endX;
        int ox = c - (startX - 1);
        int oy = r - (startY - 1);
        // A linked object spans several stage cells, so its size is measured from the map rather
        // than taken from the stage. The first flagged cell in the bounds becomes the origin.
        // Width and height are the counts of flagged cells along that origin's row and column.
        if (game.mapData.getLinkedObject(c, r) != null) {
          oy = -1;
          startY = 0;
          int rect[] = game.mapData.getBoundsAt(c, r);
          ox = -1;
          for (int y = rect[1]; y <= rect[3] && oy == -1; y++) {
            for (int x = rect[0]; x <= rect[2] && ox == -1; x++) {
              if (game.mapData.tiles[y][x].hasFlag(32768)) {
                oy = y;
                ox = x;
              }
            }
          }
          if (ox != -1) {
            startX = 0;
            for (int x = rect[0]; x <= rect[2]; x++) {
              if (game.mapData.tiles[oy][x].hasFlag(32768)) {
                startX++;
              }
            }
            startY = 0;
            for (int y2 = rect[1]; y2 <= rect[3]; y2++) {
              if (game.mapData.tiles[y2][ox].hasFlag(32768)) {
                startY++;
              }
            }
          } else {
            startX = 0;
          }
        }
        // This step and the one below each widen the rectangle by one cell per side, which makes
        // the two-cell ring. Width and height each grow by 4 in total.
        if (ox != -1) {
          ox--;
          oy--;
          startX += 2;
          startY += 2;
        }
        tmp[0] = ox - 1;
        tmp[1] = oy - 1;
        tmp[2] = startX + 2;
        tmp[3] = startY + 2;
        return tmp;
    }
    /**
     * tmp is shared by every floorRect call, including those made from countTypes and
     * computePower. workCounts is a scratch copy used by applyUpgrades.
     */
    private static int tmp[] = new int[4], usage[] = null, workCounts[];
     /**
      * Counts, per facility type index, the occupied cells in the two-cell ring around the
      * footprint. A cell adds its own stage, and also its anchor object's stage when that differs.
      * With single set, each distinct object is counted once, matched by identity through the
      * Vector. Without it, a three-cell neighbour adds 3 to its type. The returned array is the
      * instance's reusable buffer and is zeroed first.
      */
     private int[] countTypes(boolean single) {
        if (typeCounts == null) {
          typeCounts = new int[game.facilityTypes.length];
        }
        for (int i = 0; i < typeCounts.length; i++) {
          typeCounts[i] = 0;
        }
        int rect[] = footprintRect();
        Vector found = null;
        if (single) {
          found = new Vector();
        }
        for (int y = 0; y < rect[3]; y++) {
          for (int x = 0; x < rect[2]; x++) {
            // Skips the interior, so only cells within two of the rectangle's edge are scanned.
            // For a 6x6 rectangle, only x and y from 2 to 3 together are skipped.
            if (y > 1 && y < rect[3] - 2 && x > 1 && x < rect[2] - 2) {
              continue;
            }
            int px = rect[0] + x;
            int py = rect[1] + y;
            if (!game.mapData.isInBounds(px, py)) {
              continue;
            }
            if (!game.mapData.tiles[py][px].isEmpty()) {
              Tile tile = game.mapData.tiles[py][px];
              Stage st = tile.getStage();
              boolean ok =true;
              if (st != null) {
                Tile2 obj = tile.getObject();
                if (single) {
                  if (found.indexOf(obj) != -1) {
                    ok = false;
                  } else {
                    found.addElement(obj);
                  }
                }
                if (ok) {
                  typeCounts[st.index]++;
                }
              }
              Tile2 t2 = tile.getAnchor();
              if (t2 != null && t2.stage != st) {
                ok =  true;
                if (single) {
                  if (found.indexOf(t2) != -1) {
                    ok = false;
                  } else {
                    found.addElement(t2);
                  }
                }
                if (ok) {
                  typeCounts[t2.stage.index]++;
                }
              }
            }
          }
        }
        return typeCounts;
    }

    public Tile2() {
        init(0, 0);
    }

    public Tile2(int x, int y) {
        init(x, y);
    }
    /**
     * Both constructors go through here. unitQueues gets 12 empty queues, and usageCounts gets one
     * byte per entry of game.companyList. idleTicks starts at Integer.MAX_VALUE, so tick does not
     * count idle time until spawnUnits resets it.
     */
    private void init(int x, int y) {
        if (game == null) {
          game = GameState.getInstance();
          stages = game.facilityTypes;
        }
        col = x;
        row = y;
        label = "";
        units = new Vector();
        lastSourceId = -1;
        lastSourceSlot = 0;
        unitQueues = new Vector[12];
        for (int i = 0; i < unitQueues.length; i++) {
          unitQueues[i] = new Vector();
        }
        statBonus = new int[game.shopItems.length];
        thresholds = new int[game.shopItems.length];
        idleTicks = Integer.MAX_VALUE;
        orderIndex = -1;
        usageCounts = new byte[game.companyList.length];
        baseAttack = 0;
        baseDefense = 0;
        baseHealth = 0;
    }
    /**
     * Adds the resolved stage's upgradeLimit to getDefenseValue, which itself includes
     * computeLimitA and so depends on the cached power.
     */
    public final int popularity() {
        return resolveType().upgradeLimit + getDefenseValue();
    }
    /**
     * Total number of hit records held across all 12 unit queues.
     */
    public final int yearlyUsers() {
        int num = 0;
        for (int i = 0; i < unitQueues.length; i++) {
          if (unitQueues[i] != null) {
            num += unitQueues[i].size();
          }
        }
        return num;
    }
    /**
     * Maps build progress to a stage 0 to 2 by splitting percent into bands of 34. With total 100
     * and remaining 40, the result is 60 * 100 / 100 / 34 = 1. Values above 2 are capped, so
     * finished progress reads 2.
     */
    public final int getProgress() {
        int p = (total - remaining) * 100 / total / 34;
        return p > 2 ? 2 : p;
    }
    /**
     * index -1 clears the stage. Everything below runs only when the stage or variant actually
     * changes, so repeating the same call leaves the label and counters alone.
     */
    public final void setTile(int index, int v) {
        Stage tmp=null;
        if (index == -1) {
          tmp = null;
        } else {
          tmp = game.facilityTypes[index];
        }
        if (tmp != stage || v != variant) {
          stage = tmp;
          variant = v;
          hoverIndex = -1;
          pressIndex = -1;
          Stage st = game.resolveStage(tmp);
          // Stages whose resolved maxScore is -1 number their instances. The counter goes into the
          // theme text to build the label, and the bare number is used when that text comes out
          // empty.
          if(st.maxScore==-1)  st.pendingCount++;
          label = StringUtils.replaceTokens(st.theme, String.valueOf(st.pendingCount));
          if (label.length() == 0) {
            label = String.valueOf(st.pendingCount);
          }
          // For width-2 stages, levels starts as a copy of the stage's extraData, one entry per
          // character type. upgradeLevels and demand alias the same array.
          if (st.width == 2) {
            levels = new int[game.characterTypes.length];
            upgradeLevels = demand = levels;
            for (int i = 0; i < levels.length; i++) {
              levels[i] = st.extraData[i];
            }
          }
          // Map-wide rebuilds are skipped while loading or when the map is not live.
          if (!game.mapData.loading && game.mapData.live) {
            game.statusInfo.resetDistances();
            game.mapData.rebuildLists();
          }
        }
    }
    /**
     * Expired slots are cleared first, then the new slot replaces the current one when
     * GameState.compareRank accepts it. force selects the press slot instead of the hover slot,
     * and ttl becomes that slot's limit with its ticks reset to 0.
     */
    public final void updateUnits(int slot, int ttl, boolean force) {
        if (pressTicks >= pressLimit) {
          pressIndex = -1;
        }
        if (hoverTicks >= hoverLimit) {
          hoverIndex = -1;
        }
        if (force) {
          if (GameState.compareRank(slot, pressIndex)) {
            pressIndex = slot;
            pressLimit = ttl;
            pressTicks = 0;
          }
        } else if (GameState.compareRank(slot, hoverIndex)) {
          hoverIndex = slot;
          hoverLimit = ttl;
          hoverTicks = 0;
        }
    }
    /**
     * Only stages with flag 32768 record hits. A new record {unit.typeIndex, a, b} is pushed to
     * the front of the queue chosen by game.gameData.values[1]. When the same unit hits again and
     * the queue it last used is non-empty, that front record only raises its two maxima instead of
     * adding a record.
     */
    public final void recordHit(Unit unit, int a, int b) {
        if (stage.hasFlag(32768)) {
          int TYPE_ID_INDEX;
          TYPE_ID_INDEX = game.gameData.values[1];
          if (lastSourceId != -1 && lastSourceId == unit.id && unitQueues[lastSourceSlot].size()!=0) {
            int data[] = (int[])unitQueues[lastSourceSlot].firstElement();
            if (data[1] < a) {
              data[1] = a;
            }
            if (data[2] < b) {
              data[2] = b;
            }
          } else {
            int data[] = new int[] {unit.typeIndex, a, b};
            unitQueues[TYPE_ID_INDEX].insertElementAt(data, 0);
          }
          lastSourceId = unit.id;
          lastSourceSlot = TYPE_ID_INDEX;
          if (peakX < a) {
            peakX = a;
          }
          if (peakY < b) {
            peakY = b;
          }
          // An a of -1 still updates the records above, but adds nothing to the stage's maxTime or
          // to bonusB.
          if (a != -1) {
            resolveType().maxTime += a;
            bonusB += a;
          }
        }
    }
    /**
     * The reads must match save's write order exactly. The type and variant are read first because
     * setTile needs the stage to decide which optional blocks follow. The label read next replaces
     * the one setTile generated.
     */
    public final void load(InputStream s) {
        int typeIndex = DataStreams.readShort(s);
        variant = DataStreams.readByte(s);
        setTile(typeIndex, variant);
        label = DataStreams.readString(s);
        if (game.gameData.values[37] == 0) {
          remaining = DataStreams.readInt(s);
          total = DataStreams.readInt(s);
        } else {
          remaining = DataStreams.readShort(s);
          total = DataStreams.readShort(s);
        }
        col = DataStreams.readByte(s);
        row = DataStreams.readByte(s);
        flagged = false;
        baseHealth = 0;
        if (stage.hasFlag(32768)) {
          if (stage.hasFlag(131072)) {
            lastSourceId = DataStreams.readInt(s);
            lastSourceSlot = DataStreams.readByte(s);
            flagged = DataStreams.readBoolean(s);
            peakY = DataStreams.readByte(s);
            peakX = DataStreams.readInt(s);
            baseHealth = DataStreams.readShort(s);
          }
        }
        active = false;
        orderIndex = -1;
        leaderIndex = -1;
        if (stage.width == 0) {
          active = DataStreams.readBoolean(s);
          orderIndex = DataStreams.readByte(s);
          leaderIndex = DataStreams.readInt(s);
        }
        // These are game.units indices, not Unit objects; relinkUnits resolves them once all units
        // are loaded.
        unitIndices = new int[DataStreams.readByte(s)];
        for (int i = 0; i < unitIndices.length; i++) {
          unitIndices[i] = DataStreams.readShort(s);
        }
        if (stage.hasFlag(32768)) {
          for (int i = 0; i < unitQueues.length; i++) {
            unitQueues[i] = new Vector();
            // Each record is stored as data[0], data[2], data[1], which is the order save writes
            // them.
            for (int j = 0, j2 = DataStreams.readByte(s); j < j2; j++) {
              int data[] = new int[3];
              data[0] = DataStreams.readByte(s);
              data[2] = DataStreams.readByte(s);
              data[1] = DataStreams.readInt(s);
              unitQueues[i].addElement(data);
            }
          }
          bonusA = DataStreams.readInt(s);
          bonusB = DataStreams.readInt(s);
        }
    }
    /**
     * Optional blocks follow the same conditions as in load. Both stage flags 32768 and 131072
     * gate the hit summary, and stage width 0 gates the active state, order and linked unit. The
     * units list is written as game.units indices, which relinkUnits later resolves.
     */
    public final void save(OutputStream s) throws IOException {
        DataStreams.writeShort(s, (short)(stage != null ? stage.index : -1));
        DataStreams.writeByte(s, (byte)variant);
        DataStreams.writeString(s, label);
        DataStreams.writeShort(s, (short)remaining);
        DataStreams.writeShort(s, (short)total);
        DataStreams.writeByte(s, (byte)col);
        DataStreams.writeByte(s, (byte)row);
        if (stage.hasFlag(32768)) {
          if (stage.hasFlag(131072)) {
            DataStreams.writeInt(s, lastSourceId);
            DataStreams.writeByte(s, (byte)lastSourceSlot);
            DataStreams.writeBoolean(s, flagged);
            DataStreams.writeByte(s, (byte)peakY);
            DataStreams.writeInt(s, peakX);
            DataStreams.writeShort(s,(short) baseHealth);
          }
        }
        if (stage.width == 0) {
          DataStreams.writeBoolean(s, active);
          DataStreams.writeByte(s, (byte)orderIndex);
          DataStreams.writeInt(s, game.units.indexOf(linkedUnit));
        }
        DataStreams.writeByte(s, (byte)units.size());
        for (int i = 0; i < units.size(); i++) {
          DataStreams.writeShort(s, (short)game.units.indexOf(units.elementAt(i)));
        }
        if (stage.hasFlag(32768)) {
          for (int i = 0; i < unitQueues.length; i++) {
            DataStreams.writeByte(s, (byte)unitQueues[i].size());
            for (int j = 0; j < unitQueues[i].size(); j++) {
              int data[] = (int[])unitQueues[i].elementAt(j);
              DataStreams.writeByte(s, (byte)data[0]);
              DataStreams.writeByte(s, (byte)data[2]);
              DataStreams.writeInt(s, data[1]);
            }
          }
          DataStreams.writeInt(s, bonusA);
          DataStreams.writeInt(s, bonusB);
        }
    }

    /**
     * Checks the flag on the resolved stage; a null resolution gives false.
     */
    public final boolean hasFlag(int f) {
        Stage s = resolveType();
        return s == null ? false : s.hasFlag(f);
    }
    public final void clearQueue(int id) {
        unitQueues[id].removeAllElements();
    }
    /**
     * Advances one game tick and returns true only on the tick when construction finishes. A
     * progress change without completion resets the status distances so the display can update.
     */
    public final boolean tick() {
        boolean b = false;
        if (remaining > 0) {
          int old = getProgress();
          remaining--;
          if (remaining == 0) {
            spawnUnits();
            // Objects whose stage has flag 1048576 finish without a highlight. Other objects
            // highlight the linked object at this cell when there is one, or else themselves.
            if (!hasFlag(1048576)) {
              Tile2 t2 = game.mapData.getLinkedObject(col, row);
              if (t2 == null) {
                updateSpawns();
                b = true;
              } else {
                t2.updateSpawns();
                b = true;
              }
            } else {
              b = true;
            }
          } else if (old != getProgress()) {
            game.statusInfo.resetDistances();
          }
        }
        if (hoverIndex != -1) {
          if (hoverTicks++ >= hoverLimit) {
            hoverIndex = -1;
          }
        }
        // An empty object stops being active and restarts its counter; while active the counter
        // stays non-negative through the modulo.
        if (units.size() == 0) {
          active = false;
          counter = 0;
        }
        if (active) {
          counter = (counter + 1) % Integer.MAX_VALUE;
        }
        // Only width-0 stages count idle time, starting from spawnUnits' reset to 0. Counting
        // stops at game.param(7) when no units are present and at game.param(40) otherwise.
        if (resolveType().width == 0) {
          if (idleTicks < Integer.MAX_VALUE) {
            idleTicks++;
            if (units.size() == 0) {
              if (idleTicks >= game.param(7)) {
                idleTicks = Integer.MAX_VALUE;
              }
            } else {
              if (idleTicks >= game.param(40)) {
                idleTicks = Integer.MAX_VALUE;
              }
            }
          }
        }
        // The crop order is dropped once its crop reaches state 0, 1 or 3.
        if (orderIndex != -1) {
          Crop crop = game.crops[orderIndex];
          if (crop.state == 3 || crop.state == 1 || crop.state == 0) {
            orderIndex = -1;
          }
        }
        return b;
    }
    
    /**
     * Turns getStat's 0 to 10 into a percentage. A stat of 6 gives 120, and a stat above 10 is
     * held to the last entry.
     */
    public final int getUpgradeCap(int type) {
        int percent[] = {0, 50, 100, 105, 110, 115, 120, 125, 130, 135, 140};
        return percent[GameState.minInt(getStat(type), percent.length - 1)];
    }
    public final Stage resolveType() {
        return  game.resolveStage(stage);
    }
    /**
     * Adds the stage's slot count and this object's bonus, caps the sum at 50 and divides by 5,
     * giving 0 to 10. Slot count 23 plus bonus 10 gives 33, which becomes 6.
     */
    public final int getStat(int type) {
        return GameState.minInt(resolveType().slotCounts[type] + statBonus[type], 50) / 5;
    }
    public final Stage getType() {
        return stage;
    }
    public final int getTypeId() {
        return stage == null ?  -1 : stage.index;
    }
    public final int getVariant() {
        return variant;
    }
    /**
     * Ends construction at once by zeroing remaining. Width-1 stages place one unit at the tile's
     * screen position, facing 1. Width-13 stages place one unit 20 pixels to the left, facing 0.
     * Width-0 stages restart idle counting.
     */
    public final void spawnUnits() {
        Stage t = stage;
        remaining = 0;
        if (t != null) {
          if (t.width == 1) {
            Unit unit = new Unit(0, 2);
            unit.x = getScreenPos()[0];
            unit.y = getScreenPos()[1] + 4;
            unit.facing = 1;
            unit.delay = t.cooldown;
            unit.setMode(2);
            unit.targetTile = this;
            units.addElement(unit);
            game.units.addElement(unit);
          }
          if (t.width == 13) {
            Unit unit = new Unit(0, 2);
            unit.x = getScreenPos()[0] - 20;
            unit.y = getScreenPos()[1] + 8;
            unit.facing = 0;
            unit.delay = t.cooldown;
            unit.setMode(2);
            unit.targetTile = this;
            units.addElement(unit);
            game.units.addElement(unit);
          }
          if (t.width == 0) {
            idleTicks = 0;
          }
          // The footprint extends left and up from (col, row): startY columns and endX rows. Each
          // of those cells has its pending mark cleared.
          for (int y = 0; y < t.endX; y++) {
            for (int x = 0; x < t.startY; x++) {
              int px = col - x;
              int py = row - y;
              game.mapData.tiles[py][px].clearPending();
            }
          }
          if (!game.mapData.loading && game.mapData.live) {
            game.mapData.rebuildLists();
            game.mapData.animateStrength(true);
            game.mapData.resetCounts();
            game.mapData.animateChanges(true);
            game.mapData.animateGrowth(true);
            game.mapData.cleanupDead();
            game.mapData.setFlagged(true);
            game.statusInfo.resetDistances();
          }
        }
    }

    /**
     * Removes this object from the map. The unit handling depends on the stage: width 0 kills its
     * own units and any unit whose room is this object. Stages with flag 32768 only stop units
     * that have this object as homeTile. Every branch releases remaining units, clears the
     * footprint cells and drops the object from game.mapData.objects.
     */
    public final void clearUnits() {
        Stage t = stage;
        if (t.width == 0) {
          for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit)units.elementAt(i);
            unit.resetSteps();
            unit.clearQueue();
            unit.kill();
          }
          units.removeAllElements();
          // The target is cleared only if the linked unit is still in game.units.
          if (linkedUnit != null) {
            if (game.units.indexOf(linkedUnit) != -1) {
              linkedUnit.targetTile = null;
            }
            linkedUnit = null;
          }
          for (int i = 0; i < game.units.size(); i++) {
            Unit unit = (Unit)game.units.elementAt(i);
            if (unit.room == this) {
              unit.resetSteps();
              unit.clearQueue();
              unit.kill();
            }
            // Any unit still aiming at this object loses that target, so none keeps pointing at a
            // removed object.
            if (unit.targetTile == this) {
              unit.targetTile = null;
            }
          }
        } else if (t.hasFlag(32768)) {
          for (int i = 0; i < game.units.size(); i++) {
            Unit unit = (Unit)game.units.elementAt(i);
            if (unit.homeTile == this) {
              unit.resetSteps();
              unit.clearQueue();
              unit.stopAction();
            }
          }
        }
        // For width-0 stages the list was emptied above, so units are released only by the other
        // branches.
        for (int i = 0; i < units.size(); i++) {
          Unit unit = (Unit)units.elementAt(i);
          game.releaseUnit(unit);
        }
        units.removeAllElements();
        for (int y = 0; y < t.endX; y++) {
          for (int x = 0; x < t.startY; x++) {
            int px = col - x;
            int py = row - y;
            game.mapData.tiles[py][px].clearUnits();
          }
        }
        game.mapData.objects.removeElement(this);
        if (!game.mapData.loading && game.mapData.live) {
          game.mapData.rebuildLists();
          game.statusInfo.resetDistances();
        }
    }

    public final int getFirstStat() {
        return resolveType().baseAttack;
    }
    public final int getSecondStat() {
        return resolveType().baseDefense;
    }
    public final boolean isBuilding() {
        return remaining > 0;
    }

    /**
     * Must run after load and after game.units is filled, since it indexes into that list. Stored
     * -1 entries are skipped, and a leaderIndex of -1 leaves no linked unit.
     */
    public final void relinkUnits() {
        units = new Vector();
        for (int i = 0; i < unitIndices.length; i++) {
          int index = unitIndices[i];
          if (index != -1) {
            Unit unit = (Unit)game.units.elementAt(index);
            units.addElement(unit);
          }
        }
        linkedUnit = null;
        if (leaderIndex != -1) {
          linkedUnit = (Unit)game.units.elementAt(leaderIndex);
        }
    }

    public final int[] getScreenPos() {
        return game.addressOf(col, row);
    }
     public final boolean isIdle() {
        return !isBuilding();
     }
    /**
     * Sums the upgrade costs of ring cells whose stage has flag 1048576, each cut down by its
     * tierOf band. A neighbour of cost 100 adds 100 on a tier-0 cell, 50 on an inner corner and 10
     * on an outer corner. The anchor's own stage cost and baseHealth are then added.
     */
    public final int computePower() {
        power = 0;
        int rect[] = footprintRect();
        for (int y = 0; y < rect[3]; y++) {
          for (int x = 0; x < rect[2]; x++) {
            if (y > 1 && y < rect[3] - 2 && x > 1 && x < rect[2] - 2) {
              continue;
            }
            int px = rect[0] + x;
            int py = rect[1] + y;
            if (!game.mapData.isInBounds(px, py) || game.mapData.tiles[py][px].isEmpty()) {
              continue;
            }
            Stage ct = game.mapData.tiles[py][px].getStage();
            if (ct == null || !ct.hasFlag(1048576)) {
              continue;
            }
            int pw = ct.getUpgradeCost();
            int tier = tierOf(x, y, rect[2], rect[3]);
            if (tier == 0) {
              pw /= 1;
            } else if (tier == 1) {
              pw /= 2;
            } else if (tier == 2) {
              pw /= 4;
            } else if (tier == 3) {
              pw /= 8;
            } else if (tier == 4) {
              pw /= 10;
            }
            power = pw + power;
          }
        }
        Tile tile = game.mapData.tiles[row][col];
        Tile2 t2 = tile.getAnchor();
        if (t2 != null) {
          power += t2.resolveType().getUpgradeCost();
        }
        power += baseHealth;
        // For stages with both flags 32768 and 131072, the global best power is kept in
        // game.gameData.values[34], and the object's name in game.gameData.strings[5]. Using <=
        // lets a later object with equal power take over. A flagged object uses its label alone;
        // any other uses its title and label.
        if (hasFlag(32768)) {
          if (hasFlag(131072)) {
            if (game.gameData.values[34] <= power) {
              game.gameData.values[34] = power;
              if (flagged) {
                game.gameData.strings[5] = label;
              } else {
                game.gameData.strings[5] = new StringBuilder(String.valueOf(resolveType().title)).append(" ").append(label).toString();
              }
            }
          }
        }
        return power;
    }
    /**
     * Rebuilds per-item bonuses from two sources. One is the levels of handled character types,
     * where each line with an id under 1000 adds its amount times the level. The other is every
     * active company recipe. Negative totals become 0. Each total is then cut to a multiple of 5,
     * no larger than what keeps slotCounts plus bonus within 50. Slot count 35 with a total of 23
     * gives min(4, 3) * 5 = 15.
     */
    public final void recalcBonuses() {
        for (int i = 0; i < statBonus.length; i++) {
          statBonus[i] = 0;
        }
        Stage t = resolveType();
        if (t.width == 2) {
          if (levels != null) {
            for (int i = 0; i < levels.length; i++) {
              if (levels[i] > 0 && game.characterTypes[i].handled != 0) {
                Notice c = game.characterTypes[i];
                for (int j = 0; j < c.lines.length; j++) {
                  if (c.lines[j][0] < 1000) {
                    statBonus[c.lines[j][0] % 1000] += c.lines[j][1] * levels[i];
                  }
                }
              }
            }
          }
        }
        for (int i = 0; i < usageCounts.length; i++) {
          if (usageCounts[i] > 0) {
            RoomData ci = game.companyList[i];
            for (int j = 0; j < ci.ids.length; j++) {
              statBonus[j] += ci.ids[j];
            }
          }
        }
        for (int i = 0; i < statBonus.length; i++) {
          statBonus[i] = (byte)GameState.maxInt(statBonus[i], 0);
        }
        for (int i = 0; i < statBonus.length; i++) {
          statBonus[i] = statBonus[i] / 5;
          statBonus[i] = GameState.minInt(statBonus[i], 10 - t.slotCounts[i] / 5);
          statBonus[i] = statBonus[i] * 5;
        }
    }
    /**
     * Applies diminishing returns to power against base = upgradeLimit + missCount. At base, base
     * + base/4 and base + 2 * (base/4), any excess is halved. With base 100 and power 300, the
     * steps go 200, then 162, then 156.
     */
    public final int computeLimitA() {
        Stage t = resolveType();
        int max = power;
        int p2 = t.upgradeLimit + t.missCount;
        if (p2 < max) {
          max = (max - p2) / 2 + p2;
        }
        p2 = p2 + (t.upgradeLimit + t.missCount) / 4;
        if (p2 < max) {
          max = (max - p2) / 2 + p2;
        }
        p2 = (t.upgradeLimit + t.missCount) / 4 + p2;
        if (p2 < max) {
          max = (max - p2) / 2 + p2;
        }
        return max;
    }
    /**
     * Works like computeLimitA, but on power * 20 against towerLimit + hitCount, and rounds down
     * to hundreds. With base 1000 and power 100, 2000 becomes 1500, then 1375. The last threshold
     * of 1500 is not exceeded, so the result is 1300.
     */
    public final int computeLimitB() {
        Stage t = resolveType();
        int max = power * 20;
        int p2 = t.towerLimit + t.hitCount;
        if (p2 < max) {
          max = (max - p2) / 2 + p2;
        }
        p2 = p2 + (t.towerLimit + t.hitCount) / 4;
        if (p2 < max) {
          max = (max - p2) / 2 + p2;
        }
        p2 = (t.towerLimit + t.hitCount) / 4 + p2;
        if (p2 < max) {
          max = (max - p2) / 2 + p2;
        }
        return max / 100 * 100;
    }
    /**
     * Each item's threshold is power scaled by getUpgradeCap; power 200 at 120 percent gives 240.
     * A negative product is replaced by 1.
     */
    public final void updateThresholds() {
        for (int i = 0; i < thresholds.length; i++) {
          int p = power * getUpgradeCap(i) / 100;
          if (p < 0) {
            p = 1;
          }
          thresholds[i] = p;
        }
    }
    /**
     * Recomputes the neighbour caches from two flood results and clears dirty. The flood made with
     * true serves the exits, buildings, towers and fields. Tower tiles are split into roads when
     * their stage's unlockTowers[0] is 0 and into spawns otherwise.
     */
    public final void refreshNeighbors() {
        dirty = false;
        int[][][] freeRoutes = game.mapData.floodReachable(col, row, true);
        exits = game.collectTiles(game.mapData.tileIdsOf(0), freeRoutes);
        spawnValues = new int[exits.length];
        for (int i = 0; i < exits.length; i++) {
          spawnValues[i] = game.sumAt(freeRoutes, exits[i].col, exits[i].row)[0] / 10;
        }
        buildings = game.collectTiles(game.mapData.tileIdsOf(14), freeRoutes);
        Vector frontVec = new Vector();
        Vector backVec = new Vector();
        Tile towers[] = game.collectTiles(game.mapData.tileIdsOf(10), freeRoutes);
        for (int i = 0; i < towers.length; i++) {
          if (towers[i].getStage().unlockTowers[0] == 0) {
            frontVec.addElement(towers[i]);
          } else {
            backVec.addElement(towers[i]);
          }
        }
        roads = GameState.toTileArray(frontVec);
        spawns = GameState.toTileArray(backVec);
        fields = game.collectTiles(game.mapData.tileIdsOf(5), freeRoutes);
        buildValues = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
          buildValues[i] = game.sumAt(freeRoutes, fields[i].col, fields[i].row)[0] / 10;
        }
        // Script targets come from every coordinate in the map's threat zones. They are collected
        // against the flood made with false rather than the one made with true.
        int[][][] attackRoutes = game.mapData.floodReachable(col, row, false);
        int[][][] routes = game.mapData.threatZones;
        Vector scriptsVec = new Vector();
        for (int i = 0; i < routes.length; i++) {
          for (int j = 0; j < routes[i].length; j++) {
            int x = routes[i][j][0];
            int y = routes[i][j][1];
            scriptsVec.addElement(game.mapData.tiles[y][x]);
          }
        }
        scripts = game.collectTiles(GameState.toTileArray(scriptsVec), attackRoutes);
        targetValues = new int[scripts.length];
        for (int i = 0; i < scripts.length; i++) {
          targetValues[i] = game.sumAt(attackRoutes, scripts[i].col, scripts[i].row)[0] / 10;
        }
    }
    /**
     * Resets levels to the stage's extraData, then raises them using the neighbour counts, with
     * each object counted once. Returns true when a level rise triggers grantSkill.
     */
    public final boolean applyUpgrades() {
        Stage t = resolveType();
        if (levels == null) {
          levels = new int[game.characterTypes.length];
          upgradeLevels = demand = levels;
        }
        for (int i = 0; i < levels.length; i++) {
          levels[i] = t.extraData[i];
        }
        int usage[] = countTypes(true);
        boolean b = false;
        if (workCounts == null) {
          workCounts = new int[game.facilityTypes.length];
        }
        // Each qualifying character type spends from a fresh copy of the counts, so types do not
        // compete for the same neighbours. Levels stop at 3. With a requirement of 2 of type 3 and
        // five such neighbours, the level rises twice and 1 neighbour is left over.
        for (int i = 0; i < game.characterTypes.length; i++) {
          Notice c = game.characterTypes[i];
          if (c.handled == 1 || c.hasFlag(4)) {
            if (c.frames.length != 0) {
              System.arraycopy(usage, 0, workCounts, 0, usage.length);
              int copy[] = workCounts;
              int c2 = 0;
              while (levels[i] < 3) {
                boolean ok = true;
                for (int j = 0; j < c.frames.length && ok; j++) {
                  int req = c.frames[j][1];
                  if (copy[c.frames[j][0]] < req) {
                    ok = false;
                  }
                }
                if (!ok) {
                  break;
                }
                for (int j = 0; j < c.frames.length && ok; j++) {
                  int req = c.frames[j][1];
                  copy[c.frames[j][0]] -= req;
                }
                levels[i]++;
                c2++;
              }
              if (c2 > 0) {
                if (c.handled == 0) {
                  if (c.hasFlag(4)) {
                    game.grantSkill(i, true);
                    b = true;
                  }
                }
              }
            }
          }
        }
        // The sum of all levels is compared with the global best in game.gameData.values[33], and
        // the object's name goes into game.gameData.strings[4]. The naming rule is the same as in
        // computePower.
        int n = 0;
        for (int i = 0; i < levels.length; i++) {
          n += levels[i];
        }
        if (game.gameData.values[33] <= n) {
          game.gameData.values[33] = n;
          if (flagged) {
            game.gameData.strings[4] = label;
          } else {
            game.gameData.strings[4] = new StringBuilder(String.valueOf(t.title)).append(" ").append(label).toString();
          }
        }
        return b;
    }
    /**
     * For stages with both flags 32768 and 131072, marks each company recipe whose ingredients are
     * all present among the ring's cell counts, and tallies it in game.mapData.typeCounts. A
     * recipe applies when its rewardIds contain this stage. It also applies when it has flag 1 and
     * lists this stage among its costs; in that case, the cost for this stage is read as
     * rewardIds[0].
     */
    public final void markActiveFlags() {
        Stage t = resolveType();
        if (hasFlag(32768)) {
          if (hasFlag(131072)) {
            if (usageCounts == null) {
              usageCounts = new byte[game.companyList.length];
            }
            for (int i = 0; i < usageCounts.length; i++) {
              usageCounts[i] = 0;
            }
            int usage[] = countTypes(false);
            if (recipeCounts == null) {
              recipeCounts = new int[usage.length];
            }
            for (int i = 0; i < game.companyList.length; i++) {
              RoomData ci = game.companyList[i];
              boolean swap = false;
              if (GameState.indexOf(ci.rewardIds, t.index) != -1) {
                swap = false;
              } else {
                if (ci.hasFlag(1)) {
                  swap = false;
                  for (int j = 0; j < ci.costIds.length; j++) {
                    if (ci.costIds[j] == t.index) {
                      swap = true;
                    }
                  }
                }
                if (!swap) {
                  continue;
                }
              }
              // This first pass only checks that each cost type is present. The pass below spends
              // from a copy, so a repeated cost id needs that many cells. Costs {4, 4} with one
              // type-4 cell pass here but fail below.
              boolean ok = true;
              for (int j = 0; j < ci.costIds.length; j++) {
                int req = ci.costIds[j];
                if (req == t.index && swap) {
                  req = ci.rewardIds[0];
                }
                if (usage[req] == 0) {
                  ok = false;
                }
              }
              if (ok) {
                System.arraycopy(usage, 0, recipeCounts, 0, usage.length);
                int copy[] = recipeCounts;
                ok = true;
                for (int j = 0; j < ci.costIds.length; j++) {
                  int req = ci.costIds[j];
                  if (req == t.index && swap) {
                    req = ci.rewardIds[0];
                  }
                  if (copy[req] == 0) {
                    ok = false;
                  }
                  copy[req]--;
                }
                if (ok) {
                  usageCounts[i] = 1;
                  game.mapData.typeCounts[i]++;
                }
              }
            }
          }
        }
    }
    /**
     * A building still under construction reports no cooldown.
     */
    public final int getCooldown() {
        return isBuilding() ? 0 : stage.cooldown;
    }
    /**
     * Sums baseAttack, the stage's hitCount and computeLimitB, so it follows the last computed
     * power.
     */
    public final int getAttackValue() {
        return baseAttack + resolveType().hitCount + computeLimitB();
    }
    /**
     * Sums baseDefense, the stage's missCount and computeLimitA.
     */
    public final int getDefenseValue() {
        return baseDefense + resolveType().missCount + computeLimitA();
    }
    /** Lift of the icon over the building: the stage's draw offset. */
    public final int iconOffset() { return resolveType().waveDelay; }
    /** A whole-stage object is drawn once, from its anchor; a single part at each of its cells. */
    public final boolean drawsAllTiles() { return stage.pathGrid.length * stage.pathGrid[0].length <= 1; }
    /**
     * Adds the stage's towerLimit on top of getAttackValue.
     */
    public final int getTotalAttack() {
        return resolveType().towerLimit + getAttackValue();
    }

}
