package data;

import board.Tile2;
import game.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.interpolation.Interpolation;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.StringUtils;

public final class Scoreboard extends Entity
{
	public String title;
	public int minLevel;
	public int maxLevel;
	public int targetScore;
	private int rankLimit;
	public int weekOffset;
	public int bonusPercent;
	public String tag;
	public int[][] primaryGrid;
	public int[][] secondaryGrid;
	
	public int phase;
	public boolean active;
	
	public int topScore;
	public long lastScoreSum;
	public int lastPhase;
	public long lastTime;
	private boolean[] slotFlags;
	public boolean finished;
	public long totalScore;
	public boolean weekStarted;
	public int weekCount;
	public long weekStartTime;
	public Vector topEntries;
	public int[] plotScores;
	public java.util.Vector recentEntries;
	private int[][][] slotTable;
	/** Copies sold (10,000s), stores, cover frame, description. */
	public int circulation, stores, cover;
	public String description;

	/**
	 * Shared by all instances and fetched once, by the first constructor call.
	 */
	private static GameState gameData;
	private static final int[] levelThresholds = new int[] {1, 2, 3, 10, 50, 9999};
	
	public Scoreboard(int id, String data)
	{
		if (gameData == null)
			gameData = GameState.getInstance();
		
        this.index = id;
        String[] fields = StringUtils.split(data, "\t", true);
        
        this.title = fields[0];
        this.minLevel = Integer.parseInt(fields[1]);
        this.maxLevel = Integer.parseInt(fields[2]);
        this.targetScore = Integer.parseInt(fields[3]);
        this.rankLimit = Integer.parseInt(fields[4]);
        this.weekOffset = Integer.parseInt(fields[5]);
        this.bonusPercent = Integer.parseInt(fields[6]);
        // Field 7 holds one '@'-separated group per bracket. findLevel can return any index up to
        // 5, so the record needs a group for each of the six thresholds.
        String[] slots = StringUtils.split(fields[7], "@", true);
        this.slotTable = new int[slots.length][][];
        for (int i = 0; i < this.slotTable.length; i++)
        	this.slotTable[i] = GameState.parseGrid(slots[i]);
        this.tag = fields[8];
        this.primaryGrid = MapData.getInputStream(fields[9]);
        this.secondaryGrid = MapData.getInputStream(fields[10]);
        this.flags = Integer.parseInt(fields[11]);
        circulation = minLevel;
        stores = maxLevel;
        cover = bonusPercent;
        description = tag;
	}
	
	// Finds the bracket of the score in levelThresholds, falling back to the nearest lower bracket that has slots
	private int findLevel(int score)
	{
		int level;
		// The bracket is the first threshold at or above the score. A score of 5 gives 3
		// (threshold 10), 2 gives 1, and 1 or less gives 0. Above 9999 it gives 6, which is then
		// clamped to 5.
		for (level = levelThresholds.length - 1; level >= 0 && score <= levelThresholds[level]; level--);
        level++;

        level = GameState.clampRange(level, 0, levelThresholds.length - 1);

		// Steps down past empty brackets but stops at 0 even when bracket 0 is empty; computeSlots
		// then reads its first slot.
		for (; level > 0; level--)
        {
			if (slotTable[level].length > 0)
        		break;
        }
		
		return level;
	}
	
	/**
	 * slotFlags is allocated only here, so this must run before readState or computeSlots.
	 */
	public final void reset()
	{
		this.phase = 0;
        this.active = false;
		// phase is zeroed first so that activate() also raises active.
		if (hasFlag(1))
			activate();

        this.topScore = -1;
        this.lastScoreSum = -1;
        this.lastPhase = -1;
        this.lastTime = -1;
        this.slotFlags = new boolean[this.slotTable.length];
        this.finished = false;

        this.totalScore = 0;
        this.weekStarted = false;
        this.weekCount = 0;
        this.weekStartTime = 0;
        this.topEntries = new Vector();
        // Sized by the character list. addScore indexes it by id, so ids must be below that
        // length.
        this.plotScores = new int[gameData.guestTypes.length];
        this.recentEntries = new java.util.Vector();
        // Runs last because it clears the collections allocated above. With weekStarted still
        // false it leaves weekCount at 0.
        if (hasFlag(2))
        	startNewWeek();
	}
	
	// Adds the score. Calculates the level and adds it to the specified entry
	public final void addScore(int id, Tile2 tile, int score)
	{
		// After the first week a score gets 10% extra before the division by 5. For example, 100
		// becomes 110 and then 22, or 20 without the bonus. The int product wraps above about 19.5
		// million.
		if (this.weekCount > 0)
			score = score * 110 / 100;
		
		// Integer division, so raw scores below 5 contribute nothing.
		score /= 5;
		
		// Update top entries
        int i = 0;
        // topEntries stays sorted by score, highest first. A new score goes after existing entries
        // of equal score.
        for (int j = 0; j < this.topEntries.size(); j++)
        {
        	int[] stat = (int[]) ((Object[]) this.topEntries.elementAt(j))[1];
            if (stat[1] < score)
                break;

            i++;
        }

        String name = tile.label;
        // Unflagged tiles get their type title prefixed, and this name is part of the
        // recentEntries key.
        if (!tile.flagged)
            name = tile.getType().title + " " + name;

        // At most 10 entries are kept. A score landing at position 10 or later is not inserted,
        // and an insert drops the last entry.
        if (i < 10)
        {
            this.topEntries.insertElementAt(new Object[] {name, new int[] {id, score}}, i);
            if (this.topEntries.size() > 10)
                this.topEntries.removeElementAt(this.topEntries.size() - 1);
        }

        // Update character scores
        this.plotScores[id] += score;

        // Update tile entries
        int index = -1;

        // Entries are keyed by column, row and name together. A match accumulates the score in
        // place.
        for (int j = 0; j < this.recentEntries.size(); j++)
        {
            Object[] entry = (Object[]) this.recentEntries.elementAt(j);
            int[] info = (int[]) entry[1];

            if (tile.col == info[0] && tile.row == info[1])
            {
            	if (((String) entry[0]).equals(name))
            	{
            		info[2] += score;
                	index = j;
                    break;
            	}
            }
        }

        if (index == -1)
            this.recentEntries.addElement(new Object[] {name, new int[] {tile.col, tile.row, score}});

        // Total score update
        this.totalScore += score;
	}
	
	/**
	 * Must read in exactly the order writeState writes. slotFlags must already be allocated by
	 * reset(), and its length sets how many booleans are read.
	 */
	public final void readState(InputStream in)
	{
		this.phase = (int) DataStreams.readByte(in);
        this.active = DataStreams.readBoolean(in);
        this.topScore = DataStreams.readInt(in);
        this.lastScoreSum = DataStreams.readLong(in);
        this.lastPhase = DataStreams.readInt(in);
        this.lastTime = DataStreams.readLong(in);
        for (int i = 0; i < this.slotFlags.length; i++)
            this.slotFlags[i] = DataStreams.readBoolean(in);
        this.finished = DataStreams.readBoolean(in);

        this.totalScore = DataStreams.readLong(in);
        this.weekStarted = DataStreams.readBoolean(in);
        this.weekCount = DataStreams.readInt(in);
        this.weekStartTime = DataStreams.readLong(in);
        // Stops before the list section when settings[37] is non-zero and no week had started,
        // leaving the lists as they were.
        if (gameData.gameData.ints[37] != 0 && !this.weekStarted)
            return;

        this.topEntries = new Vector();
        int limit = DataStreams.readInt(in);
        for (int i = 0; i < limit; i++)
        {
        	String name = DataStreams.readString(in);
        	int[] stat = new int[2];
            for (int j = 0; j < stat.length; j++)
                stat[j] = DataStreams.readInt(in);

            this.topEntries.addElement(new Object[] {name, stat});
        }

        // No count is stored for plotScores, so the character list length must match the one used
        // when saving.
        this.plotScores = new int[gameData.guestTypes.length];
        for (int i = 0; i < this.plotScores.length; i++)
            this.plotScores[i] = DataStreams.readInt(in);

        this.recentEntries = new java.util.Vector();
        limit = DataStreams.readInt(in);
        for (int i = 0; i < limit; i++)
        {
            String str = DataStreams.readString(in);
            // Column and row are stored as single bytes, so only values from -128 to 127 survive.
            int[] stats = new int[] {
            	(int) DataStreams.readByte(in),
            	(int) DataStreams.readByte(in),
            	DataStreams.readInt(in)
            };
            this.recentEntries.addElement(new Object[] {str, stats});
        }
	}
	
	public final void writeState(OutputStream out) throws IOException
	{
		// phase is saved as one byte.
		DataStreams.writeByte(out, (byte) this.phase);
        DataStreams.writeBoolean(out, this.active);
        DataStreams.writeInt(out, this.topScore);
        DataStreams.writeLong(out, this.lastScoreSum);
        DataStreams.writeInt(out, this.lastPhase);
        DataStreams.writeLong(out, this.lastTime);
        for (int i = 0; i < this.slotFlags.length; i++)
            DataStreams.writeBoolean(out, this.slotFlags[i]);
        DataStreams.writeBoolean(out, this.finished);

        DataStreams.writeLong(out, this.totalScore);
        DataStreams.writeBoolean(out, this.weekStarted);
        DataStreams.writeInt(out, this.weekCount);
        DataStreams.writeLong(out, this.weekStartTime);
        // The list section is written only while a week has started.
        if (!this.weekStarted)
            return;

        DataStreams.writeInt(out, this.topEntries.size());
        for (int i = 0; i < this.topEntries.size(); i++)
        {
            Object[] tmp = (Object[]) this.topEntries.elementAt(i);
            DataStreams.writeString(out, (String) tmp[0]);
            DataStreams.writeInt(out, ((int[]) tmp[1])[0]);
            DataStreams.writeInt(out, ((int[]) tmp[1])[1]);
        }

        for (int i = 0; i < this.plotScores.length; i++)
            DataStreams.writeInt(out, this.plotScores[i]);

        DataStreams.writeInt(out, this.recentEntries.size());
        for (int i = 0; i < this.recentEntries.size(); i++)
        {
            Object[] tmp = (Object[]) this.recentEntries.elementAt(i);
            DataStreams.writeString(out, (String) tmp[0]);
            int[] stats = (int[]) tmp[1];
            DataStreams.writeByte(out, (byte) stats[0]);
            DataStreams.writeByte(out, (byte) stats[1]);
            DataStreams.writeInt(out, stats[2]);
        }
	}
	
	// Moves to phase 1; raises the active flag when coming from phase 0
	public final void activate()
	{
		if (this.phase == 0)
			this.active = true;
        this.phase = 1;
	}
	
	// Returns the slots to apply in the scoreboard
	public final int[][] computeSlots()
	{
		// Save state
        this.lastPhase = this.topScore;
        // lastTime must take lastScoreSum before lastScoreSum is overwritten with totalScore, so
        // this order must stay.
        this.lastTime = this.lastScoreSum;
        this.lastScoreSum = this.totalScore;
        
        // Determine the level
        long value;
        // A total above rankLimit fixes the value at 1; otherwise it comes from the interpolation.
        if (this.rankLimit < this.lastScoreSum)
            value = 1;
        else
            value = (Interpolation.interpolateLong(this.targetScore, 2, this.rankLimit, this.lastScoreSum, 80));
        	
        // The cast to int drops any high bits of the long.
        this.topScore = (int) value;
        Vector groups = new Vector();

        // Determine the starting bracket; it and all higher brackets are used
        int startLevel = findLevel(this.topScore);

        // The first slot of the starting bracket is always added
        groups.addElement(this.slotTable[startLevel][0]);

        // Collect the slots from the highest bracket down to the starting one
        for (int i = this.slotTable.length - 1; i >= startLevel; i--)
        {
            // Empty brackets are skipped, and their flag stays unset.
            if (this.slotTable[i].length == 0)
            	continue;

            // Slot 0 is added only for the starting bracket. A slot whose third value is 1 is
            // added on every call; others are added only until the bracket's flag is set.
            for (int j = 1; j < this.slotTable[i].length; j++)
            {
                // Mandatory rewards are always enabled; non-mandatory rewards only added once
                if (this.slotTable[i][j][2] == 1 || !this.slotFlags[i])
                    groups.addElement(this.slotTable[i][j]);
            }

            // Set for every non-empty bracket visited, including the starting one.
            this.slotFlags[i] = true;
        }

        // Merge duplicate slots
        for (int i = 0; i < groups.size(); i++)
        {
            // slotA is a copy, so the summed amount stays out of slotTable and later calls.
            int[] slotA = ((int[]) groups.elementAt(i)).clone();
            groups.setElementAt(slotA, i);
            // Walks backward so removals do not shift entries still to be checked. For example,
            // rows keyed 5, 7, 5 with amounts 10, 3, 2 become key 5 with 12 and key 7 with 3.
            for (int j = groups.size() - 1; j >= i + 1; j--)
            {
                int[] slotB = (int[]) groups.elementAt(j);
                if (slotA[0] != slotB[0])
                	continue;

                slotA[1] += slotB[1];
                groups.removeElementAt(j);
            }
        }

        // Copy to array
        int[][] res = new int[groups.size()][];
        for (int i = 0; i < res.length; i++)
            res[i] = (int[]) groups.elementAt(i);

        return res;
	}
	
	// Starts a new week
	public final void startNewWeek()
	{
		// Count the weeks after the first one
        if (this.weekStarted)
            this.weekCount++;

        // Reset
        this.totalScore = 0;
        // Stays true from here on; only reset() clears it. While true, writeState includes the
        // lists.
        this.weekStarted = true;
        // Below, settings[38] wraps into 0..11. settings[1] of 3 with offset 2 gives 4, and 0 with
        // offset 0 gives 11. Reaching 43800 ticks adds one more. Adding 12 keeps the result
        // non-negative only while settings[1] plus weekOffset is at least -11.
        this.weekStartTime = 0;

        // Reset top entries
        this.topEntries = new Vector();

        // Reset individual scores
        for (int i = 0; i < this.plotScores.length; i++)
            this.plotScores[i] = 0;

        // Reset tile entries
        this.recentEntries = new java.util.Vector();

        // Update the week index from settings[1] and the week offset
        gameData.gameData.ints[38] = (gameData.gameData.ints[1] + this.weekOffset - 1 + 12) % 12;

        // Advance it by one more once enough ticks have passed
        if (43800 <= gameData.currentTicks())
        	gameData.gameData.ints[38] = (gameData.gameData.ints[38] + 1) % 12;
	}
}
