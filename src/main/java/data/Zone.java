package data;

import game.GameState;
import ralrarex.android.io.StringUtils;

public final class Zone extends Entity
{
	/**
	 * Rows have unequal lengths; the last holds a single entry.
	 */
	public static final int[][] defaultTiles = new int[][] {
        {0, 1},
        {2, 3},
        {4, 5},
        {6}
    };
	
	private String zoneCode;
	public String zoneName;
	private int[] tileIds;
	
	/**
	 * Reads three fields and leaves flags at 0.
	 */
	public Zone(int id, String data)
	{
		this.index = id;
		
		String[] fields = StringUtils.split(data, "\t", true);
		
		this.zoneCode = fields[0];
        this.zoneName = fields[1];
        this.tileIds = GameState.parseIntArray(fields[2]);
	}
}
