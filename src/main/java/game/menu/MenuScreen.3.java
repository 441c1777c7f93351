package game.menu;

import data.Combo;
import data.FacilityType;
import data.GuestType;
import data.ItemData;
import data.Magazine;
import data.Plan;
import game.GameState;

import java.util.Vector;
import ralrarex.android.app.Sound;
import ralrarex.android.io.StringUtils;
import ralrarex.android.ui.Animation;
import ralrarex.android.ui.ColorUtil;
import ralrarex.android.ui.TextBox;
import touch.TouchPanel;
import town.Facility;
import town.Guest;

/**
 * In-game menu window: list pages, detail pages and message boxes.
 */
public final class MenuScreen extends GameForm {
    /**
     * Index of the first row drawn. List kinds show rows firstVisible up to firstVisible plus the
     * visible count.
     */
    private int firstVisible;
    private int animTick;
    private int rankTick;
    private int animFrame;
    private TextBox messageBox;
    private int[][] queuedEntries;
    private int totalCost;
    private String[] lines;
    private int lineIndex;
    private int page;
    private String messageArgs;
    private int resultIndex;
    private boolean answered;
    /**
     * Per-kind tallies. Some kinds index it by id, others by list position or page.
     */
    private int[] counts;
    /**
     * Element type depends on kind: int[] cost rows for 31, Facility for 37, and one String per
     * page for 34.
     */
    private Vector rows;
    private Vector particles;
    private int[] animIds;
    private Animation[] animations;
    private int phase;
    private int phaseTimer;
    /**
     * Reused per kind: points times 100 in kind 24, the building total in kind 31, and the base
     * index in kind 42, where -1 means none.
     */
    public int param;
    public int subState;
    public Guest guest;
    public GuestType guestType;
    public FacilityType facility;
    public Plan plan;
    public Magazine magazine;
    /**
     * Meaning depends on kind: item, plan, magazine, combo, guest type, guest or facility indices.
     * In kind 36 a -1 entry marks the summary row.
     */
    public int[] ids;
    public int kind;
    private int cursor;
    private int touchX;
    private int touchY;

    /**
     * Draws the window for the current kind and registers its touch areas. The fields below are
     * read differently per kind. Branches that return skip nothing after them, because the rest of
     * the method lies only in else branches. Kinds not matched here fall through to drawDefault.
     */
    private void drawPages(ColorUtil g) {
        if (kind == 24) {
            int[] frame = drawWindow(g, 218, 186,
                    formatText("<0>\u3000<1>\u6708\u53f7",
                    new StringBuilder(String.valueOf(magazine.name)).append("\t").append(this.gameState.status.date[1] + 1).toString()), 8, 8,
                    21, 0, 4);
            // The scroll bar and the confirm button appear only once the result phase is reached
            // and before the player has answered.
            if (phase == 1 && !answered) {
                drawScrollBar(g, frame, 2, 1, 131072);
            }
            int left = frame[7] + 10;
            int top = frame[4] + 7 + 18;
            // cursor selects the sub-page here: 0 is the rank summary and any other value is the
            // top-voter list.
            if (cursor == 0) {
                g.setColor(ColorUtil.rgb(255, 255, 255));
                g.drawCentered(this.gameState.status.dateText[0], top - 5, ColorUtil.rgb(60, 200, 100));
                int y = top + 4;
                this.gameState.icons.drawFrame(g, (104 - left) / 2 + left, y + 96, 57, 0);
                // The rising rank icons animate only after the intro phase, and only when this
                // issue scored more points than the last one. Otherwise static frames 0 and 3 are
                // shown.
                if (phase != 0 && magazine.lastPoints < magazine.points) {
                    this.gameState.icons.drawFrame(g, left + 30, y + 94, 87, rankTick / 2 % 2 + 1);
                    this.gameState.icons.drawFrame(g, left + 48, y + 94, 87, rankTick / 14 % 2 + 4);
                } else {
                    this.gameState.icons.drawFrame(g, left + 30, y + 94, 87, 0);
                    this.gameState.icons.drawFrame(g, left + 48, y + 94, 87, 3);
                }
                int rankY = y + 24;
                g.setColor(ColorUtil.rgb(60, 100, 200));
                g.drawString("\u7efc\u5408\u6392\u540d", 114.0F, (float) rankY);
                if (phase == 1) {
                    String rankText = String.valueOf(magazine.rank);
                    // The icon moves 5 pixels further left for every extra digit of the rank. A
                    // one-digit rank uses the base offset, and rank 12 sits 5 pixels left of it.
                    int iconX = frame[5] - 10 - 14 - 4 - (rankText.length() - 1) * 5;
                    this.gameState.icons.drawFrame(g, iconX, rankY + 4, 85,
                            GameState.min(rankTick * 2, this.gameState.icons.sprites[85].frameCount() - 1));
                    this.gameState.drawNumber(g, 24, rankText, frame[5] - 10 - 14, rankY, 0, 4);
                }
                g.setColor(ColorUtil.rgb(30, 30, 30));
                g.drawString("\u4f4d", frame[5] - 10, rankY, 4);
                int lastRankY = rankY + 16;
                g.setColor(ColorUtil.rgb(60, 100, 200));
                g.drawString("\u4e0a\u6b21", 138.0F, (float) lastRankY);
                g.setColor(ColorUtil.rgb(64, 64, 64));
                // A lastRank of -1 means there is no previous issue to compare with, and a
                // placeholder is shown instead of a number.
                g.drawString(magazine.lastRank == -1 ? "--" : new StringBuilder(String.valueOf(magazine.lastRank)).append("\u3003").toString(), frame[5] - 10,
                        lastRankY, 4);
                int pointsY = lastRankY + 20;
                g.setColor(ColorUtil.rgb(60, 100, 200));
                g.drawString("\u83b7\u5f97\u70b9\u6570", 114.0F, (float) pointsY);
                g.setColor(ColorUtil.rgb(30, 30, 30));
                g.drawString("\u70b9", frame[5] - 10, pointsY, 4);
                // param holds the points scaled by 100 here; the integer division drops the
                // remainder, so 12345 shows as 123.
                this.gameState.drawNumber(g, 31, String.valueOf(param / 100), frame[5] - 10 - 13, pointsY + 1, 0, 4);
                int lastPointsY = pointsY + 16;
                g.setColor(ColorUtil.rgb(60, 100, 200));
                g.drawString("\u4e0a\u6b21", 138.0F, (float) lastPointsY);
                g.setColor(ColorUtil.rgb(64, 64, 64));
                // lastPoints is a long and uses the same -1 marker as lastRank.
                g.drawString(magazine.lastPoints == -1L ? "--" : new StringBuilder(String.valueOf(magazine.lastPoints)).append("\u3003").toString(), frame[5] - 10,
                        lastPointsY, 4);
                int footY = footerY(frame[6]);
                if (phase == 1 && !answered) {
                    g.setColor(ColorUtil.rgb(0, 0, 0));
                    int[] button = drawButton(g, "\u4e86\u89e3", 120, footY, 2, 10, true);
                    TouchPanel.addButton(g, button[0], button[1], button[2], button[3]);
                }
            } else {
                int startY = frame[4] + 7 + 4 + 4;
                int rank = 0;
                int rowY = startY;
                // Lists at most three voters. Each entry is an Object[] holding a place string and
                // an int[] of {guest type index, points}. Each voter row takes 44 pixels: 16 for
                // the name line plus 28 for the vote line.
                while (rank < magazine.topVoters.size() && rank < 3) {
                    Object[] entry = (Object[]) magazine.topVoters.elementAt(rank);
                    String place = (String) entry[0];
                    int[] vote = (int[]) entry[1];
                    GuestType voter = this.gameState.guestTypes[vote[0]];
                    g.setColor(ColorUtil.rgb(60, 100, 200));
                    g.drawString(format("<0>\u4f4d", rank + 1), (float) left, (float) (rowY + 8 + 1));
                    g.setClip(0.0F, rowY, 240.0F, 28.0F);
                    this.gameState.drawGuest(g, left + 37, rowY + 16 + 12, 22, 0, voter);
                    g.clearClip();
                    g.setColor(ColorUtil.rgb(30, 30, 30));
                    g.drawRichText(fontStyle("10,,+1"), formatText("\u5728<co=3c64c8><0></co>", place), left + 56, rowY);
                    int voteY = rowY + 16;
                    g.setColor(ColorUtil.rgb(30, 30, 30));
                    g.drawRichText(fontStyle("10,,+1"),
                            formatText("<co=3c64c8><0></co>\u6295\u4e86<co=3c64c8><1>P</co>",
                            new StringBuilder(String.valueOf(voter.name)).append("\t").append(vote[1]).toString()), left + 56,
                            voteY);
                    rank++;
                    rowY = voteY + 28;
                }
                int footY = footerY(frame[6]);
                g.setColor(ColorUtil.rgb(60, 100, 200));
                g.drawString("\u9ad8\u5206\u6295\u7968\u8005TOP3", 120.0F, footY, 2);
            }
        } else if (kind == 26) {
            // Nothing is drawn, and no tap area is registered, unless this screen is the active
            // one.
            if (GameState.isActive(this)) {
                int[] frame = drawWindow(g, 202, 154, plan.name, 8, 8, 8, 80, 4);
                int animId = animIds[page];
                int y = frame[4] + 1;
                animations[animId].parts[0].draw(g, 30.0F, y + 2, animations[animId].flags, animFrame);
                // animFrame is advanced inside the draw, so the playback speed follows the redraw
                // rate. The modulo keeps it within the current animation's frame count.
                animFrame = (animFrame + 1) % animations[animId].parts[0].frameCount();
                int groundY = y + 80;
                this.gameState.drawGuest(g, 140, groundY, 2, animTick % this.gameState.characters.sprites[2].frameCount(), guestType);
                int motion;
                // The second guest swaps between motion 21 and motion 13 every 16 ticks.
                if (animTick % 32 < 16) {
                    motion = 21;
                } else {
                    motion = 13;
                }
                this.gameState.drawGuest(g, 100, groundY, motion, animTick % this.gameState.characters.sprites[motion].frameCount(), this.gameState.guestTypes[2]);
                this.gameState.drawEffect(g, 140, groundY - 30, 6, animTick);
                int textY = frame[6] - 34;
                g.setColor(ColorUtil.rgb(60, 100, 200));
                g.drawString(formatText("<0>", guestType.name), 120.0F, textY, 2);
                g.drawString("\u6765\u4e86", 120.0F, textY + 16, 2);
                this.gameState.icons.sprites[8].draw(g, frame[5] - 5, frame[6] + 4, this.gameState.icons.flags);
                TouchPanel.addScreenTap();
            }
        } else {
            if (kind == 28) {
                int[] frame = drawWindow(g, 218, 186, "\u7269\u54c1\u4e00\u89c8", 8, 24, 21, 80, 4);
                int left = frame[7] + 10;
                int headY = headerY(frame[4]);
                drawScrollBar(g, frame, ids.length, 5, 131072);
                g.setColor(ColorUtil.rgb(60, 100, 200));
                g.drawString(facility.title, (float) left, (float) headY);
                g.setColor(ColorUtil.rgb(60, 100, 200));
                g.drawString("\u6240\u6709", frame[5] - 10, headY, 4);
                int listTop = frame[4] + 7;
                int index = firstVisible;
                int rowY = listTop;
                // Shows at most 5 rows starting at firstVisible, matching the 5 passed to
                // drawScrollBar.
                while (index < firstVisible + 5 && index < ids.length) {
                    int itemIndex = ids[index];
                    ItemData item = this.gameState.items[itemIndex];
                    if (cursor == index) {
                        g.setColor(ColorUtil.rgb(200, 200, 255));
                        g.fillRect(left - 1, rowY - 1, frame[5] - 10 - left + 1, 14.0F);
                    }
                    // The row index is ORed into the area id. Indices must stay below 0x20000 so
                    // that the index bits never overlap that flag.
                    TouchPanel.addArea(g, 11, left - 1, rowY - 1, frame[5] - 10 - left + 1, 14, 0x20000 | index, Sound.get(16));
                    g.setColor(ColorUtil.rgb(30, 30, 30));
                    // Items with a count of zero or less are drawn grey but remain touchable.
                    if (this.gameState.itemCounts[item.id] <= 0) {
                        g.setColor(ColorUtil.rgb(128, 128, 128));
                    }
                    g.drawString(item.name, (float) (left + 20), (float) rowY);
                    g.drawString(format("<0>\u4e2a", this.gameState.itemCounts[item.id]), frame[5] - 10, rowY, 4);
                    this.gameState.drawItemIcon(g, left, rowY - 3, item.icon);
                    if (cursor == index) {
                        this.gameState.icons.sprites[1].draw(g, left - 10, rowY + 6, this.gameState.icons.flags);
                    }
                    index++;
                    rowY += 16;
                }
                int lineY = frame[6] - 21 - 16;
                g.setColor(ColorUtil.rgb(206, 187, 153));
                g.drawLine(frame[7] + 2, lineY, frame[5] - 3, lineY);
                int infoY = lineY + 4;
                ItemData selected;
                // When ids is empty, cursor 0 is not below its length, so no description or use
                // count is drawn.
                if (cursor < ids.length) {
                    selected = this.gameState.items[ids[cursor]];
                } else {
                    selected = null;
                }
                if (selected != null) {
                    TextBox.drawText(fontStyle("10,,+1"), g, selected.description, frame[7] + 10, infoY, frame[5] - frame[7] - 20, 32.0F,
                            ColorUtil.rgb(30, 30, 30), 4);
                    g.setColor(ColorUtil.rgb(60, 100, 200));
                    g.drawString("\u4f7f\u7528\u6b21\u6570", frame[5] - 10 - 42, infoY + 16, 4);
                    g.setColor(ColorUtil.rgb(30, 30, 30));
                    g.drawString(format("<0> \u6b21", facility.itemUses[selected.id]), frame[5] - 10, infoY + 16, 4);
                }
                int footY = footerY(frame[6]);
                g.setColor(ColorUtil.rgb(60, 100, 200));
                g.drawString("\u70b9\u51fb\u4f7f\u7528\u7269\u54c1", 120.0F, footY, 2);
                return;
            }
            if (kind == 30) {
                // Scroll mode 7 is used when there is more than one page to flip through, and 4
                // for a single page.
                int scrollMode = ids.length > 1 ? 7 : 4;
                int[] frame = drawWindow(g, 218, 202, "\u6295\u8d44\u8ba1\u5212\u4e66 " + (page + 1) + "/" + ids.length, 8, 8, 21, 80,
                        scrollMode);
                Plan shown = this.gameState.plans[ids[page]];
                int left = frame[7] + 10;
                int y = frame[4] + 7 + 6;
                g.setColor(ColorUtil.rgb(60, 100, 200));
                g.drawString("\u300e " + shown.name + " \u300f", 120.0F, y, 2);
                if (shown.isNew) {
                    this.gameState.icons.draw(g, left - 5, y + 2 - 10, 45);
                    // Runs on every frame a new plan is drawn, so counts[plan id] grows by one per
                    // redraw, not once per view.
                    counts[shown.id]++;
                }
                y += 22;
                g.setColor(ColorUtil.rgb(60, 100, 200));
                g.drawString("\u6982\u8981", (float) left, (float) y);
                int summaryY = y + 16;
                TextBox.drawText(g, shown.summary, left, summaryY, frame[5] - 10 - left, 48.0F, ColorUtil.rgb(30, 30, 30));
                g.setColor(ColorUtil.rgb(30, 30, 30));
                g.drawString(this.gameState.guestTypes[shown.guestIndex].name, frame[5] - 50, summaryY + 48 + 2, 4);
                int guestX = frame[5] - 10 - 20;
                int guestY = summaryY + 48 + 12 + 2;
                if (this.gameState.guestTypes[shown.guestIndex].portrait != -1) {
                    this.gameState.drawPortrait(g, guestX, guestY, 1, 0, this.gameState.guestTypes[shown.guestIndex].portrait);
                } else {
                    this.gameState.drawGuest(g, guestX, guestY, 28, 0, this.gameState.guestTypes[shown.guestIndex]);
                }
                int rowY = frame[6] - 32 - 4;
                if (shown.timing == 0) {
                    g.setColor(ColorUtil.rgb(60, 100, 200));
                    g.drawString("\u65f6\u95f4", (float) left, (float) rowY);
                    String durationText = "";
                    // Worked values: weeks 6 gives 1 month plus 2; weeks 8 gives the month-only
                    // text (2); weeks 3 gives the week-only text. weeks 0 leaves durationText
                    // empty, so an empty string is drawn.
                    int weeks = shown.duration / 86400;
                    if (weeks / 4 > 0 && weeks % 4 > 0) {
                        durationText = formatText("\u7ea6 <0>\u4e2a\u6708 \u548c <1>\u5468",
                                new StringBuilder(String.valueOf(weeks / 4)).append("\t").append(weeks % 4).toString());
                    } else if (weeks / 4 > 0 && weeks % 4 == 0) {
                        durationText = format("\u7ea6 <0>\u4e2a\u6708", weeks / 4);
                    } else if (weeks / 4 == 0 && weeks % 4 > 0) {
                        durationText = format("\u7ea6 <0>\u5468", weeks % 4);
                    }
                    g.setColor(ColorUtil.rgb(30, 30, 30));
                    g.drawString(durationText, frame[5] - 10, rowY, 4);
                } else if (shown.timing == 1) {
                    g.setColor(ColorUtil.rgb(60, 100, 200));
                    g.drawString("\u9884\u8ba1\u65f6\u95f4", (float) left, (float) rowY);
                    g.setColor(ColorUtil.rgb(30, 30, 30));
                    g.drawString(format("\u4ece\u7b2c\u4e8c\u5929\u65e5 AM<0>\u70b9\u5f00\u59cb", 11), frame[5] - 10, rowY, 4);
                }
                rowY += 16;
                // Plans with condition 2 or 4 show an icon instead of a cost row. rowY moves down
                // one pixel to align it.
                if (shown.condition != 2 && shown.condition != 4) {
                    g.setColor(ColorUtil.rgb(60, 100, 200));
                    g.drawString("\u8d39\u7528", (float) left, (float) rowY);
                    g.setColor(ColorUtil.rgb(30, 30, 30));
                    if (this.gameState.status.money[0] < shown.cost) {
                        g.setColor(ColorUtil.rgb(200, 0, 0));
                    }
                    g.drawString(formatMoney("\u5143", (long) shown.cost), frame[5] - 10, rowY, 4);
                } else {
                    rowY++;
                    this.gameState.icons.draw(g, 120.0F, rowY + 2, 73);
                }
                int footY = footerY(frame[6]);
                g.setColor(ColorUtil.rgb(0, 0, 0));
                // The button is greyed when money is short or when the condition is 2 or 4. The
                // touch area below is added in every case.
                if (this.gameState.status.money[0] < shown.cost || shown.condition == 2 || shown.condition == 4) {
                    g.setColor(ColorUtil.rgb(128, 128, 128));
                }
                int[] button = drawButton(g, "\u51b3\u5b9a\u6295\u8d44", 120, footY, 2, 10, true);
                TouchPanel.addButton(g, button[0], button[1], button[2], button[3]);
            } else {
                if (kind == 31) {
                    int[] frame = drawWindow(g, 218, 186, "\u7ef4\u62a4\u8d39\u660e\u7ec6", 8, 24, 21, 80, 4);
                    int left = frame[7] + 10;
                    int headY = headerY(frame[4]);
                    drawScrollBar(g, frame, rows.size(), 7, -1);
                    g.setColor(ColorUtil.rgb(60, 100, 200));
                    g.drawString("\u540d\u79f0", (float) (frame[7] + 10), (float) headY);
                    g.drawString("\u5efa\u7b51", frame[5] - 80, headY, 4);
                    g.drawString("\u7ef4\u62a4\u8d39", frame[5] - 10, headY, 4);
                    int listTop = frame[4] + 7;
                    int row = 0;
                    int rowY = listTop;
                    // Always runs 7 times. Slots past the end of rows draw nothing and leave rowY
                    // unchanged.
                    while (row < 7) {
                        int index = firstVisible + row;
                        int nextY;
                        if (index < rows.size()) {
                            // Each row is {facility type index, count, cost}.
                            int[] cost = (int[]) rows.elementAt(index);
                            g.setColor(ColorUtil.rgb(30, 30, 30));
                            g.drawString(fontStyle("10,,+1"), this.gameState.facilityTypes[cost[0]].title, left, rowY);
                            g.setColor(ColorUtil.rgb(30, 30, 30));
                            g.drawString(fontStyle("10,,+1"), String.valueOf(cost[1]), frame[5] - 86, rowY, 4);
                            g.setColor(ColorUtil.rgb(30, 30, 30));
                            g.drawString(fontStyle("10,,+1"), formatMoney("\u5143", (long) cost[2]), frame[5] - 10, rowY, 4);
                            nextY = rowY + 16;
                        } else {
                            nextY = rowY;
                        }
                        row++;
                        rowY = nextY;
                    }
                    int footY = footerY(frame[6]);
                    g.setColor(ColorUtil.rgb(60, 100, 200));
                    g.drawString("\u5408\u8ba1", (float) (frame[7] + 10), (float) footY);
                    g.setColor(ColorUtil.rgb(0, 0, 0));
                    // param holds the building total for this page, and totalCost holds the
                    // matching money total.
                    g.drawString(String.valueOf(param), frame[5] - 86, footY, 4);
                    g.drawString(formatMoney("\u5143", (long) totalCost), frame[5] - 10, footY, 4);
                    return;
                }
                if (kind != 32 && kind != 33) {
                    if (kind == 34) {
                        if (GameState.isActive(this)) {
                            this.gameState.drawDialog(g, 200, 170, 0,
                                    new StringBuilder(String.valueOf(magazine.name)).append(localizeText("\u8868\u5f70\u5927\u4f1a"))
                                    .toString());
                            this.gameState.drawPanel(g, 26, 54, 212, 199);
                            int animId = animIds[0];
                            // The background switches to frame 1 only while phase 1 is running
                            // with a positive timer.
                            animations[animId].draw(g, 29.0F, 58.0F, 0, phase == 1 && phaseTimer > 0 ? 1 : 0);
                            if (phase == 0) {
                                // rise stays 0 for the first 20 ticks of phase 0, then grows by
                                // one per tick. The same value drives the rising frame (clamped to
                                // 0..3) and the podium offset below.
                                int rise = GameState.max(phaseTimer - 20, 0);
                                animations[animId].draw(g, 120.0F, 117.0F, 3, GameState.clamp(rise, 0, 3));
                                g.setClip(0.0F, 0.0F, 240.0F, 117.0F);
                                // Equals max(63 - rise, 0). The podium starts at 117 + 63 = 180,
                                // inside the hidden area of the clip set above. It climbs one
                                // pixel per tick once phaseTimer passes 20 and settles at 117 when
                                // rise reaches 63, at phaseTimer 83. The phase 0 prompt waits
                                // until phaseTimer 90, after it has landed.
                                int podiumY = GameState.max(60 - (rise - 3) * 1, 0);
                                animations[animId].draw(g, 120.0F, podiumY + 117, 2, 0);
                                this.gameState.drawMagazineMark(g, magazine, 120, podiumY + 109, phaseTimer);
                                g.clearClip();
                            } else {
                                animations[animId].draw(g, 120.0F, 117.0F, 2, 0);
                                this.gameState.drawMagazineMark(g, magazine, 120, 109, phaseTimer);
                            }
                            int baseFrame = 0;
                            int clapFrame;
                            if (phase == 1) {
                                baseFrame = 1;
                                // In phase 1 the clap frame is 2 for timer values 1..8 of every
                                // 20-tick cycle and 1 otherwise. Phase 0 always uses 0. All of
                                // these are offsets into part 6, starting at frame 8.
                                if (1 <= phaseTimer % 20 && phaseTimer % 20 < 9) {
                                    clapFrame = 2;
                                } else {
                                    clapFrame = baseFrame;
                                }
                            } else {
                                clapFrame = baseFrame;
                            }
                            animations[animId].draw(g, 38.0F, 117.0F, 6, clapFrame + 8);
                            animations[animId].draw(g, 53.0F, 117.0F, 6, clapFrame + 8);
                            int waveFrame;
                            if (phase == 1) {
                                // Alternates between 1 and 2 every two ticks in phase 1; 0 in
                                // phase 0.
                                waveFrame = phaseTimer / 2 % 2 + 1;
                            } else {
                                waveFrame = 0;
                            }
                            animations[animId].draw(g, 68.0F, 117.0F, 6, waveFrame + 5);
                            animations[animId].draw(g, 163.0F, 118.0F, 6, waveFrame + 11);
                            int blinkFrame;
                            if (phase == 1) {
                                int blink;
                                // In phase 1 the blink frame is 2 during the last 15 ticks of each
                                // 120-tick cycle (remainder 105..119) and 1 the rest of the time.
                                if (phaseTimer % 120 > 104) {
                                    blink = 1;
                                } else {
                                    blink = 0;
                                }
                                blink++;
                                blinkFrame = blink;
                            } else {
                                blinkFrame = 0;
                            }
                            animations[animId].draw(g, 172.0F, 119.0F, 6, blinkFrame + 2);
                            if (phase == 0) {
                                animations[animId].draw(g, 97.0F, 119.0F, 4, 0);
                                animations[animId].draw(g, 142.0F, 119.0F, 6, 0);
                            } else {
                                animations[animId].draw(g, 97.0F, 119.0F, 5, phaseTimer % animations[animId].parts[5].frameCount());
                                animations[animId].draw(g, 142.0F, 119.0F, 6, 1);
                            }
                            if (particles != null) {
                                g.setClip(29.0F, 58.0F, 180.0F, 81.0F);
                                for (int i = 0; i < particles.size(); i++) {
                                    int[] particle = (int[]) particles.elementAt(i);
                                    // Only particles strictly inside 26..212 horizontally and
                                    // 3..84 vertically are drawn. Their y is relative to the stage
                                    // top, hence the +58 offset, and the clip keeps them inside
                                    // the 180x81 stage.
                                    if (26 < particle[0] && particle[0] < 212 && 3 < particle[1] && particle[1] < 84) {
                                        animations[animId].draw(g, particle[0], particle[1] + 58, 1, particle[2]);
                                    }
                                }
                                g.clearClip();
                            }
                            // flash over the stage for the first frames of the ceremony
                            if (phase == 1 && phaseTimer < 3) {
                                // The flash fades over three ticks (200, 164, then 64 grey) and is
                                // drawn after the stage but before the text. The blend mode is set
                                // back straight afterwards, so nothing drawn later is blended.
                                g.setBlendMode(1, 255, 255);
                                if (phaseTimer == 0) {
                                    g.setColor(ColorUtil.rgb(200, 200, 200));
                                }
                                if (phaseTimer == 1) {
                                    g.setColor(ColorUtil.rgb(164, 164, 164));
                                }
                                if (phaseTimer == 2) {
                                    g.setColor(ColorUtil.rgb(64, 64, 64));
                                }
                                g.fillRect(29.0F, 58.0F, 180.0F, 81.0F);
                                g.setBlendMode(0, 255, 0);
                            }
                            int revealHeight = phaseTimer * 3;
                            // The text is revealed 3 pixels per tick and the clip stops growing at
                            // 49. For example, phaseTimer 10 shows 30 pixels, and from phaseTimer
                            // 17 (51, capped to 49) the whole 44-pixel text box is visible. That
                            // is the same tick at which the phase 1 prompt icon below starts to
                            // show.
                            g.setClip(28.0F, 148.0F, 182.0F, revealHeight >= 49 ? 49 : revealHeight);
                            TextBox.drawText(g, (String) rows.elementAt(page), 28.0F, 148.0F, 182.0F, 44.0F,
                                    ColorUtil.rgb(37, 35, 54), 4);
                            g.clearClip();
                            if (phase == 0 && phaseTimer >= 90) {
                                this.gameState.icons.sprites[8].draw(g, 203.0F, 203.0F, this.gameState.icons.flags);
                            }
                            if (phase == 1 && phaseTimer >= 17) {
                                this.gameState.icons.sprites[8].draw(g, 203.0F, 203.0F, this.gameState.icons.flags);
                            }
                            TouchPanel.addScreenTap();
                        }
                    } else {
                        if (kind == 31) {
                            int[] frame = drawWindow(g, 218, 186, "\u7ef4\u62a4\u8d39\u660e\u7ec6", 8, 24, 21, 80, 4);
                            int left = frame[7] + 10;
                            int headY = headerY(frame[4]);
                            drawScrollBar(g, frame, rows.size(), 7, -1);
                            g.setColor(ColorUtil.rgb(60, 100, 200));
                            g.drawString("\u540d\u79f0", (float) (frame[7] + 10), (float) headY);
                            g.drawString("\u5efa\u7b51\u6570", frame[5] - 80, headY, 4);
                            g.drawString("\u7ef4\u62a4\u8d39", frame[5] - 10, headY, 4);
                            int listTop = frame[4] + 7;
                            int row = 0;
                            int rowY = listTop;
                            while (row < 7) {
                                int index = firstVisible + row;
                                int nextY;
                                if (index < rows.size()) {
                                    int[] cost = (int[]) rows.elementAt(index);
                                    g.setColor(ColorUtil.rgb(30, 30, 30));
                                    g.drawString(fontStyle("10,,+1"), this.gameState.facilityTypes[cost[0]].title, left, rowY);
                                    g.setColor(ColorUtil.rgb(30, 30, 30));
                                    g.drawString(fontStyle("10,,+1"), String.valueOf(cost[1]), frame[5] - 86, rowY, 4);
                                    g.setColor(ColorUtil.rgb(30, 30, 30));
                                    g.drawString(fontStyle("10,,+1"), formatMoney("\u5143", (long) cost[2]), frame[5] - 10, rowY, 4);
                                    nextY = rowY + 16;
                                } else {
                                    nextY = rowY;
                                }
                                row++;
                                rowY = nextY;
                            }
                            int footY = footerY(frame[6]);
                            g.setColor(ColorUtil.rgb(60, 100, 200));
                            g.drawString("\u5408\u8ba1", (float) (frame[7] + 10), (float) footY);
                            g.setColor(ColorUtil.rgb(0, 0, 0));
                            g.drawString(String.valueOf(param), frame[5] - 86, footY, 4);
                            g.drawString(formatMoney("\u5143", (long) totalCost), frame[5] - 10, footY, 4);
                            return;
                        }
                        if (kind == 36) {
                            int[] frame = drawWindow(g, 218, 186, "\u8bbe\u65bd\u4e00\u89c8", 8, 24, 21, 80, 4);
                            int left = frame[7] + 10;
                            int headY = headerY(frame[4]);
                            drawScrollBar(g, frame, ids.length, 7, 131072);
                            g.setColor(ColorUtil.rgb(60, 100, 200));
                            g.drawString("\u540d\u79f0", (float) (frame[7] + 10), (float) headY);
                            g.drawString("\u5efa\u7b51", frame[5] - 90, headY, 4);
                            g.drawString("\u4e0a\u6708\u6536\u76ca", frame[5] - 10, headY, 4);
                            int listTop = frame[4] + 7;
                            int row = 0;
                            int rowY = listTop;
                            while (row < 7) {
                                int index = firstVisible + row;
                                int nextY;
                                if (index < ids.length) {
                                    FacilityType type;
                                    // An id of -1 marks the summary row, which has no type and is
                                    // drawn with the highlight colour.
                                    if (ids[index] != -1) {
                                        type = this.gameState.facilityTypes[ids[index]];
                                    } else {
                                        type = null;
                                    }
                                    if (cursor == index) {
                                        g.setColor(ColorUtil.rgb(200, 200, 255));
                                        g.fillRect(left - 1, rowY - 1, frame[5] - 10 - left + 1, 14.0F);
                                    }
                                    TouchPanel.addArea(g, 11, left - 1, rowY - 1, frame[5] - 10 - left + 1, 14, 0x20000 | index);
                                    String title = "\u5168\u90e8";
                                    if (type != null) {
                                        title = type.title;
                                    }
                                    if (type != null) {
                                        g.setColor(ColorUtil.rgb(30, 30, 30));
                                    } else {
                                        g.setColor(ColorUtil.rgb(60, 100, 200));
                                    }
                                    g.drawString(fontStyle("10,,+1"), title, left, rowY);
                                    int built = 0;
                                    int buildingCount;
                                    int income;
                                    if (type == null) {
                                        // the "all" row sums every listed type plus the two annex types
                                        int incomeSum = 0;
                                        for (int i = 0; i < ids.length; i++) {
                                            int typeId = ids[i];
                                            if (typeId != -1) {
                                                built += this.gameState.town.facilitiesByType[typeId].size();
                                                incomeSum += this.gameState.facilityTypes[typeId].income;
                                            }
                                        }
                                        // Types 101 and 102 never appear in ids themselves. The
                                        // summary row adds their buildings and income on top of
                                        // the listed types.
                                        buildingCount = built + (this.gameState.town.facilitiesByType[102].size() + this.gameState.town.facilitiesByType[101].size());
                                        income = this.gameState.facilityTypes[102].income + this.gameState.facilityTypes[101].income + incomeSum;
                                    } else {
                                        buildingCount = this.gameState.town.facilitiesByType[type.id].size();
                                        int typeIncome = type.income;
                                        // Type 63 also counts the buildings and income of type
                                        // 101, and type 64 does the same for type 102. The footer
                                        // total applies the same pairing.
                                        if (type.id == 63) {
                                            buildingCount += this.gameState.town.facilitiesByType[101].size();
                                            typeIncome += this.gameState.facilityTypes[101].income;
                                        }
                                        if (type.id == 64) {
                                            buildingCount += this.gameState.town.facilitiesByType[102].size();
                                            income = typeIncome + this.gameState.facilityTypes[102].income;
                                        } else {
                                            income = typeIncome;
                                        }
                                    }
                                    g.setColor(ColorUtil.rgb(30, 30, 30));
                                    g.drawString(fontStyle("10,,+1"), format("<0>\u4e2a", buildingCount), frame[5] - 90, rowY, 4);
                                    // Negative income is drawn in red, both in rows and in the
                                    // footer.
                                    if (income < 0) {
                                        g.setColor(ColorUtil.rgb(200, 0, 0));
                                    } else {
                                        g.setColor(ColorUtil.rgb(30, 30, 30));
                                    }
                                    g.drawString(fontStyle("10,,+1"), formatMoney("\u5143", (long) income), frame[5] - 10, rowY, 4);
                                    if (cursor == index) {
                                        this.gameState.icons.sprites[1].draw(g, left - 10, rowY + 6, this.gameState.icons.flags);
                                    }
                                    nextY = rowY + 16;
                                } else {
                                    nextY = rowY;
                                }
                                row++;
                                rowY = nextY;
                            }
                            int footY = footerY(frame[6]);
                            g.setColor(ColorUtil.rgb(60, 100, 200));
                            g.drawString("\u5408\u8ba1", (float) left, (float) footY);
                            int total = 0;
                            // The footer total leaves out any income equal to -1, for listed types
                            // and for the paired types 101 and 102 alike.
                            for (int i = 0; i < ids.length; i++) {
                                if (ids[i] != -1) {
                                    FacilityType type = this.gameState.facilityTypes[ids[i]];
                                    if (type.income != -1) {
                                        total += type.income;
                                    }
                                    if (type.id == 63 && this.gameState.facilityTypes[101].income != -1) {
                                        total += this.gameState.facilityTypes[101].income;
                                    }
                                    if (type.id == 64 && this.gameState.facilityTypes[102].income != -1) {
                                        total += this.gameState.facilityTypes[102].income;
                                    }
                                }
                            }
                            g.setColor(ColorUtil.rgb(30, 30, 30));
                            // One slot in ids is the summary row, so the kind count is length
                            // minus one, floored at 0 for an empty list.
                            g.drawString(format("<0>\u79cd\u7c7b", GameState.max(ids.length - 1, 0)), left + 65, footY, 4);
                            if (total < 0) {
                                g.setColor(ColorUtil.rgb(200, 0, 0));
                            } else {
                                g.setColor(ColorUtil.rgb(30, 30, 30));
                            }
                            g.drawString(formatMoney("\u5143", (long) total), frame[5] - 10, footY, 4);
                            return;
                        }
                        if (kind == 37) {
                            String title = facility != null ? facility.title : localizeText("\u5168\u90e8\u8bbe\u65bd");
                            int[] frame = drawWindow(g, 218, 186,
                                    new StringBuilder(String.valueOf(title)).append(localizeText("\u4e00\u89c8 ")).append(page + 1)
                                    .append("/").append(2).toString(), 8, 24, 21, 80, 7);
                            int left = frame[7] + 10;
                            int headY = headerY(frame[4]);
                            drawScrollBar(g, frame, rows.size(), 7, 131072);
                            g.setColor(ColorUtil.rgb(60, 100, 200));
                            if (page == 0) {
                                g.drawString("\u540d\u79f0", (float) (frame[7] + 10), (float) headY);
                                g.drawString("\u4eba\u6c14", frame[5] - 100 + 3, headY, 4);
                                g.drawString("\u666f\u8272", frame[5] - 65 + 2, headY, 4);
                                g.drawString("\u8d39\u7528", frame[5] - 10, headY, 4);
                            } else {
                                g.drawString("\u540d\u79f0", (float) (frame[7] + 10), (float) headY);
                                g.drawString("\u5e74\u5ea6\u4f7f\u7528", frame[5] - 90, headY, 4);
                                g.drawString("\u4e0a\u6708\u6536\u76ca", frame[5] - 10, headY, 4);
                            }
                            int listTop = frame[4] + 7;
                            int row = 0;
                            int rowY = listTop;
                            while (row < 7) {
                                int index = firstVisible + row;
                                int nextY;
                                if (index < rows.size()) {
                                    Facility item = (Facility) rows.elementAt(index);
                                    String name = item.name;
                                    if (cursor == index) {
                                        g.setColor(ColorUtil.rgb(200, 200, 255));
                                        g.fillRect(left - 1, rowY - 1, frame[5] - 10 - left + 1, 14.0F);
                                    }
                                    TouchPanel.addArea(g, 11, left - 1, rowY - 1, frame[5] - 10 - left + 1, 14, 0x20000 | index);
                                    g.setColor(ColorUtil.rgb(30, 30, 30));
                                    g.drawString(fontStyle("10,,+1"), name, left, rowY);
                                    if (page == 0) {
                                        g.setColor(ColorUtil.rgb(30, 30, 30));
                                        g.drawString(fontStyle("10,,+1"), String.valueOf(item.popularity()), frame[5] - 100, rowY, 4);
                                        // A scenery value of 0 is shown as a placeholder instead
                                        // of a number. The same rule applies in the scenery
                                        // ranking list.
                                        if (item.scenery == 0) {
                                            g.drawString(fontStyle("10,,+1"), "--", frame[5] - 65, rowY, 4);
                                        } else {
                                            this.gameState.drawNumber(g, 74, String.valueOf(item.scenery), frame[5] - 65, rowY, 0, 4);
                                        }
                                        g.setColor(ColorUtil.rgb(30, 30, 30));
                                        g.drawString(fontStyle("10,,+1"), formatMoney("\u5143", (long) item.price()), frame[5] - 10, rowY, 4);
                                    } else {
                                        g.setColor(ColorUtil.rgb(30, 30, 30));
                                        g.drawString(fontStyle("10,,+1"), format("<0>\u4eba", item.yearlyUsers()), frame[5] - 90, rowY, 4);
                                        if (item.lastRevenue < 0) {
                                            g.setColor(ColorUtil.rgb(200, 0, 0));
                                        }
                                        g.drawString(fontStyle("10,,+1"), formatMoney("\u5143", (long) item.lastRevenue), frame[5] - 10, rowY, 4);
                                    }
                                    // The cursor arrow is drawn only while this screen is active,
                                    // unlike the row highlight above.
                                    if (cursor == index && GameState.isActive(this)) {
                                        this.gameState.icons.sprites[1].draw(g, left - 10, rowY + 6, this.gameState.icons.flags);
                                    }
                                    nextY = rowY + 16;
                                } else {
                                    nextY = rowY;
                                }
                                row++;
                                rowY = nextY;
                            }
                            int footY = footerY(frame[6]);
                            g.setColor(ColorUtil.rgb(60, 100, 200));
                            // With a facility set, the footer shows the tap hint and returns.
                            // Otherwise it shows the selected row's type and its (x, y) position.
                            if (facility != null) {
                                g.drawString("\u70b9\u51fb\u79fb\u52a8\u5230\u8be5\u8bbe\u65bd", 120.0F, footY, 2);
                                return;
                            }
                            // Precondition: when no facility is set, rows must be non-empty and
                            // cursor must index a valid row, because elementAt has no fallback
                            // here.
                            Facility selected = (Facility) rows.elementAt(cursor);
                            g.drawString(selected.type().title, (float) left, (float) footY);
                            g.setColor(ColorUtil.rgb(30, 30, 30));
                            g.drawString(formatText("\u4f4f\u6240(<0>,<1>)",
                                    new StringBuilder(String.valueOf(selected.x)).append("\t").append(selected.y).toString()),
                                    frame[5] - 10, footY, 4);
                            return;
                        }
                        if (kind == 38) {
                            int[] frame = drawWindow(g, 218, 186, "\u4f4f\u5ba2\u4e00\u89c8", 8, 24, 21, 80, 4);
                            int left = frame[7] + 10;
                            int headY = headerY(frame[4]);
                            drawScrollBar(g, frame, ids.length, 7, 131072);
                            g.setColor(ColorUtil.rgb(60, 100, 200));
                            g.drawString("\u540d\u79f0", (float) (frame[7] + 10 + 30), (float) headY);
                            this.gameState.icons.draw(g, frame[5] - 50 - 24, headY - 1, 68);
                            g.drawString("\u4eba\u6570", frame[5] - 10, headY, 4);
                            int listTop = frame[4] + 7;
                            int row = 0;
                            int rowY = listTop;
                            while (row < 7) {
                                int index = firstVisible + row;
                                int nextY;
                                if (index < ids.length) {
                                    GuestType type = this.gameState.guestTypes[ids[index]];
                                    if (cursor == index) {
                                        g.setColor(ColorUtil.rgb(200, 200, 255));
                                        g.fillRect(left - 1, rowY - 1, frame[5] - 10 - left + 1, 14.0F);
                                    }
                                    TouchPanel.addArea(g, 11, left - 1, rowY - 1, frame[5] - 10 - left + 1, 14, 0x20000 | index);
                                    this.gameState.drawGuestIcon(g, left + 8, rowY + 12, 28, type, 0);
                                    g.setColor(ColorUtil.rgb(30, 30, 30));
                                    g.drawString(type.name, (float) (left + 30), (float) rowY);
                                    g.setColor(ColorUtil.rgb(30, 30, 30));
                                    // counts runs parallel to ids here, indexed by list position,
                                    // so it needs at least ids.length entries. The footer total
                                    // relies on the same layout.
                                    g.drawString(format("<0>\u4eba", counts[index]), frame[5] - 10, rowY, 4);
                                    this.gameState.drawNumber(g, 29, String.valueOf(type.level), frame[5] - 50, rowY, 0, 4);
                                    if (cursor == index) {
                                        this.gameState.icons.sprites[1].draw(g, left - 10, rowY + 6, this.gameState.icons.flags);
                                    }
                                    nextY = rowY + 16;
                                } else {
                                    nextY = rowY;
                                }
                                row++;
                                rowY = nextY;
                            }
                            int footY = footerY(frame[6]);
                            g.setColor(ColorUtil.rgb(60, 100, 200));
                            g.drawString("\u5408\u8ba1", (float) left, (float) footY);
                            int total = 0;
                            for (int i = 0; i < ids.length; i++) {
                                total += counts[i];
                            }
                            g.setColor(ColorUtil.rgb(30, 30, 30));
                            g.drawString(format("<0>\u79cd\u7c7b", ids.length), left + 65, footY, 4);
                            g.drawString(format("<0>\u4eba", total), frame[5] - 10, footY, 4);
                            return;
                        }
                        if (kind == 39) {
                            int[] frame = drawWindow(g, 218, 186, formatText("<0>\u4e00\u89c8", guestType.name), 8, 24, 21, 80, 4);
                            int left = frame[7] + 10;
                            int headY = headerY(frame[4]);
                            drawScrollBar(g, frame, ids.length, 7, 131072);
                            g.setColor(ColorUtil.rgb(60, 100, 200));
                            g.drawString("\u623f\u95f4", (float) (frame[7] + 10), (float) headY);
                            g.drawString("\u6ede\u7559", frame[5] - 75, headY, 4);
                            g.drawString("\u6240\u6301\u91d1", frame[5] - 10, headY, 4);
                            int listTop = frame[4] + 7;
                            int row = 0;
                            int rowY = listTop;
                            while (row < 7) {
                                int index = firstVisible + row;
                                int nextY;
                                if (index < ids.length) {
                                    // ids holds indices into gameState.guests, not guest type ids.
                                    Guest visitor = (Guest) this.gameState.guests.elementAt(ids[index]);
                                    if (cursor == index) {
                                        g.setColor(ColorUtil.rgb(200, 200, 255));
                                        g.fillRect(left - 1, rowY - 1, frame[5] - 10 - left + 1, 14.0F);
                                    }
                                    TouchPanel.addArea(g, 11, left - 1, rowY - 1, frame[5] - 10 - left + 1, 14, 0x20000 | index);
                                    g.setColor(ColorUtil.rgb(30, 30, 30));
                                    // A guest without a room gets an empty name cell; the rest of
                                    // the row is still drawn.
                                    if (visitor.room != null) {
                                        g.drawString(visitor.room.name, (float) left, (float) rowY);
                                    }
                                    g.setColor(ColorUtil.rgb(30, 30, 30));
                                    g.drawString(format("\u7b2c<0>\u5929", visitor.day), frame[5] - 75, rowY, 4);
                                    g.drawString(formatMoney("\u5143", (long) visitor.money), frame[5] - 10, rowY, 4);
                                    if (cursor == index) {
                                        this.gameState.icons.sprites[1].draw(g, left - 10, rowY + 6, this.gameState.icons.flags);
                                    }
                                    nextY = rowY + 16;
                                } else {
                                    nextY = rowY;
                                }
                                row++;
                                rowY = nextY;
                            }
                            int footY = footerY(frame[6]);
                            g.setColor(ColorUtil.rgb(60, 100, 200));
                            g.drawString("\u70b9\u51fb\u8ffd\u8e2a\u8be5\u4eba", 120.0F, footY, 2);
                            return;
                        }
                        if (kind == 40) {
                            int[] frame = drawWindow(g, 218, 186, "\u666f\u8272\u6392\u884c\u699c", 8, 24, 21, 80, 4);
                            int left = frame[7] + 10;
                            int headY = headerY(frame[4]);
                            drawScrollBar(g, frame, ids.length, 7, 131072);
                            g.setColor(ColorUtil.rgb(60, 100, 200));
                            g.drawString("\u8bbe\u65bd\u666f\u8272TOP10", 120.0F, headY, 2);
                            int listTop = frame[4] + 7;
                            int row = 0;
                            int rowY = listTop;
                            while (row < 7) {
                                int index = firstVisible + row;
                                int nextY;
                                if (index < ids.length) {
                                    // ids holds indices into town.facilities, already in ranking
                                    // order; the place number shown is the list position plus one.
                                    Facility item = (Facility) this.gameState.town.facilities.elementAt(ids[index]);
                                    String name = item.name;
                                    // Facilities without a custom name are labelled with their
                                    // type title followed by the name.
                                    String label = !item.hasCustomName
                                            ? new StringBuilder(String.valueOf(item.type().title)).append(" ").append(name)
                                            .toString() : name;
                                    if (cursor == index) {
                                        g.setColor(ColorUtil.rgb(200, 200, 255));
                                        g.fillRect(left - 1, rowY - 1, frame[5] - 10 - left + 1, 14.0F);
                                    }
                                    TouchPanel.addArea(g, 11, left - 1, rowY - 1, frame[5] - 10 - left + 1, 14, 0x20000 | index);
                                    g.setColor(ColorUtil.rgb(60, 100, 200));
                                    g.drawString(format("<0>\u4f4d", index + 1), (float) left, (float) rowY);
                                    g.setColor(ColorUtil.rgb(30, 30, 30));
                                    g.drawString(label, (float) (left + 24), (float) rowY);
                                    if (item.scenery == 0) {
                                        g.drawString("--", frame[5] - 10, rowY, 4);
                                    } else {
                                        this.gameState.drawNumber(g, 74, String.valueOf(item.scenery), frame[5] - 10, rowY, 0, 4);
                                    }
                                    if (cursor == index) {
                                        this.gameState.icons.sprites[1].draw(g, left - 10, rowY + 6, this.gameState.icons.flags);
                                    }
                                    nextY = rowY + 16;
                                } else {
                                    nextY = rowY;
                                }
                                row++;
                                rowY = nextY;
                            }
                            int footY = footerY(frame[6]);
                            g.setColor(ColorUtil.rgb(60, 100, 200));
                            g.drawString("\u70b9\u51fb\u79fb\u52a8\u5230\u8be5\u8bbe\u65bd", 120.0F, footY, 2);
                            return;
                        }
                        if (kind == 42) {
                            int scrollMode = ids.length > 1 ? 7 : 4;
                            int[] frame = drawWindow(g, 218, 154,
                                    new StringBuilder(String.valueOf(localizeText("\u76f8\u6027\u8f9e\u5178 "))).append(" ")
                                    .append(page + 1).append("/").append(ids.length).toString(), 8, 24, 21, 80, scrollMode);
                            int headY = headerY(frame[4]);
                            Combo combo = this.gameState.combos[ids[page]];
                            String title = combo.baseName();
                            for (int i = 0; i < combo.partners.length; i++) {
                                title = new StringBuilder(String.valueOf(title)).append(localizeText(" \u548c "))
                                        .append(this.gameState.facilityTypes[combo.partners[i]].title).toString();
                            }
                            g.setColor(ColorUtil.rgb(30, 30, 30));
                            g.drawString(title, 120.0F, headY, 2);
                            if (combo.isNew) {
                                this.gameState.icons.draw(g, frame[7] + 10, frame[4] + 5, 45);
                            }
                            int cellTop = frame[4] + 7;
                            // One cell for the base plus one per partner. For example, two
                            // partners give three equal columns.
                            int cellCount = combo.partners.length + 1;
                            for (int cell = 0; cell < cellCount; cell++) {
                                int[] bounds = this.gameState.columnBounds(frame[7] + 10, frame[5] - 10, 10, cell, cellCount);
                                int typeId = -1;
                                // param picks which of combo.baseIds fills the first cell. A param
                                // of -1 leaves that cell as the placeholder text. Cells 1 and up
                                // always show combo.partners in order.
                                if (param != -1) {
                                    typeId = combo.baseIds[param];
                                }
                                if (cell > 0) {
                                    typeId = combo.partners[cell - 1];
                                }
                                g.setClip(bounds[0], cellTop, bounds[1] - bounds[0], 60.0F);
                                if (typeId == -1) {
                                    g.setColor(ColorUtil.rgb(60, 100, 200));
                                    int cellLeft = bounds[0];
                                    g.drawString("\u6216", (bounds[1] - bounds[0]) / 2 + cellLeft, cellTop + 60 - 29, 2);
                                } else {
                                    GameState state = this.gameState;
                                    FacilityType type = this.gameState.facilityTypes[typeId];
                                    int cellLeft = bounds[0];
                                    state.drawFacility(g, type, (bounds[1] - bounds[0]) / 2 + cellLeft - 30, cellTop + 60 - 29);
                                }
                                g.clearClip();
                            }
                            int bonusY = frame[6] - 20;
                            String bonus = "<co=3c64c8>" + combo.bonusName() + "</co> " + combo.bonusText;
                            g.setColor(ColorUtil.rgb(30, 30, 30));
                            g.drawRichText(bonus, 120.0F, bonusY, 2);
                            int footY = footerY(frame[6]);
                            // buildable starts at 1 if any base type has buildState 1. It stays 1
                            // only while every partner also has buildState 1, and the partner loop
                            // stops at the first one that does not.
                            int buildable = 0;
                            for (int i = 0; i < combo.baseIds.length; i++) {
                                if (this.gameState.facilityTypes[combo.baseIds[i]].buildState == 1) {
                                    buildable = 1;
                                }
                            }
                            for (int i = 0; i < combo.partners.length && buildable != 0; i++) {
                                if (this.gameState.facilityTypes[combo.partners[i]].buildState == 1) {
                                    buildable = 1;
                                } else {
                                    buildable = 0;
                                }
                            }
                            if (buildable == 0) {
                                g.setColor(ColorUtil.rgb(200, 0, 0));
                                g.drawString("\u8fd8\u4e0d\u80fd\u5efa\u9020", 120.0F, footY, 2);
                            } else {
                                // Only once the combo is buildable does the footer report how many
                                // exist, with a separate text for zero.
                                int existing = this.gameState.town.comboCounts[ids[page]];
                                g.setColor(ColorUtil.rgb(60, 100, 200));
                                if (existing <= 0) {
                                    g.drawString("\u65c5\u9986\u5185\u4e0d\u5b58\u5728", 120.0F, footY, 2);
                                } else {
                                    g.drawString(format("\u65c5\u9986\u5185\u6709 <0>\u4e2a\u5b58\u5728", existing), 120.0F, footY, 2);
                                }
                            }
                            // Runs on every redraw, so counts[combo id] grows per frame while the
                            // page is shown.
                            counts[combo.id]++;
                            return;
                        }
                        drawDefault(g);
                    }
                } else {
                    int scrollMode = ids.length > 1 ? 7 : 4;
                    int[] frame = drawWindow(g, 218, 176, "\u65c5\u6e38\u6307\u5357 " + (page + 1) + "/" + ids.length, 8, 24, 21, 80,
                            scrollMode);
                    Magazine shown = this.gameState.magazines[ids[page]];
                    int left = frame[7] + 10;
                    int headY = headerY(frame[4]);
                    g.setColor(ColorUtil.rgb(60, 100, 200));
                    g.drawString(shown.name, 120.0F, headY, 2);
                    int y = frame[4] + 7 + 10;
                    this.gameState.covers.drawFrame(g, left + 5, y - 2, 0, shown.cover);
                    if (shown.ranked) {
                        this.gameState.drawMagazineMark(g, shown, left + 5 + 10, y - 2 + 46, animTick);
                    }
                    if (shown.isNew) {
                        this.gameState.icons.draw(g, left + 5, y - 2, 45);
                    }
                    g.setColor(ColorUtil.rgb(60, 100, 200));
                    g.drawString("\u53d1\u884c", 110.0F, (float) y);
                    g.drawString("\u520a\u767b", 110.0F, (float) (y + 17));
                    g.drawString("\u6392\u540d", 110.0F, (float) (y + 34));
                    g.setColor(ColorUtil.rgb(30, 30, 30));
                    // Circulation is shown as stored in compact-unit mode, and multiplied by 10
                    // otherwise.
                    if (isCompactUnit()) {
                        g.drawString(format("<0>\u4e07\u90e8", shown.circulation), frame[5] - 15, y, 4);
                    } else {
                        g.drawString(format("<0>\u4e07\u90e8", shown.circulation * 10), frame[5] - 15, y, 4);
                    }
                    g.drawString(format("<0>\u5e97\u94fa", shown.stores), frame[5] - 15, y + 17, 4);
                    String rankText = format("<0> \u4f4d ", shown.rank);
                    // A rank of -1 replaces the number with the not-ranked text, drawn grey.
                    if (shown.rank == -1) {
                        rankText = "\u672a\u520a\u767b";
                        g.setColor(ColorUtil.rgb(128, 128, 128));
                    }
                    g.drawString(rankText, frame[5] - 15, y + 34, 4);
                    TextBox.drawText(fontStyle("10,,+1"), g, shown.description, frame[7] + 10, y + 50, frame[5] - 10 - (frame[7] + 10),
                            48.0F, ColorUtil.rgb(30, 30, 30), 6);
                    int footY = footerY(frame[6]);
                    // Kind 33 adds the apply button. Kind 32 only shows a status line, and only
                    // while an application is pending.
                    if (kind == 33) {
                        g.setColor(ColorUtil.rgb(0, 0, 0));
                        int[] button = drawButton(g, "\u7533\u8bf7", 120, footY, 2, 10, true);
                        TouchPanel.addButton(g, button[0], button[1], button[2], button[3]);
                    } else {
                        g.setColor(ColorUtil.rgb(60, 100, 200));
                        if (shown.applying) {
                            g.drawString("\u76ee\u524d\u7533\u8bf7\u4e2d", 120.0F, footY, 2);
                        }
                    }
                    // Here counts is indexed by page, not by magazine id, and grows on every
                    // redraw.
                    counts[page]++;
                }
            }
        }
    }

    /**
     * Builds a plain message window (kind 0). args, when given, fills the tokens in text. The
     * filled text is split on tabs into lines, and the message box also receives the whole filled
     * text. resultIndex starts at -1 and answered starts false.
     */
    public static MenuScreen createMessage(String text, String args) {
        String message;
        if (args != null) {
            message = StringUtils.replaceTokens(text, args);
        } else {
            message = text;
        }
        MenuScreen screen = new MenuScreen();
        screen.messageArgs = args;
        screen.kind = 0;
        screen.touchX = 0;
        screen.touchY = 0;
        screen.cursor = 0;
        screen.subState = 0;
        screen.resultIndex = -1;
        screen.lines = StringUtils.split(message, "\t", true);
        screen.lineIndex = 0;
        // The box is sized, reset and styled before the text is set, so the text is laid out with
        // these settings.
        screen.messageBox = new TextBox((byte) 0);
        screen.messageBox.setSize(172.0F, 60.0F);
        screen.messageBox.reset();
        screen.messageBox.setColor(ColorUtil.rgb(37, 35, 54));
        screen.messageBox.setLineSpacing(4);
        screen.messageBox.setText(message);
        return screen;
    }

    /**
     * Appends {id, 1} as a new entry. A repeated id becomes a second entry rather than raising a
     * count. A null queue is treated as empty. Every call copies the whole array, so n calls cost
     * O(n²) copies.
     */
    private void addEntry(int id) {
        if (queuedEntries == null) {
            queuedEntries = new int[0][];
        }
        int[][] grown = new int[queuedEntries.length + 1][];
        if (queuedEntries.length > 0) {
            System.arraycopy(queuedEntries, 0, grown, 0, queuedEntries.length);
        }
        grown[grown.length - 1] = new int[]{id, 1};
        queuedEntries = grown;
    }

    /**
     * Wraps at both ends: with count 5, moving back from 0 gives 4, and moving forward from 4
     * gives 0. Only one step per call, and the first key takes precedence. cursor must already lie
     * in 0..count-1 for the modulo to stay non-negative. With count 0 or less, nothing changes and
     * no scrolling happens.
     */
    private void moveCursor(int count, int visible) {
        if (count > 0) {
            if (input.isPressed(131072)) {
                cursor = (cursor - 1 + count) % count;
            } else if (input.isPressed(524288)) {
                cursor = (cursor + 1) % count;
            }
            // Keeps the moved cursor inside the visible window of rows.
            scrollToCursor(count, visible);
        }
    }
}
