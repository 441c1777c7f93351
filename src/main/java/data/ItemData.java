package data;

import game.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.StringUtils;

/**
 * Entry parsed from a tab-separated data line.
 *
 * <p>Holds the entry's configuration fields and its mutable state, which can be
 * written to and read back from a stream. Static tables hold base values and
 * effect labels.</p>
 */
public final class ItemData extends Entity {
    public String name;
    public int[] flagIds;
    public int kind;
    public int cooldown;
    public int bitIndex;
    public int priority;
    public int rangeValue;
    public int slotCount;
    public int levelValue;
    public int maxLevel;
    public int pickCount;
    public int weight;
    public int rateValue;
    private int durationBase;
    public int level;
    private int rankValue;
    public int limitValue;
    public int[] effectIds;
    public int[][] effectRanges;
    public int[] boostIds;
    public int typeCount;
    private int[] extraIds;
    public int rank;
    public int[][] linkGroups;
    public int[][] linkTargets;
    private String tooltip;
    /** Customer-segment column of Tile2.thresholds it looks at; 1 = arrives and leaves an hour early. */
    public int preference, schedule;
    /** Face frame, -1 = none; order in the group picker; non-zero when it has periodic events. */
    public int portrait, order, quantity;
    /** Event rules: settings[1] non-zero to have them; stages {months between, -, months it lasts, chance 0-2}. */
    public int[] settings, stages;

    /** Cached reference to the game state singleton. */
    private static game.GameState game;

    /** Set from durationBase on reset. */
    public int timeLeft;

    /** Incremented once on construction when durationBase is positive; cleared on reset. */
    public int flagCount;

    public int bonusCount;

    /** Set from limitValue on reset. */
    public int maxTurns;

    /** Set when stage 1 is entered while flag 1 is set. */
    public boolean isReady;

    public int valueX;

    public int valueY;

    /** True when linkTargets is not empty at reset. */
    public boolean hasLinks;

    public int score;

    /** Current stage; entering stage 1 marks this entry in the game state. */
    public int stage;

    /** Saved and restored with the rest of the state. */
    private int savedStage;

    /** Its periodic event: months since the last one, and the months it lasts (0 = none). */
    public int monthCounter;

    public int eventLength;

    /**
     * Creates a new ItemData from a tab-separated line.
     *
     * @param index the 0-based entry index
     * @param line  the raw tab-separated data string
     */
    public ItemData(int index, String line) {
        this.index = index;
        // The singleton is fetched by the first constructed entry and then shared by all entries.
        if (ItemData.game == null) {
            ItemData.game = GameState.getInstance();
        }
        // Columns are read by fixed position, so a line needs at least 27 tab-separated columns; a
        // short line throws ArrayIndexOutOfBoundsException and a non-numeric number column throws
        // NumberFormatException.
        String[] v = StringUtils.split(line, "\t", true);
        name = v[0];
        flagIds = GameState.parseIntArray(v[1]);
        kind = Integer.parseInt(v[2]);
        cooldown = Integer.parseInt(v[3]);
        bitIndex = Integer.parseInt(v[4]);
        priority = Integer.parseInt(v[5]);
        rangeValue = Integer.parseInt(v[6]);
        slotCount = Integer.parseInt(v[7]);
        levelValue = Integer.parseInt(v[8]);
        maxLevel = Integer.parseInt(v[9]);
        pickCount = Integer.parseInt(v[10]);
        weight = Integer.parseInt(v[11]);
        rateValue = Integer.parseInt(v[12]);
        durationBase = Integer.parseInt(v[13]);
        level = Integer.parseInt(v[14]);
        rankValue = Integer.parseInt(v[15]);
        limitValue = Integer.parseInt(v[16]);
        effectIds = GameState.parseIntArray(v[17]);
        effectRanges = GameState.parseGrid(v[18]);
        boostIds = GameState.parseIntArray(v[19]);
        typeCount = Integer.parseInt(v[20]);
        extraIds = GameState.parseIntArray(v[21]);
        rank = Integer.parseInt(v[22]);
        // Link tables use '&' between rows and ',' inside a row; an empty column gives a zero-row
        // table, which reset() reads as no links.
        linkGroups = MapData.getInputStream(v[23]);
        linkTargets = MapData.getInputStream(v[24]);
        tooltip = v[25];
        // flags must be set before the flag-2 check below, because hasFlag reads it.
        flags = Integer.parseInt(v[26]);
        preference = priority;
        schedule = cooldown;
        portrait = rangeValue;
        order = slotCount;
        quantity = levelValue;
        settings = boostIds;
        stages = extraIds;
        // Entries with flag 2 default durationBase to 10 when it is not set.
        if (hasFlag(2) && durationBase <= 0) {
            durationBase = 10;
        }
        if (durationBase > 0) {
            flagCount = flagCount + 1;
        }
        // Build the row count index from the effect ranges table
        if (rowCounts == null) {
            rowCounts = new int[effectRanges.length];
            for (int i = 0; i < rowCounts.length; i++) {
                rowCounts[i] = effectRanges[i][0];
            }
        }
    }

    /**
     * Resets the mutable state. Restores timeLeft from the base duration,
     * zeroes the counters, and enters stage 1 for flag-2 entries.
     */
    public final void reset() {
        // durationBase already includes the flag-2 default of 10, so flag-2 entries restart with
        // timeLeft 10 when their column was 0 or negative.
        timeLeft = durationBase;
        flagCount = 0;
        bonusCount = 0;
        maxTurns = limitValue;
        isReady = false;
        monthCounter = 0;
        eventLength = 0;
        score = 0;
        valueX = 0;
        valueY = 0;
        hasLinks = false;
        if (linkTargets.length > 0) {
            hasLinks = true;
        }
        // Stage is always returned to 0 first; flag-2 entries then enter stage 1, which sets
        // isReady again for flag-1 entries and marks the game state cell.
        setStage(0);
        if (hasFlag(2)) {
            setStage(1);
        }
    }

    /**
     * Sets the stage; stage 1 sets isReady for flag-1 entries and marks this
     * entry in the game state.
     *
     * @param stage the new stage value
     */
    public final void setStage(int stage) {
        this.stage = stage;
        if (stage == 1 && hasFlag(1)) {
            isReady = true;
        }
        // index must be a valid column of cells[0]; setting a stage other than 1 never clears this
        // mark.
        if (this.stage == 1) {
            game.graphicsCache.blobs[0][index] = 1;
        }
    }

    /** First column of each effectRanges row, filled by the first constructed entry. */
    public static int[] rowCounts;

    // --- Static environment constants ---
    public static final int[] baseScores = { 100, 90, 80, 90, 120, 110, 90, 80, 70, 80, 90, 100 };

    public static final String[] effectNames = { "\u5ba3\u4f20\u6548\u679c", "\u7269\u54c1\u53d1\u73b0\u6548\u679c", "\u8fde\u4f4f\u6548\u679c\u8fde\u7eed\u4f4f\u5bbf\u6548\u679c", "\u6240\u6301\u91d1\u589e\u52a0\u6548\u679c", "\u8bbe\u65bd\u5f3a\u5316\u6548\u679c",
            "\u7ed9\u65c5\u6e38\u6307\u5357\u66f4\u591a\u6295\u7968" };

    public static int[] valueTable;

    /**
     * Reads the mutable state from a stream.
     *
     * @param s the input stream positioned at this entry's state block
     */
    public final void readState(InputStream s) {
        // The read order must match writeState exactly. stage, score and savedStage are stored as
        // shorts, so only values in -32768..32767 survive a round trip.
        stage = DataStreams.readShort(s);
        score = DataStreams.readShort(s);
        savedStage = DataStreams.readShort(s);
        timeLeft = DataStreams.readInt(s);
        flagCount = DataStreams.readInt(s);
        bonusCount = DataStreams.readInt(s);
        maxTurns = DataStreams.readInt(s);
        monthCounter = DataStreams.readInt(s);
        eventLength = DataStreams.readInt(s);
        valueX = DataStreams.readInt(s);
        valueY = DataStreams.readInt(s);
        hasLinks = DataStreams.readBoolean(s);
        isReady = DataStreams.readBoolean(s);
    }

    /**
     * Writes the mutable state to a stream in the order readState reads it.
     *
     * @param s the output stream to write to
     * @throws IOException if a write fails
     */
    public final void writeState(OutputStream s) throws IOException {
        // The casts keep only the low 16 bits, so a larger stage or score is read back as a
        // different value.
        DataStreams.writeShort(s, (short) stage);
        DataStreams.writeShort(s, (short) score);
        DataStreams.writeShort(s, (short) savedStage);
        DataStreams.writeInt(s, timeLeft);
        DataStreams.writeInt(s, flagCount);
        DataStreams.writeInt(s, bonusCount);
        DataStreams.writeInt(s, maxTurns);
        DataStreams.writeInt(s, monthCounter);
        DataStreams.writeInt(s, eventLength);
        DataStreams.writeInt(s, valueX);
        DataStreams.writeInt(s, valueY);
        DataStreams.writeBoolean(s, hasLinks);
        DataStreams.writeBoolean(s, isReady);
    }

    /**
     * Returns the rank value of this entry.
     *
     * @return the rank value
     */
    public final int getRankValue() {
        return rankValue;
    }

    /** Is this entry of kind 6? */
    public final boolean isSpecial() {
        return kind == 6;
    }

    /** Formula: t=max(timeLeft-10,0); duration=t*t*10/100+30. */
    public final int getDuration() {
        // Example: timeLeft 30 gives t = 20 and 20*20*10/100 + 30 = 70; any timeLeft of 10 or less
        // gives 30.
        int n = GameState.maxInt(timeLeft - 10, 0);
        return n * n * 10 / 100 + 30;
    }

    /**
     * Returns a bitmask of bit indices.
     * For kind-6 entries, returns the OR of the bitIndex of every entry listed in flagIds.
     * Otherwise, returns the entry's own bitIndex bit.
     */
    public final int getFlagMask() {
        int mask = 0;
        if (isSpecial()) {
            for (int i = 0; i < flagIds.length; i++) {
                // Each flagIds element indexes guestTypes. Java uses only the low 5 bits of an
                // int shift count, so bitIndex has to be in 0..31 to give distinct bits.
                mask |= 1 << game.guestTypes[flagIds[i]].bitIndex;
            }
        } else {
            mask |= 1 << bitIndex;
        }
        return mask;
    }

    /** Active and already come into play: its guests can be targeted and counted. */
    public final boolean isAvailable() {
        return isSpecialActive() && stage != 0;
    }

    /** Returns true if flag 1 is set and flags 16 and 32 are not. */
    public final boolean isSpecialActive() {
        return hasFlag(1) && !hasFlag(16) && !hasFlag(32);
    }
}
