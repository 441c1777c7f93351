package game.menu;

import board.FormState;
import board.Tile;
import board.Tile2;
import board.TileMap;
import board.Unit;
import data.Crop;
import data.ItemData;
import data.Scoreboard;
import data.Stage;
import data.UnitData;
import game2.NameInputDialog;
import game.GameState;
import java.io.IOException;
import java.util.Vector;

import app.battle.EffectLayer;
import ralrarex.android.data.FileCache;
import ralrarex.android.e.math.Vector3;
import ralrarex.android.geometry.GeometryUtil;
import ralrarex.android.gesture.GestureConfig;
import ralrarex.android.gesture.GestureEvent;
import ralrarex.android.interpolation.Interpolation;
import ralrarex.android.io.BitOps;
import ralrarex.android.io.Localizer;
import ralrarex.android.io.ObjectList;
import ralrarex.android.io.StringUtils;
import ralrarex.android.ui.ColorUtil;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.Sprite;
import app.battle.MainScene;

/**
 * City map panel that spawns units toward homes through gates, checks building placement and
 * queues the visible part of the map for drawing.
 *
 * This form draws the city map through an offscreen view surface, then draws the build, pave and
 * demolish status bar and the touch controls.
 *
 * Map view panel that scrolls the city map with keys, screen-edge pointer scrolling or drag
 * inertia, and repaints its status bar and map overlay incrementally.
 */
public final class CityPanel extends GameForm {

    /**
     * Two indices into GameState.labelTexts per mode, read by setMode as the pair passed to
     * setTitles and by prepareItem for the second title. The seven rows match modes 0 to 6, so any
     * other mode number makes setMode throw ArrayIndexOutOfBoundsException.
     */
    private static final int[][] offsets = {
        {3,4},{0,2},{0,2},{0,2},{0,0},{0,0},{0,2}
    };

    /**
     * Per-cell flags for the current build or demolish mode, read as cellEnabled[row][col]:
     * prepareItem fills them with canPlaceBuilding results and enterPlacement with demolish
     * eligibility. The placement grid, the tap handlers of modes 1 to 3 and the bottom-bar text
     * all read it, so one of those two methods must run before those modes are used.
     */
    private boolean[][] cellEnabled;
    /**
     * Frame counter shared by the focus pan (mode 4 or focusing, which ends once it reaches 6) and
     * the mode 5 edge animation, which acts at frames 20, 23, 28 and 40.
     */
    private int animFrame;
    /**
     * pickIndex and gold hold the column and row of the start cell of a paving (mode 2) or
     * line-demolish (mode 3) operation. Both are -1 until that cell is picked, and while pickIndex
     * is -1 findReachableCells returns an empty list.
     */
    private int demolishIndex, pickIndex, gold, reserved;
    /**
     * Keeps the cursor and pointer marker visible: set to 40 by presses, moves and any cursor
     * movement, and counted down by one in each updateScroll call without movement.
     */
    private int cooldown;
    private Tile selectedTile;
    private int anchorX, anchorY;
    /**
     * Set by a kind-2 queued event or by openSelection, cleared when the mode 5 animation ends.
     * While true drawWorld turns overlays off, which hides facility icons, unit icons, the hover
     * marker, the pointer marker, drawOverlays and the message area.
     */
    private boolean active;
    private Crop ruleset;
    /**
     * animTick accumulates pinch amounts within getPanelHeight() to 240 and is turned into a zoom
     * in acceptsEvent; load starts it at 120.
     */
    private int animStep, animTick;
    /**
     * Set when a tap in a cursor mode lands away from the cursor; cleared on every press and by
     * setMode, prepareItem and enterPlacement. While true, edge scrolling in updateScroll and the
     * edge hint arrows in drawWorld are off.
     */
    private boolean dirty;
    private int menuCursor, menuSize;
    /**
     * True from a press until the pointer has moved at least MIN_TOUCH_MARGIN pixels on an axis;
     * move events before that are ignored.
     */
    private boolean saved;
    private int introTicks;
    /**
     * Per guest-type weights reused by spawnPathMarker; allocated on first use with one slot per
     * guestTypes entry.
     */
    private int[] scoreTable;
    /**
     * Current mode: 0 browse and select units, 1 place one item, 2 pave along a row or column, 3
     * demolish, 4 pan to a target, 5 move the map edge outward, 6 choose a room for a reservation.
     * Change it through setMode so titles and per-mode state are reset.
     */
    public int mode;
    /**
     * Unit the focus pan heads for; when null the pan heads for anchorTile instead.
     */
    public Unit endMarker;
    /**
     * Values last painted in the status bar: cachedLevel for ints[0], cachedStage for ints[1],
     * frameCount3 for the hour and startTime for the money in longs[0]. A value of -1 forces that
     * field to be repainted on the next drawStatusBar.
     */
    public int cachedLevel,  cachedStage,  frameCount3;
    public long startTime;

    private int scrollDelay = 0;
    private long lastUpdate = 0;
    private int lastFrame=0;

    /**
     * Reusable result of getLastTileCoords; every caller gets this same array, overwritten by the
     * next call.
     */
    private int[] lastTileCoords = new int[2];
    /**
     * Drag inertia per frame, using X and Z as the screen axes and leaving Y at 0; set on release
     * from the recent moves and shrunk in updateScroll.
     */
    private Vector3 dragOffset = new Vector3();
    /**
     * Fractional part of the inertia still to be applied; updateScroll moves the view only by its
     * integer part.
     */
    private Vector3 drift = new Vector3();

    /**
     * Scratch pair [minimum, maximum] used by applyZoom to clamp the zoom.
     */
    private int[] cellOffset = new int[2];

    /**
     * Looks up the shared GameState, Display and GameLoop instances; the objects constructed after
     * that are not stored anywhere in this class.
     */
    public CityPanel() {
        super(2);
        gameState = GameState.getInstance();
        input = Display.getInstance();
        display = GameLoop.getInstance();

        new MenuScreen();
        new MenuScreen();
        new RankForm();
        new FormState();
        new Unit();
        new TileMap();
        new Tile();
        new NameInputDialog();
    }


    /**
     * Creates a unit of type params[0], gives it a home and a gate to walk to, and adds it to
     * gameState.units. params[2] sets the group unless it is -1. params[3] == 1 spawns at
     * spawnPoints[1][0]. params[4] picks the entry tile, and when it is 1 it also sets flag
     * 0x4000. Returns null only when no target gate is found outside the params[3] == 1 path.
     */
    private Unit spawnUnit(int[] params, Tile avoidTile) {
        gameState.mapData.refresh();
        // Kind 9 objects act as gates: their scripts are entry tiles with a cost each in
        // targetValues, and exits lists the buildings a gate reaches, with spawnValues as the cost
        // of each exit.
        Tile2[] gates = gameState.mapData.getObjectsByKind(9);
        ItemData type = gameState.guestTypes[params[0]];
        Unit unit = new Unit(1, type.index);
        int col;
        int row;
        Tile2 target;
        // params[3] == 1 spawns at the first point of threatZones[1] and aims for the gate with a
        // script entry on exactly that point at the lowest targetValue; no home is assigned on
        // this path.
        if (params[3] == 1) {
            int[][][] points = gameState.mapData.threatZones;
            col = points[1][0][0];
            row = points[1][0][1];
            target = null;
            int bestCost = Integer.MAX_VALUE;
            for (int i = 0; i < gates.length; ++i) {
                Tile2 gate = gates[i];
                for (int j = 0; j < gate.scripts.length; ++j) {
                    if (gate.scripts[j].col == col && gate.scripts[j].row == row
                            && gate.targetValues[j] < bestCost) {
                        bestCost = gate.targetValues[j];
                        target = gate;
                    }
                }
            }
            // With no gate on that point the unit is placed at the first point of threatZones[0]
            // and started, and it is still added and returned; x and y are then set below from col
            // and row, which still hold the threatZones[1] point.
            if (target == null) {
                unit.placeAt(gameState.mapData.tiles[points[0][0][1]][points[0][0][0]]);
                unit.start();
            }
        } else {
            Tile2 home = null;
            Tile2[] buildings = gameState.mapData.getObjectsByKind(0);
            Tile2 fallback = null;
            int bestFree = -1;
            int bestAny = -1;
            // Only buildings listed as an exit of some gate with scripts are candidates; appeal is
            // the building's threshold for the guest type's preference.
            for (int i = 0; i < buildings.length; ++i) {
                Tile2 building = buildings[i];
                if (containsCell(gates, gameState.mapData.tiles[building.row][building.col])) {
                    int appeal = buildings[i].thresholds[type.preference];
                    // A building matching avoidTile gets Integer.MAX_VALUE and so wins both
                    // searches. Without avoidTile, a reserved building (orderIndex != -1) is
                    // skipped once its linkedUnit's groupId equals that reservation; with
                    // avoidTile every other reserved building is skipped.
                    if (avoidTile != null && avoidTile.col == building.col && avoidTile.row == building.row) {
                        appeal = Integer.MAX_VALUE;
                    } else if (avoidTile == null && building.orderIndex != -1 && building.linkedUnit != null
                            && building.linkedUnit.groupId == building.orderIndex
                            || avoidTile != null && building.orderIndex != -1
                            && (avoidTile.col != building.col || avoidTile.row != building.row)) {
                        continue;
                    }
                    // fallback is the most appealing candidate whether or not a unit is linked to
                    // it, home the most appealing unlinked one; the strict > keeps the earlier
                    // building on equal appeal.
                    if (appeal > bestAny) {
                        fallback = buildings[i];
                        bestAny = appeal;
                    }
                    if (appeal > bestFree && buildings[i].linkedUnit == null) {
                        home = buildings[i];
                        bestFree = appeal;
                    }
                }
            }
            // When every candidate is linked, the unit is routed toward the fallback building but
            // not linked to it, so targetTile and room stay unset and the existing linkedUnit
            // keeps the building.
            if (home == null) {
                home = fallback;
            }
            if (home != null && home.linkedUnit == null) {
                unit.targetTile = home;
                unit.room = home;
                home.linkedUnit = unit;
            }
            if (home != null) {
                // Pick the gate with the cheapest route to the chosen home
                target = null;
                int bestCost = Integer.MAX_VALUE;
                for (int i = 0; i < gates.length; ++i) {
                    Tile2 gate = gates[i];
                    if (gate.scripts.length != 0) {
                        int index = -1;
                        for (int j = 0; j < gate.exits.length; ++j) {
                            Tile tile = gate.exits[j];
                            if (tile.col == home.col && tile.row == home.row) {
                                index = j;
                                break;
                            }
                        }
                        if (index != -1) {
                            int minEntry = Integer.MAX_VALUE;
                            for (int j = 0; j < gate.targetValues.length; ++j) {
                                if (gate.targetValues[j] < minEntry) {
                                    minEntry = gate.targetValues[j];
                                }
                            }
                            // Route cost is the gate's cost to this exit plus its cheapest entry
                            // plus twice the gate tile's cost, e.g. 5 + 3 + 2 × 4 = 16; only a
                            // strictly lower cost replaces the current gate, and gates that do not
                            // reach the home are never chosen.
                            int cost = gate.spawnValues[index] + minEntry
                                    + gameState.tileCost(gate.col, gate.row) * 2;
                            if (cost < bestCost) {
                                bestCost = cost;
                                target = gate;
                            }
                        }
                    }
                }
            } else {
                // Without any home, a random gate that has scripts is chosen; with none, target
                // stays null and the method returns null without adding the unit.
                Vector candidates = new Vector<>();
                for (int i = 0; i < gates.length; ++i) {
                    if (gates[i].scripts.length > 0) {
                        candidates.addElement(gates[i]);
                    }
                }
                if (candidates.size() > 0) {
                    target = (Tile2) candidates.elementAt(GameState.randomBelow(candidates.size()));
                } else {
                    target = null;
                }
            }
            if (target == null) {
                return null;
            }
            // params[4] == 0 enters at the target gate's cheapest script tile; any other value
            // spawns at the second point of threatZones[1].
            if (params[4] == 0) {
                int bestCost = Integer.MAX_VALUE;
                Tile entry = null;
                for (int i = 0; i < target.targetValues.length; ++i) {
                    if (target.targetValues[i] < bestCost) {
                        bestCost = target.targetValues[i];
                        entry = target.scripts[i];
                    }
                }
                col = entry.col;
                row = entry.row;
            } else {
                col = gameState.mapData.threatZones[1][1][0];
                row = gameState.mapData.threatZones[1][1][1];
            }
            // While gameData.ints[18] is at most 1 and there is more than one group, the spawn
            // column is moved relative to the first gate: 3 columns left of it for three groups, 4
            // right of it for two, unchanged for more; the row comes from the first point of
            // threatZones[0]. layoutItems raises ints[18] on every call.
            if (gameState.gameData.ints[18] <= 1 && gameState.groups.size() > 1) {
                Tile2[] firstGates = gameState.mapData.getObjectsByKind(9);
                if (gameState.groups.size() == 3) {
                    col = firstGates[0].col - 3;
                }
                col = gameState.groups.size() == 2 ? firstGates[0].col + 4 : col;
                row = gameState.mapData.threatZones[0][0][1];
            }
        }
        // +30 and +15 move the position from the tile's corner to the middle of the 60 by 30 pixel
        // footprint that the drawing code steps by (30 across and 15 down per cell).
        unit.x = GameState.tileX(col, row) + 30;
        unit.y = GameState.tileY(col, row) + 15;
        unit.speed = 1;
        unit.flags |= 0x1000;
        if (params[2] != -1) {
            unit.groupId = params[2];
        }
        unit.setState(0);
        // schedule 0 adds one hour, so departTime centres on 86400 seconds and arriveTime on
        // 39600; schedule 1 and any other value centre them on 82800 and 36000.
        int shift = 0;
        if (type.schedule == 0) {
            shift = 1;
        } else if (type.schedule == 1) {
            shift = 0;
        }
        // Times in seconds of the day, jittered by up to half an hour
        unit.departTime = (shift + 23) * 60 * 60 + GameState.randomBelow(3600) - 1800;
        shift += 10;
        unit.arriveTime = shift * 60 * 60 + GameState.randomBelow(3600) - 1800;
        unit.scheduleTime = unit.arriveTime;
        // target is non-null here on every path except the params[3] == 1 case without a matching
        // gate; that unit gets no walk target and no 0x4000 flag.
        if (target != null) {
            if (params[4] == 1) {
                unit.flags |= 0x4000;
            }
            unit.setTarget(2, target.col, target.row);
        }
        gameState.units.addElement(unit);
        return unit;
    }

    /**
     * Checks whether facility type stageId fits with its anchor at (col,row). Each pathGrid cell
     * names a part type; the grid's last row and column sit on the anchor, and each part covers
     * endX rows by startY columns extending up and left from its own cell. Every covered cell must
     * be on the map, hold a stage, differ from stageId's own type, meet that occupant's layoutGrid
     * requirements and have a ground type in the part's allowedGround. A 2 by 2 pathGrid at
     * (10,10) puts parts on columns 9 and 10 of rows 9 and 10.
     */
    private boolean canPlaceBuilding(int stageId, int col, int row) {
        Tile[][] tiles = gameState.mapData.tiles;
        Stage mainRec = gameState.facilityTypes[stageId];
        for (int r = 0; r < mainRec.pathGrid.length; ++r) {
            for (int c = 0; c < mainRec.pathGrid[r].length; ++c) {
                int targetCol = col - (mainRec.pathGrid[r].length - 1) + c;
                int targetRow = row - (mainRec.pathGrid.length - 1) + r;
                Stage subsRec = gameState.facilityTypes[mainRec.pathGrid[r][c]];
                for (int rr = 0; rr < subsRec.endX; ++rr) {
                    for (int cc = 0; cc < subsRec.startY; ++cc) {
                        int checkCol = targetCol - cc;
                        int checkRow = targetRow - rr;

                        if (!gameState.mapData.isValidTile(checkCol, checkRow)) {
                            return false;
                        }
                        Tile cell = tiles[checkRow][checkCol];
                        Stage occupant = cell.getStage();
                        if (occupant == null) {
                            return false;
                        }
                        int occupantStage = occupant.index;

                        // A cell already holding the same type refuses the placement, so one
                        // facility cannot be built onto another of its kind.
                        if (occupantStage == mainRec.index) {
                            return false;
                        }

                        if (occupant.layoutGrid.length > 0 && !gameState.meetsRequirements(occupant.layoutGrid)) {
                            return false;
                        }
                        int cursorType = occupantStage;

                        // Occupants flagged 262144 are judged by the kind saved first in the
                        // tile's history, which mode 1 and 2 placements record before building
                        // over a tile, or by 4 when that history is empty.
                        if (occupant.hasFlag(262144)) {
                            cursorType = cell.history.size() > 0
                                    ? ((short[]) cell.history.firstElement())[0] : 4;
                        }
                        if (GameState.indexOf(subsRec.allowedGround,
                                cursorType) == -1) {
                            return false;
                        }
                    }
                }

            }
        }
        return true;
    }

    /**
     * Tests whether the map point (ex,ey), converted to view coordinates, lies inside a rectangle
     * spanned by the view positions of the middle x of cell (sx,sy) at checkWidth above the tile's
     * top and checkWidth below its 30-pixel-tall body. checkWidth is 2000 / maxSize, 20 map pixels
     * at zoom 100 and 10 at zoom 200, so the margin stays 20 pixels on screen. acceptsEvent uses
     * it to let a press near the cursor tile grab the cursor.
     */
    private boolean isRouteClear(int sx, int sy, int ex, int ey) {
        int[] startPos = gameState.worldToView(ex, ey);
        int startX = startPos[0], startY = startPos[1];
        int checkWidth = 2000 / maxSize;
        int[] origin = gameState.cellToPixel(sx, sy);
        origin[0] += 30;
        int[] pos1 = gameState.worldToView(origin[0], origin[1] - checkWidth);
        int exOnMap = pos1[0], eyOnMap = pos1[1];

        int[] pos2 = gameState.worldToView(origin[0], checkWidth + (origin[1] + 30));
        int dx = pos2[0] - exOnMap, dy = pos2[1] - eyOnMap;
        return GeometryUtil.containsPoint(startX, startY, exOnMap, eyOnMap, dx, dy);
    }

    /**
     * True when the cell is listed as an exit of any gate that has at least one script; gates
     * without scripts are ignored. Used to require that a building connects to an entrance.
     */
    private static boolean containsCell(Tile2[] cellList, Tile cell) {
        for (int i = 0; i < cellList.length; ++i) {
            if (cellList[i].scripts.length == 0) {
                continue;
            }
            for (int j = 0; j < cellList[i].exits.length; ++j) {
                Tile current = cellList[i].exits[j];
                if (current.col == cell.col && current.row == cell.row) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Depths below 100 index the near sprite sheet directly; 100 and above index the seasonal city
     * sheet modulo 100, so depth 105 is city sprite 5.
     */
    private Sprite getBuildingImage(Stage rec) {
        return rec.depth < 100 ? gameState.nearImage.sprites[rec.depth]
                : gameState.cityImage.sprites[rec.depth % 100];
    }

    /**
     * Queues and draws the static tile layer, path tiles and building parts but no units, for
     * tiles overlapping the clip rectangle at (rx,ry) of size rx0 by ry0. drawMapOverlay calls it
     * once per uncovered strip of the offscreen image, with areaWidth and areaHeight set to the
     * zoomed view size.
     */
    private void drawUnits(ColorUtil g, int rx, int ry, int rx0, int ry0) {

        // dx and dy turn map pixels into canvas pixels; the map starts 24 pixels down, below the
        // status bar.
        int dx = 0 - scrollX;
        int dy = 24 - scrollY;

        Tile[][] cellData2 = gameState.mapData.tiles;

        gameState.clearActions();
        boolean isNight = GameState.isNightHour(gameState.currentTicks());

        // Visible tile range, clamped to the map
        int startCol = GameState.maxInt(gameState.screenToTile(scrollX, scrollY)[0], 0);
        int endCol = GameState.minInt(gameState.screenToTile(areaWidth + scrollX, areaHeight + scrollY)[0] + 1,
                gameState.mapData.getWidth() - 1);
        // Tiles are diamonds, so the lowest visible column comes from the top-left corner and the
        // highest from the bottom-right, while rows come from the top-right and bottom-left
        // corners; the upper ends get one extra and every bound is clamped to the map.
        int startRow = GameState.maxInt(gameState.screenToTile(areaWidth + scrollX, scrollY)[1], 0);
        int endRow = GameState.minInt(gameState.screenToTile(scrollX, areaHeight + scrollY)[1] + 1,
                gameState.mapData.getHeight() - 1);

        for (int i = startRow; i <= endRow; i++) {
            for (int j = startCol; j <= endCol; j++) {

                Tile cell = cellData2[i][j];
                Stage stage = cell.getStage();
                if (stage == null) {
                    continue;
                }
                // On a tile covered by a multi-cell object only the anchor cell is drawn, with the
                // object's type; every other covered cell is skipped so the building is queued
                // once.
                Tile2 tileInfo = cell.owner();
                if (tileInfo != null) {
                    if (j == tileInfo.col && i == tileInfo.row) {
                        stage = tileInfo.getType();
                    } else {
                        stage = null;
                    }
                }
                if (stage == null) {
                    continue;
                }
                if (tileInfo != null && stage.pathGrid.length * stage.pathGrid[0].length > 1
                        && !(j == tileInfo.col && i == tileInfo.row)) {
                    continue;
                }
                // isLightOn is the shading switch: at night it is true for tiles without flag
                // 0x200 and forced true for width-0 buildings that are active or empty. It tints
                // the canvas with half green and is passed with each queued entry; the tint is
                // restored after the tile.
                boolean isLightOn = false;
                if (isNight) {
                    isLightOn = !cell.hasFlag(0x200);

                    if (stage.width == 0 && (tileInfo.active || tileInfo.units.size() == 0)) {
                        isLightOn = true;
                    }
                }

                if (isLightOn) {
                    g.setTint(0, 0x80, 0);
                }

                // Path tiles draw facility type 0's sprite with the frame from pathFrame, once per
                // cell of the stage's endX by startY footprint.
                if (cell.isPath()) {
                    Stage rec = gameState.facilityTypes[0];
                    int direction = cell.pathFrame();

                    for (int r = 0; r < stage.endX; ++r) {
                        for (int c = 0; c < stage.startY; ++c) {
                            Tile subCell = gameState.mapData.tiles[i - (stage.endX - 1) + r][j - (stage.startY - 1) + c];
                            int tileDX = subCell.px + dx, tileDY = subCell.py + dy;
                            int[] coords = gameState.bounds(gameState.nearImage.sprites[rec.depth], tileDX, tileDY);
                            if (GeometryUtil.rectsOverlap(rx, ry, rx0, ry0, coords[0], coords[1], coords[2], coords[3])) {

                                // The key packs type, row and column as index × 10000 + row × 100
                                // + col, so type 3 at row 12, column 7 gives 31207; keys stay
                                // distinct only while rows and columns are below 100. The third
                                // value is the tile's bottom edge, tileDY + 15; other entries on
                                // the same tile add small offsets to it.
                                gameState.enqueue(2, rec.index * 10000 + i * 100 + j, tileDY + 15,
                                        rec.depth, direction, tileDX, tileDY, isLightOn);
                            }
                        }
                    }
                } else {
                    // Buildings queue each pathGrid part on its own cell, counting back from the
                    // anchor cell (i,j), which carries the grid's last row and column.
                    for (int r = 0; r < stage.pathGrid.length; ++r) {
                        for (int c = 0; c < stage.pathGrid[r].length; ++c) {
                            Stage rec = gameState.facilityTypes[stage.pathGrid[r][c]];
                            Sprite image = getBuildingImage(rec);
                            Tile subCell = gameState.mapData.tiles[i - (stage.pathGrid.length - 1) + r][j - (stage.pathGrid[r].length - 1) + c];
                            int tileDX = subCell.px + dx, tileDY = subCell.py + dy;
                            int[] coords = gameState.bounds(image, tileDX, tileDY);
                            if (GeometryUtil.rectsOverlap(rx, ry, rx0, ry0, coords[0], coords[1], coords[2], coords[3])) {
                                // Depth here also subtracts the record's waveDelay.
                                gameState.enqueue(2, rec.index * 10000 + i * 100 + j,
                                        tileDY + 15 - rec.waveDelay, rec.depth, cell.variant(), tileDX, tileDY, isLightOn);
                            }
                        }
                    }
                }
                if (isLightOn) {
                    g.setTint(0, 0xff, 0);
                }
            }
        }
        // Everything in the clip rectangle is queued first, then sorted and drawn in one go.
        gameState.sortActions();

        gameState.drawQueue(g, false, 65535);
    }

    // Size of the map area; replaced by the view size while the map is drawn offscreen.
    private static int areaWidth;
    private static int areaHeight;
    private int blinkPhase;
    private int lastX;
    private int lastY;
    private int pulsePhase;
    private int pressY;
    private int moveX;
    private int moveY;
    private int counter;
    private int offsetX;
    private int offsetY;
    // Marks how far the last draw got.
    private int gestureState;
    /**
     * offscreenSurface caches the tile layer drawn by drawUnits; drawMapOverlay shifts it and
     * redraws only the strips the last scroll uncovered. viewSurface is recomposed every frame
     * from that cache plus units and overlays, then stretched onto the screen.
     */
    private Image offscreenSurface;
    private ColorUtil offscreenCanvas;
    private Image viewSurface;
    private ColorUtil viewCanvas;
    /**
     * Frames since the last mode change; the edge hint arrows stay opaque for 20 frames and then
     * fade over 20 more.
     */
    public int hintTimer;
    public int tapX;
    public int tapY;
    public int tapCount;
    public int zoomStep;

    /**
     * Draws one frame in three stages: the 24-pixel status bar and the cached tile layer are
     * brought up to date and copied; units, building decorations, icons, the placement grid,
     * cursors and effects are queued or drawn at map scale into the view surface, which is then
     * stretched to the screen; finally the edge hints, the bottom information bar and the message
     * area are drawn in screen pixels. gestureState records each step reached.
     */
    private void drawWorld(ColorUtil g) {
        this.gestureState = 1;
        this.gestureState = 2;
        boolean night = this.gameState.isNight();
        boolean highlight = this.gameState.gameData.values[10] == 1;
        int baseX = 0 - this.scrollX;
        int baseY = 24 - this.scrollY;
        // Each unit gets an 80 by 85 pixel box around its feet tested against the zoomed view;
        // only units that pass are marked active, animated and given draw commands, and the later
        // loops draw and label only active units.
        for (int i = 0; i < this.gameState.units.size(); i++) {
            Unit unit = (Unit) this.gameState.units.elementAt(i);
            unit.active = false;
            int px = (int) unit.x + baseX - 40;
            int py = (int) unit.y + baseY - unit.posZ - 80;
            if (px + 80 >= 0 && 24 <= py + 85 && viewWidth() + 0 >= px && viewHeight() + 24 >= py) {
                unit.active = true;
                unit.animate();
                unit.prepareDraw(baseX, baseY);
            }
        }
        this.gameState.clearActions();
        // The cursor cell; outside is true when it lies beyond the map bounds, which hides the
        // cursor tile and switches the bottom-bar text.
        int[] cell = getLastTileCoords();
        boolean outside;
        if (this.gameState.mapData.isInBounds(cell[0], cell[1])) {
            outside = false;
        } else {
            outside = true;
        }
        boolean overlays;
        if (this.active) {
            overlays = false;
        } else {
            overlays = true;
        }
        this.gestureState = 3;
        // Both surfaces are sized for zoom 60, the smallest value getPanelHeight allows, so every
        // zoom fits: a 480-pixel-wide panel gives 480 × 100 / 60 + 1 = 801. They are rebuilt only
        // when the panel size changes, and resetDistances then makes drawMapOverlay redraw the
        // whole cache.
        int width = MainScene.mainPanel.getWidth() * 100 / 60 + 1;
        int height = MainScene.mainPanel.getHeight() * 100 / 60 + 1;
        if (this.viewSurface == null || this.viewSurface.getWidth() != width || this.viewSurface.getHeight() != height) {
            if (this.viewSurface != null) {
                this.viewCanvas.release();
                this.viewSurface.release();
                this.offscreenCanvas.release();
                this.offscreenSurface.release();
            }
            this.viewSurface = Image.create(width, height, false);
            this.viewCanvas = this.viewSurface.getGraphics();
            this.viewCanvas.setFillColor(0, 0, 0);
            this.viewCanvas.fillRect(0.0f, 0.0f, width, height);
            this.offscreenSurface = Image.create(width, height, false);
            this.offscreenCanvas = this.offscreenSurface.getGraphics();
            this.offscreenCanvas.setFillColor(0, 0, 0);
            this.offscreenCanvas.fillRect(0.0f, 0.0f, width, height);
            resetDistances();
        }
        if (this.mode == 0 || this.mode == 1 || this.mode == 3 || this.mode == 2 || this.mode == 4 || this.mode == 5 || this.mode == 6) {
            // While a touch on target 17 is in progress the target is spread over a 2000-pixel
            // square starting at -1000 in tap mode; otherwise it covers just the map area below
            // the bar. Mode 0 also registers target 4 over a strip from y -200 to 34.
            if (MainScene.mainPanel.hasTargetWithId(17)) {
                EffectLayer.spawnEffect(g, 17, -1000, -1000, 2000, 2000, 0, GestureConfig.createDefault().withTapMode());
            } else {
                EffectLayer.spawnEffect(g, 17, 0, 24, areaWidth, areaHeight, 0, GestureConfig.createDefault());
            }
            if (this.mode == 0) {
                EffectLayer.spawnEffect(g, 4, 0, -200, areaWidth, 234, 22, GestureConfig.createWithMode(32));
            }
            this.gestureState = 4;
            // The bar surface is rebuilt when the theme width no longer matches it.
            if (theme.getWidth() != this.gameState.surface.getWidth()) {
                buildBackground();
            }
            // Scrolling is applied before the bar and the tile cache are drawn, so the cache is
            // patched for the new scroll position.
            updateScroll();
            drawStatusBar();
            drawMapOverlay();
            this.gestureState = 5;
            // Only the top 24 rows of the bar surface are copied to the screen.
            g.drawImage(this.gameState.surface, 0.0f, 0.0f, 0, 0, this.gameState.surface.getWidth(), 24);
            // From here to the finally block areaWidth and areaHeight hold the zoomed view size in
            // map pixels, because all culling below is done in view-surface coordinates; the
            // finally block puts the screen size back.
            int savedWidth = areaWidth;
            int savedHeight = areaHeight;
            ColorUtil canvas = g;
            try {
                canvas = this.input.getCanvas(this.viewCanvas);
                areaWidth = viewWidth();
                areaHeight = viewHeight();
                // The cached tile layer is copied first; everything queued afterwards lands on top
                // of it.
                canvas.drawImage(this.offscreenSurface, 0.0f, 24.0f, 0, 24, areaWidth, areaHeight);
                int clipHeight = areaHeight;
                this.gestureState = 6;
                canvas.setClip(0.0f, 24.0f, areaWidth, clipHeight);
                Sprite.setViewport(0, 24, areaWidth, clipHeight);
                int ox = 0 - this.scrollX;
                int oy = 24 - this.scrollY;
                this.gameState.clearActions();
                Stage cursorBuilding;
                Tile cursorTile;
                // A cursor on any cell of a multi-cell object is moved to the object's anchor, so
                // cursorBuilding is the whole building's stage.
                if (!outside) {
                    Tile t = this.gameState.mapData.tiles[cell[1]][cell[0]];
                    if (t.owner() != null) {
                        Tile2 owner = t.owner();
                        t = this.gameState.mapData.tiles[owner.row][owner.col];
                    }
                    cursorBuilding = t.getStage();
                    cursorTile = t;
                } else {
                    cursorBuilding = null;
                    cursorTile = null;
                }
                Tile[][] tiles = this.gameState.mapData.tiles;
                this.gestureState = 7;
                this.gestureState = 8;
                int colMin = GameState.maxInt(this.gameState.screenToTile(this.scrollX, this.scrollY)[0], 0);
                int colMax = GameState.minInt(this.gameState.screenToTile(areaWidth + this.scrollX, areaHeight + this.scrollY)[0] + 1, this.gameState.mapData.getWidth() - 1);
                int rowMin = GameState.maxInt(this.gameState.screenToTile(areaWidth + this.scrollX, this.scrollY)[1], 0);
                int rowMax = GameState.minInt(this.gameState.screenToTile(this.scrollX, areaHeight + this.scrollY)[1] + 1, this.gameState.mapData.getHeight() - 1);
                for (int rowIndex = rowMin; rowIndex <= rowMax; rowIndex++) {
                    for (int colIndex = colMin; colIndex <= colMax; colIndex++) {
                        Tile tile = tiles[rowIndex][colIndex];
                        Stage stage = tile.getStage();
                        Tile2 owner = tile.owner();
                        int col = tile.col;
                        int row = tile.row;
                        // The tile loop runs again here to queue building sprites, decorations,
                        // worker animations and status icons on the view surface; a tile is
                        // handled when it is a single cell, its object's anchor, or its object
                        // answers drawsAllTiles.
                        if (owner == null || stage.pathGrid.length * stage.pathGrid[0].length <= 1
                                || col == owner.col && row == owner.row || owner.drawsAllTiles()) {
                            int tx = tile.px + ox;
                            int ty = tile.py + oy;
                            boolean dark = false;
                            boolean shaded;
                            // shaded matches isLightOn in drawUnits: tiles without flag 512 at
                            // night, plus width-0 buildings that are active or empty; by day
                            // nothing is shaded.
                            if (night) {
                                dark = !tile.hasFlag(512);
                                if (stage != null && stage.width == 0 && (owner.active || owner.units.size() == 0)) {
                                    shaded = true;
                                } else {
                                    shaded = dark;
                                }
                            } else {
                                shaded = dark;
                            }
                            if (tile.isPath()) {
                                Stage ground = this.gameState.facilityTypes[0];
                                int frame = tile.pathFrame();
                                int[] bounds = this.gameState.bounds(this.gameState.nearImage.sprites[ground.depth], tx, ty);
                                if (GeometryUtil.rectsOverlap(0, 24, areaWidth, areaHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
                                    this.gameState.enqueue(2, ground.index * 10000 + row * 100 + col, ty + 15, ground.depth, frame, tx,
                                            ty, shaded);
                                }
                            } else if (stage != null) {
                                for (int pi = 0; pi < stage.pathGrid.length; pi++) {
                                    for (int pj = 0; pj < stage.pathGrid[pi].length; pj++) {
                                        int partId = stage.pathGrid[pi][pj];
                                        Stage part = this.gameState.facilityTypes[partId];
                                        Sprite img = getBuildingImage(part);
                                        // partTile is counted back from the anchor, with the
                                        // grid's last row and column on (row, col).
                                        Tile partTile = this.gameState.mapData.tiles[row - (stage.pathGrid.length - 1) + pi][col
                                                - (stage.pathGrid[pi].length - 1) + pj];
                                        int px = partTile.px + ox;
                                        int py = partTile.py + oy;
                                        int[] range = this.gameState.bounds(img, px, py);
                                        boolean visible;
                                        // bounds gives x, y, width and height; visible means that
                                        // box overlaps the map area below the bar.
                                        if (range[0] + range[2] >= 0 && 24 <= range[1] + range[3] && areaWidth + 0 >= range[0]
                                                && areaHeight + 24 >= range[1]) {
                                            visible = true;
                                        } else {
                                            visible = false;
                                        }
                                        if (visible) {
                                            // Parts with flag 2 queue no main sprite; for the
                                            // others the overlap test ignores the bottom 15 pixels
                                            // of the sprite's box.
                                            if (!BitOps.hasBits(part.flags, 2)) {
                                                int bx = range[0];
                                                int by = range[1];
                                                int bw = range[2];
                                                int bh = range[3] - 15;
                                                if (bw + bx >= 0 && 24 <= bh + by && areaWidth + 0 >= bx && areaHeight + 24 >= by) {
                                                    this.gameState.enqueue(2, part.index * 10000 + row * 100 + col,
                                                            py + 15 - part.waveDelay, part.depth, tile.variant(), px, py, shaded);
                                                }
                                            }
                                            // Parts flagged 8192 add a second entry with first
                                            // argument 6 and a third value 16 higher.
                                            if (BitOps.hasBits(part.flags, 8192)) {
                                                this.gameState.enqueue(6, part.index * 10000 + row * 100 + col,
                                                        py + 15 - part.waveDelay + 16, part.depth, tile.variant(), px, py, shaded);
                                            }
                                        }
                                        // A reserved room (width 0 with orderIndex set) gets
                                        // sprite 86 with first argument 4, the same marker mode 6
                                        // draws at the cursor; this runs whether or not the part
                                        // is visible.
                                        if (part.width == 0 && owner.orderIndex != -1) {
                                            this.gameState.enqueue(4, row * 100 + col, py + 15 + 2, 86, 0, px + 30, py - 25, shaded);
                                        }
                                        if (visible) {
                                            // Width 10 parts carry a lamp, effect sprite 12, whose
                                            // frame starts at frameOffsets[0]. Indices 103 and 104
                                            // place it at another offset and add a sprite 41
                                            // frame, while 67/68 and 85/86 add sprite 41 at their
                                            // own offsets.
                                            if (part.width == 10) {
                                                Sprite lamp = this.gameState.effectSheet.sprites[12];
                                                if (part.index != 103 && part.index != 104) {
                                                    int[] lampRange = this.gameState.bounds(lamp, px + 28, py + 10);
                                                    if (GeometryUtil.rectsOverlap(0, 24, areaWidth, areaHeight, lampRange[0], lampRange[1],
                                                            lampRange[2], lampRange[3])) {
                                                        this.gameState.enqueue(3, row * 100 + col, py + 15 - part.waveDelay + 13,
                                                                12, part.frameOffsets[0], px + 28, py + 10, shaded);
                                                    }
                                                    if (visible) {
                                                        if (part.index == 67 || part.index == 68) {
                                                            this.gameState.enqueue(3, row * 100 + col,
                                                                    py + 15 - part.waveDelay + 1, 41, part.frameOffsets[0] + 0,
                                                                    px + 12 - 2, py - 3, shaded);
                                                        }
                                                        if (part.index == 85 || part.index == 86) {
                                                            this.gameState.enqueue(3, row * 100 + col,
                                                                    py + 15 - part.waveDelay + 1, 41, part.frameOffsets[0] + 2,
                                                                    px + 6, py - 5, shaded);
                                                        }
                                                    }
                                                } else {
                                                    int lx = px + 2;
                                                    int ly = py + 11;
                                                    int[] lampRange = this.gameState.bounds(lamp, lx, ly);
                                                    if (GeometryUtil.rectsOverlap(0, 24, areaWidth, areaHeight, lampRange[0], lampRange[1],
                                                            lampRange[2], lampRange[3])) {
                                                        this.gameState.enqueue(3, row * 100 + col, py + 15 - part.waveDelay + 13,
                                                                12, part.frameOffsets[0] + 2, lx, ly, shaded);
                                                    }
                                                    if (visible) {
                                                        this.gameState.enqueue(3, row * 100 + col, py + 15 - part.waveDelay + 1,
                                                                41, part.frameOffsets[0] + 4, lx + 28, ly - 14, shaded);
                                                    }
                                                }
                                            }
                                            // Width 3 parts show sprite 13 while some unit in
                                            // state 7 has this object as its homeTile; the loop
                                            // leaves found null when none does.
                                            if (part.width == 3) {
                                                Unit found = null;
                                                for (int i = 0; i < this.gameState.units.size(); i++) {
                                                    found = (Unit) this.gameState.units.elementAt(i);
                                                    if (found.state == 7 && found.homeTile == tile.owner()) {
                                                        break;
                                                    }
                                                    found = null;
                                                }
                                                if (found != null) {
                                                    int fx = px + 30 - 3;
                                                    int fy = py + 15 - 4;
                                                    Sprite flag = this.gameState.effectSheet.sprites[13];
                                                    int[] flagRange = this.gameState.bounds(flag, fx, fy);
                                                    if (GeometryUtil.rectsOverlap(0, 24, areaWidth, areaHeight, flagRange[0], flagRange[1],
                                                            flagRange[2], flagRange[3])) {
                                                        this.gameState.enqueue(3, row * 100 + col, fy + 15 - part.waveDelay, 13, 0,
                                                                fx, fy, shaded);
                                                    }
                                                }
                                            }
                                            if (part.width == 0) {
                                                // An inactive index-28 room shows sprite 17 above
                                                // the part.
                                                if (part.index == 28 && !owner.active) {
                                                    int ly = py + 5;
                                                    this.gameState.enqueue(3, row * 100 + col, ly + 10 + 1, 17, 0, px + 30, ly,
                                                            shaded);
                                                }
                                                // Only the anchor cell draws the room's status: idle
                                                // becomes false when any unit in the room has flag
                                                // 128, waiting becomes true when any has flag 64.
                                                if (owner.col == col && owner.row == row) {
                                                    boolean idle = true;
                                                    boolean waiting = false;
                                                    for (int i = 0; i < owner.units.size(); i++) {
                                                        Unit visitor = (Unit) owner.units.elementAt(i);
                                                        if (BitOps.hasBits(visitor.flags, 128)) {
                                                            idle = false;
                                                        }
                                                        if (BitOps.hasBits(visitor.flags, 64)) {
                                                            waiting = true;
                                                        }
                                                    }
                                                    int bx = px + 30;
                                                    int by = py + 15 - 11;
                                                    if (part.index == 28) {
                                                        by -= 2;
                                                    }
                                                    if (!idle) {
                                                        int barY;
                                                        // When idleTicks is below Integer.MAX_VALUE, sprite
                                                        // 40 is drawn at frame idleTicks and rises up to 15
                                                        // pixels as the count grows, and the wait icon sits
                                                        // on top of it; otherwise the icon stays at the
                                                        // room's base height.
                                                        if (owner.idleTicks < Integer.MAX_VALUE) {
                                                            by -= 8;
                                                            int progress = owner.idleTicks;
                                                            int level = Interpolation.interpolateInt(by, by - 15,
                                                                    this.gameState.effectSheet.sprites[40].frameCount() - 10, progress, 50);
                                                            this.gameState.enqueue(3, row * 100 + col, py + 15 + 2, 40, progress, bx,
                                                                    level, shaded);
                                                            barY = level;
                                                        } else {
                                                            barY = by;
                                                        }
                                                        if (waiting) {
                                                            if (part.index == 2 || part.index == 45) {
                                                                this.gameState.enqueue(3, row * 100 + col, py + 15 + 0.5f, 44, 0,
                                                                        bx + 12, barY, shaded);
                                                            }
                                                            if (part.index == 28) {
                                                                int wx;
                                                                int wy;
                                                                if (owner.active) {
                                                                    wx = bx + 4;
                                                                    wy = barY + 2;
                                                                } else {
                                                                    wx = bx;
                                                                    wy = barY;
                                                                }
                                                                this.gameState.enqueue(3, row * 100 + col, py + 15 + 0.5f, 44, 1,
                                                                        wx - 6, wy - 1, shaded);
                                                            }
                                                        }
                                                    }
                                                }
                                                // Active rooms show a looping light whose frame
                                                // steps every 20 counts of owner.counter, e.g.
                                                // counter 130 with 4 frames gives 130 / 20 % 4 = 2.
                                                // Index 28 uses sprite 18 at a fixed offset, the
                                                // others sprite 14 at the part's first lightPos.
                                                if (owner.active) {
                                                    int ly;
                                                    int lx;
                                                    int spriteIndex;
                                                    if (part.index == 28) {
                                                        ly = py + 9;
                                                        lx = px + 31;
                                                        spriteIndex = 18;
                                                    } else {
                                                        lx = part.lightPos[0][0] + px - 2;
                                                        ly = part.lightPos[0][1] + py - 1;
                                                        spriteIndex = 14;
                                                    }
                                                    this.gameState.enqueue(3, row * 100 + col, py + 15 + 2, spriteIndex,
                                                            owner.counter / 20 % this.gameState.effectSheet.sprites[spriteIndex].frameCount(),
                                                            lx, ly, shaded);
                                                }
                                            }
                                            // Parts 38 and 40 read the object's first unit, and
                                            // Vector.firstElement throws NoSuchElementException on
                                            // an empty list, so these parts expect at least one
                                            // unit inside. That unit's actionFrame from 5 to 29
                                            // adds sprite 19.
                                            if (part.index == 38) {
                                                int sx = px + 42 + 10 - 30 - 4;
                                                int sy = py + 2 - 5 + 15 + 6;
                                                this.gameState.enqueue(3, row * 100 + col, sy + 5, 15, 2, sx, sy, shaded);
                                                Unit first = (Unit) tile.owner().units.firstElement();
                                                if (5 <= first.actionFrame && first.actionFrame <= 29) {
                                                    sx += 2;
                                                    this.gameState.enqueue(3, row * 100 + col, sy + 5 + 1, 19, 0, sx, sy - 16 + 1,
                                                            shaded);
                                                }
                                            }
                                            if (part.index == 40) {
                                                int sx = px + 33 + 10 - 3;
                                                int sy = py + 14 - 5 + 3;
                                                this.gameState.enqueue(3, row * 100 + col, sy + 11, 15, 3, sx, sy, shaded);
                                                this.gameState.enqueue(3, row * 100 + col, sy + 5, 15, 4, sx, sy, shaded);
                                                Unit first = (Unit) tile.owner().units.firstElement();
                                                if (5 <= first.actionFrame && first.actionFrame <= 29) {
                                                    this.gameState.enqueue(3, row * 100 + col, sy + 11 + 1, 19, 0, sx, sy - 9, shaded);
                                                }
                                                int dx = px + 20 - 6;
                                                int dy = py + 10 + 3;
                                                this.gameState.enqueue(3, row * 100 + col, dy, 15, 0, dx, dy, shaded);
                                            }
                                            // Parts 43, 44 and 60 ask findUnit for the worker on
                                            // this cell and animate from its state and stateTime.
                                            // For 43 with frameTime 3 and stateTime 19 the frame
                                            // is (19 - 10) / 3 = 3, wrapped by sprite 22's frame
                                            // count; outside the working window the idle sprite 21
                                            // is drawn at frame 0.
                                            if (part.index == 43) {
                                                Unit worker = this.gameState.findUnit(col, row, 1);
                                                this.gameState.enqueue(3, row * 100 + col, py + 15 + 3, 20, 0, px + 30 - 5, py + 15 - 5,
                                                        shaded);
                                                int wx = px + 20;
                                                int wy = py + 8;
                                                int frame;
                                                int spriteIndex;
                                                if (worker != null && worker.state == 7 && 10 <= worker.stateTime
                                                        && worker.stateTime < part.duration - 10) {
                                                    frame = (worker.stateTime - 10) / part.frameTime
                                                            % this.gameState.effectSheet.sprites[22].frameCount();
                                                    spriteIndex = 22;
                                                } else {
                                                    frame = 0;
                                                    spriteIndex = 21;
                                                }
                                                this.gameState.enqueue(3, row * 100 + col, py + 15 + 2, spriteIndex, frame, wx, wy,
                                                        shaded);
                                            }
                                            if (part.index == 44) {
                                                Unit worker = this.gameState.findUnit(col, row, 1);
                                                int wx = px + 24;
                                                int wy = py + 10;
                                                int frame;
                                                int spriteIndex;
                                                if (worker != null && worker.state == 7 && 5 <= worker.stateTime
                                                        && worker.stateTime < part.duration - 10) {
                                                    frame = (worker.stateTime - 5) / part.frameTime
                                                            % this.gameState.effectSheet.sprites[24].frameCount();
                                                    spriteIndex = 24;
                                                } else {
                                                    frame = 0;
                                                    spriteIndex = 23;
                                                }
                                                this.gameState.enqueue(3, row * 100 + col, py + 15 + 2, spriteIndex, frame, wx, wy,
                                                        shaded);
                                            }
                                            if (part.index == 60) {
                                                int wx = px + 39;
                                                int wy = py + 8;
                                                Unit worker = this.gameState.findUnit(col, row, 1);
                                                int spriteIndex;
                                                int frame;
                                                // Part 60 animates only while the worker is in state
                                                // 13 at stateTime 2, showing sprite 26 from
                                                // actionFrame 5 on.
                                                if (worker != null && worker.state == 13 && worker.stateTime == 2
                                                        && worker.actionFrame >= 5) {
                                                    spriteIndex = 26;
                                                    frame = worker.actionFrame - 5;
                                                } else {
                                                    spriteIndex = 25;
                                                    frame = 0;
                                                }
                                                this.gameState.enqueue(3, row * 100 + col, py + 15 + 8, spriteIndex, frame, wx, wy,
                                                        shaded);
                                            }
                                            if (part.index == 20) {
                                                this.gameState.enqueue(3, row * 100 + col, py + 15 + 10, 34, 0, px + 35, py + 15,
                                                        shaded);
                                            }
                                            if (part.index == 61) {
                                                this.gameState.enqueue(3, row * 100 + col, py + 15 + 5, 37, 0, px + 32, py + 9,
                                                        shaded);
                                            }
                                            if (part.index == 77) {
                                                int frame = 0;
                                                this.gameState.enqueue(3, row * 100 + col, py + 15 + 13, 33, 0, px + 34 + 7,
                                                        py + 17 - 4, shaded);
                                                this.gameState.enqueue(3, row * 100 + col, py + 15 + 5, 32, 0, px + 24 + 6,
                                                        py + 12 - 3, shaded);
                                                int wx = px + 16 + 6;
                                                int wy = py + 8 - 3;
                                                Unit worker = this.gameState.findUnit(col, row, 1);
                                                // The frame alternates 1 and 2 every two ticks of
                                                // stateTime - 5 up to 14, stays 2 until 17, is 3
                                                // until 24 and 0 afterwards; stateTime 12 gives time
                                                // 7 and frame 2.
                                                if (worker != null && worker.state == 7) {
                                                    frame = 0;
                                                    int time = worker.stateTime - 5;
                                                    if (time >= 0) {
                                                        if (time < 2) {
                                                            frame = 1;
                                                        } else if (time < 4) {
                                                            frame = 2;
                                                        } else if (time < 6) {
                                                            frame = 1;
                                                        } else if (time < 8) {
                                                            frame = 2;
                                                        } else if (time < 10) {
                                                            frame = 1;
                                                        } else if (time < 12) {
                                                            frame = 2;
                                                        } else if (time < 14) {
                                                            frame = 1;
                                                        } else if (time < 17) {
                                                            frame = 2;
                                                        } else if (time < 24) {
                                                            frame = 3;
                                                        }
                                                    }
                                                    // A second sprite 30 changes position and frame as
                                                    // stateTime passes 22, 45, 55 and 60; before 22 it
                                                    // is not drawn.
                                                    if (22 <= worker.stateTime && worker.stateTime < 45) {
                                                        this.gameState.enqueue(3, row * 100 + col, py + 15 + 6, 30, 1, wx + 7, wy - 2,
                                                                shaded);
                                                    }
                                                    if (45 <= worker.stateTime && worker.stateTime < 55) {
                                                        this.gameState.enqueue(3, row * 100 + col, py + 15 + 6, 30, 1, wx + 8, wy - 3,
                                                                shaded);
                                                    }
                                                    if (55 <= worker.stateTime && worker.stateTime < 60) {
                                                        this.gameState.enqueue(3, row * 100 + col, py + 15 + 6, 30, 0, wx + 8, wy - 3,
                                                                shaded);
                                                    }
                                                    if (60 <= worker.stateTime) {
                                                        this.gameState.enqueue(3, row * 100 + col, py + 15 + 6, 30, 0, wx + 7, wy - 2,
                                                                shaded);
                                                    }
                                                }
                                                this.gameState.enqueue(3, row * 100 + col, py + 15 + 2, 29, frame, wx, wy, shaded);
                                            }
                                            if (part.index == 78) {
                                                this.gameState.enqueue(3, row * 100 + col, py + 15 + 12, 35, 0, px + 40, py + 15,
                                                        shaded);
                                                int wx = px + 22;
                                                int wy = py + 6;
                                                Unit worker = this.gameState.findUnit(col, row, 1);
                                                int frame;
                                                if (worker != null && worker.state == 7) {
                                                    int time = worker.stateTime - 5;
                                                    // Part 78 alternates frames 0 and 1 every four ticks
                                                    // while 5 ≤ stateTime < duration - 60; stateTime 13
                                                    // gives (13 - 5) / 4 % 2 = 0.
                                                    if (5 <= worker.stateTime && worker.stateTime < part.duration - 60) {
                                                        frame = time / 4 % 2;
                                                    } else {
                                                        frame = 0;
                                                    }
                                                } else {
                                                    frame = 0;
                                                }
                                                this.gameState.enqueue(3, row * 100 + col, py + 15 + 2, 36, frame, wx, wy, shaded);
                                            }
                                            if (part.index == 79) {
                                                this.gameState.enqueue(3, row * 100 + col, py + 15 + 12, 31, 0, px + 24, py + 12,
                                                        shaded);
                                            }
                                            if (part.index == 83) {
                                                int bx = px + 12 + 4;
                                                int by = py + 6 - 2;
                                                this.gameState.enqueue(3, row * 100 + col, py + 15 + 2, 38, 0, bx, by, shaded);
                                                Unit worker = this.gameState.findUnit(col, row, 1);
                                                if (worker != null && worker.state == 15) {
                                                    int time = worker.stateTime - 5;
                                                    if (time >= 0) {
                                                        int cx = bx - 4;
                                                        int cy = by - 13;
                                                        // In state 15 the phase runs a 12-step loop that
                                                        // starts at 6: phases 0 to 6 move the sprite from
                                                        // (-16,-8) to (14,7) around (cx,cy), and 7 to 11
                                                        // bring it back, with the hop lifting only the upper
                                                        // sprite. At time 0 the phase is 6, the far end,
                                                        // with a hop of 3.
                                                        int phase = (time - 6 + 12) % 12;
                                                        int jx;
                                                        int jy;
                                                        if (phase <= 6) {
                                                            jx = cx + Interpolation.interpolateInt(-16, 14, 6, phase, 50);
                                                            jy = cy + Interpolation.interpolateInt(-8, 7, 6, phase, 50);
                                                        } else {
                                                            jx = cx + Interpolation.interpolateInt(14, -16, 6, phase - 6, 50);
                                                            jy = cy + Interpolation.interpolateInt(7, -8, 6, phase - 6, 50);
                                                        }
                                                        int step = (time - 6 + 12) % 12;
                                                        // Hop height for each step of the jump.
                                                        int[] hops = new int[] {3, 4, 3, 2, 0, 3, 3, 4, 3, 2, 0, 2};
                                                        int hop = hops[step];
                                                        this.gameState.enqueue(3, row * 100 + col, py + 15 + 20, 28, 0, jx, jy - hop,
                                                                shaded);
                                                        this.gameState.enqueue(3, row * 100 + col, py + 15 + 2, 28, 1, jx, jy, shaded);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                this.gestureState = 12;
                if (overlays) {
                    for (int i = 0; i < this.gameState.mapData.objects.size(); i++) {
                        Tile2 facility = (Tile2) this.gameState.mapData.objects.elementAt(i);
                        Tile tile = this.gameState.mapData.tiles[facility.row][facility.col];
                        if (facility.hoverIndex != -1 || facility.pressIndex != -1) {
                            int tx = tile.px + ox;
                            int ty = tile.py + oy;
                            Stage stage = facility.resolveType();
                            // Stages with flag 2 put the icon at a fixed -15; the others lift it
                            // by 30 plus iconOffset.
                            int lift = -30 - facility.iconOffset();
                            int iconY;
                            if (stage.hasFlag(2)) {
                                iconY = -15;
                            } else {
                                iconY = lift;
                            }
                            int sizeX = stage.startY;
                            int sizeY = stage.endX;
                            int depth;
                            // Multi-part objects take their footprint from pathGrid; single parts
                            // use startY columns by endX rows.
                            if (stage.pathGrid.length * stage.pathGrid[0].length > 1) {
                                sizeX = stage.pathGrid[0].length;
                                depth = stage.pathGrid.length;
                            } else {
                                depth = sizeY;
                            }
                            // The icon is centred on the footprint: for sizeX 2 and depth 3 that
                            // is 15 right and 22 up from the anchor cell, since integer division
                            // turns -15 / 2 into -7.
                            int cx = tx + (-(sizeX - 1) * 30 / 2 + (depth - 1) * 30 / 2);
                            int cy = ty + (-(sizeX - 1) * 15 / 2 - (depth - 1) * 15 / 2);
                            if (facility.hoverIndex != -1) {
                                int[] range = this.gameState.bounds(this.gameState.effectSheet.sprites[4], cx + 30, cy + 29 + iconY);
                                if (GeometryUtil.rectsOverlap(0, 24, areaWidth, areaHeight, range[0], range[1], range[2], range[3])) {
                                    this.gameState.enqueue(0, facility.hoverTicks, cy + 60, 4, facility.hoverIndex, cx + 30,
                                            cy + 29 + iconY);
                                }
                                // hoverTicks counts draw calls whether or not the icon is on
                                // screen, and hoverIndex is cleared once it reaches hoverLimit;
                                // advanceTime sets a limit of 40.
                                facility.hoverTicks++;
                                if (facility.hoverTicks >= facility.hoverLimit) {
                                    facility.hoverIndex = -1;
                                }
                            } else if (this.mode == 0 && facility.pressIndex != -1) {
                                // Press icons show only in mode 0 and have no timeout here;
                                // pressTicks is passed as the entry's key.
                                int[] range = this.gameState.bounds(this.gameState.effectSheet.sprites[4], cx + 30, cy + 29 + iconY);
                                if (GeometryUtil.rectsOverlap(0, 24, areaWidth, areaHeight, range[0], range[1], range[2], range[3])) {
                                    this.gameState.enqueue(0, facility.pressTicks, cy + 60, 4, facility.pressIndex,
                                            cx + 30, cy + 29 + iconY);
                                }
                            }
                        }
                    }
                }
                this.gestureState = 13;
                for (int i = 0; i < this.gameState.units.size(); i++) {
                    Unit unit = (Unit) this.gameState.units.elementAt(i);
                    if (unit.active) {
                        int ax = unit.anchorX();
                        int ay = unit.anchorY();
                        int[] range = unit.bounds();
                        if (GeometryUtil.rectsOverlap(0, 24, areaWidth, areaHeight, range[0], range[1], range[2], range[3]) && unit.isGroundUnit()) {
                            // Each prepared draw command of the unit is copied into the queue,
                            // with a key of -1 replaced by the unit's index; state 9 units are
                            // shaded at night.
                            for (int k = 0; k < unit.commandCount; k++) {
                                int[] cmd = unit.drawCommands[k];
                                if (cmd[1] == -1) {
                                    cmd[1] = i;
                                }
                                boolean lit = unit.state == 9 && this.gameState.isNight();
                                this.gameState.enqueue(cmd[0], cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6], lit);
                            }
                            // Flag 2048 adds sprite 39 just before the unit's first command, its
                            // frame cycling with frameCounter; balloonFrame > 0 adds a balloon
                            // entry with first argument 8 using the unit's kind.
                            if (BitOps.hasBits(unit.flags, 2048)) {
                                this.gameState.enqueue(3, 0, unit.drawCommands[0][2] - 1, 39,
                                        this.frameCounter % this.gameState.effectSheet.sprites[39].frameCount(), unit.drawCommands[0][5],
                                        unit.drawCommands[0][6], false);
                            }
                            if (unit.balloonFrame > 0) {
                                this.gameState.enqueue(8, i, unit.drawCommands[0][2] + 1, unit.kind, unit.balloonFrame,
                                        unit.drawX + ox - 5, unit.drawY + oy - 10);
                            }
                        }
                        int barY = unit.drawY + (24 - this.scrollY) - 2 - 5;
                        // The status bar above a unit shows for kind > 0 while it is highlighted
                        // or hovered and its profile lacks flag 32; the overlap test widens the
                        // bar's box by 10 pixels on each side.
                        if (unit.kind > 0 && (unit.highlightTime > 0 || this.hoverGuest == unit) && !unit.profile().hasFlag(32)) {
                            int[] barRange = this.gameState.bounds(this.gameState.iconSheet.sprites[64], ax + ox, barY - 1);
                            if (GeometryUtil.rectsOverlap(0, 24, areaWidth, areaHeight, barRange[0] - 10, barRange[1], barRange[2] + 20,
                                    barRange[3])) {
                                this.gameState.enqueue(5, i, ay + oy + 60 + 1, 0, 0, ax + ox, barY);
                            }
                        }
                        // Unit icons show only in mode 0 with overlays on, and rise 6 pixels when
                        // the status bar is also shown.
                        if (unit.iconId != -1 && this.mode == 0 && overlays) {
                            int ix = unit.drawX + ox;
                            int iy = unit.drawY + oy - 2;
                            int iconY;
                            if (unit.kind > 0 && (unit.highlightTime > 0 || this.hoverGuest == unit)) {
                                iy -= 6;
                                iconY = iy;
                            } else {
                                iconY = iy;
                            }
                            int[] iconRange = this.gameState.bounds(this.gameState.effectSheet.sprites[4], ix, iconY);
                            if (GeometryUtil.rectsOverlap(0, 24, areaWidth, areaHeight, iconRange[0], iconRange[1], iconRange[2], iconRange[3])) {
                                this.gameState.enqueue(0, unit.iconTimer, ay + oy + 60, 4, unit.iconId, ix, iconY);
                            }
                        }
                    }
                }
                this.gestureState = 14;
                this.gestureState = 15;
                boolean showCursor;
                if (cursorTile != null) {
                    showCursor = true;
                } else {
                    showCursor = false;
                }
                // Modes 1, 2, 3 and 6 ask for a cursor even off the map, and drawCursor then
                // narrows it: modes 0 and 4 hide it over a building without flag 32, mode 5 hides
                // it, and modes 1 to 3 also advance the blink and pulse counters.
                if (this.mode == 1 || this.mode == 2 || this.mode == 3 || this.mode == 6) {
                    showCursor = true;
                }
                boolean drawCursor;
                if (showCursor) {
                    if (this.mode != 0 && this.mode != 4) {
                        if (this.mode == 1 || this.mode == 2) {
                            // blinkPhase runs 0..19. In mode 1 the ghost building is drawn while it
                            // is below 10 and the cursor tile from 10 on, so the two alternate
                            // every ten frames.
                            this.blinkPhase = (this.blinkPhase + 1) % 20;
                            this.pulsePhase = (this.pulsePhase + 1) % 20;
                            drawCursor = showCursor;
                        } else if (this.mode == 3) {
                            this.pulsePhase = (this.pulsePhase + 1) % 20;
                            drawCursor = showCursor;
                        } else if (this.mode == 5) {
                            drawCursor = false;
                        } else {
                            drawCursor = showCursor;
                        }
                    } else if (cursorBuilding != null && !BitOps.hasBits(cursorBuilding.flags, 32)) {
                        drawCursor = false;
                    } else {
                        drawCursor = showCursor;
                    }
                } else {
                    drawCursor = showCursor;
                }
                this.gestureState = 16;
                // The yellow placement grid shows in mode 1 whenever the item's width is 5 and
                // otherwise when gameData.values[12] is 1, and only in mode 1 or before a start
                // cell is picked in modes 2 and 3. Cell (r,c) sits at c × 30 - r × 30, r × 15 + c
                // × 15, so r 2, c 3 is at (30, 75).
                boolean grid = this.gameState.gameData.values[12] == 1;
                if ((this.mode == 1 && this.gameState.facilityTypes[this.buildItem].width == 5 ? true : grid)
                        && (this.mode == 1 || this.mode == 2 && this.pickIndex == -1 || this.mode == 3 && this.pickIndex == -1)) {
                    for (int r = 0; r < tiles.length; r++) {
                        int c = 0;
                        int gy = r * 15 + 0;
                        int gx = 0 - r * 30;
                        while (c < tiles[r].length) {
                            if (this.cellEnabled[r][c]) {
                                int[] range = this.gameState.bounds(this.gameState.effectSheet.sprites[1], gx + ox, gy + oy);
                                if (GeometryUtil.rectsOverlap(0, 24, areaWidth, areaHeight, range[0], range[1], range[2], range[3])) {
                                    Tile gridTile = this.gameState.mapData.tiles[r][c];
                                    this.gameState.enqueue(3, r * 100 + c, gy + oy + 15, 1, 0, gx + ox,
                                            gy + oy - gridTile.elevation());
                                }
                            }
                            c++;
                            gy += 15;
                            gx += 30;
                        }
                    }
                }
                if (this.mode == 1 && this.gameState.facilityTypes[this.buildItem].hasFlag(1048576) && cursorTile != null) {
                    int[] area = Tile2.floorRect(this.gameState.facilityTypes[this.buildItem], cursorTile.col, cursorTile.row);
                    for (int r = 0; r < area[3]; r++) {
                        for (int c = 0; c < area[2]; c++) {
                            // Items flagged 1048576 outline their floorRect area centred on the
                            // cursor: only the outer two rings of cells get sprite 43 at the frame
                            // tierOf returns, and cells outside minRow..maxRow-1 or
                            // minCol..maxCol-1 are skipped. A width of 7 starts 3 columns left of
                            // the cursor.
                            if (1 >= r || r >= area[3] - 2 || 1 >= c || c >= area[2] - 2) {
                                int tc = cursorTile.col + c - area[2] / 2;
                                int tr = cursorTile.row + r - area[3] / 2;
                                Tile areaTile = this.gameState.mapData.tiles[tr][tc];
                                if (tr >= this.gameState.mapData.minRow && this.gameState.mapData.maxRow - 1 >= tr
                                        && tc >= this.gameState.mapData.minCol && this.gameState.mapData.maxCol - 1 >= tc) {
                                    int frame = Tile2.tierOf(c, r, area[2], area[3]);
                                    this.gameState.enqueue(3, areaTile.row * 100 + areaTile.col, areaTile.py + oy + 15 + 1, 43,
                                            frame, areaTile.px + ox, areaTile.py + oy - areaTile.elevation());
                                }
                            }
                        }
                    }
                }
                this.gestureState = 17;
                this.gestureState = 18;
                // The cursor square shows while cooldown runs with overlays on, or in modes 1, 2,
                // 3 and 6; in mode 1 only in the second half of the blink, alternating with the
                // ghost building. Demolish mode uses sprite 2, the others sprite 0, and mode 6
                // adds the reservation marker.
                if (drawCursor && (this.cooldown > 0 && overlays || this.mode == 3 || this.mode == 1 || this.mode == 2 || this.mode == 6)
                        && cursorTile != null && (this.mode != 1 || this.blinkPhase >= 10)) {
                    int spriteIndex = this.mode == 3 ? 2 : 0;
                    Tile t = this.gameState.mapData.tiles[cell[1]][cell[0]];
                    this.gameState.enqueue(3, t.row * 100 + t.col, cursorTile.py + oy + 15 + 1, spriteIndex, 0, t.px + ox,
                            t.py + oy - t.elevation());
                    if (this.mode == 6) {
                        this.gameState.enqueue(4, t.row * 100 + t.col, cursorTile.py + oy + 15 + 2, 86, 0, t.px + ox + 30,
                                t.py + oy - t.elevation() + 15 - 10);
                    }
                }
                this.gestureState = 19;
                this.gameState.sortActions();
                // This pass draws the queue with the bits of 289 (1, 32 and 256) cleared from the
                // mask; the same 289 mask is drawn later, after the pulse, ghost building and
                // highlight pass, so those entries end up above them.
                this.gameState.drawQueue(canvas, false, BitOps.clearBits(65535, 289));
                this.gestureState = 20;
                if (this.mode == 1 || this.mode == 2 || this.mode == 3 && this.pickIndex != -1) {
                    // The pulse runs 14 steps ahead of pulsePhase and grows by 2% per step, from 1.1
                    // at phase 0 to 1.48 at phase 19. At phase 10, a 60-pixel frame becomes 78
                    // wide and is shifted by (60-78)/2 = -9 to stay centred.
                    int phase = (this.pulsePhase + 14) % 20;
                    int frame;
                    int sheetIndex;
                    if (this.mode == 3) {
                        frame = 1;
                        sheetIndex = 2;
                    } else {
                        frame = 0;
                        sheetIndex = 0;
                    }
                    int[] rect = this.gameState.effectSheet.sprites[sheetIndex].getPart(frame, 0);
                    float scale = phase * 0.02f + 1.1f;
                    // Alpha goes from 128 toward 0 over 20 steps. In modes 2 and 3 with a start
                    // cell picked, the pulse stays on that cell (column pickIndex, row gold)
                    // instead of following the cursor.
                    int alpha = Interpolation.interpolateInt(128, 0, 20, phase, 0);
                    int w = (int) (rect[4] * scale);
                    int h = (int) (scale * rect[5]);
                    canvas.setAlpha(1, alpha);
                    Tile t = this.gameState.mapData.tiles[cell[1]][cell[0]];
                    Tile target;
                    if (this.pickIndex == -1 || this.mode != 2 && this.mode != 3) {
                        target = t;
                    } else {
                        target = this.gameState.mapData.tiles[this.gold][this.pickIndex];
                    }
                    int dx = target.px + ox + (rect[4] - w) / 2;
                    int dy = target.py + oy - target.elevation();
                    GameState.drawStretched(canvas, dx, (rect[5] - h) / 2 + dy, this.gameState.effectSheet.sprites[sheetIndex],
                            frame, w, h);
                    canvas.clearAlpha();
                }
                // The ghost of the item being placed is drawn at the cursor during the first ten
                // blink frames, raised by the tile's elevation.
                if (drawCursor && this.mode == 1 && this.blinkPhase < 10) {
                    int cx = cell[0];
                    int cy = cell[1];
                    Stage stage = this.gameState.facilityTypes[this.buildItem];
                    int sx = GameState.tileX(cx, cy) + ox;
                    int sy = GameState.tileY(cx, cy) + oy;
                    this.gameState.drawBuilding(canvas, stage, sx, sy - this.gameState.mapData.tiles[cy][cx].elevation());
                }
                this.gestureState = 21;
                // gameData.values[10] == 1 adds a blended pass over the entries selected by mask
                // 386.
                if (highlight) {
                    canvas.setBlend(1, 96, 159);
                    this.gameState.drawQueue(canvas, true, 386);
                    canvas.setBlend(0, 255, 0);
                }
                this.gestureState = 22;
                this.gameState.drawQueue(canvas, false, 289);
                this.gestureState = 23;
                // For limited items (flag 64) the count left in buildLimits is written beside the
                // cursor cell as a colon and the number.
                if (this.mode == 1) {
                    int gx = cell[0] * 30 - cell[1] * 30;
                    int gy = cell[1] * 15 + cell[0] * 15;
                    int lx = gx + ox;
                    int ly = gy + oy;
                    Stage stage = this.gameState.facilityTypes[this.buildItem];
                    int count = this.gameState.buildLimits[stage.index];
                    if (stage.hasFlag(64)) {
                        String text = ":" + count;
                        lx += 60;
                        this.gameState.drawNumber(canvas, 71, text, lx + 11, ly - 14, 2, 4);
                    }
                }
                this.gestureState = 24;
                this.gestureState = 25;
                this.gestureState = 26;
                // Effects are [x, y, frame]; walking backwards lets finished ones be removed
                // without skipping the next. A negative frame is a delay that is counted up but
                // not drawn, so the mode 5 effects added at -2 appear two frames after those added
                // at 0.
                for (int i = this.gameState.effects.size() - 1; i >= 0; i--) {
                    int[] effect = (int[]) this.gameState.effects.elementAt(i);
                    if (effect[2] >= 0) {
                        int[] range = this.gameState.bounds(this.gameState.effectSheet.sprites[5], effect[0] + ox, effect[1] + oy);
                        if (GeometryUtil.rectsOverlap(0, 24, areaWidth, areaHeight, range[0], range[1], range[2], range[3])) {
                            this.gameState.effectSheet.sprites[5].draw(canvas, effect[0] + ox, effect[1] + oy,
                                    this.gameState.effectSheet.palette, effect[2]);
                        }
                    }
                    effect[2]++;
                    if (effect[2] >= this.gameState.effectSheet.sprites[5].frameCount()) {
                        this.gameState.effects.removeElementAt(i);
                    }
                }
                this.gestureState = 27;
                this.gestureState = 28;
                this.gestureState = 29;
                // While a line is being set up in modes 2 and 3, every cell of findReachableCells
                // gets sprite 43 frame 4.
                if (this.mode == 2 || this.mode == 3 && this.pickIndex != -1) {
                    Vector cells = findReachableCells();
                    for (int i = 0; i < cells.size(); i++) {
                        int[] pos = (int[]) cells.elementAt(i);
                        Tile t = this.gameState.mapData.tiles[pos[1]][pos[0]];
                        int tx = t.px + ox;
                        int ty = t.py - t.elevation() + oy;
                        int[] range = this.gameState.bounds(this.gameState.effectSheet.sprites[43], tx, ty);
                        if (GeometryUtil.rectsOverlap(0, 24, areaWidth, areaHeight, range[0], range[1], range[2], range[3])) {
                            this.gameState.effectSheet.sprites[43].draw(canvas, tx, ty, this.gameState.effectSheet.palette, 4);
                        }
                    }
                }
                this.gestureState = 30;
                // drawOverlays receives the negated offset, i.e. scrollX and scrollY - 24.
                if (overlays) {
                    this.gameState.drawOverlays(canvas, -ox, -oy);
                }
                this.gestureState = 31;
                if (GameState.isActive(this) && !this.dragging2 && overlays && this.hoverGuest != null) {
                    this.gameState.iconSheet.draw(canvas, (int) this.hoverGuest.x + ox,
                            (int) (this.hoverGuest.y - 32.0f - this.hoverGuest.posZ + oy), 36);
                }
                if (GameState.isActive(this) && this.cooldown > 0 && !this.dragging2 && overlays) {
                    int cx = cell[0];
                    int cy = cell[1];
                    // baseFrame is 1 in modes 1, 2 and 3 when the cursor is off the map or on a
                    // disabled cell, otherwise 0.
                    int baseFrame = this.mode != 1 && this.mode != 3 && this.mode != 2 && this.mode != 3
                            || !outside && this.cellEnabled[cy][cx] ? 0 : 1;
                    int modeFrame;
                    // In mode 6 the marker shows frame 1 off the map, on a path or non-room tile,
                    // or on a room whose first unit or linked unit has a jobId other than -1.
                    if (this.mode == 6) {
                        if (!this.gameState.mapData.isInBounds(cx, cy)) {
                            modeFrame = 1;
                        } else {
                            Tile t = this.gameState.mapData.tiles[cy][cx];
                            Stage stage = t.getStage();
                            Tile2 owner = t.owner();
                            if (stage == null || stage.width != 0 || t.isPath()) {
                                modeFrame = 1;
                            } else if (owner.units.size() > 0 && ((Unit) owner.units.firstElement()).jobId != -1) {
                                modeFrame = 1;
                            } else if (owner.linkedUnit != null && owner.linkedUnit.jobId != -1) {
                                modeFrame = 1;
                            } else {
                                modeFrame = baseFrame;
                            }
                        }
                    } else {
                        modeFrame = baseFrame;
                    }
                    // Right after a mode 1 placement, while placeCooldown runs, the marker uses
                    // frame 0.
                    int frame = this.mode == 1 && this.placeCooldown > 0 ? 0 : modeFrame;
                    if (this.mode == 0 && this.gameState.mapData.isInBounds(cx, cy)) {
                        Tile2 occupant = this.gameState.mapData.tiles[cy][cx].owner();
                        if (occupant != null && occupant.getType().width == 2) {
                            int best = 0;
                            int bestIndex = -1;
                            // Over a width-2 building in mode 0 the icon of the unitDefs entry
                            // with the largest positive demand is shown; the strict < keeps the
                            // lowest index on ties, and nothing is drawn when all demand is 0 or
                            // less.
                            for (int i = 0; i < occupant.demand.length; i++) {
                                if (best < occupant.demand[i]) {
                                    best = occupant.demand[i];
                                    bestIndex = i;
                                }
                            }
                            if (bestIndex != -1) {
                                this.gameState.effectSheet.draw(canvas, this.gameState.gameData.values[4] + ox - 12,
                                        this.gameState.gameData.ints[5] + oy - 10, 42, this.gameState.unitDefs[bestIndex].icon);
                            }
                        }
                    }
                    this.gameState.iconSheet.draw(canvas, this.gameState.gameData.values[4] + ox,
                            this.gameState.gameData.values[5] + oy, 35, frame);
                }
                this.gestureState = 32;
                Sprite.clearViewport();
                canvas.reset();
            } finally {
                // Runs even when drawing throws: the canvas is released, the screen size restored,
                // and the viewWidth by viewHeight region of the view surface stretched over the
                // map area, so at zoom 200 a 240-pixel-wide region fills 480 pixels.
                this.input.releaseCanvas(canvas);
                areaWidth = savedWidth;
                areaHeight = savedHeight;
                g.drawImage(this.viewSurface, 0.0f, 24.0f, areaWidth, areaHeight, 0, 24, viewWidth(), viewHeight());
            }
        }
        g.setClip(0.0f, 24.0f, areaWidth, areaHeight);
        // Edge hint arrows show in modes 1, 2, 3 and 6 while the map target is held, the press
        // grabbed the cursor (moveEnabled) and dirty is false.
        if ((this.mode == 1 || this.mode == 2 || this.mode == 3 || this.mode == 6) && MainScene.mainPanel.hasTargetWithId(17) && !this.dirty
                && this.moveEnabled) {
            this.hintTimer++;
            int alpha = 255;
            if (this.hintTimer > 20) {
                alpha = Interpolation.interpolateInt(255, 0, 20, this.hintTimer - 20, 0);
            }
            if (alpha > 0) {
                g.setAlpha(1, alpha);
                int[] hintCell = getLastTileCoords();
                int[] pixel = this.gameState.cellToPixel(hintCell[0], hintCell[1]);
                // Map pixels become screen pixels as (map - scroll) × maxSize / 100, plus 24 for
                // the bar; the cell's middle is 30 right and 15 down from its corner.
                int hx = (pixel[0] + 30 - this.scrollX) * this.maxSize / 100 + 0;
                int hy = (pixel[1] + 15 - this.scrollY) * this.maxSize / 100 + 24;
                this.gameState.effectSheet.draw(g, hx + 60, hy - 30, 48, 0);
                this.gameState.effectSheet.draw(g, hx + 60, hy + 30, 48, 1);
                this.gameState.effectSheet.draw(g, hx - 60, hy + 30, 48, 2);
                this.gameState.effectSheet.draw(g, hx - 60 - 2, hy - 30 - 7, 48, 3);
                g.clearAlpha();
            }
            // The edge bars use the same zones as edge scrolling in updateScroll: the top 48
            // pixels (24 of them the bar), 24 on the left and right, and the 24 pixels above the
            // 22-pixel bottom bar.
            int pointerX = theme.pointerX;
            int pointerY = theme.pointerY;
            int w = areaWidth;
            int h = areaHeight - 22;
            if (pointerY < 48) {
                GameState.drawStretched(g, 0, 24, this.gameState.effectSheet.sprites[46], 0, w, -1);
                this.gameState.effectSheet.draw(g, w / 2 + 0, 24.0f, 47, 0);
            }
            if (pointerX > w + 0 - 24) {
                GameState.drawStretched(g, w + 0, 24, this.gameState.effectSheet.sprites[46], 1, -1, h);
                this.gameState.effectSheet.draw(g, w + 0, h / 2 + 24, 47, 1);
            }
            if (pointerY > h + 24 - 24) {
                GameState.drawStretched(g, 0, h + 24, this.gameState.effectSheet.sprites[46], 2, w, -1);
                this.gameState.effectSheet.draw(g, w / 2 + 0, h + 24, 47, 2);
            }
            if (pointerX < 24) {
                GameState.drawStretched(g, 0, 24, this.gameState.effectSheet.sprites[46], 3, -1, h);
                this.gameState.effectSheet.draw(g, 0.0f, h / 2 + 24, 47, 3);
            }
        }
        g.reset();
        this.gestureState = 33;
        // The bottom bar is at least hudOffset × 2 + 240 wide, even on a narrower panel.
        int barWidth = GameState.maxInt(MainScene.mainPanel.getWidth(), MainScene.mainPanel.getHudOffset() * 2 + 240);
        ColorUtil ui = this.gameState.beginUi(g);
        // The condition holds exactly when mode is 1.
        if ((!GameState.isActive(this) || this.mode != 0 && this.mode != 4) && this.mode == 1) {
            Stage stage = this.gameState.facilityTypes[this.buildItem];
            String name = stage.title;
            int price = stage.startCoins;
            GameState.drawStretched(ui, MainScene.mainPanel.getHudOffset(), areaHeight + 24 - 22, this.gameState.iconSheet.sprites[39], 0,
                    barWidth - MainScene.mainPanel.getHudOffset() * 2, -1);
            // During placeCooldown the bar names the item just placed; otherwise it shows the
            // cursor cell and the price, red when above the money in longs[0], or a cannot-build
            // text off the map or on a disabled cell.
            if (this.placeCooldown > 0) {
                String text = formatLocalized("<0>正在建造中", name);
                ui.setColor(ColorUtil.rgb(255, 255, 255));
                ui.drawString(text, (float) (MainScene.mainPanel.getHudOffset() + 8), (float) (areaHeight + 24 - 17 + 1));
            } else if (!outside && this.cellEnabled[cell[1]][cell[0]]) {
                ui.setColor(ColorUtil.rgb(255, 255, 255));
                ui.drawString(formatLocalized("住所(<0>,<1>)", cell[0] + "\t" + cell[1]), (float) (MainScene.mainPanel.getHudOffset() + 8),
                        (float) (areaHeight + 24 - 17 + 1));
                if (price != -1) {
                    String text = formatMoney("元", (long) price);
                    if (price > this.gameState.gameData.longs[0]) {
                        ui.setColor(ColorUtil.rgb(200, 0, 0));
                    } else {
                        ui.setColor(ColorUtil.rgb(0, 200, 200));
                    }
                    ui.drawStringAligned(text, barWidth - MainScene.mainPanel.getHudOffset() - 8, areaHeight + 24 - 17 + 1, 4);
                }
            } else {
                ui.setColor(ColorUtil.rgb(255, 255, 255));
                ui.drawString("此地不能建造", (float) (MainScene.mainPanel.getHudOffset() + 8), (float) (areaHeight + 24 - 17 + 1));
            }
        }
        if (this.mode == 3) {
            GameState.drawStretched(ui, MainScene.mainPanel.getHudOffset(), areaHeight + 24 - 22, this.gameState.iconSheet.sprites[39], 0,
                    barWidth - MainScene.mainPanel.getHudOffset() * 2, -1);
            int cost;
            // Without a start cell the bar names the stage under the cursor, or its anchor's type,
            // and shows its sellLimit as the cost; with a start it shows the removal total from
            // sumByType. Costs of 0 or less are not shown.
            if (this.pickIndex == -1) {
                String name = null;
                Tile tile = null;
                if (!outside) {
                    tile = this.gameState.mapData.tiles[cell[1]][cell[0]];
                }
                int removeCost;
                if (tile != null && tile.getStage() != null && this.cellEnabled[cell[1]][cell[0]]) {
                    Stage stage = tile.getStage();
                    if (tile.getAnchor() != null) {
                        stage = tile.getAnchor().getType();
                    }
                    name = stage.title;
                    removeCost = stage.sellLimit;
                } else {
                    removeCost = -1;
                }
                if (name != null) {
                    ui.setColor(ColorUtil.rgb(255, 255, 255));
                    ui.drawString(formatLocalized("拆除『<0>』", name), (float) (MainScene.mainPanel.getHudOffset() + 8), (float) (areaHeight + 24 - 17 + 1));
                }
                cost = removeCost;
            } else {
                ui.setColor(ColorUtil.rgb(255, 255, 255));
                ui.drawString("拆到哪里？", (float) (MainScene.mainPanel.getHudOffset() + 8), (float) (areaHeight + 24 - 17 + 1));
                cost = sumByType(this.selectedType);
            }
            if (cost > 0) {
                String text = formatMoney("元", (long) cost);
                if (cost > this.gameState.gameData.longs[0]) {
                    ui.setColor(ColorUtil.rgb(200, 0, 0));
                } else {
                    ui.setColor(ColorUtil.rgb(0, 200, 200));
                }
                ui.drawStringAligned(text, barWidth - MainScene.mainPanel.getHudOffset() - 8, areaHeight + 24 - 17 + 1, 4);
            }
        }
        // The paving bar shows a cost only after the start cell is picked; sumVisibleZ counts only
        // cells where the item can still be placed.
        if (this.mode == 2) {
            String name = this.gameState.facilityTypes[this.buildItem].title;
            int cost = sumVisibleZ(this.buildItem);
            GameState.drawStretched(ui, MainScene.mainPanel.getHudOffset(), areaHeight + 24 - 22, this.gameState.iconSheet.sprites[39], 0,
                    barWidth - MainScene.mainPanel.getHudOffset() * 2, -1);
            if (this.pickIndex == -1) {
                ui.setColor(ColorUtil.rgb(255, 255, 255));
                ui.drawString(formatLocalized("从哪开始铺设<0>？", name), (float) (MainScene.mainPanel.getHudOffset() + 8),
                        (float) (areaHeight + 24 - 17 + 1));
            } else {
                ui.setColor(ColorUtil.rgb(255, 255, 255));
                ui.drawString("铺设到哪里？", (float) (MainScene.mainPanel.getHudOffset() + 8), (float) (areaHeight + 24 - 17 + 1));
                if (cost != -1) {
                    String text = formatMoney("元", (long) cost);
                    if (cost > this.gameState.gameData.longs[0]) {
                        ui.setColor(ColorUtil.rgb(200, 0, 0));
                    } else {
                        ui.setColor(ColorUtil.rgb(0, 200, 200));
                    }
                    ui.drawStringAligned(text, barWidth - MainScene.mainPanel.getHudOffset() - 8, areaHeight + 24 - 17 + 1, 4);
                }
            }
        }
        // Messages and controls are clipped to the map area, ending 22 pixels higher in modes 1 to
        // 3 so the bottom bar stays visible.
        ColorUtil menu = this.gameState.beginUi(ui, 30);
        this.gestureState = 34;
        this.gestureState = 35;
        if (GameState.isActive(this) && overlays) {
            int bottom = areaHeight + 24;
            if (this.mode == 1 || this.mode == 2 || this.mode == 3) {
                bottom -= 22;
            }
            menu.setClip(0.0f, 24.0f, areaWidth, bottom - 24);
            this.gameState.drawMessages(menu, bottom);
            this.gameState.drawControls(menu, bottom, true);
            menu.reset();
        }
        this.gestureState = 36;
    }

// City screen: advances the game clock and positions the view over the tile map.
	private int scrollX; // left edge of the view
	/**
	 * scrollX and scrollY are in map pixels before zoom; centerOn, setViewPosition and
	 * updateScroll clamp them to the map's view rectangle.
	 */
	private int scrollY; // top edge of the view
	public int splitRows;
	public int entryYieldAmount;
	public long globalHitPoints;
	public int portraitFrameCount;
	private int hudX;

	// Advances the clock by the given seconds and runs what depends on the
	// day, day-part, month and year changes this causes.
		private void advanceTime(int seconds) {
			// The old values are kept so each check below fires only when this step crosses its
			// boundary.
			int prevTime = this.gameState.gameData.values[3];
			int prevYear = this.gameState.gameData.values[0];
			int prevMonth = this.gameState.gameData.values[1];
			int prevDayPart = this.gameState.gameData.values[2];
			this.gameState.gameData.values[3] += seconds;
			// values[3] counts seconds up to 86400; each overflow advances values[2], which wraps
			// at 4 into values[1], which wraps at 12 into values[0]. From 85000, a step of 2400
			// leaves 1000 and values[2] one higher; the loop also copes with steps longer than
			// 86400.
			while (this.gameState.gameData.values[3] >= 86400) {
			this.gameState.gameData.values[2]++;
			this.gameState.gameData.values[3] -= 86400;
			if (this.gameState.gameData.values[2] >= 4) {
			this.gameState.gameData.values[2] = 0;
			this.gameState.gameData.values[1]++;
			if (this.gameState.gameData.values[1] >= 12) {
			this.gameState.gameData.values[1] = 0;
			this.gameState.gameData.values[0]++;
				}
			}
		 }
			// prevTicks and ticks are time-of-day values from timeToTicks; dividing by 3600 gives
			// the hour.
			int prevTicks = GameState.timeToTicks(prevDayPart, prevTime);
			int ticks = this.gameState.currentTicks();
			int prevHour = prevTicks / 3600;
			int hour = ticks / 3600;
			// hour falls back only when the tick count wraps. This method only ever sets
			// saveRequested.
			if (hour < prevHour) // detect midnight crossing
				saveRequested = true;
			// When a month change moves tierOf into another tier, the city sheet is reloaded as
			// img<tier>.inf, garbage collection is requested and the tile cache redrawn. Event 156
			// fires once, naming a facility type present on the map and the tier's entry from four
			// localized names, and only in tiers 0 and 1.
			if (prevMonth != this.gameState.gameData.values[1] && gameState.mapId != GameState.tierOf(this.gameState.gameData.values[1])) { // season change detected
				if (this.gameState.cityImage != null)
					this.gameState.cityImage.release();
				this.gameState.cityImage = null;
				this.gameState.mapId = GameState.tierOf(this.gameState.gameData.values[1]);
				this.gameState.cityImage = new Sprite("img" + this.gameState.mapId + ".inf",null);
				this.gameState.cityImage.load(FileCache.read(1, 8));
				GameState.runGc();
				resetDistances();
				gameState.mapData.refresh();
				if (!this.gameState.isFlagSet(156)) {
					int season = GameState.tierOf(this.gameState.gameData.values[1]);
					String seasonNames[] = { Localizer.localizeText("春"), Localizer.localizeText("夏"), Localizer.localizeText("秋"), Localizer.localizeText("冬") };
					if (season == 0 && this.gameState.mapData.objectsByType[56].size() > 0)
						this.gameState.triggerEvent(156, this.gameState.facilityTypes[56].title + "\t" + seasonNames[season], null);
					else if (season == 0 && this.gameState.mapData.objectsByType[51].size() > 0)
						this.gameState.triggerEvent(156, this.gameState.facilityTypes[51].title + "\t" + seasonNames[season], null);
					else if (season == 1 && this.gameState.mapData.objectsByType[53].size() > 0)
						this.gameState.triggerEvent(156, this.gameState.facilityTypes[53].title + "\t" + seasonNames[season], null);
				}
			}
			// Crossing between night and day hours redraws the tile cache and starts the
			// status-bar icon slide by setting flashFrame to 0.
			if (GameState.isNightHour(GameState.timeToTicks(prevDayPart, prevTime)) != GameState.isNightHour(GameState.timeToTicks(this.gameState.gameData.values[2], this.gameState.gameData.values[3]))) {
				resetDistances();
				this.gameState.mapData.refresh();
				flashFrame = 0;
			}
			// Each new month clears the monthly table statTables[0] and calls resetCounters with
			// the previous month; a new year also clears statTables[1].
			if (prevMonth != this.gameState.gameData.values[1]) {
				for (int i = 0; i < this.gameState.statTables[0].length; i++) {
					for (int j = 0; j < this.gameState.statTables[0][i].length; j++)
						this.gameState.statTables[0][i][j] = 0;

				}
				this.gameState.resetCounters(-1, 3, prevMonth);
			}
			if (prevYear != this.gameState.gameData.values[0]) {
				for (int i = 0; i < this.gameState.statTables[1].length; i++) {
					for (int j = 0; j < this.gameState.statTables[1][i].length; j++)
						this.gameState.statTables[1][i][j] = 0;

				}
			}
			// Every map object's queue is cleared once per month.
			if (prevMonth != this.gameState.gameData.values[1]) {
				for (int i = 0; i < this.gameState.mapData.objects.size(); i++)
					((Tile2) this.gameState.mapData.objects.elementAt(i)).clearQueue(this.gameState.gameData.ints[1]);

			}
			// Crossing 43800 ticks, 12:10 at 3600 ticks per hour: each running scoreboard counts
			// up weekStartTime and finishWeek runs when it reaches weekOffset; one short of that,
			// values[30] records the board's index unless it has flag 4.
			if (prevTicks < 43800 && 43800 <= ticks) {
				for (int i = 0; i < this.gameState.scoreboards.length; i++) {
					Scoreboard board = this.gameState.scoreboards[i];
					if (board.weekStarted) {
						board.weekStartTime ++;
						if (board.weekStartTime >= board.weekOffset) {
							this.gameState.finishWeek(this.gameState.findNextWeek());
						} else if (board.weekStartTime == board.weekOffset - 1 && !board.hasFlag(4))
							this.gameState.gameData.values[30] = i;
					}
				}
				// Events 141, 147, 115 and 118 fire once each; the last three depend on prevMonth
				// + 1, and 115 and 118 also set bits 8 and 2 of values[6].
				if (!this.gameState.isFlagSet(141) && BitOps.hasBits(this.gameState.gameData.values[6], 4))
					this.gameState.triggerEvent(141, null, null);
				if (!this.gameState.isFlagSet(147) && prevMonth + 1 == 11)
					this.gameState.triggerEvent(147, null, new int[] { 4 });
				if (!this.gameState.isFlagSet(115) && prevMonth + 1 == 6) {
					this.gameState.triggerEvent(115, null, null);
					this.gameState.gameData.values[6] |= 8;
				}
				if (!this.gameState.isFlagSet(118) && prevMonth + 1 == 7) {
					this.gameState.triggerEvent(118, null, null);
					this.gameState.gameData.values[6] |= 2;
				}
				// With bit 8 of values[6], events 157, 158 and 159 are checked in order and at
				// most one fires per call, because the shared flag stops the later checks.
				if (BitOps.hasBits(this.gameState.gameData.values[6], 8)) {
					boolean flag = false;
					// 157 needs a width-2 object whose upgradeLevels add up to at least 4.
					if (!this.gameState.isFlagSet(157)) {
						for (int i = 0; i < this.gameState.mapData.objects.size() && !flag; i++) {
							Tile2 tile = (Tile2) this.gameState.mapData.objects.elementAt(i);
							if (tile.resolveType().width == 2) {
								int levelSum = 0;
								for (int j = 0; j < tile.upgradeLevels.length; j++)
									levelSum += tile.upgradeLevels[j];

								if (levelSum >= 4)
									flag = true;
							}
						}

						if (flag)
							this.gameState.triggerEvent(157, null, null);
					}
					// 158 needs a width-3 type whose hitCount reaches three times its towerLimit.
					if (!flag && !this.gameState.isFlagSet(158)) {
						for (int i = 0; i < this.gameState.mapData.objects.size() && !flag; i++) {
							Stage s = ((Tile2) this.gameState.mapData.objects.elementAt(i)).getType();
							if (s.width == 3 && s.hitCount >= s.towerLimit * 3)
								flag = true;
						}

						if (flag)
							this.gameState.triggerEvent(158, null, null);
					}
					// 159 needs an object with power of 91 or more.
					if (!flag && !this.gameState.isFlagSet(159)) {
						for (int i = 0; i < this.gameState.mapData.objects.size() && !flag; i++) {
							Tile2 tile = (Tile2) this.gameState.mapData.objects.elementAt(i);
							if (tile.power >= 91)
								flag = true;
						}

						if (flag)
							this.gameState.triggerEvent(159, null, null);
					}
				}
			}
			// Crossing 57600 ticks (16:00): event 123 when prevMonth + 1 is 5, and event 176 while
			// ints[18] is 0 once the guest-type check below passes.
			if (prevTicks < 57600 && 57600 <= ticks) {
				if (!this.gameState.isFlagSet(123) && prevMonth + 1 == 5)
					this.gameState.triggerEvent(123, null, null);
				if (this.gameState.gameData.ints[18] == 0 && !this.gameState.isFlagSet(176)) {
					boolean allDone = true;
					// allDone stays true only when every guest type is either not special-active
					// or has a non-zero stage with timeLeft of 90 or more.
					for (int i = 0; i < this.gameState.guestTypes.length && allDone; i++) {
						ItemData item = this.gameState.guestTypes[i];
						if (!item.isSpecialActive() || item.stage != 0 && item.timeLeft >= 90)
							continue;
						allDone = false;
					}

					if (allDone)
						this.gameState.triggerEvent(176, null, null);
				}
			}
			// While values[25] is positive, values[26] accumulates seconds, and every 345600
			// seconds (four wraps of values[3]) values[25] is halved, e.g. 10 becomes 5.
			if (this.gameState.gameData.values[25] > 0) {
				this.gameState.gameData.values[26] += seconds;
				if (this.gameState.gameData.values[26] >= 345600) {
					this.gameState.gameData.values[26] = 0;
					this.gameState.gameData.values[25] /= 2;
				}
			}
			// At 4:00 every kind-0 object drops its linked unit. Units already inside an
			// unreserved object get their room back when skill 4 succeeds; the others join a pool
			// from which some are re-linked below.
			if (prevHour < 4 && 4 <= hour) {
				Tile2 kindObjects[] = gameState.mapData.getObjectsByKind(0);
				for (int i = 0; i < kindObjects.length; i++) {
					Tile2 tile = kindObjects[i];
					if (tile.linkedUnit != null)
						tile.linkedUnit.targetTile = null;
					tile.linkedUnit = null;
				}
				Vector vector = new Vector();
				for (int i = 0; i < kindObjects.length; i++) {
					Tile2 tile = kindObjects[i];
					if (tile.units.size() != 0 && tile.orderIndex == -1) {
						Unit unit = (Unit) tile.units.firstElement();
						if (gameState.units.indexOf(unit) != -1 && unit.waitState == -1) {
							if(!unit.profile().isAvailable())
								continue;
							if (unit.tryUseSkill(4)) {
								unit.room.linkedUnit = unit;
								unit.targetTile = unit.room;
							} else {
								vector.addElement(unit);
							}
						}
					}
				}
				int power = gameState.computeTotal();
				// power is scaled by (190 - rank + randomBelow(20)) percent, and picks is the
				// smaller of power / 20 and half the pool: power 400, rank 10 and a roll of 5 give
				// 740, so 37, and a pool of 10 allows 5.
				power = power * (100 - GameState.rankOf(this.gameState.gameData.values[1]) + 100- 10 + GameState.randomBelow(20)) / 100;
				int picks = GameState.minInt(power / 20, vector.size() / 2);
				// Units with priority under 1000 leave the pool after picks was computed, so picks
				// may exceed what remains; the while loop stops when the pool is empty.
				for (int i = vector.size() - 1; i >= 0; i--)
					if (((Unit) vector.elementAt(i)).priority < 1000)
						vector.removeElementAt(i);

				// sort by priority, highest first
				for (int i = 0; i < vector.size() - 1; i++) {
					for (int j = vector.size() - 1; j > i; j--)
						if (((Unit) vector.elementAt(j - 1)).priority < ((Unit) vector.elementAt(j)).priority) {
							Object obj = vector.elementAt(j);
							vector.setElementAt(vector.elementAt(j - 1), j);
							vector.setElementAt(obj, j - 1);
						}

				}

				// Each pick takes a random index of the sorted pool and links that unit to its
				// room.
				while (picks > 0 && vector.size() > 0) {
					int index = GameState.randomBelow(vector.size());
					Unit unit = (Unit) vector.elementAt(index);
					unit.room.linkedUnit = unit;
					unit.targetTile = unit.room;
					vector.removeElementAt(index);
					picks--;
				}
			}
			// Everything in this block needs bit 4 of values[6].
			if (BitOps.hasBits(gameState.gameData.values[6], 4)) {
				// In months divisible by 3, crossing 16:00 starts a spawn run in values[27]:
				// spawnNext(..., 2) is tried on each call with an empty queue, ending when it
				// returns 0 or after three non-zero results counted in values[28].
				if (this.gameState.gameData.values[1] % 3 == 0 && prevHour < 16 && 16 <= hour) {
					gameState.gameData.values[27] = 1;
					gameState.gameData.values[28] = 0;
				}
				if (gameState.gameData.values[27] == 1 && gameState.queue.size() == 0) {
					if (this.gameState.spawnNext(true, true, 2) == 0) {
						gameState.gameData.values[27] = 0;
					} else {
						gameState.gameData.values[28]++;
						if (gameState.gameData.values[28] >= 3)
							gameState.gameData.values[27] = 0;
					}
				}
				// values[19] counts down each call; at 0 with an empty queue spawnNext(..., 1) is
				// tried, and the countdown restarts at 65 after a positive result or 25 otherwise.
				gameState.gameData.values[19]--;
				if (gameState.gameData.values[19] <= 0 && gameState.queue.size() == 0) {
					if (this.gameState.spawnNext(true, true, 1) > 0)
						gameState.gameData.values[19] = 65;
					else
						gameState.gameData.values[19] = 25;
				}
				// Crops in state 3 accumulate seconds in harvestCount while seasonId allows more
				// stages; after waterCost × 86400 seconds (the × 4 / 4 leaves it unchanged) they
				// go back to state 0, log event 18 and count one stage.
				for (int i = 0; i < this.gameState.crops.length; i++) {
					Crop crop = this.gameState.crops[i];
					if (crop.state == 3 && (crop.seasonId == -1 || crop.stageCount < crop.seasonId)) {
						crop.harvestCount= crop.harvestCount + seconds;
						if (crop.harvestCount >= crop.waterCost * 24 * 60 * 60 * 4/4) {
							crop.state = 0;
							this.gameState.logEvent(new int[] { 18, crop.index }, 0, null);
							crop.stageCount ++;
						}
					}
				}

				for (int i = 0; i < this.gameState.crops.length; i++) {
					Crop crop = this.gameState.crops[i];
					if (crop.state != 2)
						continue;
					// Crops in state 2 add seconds to progress, capped at bonusLevel.
					crop.progress = GameState.minInt(crop.progress + seconds, crop.bonusLevel);
					if (crop.progress < crop.bonusLevel)
						continue;

					// A finished crop with yieldAmount -1 waits for night and an empty queue;
					// stepping progress back by one lets it reach the cap again on the next call.
					if (crop.yieldAmount == -1 && (!gameState.isNight() || gameState.queue.size() > 0)) {
						crop.progress--;
						continue;
					}
					// Only sellPrice 0 crops finish here, moving to state 3 with a message;
					// values[8] gets maxHarvest, or requiredLevel when that is -1. yieldAmount -1
					// crops schedule a FormState, the others start their event at once, and
					// harvestCount restarts only while more stages are allowed.
					if (crop.sellPrice == 0) {
						crop.state = 3;
						this.gameState.showMessage(0, this.formatLocalized("『<co=008000><0></co>』完成", crop.name));

						if (crop.yieldAmount == -1) {
							this.gameState.gameData.values[8] = crop.maxHarvest != -1 ? crop.maxHarvest : crop.requiredLevel;
							FormState form = new FormState(gameState.lookupName(crop.wiltPatterns), 0, 50, this.gameState.gameData.values[8], null, null);
							gameState.scheduled.addElement(form);
						} else {
							this.gameState.gameData.values[8] = crop.maxHarvest != -1 ? crop.maxHarvest : crop.requiredLevel;
							this.gameState.startEvent(crop.wiltPatterns, null, null, 0);
						}
						if (crop.seasonId == -1 || crop.stageCount < crop.seasonId)
							crop.harvestCount = 0;
					}

				}

			}
			// Monthly upkeep is spent, recorded and announced when positive.
			if (prevMonth != this.gameState.gameData.values[1]) {
				int upkeep = gameState.getUpkeep();
				if (upkeep > 0) {
					this.gameState.spend(upkeep);
					this.gameState.record(1, 3, upkeep);
					this.gameState.showMessage(0, this.formatLocalized("用去维护费<0> ", this.formatMoney("元", (long) upkeep)));
				}
				for (int i = 0; i < this.gameState.facilityTypes.length; i++) {
					if (gameState.facilityTypes[i] == null)
						continue;
					Stage stage = gameState.facilityTypes[i];
					// Each type's income is its maxTime minus bossHp for every object of that
					// type, after which maxTime restarts at 0; objects likewise turn bonusB minus
					// their first stat into bonusA.
					stage.income= stage.maxTime - stage.bossHp * gameState.mapData.objectsByType[i].size();
					stage.maxTime = 0;
				}

				for (int i = 0; i < this.gameState.mapData.objects.size(); i++) {
					Tile2 obj = (Tile2) this.gameState.mapData.objects.elementAt(i);
					obj.bonusA = obj.bonusB - obj.getFirstStat();
					obj.bonusB = 0;
				}

				// With bit 2 of values[6], guest types with flag 8, non-zero quantity and
				// settings[1] count months in monthCounter; reaching stages[2] ends a running
				// event.
				if (BitOps.hasBits(this.gameState.gameData.values[6], 2)) {
					for (int i = 0; i < this.gameState.guestTypes.length; i++) {
						ItemData unitType = this.gameState.guestTypes[i];
						if (unitType.hasFlag(8) && unitType.quantity != 0 && unitType.settings[1] != 0) {
							int limit = unitType.stages[0] + this.gameState.gameData.values[35];
							unitType.monthCounter ++;
							if (unitType.monthCounter == unitType.stages[2] && unitType.eventLength > 0)
								unitType.eventLength = 0;
							else if (unitType.monthCounter > limit && unitType.eventLength == 0) {
								// When the count passes limit (stages[0] + values[35]) with no
								// event running, the chance is 100, 30 or 10 percent for stages[3]
								// of 0, 1 or 2 and 0 otherwise; a hit sets eventLength to base +
								// randomBelow(limit) and restarts the count. With values[35] at 2,
								// limit drops by one and base rises to 2.
								int chanceType = unitType.stages[3];
								int chance = chanceType == 0 ? 100 : chanceType == 1 ? 30 : chanceType == 2 ? 10 : 0;
								if (GameState.randomBelow(100) < chance) {
									int base = 1;
									if (this.gameState.gameData.values[35] == 2) {
										limit--;
										base++;
									}
									unitType.eventLength=base + GameState.randomBelow(limit);
									if (unitType.eventLength > 0)
										unitType.monthCounter = 0;
								}
							}
						}
					}

				}
			}
			// On each new values[2], or when values[3] crosses 43200, visible non-building objects
			// with no flag-4 tile next to any footprint cell get hover icon 21 for 40 draws.
			if (prevDayPart != this.gameState.gameData.values[2] || prevTime < 43200 && 43200 <= this.gameState.gameData.values[3]) {
				Tile2 visible[] = gameState.mapData.getVisibleObjects();
				for (int i = 0; i < visible.length; i++) {
					if (visible[i].isBuilding())
						continue;
					boolean found = false;
					Stage type = visible[i].getType();
					for (int x = 0; x < type.endX && !found; x++) {
						for (int y = 0; y < type.startY && !found; y++) {
							int cellX = (visible[i].col - (type.startY - 1)) + y;
							int cellY = (visible[i].row - (type.endX - 1)) + x;
							for (int d = 0; d < GameState.directionOffsets.length && !found; d++) {
								int nx = GameState.directionOffsets[d][0] + cellX;
								int ny = GameState.directionOffsets[d][1] + cellY;
								if (gameState.mapData.isInBounds(nx, ny) && gameState.mapData.tiles[ny][nx].hasFlag(4))
									found = true;
							}

						}

					}

					if (!found) {
						visible[i].hoverIndex = 21;
						visible[i].hoverLimit = 40;
						visible[i].hoverTicks = 0;
					}
				}

			}
			// Crossing 11:00 builds the day's arrival schedule.
			if (prevHour < 11 && 11 <= hour)
				layoutItems();
			// values[16] rises by one per call by day and falls by one at night, held within 0 to
			// 40.
			if (!this.gameState.isNight())
				this.gameState.gameData.values[16] = GameState.clampRange(this.gameState.gameData.values[16] + 1, 0, 40);
			else
				this.gameState.gameData.values[16] = GameState.clampRange(this.gameState.gameData.values[16] - 1, 0, 40);
			// Entering hour 0 adds one to idleTicks of every kind-1 unit.
			if (prevHour != hour && hour == 0) {
				for (int i = 0; i < this.gameState.units.size(); i++) {
					Unit unit = (Unit) this.gameState.units.elementAt(i);
					if (unit.kind == 1)
						unit.idleTicks++;
				}

			}
			if (GameState.isNightHour(this.gameState.currentTicks()) != GameState.isNightHour(GameState.timeToTicks(prevDayPart, prevTime)))
				resetDistances();
	}
	/**
	 * Puts the cursor at (i, j), kept 6 pixels inside the map's view rectangle, then scrolls so
	 * the cursor is in the middle of the zoomed view, clamped to that rectangle. With viewLeft 0,
	 * viewWidth 1000 and a 400-pixel view, a cursor at 100 gives scrollX = clamp(100 - 200, 0,
	 * 600) = 0, so the cursor is off-centre near the map edge.
	 */
	private void centerOn(int i, int j) {
		TileMap map = this.gameState.mapData;
		int right = map.viewLeft + map.viewWidth;
		int bottom = map.viewTop + map.viewHeight;
		this.gameState.gameData.values[4] = GameState.clampRange(i, map.viewLeft, right - 3 * 2);
		this.gameState.gameData.values[5] = GameState.clampRange(j, map.viewTop, bottom - 3 * 2);
		scrollX = GameState.clampRange(this.gameState.gameData.values[4] - getProgress() / 2, map.viewLeft, right - getProgress());
		scrollY = GameState.maxInt(this.gameState.gameData.values[5] - getScaledViewHeight() / 2, map.viewTop);
		scrollY = GameState.minInt(scrollY, bottom - getScaledViewHeight());
	}
	/**
	 * Total price of paving the current line: startCoins once for each line cell where
	 * canPlaceBuilding passes, so 5 cells with 3 placeable at 200 cost 600.
	 */
	private int sumVisibleZ(int stageId) {
        Vector vector = findReachableCells();
        int total = 0;
        for (int k = 0; k < vector.size(); k++) {
            int y = ((int[]) vector.elementAt(k))[1];
            int x = ((int[]) vector.elementAt(k))[0];
            Tile tile = gameState.mapData.tiles[y][x];
            if (canPlaceBuilding(gameState.facilityTypes[stageId].index, tile.col, tile.row))
                total += gameState.facilityTypes[stageId].startCoins;
        }

        return total;
    }

	/**
	 * Maps the map point (i, j) to a tile, then allows for raised tiles: for the neighbours below,
	 * right and diagonal it maps the point again shifted down by that neighbour's elevation, and
	 * the first neighbour whose shift changes the result decides. The answer goes into the shared
	 * cellBuffer, so each call overwrites the previous result.
	 */
	private int[] nearestFreeCell(int i, int j) {
		int cellX = 0;
		int cellY = 0;
		int cell[] = gameState.screenToTile(i, j);
		cellX = cell[0];
		cellY = cell[1];
		int offsets[][] = { { 0, 1 }, { 1, 0 }, { 1, 1 }};
		for (int k = 0; k < offsets.length; k++) {
			int x = offsets[k][0] + cellX;
			int y = offsets[k][1] + cellY;
			if (!gameState.mapData.isInBounds(x, y))
				continue;
			int next[] = gameState.screenToTile(i, j + gameState.mapData.tiles[y][x].elevation());
			if (next[0] != cellX || next[1] != cellY) {
				cellX = next[0];
				cellY = next[1];
				break;
			}
		}

		cellBuffer[0] = cellX;
		cellBuffer[1] = cellY;
		return cellBuffer;
	}
	/**
	 * The reverse of centerOn: sets the scroll, clamped to the view rectangle, and puts the cursor
	 * at the middle of the view.
	 */
	private void setViewPosition(int i, int j) {
		TileMap map = this.gameState.mapData;
		int right = map.viewLeft + map.viewWidth;
		int bottom = map.viewTop + map.viewHeight;
		scrollX = GameState.clampRange(i, map.viewLeft, right - getProgress());
		scrollY = GameState.maxInt(j, map.viewTop);
		scrollY = GameState.minInt(scrollY, bottom - getScaledViewHeight());
		this.gameState.gameData.values[4] = scrollX + getProgress() / 2;
		this.gameState.gameData.values[5] = scrollY + getScaledViewHeight() / 2;
	}
	/**
	 * Sum of removalCost over line cells whose kind equals i; three matching cells costing 50 give
	 * 150.
	 */
	private int sumByType(int i) {
		Vector vector = findReachableCells();
		int total = 0;
		for (int k = 0; k < vector.size(); k ++) {
			int y = ((int[]) vector.elementAt(k))[1];
			int x = ((int[]) vector.elementAt(k))[0];
			Tile tile = gameState.mapData.tiles[y][x];
			total = tile.kind() == i ? tile.removalCost() + total : total;
		}
		return total;
	}
	private int[] cellBuffer = new int[2]; // reusable result buffer for nearestFreeCell

	/**
	 * Integer.MAX_VALUE means the status-bar icon is at rest; 0 starts a slide that drawStatusBar
	 * advances to 15 and then returns to rest.
	 */
	private int flashFrame;
	public int cachedRank;
	/**
	 * Consecutive calls with key or edge scrolling; chooses the step size in updateScroll.
	 */
	private int moveStreak;
	/**
	 * dragStartX and dragStartY hold the scroll position the tile cache was last drawn at;
	 * Integer.MAX_VALUE, set by resetDistances, forces a full redraw.
	 */
	private int dragStartX;
	private int dragStartY;

	/**
	 * Clamps zoom to getPanelHeight() through 200 and, when it changes, keeps the view centred by
	 * moving the scroll by half the size change: a 480-pixel panel going from 100 to 200 shrinks
	 * the view from 480 to 240 map pixels, so scrollX grows by 120. The tile cache is then redrawn
	 * in full.
	 */
	private void applyZoom(int zoom) {
		cellOffset[0] = getPanelHeight();
		cellOffset[1] = 200;
		zoom = GameState.clampRange(zoom, cellOffset[0], cellOffset[1]);
		if (zoom != maxSize) {
			int width = getProgress();
			int height = getScaledViewHeight();
			maxSize = zoom;
			setViewPosition(scrollX - (getProgress() - width) / 2, scrollY - (getScaledViewHeight() - height) / 2);
			resetDistances();
		}
	}

	/**
	 * Moves the view once per call from direction keys, the pointer at a screen edge, or remaining
	 * drag inertia, and returns true when the cursor in gameData.ints[4] and [5] moved or inertia
	 * was applied. It also keeps cooldown, which shows the cursor for 40 calls after movement.
	 */
	private boolean updateScroll() {
		int step;
		int diagStep;
		// Scrolling speeds up the longer a direction is held
		if (moveStreak <= 3) {
			step = 3;
			diagStep = 4;
		} else if (moveStreak <= 20) {
			step = 6;
			diagStep = 8;
		} else {
			step = 12;
			diagStep = 10;
		}
		boolean moveUp = input.isPressed(131072);
		boolean moveDown = input.isPressed(524288);
		boolean moveLeft = input.isPressed(65536);
		boolean moveRight = input.isPressed(262144);
		boolean edgeScroll;
		// With no direction key held, a held pointer near a screen edge scrolls the map
		if (!moveUp && !moveDown && !moveLeft && !moveRight && (mode == 1 || mode == 2 || mode == 3 || mode == 6) && theme.hasTargetWithId(17) && !dirty && moveEnabled) {
			int pointerX = theme.pointerX;
			int pointerY = theme.pointerY;
			int maxX = areaWidth + 0;
			int maxY = areaHeight - 22;
			// Edge zones: the top 48 pixels (the 24-pixel bar plus 24), 24 on the left and right,
			// and the 24 pixels just above the 22-pixel bottom bar.
			moveUp = pointerY < 0 + 48;
			moveRight = pointerX > maxX - 24;
			moveDown = pointerY > maxY + 24 - 24;
			moveLeft = pointerX < 0 + 24;
			edgeScroll = moveUp || moveRight || moveDown || moveLeft;
		} else {
			edgeScroll = false;
		}
		int deltaX = 0;
		int deltaY = 0;
		// Diagonals move twice as far across as down, following the 2:1 diamond grid: with
		// diagStep 8, right and up is (8, -4).
		if (moveRight && moveUp) {
			deltaX = diagStep / 1;
			deltaY = -diagStep / 2;
		} else if (moveRight && moveDown) {
			deltaX = diagStep / 1;
			deltaY = diagStep / 2;
		} else if (moveLeft && moveUp) {
			deltaX = -diagStep / 1;
			deltaY = -diagStep / 2;
		} else if (moveLeft && moveDown) {
			deltaX = -diagStep / 1;
			deltaY = diagStep / 2;
		} else if (moveUp) {
			deltaX = 0;
			deltaY = -step;
		} else if (moveDown) {
			deltaX = 0;
			deltaY = step;
		} else if (moveRight) {
			deltaX = step;
			deltaY = 0;
		} else if (moveLeft) {
			deltaX = -step;
			deltaY = 0;
		}
		int prevX = gameState.gameData.ints[4];
		int prevY = gameState.gameData.ints[5];
		if (deltaX != 0 || deltaY != 0) {
			moveStreak++;
			int scrollDx;
			int scrollDy;
			// Edge scrolling moves cursor and view by the same delta, so the cursor keeps its
			// screen position except where clamping stops one of them; key scrolling re-centres
			// the view on the moved cursor through centerOn.
			if (edgeScroll) {
				TileMap map = gameState.mapData;
				int maxX = map.viewLeft + map.viewWidth;
				int maxY = map.viewTop + map.viewHeight;
				gameState.gameData.ints[4] = GameState.clampRange(gameState.gameData.ints[4] + deltaX, map.viewLeft, maxX - 6);
				gameState.gameData.ints[5] = GameState.clampRange(gameState.gameData.ints[5] + deltaY, map.viewTop, maxY - 6);
				scrollDx = map.viewLeft;
				scrollX = GameState.clampRange(deltaX + scrollX, scrollDx, maxX - getProgress());
				scrollDy = map.viewTop;
				scrollY = GameState.maxInt(deltaY + scrollY, scrollDy);
				scrollY = GameState.minInt(scrollY, maxY - getScaledViewHeight());
			} else {
				centerOn(deltaX + gameState.gameData.ints[4], deltaY + gameState.gameData.ints[5]);
			}
			// Any key or edge movement cancels drag inertia.
			dragOffset.set(0.0F, 0.0F, 0.0F);
		} else {
			moveStreak = 0;
			// Drag inertia uses X and Z as the screen axes and shrinks by 1.75 each frame. drift
			// adds it up and only its integer part moves the view. Example: from 7 the steps are
			// 7, 4, 2, 1, 1, and the offset is then reset to 0 below 0.5.
			if (dragOffset.getX() != 0.0F || dragOffset.getZ() != 0.0F) {
				drift.add(dragOffset);
				dragOffset.set(dragOffset.getX() / 1.75F, dragOffset.getY() / 1.75F, dragOffset.getZ() / 1.75F);
				if (Math.abs(dragOffset.getX()) < 0.5F) {
					dragOffset.resetX();
				}
				if (Math.abs(dragOffset.getZ()) < 0.5F) {
					dragOffset.resetZ();
				}
				int newX = (int) drift.getX();
				int newY = (int) drift.getZ();
				drift.add(-newX, 0.0F, -newY);
				// In the cursor modes 1, 2, 3 and 6 inertia moves the cursor and re-centres on it;
				// in the others it only scrolls.
				if (mode == 1 || mode == 2 || mode == 3 || mode == 6) {
					centerOn(newX + gameState.gameData.ints[4], newY + gameState.gameData.ints[5]);
				} else {
					setViewPosition(newX + scrollX, newY + scrollY);
				}
				// When the inertia dies out the cursor shows for another 40 calls; while it is
				// still running, modes 0, 4, 5 and 6 keep the cursor hidden.
				if (dragOffset.getX() == 0.0F && dragOffset.getZ() == 0.0F) {
					cooldown = 40;
				} else if (mode == 0 || mode == 4 || mode == 6 || mode == 5) {
					cooldown = 0;
				}
				return true;
			}
		}
		// Any change of the cursor restarts cooldown at 40; otherwise it counts down and stops at
		// 0.
		boolean moved = prevX != gameState.gameData.ints[4] || prevY != gameState.gameData.ints[5];
		if (moved) {
			cooldown = 40;
		} else {
			cooldown = GameState.maxInt(cooldown - 1, 0);
		}
		return moved;
	}

	/**
	 * Paints the top bar into gameState.surface field by field: ints[0] + 1, ints[1] + 1, the
	 * hour, the rank icon and the money are each repainted only when they differ from their cached
	 * value, first copying the matching patch of the frame image over the old digits.
	 * buildBackground resets the caches to -1 so everything is painted again.
	 */
	private void drawStatusBar() {
		ColorUtil barCanvas = input.getCanvas(gameState.canvas);
		Font font = barCanvas.getFont();
		Image skyImage = gameState.board.tileImages[gameState.board.sprites[5].getPart(0, 0)[1]];
		// Outside Japanese the first field grows by 10 pixels once ints[0] + 1 reaches 100; the
		// first time that happens, from a cached value below 99 or after a reset to -1, the whole
		// bar is repainted and every cache reset, and extraPx then shifts the later fields.
		if (!Localizer.isJapanese() && cachedLevel != gameState.gameData.ints[0] && cachedLevel + 1 < 100 && 100 <= gameState.gameData.ints[0] + 1) {
			cachedLevel = -1;
			cachedStage = -1;
			frameCount3 = -1;
			startTime = -1L;
			cachedRank = -1;
			barCanvas.setColor(ColorUtil.rgb(0, 0, 0));
			barCanvas.fillRect(0.0F, 0.0F, gameState.surface.getWidth(), gameState.surface.getHeight());
			int[] iconRect = gameState.board.sprites[5].getPart(0, 0);
			barCanvas.drawImage(skyImage, 0.0F, 0.0F, 0, 0, 26, iconRect[5]);
			int tileWidth;
			for (int column = 26; column < theme.getWidth(); column += tileWidth) {
				tileWidth = GameState.clampRange(iconRect[4] - 2 - 26, 1, theme.getWidth() - column);
				barCanvas.drawImage(skyImage, column, 0.0F, 26, 0, tileWidth, iconRect[5]);
			}
			barCanvas.drawImage(skyImage, theme.getWidth() - 2, 0.0F, iconRect[4] - 2, 0, 2, iconRect[5]);
		}
		int extraPx = !Localizer.isJapanese() && 100 <= gameState.gameData.ints[0] + 1 ? 10 : 0;
		if (cachedLevel != gameState.gameData.ints[0]) {
			// The Japanese layout puts the number before its label sprite; the others put the
			// label first.
			if (Localizer.isJapanese()) {
				barCanvas.drawImage(skyImage, 26.0F, 7.0F, 26, 7, 36, 12);
				gameState.board.sprites[25].draw(barCanvas, 49.0F, 7.0F, gameState.board.tileImages, 0);
				gameState.drawNumber(barCanvas, 24, String.valueOf(gameState.gameData.ints[0] + 1), 46, 7, 0, 4);
			} else {
				barCanvas.drawImage(skyImage, 40.0F + extraPx, 7.0F, 40 + extraPx, 7, 36, 12);
				gameState.board.sprites[25].draw(barCanvas, 28.0F, 7.0F, gameState.board.tileImages, 0);
				gameState.drawNumber(barCanvas, 24, String.valueOf(gameState.gameData.ints[0] + 1), 60 + extraPx, 7, 0, 4);
			}
			cachedLevel = gameState.gameData.ints[0];
		}
		if (cachedStage != gameState.gameData.ints[1]) {
			if (Localizer.isJapanese()) {
				barCanvas.drawImage(skyImage, 62.0F, 7.0F, 62, 7, 34, 12);
				gameState.board.sprites[25].draw(barCanvas, 83.0F, 7.0F, gameState.board.tileImages, 1);
				gameState.drawNumber(barCanvas, 24, String.valueOf(gameState.gameData.ints[1] + 1), 80, 7, 0, 4);
			} else {
				barCanvas.drawImage(skyImage, 80.0F + extraPx, 7.0F, 80 + extraPx, 7, 34, 12);
				gameState.board.sprites[25].draw(barCanvas, 66.0F + extraPx, 7.0F, gameState.board.tileImages, 1);
				gameState.drawNumber(barCanvas, 24, String.valueOf(gameState.gameData.ints[1] + 1), 98 + extraPx, 7, 0, 4);
			}
			cachedStage = gameState.gameData.ints[1];
		}
		int currentTime = gameState.currentTicks();
		int hour = currentTime / 3600;
		if (frameCount3 != hour) {
			int isNight;
			barCanvas.drawImage(skyImage, 100.0F + extraPx, 3.0F, 100 + extraPx, 3, 35, 18);
			// Sprite 27 uses frame 0 before 43200 ticks and 1 from then on; the hour is shown
			// modulo 12 with a fixed 00, so 15:00 reads 3 with frame 1.
			if (currentTime < 43200) {
				isNight = 0;
			} else {
				isNight = 1;
			}
			gameState.board.sprites[27].draw(barCanvas, 100.0F + extraPx, 3.0F, gameState.board.tileImages, isNight);
			int displayHour = hour % 12;
			gameState.drawNumber(barCanvas, 29, String.valueOf(displayHour), 115 + extraPx, 12, 0, 4);
			gameState.drawNumber(barCanvas, 29, "00", 119 + extraPx, 12);
			gameState.board.sprites[29].draw(barCanvas, 115.0F + extraPx, 12.0F, gameState.board.tileImages, 10);
			frameCount3 = hour;
		}
		// At rest the icon is tierOf(ints[1]), or 4 at night, repainted only on change. During a
		// slide the current icon comes in from above while the other leaves below, 24 pixels
		// apart, over 15 frames inside a 24 by 21 clip; cachedRank is set to -1 so the resting
		// icon is repainted afterwards.
		if (flashFrame == Integer.MAX_VALUE) {
			int rank = GameState.tierOf(gameState.gameData.ints[1]);
			if (gameState.isNight()) {
				rank = 4;
			}
			if (cachedRank != rank) {
				gameState.board.sprites[37].draw(barCanvas, 1.0F, 0.0F, gameState.board.tileImages, rank);
				cachedRank = rank;
			}
		} else {
			int topRank;
			int bottomRank;
			boolean isNight2 = gameState.isNight();
			if (isNight2) {
				topRank = 4;
				bottomRank = GameState.tierOf(gameState.gameData.ints[1]);
			} else {
				topRank = GameState.tierOf(gameState.gameData.ints[1]);
				bottomRank = 4;
			}
			// Slide the new rank icon in over the old one
			barCanvas.setClip(1.0F, 1.0F, 24.0F, 21.0F);
			flashFrame++;
			int offsetY = Interpolation.interpolateInt(0, 24, 15, flashFrame, 50);
			gameState.board.sprites[37].draw(barCanvas, 1.0F, offsetY - 24, gameState.board.tileImages, topRank);
			gameState.board.sprites[37].draw(barCanvas, 1.0F, offsetY, gameState.board.tileImages, bottomRank);
			if (flashFrame >= 15) {
				flashFrame = Integer.MAX_VALUE;
			}
			barCanvas.clearClip();
			cachedRank = -1;
		}
		// Money is drawn right-aligned 8 pixels from the edge, white when zero or more and red
		// when negative.
		if (startTime != gameState.gameData.longs[0]) {
			barCanvas.drawImage(skyImage, theme.getWidth() - 5 - 100 + extraPx, 5.0F, 135, 5, 100 - extraPx, 14);
			if (gameState.gameData.longs[0] >= 0L) {
				barCanvas.setColor(ColorUtil.rgb(255, 255, 255));
			} else {
				barCanvas.setColor(ColorUtil.rgb(255, 0, 0));
			}
			String moneyText = formatMoney("\u5143", gameState.gameData.longs[0]);
			barCanvas.drawString(moneyText, theme.getWidth() - 8 - font.stringWidth(moneyText), 6.0F);
			startTime = gameState.gameData.longs[0];
		}
		input.releaseCanvas(barCanvas);
	}

	/**
	 * Keeps the offscreen tile cache in step with the scroll: nothing happens while the scroll
	 * equals the last drawn position; otherwise the old image is shifted and only the uncovered
	 * strips are redrawn through drawUnits, each under its own clip and viewport.
	 */
	private void drawMapOverlay() {
		if (dragStartX != scrollX || dragStartY != scrollY) {
			ColorUtil mapCanvas = input.getCanvas(offscreenCanvas);
			// The static areaWidth/areaHeight hold the zoomed size only during drawing. The
			// finally block restores them even if drawing throws.
			int savedWidth = areaWidth;
			int savedHeight = areaHeight;
			try {
				areaWidth = getProgress();
				areaHeight = getScaledViewHeight();
				int[][] dirtyRects;
				// After resetDistances the whole area is redrawn.
				if (dragStartX == Integer.MAX_VALUE) {
					dirtyRects = new int[1][];
					dirtyRects[0] = new int[] { 0, 24, areaWidth, areaHeight };
				} else {
					// Shift the already drawn area and redraw only the uncovered strips
					int pixelDx = dragStartX - scrollX;
					int pixelDy = dragStartY - scrollY;
					int absDx = Math.abs(pixelDx);
					int absDy = Math.abs(pixelDy);
					int copyX = 0;
					int copyY = 24;
					int copyW = areaWidth;
					int copyH = areaHeight;
					// Scrolling 10 pixels right makes pixelDx -10: the area from x 10 is copied 10
					// pixels left and a 10-pixel strip on the right is redrawn. A shift larger
					// than the area leaves a negative copy size and falls back to a full redraw.
					copyW -= absDx;
					if (pixelDx < 0) {
						copyX += absDx;
					}
					copyH -= absDy;
					if (pixelDy < 0) {
						copyY += absDy;
					}
					if (copyW < 0 || copyH < 0) {
						dirtyRects = new int[1][];
						dirtyRects[0] = new int[] { 0, 24, areaWidth, areaHeight };
					} else {
						mapCanvas.copyArea(copyX, copyY, copyW, copyH, pixelDx, pixelDy);
						Vector regions = new Vector();
						// At most one vertical and one horizontal strip are added; on a diagonal
						// move they overlap in a corner that is drawn twice.
						if (pixelDx < 0) {
							regions.addElement(new int[] { areaWidth - absDx, 24, absDx, areaHeight });
						} else if (pixelDx > 0) {
							regions.addElement(new int[] { 0, 24, absDx, areaHeight });
						}
						if (pixelDy < 0) {
							regions.addElement(new int[] { 0, 24 + areaHeight - absDy, areaWidth, absDy });
						} else if (pixelDy > 0) {
							regions.addElement(new int[] { 0, 24, areaWidth, absDy });
						}
						dirtyRects = new int[regions.size()][];
						for (int i = 0; i < regions.size(); i++) {
							dirtyRects[i] = (int[]) regions.elementAt(i);
						}
					}
				}
				// The new position is stored before drawing starts.
				dragStartX = scrollX;
				dragStartY = scrollY;
				for (int rectIndex = 0; rectIndex < dirtyRects.length; rectIndex++) {
					int[] rect = dirtyRects[rectIndex];
					mapCanvas.setClip((float) rect[0], (float) rect[1], (float) rect[2], (float) rect[3]);
					Sprite.setViewport(rect[0], rect[1], rect[2], rect[3]);
					drawUnits(mapCanvas, rect[0], rect[1], rect[2], rect[3]);
					Sprite.clearViewport();
					mapCanvas.clearClip();
				}
			} finally {
				input.releaseCanvas(mapCanvas);
				areaWidth = savedWidth;
				areaHeight = savedHeight;
			}
		}
	}

	/**
	 * Builds the day's arrivals in gameState.layout as [guest type, delay, reserved crop index or
	 * -1, spawn-path flag, entry flag]; update lowers each delay once per pass and hands the entry
	 * to spawnUnit at zero. Reserved guests come first with short delays, then land slots from
	 * strings[1], then the shuffled remaining visitors spread over the rest of the day, with
	 * slotted types moved to the front of that part.
	 */
	private void layoutItems() {
		int phase = gameState.gameData.ints[24];
		// The flag named isNight is true when ints[0] > 0 and ints[1] is 4; it fires event 160, is
		// passed to setNightFlag and sets phase 1, which spaces arrivals 10 passes apart and marks
		// each with entry[4] = 1.
		boolean isNight = gameState.gameData.ints[0] > 0 && gameState.gameData.ints[1] + 1 == 5;
		if (isNight) {
			gameState.triggerEvent(160, null, null);
			phase = 1;
		}
		gameState.setNightFlag(isNight);
		Vector orderedUnits = new Vector();
		for (int cropIndex = 0; cropIndex < gameState.crops.length; cropIndex++) {
			Crop crop = gameState.crops[cropIndex];
			// A reserved crop (sellPrice 1) in state 2 within one second of completion becomes an
			// arrival and moves to state 4; inserting at index 0 puts later crops before earlier
			// ones.
			if (crop.sellPrice == 1 && crop.state == 2 && crop.bonusLevel - 1 <= crop.progress) {
				orderedUnits.insertElementAt(new int[] { crop.maxHarvest, 0, crop.index, 0, 0 }, 0);
				crop.state = 4;
			}
		}
		int orderedCount = orderedUnits.size();
		// strings[1] holds comma-separated slots of &-separated fields; slots whose first field is
		// 1 take a visit away below.
		String[] landSlots = StringUtils.splitTrimmed(gameState.gameData.strings[1], ",");
		int bonusCount = 0;
		for (int bonusIndex = 0; bonusIndex < landSlots.length; bonusIndex++) {
			String[] landFields = StringUtils.splitTrimmed(landSlots[bonusIndex], "&");
			if (Integer.parseInt(landFields[0]) == 1) {
				bonusCount++;
			}
		}
		// One visit is removed for every reserved arrival and every such slot, from a random type
		// with visits left, preferring types with no slot (findSlot == -1); the loop stops early
		// when no visits remain. Two reservations and one slot remove three visits.
		for (int extra = orderedUnits.size() + bonusCount; extra > 0; extra--) {
			Vector validSlots = new Vector();
			for (int slotIndex = 0; slotIndex < gameState.visitCounts.length; slotIndex++) {
				if (gameState.visitCounts[slotIndex] > 0 && gameState.findSlot(slotIndex) == -1) {
					validSlots.addElement(new Integer(slotIndex));
				}
			}
			if (validSlots.size() == 0) {
				for (int slotIndex = 0; slotIndex < gameState.visitCounts.length; slotIndex++) {
					if (gameState.visitCounts[slotIndex] > 0) {
						validSlots.addElement(new Integer(slotIndex));
					}
				}
			}
			if (validSlots.size() == 0) {
				break;
			}
			int selected = ((Integer) validSlots.elementAt(GameState.randomBelow(validSlots.size()))).intValue();
			gameState.visitCounts[selected]--;
		}
		// Each remaining visit becomes one arrival of its type.
		for (int itemIndex = 0; itemIndex < gameState.visitCounts.length; itemIndex++) {
			if (gameState.visitCounts[itemIndex] > 0) {
				for (int j = 0; j < gameState.visitCounts[itemIndex]; j++) {
					orderedUnits.addElement(new int[] { itemIndex, 0, -1, 0, 0 });
				}
			}
		}
		// ints[21] counts the day's arrivals plus rooms whose linked unit is still heading for
		// them.
		gameState.gameData.ints[21] = orderedUnits.size();
		Tile2[] cropTiles = gameState.mapData.getObjectsByKind(0);
		for (int tileIndex = 0; tileIndex < cropTiles.length; tileIndex++) {
			Tile2 tile = cropTiles[tileIndex];
			if (tile.linkedUnit != null && tile.linkedUnit.targetTile == tile) {
				gameState.gameData.ints[21]++;
			}
		}
		// Shuffle the entries after the ordered ones
		for (int i = orderedCount; i < orderedUnits.size(); i++) {
			int[] entry = (int[]) orderedUnits.elementAt(i);
			// Each entry after the reserved ones swaps with a random position in that same part,
			// leaving the reserved part untouched.
			int swapIndex = GameState.randomBelow(orderedUnits.size() - orderedCount) + orderedCount;
			if (swapIndex != i) {
				orderedUnits.setElementAt(orderedUnits.elementAt(swapIndex), i);
				orderedUnits.setElementAt(entry, swapIndex);
			}
		}
		int yPos = 0;
		// Reserved arrivals get delays 0 and then 15 to 24 more each, so rolls of 3 and 7 give 0,
		// 18 and 35; when there are any, later arrivals start at delay 40.
		for (int idx = 0; idx < orderedCount; idx++) {
			int[] entry = (int[]) orderedUnits.elementAt(idx);
			entry[1] = yPos;
			gameState.layout.addElement(entry);
			yPos += GameState.randomBelow(10) + 15;
		}
		if (yPos != 0) {
			yPos = 40;
		}
		// The reserved entries are already in layout, so they are dropped from the head of the
		// list.
		for (int idx = 0; idx < orderedCount; idx++) {
			orderedUnits.removeElementAt(0);
		}
		// The rest are spread over the time from now to 43200 plus 14400 / 14 ticks per arrival,
		// with spacing totalTime × 4 / 120 minus yPos. Called at 11:00 (39600) with 14 arrivals
		// and no reservations: 43200 + 14400 - 39600 = 18000, so spacing is 600.
		int totalTime = 43200 + orderedUnits.size() * 14400 / 14 - gameState.currentTicks();
		int spacing = (totalTime * 4 / 120 - yPos) / 1;
		if (gameState.gameData.strings[1].length() > 0) {
			String[] slotEntries = StringUtils.splitTrimmed(gameState.gameData.strings[1], ",");
			for (int slotIndex = 0; slotIndex < slotEntries.length; slotIndex++) {
				String[] landFields = StringUtils.splitTrimmed(slotEntries[slotIndex], "&");
				// Land slots arrive 8 passes apart from 0 with entry[3] = 1, which sends spawnUnit
				// down its threatZones path; yPos grows by 8 for each, pushing later arrivals
				// back.
				int[] entry = new int[] { Integer.parseInt(landFields[1]), slotIndex * 8, -1, 1, 0 };
				gameState.layout.addElement(entry);
				yPos += 8;
			}
		}
		int orderStart = gameState.layout.size();
		for (int i = 0; i < orderedUnits.size(); i++) {
			int[] entry = (int[]) orderedUnits.elementAt(i);
			int yValue;
			// In phase 0 the first arrival comes at yPos and each other at yPos plus
			// randomBelow(spacing); in phase 1 they come every 10 passes. On the first layout,
			// while ints[18] is 0, every delay is 0.
			if (phase == 0) {
				yValue = yPos;
				if (i > 0) {
					yValue += GameState.randomBelow(spacing);
				}
			} else {
				yValue = yPos + i * 10;
			}
			if (gameState.gameData.ints[18] == 0) {
				yValue = 0;
			}
			if (phase > 0) {
				entry[4] = 1;
			}
			entry[1] = yValue;
			gameState.layout.addElement(entry);
		}
		// Sort the new entries by their position
		for (int i = orderStart; i < gameState.layout.size() - 1; i++) {
			// The new entries are bubble-sorted by delay, earliest first; the reserved and
			// land-slot entries ahead of them keep their places.
			for (int j = gameState.layout.size() - 1; j > i; j--) {
				int[] prev = (int[]) gameState.layout.elementAt(j - 1);
				int[] curr = (int[]) gameState.layout.elementAt(j);
				if (prev[1] > curr[1]) {
					gameState.layout.setElementAt(prev, j);
					gameState.layout.setElementAt(curr, j - 1);
				}
			}
		}
		// Move prioritized entries to the front of the new entries
		for (int priority = 0; priority < gameState.slots.length; priority++) {
			// For each slot in order, the first new entry of that type is swapped to the front of
			// the still unmoved new entries, keeping its own delay; slots of -1 are skipped.
			int target = gameState.slots[priority];
			if (target == -1) {
				continue;
			}
			for (int i = orderStart; i < gameState.layout.size(); i++) {
				int[] entry = (int[]) gameState.layout.elementAt(i);
				if (entry[0] == target) {
					if (i != orderStart) {
						Object slot = gameState.layout.elementAt(orderStart);
						gameState.layout.setElementAt(entry, orderStart);
						gameState.layout.setElementAt(slot, i);
					}
					orderStart++;
					break;
				}
			}
		}
		// ints[18] counts layouts, capped at Integer.MAX_VALUE; ints[29] is reset to 0.
		gameState.gameData.ints[18] = GameState.minInt(gameState.gameData.ints[18] + 1, Integer.MAX_VALUE);
		gameState.gameData.ints[29] = 0;
	}

	////////////////////////////////////////////////////////////////////////////////////////
	// 常量 
	////////////////////////////////////////////////////////////////////////////////////////	
	private static final int
		MAP_Y = 24;
		
	/**
	 * MAP_Y is the height of the status bar; the map, touch coordinates and view heights all start
	 * below it. A press must move at least MIN_TOUCH_MARGIN pixels on an axis before its moves
	 * count.
	 */
	private static final int MIN_TOUCH_MARGIN = 4;
	
	/** 高分辨率的判断宽度, 也是缩放比率的上限 */
	private static final int 
		HIGH_RESOLUTION 					= 240;	
	
	////////////////////////////////////////////////////////////////////////////////////////
	// 视野移动控制相关的变量 
	////////////////////////////////////////////////////////////////////////////////////////		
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

	/**
	 * Tile the focus pan heads for when endMarker is null.
	 */
	private Tile anchorTile;	

	/** 
	 * 当前选中的单位
	 **/
	public Unit hoverGuest;
	
	/** 为true时正在追踪hoverGuest */ 
	public boolean dragging2; 
	/** 按下准备拖动视野时的位置 */
	private int mouseX, mouseY2;
    /**
     * dragged becomes true once a move exceeds 25 map pixels (625 squared). textCache holds the
     * latest move deltas, newest first and at most five; a press clears it, and a release acts as
     * a tap only while it is empty.
     */
    private boolean dragged;
    /** 最近几次的拖动量 */
    private ObjectList textCache = new ObjectList();


	/**
	 * 取得当前坐标所在的地图块的编号
	 */
	private int[] getLastTileCoords() {
		// The cursor in gameData.values[4] and [5] is mapped by nearestFreeCell and copied into
		// lastTileCoords; callers share that array until the next call.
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
		// Nothing is returned until a start cell is picked.
		if(pickIndex != -1) {		
			int lx = GameState.minInt(pickIndex, xy[0]);
			int ty = GameState.minInt(gold, xy[1]);
			int rx = GameState.maxInt(pickIndex, xy[0]);
			int by = GameState.maxInt(gold, xy[1]);
			int flag;
			// Equal spans choose the column; the third value is 4 along a row and 0 along a
			// column. From start (5,5) with the cursor at (9,7) the row span is longer, so cells
			// (5,5) to (9,5) are returned from left to right.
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
					if(x < 0 || x >= gameState.mapData.getWidth()
						|| y < 0 || y >= gameState.mapData.getHeight())
						continue;
					Tile o = gameState.mapData.tiles[y][x];
					// Cells off the map or without a stage are left out, so a line can have gaps.
					if(o.getStage()== null)
						continue;
					v.addElement(new int[]{o.col, o.row, flag});
				}
			}
		}
		return v;	
	}		
	
	/**
	 * Clears the dirty flag of the facility type being placed or paved; demolish mode and
	 * buildItem -1 leave it alone.
	 */
	private void clearTargetFlag() {
		if(mode == 3 || buildItem == -1) return;

		if(gameState.facilityTypes[buildItem].dirty)
			gameState.facilityTypes[buildItem].dirty = false;
	}	

	/**
	 * Adds a travelling unit of a guest type chosen by weight, starting near a random point of one
	 * threatZones group and heading for a point of another group, and returns true once it is
	 * added.
	 */
	private boolean spawnPathMarker() {
		if(scoreTable == null)
			scoreTable = new int[gameState.guestTypes.length];
		int total = 0;
		for(int u=0; u<scoreTable.length; u++) {
			scoreTable[u] = 0;
			ItemData it = gameState.guestTypes[u];
			// Types that are not special-active, have stage 0 or timeLeft 0, or are special get
			// weight 0; the rest weigh their timeLeft, halved but at least 1 when the type is in a
			// slot.
			if(!it.isSpecialActive()
				|| it.stage == 0 
				|| it.timeLeft == 0
				|| it.isSpecial()) continue;
			boolean escorting = false;		
			for(int i = 0;i<gameState.slots.length;i++) {
				if(gameState.slots[i] == u) {
					escorting = true;
					break;
				}
			}
			scoreTable[u] = it.timeLeft;
			if(escorting)
				scoreTable[u] = GameState.maxInt(scoreTable[u]/2, 1);
			total+= scoreTable[u];
		}
		// 按权重随机选择
		int n = GameState.randomBelow(total);
		// n picks an index by running total: weights 4, 0, 6 with n = 5 give totals 4, 4, 10, so
		// index 2; n then holds that index.
		for(int i=0, total2 = 0; i<scoreTable.length; i++) {
			total2+= scoreTable[i];
			if(n < total2){
				n = i;
				break;
			}
		}
		
		ItemData it = gameState.guestTypes[n];
		Unit o = new Unit(1, it.index);
		int[][][] cityCenters = gameState.mapData.threatZones;
		int r = GameState.randomBelow(cityCenters.length);
		int s = GameState.randomBelow(cityCenters[r].length);
		// 目的地取与出发地不同的一组
		int e = 
			(r+1 + GameState.randomBelow(cityCenters.length-1)) 
			% cityCenters.length;
		// e adds 1 to (count - 1) to r modulo the group count, so it differs from r when there are
		// at least two groups; with 3 groups and r 1, e is 2 or 0.
		int ei = GameState.randomBelow(cityCenters[e].length);
		int x = cityCenters[r][s][0];
		int y = cityCenters[r][s][1];
		// offset is randomBelow(10) - 5 and nudges the spawn point only on axes whose
		// TileMap.offsets entry for the group is 0, since (0 + 1) % 2 is 1 and (1 + 1) % 2 is 0.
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
			// A cargo slot is emptied (-1) when its facility type has flag 524288, and on a coin
			// flip when the type's width is not 2.
			Stage obj = gameState.facilityTypes[ItemData.rowCounts[i]];
			if(obj.hasFlag(524288))
				o.itemSlots[i] = -1;
			if(obj.width != 2
				&& GameState.randomBelow(2) == 0)
				o.itemSlots[i] = -1;
		}
		// timeLeft is 20 hours in seconds plus up to one more hour.
		o.timeLeft = 20 * 3600 + GameState.randomBelow(60 * 60);
		// 出发城市与目的地之间的位置关系
		int od = cityCenters[e][ei][1] - cityCenters[r][s][1];
		// When the destination row is within one of the start row the unit is queued straight to
		// it, using the group's next point when the rows differ by one; otherwise moveAlong routes
		// it, with skip true when the start row is the greater.
		if(-1 <= od && od <= 1){
			int ej = od == 0 ? ei : (ei + 1)%cityCenters[e].length;
			x = cityCenters[e][ej][0];
			y = cityCenters[e][ej][1];
			o.enqueueRaw(gameState.findSpawnPoint(
				x, y, 
				(TileMap.offsets[e][0] + 1) % 2 * offset,
				(TileMap.offsets[e][1] + 1) % 2 * offset));
		}else{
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
 
	/**
	 * Smallest allowed zoom percent: 75 on panels wider than HIGH_RESOLUTION, otherwise 60; draw,
	 * applyZoom and pinch handling all clamp to it.
	 */
	private int getPanelHeight() {
		return MainScene.mainPanel.getWidth() > HIGH_RESOLUTION ? 75 : 60;
	}

	private int viewHeight() { return getScaledViewHeight(); }

	/**
	 * Height of the map area in map pixels at the current zoom: (panel height - 24) × 100 /
	 * maxSize, so 344 pixels at zoom 200 give 160.
	 */
	private int getScaledViewHeight() {
		return (MainScene.mainPanel.getHeight() - MAP_Y) * 100 / maxSize;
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
		// Only ground units of kind 1 whose 22 by 34 box above their feet contains the cursor
		// qualify; the nearest by squared distance to a point 15 pixels above the feet wins, and
		// the first found keeps a tie.
		for(int i=0; i<gameState.units.size(); i++) {
			o = (Unit)gameState.units.elementAt(i);
			if(o.isGroundUnit()
				&& o.kind == 1
				&& GeometryUtil.containsPoint(x, y, (int)o.x - 11, (int)(o.y - 34 - o.posZ), 22, 34)) {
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
		return gameState.mapData.tiles[xy[1]][xy[0]];
	}

	/**
	 * The far end of the current line: its last cell, or its first when the last is the start cell
	 * itself; with no line it is the cursor cell. getTargetCell returns the tile at that position.
	 */
	private int[] getTargetTileCoords() {
		int[] xy;
		Vector v = findReachableCells();
		if(v.size() == 0) {
			xy = getLastTileCoords();
		} else {
			xy = (int[])v.lastElement();
			if(xy[0] == pickIndex && xy[1] == gold) {
				xy = (int[])v.firstElement();
			}
		}
		return xy;
	}

	@Override
	public final int getOption(int x, int y) {
		return super.getOption(x, y);
	}
	

	/**
	 * Same depth split as getBuildingImage, returning the whole sheet instead of one sprite.
	 */
	public final Sprite selectLayer(Stage stage) {
		return stage.depth < 100 ?  
				gameState.nearImage : gameState.cityImage;
	}

	/**
	 * Marks the offscreen tile cache stale so the next drawMapOverlay redraws all of it.
	 */
	public final void resetDistances() {
		dragStartX = dragStartY = Integer.MAX_VALUE;
	}
	/**
	 * Starts a mode 4 pan from the current cursor to target and sets dragging2, so once the pan
	 * ends update keeps the view on that unit until the selection is dropped.
	 */
	public final void selectObject(Unit target) {
		hoverGuest = target;
		endMarker = target;
		anchorTile = null;
		animFrame = 0;
		anchorX = gameState.gameData.values[4];
		anchorY = gameState.gameData.values[5];
		setMode(4);
		dragging2 = true;
	}
	
	/**
	 * The same pan toward the middle of tile, without tracking afterwards.
	 */
	public final void selectTile(Tile tile) {
		hoverGuest = null;
		endMarker = null;
		anchorTile = tile;
		animFrame = 0;
		anchorX = gameState.gameData.values[4];
		anchorY = gameState.gameData.values[5];
		setMode(4);
		dragging2 = false;		
	}
	
	/**
	 * Resets the map area to the screen below the bar, clamps maxSize to getPanelHeight() through
	 * 240 and draws the frame; inputPhase stays 2 if drawWorld throws, and toString reports it.
	 */
	@Override
	public final void draw(ColorUtil g) {
		int canvasX = 0;
		int canvasY = MAP_Y;
		areaWidth = theme.getWidth() - canvasX;
		areaHeight = theme.getHeight() - canvasY;
		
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
		// Queues [3, args...] on eventQueue; update treats kind 3 with a first argument of 0 as a
		// room reservation for crops[second argument], so {0, 5} becomes {3, 0, 5} and opens mode
		// 6 for crop 5. Null args give just {3}.
		if(args == null)
			args = new int[0];
		int[] cmd = new int[args.length+1];
		cmd[0] = 3;
		if(args.length > 0)				
			System.arraycopy(args, 0, cmd, 1, args.length);
		eventQueue.addElement(cmd);		
	}
	
	/**
	 * 触摸事件处理
	 */
	@Override
	public final boolean acceptsEvent(GestureEvent o) {
		// 检查是否为适用事件
		if(o.target.id != 17) return true;
		// 转换为地图坐标
		final int x = scrollX + o.x * 100 / maxSize;
		// Only target 17 is handled; other targets return true at once. Screen points become map
		// pixels through scroll and zoom, so x 50 at scrollX 100 and zoom 200 gives 125. Handled
		// events return false.
		final int y = scrollY + (o.y - MAP_Y) * 100 / maxSize; 
		
		final float dx = o.valueX * 100 / maxSize,
			dy = o.valueY * 100 / maxSize; 
		
		Unit it;
		switch(o.action){
		// Press: resets drag state and the recent-move list and keeps the cursor shown for 40
		// calls.
		case 0:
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
			
			// In mode 0 the cursor jumps to the press point and a unit there becomes hovered,
			// restarting selectionTimer at 6 and announcing it with timed effect 2.
			if(mode == 0) {
				gameState.gameData.values[4] = x;
				gameState.gameData.values[5] = y;
				it = findUnitAt();

				if(it != null) {
					if(hoverGuest != it) {
						hoverGuest = it;
						selectionTimer = 6;
						dragging2 = false;												
						MainScene.mainPanel.createTimedEffect(2, 0, 0, -1, null).payload = hoverGuest;
					}
				} else {
					// 点击到空地时取消所选单位
					if(hoverGuest != null) {				
						// Pressing empty ground drops the selection when the cell has flag 32 or
						// selectionTimer has run out.
						int[] bases = getLastTileCoords();
						if(gameState.mapData.isValidTile(bases[0], bases[1])){							
							Tile tile = gameState.mapData.tiles[bases[1]][bases[0]];
							if(tile.hasFlag(32))
								hoverGuest = null;
						}
						if(selectionTimer <= 0)
							hoverGuest = null;
					}
				}
			} else if(mode == 1 || mode == 2 
				|| mode == 3) {
				// 按下点是否在目标地图块上
				moveEnabled = false;		
				// In modes 1 to 3 a press on the target cell, or inside isRouteClear's area around
				// it, grabs the cursor, so later moves drag the cursor instead of the view.
				int[] target = nearestFreeCell(x, y);
				int dstX = target[0];
				int dstY = target[1];
				int[] source = getTargetTileCoords();
				if(dstX == source[0] && dstY == source[1] 
					|| isRouteClear(
							source[0], source[1], x, y)) {
					moveEnabled = true;
					dragging = false;	
					// Grabbing the cursor in mode 2 with no start yet stores a dummy move, so the
					// coming release is not taken as a tap, and taps action key 1048576 at once to
					// pick the start cell.
					if(mode == 2 && pickIndex == -1){
						textCache.add(new int[2]);
						input.tapKey(1048576);
					}			
				}
			} else if(mode == 6){
				// 按下点是否在当前地图块上
				moveEnabled = false;		
				// Mode 6 does the same against the cursor cell itself.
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
		// Action 1 turns the difference between this event's scaled values and the newest stored
		// move into drag inertia and restarts drift, but only while the view itself was being
		// dragged.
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
				// Any stored move means the gesture was a drag, so the release does nothing.
				if(textCache.size() != 0) break;
				if(mode == 0) {
					// Mode 0 taps: with no selection the action key is tapped for update to handle
					// at the cursor; with a selection not yet tracked, the view centre becomes the
					// cursor and tracking starts, with a one-time hint guarded by bit 0x400 of
					// values[6]; while tracking, a tap inside the unit's 26 by 38 box taps the
					// action key, which update turns into the details screen.
					if(hoverGuest == null) {
						input.tapKey(1048576);
					}
					else if(dragging2 == false) {
						gameState.gameData.values[4] = (scrollX + getProgress()/2);
						gameState.gameData.values[5] = (scrollY + getScaledViewHeight()/2);
						selectObject(hoverGuest);
						if(!BitOps.hasBits(gameState.gameData.values[6],
							0x0400)) {
							switchTo(MenuScreen.createTitledMessage(
								"开始追踪人物。<br>再次点击人物可查看详情。",
								""));
							gameState.gameData.values[6] |= 0x0400;
						}
						
					} else {
						int mx = scrollX + (o.x * 100 / maxSize);
						int my = scrollY + ((o.y - MAP_Y) * 100 / maxSize);
						it = hoverGuest;
						if(it.isGroundUnit() 
							&& GeometryUtil.containsPoint(mx, my, (int)it.x - 13,(int)(it.y - 38 - it.posZ), 26,38))
							input.tapKey(1048576);
					}
				} 
				// A release after grabbing the cursor taps the action key; mode 1 also starts
				// timed effect 3 carrying the cell and item.
				if(moveEnabled) {
					input.tapKey(1048576);
					if(mode == 1){
						int[] xy = getLastTileCoords();
						MainScene.mainPanel.createTimedEffect(3, 0, 0, -1, null).payload = new int[] {
							xy[0], xy[1], 
							buildItem};
					}					
				} else if(mode == 1 || mode == 2 
					|| mode == 3 || mode == 6) {
					// A tap elsewhere in modes 1, 2, 3 and 6 moves the cursor to the view centre,
					// fills the pan fields toward the tapped cell without changing mode, and sets
					// dirty.
					int[] xy = nearestFreeCell(
						scrollX + (o.x * 100 / maxSize), 
						scrollY + ((o.y - MAP_Y) * 100 / maxSize) );
				
					// 将当前坐标设为视野中央
					gameState.gameData.values[4] = (scrollX + getProgress()/2);
					gameState.gameData.values[5] = (scrollY + getScaledViewHeight()/2);
					Tile tile = gameState.mapData.tiles[xy[1]][xy[0]];
					hoverGuest = null;
					endMarker = null;
					anchorTile = tile;
					animFrame = 0;
					anchorX = gameState.gameData.values[4];
					anchorY = gameState.gameData.values[5];
					dragging2 = false;					
					dirty = true;
				}				
			}
			break;
		// Move: ignored until the pointer leaves a MIN_TOUCH_MARGIN square around the press point.
		case 8:
			// 按下后移动距离过小时不处理
			if(saved 
				&& Math.abs(mouseX - o.x) < MIN_TOUCH_MARGIN
				&& Math.abs(mouseY2 - o.y) < MIN_TOUCH_MARGIN) {
				break;
			}
			saved = false;	
			if(dragging) {
				if(dx * dx + dy * dy > 625) {
					dragged = true;
				}
				cooldown = 0;
				// Dragging the view moves the cursor against the finger in the cursor modes and
				// re-centres on it; in the others only the scroll moves.
				if(mode == 1 || mode == 2 
					|| mode == 3
					|| mode == 6) {
					centerOn(gameState.gameData.values[4] - (int)dx, gameState.gameData.values[5] - (int)dy);
				} else {
					setViewPosition(scrollX - (int)dx, scrollY - (int)dy);
				}
				
			}
			// A grabbed cursor follows the finger directly.
			if(moveEnabled){
				gameState.gameData.values[4] = x;
				gameState.gameData.values[5] = y;
			}

			if(mode == 1 || mode == 2 || mode == 3
				|| mode == 6)
				cooldown = 40;
			
			// 保存最近5次的拖动量
			int[] n;
			// Once five moves are stored, the oldest array is reused for the newest, which goes to
			// index 0.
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

		// Pinch: animTick accumulates o.amount within getPanelHeight() to 240 and maps to a zoom
		// with a dead zone, since values above 100 lose 40 but never go below 100: 100 to 140 all
		// give 100, 160 gives 120, and 90 stays 90.
		case 12:
			moveEnabled = false;
			animTick  = GameState.clampRange(
					animTick+o.amount, getPanelHeight(), HIGH_RESOLUTION);
			int scalar = animTick;
			applyZoom(scalar > 100 ? GameState.maxInt(scalar - 40, 100) : scalar);
			dragging = false;
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public final void setOption(int width, int height) {
		super.setOption(width, height);
	}

	/**
	 * Sets up the screen: reloads the seasonal city sheet, sets zoom 100 with animTick 120 (inside
	 * the pinch dead zone), builds the bar, the main menu and a fresh event queue, centres on the
	 * saved cursor and enters mode 0. The day's arrivals are laid out here only when values[18] is
	 * 0.
	 */
	@Override
	public final boolean load() {
		super.load();
		if(gameState.cityImage != null)
			gameState.cityImage.release();
		gameState.cityImage = null;
		gameState.mapId 
			= GameState.tierOf(gameState.gameData.values[1]);

		gameState.cityImage = new Sprite(
			"img" + gameState.mapId + ".inf", null);

		gameState.cityImage.load(FileCache.read(1, 8));
		maxSize = 100;
		animTick = 120;
		
	    buildBackground();
		mainMenuScreen = new MenuScreen(
			2, 5, 25);
		centerOn(gameState.gameData.values[4], gameState.gameData.values[5]);

		setMode(0);
		eventQueue = new Vector();
		if(gameState.gameData.values[18] == 0) {
			layoutItems();
		}	

		flashFrame = Integer.MAX_VALUE;

		app.applySetting(
			gameState.graphicsCache.ints[19]);
		return true;
	}

	/**
	 * Switches mode and sets the two titles from offsets, resetting the hint fade, dirty and
	 * pendingScreen. cellEnabled, pickIndex and gold are left as they are, so modes 1 to 3 are
	 * entered through prepareItem or enterPlacement.
	 */
	public final void setMode(int newMode) {
		int[] n = offsets[newMode];
		if(n != null) {
			int x1 = n[0];
			int y1 = n[1];
			setTitles(
				GameState.labelTexts[x1], 
				GameState.labelTexts[y1]);
		}
		hintTimer = 0;
		dirty = false;
		pendingScreen = null;
		mode = newMode;
	}
	

  /**
   * Cell of the last mode 1 placement; moving the cursor off it ends placeCooldown early.
   */
  private int lastPlacedX;
  private int lastPlacedY;
  private MenuScreen pendingScreen;
  private MenuScreen mainMenuScreen;
  private int frameCounter;
  private int selectedType;
  /**
   * Counts down once per mode 0 first pass and is set to 6 when a unit becomes hovered; an
   * empty-ground press or move drops the selection once it is 0 or less.
   */
  private int selectionTimer;
  /**
   * columnSteps and rowSteps are the remaining outward steps of the mode 5 edge animation; rows
   * are done first.
   */
  private int columnSteps;
  private int rowSteps;
  /**
   * Entries [kind, ...] handled in mode 0 passes: 0 fires an event, 1 opens a menu, 2 sets active,
   * 3 starts a reservation.
   */
  private Vector eventQueue;
  private int updateState;
  private int updateStep;
  /**
   * Crop whose guest is being given a room in mode 6; its index becomes the room's orderIndex.
   */
  private Crop reservingGuest;
  /**
   * 1 when mode 6 ended with a room reserved, 0 when it was cancelled.
   */
  private int reservationResult;
  /**
   * Runs the pan in any mode and skips the rest of each pass until the pan ends.
   */
  private boolean focusing;
  /**
   * Read and cleared at the start of update; when it was set, that update runs one pass and skips
   * everything after the event queue, including dialogs, time and units.
   */
  private boolean quickStep;
  /**
   * Set by advanceTime when the hour wraps; update saves once after all passes.
   */
  private boolean saveRequested;
  /**
   * 40 after a mode 1 placement, lowered by one each pass.
   */
  public int placeCooldown;
  public int markerX;
  public int markerY;
  public int pointerX;
  public int pointerY;
  /**
   * facilityTypes index of the item in modes 1 and 2; clearTargetFlag treats -1 as none.
   */
  private int buildItem;

  /**
   * Runs one or two simulation passes, two only in mode 0 with ints[11] at 1, and one after
   * quickStep. Each pass clears hover data and runs the pan and mode 5 animations; mode 0 then
   * fires pending events, advances time by 120 or 2400 ticks, releases arrivals, lets units think
   * and move, ticks objects and handles taps, while the other modes handle their own taps on the
   * first pass. A requested save happens after all passes.
   */
  @Override
  public final boolean update() throws IOException {
    // fast mode runs two simulation passes per frame
    int passes = gameState.gameData.ints[11] == 1 ? 2 : 1;
    int passCount = this.mode != 0 ? 1 : passes;
    this.updateState = 1;
    this.updateStep = 0;

    boolean quick = this.quickStep;
    this.quickStep = false;
    if (quick) {
      passCount = 1;
    }

    // Keys 4 and 3 open the main menu and menu 8 before any pass runs.
    if (GameState.isKeyPressed(4)) {
      return switchTo(this.mainMenuScreen);
    }
    if (GameState.isKeyPressed(3)) {
      return switchTo(new MenuScreen(8));
    }

    passLoop:
    for (int pass = 0; pass < passCount; pass++) {
      areaWidth = (theme.getWidth() - 0);
      areaHeight = (theme.getHeight() - 24);

      this.updateStep = 1;
      gameState.hoverIndex = -1;
      gameState.hoverTarget = null;
      gameState.hoverX = -1;
      gameState.hoverY = -1;
      gameState.refreshView(gameState.viewMode());
      this.updateStep = 2;
      // A pending screen skips every later pass and is cleared on the first.
      if (this.pendingScreen != null) {
        if (pass > 0) {
          continue;
        }
        this.pendingScreen = null;
      }
      this.updateStep = 3;

      this.frameCounter = ((this.frameCounter + 1) % Integer.MAX_VALUE);
      int hour = gameState.currentTicks() / 3600;
      this.updateStep = 4;
      this.updateStep = 5;
      // Later passes are skipped once another screen is on top.
      if ((pass > 0) && (display.topScreen() != this)) {
        continue;
      }

      gameState.tick();
      this.updateStep = 6;
      this.updateStep = 7;
      this.updateStep = 8;
      this.updateStep = 9;
      // The pan interpolates from (anchorX, anchorY) to a point 10 pixels above the unit's feet,
      // or to the tile's middle, over six frames, keeping the cursor shown; mode 4 then returns to
      // mode 0.
      if ((this.mode == 4) || (this.focusing)) {
        int targetX;
        int targetY;
        if (this.endMarker != null) {
          targetX = (int)this.endMarker.x;
          targetY = (int)this.endMarker.y - 10 - this.endMarker.posZ;
        } else {
          targetX = this.anchorTile.px + 30;
          targetY = this.anchorTile.py + 15;
        }

        centerOn(Interpolation.interpolateInt(this.anchorX, targetX, 5, this.animFrame, 0),
          Interpolation.interpolateInt(this.anchorY, targetY, 5, this.animFrame, 0));
        this.cooldown = 40;

        if (++this.animFrame >= 6) {
          if (this.mode == 4) {
            setMode(0);
          } else {
            this.focusing = false;
          }
        }
      }
      if (this.focusing) {
        continue;
      }

      if (this.mode == 5) {
        // map edge shrinking animation
        TileMap map = gameState.mapData;
        // The pivot sits near the middle of the edge being moved: in the row just above minRow
        // while rows remain, otherwise in the column just left of minCol, 3 cells before the
        // middle.
        Tile pivot;
        if (this.rowSteps > 0) {
          int span = map.maxCol - map.minCol;
          pivot = map.tiles[map.minRow - 1][span / 2 + map.minCol - 3];
        } else {
          int span = map.maxRow - map.minRow;
          pivot = map.tiles[span / 2 + map.minRow - 3][map.minCol - 1];
        }

        int pivotX = pivot.px;
        int pivotY = pivot.py;

        // Frames 0 to 9 pan the view from the anchor toward the pivot.
        if (this.animFrame <= 9) {
          pivotX = Interpolation.interpolateInt(this.anchorX, pivotX, 8, this.animFrame, 0);
          pivotY = Interpolation.interpolateInt(this.anchorY, pivotY, 8, this.animFrame, 0);
          centerOn(pivotX, pivotY);
          this.cooldown = 40;
        }
        int first;
        int last;
        if (this.rowSteps > 0) {
          first = map.minCol;
          last = map.maxCol - 1;
        } else {
          first = map.minRow;
          last = map.maxRow - 1;
        }

        // Frame 20, with live off, hides the two rows (or columns) outside the edge behind
        // effects, pushes their old kinds onto the outer cell's history, the edge's first with the
        // outer's below it, and at both ends gives the edge cell the inner cell's kind, or the
        // kind saved before a width-5 stage was built there.
        if (this.animFrame == 20) {
          gameState.mapData.live = false;

          for (int k = first - 1; k <= last + 1; k++) {
            Tile outer;
            Tile edge;
            Tile inner;
            if (this.rowSteps > 0) {
              outer = map.tiles[map.minRow - 2][k];
              edge = map.tiles[map.minRow - 1][k];
              inner = map.tiles[map.minRow + 2][k];
            } else {
              outer = map.tiles[k][map.minCol - 2];
              edge = map.tiles[k][map.minCol - 1];
              inner = map.tiles[k][map.minCol + 2];
            }
            gameState.effects.addElement(new int[] { outer.px, outer.py, -2 });

            outer.setVisible(false);
            outer.history.insertElementAt(new short[] { (short)outer.kind(), (short)outer.variant() }, 0);
            outer.history.insertElementAt(new short[] { (short)edge.kind(), (short)edge.variant() }, 0);
            gameState.effects.addElement(new int[] { edge.px, edge.py, 0 });
            edge.setVisible(false);
            if ((k == first - 1) || (k == last + 1)) {
              int kind = inner.kind();
              int variant = inner.variant();
              if ((inner.getStage().width == 5) && (inner.history.size() > 0)) {
                short[] saved = (short[])inner.history.elementAt(0);
                kind = saved[0];
                variant = saved[1];
              }

              edge.setTile(kind, variant);
            }
          }

          gameState.mapData.live = true;

          resetDistances();
        }
        // Frame 23 gives each outer cell the kind saved first in its history, the former edge
        // kind, so the edge appears one cell further out.
        if (this.animFrame == 23) {
          gameState.mapData.live = false;
          for (int k = first - 1; k <= last + 1; k++) {
            Tile outer;
            if (this.rowSteps > 0) {
              outer = map.tiles[map.minRow - 2][k];
            } else {
              outer = map.tiles[k][map.minCol - 2];
            }

            short[] saved = (short[])outer.history.firstElement();
            outer.history.removeElementAt(0);

            outer.setTile(saved[0], saved[1]);
          }

          gameState.mapData.live = true;

          resetDistances();
        }

        if ((this.animFrame == 28) && ((this.rowSteps > 0) || (this.columnSteps > 0))) {
          if (this.rowSteps > 0) {
            map.minRow -= 1;

            this.rowSteps -= 1;

            if ((this.rowSteps == 0) && (this.columnSteps > 0)) {
              this.animFrame = 0;
              this.anchorX = pivotX;
              this.anchorY = pivotY;
            }
          } else if (this.columnSteps > 0) {
            map.minCol -= 1;

            this.columnSteps -= 1;
          }
          if ((this.animFrame == 28) && ((this.rowSteps > 0) || (this.columnSteps > 0))) {
            this.animFrame = 19;
          }
        }
        if (this.animFrame >= 40) {
          gameState.mapData.animateChanges(true);
          gameState.mapData.rebuildLists();
          map.refreshViewport();
          centerOn(scrollX + areaWidth / 2, scrollY + areaHeight / 2);
          setMode(0);
          this.active = false;
          gameState.triggerEvent(139, null, null);
          display.insertScreenAtBottom(this);
        }
        this.animFrame += 1;
      }

      if (this.mode == 0) {
        for (int b = 0; b < gameState.mapData.objects.size(); b++) {
          Tile2 building = (Tile2)gameState.mapData.objects.elementAt(b);
          if ((building.resolveType().width == 9) && (building.dirty)) {
            building.refreshNeighbors();
            break;
          }
        }

        this.updateStep = 10;
        if (!gameState.isFlagSet(142)) {
          for (int i = 0; i < gameState.visitCounts.length; i++) {
            if ((gameState.visitCounts[i] > 0) && (gameState.guestTypes[i].level == 0)) {
              gameState.triggerEvent(142, null, null);
              break;
            }
          }
        }

        if (!gameState.isFlagSet(113)) {
          if (gameState.gameData.longs[0] < 50000L) {
            gameState.gameData.ints[20] = GameState.minInt(gameState.gameData.ints[20] + 1, 100);
            if (gameState.gameData.ints[20] >= 100) {
              gameState.triggerEvent(113, null, null);
              gameState.showMessage(0, formatLocalized("得到临时收入 <co=000080><0></co>", formatMoney("元", 150000L)));
            }
          } else {
            gameState.gameData.ints[20] = 0;
          }
        }

        for (int i = 0; i < gameState.badges.length; i++) {
          if ((gameState.badges[i] != null) && (!gameState.isFlagSet(gameState.badges[i].eventId)) &&
            (gameState.isMet(gameState.badges[i].condition))) {
            gameState.triggerEvent(gameState.badges[i].eventId, null, null);
            continue passLoop;
          }
        }

        // handle at most one queued event per pass; flag entries don't count
        while (this.eventQueue.size() > 0) {
          int[] entry = this.eventQueue.size() == 0 ? null :
            (int[])this.eventQueue.firstElement();

          int kind = entry[0];
          if (kind == 1) {
            switchTo(new MenuScreen(entry[1]));
            this.eventQueue.removeElementAt(0);
            break;
          }
          if (kind == 0) {
            gameState.triggerEvent(entry[1], gameState.gameData.strings[0], null);
            this.eventQueue.removeElementAt(0);
            break;
          }
          if (kind == 2) {
            this.active = (entry[1] == 1);
            this.eventQueue.removeElementAt(0);
            continue;
          }
          if (kind == 3) {
            if (entry[1] == 0) {
              Crop guest = gameState.crops[entry[2]];
              this.reservingGuest = guest;

              ItemData item = gameState.guestTypes[guest.maxHarvest];
              gameState.triggerEvent(161, new StringBuilder(String.valueOf(gameState.gameData.strings[0])).
                append("\t").append(item.name).toString(), null);
              gameState.showHint("请选择客房", 88);
              setMode(6);
            }
            this.eventQueue.removeElementAt(0);
          }
          break;
        }

        this.updateStep = 11;
        if ((this.eventQueue.size() > 0) || (this.mode != 0)) {
          continue;
        }
        this.updateStep = 12;
        if (!quick) {
          if ((gameState.dialogs.size() == 0) && (gameState.pendingDialogs.size() > 0)) {
            Object[] dialog = (Object[])gameState.pendingDialogs.firstElement();

            gameState.pendingDialogs.removeElementAt(0);
            String text = (String)dialog[2];
            gameState.openDialog((int[])dialog[0], text.length() == 0);

            if (text.length() > 0) {
              gameState.showMessage(((Integer)dialog[1]).intValue(), (String)dialog[2]);
            }
          }

          if ((gameState.gameData.ints[30] != -1) && (gameState.dialogs.size() == 0)) {
            Scoreboard board = gameState.scoreboards[gameState.gameData.ints[30]];
            if (board.weekStarted) {
              if (board.weekStartTime == board.weekOffset) {
                gameState.showMessage(0, formatLocalized("本月是<co=000080><0></co>的发售日", board.title));
              } else if (board.weekStartTime == board.weekOffset - 1) {
                gameState.showMessage(0, formatLocalized("下月是<co=000080><0></co>的发售日", board.title));
              }
            }
            gameState.gameData.ints[30] = -1;
          }

          int count = gameState.scheduled.size();
          for (int i = 0; i < count; i++) {
            FormState task = (FormState)gameState.scheduled.elementAt(i);
            if (task.hour != -1) {
              if (hour != task.hour) {
                continue;
              }
              task.hour = -1;
            }
            task.delay -= 1;
            if (task.delay <= 0) {
              gameState.scheduled.removeElementAt(i);
              i--;
              count--;
              gameState.gameData.ints[8] = task.slot;
              gameState.execute(gameState.lookup(task.targetId), task.first, task.second, task.extra);
            }
          }

          this.updateStep = 13;
          if (pass == 0) {
            gameState.clocks.entries[0].advance();
            gameState.clocks.entries[1].advance();
          }

          // time runs fast outside 10:00-17:00 unless someone is still active
          int fastForward = (hour >= 10) && (17 >= hour) ? 0 : 1;

          if (gameState.layout.size() > 0) {
            fastForward = 0;
          }

          if (fastForward != 0) {
            for (int i = 0; (i < gameState.units.size()) && (fastForward != 0); i++) {
              Unit unit = (Unit)gameState.units.elementAt(i);
              if ((unit.role == 1) && (!BitOps.hasBits(unit.flags, 512)) &&
                ((unit.stayDays != 0) || (BitOps.hasBits(unit.flags, 4096))) && (unit.activity != 9)) {
                fastForward = 0;
              }
            }
          }

          int step;
          if (fastForward != 0) {
            step = 2400;
          } else {
            step = 120;
          }

          int timeBefore = gameState.gameData.ints[3];
          int secondsBefore = gameState.currentTicks();
          advanceTime(step);
          int secondsAfter = gameState.currentTicks();
          int hourAfter = secondsAfter / 3600;

          if (gameState.isClosedDay()) {
            gameState.layout.removeAllElements();
          } else {
            for (int i = gameState.layout.size() - 1; i >= 0; i--) {
              int[] arrival = (int[])gameState.layout.elementAt(i);
              if (--arrival[1] > 0) {
                continue;
              }

              Tile roomTile = null;
              if (arrival[2] != -1) {
                int guestId = arrival[2];

                for (int b = 0; b < gameState.mapData.objects.size(); b++) {
                  Tile2 building = (Tile2)gameState.mapData.objects.elementAt(b);
                  if ((building.resolveType().width == 0) && (building.orderIndex == guestId)) {
                    roomTile = gameState.mapData.tiles[building.row][building.col];
                    break;
                  }
                }
              }

              Unit unit = spawnUnit(arrival, roomTile);
              if (unit != null) {
                gameState.layout.removeElementAt(i);

                if (arrival[2] != -1) {
                  MenuScreen screen = new MenuScreen(26);
                  screen.guestType = gameState.guestTypes[gameState.crops[arrival[2]].maxHarvest];
                  screen.border = gameState.crops[arrival[2]];

                  switchTo(screen);
                  if ((roomTile != null) && ((unit.room == null) || (unit.room != roomTile.owner()))) {
                    roomTile.owner().orderIndex = -1;
                  }
                  selectObject(unit);
                }
              } else {
                arrival[1] = (GameState.randomBelow(20) + 40);
                if (arrival[2] != -1) {
                  if (roomTile != null) {
                    roomTile.owner().orderIndex = -1;
                  }

                  gameState.layout.removeElementAt(i);
                }
              }
            }
          }

          if (GameState.randomBelow(38 -
            GameState.seasonRate(gameState.gameData.ints[1]) * 38 / 100 + 38) == 0) {
            spawnPathMarker();
          }

          this.updateStep = 14;

          if ((gameState.gameData.ints[13] == 0) && (gameState.gameData.ints[0] == 15) && (gameState.gameData.ints[1] == 2) &&
            (gameState.gameData.ints[2] == 3) && (gameState.gameData.ints[3] + step >= 86400)) {
            gameState.gameData.ints[13] = 1;
            gameState.graphicsCache.ints[11] = 1;

            gameState.commit();
            gameState.triggerEvent(102, new StringBuilder(String.valueOf(gameState.gameData.strings[0])).append("\t").append(15).toString(), null);
            switchTo(new MenuScreen(11));
            continue;
          }
          this.updateStep = 15;
          boolean visited = false;
          if ((secondsBefore < 47700) && (47700 <= secondsAfter)) {
            visited = gameState.tryVisit(2, true, true);
          }
          if ((!visited) && (!gameState.isClosedDay()) && (timeBefore < 43200) &&
            (43200 <= gameState.gameData.ints[3])) {
            visited = gameState.tryVisit(1, true, true);
          }

          if ((!visited) && (!gameState.isClosedDay())) {
            gameState.gameData.ints[7] -= 1;
            if ((gameState.gameData.ints[7] <= 0) && (gameState.dialogs.size() == 0)) {
              if (gameState.tryVisit(0, true, true)) {
                gameState.gameData.ints[7] = 60;
              } else {
                gameState.gameData.ints[7] = 20;
              }
            }
          }

          this.updateStep = 16;
          this.updateStep = 17;
          this.updateStep = 18;
          for (int i = 0; i < gameState.units.size(); i++) {
            ((Unit)gameState.units.elementAt(i)).think();
          }
          this.updateStep = 19;
          for (int i = 0; i < gameState.units.size(); i++) {
            ((Unit)gameState.units.elementAt(i)).move();
          }

          // at night, rooms whose guests are all settled go to sleep
          if ((hourAfter < 10) || (17 < hourAfter)) {
            int now = gameState.currentTicks();
            for (int b = 0; b < gameState.mapData.objects.size(); b++) {
              Tile2 building = (Tile2)gameState.mapData.objects.elementAt(b);
              if ((building.units.size() != 0) &&
                (building.resolveType().width == 0) &&
                (!building.active)) {
                boolean allSettled = true;

                for (int o = 0; o < building.units.size(); o++) {
                  Unit occupant = (Unit)building.units.elementAt(o);
                  if (BitOps.hasBits(occupant.flags, 516)) {
                    allSettled = false;
                    break;
                  }
                  if (occupant.activity != 9) {
                    if (occupant.activity == 8) {
                      boolean closed = gameState.isClosedDay();
                      if ((closed && occupant.waitTime >= 40) || (!closed && occupant.waitTime >= 40) ||
                        (occupant.waitTime >= 4 && occupant.isDue(now))) {
                        continue;
                      }
                    }
                    allSettled = false;
                  }
                }

                if (allSettled) {
                  building.active = true;
                  for (int o = 0; o < building.units.size(); o++) {
                    ((Unit)building.units.elementAt(o)).setActivity(9);
                  }
                }
              }
            }
          }
          if ((this.hoverGuest != null) && (gameState.units.indexOf(this.hoverGuest) == -1)) {
            this.hoverGuest = null;
          }
          this.updateStep = 20;
          gameState.mapData.live = false;
          boolean changed = false;
          for (int b = 0; b < gameState.mapData.objects.size(); b++) {
            if (((Tile2)gameState.mapData.objects.elementAt(b)).tick()) {
              changed = true;
            }
          }

          gameState.mapData.live = true;
          if (changed) {
            gameState.mapData.rebuildLists();
            gameState.mapData.animateStrength(true);
            gameState.mapData.resetCounts();
            gameState.mapData.animateChanges(true);
            gameState.mapData.animateGrowth(true);
            gameState.mapData.cleanupDead();
            gameState.mapData.setFlagged(true);
            resetDistances();
          }

          this.updateStep = 21;

          this.updateStep = 22;
          if ((pass == 0) && (this.mode == 0)) {
            this.selectionTimer -= 1;
            if (updateScroll()) {
              Unit found = findUnitAt();
              if ((this.hoverGuest != null) && (gameState.units.indexOf(this.hoverGuest) == -1)) {
                this.hoverGuest = null;
              }
              if (found == null) {
                if (this.hoverGuest != null) {
                  int[] cell = getLastTileCoords();
                  if ((gameState.mapData.isValidTile(cell[0], cell[1])) &&
                    (gameState.mapData.tiles[cell[1]][cell[0]].hasFlag(32))) {
                    this.hoverGuest = null;
                  }
                  if (this.selectionTimer <= 0) {
                    this.hoverGuest = null;
                  }
                }
              } else {
                this.hoverGuest = found;
                this.selectionTimer = 6;
              }
              this.dragging2 = false;
            } else if ((!this.dragging2) && (this.cooldown > 0)) {
              Unit found = findUnitAt();
              if (found != null) {
                this.hoverGuest = found;
                this.selectionTimer = 6;
              }
            }

            if (this.dragging2) {
              if (this.hoverGuest == null) {
                this.dragging2 = false;
              } else {
                centerOn((int)this.hoverGuest.x, (int)(this.hoverGuest.y - 10.0F - this.hoverGuest.posZ));
              }
            }

            if (this.input.isTriggered(1048576)) {
              if (this.hoverGuest != null) {
                if (this.dragging2) {
                  MenuScreen screen = new MenuScreen(21);
                  screen.guest = this.hoverGuest;
                  screen.guestType = this.hoverGuest.profile();

                  switchTo(screen);
                  continue;
                }
                selectObject(this.hoverGuest);
                continue;
              }
              int[] cell = getLastTileCoords();
              if (gameState.mapData.isInBounds(cell[0], cell[1])) {
                Tile tile = gameState.mapData.tiles[cell[1]][cell[0]];
                if (tile.hasFlag(32)) {
                  MenuScreen screen = new MenuScreen(16);
                  screen.cell = tile;
                  switchTo(screen);
                  continue;
                }
              }
            }
          }
        }
      } else if (this.mode == 1) {
        if (this.placeCooldown > 0) this.placeCooldown -= 1;
        if (pass == 0) {
          updateScroll();
          int[] cell = getLastTileCoords();
          if ((this.placeCooldown > 0) && ((cell[0] != this.lastPlacedX) || (cell[1] != this.lastPlacedY))) {
            this.placeCooldown = 0;
          }
          if (this.input.isTriggered(1048576)) {
            Stage stage = gameState.facilityTypes[this.buildItem];
            boolean outside = (cell[1] < 0) || (this.cellEnabled.length <= cell[1]) || (cell[0] < 0) || (this.cellEnabled[0].length <= cell[0]);

            if (!outside) {
              if (!this.cellEnabled[cell[1]][cell[0]]) {
                switchTo(MenuScreen.createMessage("此地不能建造"));
                continue;
              }
              if (stage.startCoins > gameState.gameData.longs[0]) {
                switchTo(MenuScreen.createMessage("资金不足"));
                continue;
              }
              gameState.spend(stage.startCoins);
              gameState.record(1, 2, stage.startCoins);

              Tile tile = gameState.mapData.tiles[cell[1]][cell[0]];
              if ((tile.kind() != -1) && (!tile.hasFlag(4))) {
                tile.history.insertElementAt(new short[] { (short)tile.kind(), (short)tile.variant() }, 0);
              }
              if (stage.hasFlag(64)) {
                gameState.buildLimits[this.buildItem] = GameState.maxInt(gameState.buildLimits[this.buildItem] - 1, 0);
              }
              gameState.mapData.placeUnit(this.buildItem, cell[0], cell[1]);

              if ((gameState.facilityTypes[this.buildItem].hasFlag(64)) && (gameState.buildLimits[this.buildItem] <= 0)) {
                setMode(0);
              } else {
                prepareItem(this.buildItem);
              }
              this.lastPlacedX = cell[0];
              this.lastPlacedY = cell[1];
              this.placeCooldown = 40;
              clearTargetFlag();
            }
          } else if (GameState.isKeyPressed(2)) {
            gameState.clearHint();
            setMode(0);
          } else if (GameState.isKeyPressed(12)) {
            // switch between the paired variants of an item
            int item = this.buildItem;
            if (item == 64) { item = 102;
            } else if (item == 102) { item = 64;
            } else if (item == 63) { item = 101;
            } else if (item == 101) item = 63;
            prepareItem(item);
          }
        }
      } else if (this.mode == 3) {
        if (pass == 0) {
          updateScroll();
          if (this.input.isTriggered(1048576)) {
            int[] cell = getLastTileCoords();
            boolean noFunds;
            if (this.pickIndex != -1) {
              int cost = sumByType(this.selectedType);
              if ((cost <= 0) || (cost <= gameState.gameData.longs[0])) {
                gameState.spend(cost);
                gameState.record(1, 2, cost);
                gameState.mapData.live = false;

                Vector cells = findReachableCells();

                for (int i = 0; i < cells.size(); i++) {
                  int[] position = (int[])cells.elementAt(i);
                  Tile tile = gameState.mapData.tiles[position[1]][position[0]];
                  Stage definition = tile.getStage();
                  if ((definition != null) && (definition.index == this.selectedType)) {
                    gameState.mapData.clearTile(tile);
                  }
                }
                gameState.mapData.live = true;
                gameState.mapData.resetCounts();
                gameState.mapData.animateStrength(true);
                gameState.mapData.animateChanges(true);
                gameState.mapData.animateGrowth(true);
                gameState.mapData.cleanupDead();
                gameState.mapData.setFlagged(true);
                resetDistances();
                enterPlacement();
                clearTargetFlag();
                noFunds = false;
              } else {
                noFunds = true;
              }
            } else if (!((cell[1] < 0) || (this.cellEnabled.length <= cell[1]) || (cell[0] < 0) || (this.cellEnabled[0].length <= cell[0]))
              && (this.cellEnabled[cell[1]][cell[0]])) {
              Tile tile = gameState.mapData.tiles[cell[1]][cell[0]];
              if (tile.hasFlag(256)) {
                this.selectedType = tile.kind();
                this.pickIndex = cell[0];
                this.gold = cell[1];
                noFunds = false;
              } else {
                int cost = tile.removalCost();
                if ((cost > 0) && (cost > gameState.gameData.longs[0])) {
                  noFunds = true;
                } else {
                  gameState.spend(cost);
                  gameState.record(1, 2, cost);
                  if (tile.hasFlag(64)) {
                    gameState.buildLimits[tile.kind()]++;
                  }
                  Tile2 attached = tile.owner();
                  if (attached != null) {
                    gameState.buildLimits[attached.getTypeId()]++;
                  }
                  gameState.mapData.clearTile(tile);

                  enterPlacement();
                  clearTargetFlag();
                  noFunds = false;
                }
              }
            } else {
              noFunds = false;
            }
            if (noFunds) {
              switchTo(MenuScreen.createMessage("资金不足"));
              continue;
            }
          } else if (GameState.isKeyPressed(2)) {
            gameState.clearHint();
            setMode(0);
          }
        }
      } else if (this.mode == 2) {
        if (pass == 0) {
          updateScroll();
          int[] cell = getLastTileCoords();
          if (this.input.isTriggered(1048576)) {
            boolean outside = (cell[1] < 0) || (this.cellEnabled.length <= cell[1]) || (cell[0] < 0) || (this.cellEnabled[0].length <= cell[0]);
            if (this.pickIndex != -1) {
              int cost = sumVisibleZ(this.buildItem);
              if (cost > gameState.gameData.longs[0]) {
                switchTo(MenuScreen.createMessage("资金不足"));
                continue;
              }
              gameState.spend(cost);
              gameState.record(1, 2, cost);

              gameState.mapData.live = false;

              Vector cells = findReachableCells();

              for (int i = 0; i < cells.size(); i++) {
                int[] position = (int[])cells.elementAt(i);
                Tile tile = gameState.mapData.tiles[position[1]][position[0]];

                if (canPlaceBuilding(gameState.facilityTypes[this.buildItem].index, tile.col, tile.row)) {
                  if ((tile.kind() != -1) && (!tile.hasFlag(4))) {
                    tile.history.insertElementAt(new short[] { (short)tile.kind(), (short)tile.variant() }, 0);
                  }
                  gameState.mapData.placeUnit(this.buildItem, position[0], position[1]);
                }
              }
              gameState.mapData.live = true;
              gameState.mapData.resetCounts();
              gameState.mapData.animateStrength(true);
              gameState.mapData.animateChanges(true);
              gameState.mapData.animateGrowth(true);
              gameState.mapData.cleanupDead();
              gameState.mapData.setFlagged(true);
              resetDistances();
              prepareItem(this.buildItem);
              clearTargetFlag();
            } else if (!outside) {
              this.pickIndex = cell[0];
              this.gold = cell[1];
              setTitles(GameState.labelTexts[0], GameState.labelTexts[13]);
            }
          } else if (GameState.isKeyPressed(2)) {
            gameState.clearHint();
            setMode(0);
          } else if (GameState.isKeyPressed(13)) {
            gameState.clearHint();
            this.pickIndex = -1;
            this.gold = -1;

            setTitles(GameState.labelTexts[0], GameState.labelTexts[2]);
          }
        }
      } else if ((this.mode == 6) && (pass == 0)) {
        updateScroll();
        int[] cell = getLastTileCoords();
        if (this.input.isTriggered(1048576)) {
          if (gameState.mapData.isInBounds(cell[0], cell[1])) {
            Tile tile = gameState.mapData.tiles[cell[1]][cell[0]];
            if (tile.getStage() != null && tile.getStage().width == 0) {
              Tile2 room = tile.owner();
              if (room.orderIndex != -1) {
                switchTo(MenuScreen.createMessage("已经有预约客人"));
                continue;
              }

              gameState.mapData.expireFlagged();
              if (!containsCell(gameState.mapData.getObjectsByKind(9), tile)) {
                switchTo(MenuScreen.createMessage("房间和玄关不相连"));
                continue;
              }

              room.orderIndex = this.reservingGuest.index;
              gameState.invest(this.reservingGuest);

              gameState.clearHint();
              setMode(0);
              display.insertScreenAtBottom(this);
              this.reservationResult = 1;
              continue;
            }
          }
        } else if (GameState.isKeyPressed(2)) {
          gameState.clearHint();
          setMode(0);
          display.insertScreenAtBottom(this);
          this.reservationResult = 0;

          continue;
        }
      }

      if (pass == 0) {
        if (GameState.isKeyPressed(4)) {
          switchTo(this.mainMenuScreen);
          continue;
        }
        if (GameState.isKeyPressed(3)) {
          switchTo(new MenuScreen(8));
          continue;
        }
        if (GameState.isKeyPressed(7)) {
          gameState.gameData.ints[12] = ((gameState.gameData.ints[12] + 1) % 2);

          if (gameState.gameData.ints[12] == 1) {
            if ((this.mode != 1) && (this.mode != 2)) {
              gameState.showHint("可拆除的地方用黄色方框表示", 44);
            } else {
              gameState.showHint("可建造的地方用黄色方框表示", 44);
            }
          } else {
            gameState.clearHint();
          }
        }
      }
      this.updateStep = 23;
      gameState.postUpdate();
      this.updateStep = 24;
    }

    if (this.saveRequested) {
      gameState.saveGame(true);
      this.saveRequested = false;
    }
    this.updateState = -1;
    return true;
  }

	private int stepCount;
	private int inputPhase;

	public final void openSelection(int c, int r){
		hoverGuest = null;
        endMarker = null;
        animFrame=0;
		anchorX = gameState.gameData.ints[4];
        anchorY = gameState.gameData.ints[5];
        setMode(5);
        dragging2 = false;
        active = true;
        columnSteps = c;
        rowSteps = r;
		display.showScreen(this);
	}
	@Override
	public final boolean unload(){
    	if(gameState.canvas != null){
    		gameState.canvas.release();
        }
    	gameState.canvas = null;
    	if(gameState.surface != null){
    		gameState.surface.release();
        }
    	gameState.surface = null;
    	app.countPending();
    	return true;
	}
	public final boolean prepareItem(int j)
    {
        Stage stage = gameState.facilityTypes[j];
        buildItem = j;
        pickIndex = -1;
        gold = -1;
        if(BitOps.hasBits(stage.flags, 256))
        {
        	setMode(2);
        } else
        {
        	setMode(1);
        }
        if(stage.index == 64 || stage.index == 63 || stage.index == 102 || stage.index == 101)
        {
            setTitles(GameState.labelTexts[12], GameState.labelTexts[offsets[mode][1]]);
        }
        int size[] = new int[2];
        size[0] = gameState.mapData.getWidth();
        size[1] = gameState.mapData.getHeight();
        cellEnabled = new boolean[size[0]][size[1]];
        for(int l = 0; l < cellEnabled.length; l++)
        {
            for(int k = 0; k < cellEnabled[l].length; k++)
            {
            	cellEnabled[l][k] = canPlaceBuilding(buildItem, k, l);
            }

        }

        blinkPhase = 0;
        hintTimer = 0;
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
        	gameState.surface.release();
        }
        gameState.surface = Sprite.create(MainScene.mainPanel.getWidth(), 24);
        gameState.canvas = gameState.surface.getGraphics();
        cachedLevel = -1;
        cachedStage = -1;
        frameCount3 = -1;
        startTime = -1L;
        cachedRank = -1;
        ColorUtil g = gameState.canvas;
        g.setColor(ColorUtil.rgb(0, 0, 0));
        g.fillRect(0.0F, 0.0F, gameState.surface.getWidth(), gameState.surface.getHeight());
        int cell[] = gameState.board.layers[5].getPart(0, 0);
        Sprite gdata = gameState.board.tileImages[cell[1]];
        g.drawImage(gdata, 0.0F, 0.0F, 0, 0, 26, cell[5]);
        // repeat the middle section of the frame across the screen width
        int k;
        for(int i = 26; i < MainScene.mainPanel.getWidth(); i += k)
        {
            k = GameState.clampRange((cell[4] - 2) - 26, 1, MainScene.mainPanel.getWidth() - i);
            g.drawImage(gdata, i, 0.0F, 26, 0, k, cell[5]);
        }

        g.drawImage(gdata, MainScene.mainPanel.getWidth() - 2, 0.0F, cell[4] - 2, 0, 2, cell[5]);
        resetDistances();
    }
	public final boolean enterPlacement()
    {
        setMode(3);
        pickIndex = -1;
        gold = -1;
        int[] size = new int[2];
        size[0] = gameState.mapData.getWidth();
        size[1] = gameState.mapData.getHeight();
        cellEnabled = new boolean[size[0]][size[1]];
        for(int j = 0; j < cellEnabled.length; j++)
        {
            for(int i = 0; i < cellEnabled[j].length; i++)
            {
            	Tile tile = gameState.mapData.tiles[j][i];
                Stage city = tile.getStage();
                if(tile.getAnchor() != null)
                {
                    city = tile.getAnchor().getType();
                }
                cellEnabled[j][i] = false;
                if(gameState.mapData.isInBounds(i, j))
                {
                    if(city != null) {
                    	cellEnabled[j][i] = BitOps.hasBits(city.flags, 16);
                    }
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
        hintTimer = 0;
        dirty = false;
        return true;
    }
	private int viewWidth() { return getProgress(); }
	public final int getProgress()
    {
        return (MainScene.mainPanel.getWidth() - 0) * 100 / maxSize;
    }
	public final int offsetX() { return 0 - scrollX; }
    public final int offsetY() { return 24 - scrollY; }
	@Override
	public final String toString()
    {
        return "GameForm:" + mode + "," + inputPhase + "," + gestureState;
    }
}
