package board;

import data.ItemData;
import game.GameState;
import java.util.Vector;

/**
 * Someone walking on the map: kind 0 staff, kind 1 guest. Mode 0 is a passer-by that walks its
 * queued points and leaves, mode 1 a guest that comes through a gate, stays in its room, uses
 * facilities and pays, mode 2 a staff member standing at its building. Positions are map pixels.
 */
public final class Unit {
    private static int lastId;
    public int id, kind, typeIndex, flags, facing, speed = 1, groupId = -1, posZ, mode;
    public int state, stateTime, stateFlag, actionFrame, activity, delay, timeLeft, waitTime, waitState = -1, idleTicks, priority;
    /** Seconds of the day. */
    public int arriveTime, departTime, scheduleTime;
    /** Nights stayed (0 with flag 4096 = day trip), money spent. */
    public int stayDays, role, money, jobId = -1;
    public int drawX, drawY, balloonFrame, highlightTime, iconId = -1, iconTimer, commandCount;
    public float x, y;
    public boolean active;
    /** The cell under the unit. */
    public Tile cell;
    /** Its room; the object it is linked to or bound for; the facility it is using. */
    public Tile2 room, targetTile, homeTile;
    public int[] itemSlots;
    /** Draw rows {layer, key, depth, sprite, frame, x, y}. */
    public int[][] drawCommands = new int[1][7];
    /** Object[]{facility name, int[]{seconds, fee, satisfaction}} per use. */
    public Vector usageLog = new Vector();
    /** Points to walk to, int[]{x, y}; a null entry means leaving the map. */
    private final Vector steps = new Vector();
    /** What to do on arrival: 2 enter at a gate, 3 rest in the room, 7 use a facility. */
    private int action;
    private boolean dead, inside;
    private final GameState game = GameState.getInstance();

    public Unit() {
    }

    public Unit(int kind, int typeIndex) {
        id = ++lastId;
        this.kind = role = mode = kind;
        this.typeIndex = typeIndex;
        itemSlots = new int[ItemData.rowCounts == null ? 0 : ItemData.rowCounts.length];
    }

    public final ItemData profile() {
        return game.guestTypes[typeIndex];
    }

    /** Skill n, from its type's list: a guest with skill 4 stays another night. */
    public final boolean tryUseSkill(int n) {
        return GameState.indexOf(profile().effectIds, n) != -1;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setState(int state) {
        this.state = state;
        stateTime = 0;
    }

    public final void setActivity(int activity) {
        this.activity = activity;
        waitTime = 0;
    }

    public final void placeAt(Tile t) {
        cell = t;
        x = t.px + 30;
        y = t.py + 15;
    }

    public final void start() {
        setState(1);
    }

    /** Time to retire: the room for the night, or home for a day guest. */
    public final boolean isDue(int now) {
        return now >= departTime || now < 6 * 3600;
    }

    public final boolean isGroundUnit() {
        return !dead && !inside;
    }

    public final void enqueueRaw(int[] xy) {
        steps.addElement(xy);
    }

    /** Walks to (tx, ty) along the two grid axes, turning once; skip takes the row axis first. */
    public final void moveAlong(int tx, int ty, boolean skip) {
        float dx = tx - x, dy = ty - y;
        float c = (dx / 30 + dy / 15) / 2, r = (dy / 15 - dx / 30) / 2;
        if (skip)
            enqueueRaw(new int[] { (int) (x - r * 30), (int) (y + r * 15) });
        else
            enqueueRaw(new int[] { (int) (x + c * 30), (int) (y + c * 15) });
        enqueueRaw(new int[] { tx, ty });
    }

    /** Leaves the map once the queued points are walked. */
    public final void queueIdle() {
        steps.addElement(null);
    }

    /** Walks the cheapest route to a cell, then does action there. */
    public final void setTarget(int action, int col, int row) {
        int[] c = game.screenToTile((int) x, (int) y);
        int[][] route = null;
        if (game.mapData.isValidTile(c[0], c[1]))
            route = game.findRoute(game.mapData.findPathChecked(c[0], c[1], col, row, -1, true), col, row);
        resetSteps();
        for (int i = 1; route != null && i < route.length; i++)
            enqueueRaw(game.addressOf(route[i][0], route[i][1]));
        if (route == null)
            enqueueRaw(game.addressOf(col, row));
        this.action = action;
        inside = false;
        setState(1);
    }

    public final void resetSteps() {
        steps.removeAllElements();
    }

    public final void clearQueue() {
        action = 0;
    }

    /** Stops using a facility. */
    public final void stopAction() {
        if (homeTile != null)
            homeTile.units.removeElement(this);
        homeTile = null;
        flags &= ~128;
        inside = false;
        setState(1);
    }

    /** Leaves the game; it is dropped from the unit list on its next move. */
    public final void kill() {
        release();
        dead = true;
    }

    /** Gives up the facility and the room. */
    private void release() {
        stopAction();
        if (room != null) {
            room.units.removeElement(this);
            if (room.linkedUnit == this)
                room.linkedUnit = null;
        }
        room = null;
    }

    /** Decides the next action of a guest that has nothing left to walk. */
    public final void think() {
        if (dead || mode != 1 || steps.size() > 0 || game.gameData == null)
            return;
        int now = game.currentTicks();
        waitTime++;
        if (state == 7) {
            if (stateTime >= profile().getDuration())
                finishVisit(now);
            return;
        }
        if (activity == 9) {
            // Wakes in the morning: a guest linked to its room stays another night, others leave.
            if (now >= 8 * 3600 && now < 12 * 3600) {
                setActivity(0);
                if (room != null && targetTile == room) {
                    stayDays++;
                    targetTile = null;
                    scheduleTime = now;
                } else
                    leave();
            }
            return;
        }
        if (isDue(now)) {
            if (room != null && inside) {
                if (activity != 8)
                    setActivity(8);
            }
            else if (room != null)
                setTarget(3, room.col, room.row);
            else
                leave();
            return;
        }
        if (now >= scheduleTime)
            visitNext();
    }

    /** Walks to a facility not used yet today, or rests when there is none. */
    private void visitNext() {
        Vector v = new Vector();
        for (int i = 0; i < game.mapData.objects.size(); i++) {
            Tile2 t = (Tile2) game.mapData.objects.elementAt(i);
            if (t.hasFlag(32768) && t.resolveType().width != 0 && !t.isBuilding() && !used(t.label))
                v.addElement(t);
        }
        if (v.size() == 0) {
            scheduleTime = departTime;
            return;
        }
        homeTile = (Tile2) v.elementAt(GameState.randomBelow(v.size()));
        setActivity(0);
        setTarget(7, homeTile.col, homeTile.row);
    }

    private boolean used(String name) {
        for (int i = 0; i < usageLog.size(); i++)
            if (((Object[]) usageLog.elementAt(i))[0].equals(name))
                return true;
        return false;
    }

    /** Pays the facility's price, rates it, votes its popularity in each travel guide being judged and logs the use. */
    private void finishVisit(int now) {
        Tile2 t = homeTile;
        int fee = t.getTotalAttack(), rating = t.getDefenseValue();
        t.recordHit(this, fee, rating);
        for (int i = 0; i < game.scoreboards.length; i++)
            if (game.scoreboards[i].weekStarted)
                game.scoreboards[i].addScore(typeIndex, t, t.popularity());
        money += fee;
        game.gameData.longs[0] += fee;
        usageLog.addElement(new Object[] { t.label, new int[] { now, fee, rating } });
        stopAction();
        scheduleTime = now + 3600;
        if (room != null)
            setTarget(3, room.col, room.row);
    }

    /** Walks to the nearest entry point and leaves the map. */
    private void leave() {
        int[][][] zones = game.mapData.threatZones;
        int[] best = null;
        int min = Integer.MAX_VALUE;
        for (int d = 0; d < zones.length; d++)
            for (int i = 0; i < zones[d].length; i++) {
                int[] p = game.addressOf(zones[d][i][0], zones[d][i][1]);
                int dist = (int) (Math.abs(p[0] - x) + Math.abs(p[1] - y));
                if (dist < min) {
                    min = dist;
                    best = zones[d][i];
                }
            }
        release();
        setTarget(0, best[0], best[1]);
        queueIdle();
    }

    private void arrive() {
        int a = action;
        action = 0;
        if (a == 2 && room != null) {
            stayDays = 1;
            setTarget(3, room.col, room.row);
        } else if (a == 2)
            flags |= 4096;
        else if (a == 3) {
            inside = true;
            if (room.units.indexOf(this) == -1)
                room.units.addElement(this);
            setActivity(8);
        } else if (a == 7 && homeTile != null) {
            inside = true;
            flags |= 128;
            homeTile.units.addElement(this);
            setState(7);
        }
    }

    /** Steps towards the next point at speed × 2 pixels. */
    public final void move() {
        stateTime++;
        if (dead) {
            game.units.removeElement(this);
            return;
        }
        if (steps.size() == 0)
            return;
        int[] p = (int[]) steps.firstElement();
        if (p == null) {
            dead = true;
            return;
        }
        float dx = p[0] - x, dy = p[1] - y, len = (float) Math.sqrt(dx * dx + dy * dy), step = speed * 2;
        if (dx != 0)
            facing = dx < 0 ? 0 : 1;
        if (len <= step) {
            x = p[0];
            y = p[1];
            steps.removeElementAt(0);
            cell = game.mapData.getTileAt(x, y);
            if (steps.size() == 0)
                arrive();
        } else {
            x += dx * step / len;
            y += dy * step / len;
        }
    }

    public final void animate() {
        actionFrame = (actionFrame + 1) % 30;
        iconTimer++;
        if (highlightTime > 0)
            highlightTime--;
    }

    /** Fills the draw row: characters on layer 1, sorted by their feet, four walk frames per side. */
    public final void prepareDraw(int baseX, int baseY) {
        drawX = (int) x + baseX;
        drawY = (int) y + baseY - posZ;
        int frame = facing * 4 + (steps.size() > 0 ? actionFrame / 4 % 4 : 0);
        drawCommands[0] = new int[] { 1, -1, (int) y, typeIndex, frame, drawX, drawY };
        commandCount = 1;
    }

    public final int anchorX() {
        return drawX;
    }

    public final int anchorY() {
        return drawY;
    }

    /** {x, y, w, h} of the figure on screen. */
    public final int[] bounds() {
        return new int[] { drawX - 11, drawY - 34, 22, 34 };
    }
}
