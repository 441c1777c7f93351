package data;

import game.GameState;
import ralrarex.android.io.StringUtils;

public final class Badge extends Entity
{
	private String label;
	private int rarity;
	/** Frame of its trophy; won in this game. */
	public int iconIndex;
	public boolean obtained;
	public int eventId;
	public int[] condition;
	
	/**
	 * Record layout is label, rarity, flags, tab-separated in that order.
	 * Fields 3 and 4: the event that awards it and its condition (GameState.isMet).
	 */
	public Badge(int id, String data)
	{
		this.index = id;
		
		String[] fields = StringUtils.split(data, "\t", true);
		
		this.label = fields[0];
        this.rarity = Integer.parseInt(fields[1]);
        this.flags = Integer.parseInt(fields[2]);
        iconIndex = rarity;
        this.eventId = Integer.parseInt(fields[3]);
        this.condition = GameState.parseIntArray(fields[4]);
	}
}
