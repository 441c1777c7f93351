package data;

import game.GameState;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.StringUtils;

public final class Stage extends Entity
{
	public int stageId;
	public String title;
	private String code;
	public int width;
	public int height;
	public int depth;
	public int[][] spawnGrid;
	public int spawnRate;
	public int spawnLimit;
	public String theme;
	private int difficulty;
	public int[][] pathGrid;
	public int[][] blockGrid;
	public int startX;
	public int startY;
	public int endX;
	public int endY;
	public int[] waveSizes;
	public int waveDelay;
	public int waveCount;
	public int stageRows;
	public int stageCols;
	public int[] waveTypes;
	public int[][] waveGrid;
	public int rewardCoins;
	public String music;
	public int lives;
	public int startCoins;
	public int bossHp;
	public int bossSpeed;
	public int bossReward;
	public int towerLimit;
	public int upgradeLimit;
	public int sellLimit;
	private int[] towerCosts;
	private int[] upgradeCosts;
	public int[] unlockTowers;
	public int[] unlockUpgrades;
	public int minScore;
	public int maxScore;
	public int[][] layoutGrid;
	
	public int status;
	public int hitCount;
	public int missCount;
	public int income;
	public int maxTime;
	public int scoreBase;
	public boolean dirty;
	public int pendingCount;
	public int[] slotCounts;
	public int cooldown;
	public byte[] buildingFlags;
	public int[] extraData;
	/** Construction time; monthly upkeep; second stat; build-menu tab 0-2 and order; listed in the build menu when not empty. */
	public int maxStrength, baseAttack, baseDefense, category, sortKey;
	public int[] members;
	/** Price above which raising it by goods counts a fifth; ground types it may stand on. */
	public int primaryLimit;
	public int[] allowedGround;
	/** Lamp frame base; staff work animation length and frame time; {x, y} of a room's light. */
	public int[] frameOffsets;
	public int duration, frameTime;
	public int[][] lightPos;
	
	/**
	 * stageId comes from the caller, while index is field 0 of the record. 42 tab-separated fields
	 * are read by fixed position.
	 */
	public Stage(int stageId, String data)
	{
		this.stageId = stageId;
		
		String[] fields = StringUtils.split(data, "\t", true);
		
		this.index = Integer.parseInt(fields[0]);
        this.title = fields[1];
        this.code = fields[2];
        this.width = Integer.parseInt(fields[3]);
        this.height = Integer.parseInt(fields[4]);
        this.depth = Integer.parseInt(fields[5]);
        this.spawnGrid = GameState.parseGrid(fields[6]);
        this.spawnRate = Integer.parseInt(fields[7]);
        this.spawnLimit = Integer.parseInt(fields[8]);
        this.theme = fields[9];
        this.difficulty = Integer.parseInt(fields[10]);
        this.pathGrid = GameState.parseGrid(fields[11]);
        this.blockGrid = GameState.parseGrid(fields[12]);
        this.startX = Integer.parseInt(fields[13]);
        this.startY = Integer.parseInt(fields[14]);
        this.endX = Integer.parseInt(fields[15]);
        this.endY = Integer.parseInt(fields[16]);
        this.waveSizes = GameState.parseIntArray(fields[17]);
        this.waveDelay = Integer.parseInt(fields[18]);
        this.waveCount = Integer.parseInt(fields[19]);
        this.stageRows = Integer.parseInt(fields[20]);
        this.stageCols = Integer.parseInt(fields[21]);
        this.waveTypes = GameState.parseIntArray(fields[22]);
        this.waveGrid = GameState.parseGrid(fields[23]);
        this.rewardCoins = Integer.parseInt(fields[24]);
        this.music = fields[25];
        this.lives = Integer.parseInt(fields[26]);
        this.startCoins = Integer.parseInt(fields[27]);
        this.bossHp = Integer.parseInt(fields[28]);
        this.bossSpeed = Integer.parseInt(fields[29]);
        this.bossReward = Integer.parseInt(fields[30]);
        this.towerLimit = Integer.parseInt(fields[31]);
        this.upgradeLimit = Integer.parseInt(fields[32]);
        this.sellLimit = Integer.parseInt(fields[33]);
        this.towerCosts = GameState.parseIntArray(fields[34]);
        this.upgradeCosts = GameState.parseIntArray(fields[35]);
        this.unlockTowers = GameState.parseIntArray(fields[36]);
        this.unlockUpgrades = GameState.parseIntArray(fields[37]);
        this.minScore = Integer.parseInt(fields[38]);
        this.maxScore = Integer.parseInt(fields[39]);
        this.layoutGrid = MapData.getInputStream(fields[40]);
        this.flags = Integer.parseInt(fields[41]);
        maxStrength = spawnLimit;
        baseAttack = bossHp;
        baseDefense = bossSpeed;
        category = difficulty;
        sortKey = startX;
        members = unlockTowers;
        primaryLimit = endY;
        allowedGround = unlockUpgrades;
        frameOffsets = waveSizes;
        duration = stageCols;
        frameTime = rewardCoins;
        lightPos = blockGrid;
        
        // Set default path/spawn points
        if (this.pathGrid.length == 0)
            this.pathGrid = new int[][] {{this.index}};
        // Both grids end up with at least one row, which getMaxWidth relies on.
        if (this.spawnGrid.length == 0)
            this.spawnGrid = new int[][] {{this.index}};

        // Adjust the wave count by the number of rows
        if (this.waveCount > 1 && this.stageRows > 0)
            this.waveCount += this.waveCount % this.stageRows - 1;

        // Default rows
        if (this.stageRows <= 0)
            this.stageRows = 1;

        // The wave adjustment above ran before stageRows got its default, so rows of 0 or less
        // skip it. With 3 rows, counts 6, 7 and 8 become 5, 7 and 9. Negative spawn rates are
        // clamped to 0.
        if (this.spawnRate < 0)
        	this.spawnRate = 0;
	}
	
	/**
	 * dirty is raised only on the change into status 1 and is not cleared here.
	 */
	public final void markDirty()
	{
		if (this.status != 1)
			this.dirty = true;
        this.status = 1;
	}
	
	/**
	 * Field order must match writeState. slotCounts has no stored length and is sized from
	 * waveTypes, so that array must have the same length as when saved.
	 */
	public final void readState(InputStream in)
	{
		this.hitCount = DataStreams.readInt(in);
        this.missCount = DataStreams.readInt(in);
        this.pendingCount = DataStreams.readInt(in);
        this.scoreBase = DataStreams.readInt(in);
        this.status = DataStreams.readInt(in);
        this.income = DataStreams.readInt(in);
        this.maxTime = DataStreams.readInt(in);
        this.cooldown = DataStreams.readInt(in);
        this.dirty = DataStreams.readBoolean(in);

        this.slotCounts = new int[this.waveTypes.length];
        for (int i = 0; i < this.slotCounts.length; i++)
            this.slotCounts[i] = DataStreams.readInt(in);

        // Sized from the current building list, and at most that many stored bytes are read. The
        // stored count must not exceed it for later fields to line up.
        this.buildingFlags = new byte[GameState.getInstance().unitDefs.length];
        int limit = (int) DataStreams.readByte(in);
        for (int i = 0; i < limit && i < this.buildingFlags.length; i++)
            this.buildingFlags[i] = DataStreams.readByte(in);

        // This block exists only for width 2 and needs extraData allocated beforehand. The same
        // count rule applies.
        if (this.width == 2)
        {
            limit = (int) DataStreams.readByte(in);
            for (int i = 0; i < limit && i < this.extraData.length; i++)
                this.extraData[i] = (int) DataStreams.readByte(in);
        }
	}
	
	public final void writeState(OutputStream out)
	{
		DataStreams.writeInt(out, this.hitCount);
        DataStreams.writeInt(out, this.missCount);
        DataStreams.writeInt(out, this.pendingCount);
        DataStreams.writeInt(out, this.scoreBase);
        DataStreams.writeInt(out, this.status);
        DataStreams.writeInt(out, this.income);
        DataStreams.writeInt(out, this.maxTime);
        DataStreams.writeInt(out, this.cooldown);
        DataStreams.writeBoolean(out, this.dirty);

        for (int i = 0; i < this.slotCounts.length; i++)
        	DataStreams.writeInt(out, this.slotCounts[i]);

        // Counts are single bytes, so lengths above 127 do not round-trip.
        DataStreams.writeByte(out, (byte) this.buildingFlags.length);
        for (int i = 0; i < this.buildingFlags.length; i++)
            DataStreams.writeByte(out, this.buildingFlags[i]);

        if (this.width == 2)
        {
            // Values are stored as bytes, keeping only -128 to 127.
            DataStreams.writeByte(out, (byte) this.extraData.length);
            for (int i = 0; i < this.extraData.length; i++)
            	DataStreams.writeByte(out, (byte) this.extraData[i]);
        }
	}
	
	// Base cost by the tier of settings[1], scaled by one of two percentages depending on isNight(), plus the cooldown
	public final int getUpgradeCost()
	{
		GameState gameData = GameState.getInstance();
        int index = GameState.tierOf(gameData.gameData.ints[1]);
        // towerCosts needs an entry for every tier that tierOf can return.
        int baseCost = this.towerCosts[index];
        // For example, a base cost of 200 at 50% gives 100, plus the cooldown. upgradeCosts needs
        // two entries: index 1 when isNight() is true, index 0 otherwise. The division truncates.
        int upgradeCost = gameData.isNight() ? this.upgradeCosts[1] * baseCost / 100 : this.upgradeCosts[0] * baseCost / 100;

        return upgradeCost + this.cooldown;
	}
	
	public final int getMaxWidth()
	{
		// Needs a first row in pathGrid, which the constructor ensures.
		return this.pathGrid[0].length > this.startY ? this.pathGrid[0].length : this.startY;
	}
	
	public final int getMaxHeight()
	{
		return this.pathGrid.length > this.endX ? this.pathGrid.length : this.endX;
	}
}
