package game.menu;

import data.Crop;
import data.ItemData;
import data.RoomData;
import data.Scoreboard;
import data.Stage;
import data.UnitData;
import board.Tile;
import board.Tile2;
import board.Unit;
import game.GameState;

import java.util.Vector;
import ralrarex.android.io.BitOps;
import ralrarex.android.io.Localizer;
import ralrarex.android.io.StringUtils;
import ralrarex.android.ui.ColorUtil;
import ralrarex.android.ui.ItemView;
import ralrarex.android.ui.ScreenLock;
import ralrarex.android.ui.TextPanel;

import net.pelratra.android.onsen_jamod.Main;

/**
 * Form that rebuilds its per-screen data in load(), choosing the branch by mode2. Each branch
 * fills only the fields its screen reads, so a field set by one mode can still hold a value left
 * from an earlier load.
 */
public final class MenuScreen extends GameForm {

    // Title and subtitle label indices for each screen mode
    private static final int[][] itemTable;
    // Weight applied to each statistic
    private static final int[] thresholds;
    private static final String[] labelKeys;
    // End index for the summed statistic slices
    private static final int[] levelEnds;

    private int animFrame;
    private TextPanel panel;
    private int[][] choices;
    private int rank;
    private int selectedIndex2;
    private UnitData font;
    private int[] costs;
    private int[] buildingIds;
    private int[] bounds;
    private int[][] cells;
    private Vector items;
    private Vector entries;
    private int[] eventIds;
    private int currentRow;
    private ItemView[] eventAnims;
    private String[] captions;
    private long[] maxValues;
    private long[] currentValues;
    private int activeLayer;
    private int[][][] groupedIndices;
    public int animIndex;
    public Unit drawer;
    public Tile iconSet;
    public ItemData buildingType;
    public Stage background;
    public Crop border;
    public Scoreboard festival;
    public int[] bounds2;
    private int budget = 0;
    private int accumulated = 0;
    public int targetIndex = -1;
    public int mode2;
    private int selectedRow;
    private int originX;
    private int originY;

    @Override
    public final boolean load() {
        super.load();
        currentRow = -1;
        animFrame = 0;

        Vector list = new Vector();
        // mode2 must be a valid row of itemTable, because this lookup runs before any branch.
        int titleId = itemTable[mode2][0];
        int bodyId = itemTable[mode2][1];
        String name = GameState.labels[titleId];
        String info = GameState.labels[bodyId];
        setTitles(name, info);

        if (mode2 == 2) {
            choices = null;

            addEntry(9);
            addEntry(13);
            if (BitOps.hasBits(gameState.save.stats[6], 2)) {
                addEntry(14);
            }
            if (BitOps.hasBits(gameState.save.stats[6], 4)) {
                addEntry(15);
            }
            addEntry(10);
            addEntry(0);

        } else if (mode2 == 4) {
            addEntry(1);
            addEntry(2);
            addEntry(3);
            addEntry(4);
            addEntry(5);

        } else if (mode2 == 3) {
            addEntry(19);
            addEntry(11);
            addEntry(21);

            if (BitOps.hasBits(gameState.save.stats[6], 8)) {
                addEntry(18);
            }

        } else if (mode2 == 7) {
            panel = new TextPanel((byte) 0);
            if (Localizer.isJapanese()) {
                panel.setSize(146.0F, 124F);
                panel.setColumns(6);
            } else {
                panel.setSize(186.0F, 124F);
                panel.setColumns(8);
                panel.setPadding(10);
            }
            panel.setColor(ColorUtil.rgb(30, 30, 30));
            panel.setText(gameState.descriptions[selectedIndex2]);
            panel.layout();

        } else if (mode2 == 8) {
            setInfo("\u6e38\u620f\u4fdd\u5b58\u4e2d", "");

        } else if (mode2 == 9) {
            // nothing to prepare

        } else if (mode2 == 11) {
            long[] values = new long[11];
            captions = new String[11];
            maxValues = new long[11];
            currentValues = new long[11];

            values[0] = gameState.save.amounts[0];

            for (int i = 0; i < gameState.rooms.length; i++) {
                if (gameState.rooms[i].state == 1) {
                    values[1]++;
                }
            }
            for (int i = 1; i < gameState.crops.length; i++) {
                if (gameState.crops[i].state == 3) {
                    values[2]++;
                }
            }
            for (int i = 0; i < gameState.itemTypes.length; i++) {
                ItemData utype = gameState.itemTypes[i];
                if (utype.kind != 0 && utype.isAvailable()) {
                    values[3]++;
                }
            }

            values[4] = gameState.save.stats[22];
            values[6] = gameState.computeTotal();

            for (int i = 0; i < gameState.awards.length; i++) {
                if (gameState.awards[i].earned) {
                    values[7]++;
                }
            }

            values[8] = gameState.save.stats[33];
            values[9] = gameState.save.stats[34];

            // Weighting must run before the two sums below, so that they add weighted values and
            // already see maxValues[0] scaled down.
            for (int i = 0; i < values.length; i++) {
                maxValues[i] = values[i] * thresholds[i];
            }

            // Integer division truncates the money term: with a weight of 1, an amount of 1,250
            // becomes 2.
            maxValues[0] /= 500L;

            // values[5] is never set before the weighting loop, so its weighted slot is 0 until
            // the sum replaces it. The sum covers indices 0 to levelEnds[0] - 3.
            for (int i = 0; i < levelEnds[0] - 2; i++) {
                values[5] += maxValues[i];
            }
            maxValues[5] = values[5];

            // This runs after maxValues[5] holds the first sum, so the first sum is counted again
            // here if levelEnds[1] - 2 exceeds 5.
            for (int i = 0; i < levelEnds[1] - 2; i++) {
                values[10] += maxValues[i];
            }
            maxValues[10] = values[10];

            // Build the caption for each statistic; the first one is shown as money
            for (int i = 0; i < maxValues.length; i++) {
                // Captions show the raw values, not the weighted ones. Slots 5 and 10 show the two
                // sums because those sums were also stored in values.
                if (i == 0) {
                    captions[i] = StringUtils.replace(Localizer.translate(labelKeys[i]), "<0>",
                            formatCurrency("\u5143", values[i]));
                } else {
                    captions[i] = StringUtils.replace(Localizer.translate(labelKeys[i]), "<0>",
                            GameState.formatNumber(values[i]));
                }
            }

        } else if (mode2 == 5) {
            eventAnims = new ItemView[6];
            loadImage(0);

        } else if (mode2 == 14) {
            addEntry(6);
            addEntry(7);
            addEntry(8);
        }
        if (mode2 == 15) {
            Vector[] vArray = new Vector[3];

            for (int i = 0; i < vArray.length; i++) {
                vArray[i] = new Vector();
            }

            for (int i = 0; i < gameState.stages.length; i++) {
                if (gameState.stages[i] != null && gameState.stages[i].status == 1) {
                    Stage room = gameState.stages[i];
                    if (room.members.length != 0) {
                        // A negative group is clamped into group 0. A group of 3 or more would
                        // fall outside vArray.
                        int type = GameState.max(room.group, 0);
                        vArray[type].addElement(new Integer(i));
                    }
                }
            }
            // Sort each group by sort key
            for (int i = 0; i < vArray.length; i++) {
                Vector deck = vArray[i];
                // Bubble sort by ascending sortKey. It swaps only on a strict greater-than, so
                // stages with equal keys keep their index order.
                for (int j = 0; j < deck.size() - 1; j++) {
                    for (int k = deck.size() - 1; k > j; k--) {
                        int x = ((Integer)deck.elementAt(k - 1)).intValue();
                        int y = ((Integer)deck.elementAt(k)).intValue();
                        boolean state1 = gameState.stages[x].sortKey > gameState.stages[y].sortKey;
                        if (state1) {
                            Object temp = deck.elementAt(k);
                            deck.setElementAt(deck.elementAt(k - 1), k);
                            deck.setElementAt(temp, k - 1);
                        }
                    }
                }
            }

            groupedIndices = new int[3][][];
            for (int i = 0; i < vArray.length; i++) {
                // The first group keeps one extra leading row
                int specialType = i != 0 ? 0 : 1;
                groupedIndices[i] = new int[((Vector)vArray[i]).size() + specialType][];
                for (int j = 0; j < ((Vector)vArray[i]).size(); j++) {
                    int k = ((Integer)vArray[i].elementAt(j)).intValue();
                    groupedIndices[i][j + specialType] = (new int[]{
                        gameState.stageKinds[k], k
                    });
                }

            }
            // The first sorted stage of group 0 moves to row 0, and row 1 becomes the {-1} marker
            // row. This relies on group 0 holding at least one stage, since row 1 exists only
            // then.
            groupedIndices[0][0] = groupedIndices[0][1];
            groupedIndices[0][1] = (new int[]{
                -1
            });

            activeLayer = 0;

            if (!gameState.isHintShown(101)) {
                gameState.showHint(101, null, null);
            }
            return true;
        }
        if (mode2 == 16) {
            if (iconSet != null) {
                // If recalcBonuses() returns something, its resolved type replaces the progress
                // stage. When iconSet is null, background must already be set, because it is read
                // on the next lines.
                background = iconSet.getProgress();

                if (iconSet.recalcBonuses() != null) {
                    background = iconSet.recalcBonuses().resolveType();
                }
            }

            // Budget is 100 per level, so level 3 gives 300.
            budget = background.level * 100;
            accumulated = 0;

            Tile2 tile = null;
            if (iconSet != null) {
                tile = iconSet.getType();
            }
            if (tile != null && background.hasFlag(32768)) {
                setTitles(GameState.labels[9], GameState.labels[bodyId]);

                items = new Vector();

                int zone = gameState.save.stats[1];

                // Walk the twelve slots backwards from the current one
                for (int k = 0; k < 12; k++) {
                    // Adding 12 keeps the index non-negative. With zone 2 and k 5, j is 9. The
                    // walk starts at the current slot and moves backwards with wraparound.
                    int j = (zone - k + 12) % 12;

                    if (tile.history[j].size() != 0) {
                        // Each non-empty slot adds a one-element int[] header holding its slot
                        // number, followed by that slot's history entries.
                        items.addElement(new int[]{
                            j
                        });

                        for (int m = 0; m < tile.history[j].size(); m++) {
                            items.addElement(tile.history[j].elementAt(m));
                        }
                    }
                }

            }
            if (background.type == 2) {
                buildingIds = new int[7];

                int cooked = 0;
                // Fills up to seven slots with goods indices and marks the rest -1. With 4 goods
                // the result is {0, 1, 2, 3, -1, -1, -1}.
                for (int i = 0; i < buildingIds.length; i++) {
                    if (cooked < gameState.goods.length) {
                        buildingIds[i] = cooked;
                    } else {
                        buildingIds[i] = -1;
                    }
                    cooked++;
                }

            }

            entries = new Vector();
            // The leading empty row keeps the building rows starting at index 1.
            entries.addElement(new int[0]);

            if (iconSet != null && tile.hasFlag(32768) && tile.hasFlag(131072)) {
                Vector buildingRow = new Vector();
                int remainingCapacity = 0;

                // Split the stocked rooms into rows of at most seven slots
                for (int i = 0; i < tile.stock.length; i++) {
                    if (tile.stock[i] > 0) {
                        RoomData map = gameState.rooms[i];

                        // A new row begins when this room's slots would push the row past seven.
                        // Slot counts 3, 3 and 2 give the rows [3, 3] and [2]. A room with more
                        // than seven slots still gets a row of its own.
                        if (map.slots.length + remainingCapacity > 7) {
                            entries.addElement(GameState.toIntArray(buildingRow));

                            buildingRow.removeAllElements();

                            remainingCapacity = 0;
                        }
                        buildingRow.addElement(new Integer(i));

                        remainingCapacity += map.slots.length;
                    }
                }
                // The final partial row is kept. An empty row is added when nothing was emitted,
                // so this branch always leaves at least two entries.
                if (buildingRow.size() > 0 || entries.size() == 1) {
                    entries.addElement(GameState.toIntArray(buildingRow));
                }
            }
            if (iconSet == null) {
                if (background.type == 2) {
                    costs = (new int[]{
                        0, 1, 2, 4
                    });
                } else {
                    costs = (new int[]{
                        0, 2, 4
                    });
                }
            } else if (background.type == 2) {
                costs = (new int[]{
                    0, 1, 2, 3, 4
                });
            } else {
                costs = (new int[]{
                    0, 2, 3, 4
                });
            }
        } else if (mode2 == 17 || mode2 == 35 || mode2 == 41) {
            eventAnims = new ItemView[6];
            eventIds = new int[]{2};
            loadImage(0);
        } else if (mode2 == 20) {
            if (!gameState.isHintShown(154)) {
                gameState.showHint(154, null, null);
            }
        } else if (mode2 == 23) {
            for (int i = 0; i < gameState.itemTypes.length; i++) {
                ItemData ut = gameState.itemTypes[i];
                if (ut.isAvailable() && ut.kind == 1) {
                    list.addElement(new Integer(i));
                }
            }
            if (buildingType != null) {
                // The -1 marker at index 0 is kept in place by the sort below, which never moves
                // index 0.
                list.insertElementAt(new Integer(-1), 0);
            }
            bounds2 = GameState.toIntArray(list);
            buildingIds = new int[bounds2.length];

            for (int i = 1; i < bounds2.length - 1; i++) {
                for (int k = bounds2.length - 1; k > i; k--) {
                    if (gameState.itemTypes[bounds2[k - 1]].order > gameState.itemTypes[bounds2[k]].order) {
                        int otmp = bounds2[k];
                        bounds2[k] = bounds2[k - 1];
                        bounds2[k - 1] = otmp;
                    }
                }

            }

            // selectedRow stays unchanged when buildingType is not in the list.
            for (int i = 1; i < bounds2.length; i++) {
                if (gameState.itemTypes[bounds2[i]] == buildingType) {
                    selectedRow = i;
                    break;
                }
            }
            scrollToRow(bounds2.length, 5);
            return true;
        } else if (mode2 == 22) {
            items = new Vector();
            for (int i = 0; i < gameState.units.length; i++) {
                UnitData unitData = gameState.units[i];
                if (unitData != null && unitData.isActive() && unitData.mode == 1 && unitData.count != 0) {
                    items.addElement(new Integer(i));
                }
            }

            buildingIds = new int[gameState.units.length];

            if (!gameState.isHintShown(119)) {
                gameState.showHint(119, null, null);
            }
            return true;
        } else if (mode2 == 29) {
            // Crops are listed by state, 4 first, then 2, then 1. Each group is in ascending index
            // order.
            for (int i = 0; i < gameState.crops.length; i++) {
                if (gameState.crops[i].state == 4) {
                    list.addElement(new Integer(i));
                }
            }
            for (int i = 0; i < gameState.crops.length; i++) {
                if (gameState.crops[i].state == 2) {
                    list.addElement(new Integer(i));
                }
            }
            for (int i = 0; i < gameState.crops.length; i++) {
                if (gameState.crops[i].state == 1) {
                    list.addElement(new Integer(i));
                }
            }
            bounds2 = GameState.toIntArray(list);
            buildingIds = new int[gameState.crops.length];
            return true;
        } else if (mode2 == 24) {
            cells = festival.computeSlots();
        } else if (mode2 == 25) {
            Tile2 tile = iconSet.getType();

            int point = font.indexOf(background.id);

            Vector rankChanges = new Vector();
            Vector skillChanges = new Vector();

            int total = 0;

            bounds2 = new int[2];

            if (point != -1) {
                for (int i = 0; i < font.effects[point].length; i++) {
                    int[] sources = font.effects[point][i];
                    int amount = sources[1];

                    // Effects with a non-negative source apply only on the first visit. The -1 and
                    // -2 effects repeat, decaying with each visit.
                    if (sources[0] >= 0 && background.visitCounts[font.id] > 0) {
                        continue;
                    }
                    // Each earlier visit reduces the effect to 75%
                    if (!font.hasFlag(4)) {
                        // Each earlier visit cuts the amount to 75%, truncating. 100 becomes 75
                        // and then 56 after two visits. Flag 4 on font turns the decay off.
                        for (int j = 0; j < background.visitCounts[font.id]; j++) {
                            amount = (amount * 75) / 100;
                        }
                    }

                    if (sources[0] == -1) {
                        // The primary gain is rounded down to a multiple of 10, so 56 becomes 50.
                        amount = (amount / 10) * 10;
                    }

                    if (sources[0] == -1) {
                        bounds2[0] = amount;

                    } else if (sources[0] == -2) {
                        bounds2[1] = amount;

                    } else if (sources[0] < 1000) {
                        // Params are capped at 50. With a param of 48, an amount of 5 gains only
                        // 2.
                        int toTip = GameState.min(amount, 50 - background.params[sources[0]]);

                        if (toTip != 0) {
                            int next = background.params[sources[0]] + toTip;
                            // Apply directly unless a step of five is crossed
                            if (background.params[sources[0]] / 5 == next / 5) {
                                background.params[sources[0]] = next;
                            } else {
                                rankChanges.addElement(new int[]{sources[0] % 1000, toTip});
                            }
                        }

                    } else if (sources[0] < 2000) {
                        // Skills are capped at 3. An entry is still recorded with zero gain when
                        // that good's count is 0.
                        int skillGain = GameState.min(amount, 3 - background.skills[sources[0] % 1000]);

                        if (skillGain != 0 || gameState.goods[sources[0] % 1000].count == 0) {
                            skillChanges.addElement(new int[]{
                                sources[0] % 1000, skillGain
                            });
                        }

                    } else if (sources[0] < 3000) {
                        // A later source in this range replaces total rather than adding to it.
                        total = amount;
                    }
                }
            }
            // Gains beyond the limit are reduced to a fifth
            if (bounds2[0] > 0) {
                int spaceAvailable = background.primaryBase + background.primaryBonus;
                int balance = background.primaryLimit;

                // For example, with base+bonus 90, limit 100 and gain 30, the excess is 10 and the
                // gain becomes 10 + 20/5 = 14. If base+bonus is already at or over the limit, the
                // whole gain is divided by 5.
                if (spaceAvailable + bounds2[0] > balance) {
                    int excess = GameState.max(balance - spaceAvailable, 0);
                    int adjustment = excess + (bounds2[0] - excess) / 5;

                    bounds2[0] = adjustment;
                }
            }

            // This cap keeps each gain at or below the current total, so one visit can at most
            // double it.
            bounds2[0] = GameState.min(bounds2[0], background.primaryBase + background.primaryBonus);
            bounds2[1] = GameState.min(bounds2[1], background.secondaryBase + background.secondaryBonus);

            // This snapshot is taken before the bonuses are added and is compared with the one
            // taken after.
            int[] worldLoc = new int[] {
                background.primaryBase + tile.primaryModifier(),
                background.secondaryBase + tile.secondaryModifier(),
                0, 0
            };
            background.primaryBonus += bounds2[0];
            background.secondaryBonus += bounds2[1];

            worldLoc[2] = background.primaryBase + tile.primaryModifier();
            worldLoc[3] = background.secondaryBase + tile.secondaryModifier();

            // bounds2 becomes the change in the modified totals, not the raw bonus that was added.
            bounds2[0] = worldLoc[2] - worldLoc[0];
            bounds2[1] = worldLoc[3] - worldLoc[1];

            bounds = worldLoc;
            items = new Vector();

            if (skillChanges.size() > 0) {
                int array[][] = new int[skillChanges.size()][];
                for (int m = 0; m < array.length; m++)
                    array[m] = (int[]) skillChanges.elementAt(m);

                // items alternates an Integer tag with its int[][] rows: 1 for skills, 2 for
                // ranks, 5 for the total.
                items.addElement(new Integer(1));
                items.addElement(array);
            }
            if (rankChanges.size() > 0) {
                int array[][] = new int[rankChanges.size()][];
                for (int m = 0; m < array.length; m++) {
                    array[m] = (int[]) rankChanges.elementAt(m);
                }

                items.addElement(new Integer(2));
                items.addElement(array);
            }
            if (total > 0) {
                items.addElement(new Integer(5));
                items.addElement(new int[][]{
                    new int[]{ 0, total }
                });
            }

            // The visit count is capped at 99 so it fits the byte store.
            background.visitCounts[font.id] = (byte)GameState.min(background.visitCounts[font.id] + 1, 99);

            font.useCount++;

            buildingIds = new int[7];

            int cooked = 0;

            for (int i = 0; i < buildingIds.length; i++) {
                if (cooked < gameState.goods.length) {
                    buildingIds[i] = cooked;
                } else {
                    buildingIds[i] = -1;
                }
                cooked++;
            }

        } else if (mode2 == 26) {
            ItemView[] anims = new ItemView[6];
            eventAnims = anims;
            eventIds = new int[]{
                3
            };
            loadImage(0);
        } else if (mode2 == 30) {
            Vector list1 = new Vector();
            for (int i = 0; i < gameState.crops.length; i++) {
                if (gameState.crops[i].state == 1) {
                    if(border == gameState.crops[i]){
                        // This is the position within the filtered list, not the crop index.
                        selectedIndex2 = list1.size();
                    }
                    list1.addElement(Integer.valueOf(i));
                }
            }
            bounds2 = GameState.toIntArray(list1);

            return true;
        } else if (mode2 == 31) {
            int visibleList[] = new int[gameState.stages.length];

            for (int i = 0; i < gameState.stages.length; i++) {
                if (gameState.stages[i] != null && gameState.roster.groups[i].size() != 0 && gameState.stages[i].fee != 0) {
                    visibleList[i] += gameState.roster.groups[i].size();
                }
            }

            items = new Vector();

            for (int i = 0; i < visibleList.length; i++) {
                if (visibleList[i] == 0) {
                    continue;
                }
                // animIndex and rank are added to, not reset, so any value they held before load
                // adds in.
                animIndex += visibleList[i];
                rank +=  gameState.stages[i].fee * visibleList[i];
                // Each row is {stage index, member count, fee × count}.
                items.addElement(new int[] { i, visibleList[i], gameState.stages[i].fee * visibleList[i] });
            }

            // Sorted by ascending sortKey, and stable for equal keys.
            for (int i = 0; i < items.size()-1; i++) {
                for (int k = items.size()-1; k > i; k--) {
                    int[] d1, d2;
                    d1 = (int[]) items.elementAt(k-1);
                    d2 = (int[]) items.elementAt(k);

                    if (gameState.stages[d1[0]].sortKey > gameState.stages[d2[0]].sortKey) {
                        items.setElementAt(d2, k-1);
                        items.setElementAt(d1, k);
                    }
                }
            }

            return true;

        } else if (mode2 == 34) {
            ItemView img[] = new ItemView[6];

            eventAnims = img;

            items = new Vector();
            String s = fillTemplate(
                    "\u5728<co=0066cc><0></co>\u4e2d\n\u83b7\u5f97\u4e86<co=0066cc>\u7b2c1\u540d</co>!!",
                    festival.title);
            if (festival.extraCount != 0) {
                s = (new StringBuilder(String.valueOf(Localizer.translate("\u540c\u65f6\uff0c")))).append(s).toString();
            }
            items.addElement(s);
            // cells is not refilled in this mode, so it must already hold festival slots from an
            // earlier load.
            items.addElement(fillTemplate(
                    "\u7cbe\u81f4\u7684\u5956\u676f\u548c<br>\u5956\u91d1 <co=0066cc><0></co>\u4ee5\u53ca\u9644\u52a0\u5956\u52b1<br>\u8d08\u5448\u3055\u308c\u307e\u3059!!",
                    formatCurrency("\u5143", (long) cells[0][1])));

            eventIds = (new int[]{
                5
            });
            Main.currentScreen = null;
            ScreenLock.getInstance().lock(0, 0);
            loadImage(0);

        } else if (mode2 == 36) {
            Vector deck;
            deck = new Vector();
            for (int i = 0; i < gameState.stages.length; i++) {
                Stage room = gameState.stages[i];
                if (room == null || !room.hasFlag(32768) || !room.hasFlag(131072) || gameState.roster.groups[i].size() <= 0
                        || room.id == 102 || room.id == 101) {
                    continue;
                }

                deck.addElement(new Integer(i));
            }

            // The -1 marker is added only when some stage qualifies. Sorting from index 1 keeps it
            // first.
            if (deck.size() > 0) {
                deck.insertElementAt(new Integer(-1), 0);
            }
            bounds2 = GameState.toIntArray(deck);

            for (int i = 1; i < bounds2.length - 1; i++) {
                for (int k = bounds2.length - 1; k > i; k--) {
                    int x = bounds2[k - 1];
                    int y = bounds2[k];
                    boolean state1 = gameState.stages[x].sortKey > gameState.stages[y].sortKey;
                    if (state1) {
                        int otmp = bounds2[k];
                        bounds2[k] = bounds2[k - 1];
                        bounds2[k - 1] = otmp;
                    }

                }

            }

            return true;
        } else if (mode2 == 37) {

            items = new Vector();

            if (background == null) {
                for (int i = 0; i < gameState.roster.members.size(); i++) {
                    Tile2 tile = (Tile2) gameState.roster.members.elementAt(i);
                    if (tile.hasFlag(32768) && tile.hasFlag(131072)) {
                        items.addElement(tile);
                    }
                }

            } else {
                for (int i = 0; i < gameState.roster.groups[background.id].size(); i++) {
                    items.addElement(gameState.roster.groups[background.id].elementAt(i));
                }

                Vector shapeList = null;
                if (background.id == 63) {
                    shapeList = gameState.roster.groups[101];
                }
                if (background.id == 64) {
                    shapeList = gameState.roster.groups[64];
                }

                if (shapeList != null) {
                    for (int i = 0; i < shapeList.size(); i++) {
                        items.addElement(shapeList.elementAt(i));
                    }

                }
            }

            // Sort by score, highest first
            for (int i = 0; i < items.size()-1; i++) {
                for (int k = items.size()-1; k > i; k--) {
                    Tile2 v1;
                    Tile2 v2;
                    v1 = (Tile2) items.elementAt(k-1);
                    v2 = (Tile2) items.elementAt(k);

                    if (v1.score < v2.score) {
                        Object otmp = items.elementAt(k);
                        items.setElementAt(items.elementAt(k-1), k);
                        items.setElementAt(otmp, k-1);
                    }
                }
            }

            return true;

        } else if (mode2 == 38) {
            int[] count = new int[gameState.itemTypes.length];

            for (int i = 0; i < gameState.unitList.size(); i++) {
                Unit charaState = (Unit) gameState.unitList.elementAt(i);

                if (charaState.state == 1 && charaState.target == null && charaState.amount > 0 && charaState.owner != null) {
                    count[ charaState.itemId ]++;
                }
            }

            Vector indexes = new Vector();

            for (int i = 0; i < count.length; i++) {
                if (count[i] > 0) {
                    indexes.addElement(new Integer(i));
                }
            }

            bounds2 = GameState.toIntArray(indexes);

            for (int i = 0; i < bounds2.length-1; i++) {
                for (int k = bounds2.length-1; k > i; k--) {
                    ItemData ut1 = gameState.itemTypes[ bounds2[k - 1] ];
                    ItemData ut2 = gameState.itemTypes[ bounds2[k] ];

                    boolean state = false;

                    // Types without flag 16 move ahead of flagged ones and keep their index order.
                    // Flagged types are ordered by rank, then by level, ascending.
                    if(ut1.hasFlag(16) && !ut2.hasFlag(16))
                        state = true;

                    if(ut1.hasFlag(16) && ut2.hasFlag(16)) {
                        if (ut1.rank > ut2.rank)
                            state = true;

                        if (ut1.rank == ut2.rank) {
                            if (ut1.level > ut2.level)
                                state = true;
                        }

                    }

                    if (state) {
                        int otmp = bounds2[k];
                        bounds2[k] = bounds2[k - 1];
                        bounds2[k - 1] = otmp;
                    }
                }
            }

            buildingIds = new int[bounds2.length];
            for (int i = 0; i < bounds2.length; i++) {
                // Each row stores how many qualifying units share that item type.
                buildingIds[i] = count[ bounds2[i] ];
            }

            return true;

        } else if (mode2 == 39) {
            Vector indexes = new Vector();

            for (int i = 0; i < gameState.unitList.size(); i++) {
                Unit charaState = (Unit) gameState.unitList.elementAt(i);

                if (charaState.state == 1 && charaState.target == null && charaState.amount > 0 && charaState.owner != null) {
                    // buildingType must be non-null in this mode.
                    if (charaState.itemId == buildingType.id) {
                        indexes.addElement(new Integer(i));
                    }
                }
            }

            bounds2 = GameState.toIntArray(indexes);

            return true;

        } else if (mode2 == 40) {

            Vector visibleList = new Vector();

            for (int i = 0; i < gameState.roster.members.size(); i++) {
                Tile2 tile = (Tile2) gameState.roster.members.elementAt(i);
                Stage room = tile.resolveType();

                if (room.hasFlag(131072) && room.hasFlag(32768)) {
                    visibleList.addElement(new Integer(i));
                }
            }

            int sorted[] = GameState.toIntArray(visibleList);

            for (int i = 0; i < sorted.length-1; i++) {
                for (int k = sorted.length-1; k > i; k--) {
                    Tile2 v1;
                    Tile2 v2;
                    v1 = (Tile2) gameState.roster.members.elementAt(sorted[k-1]);
                    v2 = (Tile2) gameState.roster.members.elementAt(sorted[k]);

                    if (v1.score < v2.score) {
                        int otmp = sorted[k];
                        sorted[k] = sorted[k-1];
                        sorted[k-1] = otmp;
                    }
                }
            }

            // Keep at most the top ten
            bounds2 = new int[ GameState.min(sorted.length, 10) ];
            for (int i = 0; i < bounds2.length; i++) {
                bounds2[i] = sorted[i];
            }

            return true;

        } else if(mode2 == 42) {
            // A bounds2 supplied before load is kept. Only a null one is rebuilt from the rooms in
            // state 1.
            if (bounds2 == null) {
                for (int i = 0; i < gameState.rooms.length; i++) {
                    if (gameState.rooms[i].state == 1) {
                        list.addElement(new Integer(i));
                    }
                }
                bounds2 = GameState.toIntArray(list);
            }

            buildingIds = new int[gameState.rooms.length];

            rank = animIndex;
            // For example, an animIndex of 2 gives a starting frame of 60.
            animFrame = animIndex * 30;

        } else if (mode2 == 43) {
            addEntry(22);
            addEntry(23);
            addEntry(24);
            addEntry(25);
            addEntry(26);

            originX = 0;
            // The menu is anchored to the bottom of the display. With a height of 480 and 5
            // choices, originY is 480 - 128 - 14 = 338.
            originY = display.getHeight() - (choices.length * 25 + 3) - 14;

            buildingIds = new int[5];
        }
        return true;
    }

}
