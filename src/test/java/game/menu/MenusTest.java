package game.menu;

import android.app.Activity;
import android.content.Intent;
import board.Tile;
import data.Stage;
import game.GameState;
import harness.BehindCheck;
import harness.Device;
import harness.NewProcess;
import java.util.Arrays;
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
 * The in-game windows (jobs 8 to 13) as a player reaches them: the game activity behind the
 * licence check, a new inn from the title, then the map's menus and keys.
 */
@RunWith(NewProcess.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Device.class)
public class MenusTest {
    private ActivityController<? extends Activity> game;
    private GameState state;

    private boolean runUntil(BooleanSupplier done, int ms) throws Exception {
        return Device.runUntil(game, done, ms);
    }

    private boolean press(String key, BooleanSupplier done, int ms) throws Exception {
        return Device.press(game, key, done, ms);
    }

    private Object top() {
        return GameLoop.getInstance().topScreen();
    }

    private MenuScreen menu(int mode) {
        Object t = top();
        return t instanceof MenuScreen && ((MenuScreen) t).mode == mode ? (MenuScreen) t : null;
    }

    /** Presses the key (again while it was lost) until the window in that mode is on top. */
    private MenuScreen to(int mode, String key) throws Exception {
        for (int i = 0; i < 3 && menu(mode) == null; i++)
            press(key, () -> menu(mode) != null, 4000);
        assertNotNull("window " + mode + " over " + top() + " " + title() + state.graphicsCache.strings[10], menu(mode));
        return menu(mode);
    }

    private Object title() throws Exception {
        java.lang.reflect.Field f = ralrarex.android.screen.Screen.class.getDeclaredField("title");
        f.setAccessible(true);
        return top() instanceof MenuScreen ? field(top(), "saveMessage") : f.get(top());
    }

    /** Waits for a window the game opens by itself. */
    private MenuScreen await(int mode) throws Exception {
        assertTrue("window " + mode, runUntil(() -> menu(mode) != null, 10000));
        return menu(mode);
    }

    private boolean talk() {
        return menu(0) != null || menu(1) != null || menu(9) != null;
    }

    /** Confirms talks and messages until the map is the only screen. */
    private void settle() throws Exception {
        Device.settle(game);
        assertSame(state.statusInfo, top());
    }

    private static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = MenuScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Moves the menu's cursor to the row of that label and confirms it. */
    private void row(int label) throws Exception {
        Object t = top();
        int[][] rows = (int[][]) field(t, "choices");
        int at = -1;
        for (int i = 0; i < rows.length; i++) if (rows[i][0] == label) at = i;
        assertTrue("row " + label, at >= 0);
        Device.cursorTo(game, "DPAD_DOWN", at);
        press("DPAD_CENTER", () -> top() != t, 4000);
    }

    /** The main menu (right soft key on the map), then its row of that label. */
    private void mainMenu(int label) throws Exception {
        settle();
        to(2, "SOFT_RIGHT");
        runUntil(() -> false, 300);
        row(label);
    }

    /**
     * The build menu's entry (on its second tab, counted across its two columns) chosen, placed at
     * the map's cursor and paid for, then the bare map again; returns the menu.
     */
    private MenuScreen build(int entry) throws Exception {
        mainMenu(9);
        MenuScreen build = to(15, "DPAD_CENTER");
        while (build.getOption(0x50000, 0) != 1) press("DPAD_RIGHT", () -> false, 300);
        Device.cursorTo(game, "DPAD_DOWN", entry - entry % 2);
        Device.cursorTo(game, "DPAD_RIGHT", entry);
        for (int i = 0; i < 3 && top() == build; i++)
            press("DPAD_CENTER", () -> top() != build, 4000);
        settle();
        long money = state.gameData.longs[0];
        for (int i = 0; i < 3 && state.gameData.longs[0] == money; i++)
            press("DPAD_CENTER", () -> state.gameData.longs[0] != money, 4000);
        assertNotEquals("built", money, state.gameData.longs[0]);
        for (int i = 0; i < 5 && state.statusInfo.mode != 0; i++) press("SOFT_RIGHT", () -> state.statusInfo.mode == 0, 800);
        settle();
        return build;
    }

    /** A guest room built from the build menu at the map's cursor; returns its cell. */
    private Tile buildRoom() throws Exception {
        assertEquals(0, build(0).getOption(0x20000, 0));
        int[] c = state.screenToTile(state.gameData.ints[4], state.gameData.ints[5]);
        Tile cell = state.mapData.tiles[c[1]][c[0]];
        assertEquals(5, cell.kind());
        return cell;
    }

    @Before
    public void newInn() throws Exception {
        game = Device.create(new Intent().setClassName("net.pelratra.android.onsen_jamod", "net.pelratra.android.onsen_jamod.Main"));
        BehindCheck.write();
        state = GameState.getInstance();
        assertTrue("the title", runUntil(() -> menu(14) != null, 20000));
        Device.play(game, Arrays.asList("key DPAD_CENTER", "wait 1000", "text 汤之宿", "answer yes"));
        assertTrue("the map", runUntil(() -> GameLoop.getInstance().getScreen(0) == state.statusInfo, 10000));
        settle();
        state.gameData.ints[6] |= 2 | 4 | 8;
    }

    @After
    public void end() {
        if (!game.get().isDestroyed()) game.pause().stop().destroy();
    }

    /** Jobs 8 and 10: an item bought in the shop, used on a room from its info window; the room's combinations. */
    @Test
    public void itemBoughtAndUsedOnAFacility() throws Exception {
        Tile cell = buildRoom();
        Stage room = state.facilityTypes[5];
        // 购买 (22): the second row is the yukata, 5000.
        mainMenu(14);
        to(22, "DPAD_CENTER");
        runUntil(() -> false, 300);
        long money = state.gameData.longs[0];
        Device.cursorTo(game, "DPAD_DOWN", 1);
        press("DPAD_CENTER", () -> state.gameData.longs[0] != money, 4000);
        assertEquals(money - 5000, state.gameData.longs[0]);
        assertEquals(1, state.goodsStock[1]);
        assertEquals(1, state.unitDefs[1].owned);
        settle();
        // The room's info (16) by confirm on its cell, then its items (28), used: the upgrade (25).
        int before = sum(room.slotCounts);
        assertSame(cell, to(16, "DPAD_CENTER").cell);
        runUntil(() -> false, 300);
        to(28, "DPAD_CENTER");
        runUntil(() -> false, 300);
        to(25, "DPAD_CENTER");
        assertEquals(0, state.goodsStock[1]);
        for (int i = 0; i < 20 && menu(25) != null; i++) press("DPAD_CENTER", () -> menu(25) == null, 1000);
        assertNotNull(menu(28));
        assertTrue("appeal raised", sum(room.slotCounts) > before);
        // Back to the info; its combination page's left soft key opens the dictionary (42) there.
        to(16, "SOFT_RIGHT");
        state.companyList[1].selectedIndex = 1;
        MenuScreen info = menu(16);
        for (int i = 0; i < 6 && ((int[]) field(info, "costs"))[(int) field(info, "page")] != 2; i++) press("DPAD_RIGHT", () -> false, 300);
        assertArrayEquals(new int[] { 1 }, (int[]) field(to(42, "SOFT_LEFT"), "bounds2"));
        to(16, "SOFT_RIGHT");
    }

    /** The mistake the shop checks for: too little money refuses the purchase. */
    @Test
    public void purchaseRefusedWithTooLittleMoney() throws Exception {
        state.gameData.longs[0] = 2999;
        mainMenu(14);
        to(22, "DPAD_CENTER");
        runUntil(() -> false, 300);
        to(1, "DPAD_CENTER");
        assertEquals("金额不足", title());
        assertEquals(2999, state.gameData.longs[0]);
        assertEquals(0, state.goodsStock[0]);
        assertEquals(0, state.unitDefs[0].owned);
        to(22, "DPAD_CENTER");
    }

    /** Job 9 (and the lodger lists of job 12): a target group set through its picker; a lodger found in the lists and shown. */
    @Test
    public void targetGroupSetAndLodgerFoundAndShown() throws Exception {
        mainMenu(13);
        to(20, "DPAD_CENTER");
        runUntil(() -> false, 300);
        MenuScreen picker = to(23, "DPAD_CENTER");
        Device.cursorTo(game, "DPAD_DOWN", 1);
        int group = ((int[]) field(picker, "bounds2"))[1];
        to(20, "DPAD_CENTER");
        // The list takes the picker's answer on its next frame.
        assertTrue(runUntil(() -> state.slots[0] == group, 3000));
        to(2, "SOFT_RIGHT");
        settle();
        // A guest walks in, made a lodger of the room on its second day; 信息 →
        // 住宿一览 (38) → its type (39) → the guest, followed on the map: a confirm shows its info (21).
        Tile cell = buildRoom();
        assertTrue(state.tryVisit(0, true, false));
        board.Unit guest = (board.Unit) state.units.lastElement();
        guest.room = cell.owner();
        guest.stayDays = 2;
        mainMenu(10);
        to(3, "DPAD_CENTER");
        row(20);
        MenuScreen types = to(38, "DPAD_CENTER");
        assertArrayEquals(new int[] { guest.typeIndex }, (int[]) field(types, "bounds2"));
        runUntil(() -> false, 300);
        MenuScreen lodgers = to(39, "DPAD_CENTER");
        assertEquals(1, ((int[]) field(lodgers, "bounds2")).length);
        runUntil(() -> false, 300);
        to(3, "DPAD_CENTER");
        to(2, "SOFT_RIGHT");
        press("SOFT_RIGHT", () -> top() == state.statusInfo, 4000);
        MenuScreen info = to(21, "DPAD_CENTER");
        assertSame(guest, info.guest);
        runUntil(() -> false, 300);
        for (int i = 0; i < 3 && (int) field(info, "page") != 1; i++) press("DPAD_RIGHT", () -> false, 300);
        assertEquals(1, (int) field(info, "page"));
        press("SOFT_RIGHT", () -> top() == state.statusInfo, 4000);
    }

    /** Job 11: a plan chosen, confirmed and paid; it runs and completes. */
    @Test
    public void investmentChosenPaidRunsAndCompletes() throws Exception {
        data.Crop plan = state.crops[0];
        assertEquals(1, plan.state);
        mainMenu(15);
        to(29, "DPAD_CENTER");
        runUntil(() -> false, 300);
        to(30, "DPAD_CENTER");
        runUntil(() -> false, 300);
        to(1, "DPAD_CENTER");
        long money = state.gameData.longs[0];
        to(29, "DPAD_CENTER");
        assertEquals(money - plan.price, state.gameData.longs[0]);
        assertEquals(2, plan.state);
        settle();
        assertTrue("it runs", runUntil(() -> plan.progress > 0, 20000));
        plan.progress = plan.bonusLevel - 1;
        assertTrue("completed", runUntil(() -> plan.state == 3, 30000));
    }

    /** Job 12: hotel info with its scenery ranking, lodgers and upkeep; the facility lists and sort; the dictionary; the guides. */
    @Test
    public void infoMenuWindows() throws Exception {
        buildRoom();
        mainMenu(10);
        to(3, "DPAD_CENTER");
        row(11);
        MenuScreen inn = to(18, "DPAD_CENTER");
        runUntil(() -> false, 300);
        MenuScreen top10 = to(40, "DPAD_CENTER");
        assertEquals(1, ((int[]) field(top10, "bounds2")).length);
        to(18, "SOFT_RIGHT");
        Device.cursorTo(game, "DPAD_DOWN", 1);
        to(38, "DPAD_CENTER");
        to(18, "SOFT_RIGHT");
        Device.cursorTo(game, "DPAD_DOWN", 2);
        MenuScreen upkeep = to(31, "DPAD_CENTER");
        assertTrue(((java.util.Vector) field(upkeep, "items")).size() > 0);
        to(18, "SOFT_RIGHT");
        for (int i = 0; i < 6 && (int) field(inn, "page") != 2; i++) press("DPAD_RIGHT", () -> false, 300);
        assertEquals(2, (int) field(inn, "page"));
        to(3, "SOFT_RIGHT");
        // 设施一览 (36) → all facilities (37) → sort (43) by 景色, twice: the direction flips.
        row(19);
        MenuScreen types = to(36, "DPAD_CENTER");
        assertArrayEquals(new int[] { -1, 5 }, (int[]) field(types, "bounds2"));
        runUntil(() -> false, 300);
        MenuScreen list = to(37, "DPAD_CENTER");
        assertEquals(1, ((java.util.Vector) field(list, "items")).size());
        runUntil(() -> false, 300);
        MenuScreen sort = to(43, "SOFT_LEFT");
        runUntil(() -> false, 300);
        row(23);
        assertEquals(1, ((int[]) field(sort, "buildingIds"))[1]);
        to(37, "SOFT_RIGHT");
        to(3, "DPAD_CENTER");
        // 相性辞典 (42): none known yet gives a message; then the known combinations, turned with left and right.
        row(21);
        to(1, "DPAD_CENTER");
        to(3, "DPAD_CENTER");
        state.companyList[0].selectedIndex = state.companyList[1].selectedIndex = 1;
        row(21);
        MenuScreen dict = to(42, "DPAD_CENTER");
        runUntil(() -> false, 300);
        assertTrue(Device.pressUntil(game, "DPAD_RIGHT", () -> (int) field(dict, "page") == 1, 2000));
        to(3, "SOFT_RIGHT");
        // 旅游指南 (32): the guides, browsed.
        row(18);
        MenuScreen guides = to(32, "DPAD_CENTER");
        runUntil(() -> false, 300);
        int was = (int) field(guides, "page");
        assertTrue(Device.pressUntil(game, "DPAD_RIGHT", () -> (int) field(guides, "page") != was, 2000));
        to(3, "SOFT_RIGHT");
    }

    /** Job 12: the list of one facility type (37) holds each of its facilities once (岩石浴场, whose list also takes its annexes). */
    @Test
    public void facilityListOfOneTypeHoldsEachOnce() throws Exception {
        state.facilityTypes[64].status = 1;
        // 岩石浴场 is the tab's sixth: the third row's right column.
        MenuScreen build = build(5);
        assertEquals(64, ((int[][][]) field(build, "groupedIndices"))[1][build.getOption(0x20000, 0)][1]);
        mainMenu(10);
        to(3, "DPAD_CENTER");
        row(19);
        MenuScreen types = to(36, "DPAD_CENTER");
        assertArrayEquals(new int[] { -1, 64 }, (int[]) field(types, "bounds2"));
        runUntil(() -> false, 300);
        Device.cursorTo(game, "DPAD_DOWN", 1);
        assertEquals(1, ((java.util.Vector) field(to(37, "DPAD_CENTER"), "items")).size());
    }

    /** Job 12: a guide's monthly result (24), its award ceremony (34) and the sign-up for the next (33). */
    @Test
    public void travelGuideResultAwardAndSignUp() throws Exception {
        data.Scoreboard guide = state.scoreboards[0];
        guide.totalScore = 1000000;
        state.finishWeek(0);
        MenuScreen result = await(24);
        assertTrue("counted", runUntil(() -> (int) field0(result, "phase") == 1 && menu(1) != null, 15000));
        long money = state.gameData.longs[0];
        // The ceremony first, then the newsletter and the sign-up for the next judging.
        MenuScreen award = to(34, "DPAD_CENTER");
        for (int i = 0; i < 20 && menu(34) == award; i++) press("DPAD_CENTER", () -> menu(34) != award, 800);
        assertTrue(guide.finished);
        assertEquals(money + 100000, state.gameData.longs[0]);
        MenuScreen news = menu(9);
        assertNotNull(news);
        MenuScreen signUp = to(33, "DPAD_CENTER");
        runUntil(() -> false, 300);
        data.Scoreboard next = state.scoreboards[((int[]) field(signUp, "bounds2"))[(int) field(signUp, "page")]];
        to(1, "DPAD_CENTER");
        press("DPAD_CENTER", () -> menu(33) == null, 4000);
        assertTrue("joined", next.weekStarted && state.isFlagSet(151));
    }

    private static Object field0(Object o, String name) {
        try {
            return field(o, name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Job 13: a talk, a newsletter, event pictures, the announcements; a reserved guest's room chosen on the map, its arrival. */
    @Test
    public void eventWindowsAndAReservedGuest() throws Exception {
        // The room beside the gate (column 35, row 33), so that guests reach it: the map focused there first.
        state.statusInfo.selectTile(state.mapData.tiles[33][34]);
        runUntil(() -> false, 1000);
        Tile cell = buildRoom();
        assertSame(state.mapData.tiles[33][34], cell);
        state.triggerEvent(115, null, null);
        MenuScreen talk = await(0);
        for (int i = 0; i < 10 && menu(0) == talk; i++) press("DPAD_CENTER", () -> menu(0) != talk, 800);
        state.triggerEvent(149, "旅游\t旅游", null);
        MenuScreen news = await(9);
        for (int i = 0; i < 10 && menu(9) == news; i++) press("DPAD_CENTER", () -> menu(9) != news, 800);
        settle();
        // Guests increase (160): two pictures, then its talk.
        state.triggerEvent(160, null, null);
        MenuScreen pictures = await(5);
        assertEquals(2, ((int[]) field(pictures, "eventIds")).length);
        for (int i = 0; i < 10 && menu(5) == pictures; i++) press("DPAD_CENTER", () -> menu(5) != pictures, 800);
        settle();
        // The announcements do what they tell: a facility can be built, a group comes, an efficacy is found.
        assertEquals(0, state.facilityTypes[63].status);
        assertFalse(state.guestTypes[53].isAvailable());
        state.triggerEvent(191, null, null);
        state.triggerEvent(190, null, null);
        state.grantSkill(1, true);
        for (int mode : new int[] { 17, 35, 41 }) {
            MenuScreen a = null;
            for (int i = 0; i < 20 && (a = menu(mode)) == null; i++)
                if (talk()) press("DPAD_CENTER", () -> menu(mode) != null, 800);
                else runUntil(() -> menu(mode) != null || talk(), 800);
            assertNotNull("window " + mode, a);
            MenuScreen shown = a;
            for (int i = 0; i < 10 && menu(mode) == shown; i++) press("DPAD_CENTER", () -> menu(mode) != shown, 800);
        }
        assertEquals(1, state.facilityTypes[63].status);
        assertTrue(state.guestTypes[53].isAvailable());
        settle();
        // The group plan (the last): its room chosen on the map (mode 6), then its guest arrives (26).
        data.Crop plan = state.crops[state.crops.length - 1];
        mainMenu(15);
        to(29, "DPAD_CENTER");
        runUntil(() -> false, 300);
        MenuScreen sheet = to(30, "DPAD_CENTER");
        for (int i = 0; i < 5 && state.crops[((int[]) field(sheet, "bounds2"))[(int) field(sheet, "page")]] != plan; i++)
            press("DPAD_RIGHT", () -> false, 300);
        MenuScreen confirm = to(1, "DPAD_CENTER");
        for (int i = 0; i < 10 && menu(1) == confirm; i++) press("DPAD_CENTER", () -> menu(1) != confirm, 800);
        runUntil(() -> state.statusInfo.mode == 6, 10000);
        settle();
        assertEquals(6, state.statusInfo.mode);
        long money = state.gameData.longs[0];
        press("DPAD_CENTER", () -> state.statusInfo.mode == 0, 3000);
        assertEquals("" + title(), plan.index, cell.owner().orderIndex);
        assertEquals(money - plan.price, state.gameData.longs[0]);
        plan.progress = plan.bonusLevel;
        settle();
        assertTrue("the guest arrives", runUntil(() -> menu(26) != null, 120000));
        assertSame(state.guestTypes[plan.maxHarvest], menu(26).guestType);
        press("DPAD_CENTER", () -> menu(26) == null, 4000);
    }

    private static int sum(int[] a) {
        int s = 0;
        for (int v : a) s += v;
        return s;
    }
}
