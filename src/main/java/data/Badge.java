package data;

import ralrarex.android.io.StringUtils;

public final class Badge extends Entity
{
	private String label;
	private int rarity;
	
	/**
	 * Record layout is label, rarity, flags, tab-separated in that order.
	 */
	public Badge(int id, String data)
	{
		this.index = id;
		
		String[] fields = StringUtils.split(data, "\t", true);
		
		this.label = fields[0];
        this.rarity = Integer.parseInt(fields[1]);
        this.flags = Integer.parseInt(fields[2]);
	}
}
