package data;

import ralrarex.android.io.StringUtils;

/**
 * Data entry parsed from a tab-separated line.
 *
 * <p>Each entry has configuration data (name, ids, stat values, tables) and
 * runtime state that is reset from the stat values.</p>
 */
public final class UnitData extends Entity {
    public String name;
    public int baseCost;
    public int category;
    public int subCategory;
    public int maxValue;
    public int tier;
    public int[] costs;
    public int[] stats;
    public int[][] gridA;
    public int[][][] stages;
    public int[][] gridB;
    public int[][] gridC;
    public String description;
    private int[] unitIds;
    private int[][] rangeTable;
    /** 0 = kept in the item stock when bought; 1 = sold in the shop; frame of its icon. */
    public int kind, mode, icon;
    /** Bought in this game; used on facilities. */
    public int owned, useCount;

    /** Cached reference to the game state singleton. */
    private static game.GameState gameData;

    /** Set from stats[1] on reset. */
    public int currentValue;

    public int hitCount;

    /** Set from stats[0] on reset; returned by getEffectValue when unlocked. */
    public int bias;

    public int elapsed;

    public boolean done;

    public int lastIndex;

    public int stepIndex;

    /**
     * Creates a new UnitData from a tab-separated line.
     *
     * @param index the 0-based entry index
     * @param line  the raw tab-separated data string
     */
    public UnitData(int index, String line) {
        if (UnitData.gameData == null) {
            UnitData.gameData = game.GameState.getInstance();
        }
        this.index = index;
        // Columns 0..15 are read by fixed position; a shorter line throws
        // ArrayIndexOutOfBoundsException.
        String[] v = StringUtils.split(line, "\t", true);
        name = v[0];
        baseCost = Integer.parseInt(v[1]);
        category = Integer.parseInt(v[2]);
        subCategory = Integer.parseInt(v[3]);
        maxValue = Integer.parseInt(v[4]);
        tier = Integer.parseInt(v[5]);
        costs = game.GameState.parseIntArray(v[6]);
        stats = game.GameState.parseIntArray(v[7]);
        gridA = MapData.getInputStream(v[8]);
        unitIds = game.GameState.parseIntArray(v[9]);
        // stages: outer split by '@', each part parsed as a grid
        String[] s = StringUtils.split(v[10], "@", true);
        stages = new int[s.length][][];
        for (int i = 0; i < stages.length; i++) {
            stages[i] = game.GameState.parseGrid(s[i]);
        }
        rangeTable = game.GameState.parseGrid(v[11]);
        gridB = MapData.getInputStream(v[12]);
        gridC = MapData.getInputStream(v[13]);
        description = v[14];
        flags = Integer.parseInt(v[15]);
        kind = maxValue;
        mode = tier;
        icon = category;
    }

    /**
     * Returns the index in unitIds that matches the given value,
     * or -1 if not found.
     */
    public final int indexOfValue(int value) {
        // With duplicate values the first matching position is returned.
        for (int i = 0; i < unitIds.length; i++) {
            if (unitIds[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Resets the runtime state from the stat values.
     */
    public final void reset() {
        // stats must hold at least two values: stats[1] seeds currentValue and stats[0] seeds
        // bias.
        currentValue = stats[1];
        stepIndex = 0;
        elapsed = 0;
        hitCount = 0;
        done = false;
        lastIndex = 0;
        bias = stats[0];
        owned = 0;
        useCount = 0;
    }

    /**
     * Returns bias when unlocked, otherwise 0.
     */
    public final int getEffectValue() {
        // bias is still kept while locked; only the returned value is 0.
        return !isUnlocked() ? 0 : bias;
    }

    /** Whether the event entry at baseCost has flag 1 set. */
    public final boolean isUnlocked() {
        // baseCost is used as an index into eventList, so it must be a valid event index.
        return gameData.events[baseCost].hasFlag(1);
    }
}
