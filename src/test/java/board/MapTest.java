package board;

import android.app.Activity;
import android.content.Intent;
import data.Stage;
import game.GameState;
import game.menu.CityPanel;
import game.menu.GameLoop;
import game.menu.MenuScreen;
import harness.BehindCheck;
import harness.Device;
import harness.NewProcess;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/**
 * The map (jobs 6 and 7) as a player reaches it: the game activity behind the licence check, the
 * title's start menu, a new inn, then the map screen with its main menu, build menu and keys.
 */
@RunWith(NewProcess.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Device.class)
public class MapTest {
    private ActivityController<? extends Activity> game;
    private GameState state;

    private boolean press(String key, BooleanSupplier done, int ms) throws Exception {
        return Device.press(game, key, done, ms);
    }

    private boolean runUntil(BooleanSupplier done, int ms) throws Exception {
        return Device.runUntil(game, done, ms);
    }

    /** A touch step of the harness (tap or drag, in the view's pixels), then the game runs until done holds. */
    private boolean touch(String step, BooleanSupplier done, int ms) throws Exception {
        Device.play(game, java.util.Collections.singletonList(step));
        return runUntil(done, ms);
    }

    private Object top() {
        return GameLoop.getInstance().topScreen();
    }

    private CityPanel map() {
        return state.statusInfo;
    }

    /** The menu window on top in that mode, or null. */
    private MenuScreen menu(int mode) {
        Object t = top();
        return t instanceof MenuScreen && ((MenuScreen) t).mode == mode ? (MenuScreen) t : null;
    }

    /** A talk (0) or a message (1) on top. */
    private boolean talk() {
        return menu(0) != null || menu(1) != null;
    }

    /** Confirms the talks, tips and messages until the map is on top. */
    private void toMap() throws Exception {
        for (int i = 0; i < 30 && talk(); i++)
            press("DPAD_CENTER", () -> !talk(), 600);
        assertSame("the map on top", map(), top());
    }

    /** Back (right soft key) until the map is on top and out of placement; talks are confirmed. */
    private void backToMap() throws Exception {
        for (int i = 0; i < 20 && (top() != map() || map().mode != 0); i++)
            press(talk() ? "DPAD_CENTER" : "SOFT_RIGHT", () -> false, 500);
        settle();
        assertEquals(0, map().mode);
    }

    /** New game from the title: its first entry with no save yet asks the inn's name. */
    @Before
    public void newInn() throws Exception {
        game = Device.create(new Intent().setClassName("net.pelratra.android.onsen_jamod", "net.pelratra.android.onsen_jamod.Main"));
        BehindCheck.write();
        state = GameState.getInstance();
        assertTrue("the title", runUntil(() -> menu(14) != null, 20000));
        Device.play(game, java.util.Arrays.asList("key DPAD_CENTER", "wait 1000", "text 汤之宿", "answer yes"));
        assertTrue("the map", runUntil(() -> GameLoop.getInstance().getScreen(0) == map(), 10000));
        assertEquals("汤之宿", state.gameData.strings[0]);
        settle();
        assertEquals(300000, state.gameData.longs[0]);
    }

    @After
    public void end() {
        game.pause().stop().destroy();
    }

    /**
     * Main menu (the right soft key), its first entry (build), then the build menu's cell: page
     * (0 environment with the road first and demolish second, 1 facilities, 2 shops) and cell,
     * two cells a row, reached with the arrow keys, and confirmed.
     */
    private void chooseInBuildMenu(int page, int cell) throws Exception {
        // Back from placement may already open the main menu: the key is the menu key there.
        for (int i = 0; i < 20 && menu(2) == null; i++)
            press(talk() ? "DPAD_CENTER" : "SOFT_RIGHT", () -> menu(2) != null, 1000);
        // A menu takes keys once it has opened (three frames): a key before that is lost.
        for (int i = 0; i < 3 && menu(2) != null; i++)
            press("DPAD_CENTER", () -> menu(2) == null, 1500);
        MenuScreen build = menu(15);
        assertNotNull("the build menu", build);
        for (int i = 0; i < 40 && build.getOption(0x50000, 0) != page; i++)
            stepIn(build, "DPAD_RIGHT");
        for (int i = 0; i < 10 && build.getOption(0x20000, 0) % 2 != cell % 2; i++)
            stepIn(build, "DPAD_RIGHT");
        for (int i = 0; i < 10 && build.getOption(0x20000, 0) != cell; i++)
            stepIn(build, "DPAD_DOWN");
        assertEquals(page, build.getOption(0x50000, 0));
        assertEquals(cell, build.getOption(0x20000, 0));
        for (int i = 0; i < 3 && menu(15) == build; i++)
            press("DPAD_CENTER", () -> menu(15) != build, 2000);
    }

    private void stepIn(MenuScreen m, String key) throws Exception {
        int was = m.getOption(0x50000, 0) * 100 + m.getOption(0x20000, 0);
        press(key, () -> m.getOption(0x50000, 0) * 100 + m.getOption(0x20000, 0) != was, 1500);
    }

    /** Chooses a facility, past its first-time tip: the map is in placement mode. */
    private void choose(int page, int cell) throws Exception {
        chooseInBuildMenu(page, cell);
        settle();
    }

    /**
     * Confirms talks until the map is the only screen: closed windows leave one a frame, and each
     * drops the keys not yet taken.
     */
    private void settle() throws Exception {
        for (int i = 0; i < 10 && GameLoop.getInstance().screenCount() > 1; i++) {
            toMap();
            runUntil(() -> GameLoop.getInstance().screenCount() == 1 || talk(), 3000);
        }
        toMap();
        assertEquals(1, GameLoop.getInstance().screenCount());
    }

    private Tile cursorCell() {
        int[] c = state.screenToTile(state.gameData.ints[4], state.gameData.ints[5]);
        return state.mapData.tiles[c[1]][c[0]];
    }

    private Tile2 objectAt(Tile cell) {
        for (Object o : state.mapData.objects.toArray())
            if (((Tile2) o).col == cell.col && ((Tile2) o).row == cell.row) return (Tile2) o;
        return null;
    }

    /**
     * Confirm in placement until money moves: builds (or demolishes) at the cursor. A key can be
     * lost while a closed window leaves the stack, so it is pressed again while nothing happened.
     */
    private boolean tap(long money) throws Exception {
        for (int i = 0; i < 3 && state.gameData.longs[0] == money; i++)
            press("DPAD_CENTER", () -> state.gameData.longs[0] != money, 2000);
        return state.gameData.longs[0] != money;
    }

    @Test
    public void placedFacilityIsPaidForStandsAndGuestsUseItAndPay() throws Exception {
        Stage room = state.facilityTypes[5], bath = state.facilityTypes[8];
        // A guest room first (the inn is closed without one), on the cell under the cursor.
        choose(1, 0);
        assertEquals(1, map().mode);
        Tile roomCell = cursorCell();
        assertEquals("grass under the cursor", 4, roomCell.kind());
        assertTrue(tap(300000));
        assertEquals(300000 - room.startCoins, state.gameData.longs[0]);
        assertEquals("the cell shows the room", room.index, roomCell.kind());
        Tile2 placed = objectAt(roomCell);
        assertNotNull(placed);
        assertSame(room, placed.getType());
        assertEquals("the grass it stands on is kept", 4, ((short[]) roomCell.history.firstElement())[0]);
        backToMap();

        // An open-air bath a cell further down.
        for (int i = 0; i < 10; i++)
            press("DPAD_DOWN", () -> false, 60);
        choose(1, 3);
        Tile bathCell = cursorCell();
        assertNotSame(roomCell, bathCell);
        long before = state.gameData.longs[0];
        assertTrue(tap(before));
        assertEquals(before - bath.startCoins, state.gameData.longs[0]);
        assertEquals(bath.index, bathCell.kind());
        Tile2 spring = objectAt(bathCell);
        assertNotNull(spring);
        backToMap();

        // Guests come, bathe and pay the bath's price.
        assertTrue("a guest has bathed", runUntil(() -> spring.yearlyUsers() > 0, 120000));
        Unit guest = null;
        for (Object u : state.units.toArray())
            if (((Unit) u).kind == 1 && ((Unit) u).money > 0) guest = (Unit) u;
        assertNotNull("a guest who paid", guest);
        Object[] use = (Object[]) guest.usageLog.firstElement();
        assertEquals(spring.label, use[0]);
        int fee = ((int[]) use[1])[1];
        assertTrue("the fee holds the bath's base price", fee >= bath.towerLimit && bath.towerLimit > 0);
        assertTrue("the bath's takings", bath.maxTime >= fee);
        // Each use is a vote for the bath in the travel guide judged from the start.
        assertTrue("votes in the guide", state.scoreboards[0].totalScore > 0);
    }

    @Test
    public void facilityRefusedWhereItDoesNotFitOrMoneyIsShort() throws Exception {
        Stage room = state.facilityTypes[5];
        choose(1, 0);
        Tile cell = cursorCell();
        assertTrue(tap(300000));
        long money = state.gameData.longs[0];
        assertEquals(300000 - room.startCoins, money);
        int objects = state.mapData.objects.size();
        // The same cell again: taken.
        assertTrue("the refusal", press("DPAD_CENTER", () -> menu(1) != null, 3000));
        assertEquals(money, state.gameData.longs[0]);
        assertEquals(objects, state.mapData.objects.size());
        assertEquals(room.index, cell.kind());
        backToMap();

        // Too little money: the build menu refuses the room.
        state.gameData.longs[0] = room.startCoins - 1;
        chooseInBuildMenu(1, 0);
        assertNotNull("a message over the build menu", menu(1));
        assertEquals(room.startCoins - 1, state.gameData.longs[0]);
        assertEquals(objects, state.mapData.objects.size());
        assertEquals(0, map().mode);
    }

    @Test
    public void roadLaidAndFacilityDemolished() throws Exception {
        Stage room = state.facilityTypes[5], road = state.facilityTypes[0];
        choose(1, 0);
        Tile cell = cursorCell();
        assertTrue(tap(300000));
        assertEquals(room.index, cell.kind());

        // Demolish (the build menu's second cell): the grass comes back.
        long money = state.gameData.longs[0];
        choose(0, 1);
        assertEquals(3, map().mode);
        assertTrue(tap(money));
        assertNull(objectAt(cell));
        assertEquals("grass again", 4, cell.kind());
        assertEquals(0, cell.history.size());
        assertEquals(money - room.sellLimit, state.gameData.longs[0]);

        // A road (the first cell), laid by two taps: from the cell to the cell.
        money = state.gameData.longs[0];
        choose(0, 0);
        assertEquals(2, map().mode);
        press("DPAD_CENTER", () -> false, 300);
        assertTrue(tap(money));
        assertEquals(road.index, cell.kind());
        assertTrue(cell.isPath());
        assertEquals(money - road.startCoins, state.gameData.longs[0]);

        // Roads go by area: a tap picks the road, a second removes it.
        money = state.gameData.longs[0];
        choose(0, 1);
        press("DPAD_CENTER", () -> false, 300);
        assertTrue(tap(money));
        assertEquals(4, cell.kind());
        assertEquals(money - road.sellLimit, state.gameData.longs[0]);
    }

    /**
     * Touch as a player gives it, in the view's pixels (320x470, the layer's 240 units scaled): a
     * tap on the main menu's first row (建筑) opens the build menu, a cell tapped once is picked and
     * tapped again is chosen (demolish, the second), and a drag across the bare map moves the view.
     */
    @Test
    public void tapOnMenuRowOpensItsWindowAndDragMovesTheMap() throws Exception {
        for (int i = 0; i < 20 && menu(2) == null; i++)
            press("SOFT_RIGHT", () -> menu(2) != null, 1000);
        // A menu takes touches once it has opened: a tap before that is tapped again.
        for (int i = 0; i < 3 && menu(2) != null; i++)
            touch("tap 70 55", () -> menu(2) == null, 2000);
        assertTrue("the build menu", runUntil(() -> menu(15) != null, 3000));
        MenuScreen build = menu(15);
        for (int i = 0; i < 3 && build.getOption(0x20000, 0) != 1; i++)
            touch("tap 209 104", () -> build.getOption(0x20000, 0) == 1, 2000);
        assertEquals("the cell picked", 1, build.getOption(0x20000, 0));
        for (int i = 0; i < 3 && menu(15) == build; i++)
            touch("tap 209 104", () -> menu(15) != build, 2000);
        settle();
        assertEquals("demolish chosen", 3, map().mode);
        backToMap();

        int x = map().offsetX(), y = map().offsetY();
        touch("drag 200 250 120 150", () -> map().offsetX() != x || map().offsetY() != y, 3000);
        assertTrue("the view moved", map().offsetX() != x || map().offsetY() != y);
    }

    /** A cell left empty (no building, no owner) in view at night: the map's frames are drawn to their end. */
    @Test
    public void emptyCellInViewAtNightIsDrawn() throws Exception {
        Tile cell = cursorCell();
        state.mapData.placeUnit(-1, cell.col, cell.row);
        assertNull(cell.getStage());
        int second = state.gameData.ints[3];
        assertTrue("night for a while yet", state.isNight() && state.currentTicks() % 86400 < 4 * 3600);
        // The map's toString gives its mode and draw phase, -1 once a frame's drawing has ended.
        assertTrue("a night frame drawn", runUntil(() -> state.gameData.ints[3] > second + 1800 && state.isNight()
                && map().toString().startsWith("GameForm:0,-1,"), 10000));
    }

    /**
     * The cell under the cursor left empty (no building, no owner), then a reserved guest's room to
     * choose on the map (mode 6): the group plan, the last of the main menu's plans (row 15, opened
     * as the advice event 147 opens it), its sheet, confirmed.
     */
    private Tile roomChoiceOverAnEmptyCell() throws Exception {
        Tile cell = cursorCell();
        state.mapData.placeUnit(-1, cell.col, cell.row);
        state.gameData.ints[6] |= 4;
        for (int i = 0; i < 20 && menu(2) == null; i++)
            press("SOFT_RIGHT", () -> menu(2) != null, 1000);
        int[][] rows = (int[][]) field(menu(2), "choices");
        int row = 0;
        while (rows[row][0] != 15) row++;
        Device.cursorTo(game, "DPAD_DOWN", row);
        for (int i = 0; i < 3 && menu(29) == null; i++)
            press("DPAD_CENTER", () -> menu(29) != null, 2000);
        for (int i = 0; i < 3 && menu(30) == null; i++)
            press("DPAD_CENTER", () -> menu(30) != null, 2000);
        MenuScreen sheet = menu(30);
        data.Crop plan = state.crops[state.crops.length - 1];
        for (int i = 0; i < 5 && state.crops[((int[]) field(sheet, "bounds2"))[(int) field(sheet, "page")]] != plan; i++)
            press("DPAD_RIGHT", () -> false, 300);
        for (int i = 0; i < 3 && menu(1) == null; i++)
            press("DPAD_CENTER", () -> menu(1) != null, 2000);
        for (int i = 0; i < 10 && map().mode != 6; i++)
            press("DPAD_CENTER", () -> map().mode == 6, 800);
        settle();
        assertEquals(6, map().mode);
        assertSame(cell, cursorCell());
        return cell;
    }

    /** Choosing a room, a tap on the empty cell picks none and raises no error. */
    @Test
    public void reservationTapOnAnEmptyCellPicksNoRoom() throws Exception {
        roomChoiceOverAnEmptyCell();
        android.app.AlertDialog before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertFalse("no room, no error", Device.pressUntil(game, "DPAD_CENTER", () -> map().mode != 6
                || org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != before, 1500));
    }

    /** Choosing a room, the cursor moved back onto the empty cell: its frames (the cursor's mark shown) are drawn to their end. */
    @Test
    public void reservationCursorOnAnEmptyCellIsDrawn() throws Exception {
        Tile cell = roomChoiceOverAnEmptyCell();
        for (int i = 0; i < 30 && cursorCell() == cell; i++)
            press("DPAD_UP", () -> cursorCell() != cell, 200);
        for (int i = 0; i < 30 && cursorCell() != cell; i++)
            press("DPAD_DOWN", () -> cursorCell() == cell, 200);
        assertSame(cell, cursorCell());
        java.lang.reflect.Field cooldown = CityPanel.class.getDeclaredField("cooldown");
        cooldown.setAccessible(true);
        // The map's toString gives its mode and draw phase, -1 once a frame's drawing has ended; the mark shows while cooldown runs.
        assertTrue("a frame drawn", runUntil(() -> {
            try {
                return map().toString().startsWith("GameForm:6,-1,") && cooldown.getInt(map()) > 0;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }, 1500));
    }

    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = MenuScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void timeRunsTheCalendarAcrossAMonth() throws Exception {
        int[] v = state.gameData.ints;
        assertEquals(0, v[0]);
        assertEquals(0, v[1]);
        boolean[] weeks = new boolean[4];
        assertTrue("a month passes", runUntil(() -> {
            weeks[v[2]] |= v[1] == 0;
            return v[1] == 1;
        }, 150000));
        assertTrue("each week of the month", weeks[0] && weeks[1] && weeks[2] && weeks[3]);
        assertEquals(0, v[0]);
        assertEquals(0, v[2]);
        assertTrue(state.currentTicks() < 6 * 3600);
    }
}
