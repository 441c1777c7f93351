package data;

import ralrarex.android.io.StringUtils;

public final class Crop extends Entity
{
	public String name;
	public int price;
	public int sellPrice;
	private int unlockLevel;
	public int growTime;
	public int growSeconds;
	public int yieldAmount;
	public int xpReward;
	public int waterCost;
	public int seasonId;
	public int requiredLevel;
	public int maxHarvest;
	public int harvestCount;
	public int bonusLevel;
	public int state;
	public int progress;
	public boolean ready;
	public String description;
	public int[][] stagePatterns;
	public int[][] harvestPatterns;
	public int[][] fertilizerPatterns;
	public int[][] wiltPatterns;
	public int[][] seedPatterns;
	public int[][] rewardPatterns;
	public int stageCount;
	/** Icon; 1 = its guest comes the next day at 11:00; the character it is about. */
	public int category, timing, guestIndex;
	
	/**
	 * Reads a tab-separated record by fixed position, fields 0 to 19. A missing field throws on
	 * indexing, and a non-numeric one makes Integer.parseInt throw.
	 */
	public Crop(int id, String data)
	{
		this.index = id;
		
        String[] fields = StringUtils.split(data, "\t", true);
		
		this.name = fields[0];
        this.price = Integer.parseInt(fields[1]);
        this.sellPrice = Integer.parseInt(fields[2]);
        this.unlockLevel = Integer.parseInt(fields[3]);
        this.growTime = Integer.parseInt(fields[4]);
        // For example, 3 days gives 259200 seconds. More than 24855 days exceeds the int range and
        // wraps.
        this.growSeconds = Integer.parseInt(fields[5]) * 86400; // Convert days to seconds
        this.yieldAmount = Integer.parseInt(fields[6]);
        this.xpReward = Integer.parseInt(fields[7]);
        this.waterCost = Integer.parseInt(fields[8]);
        this.seasonId = Integer.parseInt(fields[9]);
        this.stagePatterns = MapData.getInputStream(fields[10]);
        this.harvestPatterns = MapData.getInputStream(fields[11]);
        this.fertilizerPatterns = MapData.getInputStream(fields[12]);
        this.wiltPatterns = MapData.getInputStream(fields[13]);
        this.maxHarvest = Integer.parseInt(fields[14]);
        this.seedPatterns = MapData.getInputStream(fields[15]);
        this.rewardPatterns = MapData.getInputStream(fields[16]);
        this.requiredLevel = Integer.parseInt(fields[17]);
        this.description = fields[18];
        this.flags = Integer.parseInt(fields[19]);
        category = unlockLevel;
        timing = sellPrice;
        guestIndex = maxHarvest != -1 ? maxHarvest : requiredLevel;
		
		// Reset runtime state
		this.progress = 0;
	}
	
	/**
	 * ready is raised only on the change into state 1 while stageCount is 0. Nothing here clears
	 * it.
	 */
	public final void setState(int state)
	{
		if (this.state != 1 && state == 1)
		{
			if (this.stageCount == 0)
				this.ready = true;
		}
		this.state = state;
	}
}
