package game.menu;

import board.Tile;
import board.Unit;
import data.Stage;
import game.GameState;
import ralrarex.android.io.BitOps;
import ralrarex.android.ui.ColorUtil;
import ralrarex.android.ui.Sprite;

public final class CityPanel extends GameForm {
	private static final int[][] offsets;
	private boolean[][] cellEnabled;
	private int animFrame;
	private int mouseY;
	private int scrollX;
	private int scrollY;
	private int pickIndex;
	private int gold;
	private int stepCount;
	private int lastClickX;
	private int anchorX;
	private int anchorY;
	private int extraCols;
	private int extraRows;
	private boolean active;
	private int inputPhase;
	private int gestureState;
	private boolean dirty;
	public int mode;
	public Unit hoverGuest;
	public boolean dragging2;
	public Unit endMarker;
	public int cachedLevel;
	public int cachedStage;
	public int frameCount3;
	public long startTime;
	public int cachedRank;
	public int maxSize;
	private int cellSize;

	public final void openSelection(int c, int r){
		hoverGuest = null;
        endMarker = null;
        lastClickX=0;
		anchorX = gameState.config.values[4];
        anchorY = gameState.config.values[5];
        setMode(5);
        dragging2 = false;
        active = true;
        extraCols = c;
        extraRows = r;
		display.show(this);
	}
	@Override
	public final boolean close(){
    	if(gameState.canvas != null){
    		gameState.canvas.release();
        }
    	// Both fields are nulled so a later buildBackground creates fresh ones.
    	gameState.canvas = null;
    	if(gameState.surface != null){
    		gameState.surface.recycle();
        }
    	gameState.surface = null;
    	app.countPending();
    	return true;
	}
	public final boolean prepareItem(int j)
    {
        Stage stage = gameState.stages[j];
        cellSize = j;
        pickIndex = -1;
        gold = -1;
        if(BitOps.hasBits(stage.flags, 256))
        {
        	setMode(2);
        } else
        {
        	setMode(1);
        }
        if(stage.kind == 64 || stage.kind == 63 || stage.kind == 102 || stage.kind == 101)
        {
            // Must run after setMode above, since offsets[mode] picks the label for the mode just
            // chosen.
            nearestFreeCell(GameState.labelTexts[12], GameState.labelTexts[offsets[mode][1]]);
        }
        int size[] = new int[2];
        size[0] = gameState.grid.getWidth();
        size[1] = gameState.grid.getHeight();
        // Indexed [width][height], so the inner index k is passed to canPlaceBuilding before the
        // outer index l.
        cellEnabled = new boolean[size[0]][size[1]];
        for(int l = 0; l < cellEnabled.length; l++)
        {
            for(int k = 0; k < cellEnabled[l].length; k++)
            {
            	cellEnabled[l][k] = canPlaceBuilding(cellSize, k, l);
            }

        }

        animFrame = 0;
        mouseY = 0;
        hoverGuest = null;
        dragging2 = false;
        endMarker = null;
        dirty = false;
        return true;
    }
	public final void buildBackground()
    {
        if(gameState.surface != null)
        {
        	gameState.canvas.release();
        	gameState.surface.recycle();
        }
        gameState.surface = Sprite.create(Board.getScreenWidth(), 24);
        gameState.canvas = gameState.surface.getCanvas();
        cachedLevel = -1;
        cachedStage = -1;
        frameCount3 = -1;
        startTime = -1L;
        cachedRank = -1;
        ColorUtil g = gameState.canvas;
        g.setColor(ColorUtil.rgb(0, 0, 0));
        g.fillRect(0.0F, 0.0F, gameState.surface.getWidth(), gameState.surface.getHeight());
        int cell[] = gameState.board.layers[5].sample(0, 0);
        Sprite gdata = gameState.board.sprites[cell[1]];
        // The left 26-pixel cap is drawn once; the loop below starts at 26.
        g.drawSprite(gdata, 0.0F, 0.0F, 0, 0, 26, cell[5]);
        // repeat the middle section of the frame across the screen width
        int k;
        for(int i = 26; i < Board.getScreenWidth(); i += k)
        {
            // Clamping to at least 1 keeps the loop advancing; the upper bound stops the last
            // strip at the screen edge. With cell[4] = 60 and width 100, strips of 32 start at 26
            // and 58, then 10 at 90.
            k = GameState.clampRange((cell[4] - 2) - 26, 1, Board.getScreenWidth() - i);
            g.drawSprite(gdata, i, 0.0F, 26, 0, k, cell[5]);
        }

        // The right 2-pixel edge comes from the last 2 source columns, drawn over the final strip.
        g.drawSprite(gdata, Board.getScreenWidth() - 2, 0.0F, cell[4] - 2, 0, 2, cell[5]);
        resetDistances();
    }
	public final boolean enterPlacement()
    {
        setMode(3);
        pickIndex = -1;
        gold = -1;
        int[] size = new int[2];
        size[0] = gameState.grid.getWidth();
        size[1] = gameState.grid.getHeight();
        cellEnabled = new boolean[size[0]][size[1]];
        for(int j = 0; j < cellEnabled.length; j++)
        {
            for(int i = 0; i < cellEnabled[j].length; i++)
            {
            	Tile tile = gameState.grid.cells[j][i];
                Stage city = tile.getStage();
                if(tile.getOverlay() != null)
                {
                    city = tile.getOverlay().getType();
                }
                cellEnabled[j][i] = false;
                // isOpen takes the inner index first, while cells is indexed outer first.
                if(gameState.grid.isOpen(i, j))
                {
                    if(city != null) {
                    	cellEnabled[j][i] = BitOps.hasBits(city.flags, 16);
                    }
                    // When a cell has no stage, cellEnabled is still false here, so the
                    // short-circuit exits before city is dereferenced.
                    if(!cellEnabled[j][i] || city.layoutGrid.length <= 0) {
                    	continue;
                    }
                    cellEnabled[j][i] = gameState.meetsRequirements(city.layoutGrid);
                }
            }
        }

        hoverGuest = null;
        dragging2 = false;
        endMarker = null;
        mouseY = 0;
        dirty = false;
        return true;
    }
	public final int getProgress()
    {
        // A maxSize of 0 throws ArithmeticException. Width 480 with maxSize 960 gives 50.
        return (Board.getScreenWidth() - 0) * 100 / maxSize;
    }
	public final int offsetX() { return 0 - scrollX; }
    /**
     * 24 matches the height of the strip built in buildBackground.
     */
    public final int offsetY() { return 24 - scrollY; }
	@Override
	public final String toString()
    {
        return "GameForm:" + mode + "," + inputPhase + "," + gestureState;
    }
}
