/*
 * Shows a list of save slots and moves save data to or from a server in pieces of at most 51200
 * bytes, using a background thread. load builds the rows and a timestamp. update moves the
 * selection, asks for confirmation through confirm, and once the answer comes back starts a worker
 * Thread that runs run. run either uploads the pieces built by buildChunks or downloads a file
 * into received. The worker sets finished and then clears worker; update polls those two fields
 * each frame and then stores the result, shows a message or offers a retry. draw renders the list
 * in mode 0, and in modes 1 and 2 a percentage worked out from chunks and chunkTotal.
 */
package game.menu;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import app.battle.EffectLayer;
import game.GameState;
import ralrarex.android.data.DataException;
import ralrarex.android.data.FileCache;
import ralrarex.android.data.HttpFetcher;
import ralrarex.android.data.RecordBuffer;
import ralrarex.android.gesture.GestureConfig;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.Localizer;
import ralrarex.android.io.PackedRecord;
import ralrarex.android.io.StringUtils;
import ralrarex.android.ui.ColorUtil;
import ralrarex.android.ui.InterruptedSignal;
import ralrarex.android.ui.MessageBox;
import ralrarex.android.ui.TextMetrics;
import ralrarex.util.ServerUrls;
import ralrarex.android.ui.TextStyle;

public final class SaveTransferForm extends GameForm implements Runnable {
    /**
     * Download buffer, sized by run from the length the server reports. Each downloaded range is
     * copied in at its own offset, and update parses the buffer in mode 2 once finished is true.
     */
    private byte[] received;
    /**
     * Queue of pending pieces, shared by the worker, draw and update. Upload entries are
     * Object[]{bytes, file name, index string} and download entries are int[]{offset, length}. The
     * head is removed only after its transfer succeeds, so a retry resumes at the first unfinished
     * piece. Null means the next run builds the queue from scratch.
     */
    private Vector chunks;
    /**
     * Row index captured when a transfer is confirmed. buildChunks reads the slot from this row
     * rather than from selected, which the player can still change.
     */
    private int pending;
    /**
     * Non-null while the background thread runs; run sets it to null as its last step. It is
     * volatile because the worker thread writes it while update reads it on the UI side.
     */
    private volatile Thread worker;
    /**
     * Outcome of the last run: true only when every piece was transferred.
     */
    private volatile boolean finished;
    /**
     * Highlighted row, an index into entries; it is also read and written through option key
     * 131072.
     */
    private int selected;
    /**
     * Number of pieces when the queue was built; it is the denominator of the progress percentage.
     */
    private int chunkTotal;
    private int mode;
    /**
     * Null unless the form was built with a cause. When it is non-null, load adds an extra row
     * whose action shows this text.
     */
    private String errorReport;
    /**
     * Rows of String[]. An empty save slot has [slot, label]; a filled one has [slot, label, size,
     * title, date, money]; negative slots have [slot, label, size]. Only rows longer than two
     * elements can be chosen.
     */
    private Vector entries;
    /**
     * Local time when the form loaded, in the form YYYY.MM.DD_hh.mm.ss. Every upload request
     * carries it, so all pieces of one transfer share the same stamp.
     */
    private String stamp;
    /**
     * Frame counter, advanced by update, that drives the animated dots in draw.
     */
    private int tick;
    /**
     * One row per mode 0 to 2, each holding two indexes into GameState.labelTexts that enterMode
     * passes to setTitles.
     */
    private static final int[][] modeSlots;

    static {
        modeSlots = new int[][]{
            {0, 2},
            {0, 0},
            {0, 0},
        };
    }

    public SaveTransferForm() {
        super(3);
    }

    /**
     * Builds errorReport as an optional "file,code" line taken from HttpFetcher, followed by the
     * cause text. For example, an error URL ending in "/data/save.bin" is reduced to "save" by
     * cutting at the last slash and the last dot.
     */
    public SaveTransferForm(Throwable cause) {
        super(3);
        // Starts as an empty string so that the appends below do not put the text "null" at the
        // front of the report.
        this.errorReport = cause == null ? null : "";
        if(cause != null) {
            if(HttpFetcher.errorUrl != null) {
                String fileName = HttpFetcher.errorUrl;
                int slash = fileName.lastIndexOf(47);
                if(slash != -1) {
                    fileName = fileName.substring(slash + 1);
                }

                int dot = fileName.lastIndexOf(46);
                if(dot != -1) {
                    fileName = fileName.substring(0, dot);
                }

                StringBuilder report = new StringBuilder();
                this.errorReport = report.append(this.errorReport).append(fileName).append(",").append(HttpFetcher.errorCode).append("\n").toString();
            }

            // Throwable's string form begins with the full class name. Cutting at the simple name
            // drops the package, so "java.io.IOException: x" becomes "IOException: x".
            String message = "" + cause;
            String className = cause.getClass().getName();
            int dot = className.lastIndexOf(46);
            if(dot != -1) {
                className = className.substring(dot + 1);
            }

            int start = message.indexOf(className);
            if(start != -1) {
                message = message.substring(start);
            }

            // DataException and InterruptedSignal causes get ",-1" appended, in the same form as
            // the "file,code" line.
            if((cause instanceof DataException)) {
                StringBuilder text = new StringBuilder();
                message = text.append(message).append(",").append(-1).toString();
            }

            if((cause instanceof InterruptedSignal)) {
                StringBuilder text = new StringBuilder();
                message = text.append(message).append(",").append(-1).toString();
            }

            StringBuilder report = new StringBuilder();
            this.errorReport = report.append(this.errorReport).append(message).toString();
        }
    }

    /**
     * Packs the save data chosen in row pending into an info piece followed by save pieces, and
     * fills chunks and chunkTotal for run to upload.
     */
    private void buildChunks() {
        int slot = Integer.parseInt(((String[])this.entries.elementAt(this.pending))[0]);
        String header = "dev=" + GameState.deviceName + "\nver102\nerr=" + gameState.graphicsCache.strings[10] + "\n";
        String info;
        // Slot codes: -1 means every record, -2 means "all", 10 to 19 are auto saves and 0 to 9
        // are normal saves. For example, slot 11 yields "auto2".
        if(slot == -1) {
            info = header + "system";
        } else if(slot == -2) {
            info = header + "all";
        } else if(slot / 10 == 1) {
            info = header + "auto" + (slot % 10 + 1);
        } else {
            info = header + "save" + (slot % 10 + 1);
        }

        RecordBuffer buffer = new RecordBuffer();

        // "save0" header followed by format version 2
        DataStreams.writeByte(buffer, (byte) 115);
        DataStreams.writeByte(buffer, (byte) 97);
        DataStreams.writeByte(buffer, (byte) 118);
        DataStreams.writeByte(buffer, (byte) 101);
        DataStreams.writeByte(buffer, (byte) 48);
        DataStreams.writeByte(buffer, (byte) 2);

        if(slot >= 0) {
            // Auto slots map to cache record 3 plus the index, and normal slots to record 1 plus
            // the index. For example, slot 11 reads record 4 and slot 0 reads record 1, matching
            // the record numbers the receive path in update uses.
            int record = (slot / 10 == 1 ? 3 : 1) + slot % 10;
            try {
                byte[] data = FileCache.read(0, record);
                // Writes the slot byte before the length-prefixed data so the receiver can tell a
                // single record (kind of zero or more) from the bulk kinds.
                DataStreams.writeByte(buffer, (byte) slot);
                DataStreams.writeBytes(buffer, data, true);
            } catch(Exception e) {
                // If the read fails, the note goes into the info text and the code falls through
                // to the bulk branch below, which writes -1 as the kind.
                info = info + "\nfailed-read[" + e.toString() + "]";
                // fall back to sending every record
                slot = -1;
            }
        }

        if(slot == -1) {
            DataStreams.writeByte(buffer, (byte) slot);
            FileCache cache = FileCache.forSlot(0);
            int count = cache.nextIndex();
            // Writes every cache entry from 0 up to nextIndex, in order. The receiver rewrites
            // them by the same position.
            for(int i = 0; i < count; i++) {
                DataStreams.writeBytes(buffer, cache.readEntry(i), true);
            }
        }

        if(slot == -2) {
            DataStreams.writeByte(buffer, (byte) slot);
            // Kind -2 carries two empty blocks, which the receive path reads and discards.
            DataStreams.writeBytes(buffer, null, true);
            DataStreams.writeBytes(buffer, null, true);
        }

        // The info text always goes first, as file "info" with index 0, so the server gets the
        // description before any save data.
        this.chunks = new Vector();
        this.chunks.add(new Object[]{info.getBytes(), "info", "0"});
        int index = 0;
        int offset = 0;
        // For example, a 120000-byte buffer gives save pieces 0, 1 and 2 of 51200, 51200 and 17600
        // bytes, so chunkTotal becomes 4 with the info piece. Offset then steps past the end,
        // which stops the loop.
        while(offset < buffer.size()) {
            int length = buffer.size() - offset;
            if(length > 51200) {
                length = 51200;
            }

            this.chunks.add(new Object[]{buffer.slice(offset, length), "save", String.valueOf(index)});
            offset += 51200;
            ++index;
        }

        this.chunkTotal = this.chunks.size();
    }

    /**
     * Appends one row for the given slot, using summary fields cached in graphicsCache for save
     * slots and cache sizes for the bulk rows.
     */
    private void addEntry(int slot, String label) {
        if (slot >= 0) {
            int auto;
            if(slot / 10 == 1) {
                auto = 1;
            } else {
                auto = 0;
            }

            int index = slot % 10;
            // Title, money and date sit at parallel cache indexes: titles at 2 or 6, money at 4 or
            // 8 and dates at 6 or 8 for normal or auto slots, plus the slot index. The receive
            // path in update writes these same indexes.
            String title = gameState.graphicsCache.strings[(auto != 0 ? 6 : 2) + index];
            String money = gameState.graphicsCache.strings[(auto != 0 ? 8 : 4) + index];
            int date = gameState.graphicsCache.ints[(auto != 0 ? 8 : 6) + index];
            // A date of -1 marks an empty slot. It gets a two-element row, which draw greys out
            // and update will not act on.
            if (date == -1) {
                this.entries.addElement(new String[]{String.valueOf(slot), label});
                return;
            }

            int size;
            try {
                FileCache cache = FileCache.forSlot(0);
                // Size of the slot's cache record (1 or 3 plus the index). It falls back to 0 if
                // the cache cannot be read.
                size = cache.sizeOf((auto != 0 ? 3 : 1) + index);
            } catch(Exception ex) {
                size = 0;
            }

            this.entries.addElement(new String[]{String.valueOf(slot), label, String.valueOf(size), title, String.valueOf(date), money});
        } else if(slot == -1) {
            // The "every record" row shows the sum of all record sizes; a failed read leaves
            // whatever total was reached.
            int total = 0;
            try {
                FileCache cache = FileCache.forSlot(0);
                int count = cache.nextIndex();
                int i = 0;
                while(i < count) {
                    total += cache.sizeOf(i);
                    ++i;
                }
            } catch(Exception ex) {
            }

            this.entries.addElement(new String[]{String.valueOf(slot), label, String.valueOf(total)});
        } else if(slot == -2) {
            this.entries.addElement(new String[]{String.valueOf(slot), label, String.valueOf(0)});
        } else {
            // Any other code, such as the error row -3, gets size -1 so draw shows no size.
            this.entries.addElement(new String[]{String.valueOf(slot), label, String.valueOf(-1)});
        }
    }

    /**
     * Changes mode and updates the titles. A mode outside 0 to 2 would fail the modeSlots lookup.
     */
    private void enterMode(int newMode) {
        this.mode = newMode;
        int[] slots = modeSlots[this.mode];
        if(slots != null) {
            this.setTitles(GameState.labelTexts[slots[0]], GameState.labelTexts[slots[1]]);
        }
    }

    /**
     * Asks the player a question. update reads a choice of 0 as yes and 1 as no through
     * resourceLoader.
     */
    private void confirm(String message, String options) {
        if(gameState.sprites != null) {
            // When sprites are loaded, the question goes through the form's own selector.
            this.selectResource(message, options);
        } else {
            // a tab in the options means a yes/no dialog
            int type = options.indexOf(9) != -1 ? 3 : 0;
            MessageBox box = new MessageBox(type, "消息");
            box.setText(message);
            int result = box.show();
            // Without sprites, a blocking box is shown. A yes/no answer is stored in a new
            // MenuScreen, with result 4 becoming choice 0 and anything else becoming choice 1. A
            // plain message sets no resourceLoader, so update sees no answer.
            if(type == 3) {
                this.resourceLoader = new MenuScreen(1);
                if(result == 4) {
                    this.resourceLoader.choice = 0;
                } else {
                    this.resourceLoader.choice = 1;
                }
            }
        }
    }

    @Override
    public final int getOption(int what, int arg) {
        // The low 16 bits are masked off, so ids such as the 0x20000 | i that draw attaches to
        // each row all resolve to the selection key 131072.
        int masked = ~0xffff & what;
        int value;
        switch(masked) {
            case 131072: {
                value = this.selected;
                break;
            }
            default: {
                value = super.getOption(masked, arg);
            }
        }

        return value;
    }

    @Override
    public final void draw(ColorUtil g) {
        // Centres a 240 by 240 drawing area on the theme. The finally block resets the origin even
        // if drawing throws.
        g.setOrigin((this.theme.getWidth() - 240) / 2 + 0, (this.theme.getHeight() - 240) / 2 + 0);
        try {
            if(GameState.isActive(this)) {
                // Panel height is 48 plus 35 for each save row and 19 for each other row. For
                // example, four save rows and one bulk row give 48 + 140 + 19 = 207.
                int height = 48;
                for(int i = 0; i < this.entries.size(); ++i) {
                    if(Integer.parseInt(((String[])this.entries.elementAt(i))[0]) >= 0) {
                        height = height + 35;
                    } else {
                        height = height + 19;
                    }
                }

                int[] panel;
                try {
                    panel = this.drawPanel(g, 220, height, "发送存档", 6, 6, 21, 80, 4);
                } catch(Exception e) {
                    // fallback layout when the panel cannot be drawn
                    panel = new int[8];
                    panel[0] = 120 - height / 2 + 15;
                    panel[3] = 10;
                    panel[1] = panel[3] + 220;
                    panel[2] = panel[0] + height - 15;
                    panel[7] = panel[3] + 6;
                    panel[5] = panel[1] - 6;
                    panel[4] = panel[0] + 6;
                    panel[6] = panel[2] - 21;
                }

                int textX = panel[7] + 10;
                int y = panel[4] + 6;
                if(this.mode == 0) {
                    for(int i = 0; i < this.entries.size(); ++i) {
                        String[] entry = (String[])this.entries.elementAt(i);
                        boolean hasData = entry.length > 2;
                        int slot = Integer.parseInt(entry[0]);
                        String label = entry[1];
                        int rowX = panel[7] + 10;
                        int rowWidth = panel[5] - panel[7] - 20;
                        int extra;
                        // Save rows span two text lines, so their highlight and touch region are
                        // 16 pixels taller than a bulk row's.
                        if(slot >= 0) {
                            extra = 0 + 16;
                        } else {
                            extra = 0;
                        }

                        if(this.selected == i) {
                            g.setRgb(200, 200, 255);
                            g.fillRect(rowX - 6, y - 2, rowWidth + 12, extra + 16);
                        }

                        extra += 10;
                        // Registers the row as a touch target tagged 0x20000 | i. getOption and
                        // setOption map that tag to the selection.
                        EffectLayer.spawnEffect(g, 3, rowX - 6, y - 2, rowWidth + 12, 16, 0x20000 | i, new GestureConfig().withRegion(0, 0, 10, extra));
                        if(hasData) {
                            g.setRgb(30, 30, 30);
                        } else {
                            g.setRgb(128, 128, 128);
                        }

                        if(slot >= 0) {
                            // An empty save slot has only its label, so the label is moved down 10
                            // pixels to sit in the middle of the two-line row.
                            g.drawText(label, ((float)(textX + 20)), ((float)((hasData ? 0 : 10) + y)));
                        } else {
                            g.drawText(label, ((float)textX), ((float)y));
                        }

                        if(hasData && Integer.parseInt(entry[2]) != -1) {
                            // Shows the size in kilobytes, rounded up: 1500 bytes gives (1500 +
                            // 1023) / 1024 = 2, shown as "2k". A size of -1 shows nothing.
                            g.drawText(String.valueOf((Integer.parseInt(entry[2]) + 1023) / 1024) + "k", panel[5] - 10, y, 4);
                        }

                        if(slot >= 0) {
                            int left = rowX + 20 + 60;
                            int right = panel[5] - 10 - 24;
                            g.drawText(hasData ? entry[3] : "", left + (right - left) / 2, y, 2);
                        }

                        int cursorY = y - 2;
                        if(slot >= 0) {
                            cursorY += 8;
                        }

                        if(slot >= 0) {
                            y += 16;
                            try {
                                // Icon frame slot / 10 is 0 for normal slots and 1 for auto slots.
                                // Any failure, such as missing sprites, is ignored so the row
                                // still draws.
                                gameState.sprites.draw(g, textX - 1, y - 8, 89, slot / 10);
                            } catch(Exception e) {
                            }

                            if(hasData) {
                                // packed as year * 10000 + month * 100 + week
                                int date = Integer.parseInt(entry[4]);
                                // For example, 20307 splits into 2, 3 and 7, and is displayed as
                                // 3, 4 and 8 because each part is shown plus one.
                                int year = date / 10000;
                                int month = date % 10000 / 100;
                                int week = date % 100;
                                g.setColor(ColorUtil.rgb(30, 30, 30));
                                g.drawText(TextStyle.parse("10,,+2"), this.formatLocalized("<0>年<1>月<2>周", StringUtils.padLeft(String.valueOf(year + 1), ' ') + "\t" + StringUtils.padLeft(String.valueOf(month + 1), 2, ' ') + "\t" + String.valueOf(week + 1)), textX + 24 + 66 - 72, y);
                                g.drawText(this.formatMoney("元", Long.parseLong(entry[5])), panel[5] - 10, y, 4);
                            }
                        }

                        // The cursor is drawn and advanced only on the selected row while the form
                        // is interactive. Exceptions are swallowed for the same reason as the
                        // icon.
                        if(this.selected == i && this.isInteractive()) {
                            try {
                                gameState.sprites.cursors[1].draw(g, rowX - 8, cursorY + 9, gameState.sprites.frame);
                            } catch(Exception e) {
                            }

                            try {
                                gameState.sprites.cursors[1].advance();
                            } catch(Exception e) {
                            }
                        }

                        // A divider is drawn between rows but not after the last one, and each
                        // divider adds 3 pixels of spacing.
                        if(i < this.entries.size() - 1) {
                            g.setColor(ColorUtil.rgb(206, 187, 153));
                            g.drawLine(panel[7] + 2, y + 15, panel[5] - 3, y + 15);
                            y += 3;
                        }

                        y += 16;
                    }

                    int hintY = panel[6] + 4;
                    g.setRgb(60, 100, 200);
                    g.drawText("请选择发送内容", 120.0F, hintY, 2);
                    return;
                }

                if(this.mode == 1) {
                    int textY = panel[4] + (panel[6] - panel[4] - 28) / 2;
                    TextMetrics font = g.getFont();
                    g.setRgb(30, 30, 30);
                    String title = Localizer.localizeText("传送数据中");
                    String dots = "";
                    // Adds one dot for each of the steps 4, 8 and 12 that is below tick % 16. For
                    // example, 9 gives two dots, so the dots cycle from none to three.
                    for(int step = 4; step < this.tick % 16; step += 4) {
                        dots = dots + ".";
                    }

                    // Share of pieces already removed from the queue. For example, with 4 pieces
                    // and 1 left the result is 75. It is 0 before any queue exists.
                    int percent = this.chunkTotal != 0 ? (this.chunkTotal - (this.chunks == null ? 0 : this.chunks.size())) * 100 / this.chunkTotal : 0;
                    g.drawText(title + dots, 105.0F - font.measure(title) / 2.0F, ((float)textY));
                    g.drawText(percent + "%", font.measure(title) / 2.0F + 105.0F + 19.0F, ((float)textY));
                    textY += 16;
                    g.drawText("请不要关闭电源。", 120.0F, textY, 2);
                    return;
                }

                if(this.mode == 2) {
                    int textY = panel[4] + (panel[6] - panel[4] - 28) / 2;
                    TextMetrics font = g.getFont();
                    g.setRgb(30, 30, 30);
                    String dots = "";
                    for(int step = 4; step < this.tick % 16; step += 4) {
                        dots = dots + ".";
                    }

                    // Same progress formula as the upload screen, here counting downloaded ranges.
                    int percent = this.chunkTotal != 0 ? (this.chunkTotal - (this.chunks == null ? 0 : this.chunks.size())) * 100 / this.chunkTotal : 0;
                    g.drawText("接受数据中" + dots, ((float)(105 - font.stringWidth("接受数据中") / 2)), ((float)textY));
                    g.drawText(percent + "%", ((float)(font.stringWidth("接受数据中") / 2 + 105 + 19)), ((float)textY));
                    textY += 16;
                    g.drawText("请不要关闭电源。", 120.0F, textY, 2);
                }
            }
        }
        finally {
            g.setOrigin(0, 0);
        }
    }

    @Override
    public final void setOption(int property, int value) {
        // Uses the same masking as getOption, so writing any 0x20000-tagged id sets the selected
        // row.
        int masked = ~0xffff & property;
        switch(masked) {
            case 131072: {
                this.selected = value;
                break;
            }
            default: {
                super.setOption(masked, value);
            }
        }
    }

    /**
     * Rows are built in a fixed order: auto 1, save 1, auto 2, save 2, then "send all", plus the
     * error row only when errorReport exists.
     */
    @Override
    public final boolean load() {
        super.load();
        this.enterMode(0);
        this.entries = new Vector();
        this.addEntry(10, this.formatLocalized("自动存档<0>", "1"));
        this.addEntry(0, this.formatLocalized("保存存档<0>", "1"));
        this.addEntry(11, this.formatLocalized("自动存档<0>", "2"));
        this.addEntry(1, this.formatLocalized("保存存档<0>", "2"));
        this.addEntry(-1, "发送所有数据");
        if(this.errorReport != null) {
            this.addEntry(-3, "显示错误内容");
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        String year = "" + calendar.get(1);
        // Calendar.MONTH is zero-based, hence the plus one. Each field is zero-padded to two
        // digits; for example, 7 becomes "07".
        String month = "" + (calendar.get(2) + 1);
        if(month.length() == 1) {
            month = "0" + month;
        }

        String day = "" + calendar.get(5);
        if(day.length() == 1) {
            day = "0" + day;
        }

        String hour = "" + calendar.get(11);
        if(hour.length() == 1) {
            hour = "0" + hour;
        }

        String minute = "" + calendar.get(12);
        if(minute.length() == 1) {
            minute = "0" + minute;
        }

        String second = "" + calendar.get(13);
        if(second.length() == 1) {
            second = "0" + second;
        }

        this.stamp = year + "." + month + "." + day + "_" + hour + "." + minute + "." + second;
        return true;
    }

    @Override
    public final boolean update() {
        // Handles an answer left by confirm. Clearing resourceLoader afterwards ensures each
        // answer is acted on only once.
        if(this.resourceLoader != null) {
            if(this.mode == 0 && this.resourceLoader.choice == 0) {
                int slot = Integer.parseInt(((String[])this.entries.elementAt(this.selected))[0]);
                // A new transfer clears chunks so that run rebuilds the queue for the chosen row.
                this.pending = this.selected;
                this.chunks = null;
                this.chunkTotal = 0;
                if(slot == -4) {
                    this.enterMode(2);
                } else {
                    this.enterMode(1);
                }

                this.worker = new Thread(this);
                this.worker.start();
            } else if(this.mode == 1 || this.mode == 2) {
                // On a retry the existing queue is kept, so only the pieces still in it are
                // transferred. Declining discards the queue and returns to the list.
                if(this.resourceLoader.choice == 0) {
                    this.worker = new Thread(this);
                    this.worker.start();
                } else {
                    if(this.chunks != null) {
                        this.chunks.removeAllElements();
                    }

                    this.chunks = null;
                    this.enterMode(0);
                }
            }

            this.resourceLoader = null;
        }

        // The modulo keeps the counter from going negative on overflow.
        this.tick = (this.tick + 1) % Integer.MAX_VALUE;
        if(this.mode == 0) {
            if(input.isRepeated(131072)) {
                // Selection wraps around. For example, with 6 rows, moving up from row 0 gives (0
                // - 1 + 6) % 6 = 5.
                this.selected = ((this.selected - 1) + this.entries.size()) % this.entries.size();
            } else if(input.isRepeated(524288)) {
                this.selected = (this.selected + 1) % this.entries.size();
            } else if(input.isPressed(1048576)) {
                String[] entry = (String[])this.entries.elementAt(this.selected);
                // Only rows with data respond. The error row (-3) skips the confirmation and shows
                // errorReport.
                if(entry.length > 2) {
                    int slot = Integer.parseInt(entry[0]);
                    if(slot != -3) {
                        if(slot == -4) {
                            this.confirm("接收存档数据", "是\t否");
                            return true;
                        }

                        if(slot == -1) {
                            this.confirm("发送所有数据", "是\t否");
                        } else if(slot == -2) {
                            this.confirm("传送整个数据", "是\t否");
                        } else {
                            int number = slot % 10 + 1;
                            if(slot / 10 == 1) {
                                this.confirm(this.formatLocalized("发送自动存档<0> ", String.valueOf(number)), "是\t否");
                            } else {
                                this.confirm(this.formatLocalized("发送存档<0> ", String.valueOf(number)), "是\t否");
                            }
                        }

                        return true;
                    }

                    input.showText(this.errorReport);
                }
            } else if(GameState.isKeyPressed(2)) {
                return this.finish();
            }
        } else if(this.mode == 1) {
            // While the worker is alive the progress screen simply keeps drawing. The result is
            // checked only after run clears worker.
            if(this.worker != null) {
                return true;
            }

            if(this.finished) {
                // Clears the stored error text that buildChunks sends in its header, then saves
                // the game. A failed save is ignored.
                gameState.graphicsCache.strings[10] = "";
                try {
                    gameState.saveGame();
                } catch(Exception e) {
                }

                MessageBox box = new MessageBox(0, "完成");
                box.setText("传送完毕。\n感谢您的使用。\n今后还请多多关照星河乐园。");
                box.show();
                return this.finish();
            }

            // On failure, offers a retry. The answer is handled at the top of a later update.
            this.confirm("发生错误\n是否重试？", "是\t否");
            return true;
        } else if(this.mode == 2) {
            if(this.worker != null) {
                return true;
            }

            if(this.finished) {
                try {
                    // data starting with "save" is a packed archive, anything else a single record
                    if(7 <= this.received.length && this.received[0] == 115 && this.received[1] == 97
                            && this.received[2] == 118 && this.received[3] == 101) {
                        ByteArrayInputStream stream = new ByteArrayInputStream(this.received);
                        stream.skip(4L);
                        DataStreams.readByte(stream);
                        byte version = DataStreams.readByte(stream);
                        byte kind = DataStreams.readByte(stream);
                        // A single record (kind of zero or more) is written and its summary copied
                        // into the first normal slot's cache fields. The date is packed from three
                        // ints; for example, 2, 3 and 7 give 20307.
                        if(kind >= 0) {
                            byte[] data = DataStreams.readBytes(stream);
                            FileCache.write(data);
                            try {
                                PackedRecord record = new PackedRecord(GameState.defaultUnits, GameState.statusFlags, GameState.maxValues, GameState.emptyMessages, GameState.bufferSizes);
                                record.parseFrom(data);
                                gameState.graphicsCache.ints[6] = record.ints[0] * 100 * 100 + record.ints[1] * 100 + record.ints[2];
                                gameState.graphicsCache.strings[4] = String.valueOf(record.longs[0]);
                                gameState.graphicsCache.strings[2] = record.strings[0];
                                gameState.saveGame();
                            } catch(Exception e) {
                            }
                        }

                        if(kind == -1) {
                            // A bulk archive is accepted only at format version 2, the version
                            // buildChunks writes.
                            if(version != 2) {
                                MessageBox box = new MessageBox(2, "错误");
                                box.setText("数据不能交换");
                                box.show();
                                this.enterMode(0);
                                return true;
                            }

                            FileCache cache = FileCache.forSlot(0);
                            int count = cache.nextIndex();
                            // Records are rewritten by position. Records 1 and 2 refresh normal
                            // slots 1 and 2, and records 3 and 4 refresh auto slots 1 and 2,
                            // matching the numbering in buildChunks. Record 0 is stored but not
                            // summarised.
                            for(int i = 0; i < count; ++i) {
                                byte[] data = DataStreams.readBytes(stream);
                                cache.writeEntry(i, data);
                                if(i != 0) {
                                    try {
                                        PackedRecord record = new PackedRecord(GameState.defaultUnits, GameState.statusFlags, GameState.maxValues, GameState.emptyMessages, GameState.bufferSizes);
                                        record.parseFrom(data);
                                        int auto = i == 3 || i == 4 ? 1 : 0;
                                        int index = i == 3 || i == 1 ? 0 : 1;
                                        gameState.graphicsCache.ints[(auto != 0 ? 8 : 6) + index] = record.ints[0] * 100 * 100 + record.ints[1] * 100 + record.ints[2];
                                        gameState.graphicsCache.strings[(auto != 0 ? 8 : 4) + index] = String.valueOf(record.longs[0]);
                                        gameState.graphicsCache.strings[(auto != 0 ? 6 : 2) + index] = record.strings[0];
                                    } catch(Exception e) {
                                    }
                                }
                            }

                            try {
                                gameState.saveGame();
                            } catch(Exception e) {
                            }
                        }

                        if(kind == -2) {
                            // The two blocks of a kind -2 archive are consumed and discarded.
                            DataStreams.readBytes(stream);
                            DataStreams.readBytes(stream);
                        }

                        stream.close();
                    } else {
                        // A non-archive reply is treated as one raw record. An empty one means the
                        // server had no file.
                        if(this.received.length == 0) {
                            MessageBox box = new MessageBox(0, "失败");
                            box.setText("找不到文件。");
                            box.show();
                            this.enterMode(0);
                            return true;
                        }

                        FileCache.write(this.received);
                        PackedRecord record = new PackedRecord(GameState.defaultUnits, GameState.statusFlags, GameState.maxValues, GameState.emptyMessages, GameState.bufferSizes);
                        record.parseFrom(this.received);
                        gameState.graphicsCache.ints[6] = record.ints[0] * 100 * 100 + record.ints[1] * 100 + record.ints[2];
                        gameState.graphicsCache.strings[4] = String.valueOf(record.longs[0]);
                        gameState.graphicsCache.strings[2] = record.strings[0];
                        gameState.saveGame();
                    }
                } catch(Exception e) {
                    MessageBox box = new MessageBox(2, "错误");
                    box.setText("数据不能交换");
                    box.show();
                    this.enterMode(0);
                    return true;
                }

                MessageBox box = new MessageBox(0, "完成");
                box.setText("接收完成。");
                box.show();
                return this.finish();
            }

            this.confirm("发生错误\n是否重试？", "是\t否");
            return true;
        }

        return true;
    }

    /**
     * Always returns true.
     */
    public final boolean isBlocking() {
        return true;
    }

    /**
     * Worker body: it waits 100 ms, then transfers pieces until the queue is empty or a call
     * throws.
     */
    @Override
    public final void run() {
        try {
            Thread.sleep(100L);
        } catch(InterruptedException e) {
        }

        try {
            if(this.mode == 1) {
                // Each upload request names the piece's file, index and the shared stamp.
                String url = ServerUrls.saveScoreUrl + "&ver=" + 102;
                if(this.chunks == null) {
                    this.buildChunks();
                }

                while(this.chunks.size() > 0) {
                    Object[] chunk = (Object[])this.chunks.elementAt(0);
                    HttpFetcher.fetch(url + "&file=" + chunk[1] + "&index=" + chunk[2] + "&date=(" + this.stamp + ")", ((byte[])chunk[0]), true);
                    // A piece leaves the queue only after its fetch returns. If the fetch throws,
                    // the piece stays at the head for the next retry.
                    chunk[0] = null;
                    this.chunks.removeElementAt(0);
                }
            } else if(this.mode == 2) {
                String url = ServerUrls.saveScoreUrl + "&ver=" + 102 + "&load=save.bin";
                if(this.chunks == null) {
                    // The first download call asks only for the size. A negative size or an "NG"
                    // reply aborts the run.
                    byte[] reply = HttpFetcher.fetch(url + "&size=1", null, false);
                    // a reply starting with "NG" signals a server error
                    if(1 < reply.length && reply[0] == 78 && reply[1] == 71) {
                        throw new IOException();
                    }

                    int size = Integer.parseInt(new String(reply).trim());
                    if(size < 0) {
                        throw new IOException();
                    }

                    this.chunks = new Vector();
                    // Splits the size into ranges of at most 51200 bytes. For example, 120000
                    // gives (0, 51200), (51200, 51200) and (102400, 17600).
                    for(int offset = 0; offset < size; offset += 51200) {
                        int length = offset + 51200 > size ? size - offset : 51200;
                        this.chunks.add(new int[]{offset, length});
                    }

                    this.chunkTotal = this.chunks.size();
                    this.received = new byte[size];
                }

                while(this.chunks.size() > 0) {
                    int[] range = (int[])this.chunks.elementAt(0);
                    byte[] reply = HttpFetcher.fetch(url + "&pos=" + range[0] + "&len=" + range[1], null, false);
                    if(1 < reply.length && reply[0] == 78 && reply[1] == 71) {
                        throw new IOException();
                    }

                    // A reply of another length than the requested range, or one that would run
                    // past the buffer, is rejected as an error.
                    if(reply.length != range[1] || range[0] + reply.length > this.received.length) {
                        throw new IOException();
                    }

                    System.arraycopy(reply, 0, this.received, range[0], reply.length);
                    this.chunks.removeElementAt(0);
                }
            }

            this.finished = true;
        } catch(Throwable e) {
            this.finished = false;
        }

        // Cleared after finished is written, so once update sees worker as null, finished already
        // holds this run's result.
        this.worker = null;
    }

    // This form's names for setTitles, isInteractive and finish.



    @Override
    public final String toString() {
        // Gives "SpForm:" followed by the mode; for example, "SpForm:1" during an upload.
        return "SpForm:" + this.mode;
    }
}
