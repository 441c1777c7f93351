package game.menu;

import data.Crop;
import data.ItemData;
import data.Notice;
import data.RoomData;
import data.Stage;
import data.UnitData;
import board.Tile;
import board.Tile2;
import board.Unit;
import game2.NameInputDialog;
import game.GameState;
import ralrarex.android.io.BitOps;
import ralrarex.android.io.PackedRecord;
import ralrarex.android.io.StringUtils;
import ralrarex.android.ui.Links;
import ralrarex.android.ui.MessageWindow;
import ralrarex.util.ServerUrls;

import java.util.Vector;

public final class MenuScreen extends GameForm {
    @Override
    public final boolean update() {
        GameLoop loop = GameLoop.getInstance();
        this.closing = false;

        // hoverCount holds off input. While it stays above 0 after the decrement, the frame only
        // repaints. The frame where it reaches 0 falls through to normal handling. Example:
        // hoverCount 3 gives two repaint-only frames, and input is read on the third.
        if (this.hoverCount > 0) {
            screen.repaint();
            --this.hoverCount;
            if (this.hoverCount > 0) {
                return true;
            }
        }

        // キー入力ガード: 方向キーが同時に複数押されていたら入力を捨てる
        int heldCount = 0;
        // Counts how many of the four direction codes are held. With more than one, all input for
        // this frame is cleared, so a diagonal press never moves along two axes.
        if (keyInput.isDown(131072)) ++heldCount;
        if (keyInput.isDown(524288)) ++heldCount;
        if (keyInput.isDown(65536)) ++heldCount;
        if (keyInput.isDown(262144)) ++heldCount;
        if (heldCount <= 1) {
            ;
        } else {
            keyInput.clear();
        }

        // The modulo keeps the tick non-negative; after MAX_VALUE - 1 it returns to 0 instead of
        // overflowing.
        this.animTick = (this.animTick + 1) % Integer.MAX_VALUE;

        // A queued event runs once, and pendingEvent goes back to -1 either way.
        if (this.pendingEvent != -1) {
            game.runEvent(this.pendingEvent);
        }
        this.pendingEvent = -1;
        game.softKeys.keys[0].reset();
        game.softKeys.keys[1].reset();

        // Modes 1 and 13: the cursor wraps over labels. Confirm copies the cursor into choice,
        // while command 2 dismisses with choice unchanged. Mode 13 also opens the game URL when
        // the first label is confirmed.
        if (this.mode2 == 1 || this.mode2 == 13) {
            // シンプルな選択肢
            if (keyInput.isRepeat(262144)) {
                this.cursor = (this.cursor + 1) % this.labels.length;
            } else if (keyInput.isRepeat(65536)) {
                this.cursor = (this.cursor - 1 + this.labels.length) % this.labels.length;
            } else if (keyInput.isPressed(1048576)) {
                this.choice = this.cursor;
                loop.dismiss();
                if (this.mode2 == 13 && this.choice == 0) {
                    Links.open(ServerUrls.gameUrl);
                }
            } else if (GameState.isCommand(2)) {
                loop.dismiss();
            }

        } else if (this.mode2 == 2) {
            // メインメニュー
            if (this.parent != null) {
                // A non-null parent means a child dialog has closed. It is cleared first, and a
                // choice of -1 ends this frame through closeFinishedLoans.
                int lastChoice = this.parent.choice;
                this.parent = null;
                if (lastChoice == -1) {
                    return GameState.closeFinishedLoans();
                }
            }
            int[] selection = this.takeSelection();
            if (selection != null) {
                int selectedAction = selection[0];
                if (selectedAction == 9) {
                    this.open(new MenuScreen(15));
                } else if (selectedAction == 13) {
                    this.open(new MenuScreen(20));
                } else if (selectedAction == 14) {
                    this.open(new MenuScreen(22));
                } else if (selectedAction == 15) {
                    this.open(new MenuScreen(29));
                } else if (selectedAction == 10) {
                    // Submenus 3 and 4 open 81 px to the right, level with the cursor row, at 25
                    // px per row. Example: cursor 2 puts the submenu at originY + 51.
                    return this.open(new MenuScreen(3, this.originX + 81, this.originY + this.cursor * 25 + 1));
                } else if (selectedAction == 0) {
                    return this.open(new MenuScreen(4, this.originX + 81, this.originY + this.cursor * 25 + 1));
                }
                return GameState.closeFinishedLoans();
            }
            if (GameState.isCommand(3)) {
                return this.open(new MenuScreen(8));
            }

        } else if (this.mode2 == 3) {
            // An answer of 0 from the child closes this submenu too. Any answer returns false for
            // this frame without reading a selection.
            if (this.parent != null) {
                if (this.parent.choice == 0) {
                    this.close();
                }
                this.parent = null;
                return false;
            }
            int[] selection = this.takeSelection();
            if (selection != null) {
                int selectedAction = selection[0];
                int selectedIndex = selection[1];
                if (selectedAction == 11) {
                    this.open(new MenuScreen(18));
                } else if (selectedAction == 19) {
                    this.open(new MenuScreen(36));
                } else if (selectedAction == 20) {
                    this.open(new MenuScreen(38));
                } else if (selectedAction == 18) {
                    if (selectedIndex == 0) {
                        return this.open(this.createMessage("エントリーしていません", ""));
                    }
                    this.open(new MenuScreen(32));
                } else if (selectedAction == 21) {
                    this.open(new MenuScreen(42));
                }
                return GameState.closeFinishedLoans();
            }

        } else if (this.mode2 == 4) {
            // ゲームメニュー
            if (this.parent != null) {
                // Answer 0 to the exit prompt exits the screen, unless the prompt's action is 99.
                // In that case the game URL opens and the menu stays.
                if (this.parent.choice == 0) {
                    if (this.parent.action != 99) {
                        return screen.exit();
                    }
                    this.parent = null;
                    Links.open(ServerUrls.gameUrl);
                }
                this.parent = null;
            }
            int[] selection = this.takeSelection();
            if (selection != null) {
                int selectedAction = selection[0];
                if (selectedAction == 1) {
                    this.open(new MenuScreen(8));
                } else if (selectedAction == 2) {
                    this.open(new MenuScreen(6));
                } else if (selectedAction == 3) {
                    this.open(new MenuScreen(7));
                } else if (selectedAction == 4) {
                    this.open(new RankForm());
                } else if (selectedAction == 5) {
                    // The prompt is kept in parent, so its answer is handled at the top of this
                    // branch on a later frame.
                    this.parent = this.createSelected("结束游戏", "是\t否");
                    return this.open(this.parent);
                } else if (selectedAction == 17) {
                    return screen.show(game.mainScreen);
                }
                return GameState.closeFinishedLoans();
            }
            if (GameState.isCommand(6)) {
                return screen.replace(null, new LineupForm());
            }

        } else if (this.mode2 == 14) {
            // スタートメニュー
            if (this.parent != null) {
                if (this.parent.choice == 0) {
                    return this.close();
                }
                this.parent = null;
            }
            int[] selection = this.takeSelection();
            if (selection != null) {
                int selectedAction = selection[0];
                if (selectedAction == 6) {
                    // choice records which start option (0, 1 or 2) was taken before any prompt.
                    // Answer 0 closes with that choice, and any other answer returns to this menu.
                    this.choice = 0;
                    return this.close();
                }
                if (selectedAction == 7) {
                    this.choice = 1;
                    this.parent = this.createSelected("今のセーブデータに\n上書きされます", "是\t否");
                    return this.open(this.parent);
                }
                if (selectedAction == 8) {
                    this.choice = 2;
                    this.parent = this.createSelected("今のセーブデータは\n消えてしまいます", "是\t否");
                    return this.open(this.parent);
                }
            }

        } else if (this.mode2 == 0) {
            // テキストを一行ずつ送り、尽きたら次のテキストへ進む
            this.panel.tick();
            game.softKeys.keys[8].reset();
            if (keyInput.isPressed(1048576)) {
                if (this.panel.isComplete()) {
                    ++this.income;
                    if (this.income < this.lines.length) {
                        this.panel.setText(this.lines[this.income]);
                    } else {
                        // When the lines run out, a rowCount of -1 ends the sequence. Otherwise
                        // sharedTexts[rowCount] is a tab-separated row: partner, next row index,
                        // then the lines to show. Example: "3\t-1\tA\tB" shows A and B with kind
                        // 3, then closes after B. Each row needs at least three fields, because
                        // lines[0] is shown straight away.
                        if (this.rowCount == -1) {
                            return this.close();
                        }
                        String actionId = GameState.sharedTexts[this.rowCount];
                        String line = actionId;
                        if (this.key != null) {
                            line = StringUtils.replaceTokens(line, this.key);
                        }
                        String[] values = StringUtils.split(line, "\t", true);
                        int nextPartner = Integer.parseInt(values[0]);
                        // A partner of -1 falls back to current.ints[8]. If that is also -1, kind
                        // becomes 0.
                        if (nextPartner == -1) {
                            nextPartner = game.current.ints[8];
                        }
                        this.kind = nextPartner != -1 ? nextPartner : 0;
                        this.rowCount = Integer.parseInt(values[1]);
                        this.lines = new String[values.length - 2];
                        System.arraycopy(values, 2, this.lines, 0, values.length - 2);
                        this.income = 0;
                        this.panel.setText(this.lines[this.income]);
                    }
                } else {
                    this.panel.showAll();
                }
            }

        } else if (this.mode2 == 5) {
            // Confirm is ignored until firstVisible reaches 17. Each confirm then loads the next
            // image, and the form closes past the last image or if loading fails.
            if (this.firstVisible >= 17) {
                game.softKeys.keys[8].reset();
                if (keyInput.isPressed(1048576)) {
                    ++this.selectedIndex2;
                    if (this.selectedIndex2 >= this.eventIds.length) {
                        return this.close();
                    }
                    try {
                        this.loadImage(this.selectedIndex2);
                    } catch (Exception ex) {
                        return this.close();
                    }
                }
            }

        } else if (this.mode2 == 35 || this.mode2 == 17 || this.mode2 == 41) {
            if (this.firstVisible >= 17) {
                game.softKeys.keys[8].reset();
                if (keyInput.isPressed(1048576)) {
                    return this.close();
                }
            }

        } else if (this.mode2 == 6) {
            // ゲーム設定
            this.firstVisible = (this.firstVisible + 1) % 20;
            if (keyInput.isRepeat(131072)) { this.cursor = (this.cursor - 1 + this.buttonLabels.length) % this.buttonLabels.length; }
            if (keyInput.isRepeat(524288)) { this.cursor = (this.cursor + 1) % this.buttonLabels.length; }
            int oldValue = this.readField(this.colorCodes[this.cursor], 0);
            // A toggle option's stored 0/1 is inverted for display, so stored 1 shows as 0. Row 5
            // stores -1 for off and a platform value for on, and is displayed as 0 for -1 and 1
            // otherwise.
            if (this.optionToggles[this.cursor]) {
                ++oldValue;
                oldValue %= 2;
            }
            if (this.cursor == 5) {
                oldValue = oldValue == -1 ? 0 : 1;
            }
            int newValue = oldValue;
            // Row 1 cannot be changed while records.ints[11] is 0.
            if (this.cursor == 1 && game.records.ints[11] == 0) {
                newValue = oldValue;
            } else {
                if (keyInput.isRepeat(65536)) { newValue = (newValue - 1 + this.optionCounts[this.cursor]) % this.optionCounts[this.cursor]; }
                if (keyInput.isRepeat(262144)) { ++newValue; newValue %= this.optionCounts[this.cursor]; }
            }
            // Only a change is written, after the display conversion is reversed. For example, a
            // toggle displayed as 1 is stored as 0, and row 5 displayed as 0 is stored as -1.
            if (oldValue != newValue) {
                int storedValue = newValue;
                if (this.optionToggles[this.cursor]) {
                    storedValue = (storedValue + 1) % 2;
                }
                if (this.cursor == 5) {
                    storedValue = storedValue == 0 ? -1 : platform.currentValue();
                }
                this.setCursorField(this.colorCodes[this.cursor], storedValue);
            }
            if (GameState.isCommand(2)) {
                // Save failures are ignored, and the form closes either way.
                try {
                    game.saveRecords();
                } catch (Exception ex2) {}
                return this.close();
            }

        } else if (this.mode2 == 7) {
            // メッセージセレクタ
            this.firstVisible = (this.firstVisible + 1) % 20;
            this.animFrame2 = (this.animFrame2 + 1) % Integer.MAX_VALUE;
            int oldValue2 = this.selectedIndex2;
            if (keyInput.isPressed(1048576) || keyInput.isRepeat(262144)) { this.selectedIndex2 = (this.selectedIndex2 + 1) % game.messages.length; }
            if (keyInput.isRepeat(65536)) { this.selectedIndex2 = (this.selectedIndex2 - 1 + game.messages.length) % game.messages.length; }
            if (oldValue2 != this.selectedIndex2) {
                this.panel.setText(game.messages[this.selectedIndex2]);
                this.panel.showAll();
            }
            if (GameState.isCommandOrKey(2, 1048576)) {
                return this.close();
            }

        } else {
            if (this.mode2 == 8) {
                // ゲーム保存
                if (this.messageMode == 0) {
                    // Saving starts on the frame after entry, leaving one update in between. A
                    // failure message carries saveInfo and the exception text.
                    this.messageMode = 1;
                } else if (this.messageMode == 1) {
                    try {
                        game.saveGame();
                        this.saveMessage = "游戏保存结束";
                    } catch (Exception ex3) {
                        this.saveMessage = "游戏保存失败【" + game.saveInfo + "】" + ex3;
                    }
                    this.messageMode = 2;
                } else if (this.messageMode == 2 && GameState.isCommandOrKey(2, 1048576)) {
                    return this.close();
                }

            } else if (this.mode2 == 9) {
                this.firstVisible = (this.firstVisible + 1) % 20;
                // The selection wraps over dayCount. Confirm steps forward and closes after the
                // last day.
                if (keyInput.isRepeat(65536)) { this.selectedIndex2 = (this.selectedIndex2 - 1 + this.dayCount) % this.dayCount; }
                if (keyInput.isRepeat(262144)) { this.selectedIndex2 = (this.selectedIndex2 + 1 + this.dayCount) % this.dayCount; }
                if (keyInput.isPressed(1048576)) {
                    ++this.selectedIndex2;
                    if (this.selectedIndex2 >= this.dayCount) { return this.close(); }
                }
                if (GameState.isCommand(2)) { return this.close(); }
            } else if (this.mode2 == 10) {
                // Closes after animIndex frames.
                --this.animIndex;
                if (this.animIndex <= 0) { return this.close(); }
            } else if (this.mode2 == 11) {
                // 数値を一項目ずつ目標値まで数え上げ、最後に記録を更新して保存する
                if (this.cursor < this.levelEnds[this.selectedIndex2]) {
                    this.currentValues[this.cursor] = GameState.minLong(this.currentValues[this.cursor] + this.maxValues2[this.cursor], this.maxValues[this.cursor]);
                    if (this.currentValues[this.cursor] >= this.maxValues[this.cursor] || keyInput.isPressed(1048576)) {
                        this.currentValues[this.cursor] = this.maxValues[this.cursor];
                        ++this.cursor;
                    }
                } else if (keyInput.isPressed(1048576)) {
                    // After the second page the result is recorded. If maxValues[10] beats the
                    // best score, it becomes the best with the current name and save type 103.
                    // Otherwise the type is 104.
                    ++this.selectedIndex2;
                    if (this.selectedIndex2 >= 2) {
                        int saveType = 104;
                        if (game.bestScore() < this.maxValues[10]) {
                            game.setBestScore(this.maxValues[10]);
                            game.records.texts[0] = game.current.texts[0];
                            saveType = 103;
                        }
                        game.postEvent(saveType, game.current.texts[0] + "\t" + GameState.formatNumber(this.maxValues[10]), null);
                        PackedRecord q = game.records;
                        // bytes[3] is created on first use with one byte per item. Entries only
                        // ever rise and are clamped to 0..100.
                        if (q.bytes[3].length == 0) q.bytes[3] = new byte[game.items.length];
                        for (int i = 0; i < game.items.length; ++i) {
                            ItemData e = game.items[i];
                            if (e.isSpecialActive() && q.bytes[3][i] < e.timeLeft) q.bytes[3][i] = (byte) GameState.clampRange(e.timeLeft, 0, 100);
                        }
                        // Each pair is a record index and a stage index. A stage with status 1
                        // sets that record flag to 1, and nothing here clears it.
                        int[][] _vals = {{12, 51}, {13, 35}, {14, 52}, {15, 54}, {16, 56}, {17, 55}};
                        for (int _i = 0; _i < _vals.length; ++_i) {
                            int _room = _vals[_i][1];
                            if (game.stages[_room].status == 1) q.ints[_vals[_i][0]] = 1;
                        }
                        // Stages 65 and 66 copy upgrade levels into bytes[4] and bytes[5]. The
                        // source is the first placed tile, or the stage's extraData when none is
                        // placed. The loop runs over the record array's length, so the source must
                        // be at least that long.
                        if (game.stages[65].status == 1) {
                            Tile2 targetTile = null;
                            if (game.map.tilesByStage[65].size() > 0) targetTile = (Tile2) game.map.tilesByStage[65].firstElement();
                            Stage room = game.stages[65];
                            for (int i = 0; i < q.bytes[4].length; ++i) q.bytes[4][i] = (byte) (targetTile == null ? room.extraData[i] : targetTile.upgradeLevels[i]);
                        }
                        if (game.stages[66].status == 1) {
                            Tile2 targetTile = null;
                            if (game.map.tilesByStage[66].size() > 0) targetTile = (Tile2) game.map.tilesByStage[66].firstElement();
                            Stage room = game.stages[66];
                            for (int i = 0; i < q.bytes[5].length; ++i) q.bytes[5][i] = (byte) (targetTile == null ? room.extraData[i] : targetTile.upgradeLevels[i]);
                        }
                        game.saveRecords();
                        return this.close();
                    }
                }
            } else if (this.mode2 == 15) {
                // 二列の建設リスト: 上下で行、左右で列を移り、端からは隣のページへ
                screen.repaint();
                // Input is ignored until firstVisible reaches 3. maxCursor is always odd and at
                // least 5, so both columns share a row count. Example: 8 entries give 7, 7 entries
                // give 6 and then 7, and 3 entries give 5.
                if (this.firstVisible >= 3) {
                    int maxCursor = 5;
                    if (this.groupedIndices[this.activeLayer].length - 1 > 5) { maxCursor = this.groupedIndices[this.activeLayer].length - 1; }
                    if (maxCursor % 2 == 0) { ++maxCursor; }
                    int oldLayer = this.activeLayer;
                    int oldCursor = this.cursor;
                    // Stepping past the first or last row wraps to the other end and keeps the
                    // column (cursor parity).
                    if (keyInput.isRepeat(131072)) {
                        if (this.cursor - 2 >= 0) {
                            this.cursor -= 2;
                        } else {
                            int parity = this.cursor % 2;
                            this.cursor = maxCursor;
                            if (this.cursor % 2 != parity) this.cursor = GameState.maxInt(this.cursor - 1, 0);
                        }
                    }
                    if (keyInput.isRepeat(524288)) {
                        if (this.cursor + 2 <= maxCursor) {
                            this.cursor += 2;
                        } else {
                            int parity = this.cursor % 2;
                            this.cursor = 0;
                            if (this.cursor % 2 != parity) this.cursor = GameState.minInt(this.cursor + 1, maxCursor);
                        }
                    }
                    int layerDelta = 0;
                    // Code 65536 in the right column moves to the left one, and in the left column
                    // switches to the previous page. Code 262144 does the reverse. The three pages
                    // wrap. A page switch resets the scroll and puts the cursor in the top row of
                    // the column next to where the move came from: 1 when going back, 0 when going
                    // forward.
                    if (keyInput.isRepeat(65536)) {
                        if (this.cursor % 2 == 1) {
                            --this.cursor;
                        } else {
                            layerDelta = -1;
                        }
                    }
                    if (keyInput.isRepeat(262144)) {
                        if (this.cursor % 2 == 0) {
                            ++this.cursor;
                        } else {
                            layerDelta = 1;
                        }
                    }
                    if (layerDelta != 0) {
                        this.activeLayer = (this.activeLayer + layerDelta + 3) % 3;
                        // maxRow is the last row index for two columns. Example: 5 entries give
                        // (5+1)/2-1 = 2, so rows 0..2.
                        this.maxRow = (this.groupedIndices[this.activeLayer].length + 1) / 2 - 1;
                        this.scrollOffset = 0;
                        this.cursor = 0;
                        if (layerDelta == -1) ++this.cursor;
                    }
                    // The confirm label depends on whether the cell is a real stage with flag 32.
                    // Cells past the list end or marked -1 get the default label.
                    if (oldLayer != this.activeLayer || oldCursor != this.cursor) {
                        if (this.cursor >= this.groupedIndices[this.activeLayer].length
                            || this.groupedIndices[this.activeLayer][this.cursor][0] == -1
                            || !game.stages[this.groupedIndices[this.activeLayer][this.cursor][1]].hasFlag(32)) {
                            this.setLabels(GameState.labelTexts[itemTable[this.mode2][0]], GameState.labelTexts[itemTable[this.mode2][1]]);
                        } else {
                            this.setLabels(GameState.labelTexts[10], GameState.labelTexts[itemTable[this.mode2][1]]);
                        }
                    }
                    // Keeps the cursor's row inside the three visible rows starting at
                    // scrollOffset.
                    int row = this.cursor / 2;
                    if (row >= this.scrollOffset + 3) {
                        this.scrollOffset = row - 2;
                    }
                    if (row < this.scrollOffset) {
                        this.scrollOffset = row;
                    }
                    if (keyInput.isPressed(1048576)) {
                        if (this.cursor < this.groupedIndices[this.activeLayer].length) {
                            int[] selectedGroup = this.groupedIndices[this.activeLayer][this.cursor];
                            // A first value of -1 marks an entry that opens the builder without
                            // selecting a stage.
                            if (selectedGroup[0] == -1) {
                                game.builder.reset();
                                return screen.show(game.builder);
                            }
                            Stage selectedRoom = game.stages[selectedGroup[1]];
                            int actionId = selectedRoom.startCoins;
                            // Flag-64 stages need a remaining buildLimits count. The cost is
                            // checked against funds[0] only when it is positive.
                            if (selectedRoom.hasFlag(64)) {
                                if (game.buildLimits[selectedRoom.id] <= 0) {
                                    return this.open(this.createMessage("不能覆盖建造\n请拆除已有建筑"));
                                }
                            }
                            if (actionId > 0 && actionId > game.current.funds[0]) {
                                return this.open(this.createMessage("资金不足"));
                            }
                            game.builder.select(selectedGroup[1]);
                            game.builder.step = 0;
                            screen.show(game.builder);
                            // At most one tip per confirm. Event 175 covers width-2 stages other
                            // than 65 and 66. Bits 256 and 512 of current.ints[6] record that each
                            // builder-mode tip was shown, so each one appears only once.
                            if (selectedRoom.width == 2 && selectedRoom.id != 65 && selectedRoom.id != 66 && !game.hasEvent(175)) {
                                game.postEvent(175, null, null);
                            } else if (game.builder.mode == 1 && !BitOps.hasBits(game.current.ints[6], 256)) {
                                MenuScreen tipForm = this.createPanel("拖动画面选择建造地点。按住建筑移动可做细微调整。", "");
                                this.open(tipForm);
                                game.current.ints[6] |= 256;
                            } else if (game.builder.mode == 2 && !BitOps.hasBits(game.current.ints[6], 512)) {
                                MenuScreen tipForm = this.createPanel("现在开始铺设走廊!!<br>点击要开始铺设的地方，拖拽画面延伸走廊。", "");
                                this.open(tipForm);
                                game.current.ints[6] |= 512;
                            }
                            return true;
                        }
                    } else if (GameState.isCommand(10)) {
                        if (this.cursor < this.groupedIndices[this.activeLayer].length
                            && this.groupedIndices[this.activeLayer][this.cursor][0] != -1
                            && game.stages[this.groupedIndices[this.activeLayer][this.cursor][1]].hasFlag(32)) {
                            MenuScreen worldForm = new MenuScreen(16);
                            worldForm.background = game.stages[this.groupedIndices[this.activeLayer][this.cursor][1]];
                            return this.open(worldForm);
                        }
                    }
                }
                if (GameState.isCommand(2)) {
                    return this.close();
                }
            } else if (this.mode2 == 16) {
                // Any answer from the child closes this form as well. A child dismissed with -1
                // resumes this one.
                if (this.parent != null) {
                    if (this.parent.choice != -1) {
                        return this.close();
                    }
                    this.parent = null;
                }
                this.firstVisible = (this.firstVisible + 1) % 20;
                // Page changes and scrolling need flag 32768 on background. Without it, only the
                // confirm and command handling below applies.
                boolean canEdit = this.background.hasFlag(32768);
                if (canEdit) {
                    int oldCursor = this.selectedIndex2;
                    if (keyInput.isRepeat(65536)) { this.selectedIndex2 = (this.selectedIndex2 - 1 + this.costs.length) % this.costs.length; }
                    if (keyInput.isRepeat(262144)) { this.selectedIndex2 = (this.selectedIndex2 + 1) % this.costs.length; }
                    if (oldCursor != this.selectedIndex2) {
                        int needType = this.costs[this.selectedIndex2];
                        if (needType == 0 && this.drawer != null) {
                            this.setLabels(GameState.labelTexts[9], GameState.labelTexts[itemTable[this.mode2][1]]);
                        } else if (needType == 2) {
                            this.setLabels(GameState.labelTexts[11], GameState.labelTexts[itemTable[this.mode2][1]]);
                        } else {
                            this.setLabels(GameState.labelTexts[0], GameState.labelTexts[itemTable[this.mode2][1]]);
                        }
                        this.scrollOffset = 0;
                        // Page type 4 lists goods that have a nonzero count at this stage. Its
                        // scroll leaves 7 rows visible, while type 3 leaves 6.
                        if (this.costs[this.selectedIndex2] == 4) {
                            Vector coins = new Vector();
                            for (int i = 0; i < game.goods.length; ++i) {
                                UnitData c = game.goods[i];
                                if (this.background.goodsCounts[c.id] > 0) coins.addElement(new Integer(i));
                            }
                            this.bounds2 = GameState.toIntArray(coins);
                        }
                    }
                    int needType = this.costs[this.selectedIndex2];
                    if (needType == 3) {
                        if (keyInput.isRepeat(131072)) { this.scrollOffset = GameState.clampRange(this.scrollOffset - 1, 0, this.items.size() - 6); }
                        else if (keyInput.isRepeat(524288)) { this.scrollOffset = GameState.clampRange(this.scrollOffset + 1, 0, this.items.size() - 6); }
                    }
                    if (needType == 4) {
                        if (keyInput.isRepeat(131072)) { this.scrollOffset = GameState.clampRange(this.scrollOffset - 1, 0, this.bounds2.length - 7); }
                        else if (keyInput.isRepeat(524288)) { this.scrollOffset = GameState.clampRange(this.scrollOffset + 1, 0, this.bounds2.length - 7); }
                    }
                    if (needType == 1) {
                        if (keyInput.isRepeat(131072)) { this.cursor = (this.cursor - 1 + this.buildingIds.length) % this.buildingIds.length; }
                        else if (keyInput.isRepeat(524288)) { this.cursor = (this.cursor + 1) % this.buildingIds.length; }
                        if (keyInput.isPressed(1048576)) {
                            if (game.topics[this.buildingIds[this.cursor]].kind == 1) {
                                game.startEvent(game.topics[this.buildingIds[this.cursor]].eventId, null, null, 0);
                            }
                        }
                    }
                    if (needType == 2) {
                        // Type 2 scrolling wraps over entries, so entries must not be empty on
                        // this page.
                        if (keyInput.isRepeat(131072)) { this.scrollOffset = (this.scrollOffset - 1 + this.entries.size()) % this.entries.size(); }
                        else if (keyInput.isRepeat(524288)) { this.scrollOffset = (this.scrollOffset + 1) % this.entries.size(); }
                    }
                } // if(canEdit)
                if (keyInput.isPressed(1048576)) {
                    // Confirm on a type 0 page with a tile lists category 0 goods in stock and
                    // opens screen 28 with them. If there are none, a notice is shown.
                    if (this.drawer != null && this.costs[this.selectedIndex2] == 0 && canEdit) {
                        Vector coins = new Vector();
                        for (int i = 0; i < game.goodsStock.length; ++i) {
                            if (game.goodsStock[i] > 0 && game.goods[i].category == 0) {
                                coins.addElement(new Integer(i));
                            }
                        }
                        if (coins.size() == 0) return this.open(this.createMessage("没有物品"));
                        int[] itemIds = GameState.toIntArray(coins);
                        MenuScreen moveTarget = new MenuScreen(28);
                        moveTarget.bounds2 = itemIds;
                        moveTarget.drawer = this.drawer;
                        moveTarget.background = this.background;
                        return this.open(moveTarget);
                    }
                } else if (GameState.isCommand(9)) {
                    Tile2 selectedTile = this.drawer.selected();
                    String inputValue = new NameInputDialog("变更设施名", selectedTile.label).runModal(keyInput);
                    // A new name flags the tile and may take a record. For width-2 stages,
                    // texts[4] follows the upgrade sum held in ints[33]; for all stages, texts[5]
                    // follows power held in ints[34]. Ties also take the new name.
                    if (inputValue != null && !selectedTile.label.equals(inputValue)) {
                        selectedTile.label = inputValue;
                        selectedTile.flagged = true;
                        if (selectedTile.stage().width == 2) {
                            int upgradeSum = 0;
                            for (int i = 0; i < selectedTile.upgradeLevels.length; ++i) upgradeSum += selectedTile.upgradeLevels[i];
                            if (game.current.ints[33] <= upgradeSum) { game.current.ints[33] = upgradeSum; game.current.texts[4] = selectedTile.label; }
                        }
                        if (game.current.ints[34] <= selectedTile.power) { game.current.ints[34] = selectedTile.power; game.current.texts[5] = selectedTile.label; }
                    }
                    screen.repaint();
                } else if (GameState.isCommand(2)) {
                    return this.close();
                } else if (GameState.isCommand(11)) {
                    Vector matchingRecipes = new Vector();
                    for (int i = 0; i < game.recipes.length; ++i) {
                        RoomData scene = game.recipes[i];
                        // Recipes with selectedIndex 0 are skipped. A recipe matches if this stage
                        // is among its rewards, or, with flag 1, among its costs. Screen 42 opens
                        // at the stage's position in the first match's rewards, or at 0 when it
                        // matched only as a cost.
                        if (scene.selectedIndex == 0) continue;
                        boolean _match = false;
                        if (GameState.indexOf(scene.rewardIds, this.background.id) != -1) _match = true;
                        if (!_match && scene.hasFlag(1)) {
                            for (int g = 0; g < scene.costIds.length && !_match; ++g) {
                                if (scene.costIds[g] == this.background.id) _match = true;
                            }
                        }
                        if (_match) matchingRecipes.addElement(new Integer(i));
                    }
                    if (matchingRecipes.size() == 0) {
                        return this.open(this.createMessage("这种设施组合\n一个也没有"));
                    }
                    RoomData scene = game.recipes[((Integer) matchingRecipes.firstElement()).intValue()];
                    int targetIndex = 0;
                    for (int g = 0; g < scene.rewardIds.length; ++g) {
                        if (scene.rewardIds[g] == this.background.id) { targetIndex = g; break; }
                    }
                    MenuScreen viewForm = new MenuScreen(42);
                    viewForm.bounds2 = GameState.toIntArray(matchingRecipes);
                    viewForm.animIndex = targetIndex;
                    this.open(viewForm);
                }
            }
        }
        return this.afterUpdate();
    }

    /**
     * FIELDS
     */
    private static final int[][] itemTable;
    private static final String[] captions;
    private static final int[] maxValues2; // per-step increments for the count-up
    /**
     * Exclusive cursor end of each count-up page.
     */
    private static final int[] levelEnds;
    private static String[] buttonLabels;
    private static int[] colorCodes;
    private static boolean[] optionToggles;
    private static int[] optionCounts;
    private int maxRow;
    private int scrollOffset;
    private int animTick; // animation tick counter
    private int firstVisible; // frame counter
    private int animFrame2; // secondary animation frame index
    private MessageWindow panel; // message box panel
    private String[] labels; // choice string array
    private String saveMessage; // result text of saving
    private String[] lines; // line array
    private int income; // line index
    private int dayCount;
    private int selectedIndex2; // selected index
    private MenuScreen parent; // child dialog whose answer is awaited
    private String key;
    // next text index, -1 when finished
    private int rowCount;
    private int[] costs; // page type per tab
    private int[] buildingIds;
    private Vector items;
    private Vector entries;
    // image list
    private int[] eventIds;
    private int pendingEvent;
    private int phase;
    private int messageMode;
    private long[] maxValues;
    private long[] currentValues;
    private int activeLayer;
    private int[][][] groupedIndices;
    public int animIndex;
    public int kind;
    public Unit unit;
    public Tile drawer;
    public ItemData item;
    public Stage background;
    public Crop crop;
    public Notice notice;
    public int[] bounds2;
    public int hoverCount;
    /**
     * An action of 99 makes a confirmed exit prompt open the game URL instead of exiting.
     */
    private int action = -1;
    public int choice = -1;
    private boolean closing;
    public int mode2;
    private int cursor;
    private int originX;
    private int originY;
}
