package game.menu;

import board.Tile;
import board.TileMap;
import board.Unit;
import data.ItemData;
import data.Stage;
import game.GameState;
import java.util.Vector;
import ralrarex.android.data.FileCache;
import ralrarex.android.e.math.Vector3;
import ralrarex.android.gesture.GestureEvent;
import ralrarex.android.geometry.GeometryUtil;
import ralrarex.android.io.BitOps;
import ralrarex.android.io.ObjectList;
import ralrarex.android.ui.ColorUtil;
import ralrarex.android.ui.ImageArchive;

public final class CityPanel extends GameForm {
	////////////////////////////////////////////////////////////////////////////////////////
	// 常量 
	////////////////////////////////////////////////////////////////////////////////////////	
	private static final int
		MAP_Y = 24;
		
	private static final int[][] 
		modeTable;
		
	private static final int MIN_TOUCH_MARGIN = 4;
	
	/** 高分辨率的判断宽度, 也是缩放比率的上限 */
	private static final int 
		HIGH_RESOLUTION 					= 240;	
	
	private static int 
		canvasWidth, 
		canvasHeight;		
	
	////////////////////////////////////////////////////////////////////////////////////////
	// 视野移动控制相关的变量 
	////////////////////////////////////////////////////////////////////////////////////////		
	private int cellSize, cursorX, mouseY, pickIndex, gold;
	/**
	 * 按下时设为true, 拖动时移动视野.
	 */
	private boolean dragging;    
	/** 
	 * 按下点位于目标地图块上时为true, 拖动时移动目标坐标
	 */
	private boolean moveEnabled; 

	/** 
	 * 视野的缩放比率, 100为原来大小
	 */
	public int maxSize;
	private int scrollX, scrollY, dragStartX, dragStartY;    

	private int inputPhase, gestureState;
	
	
	private Tile anchorTile;	
	private MenuScreen cursor;	 
	private MenuScreen defaultCommand;
	private Vector3
		dragOffset = new Vector3(), 
		drift = new Vector3();

	/** 
	 * 当前选中的单位
	 **/
	public Unit hoverGuest;
	

	private int hoverIndex;
	public int cachedRank;
	private int cooldown, pressX, modeTicks;
	private int anchorX, anchorY;
	public int frameCount3;
	public int mode;
	/** 为true时正在追踪hoverGuest */ 
	public boolean dragging2; 
	public Unit endMarker;
	/** 按下准备拖动视野时的位置 */
	private int mouseX, mouseY2;
	private int[] lastTileCoords = new int[2];
    private boolean dirty;
    private int animTick;
    private boolean saved;
    private boolean dragged;
    private int introTicks;
    public long startTime;
	private int[] scoreTable;
	private int flashFrame;
    private Vector messages;
    /** 最近几次的拖动量 */
    private ObjectList textCache = new ObjectList();

	/**
	 * 取得当前坐标所在的地图块的编号
	 */
	private int[] getLastTileCoords() {
		int[] bases = nearestFreeCell(
			gameState.gameData.values[4], 
			gameState.gameData.values[5]);
		lastTileCoords[0] = bases[0];
		lastTileCoords[1] = bases[1];
		return lastTileCoords;
	}	

	/**
	 * 从起点到当前地图块之间, 沿跨度较大的方向取一条直线上有内容的地图块
	 */
	private Vector findReachableCells() {
		int[] xy = getLastTileCoords();
		Vector v = new Vector();
		if(pickIndex != -1) {		
			int lx = GameState.minOf(pickIndex, xy[0]);
			int ty = GameState.minOf(gold, xy[1]);
			int rx = GameState.maxOf(pickIndex, xy[0]);
			int by = GameState.maxOf(gold, xy[1]);
			int flag;
			// Only the longer axis is kept, so the result is a straight line through the start
			// cell. The third value records the chosen axis: 4 for horizontal, 0 for vertical.
			if((rx - lx) > (by - ty)) {
				// 横向: 只取起点所在的行
				ty = by = gold;
				flag = 4;
			} else {
				// 竖向: 只取起点所在的列
				lx = rx = pickIndex;
				flag = 0;
			}
			for(int y=ty; y<=by; y++) {
				for(int x=lx; x<=rx; x++) {
					// Cells off the board and cells with no occupant are skipped, so the list can
					// be empty.
					if(x < 0 || x >= gameState.board.getWidth()
						|| y < 0 || y >= gameState.board.getHeight())
						continue;
					Tile o = gameState.board.tiles[y][x];
					if(o.getOccupant()== null)
						continue;
					v.addElement(new int[]{o.col, o.row, flag});
				}
			}
		}
		return v;	
	}		
	
	private void clearTargetFlag() {
		// Nothing is cleared in mode 3 or while no stage is selected.
		if(mode == 3 || cellSize == -1) return;

		if(gameState.stages[cellSize].dirty)
			gameState.stages[cellSize].dirty = false;
	}	

	private boolean spawnPathMarker() {
		if(scoreTable == null)
			scoreTable = new int[gameState.items.length];
		int total = 0;
		for(int u=0; u<scoreTable.length; u++) {
			scoreTable[u] = 0;
			ItemData it = gameState.items[u];
			if(!it.isSpecialActive()
				|| it.stage == 0 
				|| it.timeLeft == 0
				|| it.isSpecial()) continue;
			boolean escorting = false;		
			for(int i = 0;i<gameState.activeSlots.length;i++) {
				if(gameState.activeSlots[i] == u) {
					escorting = true;
					break;
				}
			}
			// The weight is the remaining time. If the item sits in an active slot, the weight is
			// halved, with a floor of 1. For example, 7 becomes 3 and 1 stays 1.
			scoreTable[u] = it.timeLeft;
			if(escorting)
				scoreTable[u] = GameState.maxInt(scoreTable[u]/2, 1);
			total+= scoreTable[u];
		}
		// 按权重随机选择
		int n = GameState.randomBelow(total);
		// Walks the running sum until it passes the random draw, so each item's chance is
		// proportional to its weight. An item with weight 0 is never picked.
		for(int i=0, total2 = 0; i<scoreTable.length; i++) {
			total2+= scoreTable[i];
			if(n < total2){
				n = i;
				break;
			}
		}
		
		ItemData it = gameState.items[n];
		Unit o = new Unit(1, it.index);
		int[][][] cityCenters = gameState.board.allPorts;
		int r = GameState.randomBelow(cityCenters.length);
		int s = GameState.randomBelow(cityCenters[r].length);
		// 目的地取与出发地不同的一组
		int e = 
			(r+1 + GameState.randomBelow(cityCenters.length-1)) 
			% cityCenters.length;
		int ei = GameState.randomBelow(cityCenters[e].length);
		int x = cityCenters[r][s][0];
		int y = cityCenters[r][s][1];
		// Offset ranges from -5 to 4. It is applied only on an axis whose TileMap.offsets entry is
		// 0. An entry of 1 or -1 zeroes it.
		int offset = GameState.randomBelow(10) - 5;
		int[] xy = gameState.findSpawnPoint(
			x, y, 
			(TileMap.offsets[r][0] + 1) % 2 * offset,
			(TileMap.offsets[r][1] + 1) % 2 * offset);
		o.x = xy[0];
		o.y = xy[1];
		o.stateFlag = 0;
		o.setMode(0);
		// 搭载货物
		for(int i=0; i< o.itemSlots.length; i++) {
			Stage obj = gameState.stages[ItemData.rowCounts[i]];
			if(obj.hasFlag(524288))
				o.itemSlots[i] = -1;
			// Slots whose stage is not 2 wide are emptied with a 50% chance.
			if(obj.width != 2
				&& GameState.randomBelow(2) == 0)
				o.itemSlots[i] = -1;
		}
		// Between 72000 and 75599.
		o.timeLeft = 20 * 3600 + GameState.randomBelow(60 * 60);
		// 出发城市与目的地之间的位置关系
		int od = cityCenters[e][ei][1] - cityCenters[r][s][1];
		// Start and destination rows differ by at most 1. A different row uses the next entry of
		// the destination group, wrapping at the end.
		if(-1 <= od && od <= 1){
			int ej = od == 0 ? ei : (ei + 1)%cityCenters[e].length;
			x = cityCenters[e][ej][0];
			y = cityCenters[e][ej][1];
			o.enqueueRaw(gameState.findSpawnPoint(
				x, y, 
				(TileMap.offsets[e][0] + 1) % 2 * offset,
				(TileMap.offsets[e][1] + 1) % 2 * offset));
		}else{
			// True when the start lies below the destination, meaning it has a larger y.
			boolean skip = 
				cityCenters[r][s][1] 
					> cityCenters[e][ei][1];
			x = cityCenters[e][ei][0];
			y = cityCenters[e][ei][1];
			xy = gameState.findSpawnPoint(
				x, y, 
				(TileMap.offsets[e][0] + 1) % 2 * offset,
				(TileMap.offsets[e][1] + 1) % 2 * offset);
			o.moveAlong(xy[0], xy[1], skip);
		}
		o.queueIdle();
		gameState.units.addElement(o);
		return true;
	}	
 
	private int getPanelHeight() {
		return Board.getScreenWidth() > HIGH_RESOLUTION ? 75 : 60;
	}

	private int getScaledViewHeight() {
		// For example, a screen 344 high at maxSize 200 gives (344-24)*100/200 = 160 map units.
		return (Board.getScreenHeight() - MAP_Y) * 100 / maxSize;
	}

	/**
	 * 取得当前坐标处距离最近的单位
	 */
	private Unit findUnitAt() {
		int x = gameState.gameData.values[4];
		int y = gameState.gameData.values[5];
		int min = Integer.MAX_VALUE;
		Unit min_o, o;
		min_o = null;
		for(int i=0; i<gameState.units.size(); i++) {
			o = (Unit)gameState.units.elementAt(i);
			// The hit box is 22x34 above the unit's feet. Among hits, the unit whose point 15
			// above its feet is nearest wins. On a tie, the earlier unit is kept.
			if(o.isGroundUnit()
				&& o.type == 1
				&& GeometryUtil.containsPoint(x, y, (int)o.x - 11, (int)(o.y - 34 - o.offsetY), 22, 34)) {
				int hx = (int)(o.x - x);
				int hy = (int)(o.y - 15 - y);
				if(hx * hx + hy * hy >= min)
					continue;
				min = hx * hx + hy * hy;
				min_o = o;
			}
		}

		return min_o;
	}

	private Tile getTargetCell() {
		int[] xy = getTargetTileCoords();
		return gameState.board.tiles[xy[1]][xy[0]];
	}

	private int[] getTargetTileCoords() {
		int[] xy;
		Vector v = findReachableCells();
		if(v.size() == 0) {
			xy = getLastTileCoords();
		} else {
			// Cells are listed from low to high index. When the start cell is last, the far end is
			// the first element. For example, with start x=5 and current x=2, cell 2 is taken.
			xy = (int[])v.lastElement();
			if(xy[0] == pickIndex && xy[1] == gold) {
				xy = (int[])v.firstElement();
			}
		}
		return xy;
	}

	@Override
	public final int adjustOffset(int x, int y) {
		return super.adjustOffset(x, y);
	}
	
	public final ImageArchive selectLayer(Stage stage) {
		return stage.depth < 100 ?  
				gameState.nearImage : gameState.cityImage;
	}

	public final void resetDistances() {
		dragStartX = dragStartY = Integer.MAX_VALUE;
	}
	public final void selectObject(Unit target) {
		hoverGuest = target;
		endMarker = target;
		anchorTile = null;
		pressX = 0;
		anchorX = gameState.gameData.values[4];
		anchorY = gameState.gameData.values[5];
		setMode(4);
		dragging2 = true;
	}
	
	public final void selectTile(Tile tile) {
		hoverGuest = null;
		endMarker = null;
		anchorTile = tile;
		pressX = 0;
		anchorX = gameState.gameData.values[4];
		anchorY = gameState.gameData.values[5];
		setMode(4);
		dragging2 = false;		
	}
	
	@Override
	public final void draw(ColorUtil g) {
		int canvasX = 0;
		int canvasY = MAP_Y;
		canvasWidth = Board.getScreenWidth() - canvasX;
		canvasHeight = Board.getScreenHeight() - canvasY;
		
		// inputPhase is 2 only while the world is drawn, and -1 afterwards.
		inputPhase = 2;
		gestureState = 0;

		// check size
		int newSize = GameState.clampRange(maxSize, getPanelHeight(), HIGH_RESOLUTION);
		if(newSize != maxSize)
			applyZoom(newSize);

    try {
		drawWorld(g);
    } catch(Exception ex) {
      throw ex;
    }
		inputPhase = -1;
	}
	
	/**
	 * 将命令加入队列
	 */
	public final void queueCommand(int[] args) {
		if(args == null)
			args = new int[0];
		// The command id 3 goes first, followed by the arguments. A null argument list is treated
		// as empty.
		int[] cmd = new int[args.length+1];
		cmd[0] = 3;
		if(args.length > 0)				
			System.arraycopy(args, 0, cmd, 1, args.length);
		messages.addElement(cmd);		
	}
	
	/**
	 * 触摸事件处理
	 */
	@Override
	public final boolean acceptsEvent(GestureEvent o) {
		// 检查是否为适用事件
		if(o.key.code != 17) return true;
		// 转换为地图坐标
		final int x = scrollX + o.x * 100 / maxSize;
		// Screen to map: scale by 100/maxSize after removing the MAP_Y strip. With maxSize 200, a
		// touch 100 px right of the edge lands 50 map units right of scrollX.
		final int y = scrollY + (o.y - MAP_Y) * 100 / maxSize; 
		
		final float dx = o.dx * 100 / maxSize,
			dy = o.dy * 100 / maxSize; 
		
		Unit it;
		switch(o.action){
		case 0:
			// A press empties the drag history. A release (case 5) acts as a tap only while it
			// stays empty, so any drag that follows cancels the tap.
			textCache.clear();
			dragOffset.set(0, 0, 0);
			dragging = true;
			moveEnabled = false;
			cooldown = 40;
			mouseX = o.x;
			mouseY2 = o.y;
			dirty = false;
			saved = true;
			introTicks = 0;
			
			if(mode == 0) {
				gameState.gameData.values[4] = x;
				gameState.gameData.values[5] = y;
				it = findUnitAt();

				if(it != null) {
					if(hoverGuest != it) {
						hoverGuest = it;
						hoverIndex = 6;
						dragging2 = false;												
						Board.createEvent(2, 0, 0, -1, null).payload = hoverGuest;
					}
				} else {
					// 点击到空地时取消所选单位
					if(hoverGuest != null) {				
						int[] bases = getLastTileCoords();
						if(gameState.board.isValidTile(bases[0], bases[1])){							
							Tile tile = gameState.board.tiles[bases[1]][bases[0]];
							// An existing selection is dropped when the tap hits a tile with bit
							// 32 set or once hoverIndex has run out.
							if(tile.hasFlag(32))
								hoverGuest = null;
						}
						if(hoverIndex <= 0)
							hoverGuest = null;
					}
				}
			} else if(mode == 1 || mode == 2 
				|| mode == 3) {
				// 按下点是否在目标地图块上
				moveEnabled = false;		
				int[] target = nearestFreeCell(x, y);
				int dstX = target[0];
				int dstY = target[1];
				int[] source = getTargetTileCoords();
				if(dstX == source[0] && dstY == source[1] 
					|| isRouteClear(
							source[0], source[1], x, y)) {
					moveEnabled = true;
					dragging = false;	
					if(mode == 2 && pickIndex == -1){
						// The placeholder entry makes the matching release skip tap handling,
						// because case 5 stops when textCache is not empty.
						textCache.add(new int[2]);
						host.markHandled(1048576);
					}			
				}
			} else if(mode == 6){
				// 按下点是否在当前地图块上
				moveEnabled = false;		
				int[] target = nearestFreeCell(x, y);
				int dstX = target[0];
				int dstY = target[1];
				int[] source = getLastTileCoords();
				if(dstX == source[0] && dstY == source[1] 
					|| isRouteClear(
						source[0], source[1], x, y)){
					moveEnabled = true;
					dragging = false;
				}
			}
			break;
		case 1:
			if(textCache.size() > 0 && dragging) {
				int[] n = (int[])textCache.first();
				dragOffset.set(
					(int)dx - n[0], 
					0, 
					(int)dy - n[1]);
				drift.set(0,0,0);
			}
			break;
		case 5: {
				if(textCache.size() != 0) break;
				if(mode == 0) {
					if(hoverGuest == null) {
						host.markHandled(1048576);
					}
					else if(dragging2 == false) {
						gameState.gameData.values[4] = (scrollX + getProgress()/2);
						gameState.gameData.values[5] = (scrollY + getScaledViewHeight()/2);
						selectObject(hoverGuest);
						// Bit 0x0400 of values[6] makes the tracking hint appear only once.
						if(!BitOps.hasBits(gameState.gameData.values[6],
							0x0400)) {
							queueCommand(MenuScreen.createPanel(
								"开始追踪人物。<br>再次点击人物可查看详情。",
								""));
							gameState.gameData.values[6] |= 0x0400;
						}
						
					} else {
						int mx = scrollX + (o.x * 100 / maxSize);
						int my = scrollY + ((o.y - MAP_Y) * 100 / maxSize);
						it = hoverGuest;
						if(it.isGroundUnit() 
							&& GeometryUtil.containsPoint(mx, my, (int)it.x - 13,(int)(it.y - 38 - it.offsetY), 26,38))
							host.markHandled(1048576);
					}
				} 
				if(moveEnabled) {
					host.markHandled(1048576);
					if(mode == 1){
						int[] xy = getLastTileCoords();
						Board.createEvent(3, 0, 0, -1, null).payload = new int[] {
							xy[0], xy[1], 
							cellSize};
					}					
				} else if(mode == 1 || mode == 2 
					|| mode == 3 || mode == 6) {
					int[] xy = nearestFreeCell(
						scrollX + (o.x * 100 / maxSize), 
						scrollY + ((o.y - MAP_Y) * 100 / maxSize) );
				
					// 将当前坐标设为视野中央
					gameState.gameData.values[4] = (scrollX + getProgress()/2);
					gameState.gameData.values[5] = (scrollY + getScaledViewHeight()/2);
					Tile tile = gameState.board.tiles[xy[1]][xy[0]];
					hoverGuest = null;
					endMarker = null;
					anchorTile = tile;
					pressX = 0;
					anchorX = gameState.gameData.values[4];
					anchorY = gameState.gameData.values[5];
					dragging2 = false;					
					dirty = true;
				}				
			}
			break;
		case 8:
			// 按下后移动距离过小时不处理
			if(saved 
				&& Math.abs(mouseX - o.x) < MIN_TOUCH_MARGIN
				&& Math.abs(mouseY2 - o.y) < MIN_TOUCH_MARGIN) {
				break;
			}
			saved = false;	
			if(dragging) {
				// 625 is 25 squared, so dragged is set once a single step exceeds 25 map units.
				if(dx * dx + dy * dy > 625) {
					dragged = true;
				}
				cooldown = 0;
				if(mode == 1 || mode == 2 
					|| mode == 3
					|| mode == 6) {
					centerOn(gameState.gameData.values[4] - (int)dx, gameState.gameData.values[5] - (int)dy);
				} else {
					setViewPosition(scrollX - (int)dx, scrollY - (int)dy);
				}
				
			}
			if(moveEnabled){
				gameState.gameData.values[4] = x;
				gameState.gameData.values[5] = y;
			}

			if(mode == 1 || mode == 2 || mode == 3
				|| mode == 6)
				cooldown = 40;
			
			// 保存最近5次的拖动量
			int[] n;
			// Keeps at most the 5 latest deltas, newest at index 0. When full, the oldest array is
			// reused instead of allocating a new one.
			if(textCache.size() < 5) {
				n = new int[] { (int)dx, (int)dy };
			} else {
				n = (int[])textCache.last();
				n[0] = (int)dx;
				n[1] = (int)dy;
				textCache.removeAt(textCache.size()-1);
			}
			textCache.insert(n, 0);
			break;

		case 12:
			moveEnabled = false;
			animTick  = GameState.clampRange(
					animTick+o.delta, getPanelHeight(), HIGH_RESOLUTION);
			int scalar = animTick;
			// Zoom levels above 100 lose 40 but never drop below 100. For example, 120 gives 100
			// and 180 gives 140. The start value of 120 therefore shows 100.
			applyZoom(scalar > 100 ? GameState.maxInt(scalar - 40, 100) : scalar);
			dragging = false;
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public final void updateSize(int width, int height) {
		super.updateSize(width, height);
	}

	@Override
	public final boolean load() {
		super.load();
		// The previous city archive is released before it is replaced.
		if(gameState.cityImage != null)
			gameState.cityImage.release();
		gameState.cityImage = null;
		gameState.imageId 
			= GameState.tierOf(gameState.gameData.values[1]);

		gameState.cityImage = new ImageArchive(
			"img" + gameState.imageId + ".inf", null);

		gameState.cityImage.setData(FileCache.read(1, 8));
		maxSize = 100;
		animTick = 120;
		
	    buildBackground();
		defaultCommand = new MenuScreen(
			2, 5, 25);
		centerOn(gameState.gameData.values[4], gameState.gameData.values[5]);

		setMode(0);
		messages = new Vector();
		if(gameState.gameData.values[18] == 0) {
			layoutItems();
		}	

		flashFrame = Integer.MAX_VALUE;

		app.applySetting(
			gameState.config.values[19]);
		return true;
	}

	public final void setMode(int newMode) {
		// A mode with a null table entry skips the lookup. The mode state is reset in every case.
		int[] n = modeTable[newMode];
		if(n != null) {
			int x1 = n[0];
			int y1 = n[1];
			nearestFreeCell(
				GameState.labelTexts[x1], 
				GameState.labelTexts[y1]);
		}
		modeTicks = 0;
		dirty = false;
		cursor = null;
		mode = newMode;
	}
	
}
