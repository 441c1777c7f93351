package data;

import game.GameState;
import ralrarex.android.io.StringUtils;

public final class Notice extends Entity
{
	public String text;
	public int priority;
	public int[][] lines;
	public String tooltip;
	public int[][] icons;
	public int[][] frames;
	public int[][] rects;
	public int handled;
	public boolean visible;
	
	/**
	 * Eight tab-separated fields are read by position. icons and rects use MapData, while lines
	 * and frames use GameState.parseGrid.
	 */
	public Notice(int id, String data)
	{
		this.index = id;
		
		String[] fields = StringUtils.split(data, "\t", true);
		
		this.text = fields[0];
        this.priority = Integer.parseInt(fields[1]);
        this.lines = GameState.parseGrid(fields[2]);
        this.icons = MapData.getInputStream(fields[3]);
        this.frames = GameState.parseGrid(fields[4]);
        this.tooltip = fields[5];
        this.rects = MapData.getInputStream(fields[6]);
        this.flags = Integer.parseInt(fields[7]);
	}
	
	public final void setHandled(int state)
	{
		GameState gameData = GameState.getInstance();
        // A message is posted only on the change from 0 to 1 and only while gameData.gameData is
        // non-null. It starts with the first player id and a tab. handled is updated either way.
        if (this.handled == 0 && state == 1 && gameData.gameData != null)
        	gameData.startEvent(this.icons, gameData.gameData.strings[0] + "\t" + this.text, null, 0);
        
        this.handled = state;
	}
}
