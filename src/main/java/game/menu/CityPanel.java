package game.menu;

import board.FormState;
import board.Tile;
import board.Tile2;
import board.TileMap;
import board.Unit;
import data.Crop;
import data.Stage;
import data.UnitType;
import game2.NameInputDialog;
import game.GameState;
import java.util.Vector;

import ralrarex.android.e.math.Vector3;
import ralrarex.android.geometry.GeometryUtil;
import ralrarex.android.io.ObjectList;
import ralrarex.android.ui.Bitmap;
import ralrarex.android.ui.ColorUtil;
import ralrarex.android.ui.Input;
import ralrarex.android.ui.Sprite;

/**
 * City map panel that spawns units toward homes through gates, checks building placement and
 * queues the visible part of the map for drawing.
 */
public final class CityPanel extends GameForm {

    private static final int[][] offsets = {
        {3,4},{0,2},{0,2},{0,2},{0,0},{0,0},{0,2}
    };
    private static int viewWidth = 240;
    private static int viewHeight = 216;

    private boolean[][] cellEnabled;
    private int animFrame, cursorX, cursorY, mouseY;
    private MenuScreen cursor, defaultCommand;
    private int pressX, scrollX, scrollY, dragStartX, dragStartY;
    private int demolishIndex, pickIndex, gold, reserved;
    private int cooldown;
    private int hoverIndex;
    private Tile selectedTile;
    private int lastClickX, anchorX, anchorY;
    private int extraCols, extraRows;
    private boolean dragging;
    private boolean moveEnabled;
    private Vector messages;
    private boolean active;
    private int inputPhase, gestureState;
    private int flashFrame;
    private Crop ruleset;
    private int animStep, animTick;
    private Bitmap overlayImage;
    private ColorUtil overlayCanvas, cityCanvas;
    private Bitmap cityImage;
    private boolean dirty;
    private int menuCursor, menuSize;
    private boolean saved;
    private int introTicks;
    private boolean dragged, dayWrapped;
    private int[] scoreTable;
    public int mode;
    public int buildProgress;
    public Unit hoverGuest;
    public boolean dragging2;
    public Unit endMarker;
    public int cachedLevel,  cachedStage,  frameCount3;
    public long startTime;
    public int cachedRank, maxSize;

    private int cellSize;

    private int scrollDelay = 0;
    private long lastUpdate = 0;
    private int lastFrame=0;

    private int[] lastTileCoords = new int[2];
    private int[] cellBuffer = new int[2];
    private Vector3 dragOffset = new Vector3();
    private Vector3 drift = new Vector3();

    private ObjectList textCache = new ObjectList();
    private int[] cellOffset = new int[2];

    public CityPanel() {
        super(2);
        gameData = GameState.getInstance();
        input = Input.getInstance();
        display = DisplayManager.getInstance();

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
     * gameData.units. params[2] sets the group unless it is -1. params[3] == 1 spawns at
     * spawnPoints[1][0]. params[4] picks the entry tile, and when it is 1 it also sets flag
     * 0x4000. Returns null only when no target gate is found outside the params[3] == 1 path.
     */
    private Unit spawnUnit(int[] params, Tile avoidTile) {
        gameData.mapData.refresh();
        Tile2[] gates = gameData.mapData.getBuildings(9);
        UnitType type = gameData.unitTypes[params[0]];
        Unit unit = new Unit(1, type.id);
        int col;
        int row;
        Tile2 target;
        if (params[3] == 1) {
            int[][][] points = gameData.mapData.spawnPoints;
            col = points[1][0][0];
            row = points[1][0][1];
            target = null;
            int bestCost = Integer.MAX_VALUE;
            for (int i = 0; i < gates.length; ++i) {
                Tile2 gate = gates[i];
                for (int j = 0; j < gate.entrances.length; ++j) {
                    if (gate.entrances[j].col == col && gate.entrances[j].row == row
                            && gate.entranceCosts[j] < bestCost) {
                        bestCost = gate.entranceCosts[j];
                        target = gate;
                    }
                }
            }
            // If no gate sits at this spawn point, the unit is placed and started at
            // spawnPoints[0][0] and is added without a target.
            if (target == null) {
                unit.placeAt(gameData.tileAt(points[0][0][0], points[0][0][1]));
                unit.start();
            }
        } else {
            Tile2 home = null;
            Tile2[] buildings = gameData.mapData.getBuildings(0);
            Tile2 fallback = null;
            int bestFree = -1;
            int bestAny = -1;
            for (int i = 0; i < buildings.length; ++i) {
                Tile2 building = buildings[i];
                // Only buildings next to a gate with at least one entrance are candidates.
                if (containsCell(gates, gameData.mapData.tiles[building.row][building.col])) {
                    int appeal = buildings[i].appeal[type.preference];
                    // A building matching avoidTile gets the highest possible appeal, so it always
                    // wins the fallback pick, and the free pick too when it is empty. With no
                    // avoidTile, owned buildings already held by a unit of the owner's group are
                    // skipped. With an avoidTile, every owned building other than it is skipped.
                    if (avoidTile != null && avoidTile.col == building.col && avoidTile.row == building.row) {
                        appeal = Integer.MAX_VALUE;
                    } else if (avoidTile == null && building.ownerId != -1 && building.occupant != null
                            && building.occupant.groupId == building.ownerId
                            || avoidTile != null && building.ownerId != -1
                            && (avoidTile.col != building.col || avoidTile.row != building.row)) {
                        continue;
                    }
                    if (appeal > bestAny) {
                        fallback = buildings[i];
                        bestAny = appeal;
                    }
                    if (appeal > bestFree && buildings[i].occupant == null) {
                        home = buildings[i];
                        bestFree = appeal;
                    }
                }
            }
            // If no building is free, the best occupied one becomes the destination, but the unit
            // is not made its occupant.
            if (home == null) {
                home = fallback;
            }
            if (home != null && home.occupant == null) {
                unit.home = home;
                home.occupant = unit;
            }
            if (home != null) {
                // Pick the gate with the cheapest route to the chosen home
                target = null;
                int bestCost = Integer.MAX_VALUE;
                for (int i = 0; i < gates.length; ++i) {
                    Tile2 gate = gates[i];
                    if (gate.entrances.length != 0) {
                        int index = -1;
                        for (int j = 0; j < gate.adjacent.length; ++j) {
                            Tile tile = gate.adjacent[j];
                            if (tile.col == home.col && tile.row == home.row) {
                                index = j;
                                break;
                            }
                        }
                        if (index != -1) {
                            int minEntry = Integer.MAX_VALUE;
                            for (int j = 0; j < gate.entranceCosts.length; ++j) {
                                if (gate.entranceCosts[j] < minEntry) {
                                    minEntry = gate.entranceCosts[j];
                                }
                            }
                            // Route cost is the gate-to-home cost plus the cheapest entrance plus
                            // twice the gate tile's cost. For example, adjacent cost 5, entrance
                            // costs {3, 7} and tile cost 4 give 5 + 3 + 8 = 16.
                            int cost = gate.adjacentCosts[index] + minEntry
                                    + gameData.tileCost(gate.col, gate.row) * 2;
                            if (cost < bestCost) {
                                bestCost = cost;
                                target = gate;
                            }
                        }
                    }
                }
            } else {
                // With no home at all, pick a random gate that has entrances, or spawn nothing if
                // there is none.
                Vector candidates = new Vector<>();
                for (int i = 0; i < gates.length; ++i) {
                    if (gates[i].entrances.length > 0) {
                        candidates.addElement(gates[i]);
                    }
                }
                if (candidates.size() > 0) {
                    target = (Tile2) candidates.elementAt(GameState.random(candidates.size()));
                } else {
                    target = null;
                }
            }
            if (target == null) {
                return null;
            }
            // Enter through the target gate's cheapest entrance; the target was chosen only among
            // gates with entrances.
            if (params[4] == 0) {
                int bestCost = Integer.MAX_VALUE;
                Tile entry = null;
                for (int i = 0; i < target.entranceCosts.length; ++i) {
                    if (target.entranceCosts[i] < bestCost) {
                        bestCost = target.entranceCosts[i];
                        entry = target.entrances[i];
                    }
                }
                col = entry.col;
                row = entry.row;
            } else {
                col = gameData.mapData.spawnPoints[1][1][0];
                row = gameData.mapData.spawnPoints[1][1][1];
            }
            // While counts[18] is at most 1 and there are several groups, the column is set from
            // the first gate: 3 left of it with three groups, 4 right of it with two. With more
            // groups the column chosen above stays. The row always comes from spawnPoints[0][0].
            if (gameData.progress.counts[18] <= 1 && gameData.groups.size() > 1) {
                Tile2[] firstGates = gameData.mapData.getBuildings(9);
                if (gameData.groups.size() == 3) {
                    col = firstGates[0].col - 3;
                }
                col = gameData.groups.size() == 2 ? firstGates[0].col + 4 : col;
                row = gameData.mapData.spawnPoints[0][0][1];
            }
        }
        unit.posX = GameState.tileToScreenX(col, row) + 30;
        unit.posY = GameState.tileToScreenY(col, row) + 15;
        unit.speed = 1;
        unit.flags |= 0x1000;
        if (params[2] != -1) {
            unit.groupId = params[2];
        }
        unit.setState(0);
        // Schedule 0 moves both times an hour later; any other schedule keeps shift 0. Schedule 0
        // gives departure 86400 s and arrival 39600 s, each ±1800, so departure can pass 86400.
        // Schedule 1 gives 82800 s and 36000 s.
        int shift = 0;
        if (type.schedule == 0) {
            shift = 1;
        } else if (type.schedule == 1) {
            shift = 0;
        }
        // Times in seconds of the day, jittered by up to half an hour
        unit.departTime = (shift + 23) * 60 * 60 + GameState.random(3600) - 1800;
        shift += 10;
        unit.arriveTime = shift * 60 * 60 + GameState.random(3600) - 1800;
        // The schedule starts at the arrival time.
        unit.scheduleTime = unit.arriveTime;
        if (target != null) {
            if (params[4] == 1) {
                unit.flags |= 0x4000;
            }
            unit.setTarget(2, target.col, target.row);
        }
        gameData.units.addElement(unit);
        return unit;
    }

    /**
     * The placementParts grid is anchored at (col, row) as its bottom-right cell, and each part's
     * footprint extends up and left from its own anchor. For example, a grid of 2 rows by 3
     * columns placed at (10, 5) puts part [0][0] at (8, 4). Every covered tile must be on the map,
     * have a stage, not already hold this stage, meet its stage's requirements and offer ground
     * listed in the part's allowedGround.
     */
    private boolean canPlaceBuilding(int stageId, int col, int row) {
        Tile[][] tiles = gameData.mapData.tiles;
        Stage mainRec = gameData.dataRecords[stageId];
        for (int r = 0; r < mainRec.placementParts.length; ++r) {
            for (int c = 0; c < mainRec.placementParts[r].length; ++c) {
                int targetCol = col - (mainRec.placementParts[r].length - 1) + c;
                int targetRow = row - (mainRec.placementParts.length - 1) + r;
                Stage subsRec = gameData.dataRecords[mainRec.placementParts[r][c]];
                for (int rr = 0; rr < subsRec.height; ++rr) {
                    for (int cc = 0; cc < subsRec.width; ++cc) {
                        int checkCol = targetCol - cc;
                        int checkRow = targetRow - rr;

                        if (!gameData.mapData.contains(checkCol, checkRow)) {
                            return false;
                        }
                        Tile cell = tiles[checkRow][checkCol];
                        Stage occupant = cell.getStage();
                        if (occupant == null) {
                            return false;
                        }
                        int occupantStage = occupant.id;

                        if (occupantStage == mainRec.id) {
                            return false;
                        }

                        if (occupant.requirements.length > 0 && !gameData.meetsRequirements(occupant.requirements)) {
                            return false;
                        }
                        int cursorType = occupantStage;

                        // Tiles with this flag report the first overlay's first value as their
                        // ground, or 4 when they have no overlays.
                        if (occupant.hasFlag(262144)) {
                            cursorType = cell.overlays.size() > 0
                                    ? ((short[]) cell.overlays.firstElement())[0] : 4;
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
     * Tests whether world point (ex, ey), converted to view coordinates, lies in a rectangle. The
     * rectangle runs from checkWidth above tile (sx, sy) to checkWidth below its bottom edge, 30
     * units right of the tile origin.
     */
    private boolean isRouteClear(int sx, int sy, int ex, int ey) {
        int[] startPos = gameData.worldToView(ex, ey);
        int startX = startPos[0], startY = startPos[1];
        // maxSize must be non-zero; for example, maxSize 100 gives a margin of 20.
        int checkWidth = 2000 / maxSize;
        int[] origin = gameData.tileToWorld(sx, sy);
        origin[0] += 30;
        int[] pos1 = gameData.worldToView(origin[0], origin[1] - checkWidth);
        int exOnMap = pos1[0], eyOnMap = pos1[1];

        int[] pos2 = gameData.worldToView(origin[0], checkWidth + (origin[1] + 30));
        int dx = pos2[0] - exOnMap, dy = pos2[1] - eyOnMap;
        return GeometryUtil.containsPoint(startX, startY, exOnMap, eyOnMap, dx, dy);
    }

    /**
     * Matches by column and row, not identity; gates without entrances never match.
     */
    private static boolean containsCell(Tile2[] cellList, Tile cell) {
        for (int i = 0; i < cellList.length; ++i) {
            if (cellList[i].entrances.length == 0) {
                continue;
            }
            for (int j = 0; j < cellList[i].adjacent.length; ++j) {
                Tile current = cellList[i].adjacent[j];
                if (current.col == cell.col && current.row == cell.row) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ids below 100 index the building sheet. Higher ids use the decor sheet modulo 100, so 105
     * gives decor frame 5.
     */
    private Sprite getBuildingImage(Stage rec) {
        return rec.imageId < 100 ? gameData.buildingSheet.frames[rec.imageId]
                : gameData.decorSheet.frames[rec.imageId % 100];
    }

    /**
     * Queues every visible map object with a depth key and renders them in one pass through
     * drawActions; nothing is drawn directly in the loop. The rectangle (rx, ry, rx0, ry0) limits
     * which parts are queued.
     */
    private void drawUnits(ColorUtil g, int rx, int ry, int rx0, int ry0) {

        int dx = 0 - scrollX;
        // The map is drawn 24 pixels below the top of the view.
        int dy = 24 - scrollY;

        Tile[][] cellData2 = gameData.mapData.tiles;

        gameData.clearActions();
        boolean isNight = GameState.isNight(gameData.currentTicks());

        // Visible tile range, clamped to the map
        int startCol = GameState.max(gameData.screenToTile(scrollX, scrollY)[0], 0);
        int endCol = GameState.min(gameData.screenToTile(viewWidth + scrollX, viewHeight + scrollY)[0] + 1,
                gameData.mapData.getWidth() - 1);
        // The first row comes from the top-right corner and the last from the bottom-left, while
        // columns use the top-left and bottom-right corners. Each end gets one extra tile of
        // margin.
        int startRow = GameState.max(gameData.screenToTile(viewWidth + scrollX, scrollY)[1], 0);
        int endRow = GameState.min(gameData.screenToTile(scrollX, viewHeight + scrollY)[1] + 1,
                gameData.mapData.getHeight() - 1);

        for (int i = startRow; i <= endRow; i++) {
            for (int j = startCol; j <= endCol; j++) {

                Tile cell = cellData2[i][j];
                Stage stage = cell.getStage();
                if (stage == null) {
                    continue;
                }
                Tile2 tileInfo = cell.getBuilding();
                // A multi-tile building is drawn once, from its anchor tile; its other tiles are
                // skipped.
                if (tileInfo != null) {
                    if (j == tileInfo.col && i == tileInfo.row) {
                        stage = tileInfo.getStage();
                    } else {
                        stage = null;
                    }
                }
                if (stage == null) {
                    continue;
                }
                if (tileInfo != null && stage.parts.length * stage.parts[0].length > 1
                        && !(j == tileInfo.col && i == tileInfo.row)) {
                    continue;
                }
                boolean isLightOn = false;
                // At night a tile is lit unless it has flag 0x200, and a category 0 building is
                // always lit when it is closed or empty.
                if (isNight) {
                    isLightOn = !cell.hasFlag(0x200);

                    if (stage.category == 0 && (tileInfo.closed || tileInfo.occupants.size() == 0)) {
                        isLightOn = true;
                    }
                }

                if (isLightOn) {
                    g.setTint(0, 0x80, 0);
                }

                if (cell.isRoad()) {
                    Stage rec = gameData.dataRecords[0];
                    int direction = cell.getDirection();

                    for (int r = 0; r < stage.height; ++r) {
                        for (int c = 0; c < stage.width; ++c) {
                            Tile subCell = gameData.mapData.tiles[i - (stage.height - 1) + r][j - (stage.width - 1) + c];
                            int tileDX = subCell.screenX + dx, tileDY = subCell.screenY + dy;
                            int[] coords = gameData.getBounds(gameData.buildingSheet.frames[rec.imageId], tileDX, tileDY);
                            if (GeometryUtil.rectsOverlap(rx, ry, rx0, ry0, coords[0], coords[1], coords[2], coords[3])) {

                                // The key stays unique only while rows and columns are below 100;
                                // for example, record 3 at row 12, column 7 gives 31207. Depth is
                                // the tile's screen y plus 15.
                                gameData.queueDraw(2, rec.id * 10000 + i * 100 + j, tileDY + 15,
                                        rec.imageId, direction, tileDX, tileDY, isLightOn);
                            }
                        }
                    }
                } else {
                    for (int r = 0; r < stage.parts.length; ++r) {
                        for (int c = 0; c < stage.parts[r].length; ++c) {
                            Stage rec = gameData.dataRecords[stage.parts[r][c]];
                            Sprite image = getBuildingImage(rec);
                            Tile subCell = gameData.mapData.tiles[i - (stage.parts.length - 1) + r][j - (stage.parts[r].length - 1) + c];
                            int tileDX = subCell.screenX + dx, tileDY = subCell.screenY + dy;
                            int[] coords = gameData.getBounds(image, tileDX, tileDY);
                            if (GeometryUtil.rectsOverlap(rx, ry, rx0, ry0, coords[0], coords[1], coords[2], coords[3])) {
                                // Depth here also subtracts the record's offsetY.
                                gameData.queueDraw(2, rec.id * 10000 + i * 100 + j,
                                        tileDY + 15 - rec.offsetY, rec.imageId, cell.getVariant(), tileDX, tileDY, isLightOn);
                            }
                        }
                    }
                }
                // Restores the tint changed for lit tiles so it does not carry over to the next
                // tile.
                if (isLightOn) {
                    g.setTint(0, 0xff, 0);
                }
            }
        }
        gameData.flushActions();

        gameData.drawActions(g);
    }

}
