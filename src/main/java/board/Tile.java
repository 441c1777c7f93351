package board;

import data.Stage;
import game.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.io.DataStreams;

/**
 * One map cell: its ground or building part (a stage index and a variant), the placed object that
 * claims it, and the anchor of the multi-cell stage it belongs to.
 */
public final class Tile {
    public int col, row, px, py, prevValue;
    /** Bottom-right cell of the multi-cell stage this cell belongs to; -1 when none. */
    public int anchorCol = -1, anchorRow = -1;
    /** On an anchor cell only: the object standing for the whole stage. */
    public Tile2 building;
    /** Saved looks, short[]{stage, variant}, newest first; the first one is the ground. */
    public Vector history = new Vector();
    private int kind = -1, variant, value;
    private Tile2 object;
    private boolean pending, visible = true;
    private final GameState game = GameState.getInstance();

    public Tile() {
    }

    public Tile(int col, int row) {
        this.col = col;
        this.row = row;
        px = GameState.tileX(col, row);
        py = GameState.tileY(col, row);
    }

    public final void setTile(int stage, int variant) {
        kind = stage;
        this.variant = variant;
        visible = true;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** The stage shown here, made effective; null when empty or hidden. */
    public final Stage getStage() {
        return getStage(true);
    }

    public final Stage getStage(boolean resolve) {
        Stage s = kind == -1 || !visible ? null : game.facilityTypes[kind];
        return resolve ? game.resolveStage(s) : s;
    }

    public final int kind() {
        return kind;
    }

    public final int variant() {
        return variant;
    }

    public final boolean hasFlag(int flag) {
        Stage s = getStage();
        return s != null && s.hasFlag(flag);
    }

    public final Tile2 getObject() {
        return object;
    }

    /** The cell shows the object that claims it; the builder has saved the look it had. */
    public final void setObject(Tile2 o) {
        object = o;
        setTile(o.getTypeId(), o.getVariant());
    }

    /** The whole-stage object of this cell's anchor, or null outside a multi-cell stage. */
    public final Tile2 getAnchor() {
        return anchorCol == -1 ? null : game.mapData.tiles[anchorRow][anchorCol].building;
    }

    /** The object this cell belongs to: the whole stage's, else its own. */
    public final Tile2 owner() {
        return getAnchor() != null ? getAnchor() : object;
    }

    /** Under construction: not passable. */
    public final boolean isBlocked() {
        return pending;
    }

    public final boolean isEmpty() {
        return kind == -1 && object == null;
    }

    public final void markPending() {
        pending = true;
    }

    /** Construction over this cell is done (a plain part is complete at once). */
    public final void clearPending() {
        pending = false;
    }

    /** The object over this cell was removed: the saved look comes back. */
    public final void clearUnits() {
        if (object != null) {
            object = null;
            reset();
        }
        building = null;
        pending = false;
        anchorCol = anchorRow = -1;
    }

    /** A plain part was demolished: the saved look comes back, or the cell empties. */
    public final void reset() {
        clearUnits();
        short[] s = history.size() > 0 ? (short[]) history.elementAt(0) : new short[] { -1, 0 };
        if (history.size() > 0)
            history.removeElementAt(0);
        setTile(s[0], s[1]);
    }

    /** Recomputes the scenery value of the facility whose corner is here; 0 elsewhere. */
    public final int nextValue() {
        prevValue = value;
        value = object != null && object.col == col && object.row == row && object.hasFlag(32768) ? object.computePower() : 0;
        return value;
    }

    /** Finds again, after a load, the objects that claim this cell. */
    public final void relink() {
        object = null;
        building = null;
        for (int i = 0; i < game.mapData.objects.size(); i++) {
            Tile2 o = (Tile2) game.mapData.objects.elementAt(i);
            Stage s = o.getType();
            if (s.hasFlag(1024) && o.row - s.endX < row && row <= o.row && o.col - s.startY < col && col <= o.col)
                object = o;
            else if (o.col == col && o.row == row && s.pathGrid.length * s.pathGrid[0].length > 1)
                building = o;
        }
    }

    public final boolean isPath() {
        Stage s = getStage();
        return s != null && s.minScore != -1;
    }

    /** The road frame from the neighbours. */
    public final int pathFrame() {
        return game.mapData.calcDirection(col, row);
    }

    /** Height of the ground in pixels. */
    public final int elevation() {
        Stage s = getStage();
        return s == null ? 0 : s.height;
    }

    /** What demolishing the cell costs. */
    public final int removalCost() {
        Tile2 o = getAnchor() != null ? getAnchor() : object;
        Stage s = o != null ? o.getType() : getStage();
        return s == null ? 0 : s.sellLimit;
    }

    public final String getName() {
        return object != null ? object.label : getStage().title;
    }

    public final void save(OutputStream out) throws IOException {
        DataStreams.writeShort(out, (short) kind);
        DataStreams.writeByte(out, (byte) variant);
        DataStreams.writeByte(out, (byte) anchorCol);
        DataStreams.writeByte(out, (byte) anchorRow);
        DataStreams.writeBoolean(out, pending);
        DataStreams.writeByte(out, (byte) history.size());
        for (int i = 0; i < history.size(); i++) {
            short[] s = (short[]) history.elementAt(i);
            DataStreams.writeShort(out, s[0]);
            DataStreams.writeShort(out, s[1]);
        }
    }

    public final void load(InputStream in) {
        setTile(DataStreams.readShort(in), DataStreams.readByte(in));
        anchorCol = DataStreams.readByte(in);
        anchorRow = DataStreams.readByte(in);
        pending = DataStreams.readBoolean(in);
        history = new Vector();
        for (int i = DataStreams.readByte(in); i > 0; i--)
            history.addElement(new short[] { DataStreams.readShort(in), DataStreams.readShort(in) });
    }
}
