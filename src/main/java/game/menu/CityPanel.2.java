package game.menu;

import java.util.Vector;

import game.GameState;
import data.Stage;
import game.scene.Background;
import board.Tile;
import board.Tile2;
import board.Unit;
import ralrarex.android.anim.Tween;
import ralrarex.android.draw.Effect;
import ralrarex.android.geom.Rects;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Sprite;
import ralrarex.android.util.Bits;

/**
 * This form draws the city map through an offscreen view surface, then draws the build, pave and
 * demolish status bar and the touch controls.
 */
public final class CityPanel extends GameForm {
    private static final int[][] offsets;
    // Size of the map area; replaced by the view size while the map is drawn offscreen.
    private static int areaWidth;
    private static int areaHeight;
    /**
     * This is indexed [row][col] in the same shape as the map tiles.
     */
    private boolean[][] placeable;
    private int animFrame;
    private int lastX;
    private int lastY;
    private int cooldown;
    private MenuScreen cursor;
    private MenuScreen defaultCommand;
    private int animIndex;
    private int scrollX;
    private int scrollY;
    private int pressX;
    private int pressY;
    private int rangeEnd;
    private int rangeStart;
    private int moveX;
    private int moveY;
    private int cursorTimer;
    private int counter;
    private int offsetX;
    private int offsetY;
    private boolean moveEnabled;
    private boolean active;
    // Marks how far the last draw got.
    private int gestureState;
    private Image offscreenSurface;
    private Graphics offscreenCanvas;
    private Image viewSurface;
    private Graphics viewCanvas;
    private boolean dirty;
    private int hintTimer;
    public int mode;
    /**
     * A positive value shows the construction message and fixes the touch cursor frame at 0.
     */
    public int buildProgress;
    public Unit hoverGuest;
    public boolean dragging;
    public int tapX;
    public int tapY;
    public int tapCount;
    public long startTime;
    public int zoomStep;
    /**
     * The zoom is a percentage and is divided by 100 when mapping cell positions to the screen.
     */
    public int zoom;
    private int buildType;

    /**
     * This method draws one frame. It culls and animates units, queues tiles, parts, icons and
     * cursors for sorted drawing on the view surface, scales that surface back to the screen, and
     * then draws the overlays and the status text.
     */
    private void drawWorld(Graphics g) {
        this.gestureState = 1;
        this.gestureState = 2;
        boolean night = this.gameState.isNight();
        boolean highlight = this.gameState.gameData.values[10] == 1;
        int baseX = 0 - this.scrollX;
        int baseY = 24 - this.scrollY;
        for (int i = 0; i < this.gameState.placedObjects.size(); i++) {
            Unit unit = (Unit) this.gameState.placedObjects.elementAt(i);
            unit.active = false;
            int px = (int) unit.posX + baseX - 40;
            int py = (int) unit.posY + baseY - unit.posZ - 80;
            // A unit is animated only while its 80 by 85 box, offset by -40 and -80 from its
            // position, touches the map area below the 24-pixel header. The active flag is cleared
            // first for every unit, so the unit pass below draws only units accepted this frame.
            if (px + 80 >= 0 && 24 <= py + 85 && viewWidth() + 0 >= px && viewHeight() + 24 >= py) {
                unit.active = true;
                unit.animate();
                unit.prepareDraw(baseX, baseY);
            }
        }
        // The queue is cleared here and cleared again inside the offscreen pass, so only entries
        // added after the second clear are drawn.
        this.gameState.clearActions();
        int[] cell = queryCell();
        boolean outside;
        if (this.gameState.mapData.isInside(cell[0], cell[1])) {
            outside = false;
        } else {
            outside = true;
        }
        boolean overlays;
        // Overlays are drawn only while the panel is not active.
        if (this.active) {
            overlays = false;
        } else {
            overlays = true;
        }
        this.gestureState = 3;
        // The view surfaces are 100/60 of the screen plus one pixel. A 480 by 320 screen gives 801
        // by 534.
        int width = Screen.width() * 100 / 60 + 1;
        int height = Screen.height() * 100 / 60 + 1;
        // Both surface pairs are created and released together, so checking viewSurface alone is
        // enough. Any change of screen size rebuilds them black and calls resetDistances.
        if (this.viewSurface == null || this.viewSurface.getWidth() != width || this.viewSurface.getHeight() != height) {
            if (this.viewSurface != null) {
                this.viewCanvas.release();
                this.viewSurface.dispose();
                this.offscreenCanvas.release();
                this.offscreenSurface.dispose();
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
        // Modes 0 to 6 draw the map. Any other mode skips straight to the hint and status drawing.
        if (this.mode == 0 || this.mode == 1 || this.mode == 3 || this.mode == 2 || this.mode == 4 || this.mode == 5 || this.mode == 6) {
            if (Screen.hasOption(17)) {
                Background.draw(g, 17, -1000, -1000, 2000, 2000, 0, Effect.create().derive());
            } else {
                Background.draw(g, 17, 0, 24, areaWidth, areaHeight, 0, Effect.create());
            }
            if (this.mode == 0) {
                Background.draw(g, 4, 0, -200, areaWidth, 234, 22, Effect.create(32));
            }
            this.gestureState = 4;
            // The header image is rebuilt whenever the screen width differs from the viewport
            // image's width.
            if (Screen.width() != this.gameState.viewport.getWidth()) {
                refreshHeader();
            }
            updateScroll();
            drawStatusBar();
            this.gestureState = 5;
            // Only the top 24 rows of the viewport image are copied. They form the header, and all
            // map drawing starts at y 24.
            g.drawImage(this.gameState.viewport, 0.0f, 0.0f, 0, 0, this.gameState.viewport.getWidth(), 24);
            // areaWidth and areaHeight are static, so this method swaps in the view size for the
            // offscreen pass and the finally block restores them even if drawing throws. Every use
            // of them after the try, and every other reader of these statics, sees the screen area
            // again.
            int savedWidth = areaWidth;
            int savedHeight = areaHeight;
            Graphics canvas = g;
            try {
                canvas = this.renderer.begin(this.viewCanvas);
                areaWidth = viewWidth();
                areaHeight = viewHeight();
                // The offscreen surface is copied in as the bottom layer before any queued sprite
                // is drawn.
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
                // A tile inside a multi-tile building is redirected to its owner's anchor tile, so
                // cursorBuilding and cursorTile always describe the whole building.
                if (!outside) {
                    Tile t = this.gameState.mapData.tiles[cell[1]][cell[0]];
                    if (t.owner() != null) {
                        Tile2 owner = t.owner();
                        t = this.gameState.mapData.tiles[owner.row][owner.col];
                    }
                    cursorBuilding = t.building();
                    cursorTile = t;
                } else {
                    cursorBuilding = null;
                    cursorTile = null;
                }
                Tile[][] tiles = this.gameState.mapData.tiles;
                this.gestureState = 7;
                this.gestureState = 8;
                // In this projection, x = (col-row)*30 and y = (col+row)*15. The smallest column
                // is at the top-left corner and the largest at the bottom-right. The smallest row
                // is at the top-right and the largest at the bottom-left. The maxima get one extra
                // cell, and all four are clamped to the map.
                int colMin = GameState.max(this.gameState.toCell(this.scrollX, this.scrollY)[0], 0);
                int colMax = GameState.min(this.gameState.toCell(areaWidth + this.scrollX, areaHeight + this.scrollY)[0] + 1, this.gameState.mapData.width() - 1);
                int rowMin = GameState.max(this.gameState.toCell(areaWidth + this.scrollX, this.scrollY)[1], 0);
                int rowMax = GameState.min(this.gameState.toCell(this.scrollX, areaHeight + this.scrollY)[1] + 1, this.gameState.mapData.height() - 1);
                for (int rowIndex = rowMin; rowIndex <= rowMax; rowIndex++) {
                    for (int colIndex = colMin; colIndex <= colMax; colIndex++) {
                        Tile tile = tiles[rowIndex][colIndex];
                        Stage stage = tile.building();
                        Tile2 owner = tile.owner();
                        int col = tile.col;
                        int row = tile.row;
                        // A multi-part building is drawn only once, from its owner's anchor tile,
                        // unless the owner draws all tiles. stage is read only when owner is
                        // non-null, so a tile without an owner may have a null building here.
                        if (owner == null || stage.parts.length * stage.parts[0].length <= 1
                                || col == owner.col && row == owner.row || owner.drawsAllTiles()) {
                            int tx = tile.px + ox;
                            int ty = tile.py + oy;
                            boolean dark = false;
                            boolean shaded;
                            if (night) {
                                dark = !tile.hasFlag(512);
                                // Category 0 buildings are expected to have an owner here, since
                                // owner is read without a null check. At night they are always
                                // shaded while operating or while they have no visitors.
                                if (stage.category == 0 && (owner.operating || owner.visitors.size() == 0)) {
                                    shaded = true;
                                } else {
                                    shaded = dark;
                                }
                            } else {
                                shaded = dark;
                            }
                            if (tile.isPath()) {
                                Stage ground = this.gameState.dataRecords[0];
                                int frame = tile.pathFrame();
                                int[] bounds = this.gameState.bounds(this.gameState.buildingSheet.sprites[ground.spriteId], tx, ty);
                                if (Rects.intersects(0, 24, areaWidth, areaHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
                                    // The second argument packs id, row and column as id*10000 +
                                    // row*100 + col, so it stays distinct only while row and
                                    // column are below 100. For example, id 5 at row 12, column 7
                                    // gives 51207.
                                    this.gameState.enqueue(2, ground.id * 10000 + row * 100 + col, ty + 15, ground.spriteId, frame, tx,
                                            ty, shaded);
                                }
                            } else if (stage != null) {
                                for (int pi = 0; pi < stage.parts.length; pi++) {
                                    for (int pj = 0; pj < stage.parts[pi].length; pj++) {
                                        int partId = stage.parts[pi][pj];
                                        Stage part = this.gameState.dataRecords[partId];
                                        Sprite img = getBuildingImage(part);
                                        // A part grid is anchored at its last row and last column,
                                        // so part [pi][pj] lands at row-(rows-1)+pi,
                                        // col-(cols-1)+pj. For a 2x2 building anchored at row 10,
                                        // column 10, part [0][0] sits on row 9, column 9.
                                        Tile partTile = this.gameState.mapData.tiles[row - (stage.parts.length - 1) + pi][col
                                                - (stage.parts[pi].length - 1) + pj];
                                        int px = partTile.px + ox;
                                        int py = partTile.py + oy;
                                        int[] range = this.gameState.bounds(img, px, py);
                                        boolean visible;
                                        if (range[0] + range[2] >= 0 && 24 <= range[1] + range[3] && areaWidth + 0 >= range[0]
                                                && areaHeight + 24 >= range[1]) {
                                            visible = true;
                                        } else {
                                            visible = false;
                                        }
                                        if (visible) {
                                            // Parts with flag 2 queue no body sprite of their own.
                                            // Flag 8192 adds a second entry on layer 6, placed 16
                                            // deeper.
                                            if (!Bits.has(part.flags, 2)) {
                                                int bx = range[0];
                                                int by = range[1];
                                                int bw = range[2];
                                                // The body sprite is queued only if its bounds, less
                                                // their bottom 15 pixels, still touch the map area.
                                                // A part visible only through that strip gets its
                                                // extras but not its body.
                                                int bh = range[3] - 15;
                                                if (bw + bx >= 0 && 24 <= bh + by && areaWidth + 0 >= bx && areaHeight + 24 >= by) {
                                                    this.gameState.enqueue(2, part.id * 10000 + row * 100 + col,
                                                            py + 15 - part.depthOffset, part.spriteId, tile.frame(), px, py, shaded);
                                                }
                                            }
                                            if (Bits.has(part.flags, 8192)) {
                                                this.gameState.enqueue(6, part.id * 10000 + row * 100 + col,
                                                        py + 15 - part.depthOffset + 16, part.spriteId, tile.frame(), px, py, shaded);
                                            }
                                        }
                                        // The marker is queued whether or not the part is visible.
                                        if (part.category == 0 && owner.markerId != -1) {
                                            this.gameState.enqueue(4, row * 100 + col, py + 15 + 2, 86, 0, px + 30, py - 25, shaded);
                                        }
                                        if (visible) {
                                            if (part.category == 10) {
                                                Sprite lamp = this.gameState.effectSheet.sprites[12];
                                                if (part.id != 103 && part.id != 104) {
                                                    int[] lampRange = this.gameState.bounds(lamp, px + 28, py + 10);
                                                    if (Rects.intersects(0, 24, areaWidth, areaHeight, lampRange[0], lampRange[1],
                                                            lampRange[2], lampRange[3])) {
                                                        this.gameState.enqueue(3, row * 100 + col, py + 15 - part.depthOffset + 13,
                                                                12, part.frameOffsets[0], px + 28, py + 10, shaded);
                                                    }
                                                    if (visible) {
                                                        if (part.id == 67 || part.id == 68) {
                                                            this.gameState.enqueue(3, row * 100 + col,
                                                                    py + 15 - part.depthOffset + 1, 41, part.frameOffsets[0] + 0,
                                                                    px + 12 - 2, py - 3, shaded);
                                                        }
                                                        if (part.id == 85 || part.id == 86) {
                                                            this.gameState.enqueue(3, row * 100 + col,
                                                                    py + 15 - part.depthOffset + 1, 41, part.frameOffsets[0] + 2,
                                                                    px + 6, py - 5, shaded);
                                                        }
                                                    }
                                                } else {
                                                    int lx = px + 2;
                                                    int ly = py + 11;
                                                    int[] lampRange = this.gameState.bounds(lamp, lx, ly);
                                                    if (Rects.intersects(0, 24, areaWidth, areaHeight, lampRange[0], lampRange[1],
                                                            lampRange[2], lampRange[3])) {
                                                        this.gameState.enqueue(3, row * 100 + col, py + 15 - part.depthOffset + 13,
                                                                12, part.frameOffsets[0] + 2, lx, ly, shaded);
                                                    }
                                                    if (visible) {
                                                        this.gameState.enqueue(3, row * 100 + col, py + 15 - part.depthOffset + 1,
                                                                41, part.frameOffsets[0] + 4, lx + 28, ly - 14, shaded);
                                                    }
                                                }
                                            }
                                            if (part.category == 3) {
                                                Unit found = null;
                                                // found is reset to null after every miss, so it
                                                // ends as null when no unit in state 7 belongs to
                                                // this tile's owner.
                                                for (int i = 0; i < this.gameState.placedObjects.size(); i++) {
                                                    found = (Unit) this.gameState.placedObjects.elementAt(i);
                                                    if (found.state == 7 && found.facility == tile.owner()) {
                                                        break;
                                                    }
                                                    found = null;
                                                }
                                                if (found != null) {
                                                    int fx = px + 30 - 3;
                                                    int fy = py + 15 - 4;
                                                    Sprite flag = this.gameState.effectSheet.sprites[13];
                                                    int[] flagRange = this.gameState.bounds(flag, fx, fy);
                                                    if (Rects.intersects(0, 24, areaWidth, areaHeight, flagRange[0], flagRange[1],
                                                            flagRange[2], flagRange[3])) {
                                                        this.gameState.enqueue(3, row * 100 + col, fy + 15 - part.depthOffset, 13, 0,
                                                                fx, fy, shaded);
                                                    }
                                                }
                                            }
                                            if (part.category == 0) {
                                                if (part.id == 28 && !owner.operating) {
                                                    int ly = py + 5;
                                                    this.gameState.enqueue(3, row * 100 + col, ly + 10 + 1, 17, 0, px + 30, ly,
                                                            shaded);
                                                }
                                                if (owner.col == col && owner.row == row) {
                                                    boolean idle = true;
                                                    boolean waiting = false;
                                                    // A single visitor with flag 128 makes the facility
                                                    // busy, and a single visitor with flag 64 makes it
                                                    // waiting. Both are checked across all visitors.
                                                    for (int i = 0; i < owner.visitors.size(); i++) {
                                                        Unit visitor = (Unit) owner.visitors.elementAt(i);
                                                        if (Bits.has(visitor.flags, 128)) {
                                                            idle = false;
                                                        }
                                                        if (Bits.has(visitor.flags, 64)) {
                                                            waiting = true;
                                                        }
                                                    }
                                                    int bx = px + 30;
                                                    int by = py + 15 - 11;
                                                    if (part.id == 28) {
                                                        by -= 2;
                                                    }
                                                    if (!idle) {
                                                        int barY;
                                                        // Integer.MAX_VALUE in progress means no bar. In
                                                        // that case the bar is skipped, and the waiting
                                                        // marker stays at the unraised height.
                                                        if (owner.progress < Integer.MAX_VALUE) {
                                                            by -= 8;
                                                            int progress = owner.progress;
                                                            int level = Tween.interpolate(by, by - 15,
                                                                    this.gameState.effectSheet.sprites[40].frameCount() - 10, progress, 50);
                                                            this.gameState.enqueue(3, row * 100 + col, py + 15 + 2, 40, progress, bx,
                                                                    level, shaded);
                                                            barY = level;
                                                        } else {
                                                            barY = by;
                                                        }
                                                        if (waiting) {
                                                            if (part.id == 2 || part.id == 45) {
                                                                this.gameState.enqueue(3, row * 100 + col, py + 15 + 0.5f, 44, 0,
                                                                        bx + 12, barY, shaded);
                                                            }
                                                            if (part.id == 28) {
                                                                int wx;
                                                                int wy;
                                                                if (owner.operating) {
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
                                                if (owner.operating) {
                                                    int ly;
                                                    int lx;
                                                    int spriteIndex;
                                                    if (part.id == 28) {
                                                        ly = py + 9;
                                                        lx = px + 31;
                                                        spriteIndex = 18;
                                                    } else {
                                                        lx = part.lightPos[0][0] + px - 2;
                                                        ly = part.lightPos[0][1] + py - 1;
                                                        spriteIndex = 14;
                                                    }
                                                    // The light advances one frame every 20 timer ticks
                                                    // and wraps at the sprite's frame count.
                                                    this.gameState.enqueue(3, row * 100 + col, py + 15 + 2, spriteIndex,
                                                            owner.timer / 20 % this.gameState.effectSheet.sprites[spriteIndex].frameCount(),
                                                            lx, ly, shaded);
                                                }
                                            }
                                            if (part.id == 38) {
                                                int sx = px + 42 + 10 - 30 - 4;
                                                int sy = py + 2 - 5 + 15 + 6;
                                                this.gameState.enqueue(3, row * 100 + col, sy + 5, 15, 2, sx, sy, shaded);
                                                // firstElement throws on an empty Vector, so parts
                                                // 38 and 40 must have an owner with at least one
                                                // visitor whenever they are visible.
                                                Unit first = (Unit) tile.owner().visitors.firstElement();
                                                if (5 <= first.actionFrame && first.actionFrame <= 29) {
                                                    sx += 2;
                                                    this.gameState.enqueue(3, row * 100 + col, sy + 5 + 1, 19, 0, sx, sy - 16 + 1,
                                                            shaded);
                                                }
                                            }
                                            if (part.id == 40) {
                                                int sx = px + 33 + 10 - 3;
                                                int sy = py + 14 - 5 + 3;
                                                this.gameState.enqueue(3, row * 100 + col, sy + 11, 15, 3, sx, sy, shaded);
                                                this.gameState.enqueue(3, row * 100 + col, sy + 5, 15, 4, sx, sy, shaded);
                                                Unit first = (Unit) tile.owner().visitors.firstElement();
                                                if (5 <= first.actionFrame && first.actionFrame <= 29) {
                                                    this.gameState.enqueue(3, row * 100 + col, sy + 11 + 1, 19, 0, sx, sy - 9, shaded);
                                                }
                                                int dx = px + 20 - 6;
                                                int dy = py + 10 + 3;
                                                this.gameState.enqueue(3, row * 100 + col, dy, 15, 0, dx, dy, shaded);
                                            }
                                            if (part.id == 43) {
                                                Unit worker = this.gameState.findUnit(col, row, 1);
                                                this.gameState.enqueue(3, row * 100 + col, py + 15 + 3, 20, 0, px + 30 - 5, py + 15 - 5,
                                                        shaded);
                                                int wx = px + 20;
                                                int wy = py + 8;
                                                int frame;
                                                int spriteIndex;
                                                // The work animation plays only from stateTime 10 up
                                                // to 10 ticks before the part's duration ends. With
                                                // frameTime 4, stateTime 22 gives frame 3 modulo the
                                                // frame count.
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
                                            if (part.id == 44) {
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
                                            if (part.id == 60) {
                                                int wx = px + 39;
                                                int wy = py + 8;
                                                Unit worker = this.gameState.findUnit(col, row, 1);
                                                int spriteIndex;
                                                int frame;
                                                // The second sprite is used only in state 13 with
                                                // stateTime 2, and its frame counts from actionFrame
                                                // 5.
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
                                            if (part.id == 20) {
                                                this.gameState.enqueue(3, row * 100 + col, py + 15 + 10, 34, 0, px + 35, py + 15,
                                                        shaded);
                                            }
                                            if (part.id == 61) {
                                                this.gameState.enqueue(3, row * 100 + col, py + 15 + 5, 37, 0, px + 32, py + 9,
                                                        shaded);
                                            }
                                            if (part.id == 77) {
                                                int frame = 0;
                                                this.gameState.enqueue(3, row * 100 + col, py + 15 + 13, 33, 0, px + 34 + 7,
                                                        py + 17 - 4, shaded);
                                                this.gameState.enqueue(3, row * 100 + col, py + 15 + 5, 32, 0, px + 24 + 6,
                                                        py + 12 - 3, shaded);
                                                int wx = px + 16 + 6;
                                                int wy = py + 8 - 3;
                                                Unit worker = this.gameState.findUnit(col, row, 1);
                                                // time is stateTime-5. Frames alternate 1 and 2
                                                // every two ticks until time 14, stay at 2 until 17,
                                                // and show 3 until 24. Before 0 and from 24 on, the
                                                // frame stays 0. For example, stateTime 20 gives
                                                // time 15 and frame 2.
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
                                                    // The extra sprite appears only from stateTime 22
                                                    // on. It uses frame 1 until 55 and frame 0 after
                                                    // that, and its offset alternates between (7,-2) and
                                                    // (8,-3) across the windows.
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
                                            if (part.id == 78) {
                                                this.gameState.enqueue(3, row * 100 + col, py + 15 + 12, 35, 0, px + 40, py + 15,
                                                        shaded);
                                                int wx = px + 22;
                                                int wy = py + 6;
                                                Unit worker = this.gameState.findUnit(col, row, 1);
                                                int frame;
                                                if (worker != null && worker.state == 7) {
                                                    int time = worker.stateTime - 5;
                                                    // The frame toggles every 4 ticks. For example,
                                                    // stateTime 13 gives time 8 and frame 0.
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
                                            if (part.id == 79) {
                                                this.gameState.enqueue(3, row * 100 + col, py + 15 + 12, 31, 0, px + 24, py + 12,
                                                        shaded);
                                            }
                                            if (part.id == 83) {
                                                int bx = px + 12 + 4;
                                                int by = py + 6 - 2;
                                                this.gameState.enqueue(3, row * 100 + col, py + 15 + 2, 38, 0, bx, by, shaded);
                                                Unit worker = this.gameState.findUnit(col, row, 1);
                                                if (worker != null && worker.state == 15) {
                                                    int time = worker.stateTime - 5;
                                                    if (time >= 0) {
                                                        int cx = bx - 4;
                                                        int cy = by - 13;
                                                        // time is never negative here, so time-6+12 is at
                                                        // least 6 and the modulo stays in 0..11, which
                                                        // matches the hop table's length. At time 0 the
                                                        // phase is 6, so the cycle begins on its return
                                                        // half.
                                                        int phase = (time - 6 + 12) % 12;
                                                        int jx;
                                                        int jy;
                                                        if (phase <= 6) {
                                                            jx = cx + Tween.interpolate(-16, 14, 6, phase, 50);
                                                            jy = cy + Tween.interpolate(-8, 7, 6, phase, 50);
                                                        } else {
                                                            jx = cx + Tween.interpolate(14, -16, 6, phase - 6, 50);
                                                            jy = cy + Tween.interpolate(7, -8, 6, phase - 6, 50);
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
                    for (int i = 0; i < this.gameState.mapData.facilities.size(); i++) {
                        Tile2 facility = (Tile2) this.gameState.mapData.facilities.elementAt(i);
                        Tile tile = this.gameState.mapData.tiles[facility.row][facility.col];
                        if (facility.iconId != -1 || facility.pendingIconId != -1) {
                            int tx = tile.px + ox;
                            int ty = tile.py + oy;
                            Stage stage = facility.currentBuilding();
                            int lift = -30 - facility.iconOffset();
                            int iconY;
                            if (stage.hasFlag(2)) {
                                iconY = -15;
                            } else {
                                iconY = lift;
                            }
                            int sizeX = stage.sizeX;
                            int sizeY = stage.sizeY;
                            int depth;
                            // A multi-cell footprint overrides sizeX with its column count and
                            // supplies the depth from its row count.
                            if (stage.footprint.length * stage.footprint[0].length > 1) {
                                sizeX = stage.footprint[0].length;
                                depth = stage.footprint.length;
                            } else {
                                depth = sizeY;
                            }
                            // This moves the icon to the centre of the footprint. With sizeX 3 and
                            // depth 1, cx = tx-30 and cy = ty-15. Integer division rounds odd
                            // halves toward zero.
                            int cx = tx + (-(sizeX - 1) * 30 / 2 + (depth - 1) * 30 / 2);
                            int cy = ty + (-(sizeX - 1) * 15 / 2 - (depth - 1) * 15 / 2);
                            if (facility.iconId != -1) {
                                int[] range = this.gameState.bounds(this.gameState.effectSheet.sprites[4], cx + 30, cy + 29 + iconY);
                                if (Rects.intersects(0, 24, areaWidth, areaHeight, range[0], range[1], range[2], range[3])) {
                                    this.gameState.enqueue(0, facility.iconTime, cy + 60, 4, facility.iconId, cx + 30,
                                            cy + 29 + iconY);
                                }
                                // iconTime advances even when the icon is off screen, so the icon
                                // expires on time whether or not it was seen. Pending icons are
                                // shown only in mode 0 and are not timed here.
                                facility.iconTime++;
                                if (facility.iconTime >= facility.iconDuration) {
                                    facility.iconId = -1;
                                }
                            } else if (this.mode == 0 && facility.pendingIconId != -1) {
                                int[] range = this.gameState.bounds(this.gameState.effectSheet.sprites[4], cx + 30, cy + 29 + iconY);
                                if (Rects.intersects(0, 24, areaWidth, areaHeight, range[0], range[1], range[2], range[3])) {
                                    this.gameState.enqueue(0, facility.pendingIconTime, cy + 60, 4, facility.pendingIconId,
                                            cx + 30, cy + 29 + iconY);
                                }
                            }
                        }
                    }
                }
                this.gestureState = 13;
                for (int i = 0; i < this.gameState.placedObjects.size(); i++) {
                    Unit unit = (Unit) this.gameState.placedObjects.elementAt(i);
                    if (unit.active) {
                        int ax = unit.anchorX();
                        int ay = unit.anchorY();
                        int[] range = unit.bounds();
                        if (Rects.intersects(0, 24, areaWidth, areaHeight, range[0], range[1], range[2], range[3]) && unit.isDrawable()) {
                            for (int k = 0; k < unit.commandCount; k++) {
                                int[] cmd = unit.drawCommands[k];
                                // An unset key of -1 is replaced by the unit's list index and
                                // written back into the unit's own command array, so it stays set
                                // on later frames.
                                if (cmd[1] == -1) {
                                    cmd[1] = i;
                                }
                                // The shaded argument is true only for units in state 9 at night.
                                boolean lit = unit.state == 9 && this.gameState.isNight();
                                this.gameState.enqueue(cmd[0], cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6], lit);
                            }
                            if (Bits.has(unit.flags, 2048)) {
                                this.gameState.enqueue(3, 0, unit.drawCommands[0][2] - 1, 39,
                                        this.animIndex % this.gameState.effectSheet.sprites[39].frameCount(), unit.drawCommands[0][5],
                                        unit.drawCommands[0][6], false);
                            }
                            if (unit.balloonFrame > 0) {
                                this.gameState.enqueue(8, i, unit.drawCommands[0][2] + 1, unit.kind, unit.balloonFrame,
                                        unit.drawX + ox - 5, unit.drawY + oy - 10);
                            }
                        }
                        int barY = unit.drawY + (24 - this.scrollY) - 2 - 5;
                        if (unit.kind > 0 && (unit.highlightTime > 0 || this.hoverGuest == unit) && !unit.type().hasFlag(32)) {
                            int[] barRange = this.gameState.bounds(this.gameState.iconSheet.sprites[64], ax + ox, barY - 1);
                            if (Rects.intersects(0, 24, areaWidth, areaHeight, barRange[0] - 10, barRange[1], barRange[2] + 20,
                                    barRange[3])) {
                                this.gameState.enqueue(5, i, ay + oy + 60 + 1, 0, 0, ax + ox, barY);
                            }
                        }
                        if (unit.iconId != -1 && this.mode == 0 && overlays) {
                            int ix = unit.drawX + ox;
                            int iy = unit.drawY + oy - 2;
                            int iconY;
                            // The icon is raised 6 pixels under the same kind, highlight and hover
                            // test as the bar above, without the bar's type flag check.
                            if (unit.kind > 0 && (unit.highlightTime > 0 || this.hoverGuest == unit)) {
                                iy -= 6;
                                iconY = iy;
                            } else {
                                iconY = iy;
                            }
                            int[] iconRange = this.gameState.bounds(this.gameState.effectSheet.sprites[4], ix, iconY);
                            if (Rects.intersects(0, 24, areaWidth, areaHeight, iconRange[0], iconRange[1], iconRange[2], iconRange[3])) {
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
                if (this.mode == 1 || this.mode == 2 || this.mode == 3 || this.mode == 6) {
                    showCursor = true;
                }
                boolean drawCursor;
                if (showCursor) {
                    if (this.mode != 0 && this.mode != 4) {
                        if (this.mode == 1 || this.mode == 2) {
                            // animFrame runs 0..19. In mode 1 the ghost building is drawn while it
                            // is below 10 and the cursor tile from 10 on, so the two alternate
                            // every ten frames.
                            this.animFrame = (this.animFrame + 1) % 20;
                            this.cooldown = (this.cooldown + 1) % 20;
                            drawCursor = showCursor;
                        } else if (this.mode == 3) {
                            this.cooldown = (this.cooldown + 1) % 20;
                            drawCursor = showCursor;
                        } else if (this.mode == 5) {
                            drawCursor = false;
                        } else {
                            drawCursor = showCursor;
                        }
                    } else if (cursorBuilding != null && !Bits.has(cursorBuilding.flags, 32)) {
                        drawCursor = false;
                    } else {
                        drawCursor = showCursor;
                    }
                } else {
                    drawCursor = showCursor;
                }
                this.gestureState = 16;
                boolean grid = this.gameState.gameData.values[12] == 1;
                // In mode 1, a build type of category 5 forces the grid on whatever option value
                // 12 holds. Modes 2 and 3 show the grid only before a range start is chosen.
                // placeable must have the same shape as tiles.
                if ((this.mode == 1 && this.gameState.dataRecords[this.buildType].category == 5 ? true : grid)
                        && (this.mode == 1 || this.mode == 2 && this.rangeStart == -1 || this.mode == 3 && this.rangeStart == -1)) {
                    for (int r = 0; r < tiles.length; r++) {
                        int c = 0;
                        // These are the same projection offsets as used below, built up step by
                        // step. Each row starts at x = -r*30, y = r*15, and each column adds 30
                        // and 15, so cell (2,1) ends at x 30, y 45 before scrolling.
                        int gy = r * 15 + 0;
                        int gx = 0 - r * 30;
                        while (c < tiles[r].length) {
                            if (this.placeable[r][c]) {
                                int[] range = this.gameState.bounds(this.gameState.effectSheet.sprites[1], gx + ox, gy + oy);
                                if (Rects.intersects(0, 24, areaWidth, areaHeight, range[0], range[1], range[2], range[3])) {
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
                if (this.mode == 1 && this.gameState.dataRecords[this.buildType].hasFlag(1048576) && cursorTile != null) {
                    int[] area = Tile2.area(this.gameState.dataRecords[this.buildType], cursorTile.col, cursorTile.row);
                    for (int r = 0; r < area[3]; r++) {
                        for (int c = 0; c < area[2]; c++) {
                            // Only the outer two-tile ring of the area is drawn. For a 6x6 area,
                            // that means rows or columns 0, 1, 4 and 5. The tile is read before
                            // the range test, so the area has to lie inside the tiles array; the
                            // test then limits drawing to minRow..maxRow-1 and minCol..maxCol-1.
                            if (1 >= r || r >= area[3] - 2 || 1 >= c || c >= area[2] - 2) {
                                int tc = cursorTile.col + c - area[2] / 2;
                                int tr = cursorTile.row + r - area[3] / 2;
                                Tile areaTile = this.gameState.mapData.tiles[tr][tc];
                                if (tr >= this.gameState.mapData.minRow && this.gameState.mapData.maxRow - 1 >= tr
                                        && tc >= this.gameState.mapData.minCol && this.gameState.mapData.maxCol - 1 >= tc) {
                                    int frame = Tile2.borderFrame(c, r, area[2], area[3]);
                                    this.gameState.enqueue(3, areaTile.row * 100 + areaTile.col, areaTile.py + oy + 15 + 1, 43,
                                            frame, areaTile.px + ox, areaTile.py + oy - areaTile.elevation());
                                }
                            }
                        }
                    }
                }
                this.gestureState = 17;
                this.gestureState = 18;
                if (drawCursor && (this.cursorTimer > 0 && overlays || this.mode == 3 || this.mode == 1 || this.mode == 2 || this.mode == 6)
                        && cursorTile != null && (this.mode != 1 || this.animFrame >= 10)) {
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
                // Three queue passes run in this order: the combined mask, then the optional
                // highlight blend, then mask 289. The pulse and ghost building drawn between them
                // land above the first pass and below the last.
                this.gameState.drawQueue(canvas, false, Bits.combine(65535, 289));
                this.gestureState = 20;
                if (this.mode == 1 || this.mode == 2 || this.mode == 3 && this.rangeStart != -1) {
                    // The pulse runs 14 steps ahead of cooldown and grows by 2% per step, from 1.1
                    // at phase 0 to 1.48 at phase 19. At phase 10, a 60-pixel frame becomes 78
                    // wide and is shifted by (60-78)/2 = -9 to stay centred.
                    int phase = (this.cooldown + 14) % 20;
                    int frame;
                    int sheetIndex;
                    if (this.mode == 3) {
                        frame = 1;
                        sheetIndex = 2;
                    } else {
                        frame = 0;
                        sheetIndex = 0;
                    }
                    int[] rect = this.gameState.effectSheet.sprites[sheetIndex].frameRect(frame, 0);
                    float scale = phase * 0.02f + 1.1f;
                    int alpha = Tween.interpolate(128, 0, 20, phase, 0);
                    int w = (int) (rect[4] * scale);
                    int h = (int) (scale * rect[5]);
                    canvas.setAlpha(1, alpha);
                    Tile t = this.gameState.mapData.tiles[cell[1]][cell[0]];
                    Tile target;
                    // Once a range start is chosen in modes 2 and 3, the pulse stays on the start
                    // tile instead of following the cursor.
                    if (this.mode != 2 && (this.mode != 3 || this.rangeStart == -1)) {
                        target = t;
                    } else {
                        target = rangeStartTile();
                    }
                    int dx = target.px + ox + (rect[4] - w) / 2;
                    int dy = target.py + oy - target.elevation();
                    GameState.drawStretched(canvas, dx, (rect[5] - h) / 2 + dy, this.gameState.effectSheet.sprites[sheetIndex],
                            frame, w, h);
                    canvas.clearAlpha();
                }
                if (drawCursor && this.mode == 1 && this.animFrame < 10) {
                    int cx = cell[0];
                    int cy = cell[1];
                    Stage stage = this.gameState.dataRecords[this.buildType];
                    int sx = GameState.cellX(cx, cy) + ox;
                    int sy = GameState.cellY(cx, cy) + oy;
                    this.gameState.drawBuilding(canvas, stage, sx, sy - this.gameState.mapData.tiles[cy][cx].elevation());
                }
                this.gestureState = 21;
                if (highlight) {
                    canvas.setBlend(1, 96, 159);
                    this.gameState.drawQueue(canvas, true, 386);
                    canvas.setBlend(0, 255, 0);
                }
                this.gestureState = 22;
                this.gameState.drawQueue(canvas, false, 289);
                this.gestureState = 23;
                if (this.mode == 1) {
                    int gx = cell[0] * 30 - cell[1] * 30;
                    int gy = cell[1] * 15 + cell[0] * 15;
                    int lx = gx + ox;
                    int ly = gy + oy;
                    Stage stage = this.gameState.dataRecords[this.buildType];
                    int count = this.gameState.buildCounts[stage.id];
                    if (stage.hasFlag(64)) {
                        String text = ":" + count;
                        lx += 60;
                        this.gameState.drawText(canvas, 71, text, lx + 11, ly - 14, 2, 4);
                    }
                }
                this.gestureState = 24;
                this.gestureState = 25;
                this.gestureState = 26;
                // Walking backwards lets removeElementAt drop the current effect without skipping
                // the next one. A negative frame is still counted up but not drawn until it
                // reaches 0, which delays the effect's start.
                for (int i = this.gameState.effects.size() - 1; i >= 0; i--) {
                    int[] effect = (int[]) this.gameState.effects.elementAt(i);
                    if (effect[2] >= 0) {
                        int[] range = this.gameState.bounds(this.gameState.effectSheet.sprites[5], effect[0] + ox, effect[1] + oy);
                        if (Rects.intersects(0, 24, areaWidth, areaHeight, range[0], range[1], range[2], range[3])) {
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
                if (this.mode == 2 || this.mode == 3 && this.rangeStart != -1) {
                    Vector cells = rangeCells();
                    for (int i = 0; i < cells.size(); i++) {
                        int[] pos = (int[]) cells.elementAt(i);
                        Tile t = this.gameState.mapData.tiles[pos[1]][pos[0]];
                        int tx = t.px + ox;
                        int ty = t.py - t.elevation() + oy;
                        int[] range = this.gameState.bounds(this.gameState.effectSheet.sprites[43], tx, ty);
                        if (Rects.intersects(0, 24, areaWidth, areaHeight, range[0], range[1], range[2], range[3])) {
                            this.gameState.effectSheet.sprites[43].draw(canvas, tx, ty, this.gameState.effectSheet.palette, 4);
                        }
                    }
                }
                this.gestureState = 30;
                if (overlays) {
                    this.gameState.drawOverlays(canvas, -ox, -oy);
                }
                this.gestureState = 31;
                if (GameState.isTouchMode(this) && !this.dragging && overlays && this.hoverGuest != null) {
                    this.gameState.iconSheet.draw(canvas, (int) this.hoverGuest.posX + ox,
                            (int) (this.hoverGuest.posY - 32.0f - this.hoverGuest.posZ + oy), 36);
                }
                if (GameState.isTouchMode(this) && this.cursorTimer > 0 && !this.dragging && overlays) {
                    int cx = cell[0];
                    int cy = cell[1];
                    // Outside build modes the frame is 0. In modes 1 to 3 it is 1 unless the cell
                    // is inside and placeable, and the outside test guards the placeable lookup.
                    int baseFrame = this.mode != 1 && this.mode != 3 && this.mode != 2 && this.mode != 3
                            || !outside && this.placeable[cy][cx] ? 0 : 1;
                    int modeFrame;
                    if (this.mode == 6) {
                        if (!this.gameState.mapData.isInside(cx, cy)) {
                            // Outside the map, mode 6 always uses frame 1.
                            modeFrame = 1;
                        } else {
                            Tile t = this.gameState.mapData.tiles[cy][cx];
                            Stage stage = t.building();
                            Tile2 owner = t.owner();
                            // In mode 6, frame 1 marks cells that are not category-0 buildings,
                            // are paths, or already have a visitor or manager with a job.
                            if (stage.category != 0 || t.isPath()) {
                                modeFrame = 1;
                            } else if (owner.visitors.size() > 0 && ((Unit) owner.visitors.firstElement()).jobId != -1) {
                                modeFrame = 1;
                            } else if (owner.manager != null && owner.manager.jobId != -1) {
                                modeFrame = 1;
                            } else {
                                modeFrame = baseFrame;
                            }
                        }
                    } else {
                        modeFrame = baseFrame;
                    }
                    // While construction is in progress, mode 1 always uses frame 0.
                    int frame = this.mode == 1 && this.buildProgress > 0 ? 0 : modeFrame;
                    if (this.mode == 0 && this.gameState.mapData.isInside(cx, cy)) {
                        Tile2 occupant = this.gameState.mapData.tiles[cy][cx].occupant();
                        if (occupant != null && occupant.building().category == 2) {
                            int best = 0;
                            int bestIndex = -1;
                            // This picks the first good with the highest demand. Ties keep the
                            // lower index, and all-zero demand draws no good icon.
                            for (int i = 0; i < occupant.demand.length; i++) {
                                if (best < occupant.demand[i]) {
                                    best = occupant.demand[i];
                                    bestIndex = i;
                                }
                            }
                            if (bestIndex != -1) {
                                this.gameState.effectSheet.draw(canvas, this.gameState.gameData.values[4] + ox - 12,
                                        this.gameState.gameData.values[5] + oy - 10, 42, this.gameState.goods[bestIndex].icon);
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
                this.renderer.end(canvas);
                areaWidth = savedWidth;
                areaHeight = savedHeight;
                // This copies the region (0, 24, viewWidth, viewHeight) of the view surface to y
                // 24 at areaWidth by areaHeight, scaling when the sizes differ. It sits in
                // finally, so whatever reached the view surface is still shown when drawing fails
                // partway.
                g.drawImage(this.viewSurface, 0.0f, 24.0f, areaWidth, areaHeight, 0, 24, viewWidth(), viewHeight());
            }
        }
        g.setClip(0.0f, 24.0f, areaWidth, areaHeight);
        if ((this.mode == 1 || this.mode == 2 || this.mode == 3 || this.mode == 6) && Screen.hasOption(17) && !this.dirty
                && this.moveEnabled) {
            this.hintTimer++;
            int alpha = 255;
            // The hint stays fully opaque for 20 frames and then fades over the next 20. It is
            // drawn only while alpha is above 0.
            if (this.hintTimer > 20) {
                alpha = Tween.interpolate(255, 0, 20, this.hintTimer - 20, 0);
            }
            if (alpha > 0) {
                g.setAlpha(1, alpha);
                int[] hintCell = queryCell();
                int[] pixel = this.gameState.cellToPixel(hintCell[0], hintCell[1]);
                // The hint is centred on the cell, 30 and 15 pixels in, and mapped to the screen
                // by the zoom percentage below the 24-pixel header. At zoom 150, a point 100
                // pixels from the scroll origin lands at 150.
                int hx = (pixel[0] + 30 - this.scrollX) * this.zoom / 100 + 0;
                int hy = (pixel[1] + 15 - this.scrollY) * this.zoom / 100 + 24;
                this.gameState.effectSheet.draw(g, hx + 60, hy - 30, 48, 0);
                this.gameState.effectSheet.draw(g, hx + 60, hy + 30, 48, 1);
                this.gameState.effectSheet.draw(g, hx - 60, hy + 30, 48, 2);
                this.gameState.effectSheet.draw(g, hx - 60 - 2, hy - 30 - 7, 48, 3);
                g.clearAlpha();
            }
            int pointerX = Screen.pointerX;
            int pointerY = Screen.pointerY;
            int w = areaWidth;
            // h leaves out the 22-pixel status bar at the bottom of the map area.
            int h = areaHeight - 22;
            // Edge strips appear when the pointer is within 24 pixels of an edge. The top
            // threshold is 48 because the map starts below the 24-pixel header.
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
        // The status bar is at least 240 pixels wide plus both margins, even on narrower screens.
        int barWidth = GameState.max(Screen.width(), Screen.margin() * 2 + 240);
        Graphics ui = this.gameState.beginUi(g);
        // Only mode 1 reaches this body, whatever the touch mode.
        if ((!GameState.isTouchMode(this) || this.mode != 0 && this.mode != 4) && this.mode == 1) {
            Stage stage = this.gameState.dataRecords[this.buildType];
            String name = stage.name;
            int price = stage.price;
            GameState.drawStretched(ui, Screen.margin(), areaHeight + 24 - 22, this.gameState.iconSheet.sprites[39], 0,
                    barWidth - Screen.margin() * 2, -1);
            if (this.buildProgress > 0) {
                String text = format("<0>正在建造中", name);
                ui.setColor(Graphics.rgb(255, 255, 255));
                ui.drawString(text, (float) (Screen.margin() + 8), (float) (areaHeight + 24 - 17 + 1));
            } else if (!outside && this.placeable[cell[1]][cell[0]]) {
                ui.setColor(Graphics.rgb(255, 255, 255));
                // Both coordinates are passed as one tab-separated argument.
                ui.drawString(format("住所(<0>,<1>)", cell[0] + "\t" + cell[1]), (float) (Screen.margin() + 8),
                        (float) (areaHeight + 24 - 17 + 1));
                if (price != -1) {
                    String text = formatNumber("元", (long) price);
                    // The price turns red when it exceeds money[0] and cyan otherwise.
                    if (price > this.gameState.gameData.money[0]) {
                        ui.setColor(Graphics.rgb(200, 0, 0));
                    } else {
                        ui.setColor(Graphics.rgb(0, 200, 200));
                    }
                    ui.drawStringAligned(text, barWidth - Screen.margin() - 8, areaHeight + 24 - 17 + 1, 4);
                }
            } else {
                ui.setColor(Graphics.rgb(255, 255, 255));
                ui.drawString("此地不能建造", (float) (Screen.margin() + 8), (float) (areaHeight + 24 - 17 + 1));
            }
        }
        if (this.mode == 3) {
            GameState.drawStretched(ui, Screen.margin(), areaHeight + 24 - 22, this.gameState.iconSheet.sprites[39], 0,
                    barWidth - Screen.margin() * 2, -1);
            int cost;
            if (this.rangeStart == -1) {
                String name = null;
                Tile tile = null;
                if (!outside) {
                    tile = this.gameState.mapData.tiles[cell[1]][cell[0]];
                }
                int removeCost;
                // A name and cost appear only on a placeable cell with a building. An overlay's
                // building takes precedence over the tile's own.
                if (tile != null && tile.building() != null && this.placeable[cell[1]][cell[0]]) {
                    Stage stage = tile.building();
                    if (tile.overlay() != null) {
                        stage = tile.overlay().building();
                    }
                    name = stage.name;
                    removeCost = stage.removeCost;
                } else {
                    removeCost = -1;
                }
                if (name != null) {
                    ui.setColor(Graphics.rgb(255, 255, 255));
                    ui.drawString(format("拆除『<0>』", name), (float) (Screen.margin() + 8), (float) (areaHeight + 24 - 17 + 1));
                }
                cost = removeCost;
            } else {
                ui.setColor(Graphics.rgb(255, 255, 255));
                ui.drawString("拆到哪里？", (float) (Screen.margin() + 8), (float) (areaHeight + 24 - 17 + 1));
                cost = demolishCost(this.rangeEnd);
            }
            // Only a positive removal cost is shown, so both -1 and 0 stay hidden.
            if (cost > 0) {
                String text = formatNumber("元", (long) cost);
                if (cost > this.gameState.gameData.money[0]) {
                    ui.setColor(Graphics.rgb(200, 0, 0));
                } else {
                    ui.setColor(Graphics.rgb(0, 200, 200));
                }
                ui.drawStringAligned(text, barWidth - Screen.margin() - 8, areaHeight + 24 - 17 + 1, 4);
            }
        }
        if (this.mode == 2) {
            String name = this.gameState.dataRecords[this.buildType].name;
            int cost = paveCost(this.buildType);
            GameState.drawStretched(ui, Screen.margin(), areaHeight + 24 - 22, this.gameState.iconSheet.sprites[39], 0,
                    barWidth - Screen.margin() * 2, -1);
            if (this.rangeStart == -1) {
                ui.setColor(Graphics.rgb(255, 255, 255));
                ui.drawString(format("从哪开始铺设<0>？", name), (float) (Screen.margin() + 8),
                        (float) (areaHeight + 24 - 17 + 1));
            } else {
                ui.setColor(Graphics.rgb(255, 255, 255));
                ui.drawString("铺设到哪里？", (float) (Screen.margin() + 8), (float) (areaHeight + 24 - 17 + 1));
                // Any paving cost other than -1 is shown, including 0.
                if (cost != -1) {
                    String text = formatNumber("元", (long) cost);
                    if (cost > this.gameState.gameData.money[0]) {
                        ui.setColor(Graphics.rgb(200, 0, 0));
                    } else {
                        ui.setColor(Graphics.rgb(0, 200, 200));
                    }
                    ui.drawStringAligned(text, barWidth - Screen.margin() - 8, areaHeight + 24 - 17 + 1, 4);
                }
            }
        }
        Graphics menu = this.gameState.beginUi(ui, 30);
        this.gestureState = 34;
        this.gestureState = 35;
        if (GameState.isTouchMode(this) && overlays) {
            int bottom = areaHeight + 24;
            // In modes 1 to 3 the bottom is raised by 22 pixels, so messages and controls stay
            // above the status bar.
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
}
