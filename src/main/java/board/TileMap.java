/*
 * Keeps a grid of Tile cells and a Vector of Tile2 objects, and is the hub for building, saving,
 * searching and refreshing that board. loadMap parses map text into tiles, load places every stage
 * found on them, and updateAll then rebuilds the lookup lists, the pixel viewport, the per-company
 * counts and the animation passes, in that order. writeState and readState move the play-area
 * bounds, the tiles one ring beyond them, and the objects through streams in a fixed order.
 * findPath, wrapped by findPathChecked, and floodReachable share one node buffer and one 256-slot
 * ring queue, so each search overwrites the last one. While loading is true, list rebuilds and the
 * refresh passes of clearTile are skipped.
 */
package board;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import data.Stage;
import game.GameState;
import ralrarex.android.e.math.MathTables;
import ralrarex.android.geometry.GeometryUtil;
import ralrarex.android.io.BitOps;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.StringUtils;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.Sprite;

/**
 * The play area spans minCol..maxCol and minRow..maxRow, and tiles outside it still exist in the
 * grid. The code reads a ring one tile wider than the area when saving, loading and computing the
 * viewport, so the grid must extend at least one tile past every bound.
 */
public final class TileMap  {

    private static int rotationTable[][] = new int[][] { {0, 4, 4, 4}, {0, 9, 2, 5}, {0, 6, 8, 10}, {0, 1, 7, 3},  };

    private static int TILE_HALF_WIDTH = (int)((MathTables.sqrt(1125.0F)) / (double)2.0f);

    /**
     * Starting cells as {col, row} for the threat-zone scans in computeViewport, grouped by
     * direction. Each direction's index matches the same index in offsets, and each direction has
     * two starting cells.
     */
    private static int arrowTable[][][] = new int[][][] { {{0, 34}, {0, 35}}, {{47, 34}, {47, 35}}, {{36, 0}, {37, 0}},  };

    /**
     * Per-direction step {dCol, dRow} used by computeViewport: +1 column, -1 column, +1 row.
     * Indices must line up with arrowTable.
     */
    public static final int offsets[][] = new int[][] { {1, 0}, {-1, 0}, {0, 1}  };

    // =========================================================================
    // Instance Variables
    // =========================================================================

    private GameState game;

    /**
     * Shared display singleton, fetched once in the constructor.
     */
    private Display view;
    /**
     * Every placed Tile2, including the whole-stage anchor objects created for multi-cell stages.
     * The per-type and per-kind lists are derived from it by rebuildLists.
     */
    public Vector objects;
    /**
     * Pathfinding penalty switch. False adds 40 to steps onto stages with flag 16384, true adds 40
     * to steps onto stages without it. findPathChecked resets it to false after each search.
     */
    public boolean hostile;
    /**
     * Play-area bounds in tile coordinates. The viewport and the save format also use the ring one
     * tile outside them.
     */
    public int minCol;
    public int maxCol;
    public int minRow;
    public int maxRow;

    /**
     * Pixel rectangle of the play area plus margins, filled by computeViewport.
     */
    public int viewLeft;
    public int viewTop;
    public int viewWidth;
    public int viewHeight;
    public Tile tiles[][];
    /**
     * Reused search buffer [row][col][8], allocated on the first search with the grid size at that
     * moment. Both search methods return this same array.
     */
    private int pathNodes[][][];
    /**
     * Ring buffer of node references, indexed through queueHead and queueSize modulo its length of
     * 256.
     */
    private int queue[][];
    /**
     * Entries of {Integer key, Tile2[] array} used by getVisibleObjects. Emptied by rebuildLists
     * so no stale array survives a list rebuild.
     */
    private Vector cache;
    /**
     * For each direction, the cells where the threat-zone scan stopped. Null until computeViewport
     * runs, and floodReachable reads it when includeThreatZones is false.
     */
    public int threatZones[][][];
    /**
     * Objects indexed by resolveType().width, with 64 slots. "Kind" in getObjectsByKind means this
     * index.
     */
    private Vector objectsByKind[];
    public Vector objectsByType[];
    private int boundsScratch[];
    /**
     * One counter per companyList entry. Reallocated in updateAll and zeroed in resetCounts.
     */
    public int typeCounts[];
    /**
     * Step-cost rule for findPath. 0 needs flag 4 and adds 1 for a turn, 1 charges 10 per step
     * plus 10 per life, 3 costs a flat 10 on any tile that has a stage. Other values treat any
     * staged tile as passable at cost 10.
     */
    private int moveMode;
    /**
     * A tile that both searches treat as passable whatever its stage. findPathChecked resets it to
     * -1.
     */
    private int skipCol;
    private int skipRow;
    /**
     * Set during bulk loads so rebuildLists and the refresh passes in clearTile do nothing until
     * the tiles and objects are complete.
     */
    public boolean loading;
    private int queueHead;
    private int queueSize;
    public boolean live;

    // =========================================================================
    // Constructor
    // =========================================================================

    public TileMap()
    {
        // The grid starts empty, and getWidth returns 0 until loadMap replaces it.
        this.tiles = new Tile[0][];
        this.loading = false;
        // The 256 slots bound how many nodes can be waiting at once, because indices wrap with
        // modulo and nothing grows the array.
        this.queue = new int[256][];
        this.boundsScratch = new int[4];
        this.live = true;
        this.threatZones = null;
        this.game = GameState.getInstance();
        this.view = Display.getInstance();
        this.cache = new Vector();
    }

    /**
     * Writes a stage onto the board with (col, row) as the bottom-right corner of its footprint.
     * For example, a pathGrid of 2 rows by 3 columns anchored at (10,5) covers columns 8..10 and
     * rows 4..5. stageId -1 clears just that one tile. Outside the play area only the single tile
     * is set, and no footprint or objects are made. force makes newly created objects start with 0
     * remaining and spawn their units at once.
     */
    private Tile placeTile(int stageId, int col, int row, boolean force, int rotation)
    {
        Tile cell;
        // Clearing: the tile loses its stage and its anchor link, and no object list is touched.
        if(stageId == -1) {
            cell = this.game.mapData.tiles[row][col];
            cell.setTile(-1, 0);
            cell.anchorCol = -1;
            cell.anchorRow = -1;
            return cell;
        }

        Stage stage = this.game.facilityTypes[stageId];

        if(!this.isInBounds(col, row)) {
            cell = this.game.mapData.tiles[row][col];
            cell.setTile(stageId, rotation);
            cell.anchorCol = -1;
            cell.anchorRow = -1;
            return cell;
        }

        // Walks the footprint from its last cell to its first, so the anchor cell (col, row)
        // itself is handled first.
        for(int px = stage.pathGrid.length - 1; px >= 0; px--) {
            for(int py = stage.pathGrid[px].length - 1; py >= 0; py--) {
                Stage part = this.game.facilityTypes[stage.pathGrid[px][py]];
                int startCol = col - (stage.pathGrid[0].length - 1) + py;
                int startRow = row - (stage.pathGrid.length - 1) + px;
                Tile cell2 = this.game.mapData.tiles[startRow][startCol];

                // For multi-cell stages each part uses its own spawnRate as rotation, clamped to
                // at least 0. This replaces the rotation argument.
                if((stage.pathGrid.length * stage.pathGrid[0].length) > 1)
                    rotation = GameState.maxInt(part.spawnRate, 0);

                // Parts with flag 1024 become Tile2 objects. Every grid cell covered by their endX
                // rows by startY columns, counting up and left from the part's cell, points back
                // to the object through setObject.
                if(part.hasFlag(1024)) {
                    Tile2 building = new Tile2(startCol, startRow);
                    building.setTile(part.index, rotation);
                    building.remaining = part.maxStrength;
                    building.total = part.maxStrength;
                    this.objects.addElement(building);

                    for(int i = 0; i < part.endX; i++) {
                        for(int j = 0; j < part.startY; j++)
                            this.game.mapData.tiles[(building.row - i)][(building.col - j)].setObject(building);
                    }

                    if(force)
                        building.remaining = 0;

                    // A finished object (remaining 0, or forced) spawns its units now. Otherwise
                    // its cell is marked pending.
                    if(building.remaining == 0)
                        building.spawnUnits();
                    else
                        cell2.markPending();
                }
                else {
                    cell2.setTile(part.index, rotation);
                    cell2.clearPending();
                }

                // Each cell of a multi-cell footprint links back to the anchor cell. Only the
                // anchor cell also gets a whole-stage Tile2 with full total and 0 remaining,
                // stored in its building field and added to objects.
                if(stage.pathGrid.length > 1 || stage.pathGrid[0].length > 1) {
                    cell2.anchorCol = col;
                    cell2.anchorRow = row;
                    if(cell2.col == col && cell2.row == row) {
                        Tile2 armor = new Tile2(col, row);
                        armor.setTile(stage.index, 0);
                        armor.remaining = 0;
                        armor.total = stage.maxStrength;
                        armor.spawnUnits();
                        this.objects.addElement(armor);
                        cell2.building = armor;
                    }
                }
                else {
                    cell2.anchorCol = -1;
                    cell2.anchorRow = -1;
                }
            }
        }

        // Returns the anchor tile for every footprint size.
        return this.game.mapData.tiles[row][col];
    }

    // Node layout: [cost, estimate, col, row, prevCol, prevRow, visited, queued]
    private int[][][] findPath(int startCol, int startRow, int endCol, int endRow, int onPathDir)
    {
        // Best-first search from the start tile. It pops the node with the lowest estimate, and
        // each neighbour's cost depends on moveMode, hostile, skipCol/skipRow and object
        // ownership. With endCol -1 there is no goal and no heuristic, so it settles costs over
        // the whole reachable area. Each call overwrites the shared pathNodes and queue.
        int w = this.getWidth();
        int h = this.tiles.length;
        int depth = 8;


        if(this.pathNodes == null)
            this.pathNodes = new int[h][w][depth];

        int i;
        for(i = 0; i < h; i++) {
            for(int j = 0; j < w; j++) {
                int data[] = this.pathNodes[i][j];
                data[0] = Integer.MAX_VALUE;
                data[1] = Integer.MAX_VALUE;
                data[2] = j;
                data[3] = i;
                data[4] = -1;
                data[5] = -1;
                data[6] = 0;
                data[7] = 0;
            }
        }

        // The start node gets cost and estimate 0 so it is the first one popped.
        this.pathNodes[startRow][startCol][0] = 0;
        this.pathNodes[startRow][startCol][1] = 0;
        this.queueHead = 0;
        this.queue[this.queueHead] = this.pathNodes[startRow][startCol];
        this.queueSize = 1;
        Tile spawnCell = this.game.mapData.tiles[startRow][startCol];
        int range[] = new int[4];
        // By default the search may use the whole grid. range holds {minCol, minRow, maxCol,
        // maxRow} in tile coordinates.
        range[2] = this.tiles[0].length - 1;
        range[3] = this.tiles.length - 1;

        if(endCol != -1) {
            Tile2 startObj = this.tiles[startRow][startCol].getAnchor();
            Tile2 goalObj = this.tiles[endRow][endCol].getAnchor();

            // When start and goal belong to the same anchored object, the search stays inside that
            // object's footprint. For a 3-wide, 2-high stage anchored at (10,5), the range becomes
            // columns 8..10 and rows 4..5.
            if(startObj != null && startObj == goalObj) {
                Stage sType = startObj.getType();
                range[0] = startObj.col - (sType.getMaxWidth() - 1);
                range[1] = startObj.row - (sType.getMaxHeight() - 1);
                range[2] = startObj.col;
                range[3] = startObj.row;
            }

        }

        int k;
        while(this.queueSize > 0) {
            int data[] = this.queue[this.queueHead];
            // Pop from the front. The sorted insert below keeps the front at the lowest estimate.
            this.queueHead = ++this.queueHead % this.queue.length;
            this.queueSize--;
            // Clearing the queued flag lets a later, cheaper relaxation queue this node again.
            data[7] = 0;
            data[6] = 1;
            // Stops once the best remaining node has no finite cost.
            if(data[0] == Integer.MAX_VALUE)
                break;
            // Returns as soon as the goal is popped, so its cost is final and the prevCol/prevRow
            // links lead back to the start.
            if(endCol == data[2] && endRow == data[3])
                return this.pathNodes;

            Tile2 startSpawner = null;
            Tile2 goalSpawner = null;

            if(startCol != -1) {
                startSpawner = this.tiles[startRow][startCol].getObject();
            }
            if(endCol != -1) {
                goalSpawner = this.tiles[endRow][endCol].getObject();
            }

            for(int d = 0; d < GameState.directionOffsets.length; d++) {
                int ncol = data[2] + GameState.directionOffsets[d][0];
                int nrow = data[3] + GameState.directionOffsets[d][1];
                if(ncol < range[0] || range[2] < ncol || nrow < range[1] || range[3] < nrow)
                    continue;

                Tile2 nobj = this.tiles[nrow][ncol].getObject();
                boolean sameOwner = false;
                int ecost = 0;
                // Stepping onto the object under the start tile or under the goal tile always
                // costs 10, whatever the terrain. That branch has already added the current cost.
                if(startSpawner == null || startSpawner != nobj) {
                    sameOwner = false;
                    if(goalSpawner != null && goalSpawner == nobj) {
                        sameOwner = true;
                        ecost = data[0] + 10;
                    }
                }
                else {
                    sameOwner = true;
                    ecost = data[0] + 10;
                }

                if(!sameOwner) {
                    ecost = Integer.MAX_VALUE;
                    Stage nstage = this.tiles[nrow][ncol].getStage();

                    // A tile with no stage keeps cost MAX_VALUE and is skipped below.
                    if(nstage != null) {
                        if(this.moveMode == 3 || ncol == this.skipCol && nrow == this.skipRow) {
                            ecost = 10;
                        }
                        else {
                            ecost = 10;
                            boolean passable = false;

                            // Case 0 falls through to default when the tile has flag 4 and the
                            // step continues straight, giving cost 10. A turn gives cost 11, and a
                            // missing flag 4 makes the tile impassable.
                            switch(this.moveMode) {
                            case 0:
                                if(!BitOps.hasBits(nstage.flags, 4)) {
                                    passable = false;
                                    break;
                                }
                                // Turning costs slightly more than going straight
                                if(data[4] != -1 && data[5] != -1
                                        && (ncol - data[2] != data[2] - data[4] || nrow - data[3] != data[3] - data[5])) {
                                    ecost += 1;
                                    passable = true;
                                    break;
                                }

                            default:
                                passable = true;
                                break;

                            case 1:
                                passable = true;
                                // Mode 1 never blocks a staged tile. Each life costs 10 more, so a
                                // tile with 2 lives costs 30.
                                ecost = 10 + nstage.lives * 10;
                                break;
                            }

                            if(passable) {
                                if(nstage.hasFlag(16384)) {
                                    if(!this.hostile)
                                        ecost += 40;
                                }
                                else
                                if(this.hostile)
                                    ecost += 40;
                            }
                            else {
                                ecost = Integer.MAX_VALUE;
                            }
                        }
                    }

                    if(ecost == Integer.MAX_VALUE)
                        continue;
                    // Moving inside the same multi-cell footprint as the start tile costs a fifth,
                    // using integer division. A step of 10 becomes 2, 11 becomes 2, and 50 becomes
                    // 10.
                    if(spawnCell.anchorCol != -1 && spawnCell.anchorCol == this.game.mapData.tiles[nrow][ncol].anchorCol && spawnCell.anchorRow == this.game.mapData.tiles[nrow][ncol].anchorRow)
                        ecost /= 5;
                    ecost += data[0];
                }
                // Only the first step from the start, which has no predecessor, is checked against
                // onPathDir. Leaving in any other direction costs 1 more.
                if(onPathDir != -1 && data[4] == -1 && d != onPathDir)
                    ecost++;
                int heuristic = 0;
                if(endCol != -1) {
                    int ndx = ncol - endCol;
                    int ndy = nrow - endRow;
                    if(ndx < 0)
                        ndx = -ndx;
                    if(ndy < 0)
                        ndy = -ndy;
                    // Manhattan distance times 10, matching the base step cost. A neighbour 2
                    // columns and 1 row from the goal gets 30.
                    heuristic = (ndx + ndy) * 10;
                }
                int bestData[] = this.pathNodes[nrow][ncol];
                // Using <= lets an equal estimate replace the stored predecessor.
                if(ecost + heuristic <= bestData[1]) {
                    bestData[4] = data[2];
                    bestData[5] = data[3];
                    bestData[0] = ecost;
                    bestData[1] = ecost + heuristic;
                    if(bestData[7] == 0) {
                        // Insert into the ring buffer keeping it sorted by estimate
                        for(k = this.queueSize - 1; k >= 0; k--) {
                            int compare[] = this.queue[(this.queueHead + k) % this.queue.length];
                            if(bestData[1] < compare[1])
                                this.queue[(this.queueHead + k + 1) % this.queue.length] = compare;
                            else
                                break;
                        }

                        this.queue[(k + this.queueHead + 1) % this.queue.length] = bestData;
                        this.queueSize++;
                        bestData[7] = 1;
                    }
                }
            }

        }

        // In mode 0 a start tile without flag 4 is reported as unreachable, even though the search
        // itself ran from it.
        if(this.moveMode == 0 && !this.tiles[startRow][startCol].hasFlag(4))
            this.pathNodes[startRow][startCol][0] = Integer.MAX_VALUE;
        return this.pathNodes;
    }

    /**
     * Full refresh after the board changes. typeCounts must be reallocated before resetCounts, and
     * the lists must be rebuilt before the passes that read objectsByKind. Every animation pass
     * runs with effects off.
     */
    private void updateAll()
    {
        this.typeCounts = new int[this.game.companyList.length];
        this.rebuildLists();
        this.computeViewport();
        this.resetCounts();
        this.animateStrength(false);
        this.animateChanges(false);
        this.animateGrowth(false);
        this.cleanupDead();
        this.setFlagged(false);
        this.game.statusInfo.resetDistances();
    }

    private void computeViewport()
    {
        // Uses the corner tiles of the ring one tile outside the play area. Their px/py give the
        // pixel extent of the isometric layout.
        int left = this.minCol - 1;
        int right = this.maxCol + 1 - 1;
        int top = this.minRow - 1;
        int bottom = this.maxRow + 1 - 1;
        int x1 = this.tiles[bottom][left].px;
        // 60 and 29 are added as the tile's pixel extent to the right and downward.
        int x2 = this.tiles[top][right].px + 60;
        int y1 = this.tiles[top][left].py;
        int y2 = this.tiles[bottom][right].py + 29;
        this.viewLeft = x1;
        this.viewTop = y1 - 29;
        this.viewWidth = x2 - this.viewLeft;
        // Example: with a top-left py of 100 and a bottom-right py of 400, viewTop is 71, y2 is
        // 429 and viewHeight is 429+29-71-15, which is 372.
        this.viewHeight = y2 + 29 - this.viewTop - 15;
        this.threatZones = new int[arrowTable.length][][];

        for(int d = 0; d < this.threatZones.length; d++) {
            this.threatZones[d] = new int[arrowTable[d].length][2];

            for(int i = 0; i < this.threatZones[d].length; i++) {
                this.threatZones[d][i][0] = arrowTable[d][i][0];
                this.threatZones[d][i][1] = arrowTable[d][i][1];

                // Step along the direction until the next tile leaves the map or overlaps the view
                while(true) {
                    // Each pass looks one step ahead. The zone cell only advances when the next
                    // tile exists and its marker rectangle does not touch the view, so every zone
                    // ends on the last tile whose marker stays outside the visible area.
                    int col = this.threatZones[d][i][0] + offsets[d][0];
                    int row = this.threatZones[d][i][1] + offsets[d][1];
                    if(!this.isValidTile(col, row))
                        break;

                    int px = GameState.tileX(col, row) + 30;
                    int py = GameState.tileY(col, row) + 15;
                    // The marker rectangle is 16 by 30 pixels. Its left edge sits at tileX+22 and
                    // its top at tileY-15.
                    px -= 8;
                    py -= 30;
                    int w = 16;
                    int h = 30;
                    int x = this.viewLeft;
                    int y = this.viewTop;
                    int rw = this.viewWidth;
                    int rh = this.viewHeight;
                    if(GeometryUtil.rectsOverlap(px, py, w, h, x, y, rw, rh))
                        break;
                    this.threatZones[d][i][0] = col;
                    this.threatZones[d][i][1] = row;
                }

            }

        }

    }

    /**
     * Returns -1 when the stage has minScore -1. Otherwise it builds a bitmask with bit i set when
     * the neighbour in direction i has a different minScore; a missing or stageless neighbour
     * counts as -1. A nonzero mask returns mask-1, so differing neighbours in directions 0 and 2
     * give 5 and return 4. A zero mask returns the last frame index of a sprite entry.
     */
    public final int calcDirection(int col, int row)
    {
        Stage stage = this.tiles[row][col].getStage();

        if(stage.minScore != -1) {
            int dirs = 0;

            for(int i = 0; i < GameState.directionOffsets.length; i++) {
                int nCol = col + GameState.directionOffsets[i][0];
                int nRow = row + GameState.directionOffsets[i][1];
                int nScore = -1;

                if(this.isValidTile(nCol, nRow) && this.tiles[nRow][nCol].getStage() != null)
                    nScore = this.tiles[nRow][nCol].getStage().minScore;
                if(stage.minScore != nScore) {
                    dirs |= 1 << i;
                }
            }

            if(dirs == 0) {
                // depth picks the sprite entry. Values of 100 and above use cityImage with the
                // remainder, so depth 103 selects cityImage entry 3.
                int index = this.game.facilityTypes[stage.minScore].depth;
                Sprite panel = this.game.nearImage;
                if(index >= 100)
                    panel = this.game.cityImage;
                return panel.entries[index % 100].frameCount() - 1;
            }
            else {
                return dirs - 1;
            }
        }
        else {
            return -1;
        }
    }

    /**
     * Counts units with kind 1 and flag 16 that stand on any cell linked to the same anchor as
     * (col, row), leaving out skipMarker. A tile with no anchor always gives 0.
     */
    public final int countMarkersNear(int col, int row, Unit skipMarker)
    {
        int count = 0;
        Tile cell = this.tiles[row][col];

        if(cell.anchorCol != -1) {
            Tile anchor = this.tiles[cell.anchorRow][cell.anchorCol];

            for(int i = 0; i < this.game.units.size(); i++) {
                Unit m = (Unit)this.game.units.elementAt(i);
                if(m.kind == 1 && m.cell != null && m != skipMarker && BitOps.hasBits(m.flags, 16)) {
                    Tile c2 = this.game.mapData.tiles[m.cell.row][m.cell.col];
                    if(c2.anchorCol == anchor.col && c2.anchorRow == anchor.row)
                        count++;
                }
            }

            return count;
        }
        else {
            return 0;
        }
    }

    public final Tile getTileAt(float x, float y)
    {
        // Screen coordinates are truncated to int before conversion. A point off the grid returns
        // null.
        int pos[] = this.game.screenToTile((int)x, (int)y);

        if(this.isValidTile(pos[0], pos[1]))
            return this.tiles[pos[1]][pos[0]];
        else
            return null;
    }

    public final Tile placeUnit(int typeId, int col, int row)
    {
        // Places without force, so objects keep their full remaining value and only mark their
        // cell pending. Rotation comes from the type's spawnRate, or 0 when clearing with -1.
        return placeTile(typeId, col, row, false, typeId != -1 ? this.game.facilityTypes[typeId].spawnRate : 0);
    }

    public final void refresh()
    {
        this.animateChanges(false);
    }

    /**
     * Clears the whole footprint that the given cell belongs to, starting from its anchor cell
     * when it has one. The anchor object's type takes precedence over the tile's stage for the
     * footprint size.
     */
    public final void clearTile(Tile cell)
    {
        Tile sourceCell;
        if(cell.anchorCol != -1) {
            sourceCell = this.tiles[cell.anchorRow][cell.anchorCol];
        }
        else {
            sourceCell = cell;
        }
        Stage stage = sourceCell.getStage();
        if(sourceCell.getAnchor() != null) {
            stage = sourceCell.getAnchor().getType();
        }

        for(int i = 0; i < stage.pathGrid.length; i++) {
            for(int j = 0; j < stage.pathGrid[i].length; j++) {
                int col = sourceCell.col - (stage.pathGrid[i].length - 1) + j;
                int row = sourceCell.row - (stage.pathGrid.length - 1) + i;
                Tile c2 = this.game.mapData.tiles[row][col];
                // The whole-stage object of the anchor cell is removed from the object list. Cells
                // carrying an object have their units cleared, and the remaining cells are reset.
                if(c2.building != null) {
                    this.game.mapData.objects.removeElement(c2.building);
                }
                Tile2 spawner = c2.getObject();

                if(spawner != null) {
                    spawner.clearUnits();
                }
                else {
                    c2.reset();
                }
            }

        }

        // Outside a bulk load the counts and animation passes rerun with effects on, so the
        // removal shows up at once. The lookup lists are not rebuilt here.
        if(!this.loading) {
            this.resetCounts();
            this.animateStrength(true);
            this.animateChanges(true);
            this.animateGrowth(true);
            this.cleanupDead();
            this.setFlagged(true);
        }
    }

    /**
     * Reads exactly what writeState writes, in the same order: four bound bytes, tiles from one
     * ring outside the bounds inclusive, a short object count, then the objects. The finally
     * clears loading even if a read fails. objectsByType and objectsByKind keep describing the old
     * objects until rebuildLists runs, for example through rebuild().
     */
    public final void readState(InputStream in)
    {
        try {
            this.loading = true;
            this.minCol = DataStreams.readByte(in);
            this.minRow = DataStreams.readByte(in);
            this.maxCol = DataStreams.readByte(in);
            this.maxRow = DataStreams.readByte(in);

            // The outer variable walks rows and the inner one walks columns, exactly as in
            // writeState, so the two stay symmetric.
            for(int col = this.minRow - 1; col <= this.maxRow + 1; col++) {
                for(int row = this.minCol - 1; row <= this.maxCol + 1; row++)
                    this.tiles[col][row].load(in);
            }

            this.objects = new Vector();

            int count = DataStreams.readShort(in);
            for(int i = 0; i < count; i++) {
                Tile2 s = new Tile2();
                s.load(in);
                this.objects.addElement(s);
            }
        }
        finally {
            this.loading = false;
        }
    }

    public final void writeState(OutputStream out) throws IOException
    {
        // The byte casts keep only the low 8 bits of each bound, so the bounds must fit in a byte
        // to read back unchanged. The object count is likewise cast to short.
        DataStreams.writeByte(out, (byte)this.minCol);
        DataStreams.writeByte(out, (byte)this.minRow);
        DataStreams.writeByte(out, (byte)this.maxCol);
        DataStreams.writeByte(out, (byte)this.maxRow);

        for(int col = this.minRow - 1; col <= this.maxRow + 1; col++) {
            for(int row = this.minCol - 1; row <= this.maxCol + 1; row++)
                this.tiles[col][row].save(out);
        }

        DataStreams.writeShort(out, (short)this.objects.size());
        for(int i = 0; i < this.objects.size(); i++)
            ((Tile2)this.objects.elementAt(i)).save(out);
    }

    /**
     * Fixes the play area to columns 23..35 and rows 24..33 after the increments, then parses the
     * map text in name. Every stage found is placed with force, so all objects start complete.
     */
    public final void load(String name)
    {
        this.minCol = 23;
        this.minRow = 24;
        this.maxCol = 34;
        this.maxRow = 32;

        this.maxCol++;
        this.maxRow++;
        this.loadMap(name);

        this.loading = true;
        try {
            this.objects = new Vector();
            // Single-cell stages go first and multi-cell stages second. Where a multi-cell
            // footprint covers a cell, it overwrites whatever the first pass put there.
            for(int row = 0; row < this.tiles.length; row++) {
                for(int col = 0; col < this.tiles[row].length; col++) {
                    Tile c = this.tiles[row][col];
                    Stage s = c.getStage(false);
                    if(s != null && s.startY == 1 && s.endX == 1)
                        this.placeTile(s.index, col, row, true, c.variant());
                }
            }
            for(int row = 0; row < this.tiles.length; row++) {
                for(int col = 0; col < this.tiles[row].length; col++) {
                    Tile c = this.tiles[row][col];
                    Stage s = c.getStage(false);
                    if(s != null && (s.startY > 1 || s.endX > 1)) {
                        this.placeTile(s.index, col, row, true, c.variant());
                    }
                }
            }
        }
        finally {
            this.loading = false;
        }
        // Runs after loading is cleared, because rebuildLists does nothing while loading is set.
        this.updateAll();
    }

    /**
     * For each unblocked tile in the play area (upper bounds exclusive), compares prevValue with a
     * freshly computed nextValue(). With objsOnly set, a change from a nonzero value triggers
     * state 29 on a rise or 30 on a fall, for 20, on the flag-32768 object whose own cell is this
     * tile. With objsOnly false it only recomputes the values.
     */
    public final void animateChanges(boolean objsOnly)
    {
        for(int row = this.minRow; row < this.maxRow; row++) {
            for(int col = this.minCol; col < this.maxCol; col++) {
                if(!this.tiles[row][col].isBlocked()) {
                    int origVal = this.tiles[row][col].prevValue;
                    int newVal = this.tiles[row][col].nextValue();

                    if(objsOnly && origVal != newVal && origVal != 0) {
                        Tile2 s = this.tiles[row][col].getObject();

                        if(s != null && s.col == col && s.row == row && objsOnly && s.resolveType().hasFlag(32768)) {
                            int state = 29;

                            if(origVal < newVal)
                                state = 29;
                            else
                                state = 30;

                            // Only a free-standing object, or the anchor that is this cell's own
                            // building, plays the effect, so one footprint does not animate once
                            // per cell.
                            Tile2 anchor = this.tiles[row][col].getAnchor();
                            if(anchor == null) {
                                s.updateUnits(state, 20, true);
                            }
                            else if(anchor == this.tiles[row][col].building) {
                                anchor.updateUnits(state, 20, true);
                            }
                        }
                    }
                }
            }
        }
    }

    public final Tile2[] getObjectsByKind(int kind)
    {
        // The index is the resolveType().width value, 0..63. The result reflects the lists as of
        // the last rebuildLists.
        return GameState.toArray(this.objectsByKind[kind]);
    }

    /** The cells on which the objects of a kind stand. */
    public final Tile[] tileIdsOf(int kind)
    {
        Tile2 objs[] = this.getObjectsByKind(kind);
        Tile cells[] = new Tile[objs.length];
        for(int i = 0; i < objs.length; i++)
            cells[i] = this.tiles[objs[i].row][objs[i].col];
        return cells;
    }

    /**
     * Runs findPath with the current moveMode, skip tile and hostile setting. For a shop search
     * with a goal, if game.findRoute finds no route in the result, it searches again in mode 1,
     * where any staged tile is passable at a cost per life. The finally resets all three settings,
     * so they apply to one call only, even when the search throws.
     */
    public final int[][][] findPathChecked(int startCol, int startRow, int endCol, int endRow, int onPathDir, boolean forShop)
    {
        int morphs[][][];
        try {
            morphs = this.findPath(startCol, startRow, endCol, endRow, onPathDir);
            if(forShop && endCol != -1 && endRow != -1 && this.game.findRoute(morphs, endCol, endRow) == null) {
                this.moveMode = 1;
                morphs = this.findPath(startCol, startRow, endCol, endRow, onPathDir);
            }
        }
        finally {

            this.moveMode = 0;
            this.skipCol = -1;
            this.skipRow = -1;
            this.hostile = false;
        }
        return morphs;
    }

    /**
     * Breadth-first flood from the start tile over tiles with flag 4 that are not blocked, plus
     * the skip tile and cells sharing the current cell's anchor. Each node's cost is 10 times its
     * step count, so a tile three steps away gets 30. Only cost, position, predecessor and visited
     * are reset; fields 1 and 7 keep values from earlier searches.
     */
    public final int[][][] floodReachable(int startCol, int startRow, boolean includeThreatZones)
    {
        int w = this.getWidth();
        int h = this.tiles.length;
        int depth = 8;


        if(this.pathNodes == null)
            this.pathNodes = new int[h][w][depth];
        int data[][][] = this.pathNodes;

        for(int i = 0; i < h; i++) {
            for(int j = 0; j < w; j++) {
                int point[] = data[i][j];
                point[0] = Integer.MAX_VALUE;
                point[2] = j;
                point[3] = i;
                point[4] = -1;
                point[5] = -1;
                point[6] = 0;
            }
        }

        data[startRow][startCol][0] = 0;
        data[startRow][startCol][6] = 1;
        int iters = 1;
        this.queueHead = 0;
        this.queue[this.queueHead] = data[startRow][startCol];
        this.queueSize = 1;
        // Limited to the play area, inclusive. When includeThreatZones is false, the range grows
        // to also cover every cell stored in threatZones, so computeViewport must have run first.
        int range[] = new int[] { this.minCol, this.minRow, this.maxCol, this.maxRow };
        int d;
        if(!includeThreatZones) {
            for(d = 0; d < this.threatZones.length; d++) {
                for(int i = 0; i < this.threatZones[d].length; i++) {
                    int zone[] = this.threatZones[d][i];
                    if(zone[0] < range[0])
                        range[0] = zone[0];
                    if(zone[0] > range[2])
                        range[2] = zone[0];
                    if(zone[1] < range[1])
                        range[1] = zone[1];
                    if(zone[1] > range[3])
                        range[3] = zone[1];
                }

            }

        }
        // Breadth-first search, one ring of tiles per pass
        do {
            if(this.queueSize <= 0)
                break;
            // Takes the queue size at the start of the pass, so the nodes added during it belong
            // to the next ring and get the next step count.
            d = this.queueSize;

            for(int i = 0; i < d; i++) {
                int point[] = this.queue[this.queueHead];
                this.queueHead = ++this.queueHead % this.queue.length;
                this.queueSize--;
                Tile2 s = this.game.mapData.tiles[point[3]][point[2]].getAnchor();

                for(int nd = 0; nd < GameState.directionOffsets.length; nd++) {
                    int nx = point[2] + GameState.directionOffsets[nd][0];
                    int ny = point[3] + GameState.directionOffsets[nd][1];

                    if(nx >= range[0] && range[2] >= nx && ny >= range[1] && range[3] >= ny) {
                        int destPoint[] = data[ny][nx];
                        // Impassable neighbours are also marked visited, so each tile is tested at
                        // most once per flood.
                        if(destPoint[6] != 1) {
                            Tile c2 = this.tiles[ny][nx];
                            Stage s2 = c2.getStage();
                            boolean passable = false;
                            if(this.skipCol == nx && this.skipRow == ny)
                                passable = true;
                            else
                                passable = s2 != null && BitOps.hasBits(s2.flags, 4) && !c2.isBlocked();
                            // A cell of the same anchored object as the current cell is always
                            // enterable, letting the flood cross an object's own footprint.
                            if(!passable && s != null && c2.getAnchor() == s)
                                passable = true;
                            if(passable) {
                                destPoint[4] = point[2];
                                destPoint[5] = point[3];
                                destPoint[0] = iters * 10;
                                destPoint[6] = 1;
                                this.queue[(this.queueHead + this.queueSize) % this.queue.length] = destPoint;
                                this.queueSize++;
                            }
                            else {
                                destPoint[6] = 1;
                            }
                        }
                    }
                }

            }

            iters++;
        } while(iters < Integer.MAX_VALUE);
        // As in findPath, a start tile without flag 4 is reported unreachable.
        if(!this.tiles[startRow][startCol].hasFlag(4))
            data[startRow][startCol][0] = Integer.MAX_VALUE;
        return data;
    }

    /**
     * Zeroes typeCounts, runs markActiveFlags on objects having both flags 32768 and 131072, then
     * reads the counts. Any company with a positive count still at selectedIndex 0 is moved to
     * index 1 and locked.
     */
    public final void resetCounts()
    {
        for(int i = 0; i < this.typeCounts.length; i++)
            this.typeCounts[i] = 0;

        for(int i = 0; i < this.game.mapData.objects.size(); i++) {
            Tile2 s = (Tile2)this.game.mapData.objects.elementAt(i);
            if(s.hasFlag(32768) && s.hasFlag(131072))
                s.markActiveFlags();
        }

        for(int i = 0; i < this.typeCounts.length; i++) {
            if(this.typeCounts[i] > 0 && this.game.companyList[i].selectedIndex == 0) {
                this.game.companyList[i].setSelectedIndex(1);
                this.game.companyList[i].locked = true;
            }
        }

    }

    public final void loadMap(String data)
    {
        this.loading = true;
        try {
            String lines[] = StringUtils.split(data, "\n", true);
            GameState.loadHeader(lines[0]);
            String row[] = StringUtils.split(lines[1], "\t", true);
            this.tiles = new Tile[row.length][];

            for(int i = 0; i < this.tiles.length; i++) {
                String cols[] = StringUtils.split(row[i], ",", true);
                this.tiles[i] = new Tile[cols.length];
                for(int j = 0; j < cols.length; j++) {
                    Tile c = new Tile(j, i);
                    String typeData[] = StringUtils.split(cols[j], "&", true);
                    c.setTile(Integer.parseInt(typeData[0]), Integer.parseInt(typeData[1]));
                    this.tiles[i][j] = c;
                }

            }

            for(int i = 2; i < lines.length; i++) {
                String cols[] = StringUtils.split(lines[i], "\t", true);
                // Later lines are split per grid row by j and per column by k, so each one must
                // hold a tab-separated field for every row.
                for(int j = 0; j < this.tiles.length; j++) {
                    String entries[] = StringUtils.split(cols[j], ",", true);
                    for(int k = 0; k < entries.length; k++) {
                        String parts[] = StringUtils.split(entries[k], "&", true);
                        short col = Short.parseShort(parts[0]);
                        short row2 = Short.parseShort(parts[1]);
                        if(col != -1)
                            this.tiles[j][k].history.addElement(new short[] { col, row2 });
                    }

                }

            }

        }
        finally {
            this.loading = false;
        }
    }

    /**
     * Recalculates statBonus for flag-32768 objects that are not buildings. With doAnim set and a
     * type width other than 2, the change is measured in steps of 5 per stat. For example, 9 to 10
     * counts +1, while 6 to 9 counts 0 and plays nothing. A rise plays state 31 for 30 and a drop
     * plays state 32 for 20. oldStats is sized to shopItems, and statBonus must be at least that
     * long for the copy.
     */
    public final void animateGrowth(boolean doAnim)
    {
        int oldStats[] = new int[this.game.shopItems.length];

        for(int i = 0; i < this.objects.size(); i++) {
            Tile2 s = (Tile2)this.objects.elementAt(i);
            if(s.resolveType().hasFlag(32768) && !s.isBuilding()) {
                System.arraycopy(s.statBonus, 0, oldStats, 0, oldStats.length);
                s.recalcBonuses();
                if(doAnim && s.getType().width != 2) {
                    int diff = 0;

                    for(int j = 0; j < s.statBonus.length; j++)
                        diff += s.statBonus[j] / 5 - oldStats[j] / 5;

                    int state = -1;
                    if(diff > 0)
                        state = 31;
                    else
                    if(diff < 0)
                        state = 32;

                    if(state != -1) {
                        int duration = 20;
                        if(state == 31) {
                            duration = 30;
                        }

                        Tile2 anchor = this.tiles[s.row][s.col].getAnchor();

                        if(anchor == null) {
                            s.updateUnits(state, duration, true);
                        }
                        else if(anchor == s) {
                            anchor.updateUnits(state, duration, true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Inclusive on every side, unlike animateChanges, which stops before maxCol and maxRow.
     */
    public final boolean isInBounds(int col, int row)
    {
        return this.minRow <= row && row <= this.maxRow && this.minCol <= col && col <= this.maxCol;
    }

    /**
     * Goal-less search with no shop retry. With no heuristic, the result holds settled costs and
     * predecessor links for the whole reachable area.
     */
    public final int[][][] findPathFrom(int startCol, int startRow, int onPathDir)
    {
        return this.findPathChecked(startCol, startRow, -1, -1, onPathDir, false);
    }

    public final void cleanupDead()
    {
        for(int i = 0; i < this.objects.size(); i++) {
            Tile2 s = (Tile2)this.objects.elementAt(i);
            // Applies to objects whose kind, the width of their resolved type, is 0.
            if(s.resolveType().width == 0)
                s.updateThresholds();
        }

    }

    public final boolean isValidTile(int col, int row)
    {
        // Checks each row's own length, so rows of different lengths are handled.
        return row >= 0 && row < this.tiles.length && col >= 0 && col < this.tiles[row].length;
    }

    /**
     * Applies upgrades to kind-2 objects that are not buildings. Returns true if any applyUpgrades
     * call reports a change. With doAnim set, the level sums before and after pick state 33 for 30
     * on a rise or 34 for 20 on a drop, played once per footprint as in animateGrowth.
     */
    public final boolean animateStrength(boolean doAnim)
    {
        Tile2 objs[] = this.getObjectsByKind(2);
        boolean changed = false;
        for(int i = 0; i < objs.length; i++) {
            Tile2 s = objs[i];
            if(!s.isBuilding()) {
                int oldStrength = 0;

                if(s.upgradeLevels != null) {
                    for(int j = 0; j < s.upgradeLevels.length; j++) {
                        oldStrength += s.upgradeLevels[j];
                    }
                }

                if(s.applyUpgrades())
                    changed = true;

                if(doAnim) {
                    int strength = 0;
                    for(int j = 0; j < s.upgradeLevels.length; j++) {
                        strength += s.upgradeLevels[j];
                    }

                    int state = -1;
                    if(strength > oldStrength)
                        state = 33;
                    else
                    if(strength < oldStrength)
                        state = 34;

                    if(state != -1) {
                        int duration = 20;

                        if(state == 33)
                            duration = 30;

                        Tile2 anchor = this.tiles[s.row][s.col].getAnchor();

                        if(anchor == null) {
                            s.updateUnits(state, duration, true);
                        }
                        else if(anchor == s) {
                            anchor.updateUnits(state, duration, true);
                        }
                    }
                }
            }
        }

        return changed;
    }

    /**
     * Collects the object on each cell of the footprint around (col, row) whose type width equals
     * width. Nothing removes duplicates, so an object that getObject returns for several footprint
     * cells appears once per such cell. The tile must have an anchor object, because getBoundsAt
     * returns null otherwise.
     */
    public final Tile2[] getObjectsInRange(int width, int col, int row)
    {
        Vector results = new Vector();
        int pos[] = this.getBoundsAt(col, row);
        for(int i = pos[1]; i <= pos[3]; i++) {
            for(int j = pos[0]; j <= pos[2]; j++) {
                Tile2 s = this.tiles[i][j].getObject();
                if(s != null && s.getType().width == width)
                    results.addElement(s);
            }

        }

        return GameState.toArray(results);
    }

    public final void setFlagged(boolean onOff)
    {
        for(int i = 0; i < this.objects.size(); i++) {
            Tile2 s = (Tile2)this.objects.elementAt(i);
            // For kind-9 objects, true only marks them dirty for expireFlagged to handle later,
            // and false refreshes their neighbours right away.
            if(s.resolveType().width == 9) {
                if(onOff)
                    s.dirty = true;
                else
                    s.refreshNeighbors();
            }
        }

    }

    public final void expireFlagged()
    {
        for(int i = 0; i < this.objects.size(); i++) {
            Tile2 s = (Tile2)this.objects.elementAt(i);
            if(s.resolveType().width == 9 && s.dirty)
                s.refreshNeighbors();
        }

    }

    /**
     * Returns {minCol, minRow, maxCol, maxRow} of the anchor's footprint, or null when the tile
     * has none. An anchor at (10,5) with 3 columns and 2 rows gives [8, 4, 10, 5]. The same
     * scratch array is returned on every call, so callers must read it before the next call.
     */
    public final int[] getBoundsAt(int col, int row)
    {
        Tile2 s = this.tiles[row][col].getAnchor();
        if(s == null) {
            return null;
        }
        else {
            Stage st = s.getType();
            this.boundsScratch[0] = s.col - (st.pathGrid[0].length - 1);
            this.boundsScratch[2] = s.col;
            this.boundsScratch[1] = s.row - (st.pathGrid.length - 1);
            this.boundsScratch[3] = s.row;
            return this.boundsScratch;
        }
    }

    public final int getWidth()
    {
        return this.tiles.length > 0 ? this.tiles[0].length : 0;
    }

    public final Tile2 getLinkedObject(int col, int row)
    {
        Tile c = this.tiles[row][col];
        // The whole-stage object created for a multi-cell stage, found through the cell's anchor.
        // Returns null for unanchored cells.
        return c.anchorCol != -1 ? this.tiles[c.anchorRow][c.anchorCol].building : null;
    }

    public final int getHeight()
    {
        return this.tiles.length;
    }

    /**
     * Relinks the tiles from one ring outside the play area up to maxRow and maxCol inclusive,
     * then relinks the objects' units. It then runs the full updateAll refresh, which includes
     * rebuilding the lists.
     */
    public final void rebuild()
    {
        for(int col = this.minRow - 1; col <= this.maxRow; col++) {
            for(int row = this.minCol - 1; row <= this.maxCol; row++)
                this.tiles[col][row].relink();
        }

        for(int i = 0; i < this.objects.size(); i++)
            ((Tile2)this.objects.elementAt(i)).relinkUnits();

        this.updateAll();
    }

    /**
     * Rebuilds both lookup lists from objects, reusing existing Vectors. objectsByType is sized to
     * facilityTypes once and skips type id -1. objectsByKind has 64 slots keyed by
     * resolveType().width and skips width -1. Does nothing while loading is set.
     */
    public final void rebuildLists()
    {
        int i;
        if(this.loading)
            return;
        if(this.objectsByType == null) {
            this.objectsByType = new Vector[this.game.facilityTypes.length];
        }
        for(i = 0; i < this.objectsByType.length; i++) {
            if(this.objectsByType[i] == null)
                this.objectsByType[i] = new Vector();
            else
                this.objectsByType[i].removeAllElements();
        }

        for(i = 0; i < this.objects.size(); i++) {
            Tile2 s = (Tile2)this.objects.elementAt(i);
            int typeId = s.getTypeId();
            if(typeId != -1)
                this.objectsByType[typeId].addElement(s);
        }

        if(this.objectsByKind == null) {
            this.objectsByKind = new Vector[64];
        }
        for(i = 0; i < this.objectsByKind.length; i++) {
            if(this.objectsByKind[i] == null)
                this.objectsByKind[i] = new Vector();
            else
                this.objectsByKind[i].removeAllElements();
        }

        for(i = 0; i < this.objects.size(); i++) {
            Tile2 s = (Tile2)this.objects.elementAt(i);
            Stage type = s.resolveType();
            if(type.width != -1)
                this.objectsByKind[type.width].addElement(s);
        }

        // Cached arrays are built from these lists, so they are dropped here.
        this.cache.removeAllElements();
    }

    /**
     * Returns every object whose facility type has flag 65536, in facility-type order. The array
     * is cached under key 65536, so later calls return the same array instance until rebuildLists
     * clears the cache. objectsByType must already be built.
     */
    public final Tile2[] getVisibleObjects()
    {
        for(int i = 0; i < this.cache.size(); i++) {
            Object entry[] = (Object[])this.cache.elementAt(i);
            if(((Integer)entry[0]).intValue() == 65536) {
                return (Tile2[])entry[1];
            }
        }

        Vector objs = new Vector();

        for(int i = 0; i < this.game.facilityTypes.length; i++) {
            if(this.game.facilityTypes[i] != null && this.game.facilityTypes[i].hasFlag(65536)) {
                for(int j = 0; j < this.objectsByType[i].size(); j++)
                    objs.addElement(this.objectsByType[i].elementAt(j));

            }
        }

        Tile2 elements[] = GameState.toArray(objs);
        this.cache.addElement(new Object[] {
            new Integer(65536), elements
        });
        return elements;
    }

    public final void refreshViewport()
    {
        // Recomputes the pixel bounds and also rebuilds threatZones from arrowTable.
        this.computeViewport();
    }
}
