package game.menu;

import board.FormState;
import board.Tile;
import board.Tile2;
import board.TileMap;
import board.Unit;
import data.Crop;
import data.ItemData;
import data.Scoreboard;
import data.Stage;
import game.GameState;
import java.io.IOException;
import java.util.Vector;
import ralrarex.android.interpolation.Interpolation;
import ralrarex.android.io.BitOps;

public final class CityPanel
  extends GameForm
{
  private static final int[][] DIR_OFFSETS;
  private static int viewColumns;
  private static int viewRows;
  private boolean[][] markedCells;
  private int lastPlacedX;
  private int lastPlacedY;
  private MenuScreen pendingScreen;
  private MenuScreen mainMenuScreen;
  private int frameCounter;
  private int scrollX;
  private int scrollY;
  private int selectedType;
  private int anchorX;
  private int anchorY;
  private int focusTimer;
  private int selectionTimer;
  private Tile focusTile;
  private int animFrame;
  private int animStartX;
  private int animStartY;
  private int columnSteps;
  private int rowSteps;
  private Vector eventQueue;
  private boolean queueFlag;
  private int updateState;
  private int updateStep;
  private Crop reservingGuest;
  private int reservationResult;
  private boolean focusing;
  private boolean quickStep;
  private boolean saveRequested;
  public int mode;
  public int placeCooldown;
  public Unit selectedUnit;
  public boolean following;
  public Unit focusUnit;
  public int markerX;
  public int markerY;
  public int pointerX;
  public int pointerY;
  private int buildItem;

  @Override
  public final boolean update() throws IOException {
    // fast mode runs two simulation passes per frame
    int passes = gameState.save.values[11] == 1 ? 2 : 1;
    int passCount = this.mode != 0 ? 1 : passes;
    // updateState stays 1 while a frame is in progress and becomes -1 only after a full frame. The
    // early returns below leave it at 1. updateStep records how far the current pass got.
    this.updateState = 1;
    this.updateStep = 0;

    // quickStep is a one-shot flag and is cleared as soon as it is read. It forces a single pass
    // and skips the whole simulation block under the `!quick` check.
    boolean quick = this.quickStep;
    this.quickStep = false;
    if (quick) {
      passCount = 1;
    }

    // The menu keys are checked before any pass runs. Returning here skips the simulation, the
    // pending save and the reset of updateState.
    if (GameState.isPressed(4)) {
      return selectLayer(this.mainMenuScreen);
    }
    if (GameState.isPressed(3)) {
      return selectLayer(new MenuScreen(8));
    }

    passLoop:
    for (int pass = 0; pass < passCount; pass++) {
      // The view size is recomputed every pass. The 24 rows subtracted from visibleRows are not
      // part of the scrollable map view.
      viewColumns = (theme.visibleColumns() - 0);
      viewRows = (theme.visibleRows() - 24);

      this.updateStep = 1;
      gameState.hoverIndex = -1;
      gameState.hoverTarget = null;
      gameState.hoverX = -1;
      gameState.hoverY = -1;
      gameState.refreshView(gameState.viewMode());
      this.updateStep = 2;
      // The first pass clears pendingScreen. A later pass sees it non-null only if it was set
      // again during this frame, and then that pass does nothing more.
      if (this.pendingScreen != null) {
        if (pass > 0) {
          continue;
        }
        this.pendingScreen = null;
      }
      this.updateStep = 3;

      // The modulo keeps the counter non-negative. At MAX_VALUE - 1 the next value is MAX_VALUE %
      // MAX_VALUE = 0, not an overflow.
      this.frameCounter = ((this.frameCounter + 1) % Integer.MAX_VALUE);
      // The hour is taken before time advances in this pass. Scheduled tasks compare against this
      // value, not against hourAfter.
      int hour = gameState.currentSeconds() / 3600;
      this.updateStep = 4;
      this.updateStep = 5;
      // An extra pass stops as soon as another layer is on top of this one.
      if ((pass > 0) && (display.top() != this)) {
        continue;
      }

      gameState.tick();
      this.updateStep = 6;
      this.updateStep = 7;
      this.updateStep = 8;
      this.updateStep = 9;
      // The camera pan lasts 6 frames (animFrame 0 to 5) and goes 5 interpolation steps toward the
      // target. A unit target sits 10 pixels plus its height above its feet. A tile target is
      // offset 30, 15 from the tile's screen corner.
      if ((this.mode == 4) || (this.focusing)) {
        int targetX;
        int targetY;
        if (this.focusUnit != null) {
          targetX = (int)this.focusUnit.x;
          targetY = (int)this.focusUnit.y - 10 - this.focusUnit.height;
        } else {
          targetX = this.focusTile.screenX + 30;
          targetY = this.focusTile.screenY + 15;
        }

        centerOn(Interpolation.interpolateInt(this.animStartX, targetX, 5, this.animFrame, 0),
          Interpolation.interpolateInt(this.animStartY, targetY, 5, this.animFrame, 0));
        this.focusTimer = 40;

        if (++this.animFrame >= 6) {
          if (this.mode == 4) {
            setMode(0);
          } else {
            this.focusing = false;
          }
        }
      }
      // While a plain focus pan runs, the rest of the pass is skipped, including postUpdate.
      if (this.focusing) {
        continue;
      }

      // Timeline of the edge-shrink: frames 0-9 pan to the pivot. Frame 20 hides the two outermost
      // rows (or columns). Frame 23 restores the outer line. Frame 28 moves the boundary by one
      // and loops back. Frames 29-39 idle, and frame 40 finishes.
      if (this.mode == 5) {
        // map edge shrinking animation
        TileMap map = gameState.map;
        Tile pivot;
        if (this.rowSteps > 0) {
          int span = map.right - map.left;
          // The pivot is on the line just outside the current edge, three tiles before its
          // midpoint.
          pivot = map.tiles[map.top - 1][span / 2 + map.left - 3];
        } else {
          int span = map.bottom - map.top;
          pivot = map.tiles[span / 2 + map.top - 3][map.left - 1];
        }

        int pivotX = pivot.screenX;
        int pivotY = pivot.screenY;

        if (this.animFrame <= 9) {
          pivotX = Interpolation.interpolateInt(this.animStartX, pivotX, 8, this.animFrame, 0);
          pivotY = Interpolation.interpolateInt(this.animStartY, pivotY, 8, this.animFrame, 0);
          centerOn(pivotX, pivotY);
          this.focusTimer = 40;
        }
        int first;
        int last;
        if (this.rowSteps > 0) {
          first = map.left;
          last = map.right - 1;
        } else {
          first = map.top;
          last = map.bottom - 1;
        }

        if (this.animFrame == 20) {
          gameState.map.live = false;

          // The range runs one past each end so the corner tiles are included.
          for (int k = first - 1; k <= last + 1; k++) {
            Tile outer;
            Tile edge;
            Tile inner;
            if (this.rowSteps > 0) {
              outer = map.tiles[map.top - 2][k];
              edge = map.tiles[map.top - 1][k];
              inner = map.tiles[map.top + 2][k];
            } else {
              outer = map.tiles[k][map.left - 2];
              edge = map.tiles[k][map.left - 1];
              inner = map.tiles[k][map.left + 2];
            }
            gameState.effects.addElement(new int[] { outer.screenX, outer.screenY, -2 });

            outer.setVisible(false);
            // Both inserts go to index 0, so the edge tile's kind and variant end up ahead of the
            // outer tile's own. Frame 23 pops that first entry, so the outer tile takes on the
            // former edge look.
            outer.history.insertElementAt(new short[] { (short)outer.kind(), (short)outer.variant() }, 0);
            outer.history.insertElementAt(new short[] { (short)edge.kind(), (short)edge.variant() }, 0);
            gameState.effects.addElement(new int[] { edge.screenX, edge.screenY, 0 });
            edge.setVisible(false);
            // Only the two end tiles of the edge copy the tile two steps inside. A category-5
            // inner tile gives its saved look from history instead.
            if ((k == first - 1) || (k == last + 1)) {
              int kind = inner.kind();
              int variant = inner.variant();
              if ((inner.definition().category == 5) && (inner.history.size() > 0)) {
                short[] saved = (short[])inner.history.elementAt(0);
                kind = saved[0];
                variant = saved[1];
              }

              edge.set(kind, variant);
            }
          }

          gameState.map.live = true;

          gameState.renderer.invalidate();
        }
        if (this.animFrame == 23) {
          gameState.map.live = false;
          for (int k = first - 1; k <= last + 1; k++) {
            Tile outer;
            if (this.rowSteps > 0) {
              outer = map.tiles[map.top - 2][k];
            } else {
              outer = map.tiles[k][map.left - 2];
            }

            // This assumes frame 20 pushed an entry for this same tile. The boundary must not move
            // between frames 20 and 23.
            short[] saved = (short[])outer.history.firstElement();
            outer.history.removeElementAt(0);

            outer.set(saved[0], saved[1]);
          }

          gameState.map.live = true;

          gameState.renderer.invalidate();
        }

        if ((this.animFrame == 28) && ((this.rowSteps > 0) || (this.columnSteps > 0))) {
          if (this.rowSteps > 0) {
            map.top -= 1;

            this.rowSteps -= 1;

            // After the last row step, the column steps restart the pan from the current pivot.
            // animFrame 0 makes frames 0-9 run again.
            if ((this.rowSteps == 0) && (this.columnSteps > 0)) {
              this.animFrame = 0;
              this.animStartX = pivotX;
              this.animStartY = pivotY;
            }
          } else if (this.columnSteps > 0) {
            map.left -= 1;

            this.columnSteps -= 1;
          }
          if ((this.animFrame == 28) && ((this.rowSteps > 0) || (this.columnSteps > 0))) {
            // Setting animFrame to 19 plus the increment below lands on frame 20 next pass, so the
            // next row or column shrinks.
            this.animFrame = 19;
          }
        }
        if (this.animFrame >= 40) {
          gameState.map.refreshShading(true);
          gameState.map.rebuildRoutes();
          map.recalcBounds();
          // This keeps the current view centre: scroll position plus half the view size.
          centerOn(scrollX + viewColumns / 2, scrollY + viewRows / 2);
          setMode(0);
          this.queueFlag = false;
          gameState.triggerEvent(139, null, null);
          display.release(this);
        }
        this.animFrame += 1;
      }

      if (this.mode == 0) {
        // At most one pending category-9 building is activated per pass.
        for (int b = 0; b < gameState.map.buildings.size(); b++) {
          Tile2 building = (Tile2)gameState.map.buildings.elementAt(b);
          if ((building.blueprint().category == 9) && (building.pending)) {
            building.activate();
            break;
          }
        }

        this.updateStep = 10;
        if (!gameState.isEventDone(142)) {
          for (int i = 0; i < gameState.itemCounts.length; i++) {
            if ((gameState.itemCounts[i] > 0) && (gameState.items[i].level == 0)) {
              gameState.triggerEvent(142, null, null);
              break;
            }
          }
        }

        if (!gameState.isEventDone(113)) {
          // values[20] counts consecutive passes with funds under 50000, capped at 100. Event 113
          // fires once the count reaches 100. Funds of 50000 or more reset the count.
          if (gameState.save.funds[0] < 50000L) {
            gameState.save.values[20] = GameState.min(gameState.save.values[20] + 1, 100);
            if (gameState.save.values[20] >= 100) {
              gameState.triggerEvent(113, null, null);
              gameState.showMessage(0, formatText("得到临时收入 <co=000080><0></co>", formatAmount("元", 150000L)));
            }
          } else {
            gameState.save.values[20] = 0;
          }
        }

        // At most one achievement fires per pass. `continue passLoop` skips the rest of the pass,
        // including postUpdate.
        for (int i = 0; i < gameState.achievements.length; i++) {
          if ((gameState.achievements[i] != null) && (!gameState.isEventDone(gameState.achievements[i].eventId)) &&
            (gameState.isMet(gameState.achievements[i].condition))) {
            gameState.triggerEvent(gameState.achievements[i].eventId, null, null);
            continue passLoop;
          }
        }

        // handle at most one queued event per pass; flag entries don't count
        while (this.eventQueue.size() > 0) {
          int[] entry = this.eventQueue.size() == 0 ? null :
            (int[])this.eventQueue.firstElement();

          int kind = entry[0];
          // Kind 1 opens a screen, and kind 0 triggers an event with the player name. Both consume
          // one entry and end the loop.
          if (kind == 1) {
            selectLayer(MenuScreen.byId(entry[1]));
            this.eventQueue.removeElementAt(0);
            break;
          }
          if (kind == 0) {
            gameState.triggerEvent(entry[1], gameState.save.names[0], null);
            this.eventQueue.removeElementAt(0);
            break;
          }
          // A kind-2 entry only sets queueFlag and does not use up this pass's one event, so the
          // loop moves on to the next entry.
          if (kind == 2) {
            this.queueFlag = (entry[1] == 1);
            this.eventQueue.removeElementAt(0);
            continue;
          }
          // A kind-3 entry with entry[1] == 0 starts a room reservation for a guest, and play
          // switches to mode 6. Other subkinds are dropped.
          if (kind == 3) {
            if (entry[1] == 0) {
              Crop guest = gameState.crops[entry[2]];
              this.reservingGuest = guest;

              ItemData item = gameState.itemData[guest.itemIndex];
              gameState.triggerEvent(161, new StringBuilder(String.valueOf(gameState.save.names[0])).
                append("\t").append(item.name).toString(), null);
              gameState.showHint("请选择客房", 88);
              setMode(6);
            }
            this.eventQueue.removeElementAt(0);
          }
          break;
        }

        this.updateStep = 11;
        // Time does not advance while queued events remain or any mode other than 0 is active.
        if ((this.eventQueue.size() > 0) || (this.mode != 0)) {
          continue;
        }
        this.updateStep = 12;
        if (!quick) {
          // At most one deferred dialog opens per pass, and only when no dialog is open. An empty
          // text opens the dialog with the flag set and shows no message.
          if ((gameState.dialogs.size() == 0) && (gameState.pendingDialogs.size() > 0)) {
            Object[] dialog = (Object[])gameState.pendingDialogs.firstElement();

            gameState.pendingDialogs.removeElementAt(0);
            String text = (String)dialog[2];
            gameState.openDialog((int[])dialog[0], text.length() == 0);

            if (text.length() > 0) {
              gameState.showMessage(((Integer)dialog[1]).intValue(), (String)dialog[2]);
            }
          }

          // values[30] holds a scoreboard index, or -1 when none is pending. It is cleared after
          // one check, whether or not a message was shown.
          if ((gameState.save.values[30] != -1) && (gameState.dialogs.size() == 0)) {
            Scoreboard board = gameState.scoreboards[gameState.save.values[30]];
            if (board.announced) {
              if (board.currentMonth == board.releaseMonth) {
                gameState.showMessage(0, formatText("本月是<co=000080><0></co>的发售日", board.title));
              } else if (board.currentMonth == board.releaseMonth - 1) {
                gameState.showMessage(0, formatText("下月是<co=000080><0></co>的发售日", board.title));
              }
            }
            gameState.save.values[30] = -1;
          }

          int count = gameState.scheduled.size();
          for (int i = 0; i < count; i++) {
            FormState task = (FormState)gameState.scheduled.elementAt(i);
            // A task with an hour waits for that hour once, then counts down like an hourless
            // task.
            if (task.hour != -1) {
              if (hour != task.hour) {
                continue;
              }
              task.hour = -1;
            }
            task.delay -= 1;
            if (task.delay <= 0) {
              // Decrementing i and count after removal keeps the next task from being skipped.
              // Tasks added by execute fall past count and wait for the next pass.
              gameState.scheduled.removeElementAt(i);
              i--;
              count--;
              gameState.save.values[8] = task.slot;
              gameState.execute(gameState.lookup(task.targetId), task.first, task.second, task.extra);
            }
          }

          this.updateStep = 13;
          // The clocks advance once per frame, not once per pass.
          if (pass == 0) {
            gameState.clocks.entries[0].advance();
            gameState.clocks.entries[1].advance();
          }

          // time runs fast outside 10:00-17:00 unless someone is still active
          int fastForward = (hour >= 10) && (17 >= hour) ? 0 : 1;

          if (gameState.arrivals.size() > 0) {
            fastForward = 0;
          }

          if (fastForward != 0) {
            for (int i = 0; (i < gameState.units.size()) && (fastForward != 0); i++) {
              Unit unit = (Unit)gameState.units.elementAt(i);
              // A guest keeps time at normal speed if it is role 1, lacks flag 512, is staying or
              // has flag 4096, and is not in activity 9.
              if ((unit.role == 1) && (!BitOps.hasBits(unit.flags, 512)) &&
                ((unit.stayDays != 0) || (BitOps.hasBits(unit.flags, 4096))) && (unit.activity != 9)) {
                fastForward = 0;
              }
            }
          }

          int step;
          if (fastForward != 0) {
            // Each pass adds 2400 seconds when fast-forwarding and 120 otherwise. That is 20 times
            // faster, and two passes give 4800.
            step = 2400;
          } else {
            step = 120;
          }

          // The visit thresholds are seconds of the day: 43200 is 12:00 and 47700 is 13:15. Each
          // visit fires only on the pass whose step crosses that mark.
          int timeBefore = gameState.save.values[3];
          int secondsBefore = gameState.currentSeconds();
          advanceTime(step);
          int secondsAfter = gameState.currentSeconds();
          int hourAfter = secondsAfter / 3600;

          // On a closed day, all pending arrivals are dropped.
          if (gameState.isClosedDay()) {
            gameState.arrivals.removeAllElements();
          } else {
            // The loop runs backwards so removeElementAt(i) does not skip entries. arrival[1] is a
            // pass countdown, and arrival[2] is a guest id or -1.
            for (int i = gameState.arrivals.size() - 1; i >= 0; i--) {
              int[] arrival = (int[])gameState.arrivals.elementAt(i);
              if (--arrival[1] > 0) {
                continue;
              }

              Tile roomTile = null;
              if (arrival[2] != -1) {
                int guestId = arrival[2];

                for (int b = 0; b < gameState.map.buildings.size(); b++) {
                  Tile2 building = (Tile2)gameState.map.buildings.elementAt(b);
                  if ((building.blueprint().category == 0) && (building.reservedGuest == guestId)) {
                    roomTile = gameState.map.tiles[building.originRow][building.originCol];
                    break;
                  }
                }
              }

              Unit unit = spawnUnit(arrival, roomTile);
              if (unit != null) {
                gameState.arrivals.removeElementAt(i);

                if (arrival[2] != -1) {
                  MenuScreen screen = new MenuScreen(26);
                  screen.item = gameState.itemData[gameState.crops[arrival[2]].itemIndex];
                  screen.crop = gameState.crops[arrival[2]];

                  selectLayer(screen);
                  // A reservation is released when the spawned guest did not end up in its
                  // reserved room.
                  if ((roomTile != null) && ((unit.room == null) || (unit.room != roomTile.building()))) {
                    roomTile.building().reservedGuest = -1;
                  }
                  selectObject(unit);
                }
              } else {
                // A failed walk-in retries after 40-59 passes. A reserved guest is dropped
                // instead, and its room is freed.
                arrival[1] = (GameState.random(20) + 40);
                if (arrival[2] != -1) {
                  if (roomTile != null) {
                    roomTile.building().reservedGuest = -1;
                  }

                  gameState.arrivals.removeElementAt(i);
                }
              }
            }
          }

          // This is a 1-in-(76 - rate*38/100) chance per pass. A rate of 0 gives 1 in 76, and a
          // rate of 100 gives 1 in 38.
          if (GameState.random(38 -
            GameState.seasonRate(gameState.save.values[1]) * 38 / 100 + 38) == 0) {
            spawnPathMarker();
          }

          this.updateStep = 14;

          // This check fires once, guarded by values[13], on the pass whose step crosses 86400
          // while values[0..2] are 15, 2 and 3. The state is committed before the event and the
          // screen open.
          if ((gameState.save.values[13] == 0) && (gameState.save.values[0] == 15) && (gameState.save.values[1] == 2) &&
            (gameState.save.values[2] == 3) && (gameState.save.values[3] + step >= 86400)) {
            gameState.save.values[13] = 1;
            gameState.settings.options[11] = 1;

            gameState.commit();
            gameState.triggerEvent(102, new StringBuilder(String.valueOf(gameState.save.names[0])).append("\t").append(15).toString(), null);
            selectLayer(new MenuScreen(11));
            continue;
          }
          this.updateStep = 15;
          boolean visited = false;
          if ((secondsBefore < 47700) && (47700 <= secondsAfter)) {
            visited = gameState.tryVisit(2, true, true);
          }
          if ((!visited) && (!gameState.isClosedDay()) && (timeBefore < 43200) &&
            (43200 <= gameState.save.values[3])) {
            visited = gameState.tryVisit(1, true, true);
          }

          // values[7] is a countdown for ordinary visits. It resets to 60 after a visit and to 20
          // after a failed try. While a dialog is open it stays at or below 0 and retries every
          // pass.
          if ((!visited) && (!gameState.isClosedDay())) {
            gameState.save.values[7] -= 1;
            if ((gameState.save.values[7] <= 0) && (gameState.dialogs.size() == 0)) {
              if (gameState.tryVisit(0, true, true)) {
                gameState.save.values[7] = 60;
              } else {
                gameState.save.values[7] = 20;
              }
            }
          }

          this.updateStep = 16;
          this.updateStep = 17;
          this.updateStep = 18;
          // Every unit thinks before any unit moves, so all decisions use the same pre-move state.
          for (int i = 0; i < gameState.units.size(); i++) {
            ((Unit)gameState.units.elementAt(i)).think();
          }
          this.updateStep = 19;
          for (int i = 0; i < gameState.units.size(); i++) {
            ((Unit)gameState.units.elementAt(i)).move();
          }

          // at night, rooms whose guests are all settled go to sleep
          if ((hourAfter < 10) || (17 < hourAfter)) {
            int now = gameState.currentSeconds();
            for (int b = 0; b < gameState.map.buildings.size(); b++) {
              Tile2 building = (Tile2)gameState.map.buildings.elementAt(b);
              if ((building.occupants.size() != 0) &&
                (building.blueprint().category == 0) &&
                (!building.sleeping)) {
                boolean allSettled = true;

                for (int o = 0; o < building.occupants.size(); o++) {
                  Unit occupant = (Unit)building.occupants.elementAt(o);
                  // An occupant in activity 8 counts as settled after waiting 40, or 4 once
                  // isDue(now) holds.
                  if (BitOps.hasBits(occupant.flags, 516)) {
                    allSettled = false;
                    break;
                  }
                  if (occupant.activity != 9) {
                    if (occupant.activity == 8) {
                      boolean closed = gameState.isClosedDay();
                      if ((closed && occupant.waitTime >= 40) || (!closed && occupant.waitTime >= 40) ||
                        (occupant.waitTime >= 4 && occupant.isDue(now))) {
                        continue;
                      }
                    }
                    allSettled = false;
                  }
                }

                if (allSettled) {
                  building.sleeping = true;
                  for (int o = 0; o < building.occupants.size(); o++) {
                    ((Unit)building.occupants.elementAt(o)).setActivity(9);
                  }
                }
              }
            }
          }
          // The selection is dropped if think or move removed the selected unit.
          if ((this.selectedUnit != null) && (gameState.units.indexOf(this.selectedUnit) == -1)) {
            this.selectedUnit = null;
          }
          this.updateStep = 20;
          // If any building changed, the map caches are rebuilt once, in this order, after all
          // refreshes.
          gameState.map.live = false;
          boolean changed = false;
          for (int b = 0; b < gameState.map.buildings.size(); b++) {
            if (((Tile2)gameState.map.buildings.elementAt(b)).refresh()) {
              changed = true;
            }
          }

          gameState.map.live = true;
          if (changed) {
            gameState.map.rebuildRoutes();
            gameState.map.refreshLinks(true);
            gameState.map.recount();
            gameState.map.refreshShading(true);
            gameState.map.refreshDecor(true);
            gameState.map.refreshRooms();
            gameState.map.refreshAccess(true);
            gameState.renderer.invalidate();
          }

          this.updateStep = 21;

          this.updateStep = 22;
          // Pointer input is read only on the first pass, so double speed never doubles a tap.
          if ((pass == 0) && (this.mode == 0)) {
            this.selectionTimer -= 1;
            if (updateScroll()) {
              Unit found = findUnitAt();
              if ((this.selectedUnit != null) && (gameState.units.indexOf(this.selectedUnit) == -1)) {
                this.selectedUnit = null;
              }
              if (found == null) {
                if (this.selectedUnit != null) {
                  // Without a unit under the cursor, the selection clears on a flag-32 tile or
                  // once the 6-pass selectionTimer runs out.
                  int[] cell = getLastTileCoords();
                  if ((gameState.map.isValid(cell[0], cell[1])) &&
                    (gameState.map.tiles[cell[1]][cell[0]].hasFlag(32))) {
                    this.selectedUnit = null;
                  }
                  if (this.selectionTimer <= 0) {
                    this.selectedUnit = null;
                  }
                }
              } else {
                this.selectedUnit = found;
                this.selectionTimer = 6;
              }
              this.following = false;
            } else if ((!this.following) && (this.focusTimer > 0)) {
              Unit found = findUnitAt();
              if (found != null) {
                this.selectedUnit = found;
                this.selectionTimer = 6;
              }
            }

            if (this.following) {
              if (this.selectedUnit == null) {
                this.following = false;
              } else {
                centerOn((int)this.selectedUnit.x, (int)(this.selectedUnit.y - 10.0F - this.selectedUnit.height));
              }
            }

            // A tap opens the details of a followed unit, selects any other selected unit, or
            // opens the flag-32 tile screen.
            if (this.input.isTriggered(1048576)) {
              if (this.selectedUnit != null) {
                if (this.following) {
                  MenuScreen screen = new MenuScreen(21);
                  screen.unit = this.selectedUnit;
                  screen.item = this.selectedUnit.profile();

                  selectLayer(screen);
                  continue;
                }
                selectObject(this.selectedUnit);
                continue;
              }
              int[] cell = getLastTileCoords();
              if (gameState.map.isInside(cell[0], cell[1])) {
                Tile tile = gameState.map.tiles[cell[1]][cell[0]];
                if (tile.hasFlag(32)) {
                  MenuScreen screen = new MenuScreen(16);
                  screen.tile = tile;
                  selectLayer(screen);
                  continue;
                }
              }
            }
          }
        }
      } else if (this.mode == 1) {
        if (this.placeCooldown > 0) this.placeCooldown -= 1;
        if (pass == 0) {
          updateScroll();
          int[] cell = getLastTileCoords();
          // The cooldown is cancelled as soon as the cursor leaves the last placed cell. Each
          // placement sets it to 40.
          if ((this.placeCooldown > 0) && ((cell[0] != this.lastPlacedX) || (cell[1] != this.lastPlacedY))) {
            this.placeCooldown = 0;
          }
          if (this.input.isTriggered(1048576)) {
            Stage stage = gameState.stages[this.buildItem];
            // markedCells is indexed [row][col]. A tap outside its bounds does nothing.
            boolean outside = (cell[1] < 0) || (this.markedCells.length <= cell[1]) || (cell[0] < 0) || (this.markedCells[0].length <= cell[0]);

            if (!outside) {
              if (!this.markedCells[cell[1]][cell[0]]) {
                selectLayer(MenuScreen.message("此地不能建造"));
                continue;
              }
              if (stage.price > gameState.save.funds[0]) {
                selectLayer(MenuScreen.message("资金不足"));
                continue;
              }
              gameState.spend(stage.price);
              gameState.record(1, 2, stage.price);

              Tile tile = gameState.map.tiles[cell[1]][cell[0]];
              // The current look of a non-empty tile without flag 4 is saved, so it can be
              // restored later.
              if ((tile.kind() != -1) && (!tile.hasFlag(4))) {
                tile.history.insertElementAt(new short[] { (short)tile.kind(), (short)tile.variant() }, 0);
              }
              // Attribute-64 items use up stock, clamped at 0. Running out leaves placement mode.
              // Otherwise prepareItem marks the valid cells again.
              if (stage.hasAttribute(64)) {
                gameState.stock[this.buildItem] = GameState.max(gameState.stock[this.buildItem] - 1, 0);
              }
              gameState.map.build(this.buildItem, cell[0], cell[1]);

              if ((gameState.stages[this.buildItem].hasAttribute(64)) && (gameState.stock[this.buildItem] <= 0)) {
                setMode(0);
              } else {
                prepareItem(this.buildItem);
              }
              this.lastPlacedX = cell[0];
              this.lastPlacedY = cell[1];
              this.placeCooldown = 40;
              clearTargetFlag();
            }
          } else if (GameState.isPressed(2)) {
            gameState.clearHint();
            setMode(0);
          } else if (GameState.isPressed(12)) {
            // switch between the paired variants of an item
            int item = this.buildItem;
            // Items 64 and 102 swap with each other, and so do 63 and 101. Any other item is
            // simply prepared again.
            if (item == 64) { item = 102;
            } else if (item == 102) { item = 64;
            } else if (item == 63) { item = 101;
            } else if (item == 101) item = 63;
            prepareItem(item);
          }
        }
      } else if (this.mode == 3) {
        if (pass == 0) {
          updateScroll();
          if (this.input.isTriggered(1048576)) {
            int[] cell = getLastTileCoords();
            boolean noFunds;
            // Demolishing an area takes two taps. A flag-256 tile sets the anchor and type, and
            // the next tap removes every reachable tile of that type. A cost of 0 or less always
            // proceeds.
            if (this.anchorX != -1) {
              int cost = sumByType(this.selectedType);
              if ((cost <= 0) || (cost <= gameState.save.funds[0])) {
                gameState.map.live = false;

                Vector cells = findReachableCells();

                for (int i = 0; i < cells.size(); i++) {
                  int[] position = (int[])cells.elementAt(i);
                  Tile tile = gameState.map.tiles[position[1]][position[0]];
                  Stage definition = tile.definition();
                  if ((definition != null) && (definition.typeId == this.selectedType)) {
                    gameState.map.demolish(tile);
                  }
                }
                gameState.map.live = true;
                gameState.map.recount();
                gameState.map.refreshLinks(true);
                gameState.map.refreshShading(true);
                gameState.map.refreshDecor(true);
                gameState.map.refreshRooms();
                gameState.map.refreshAccess(true);
                resetDistances();
                enterPlacement();
                clearTargetFlag();
                noFunds = false;
              } else {
                noFunds = true;
              }
            } else if (!((cell[1] < 0) || (this.markedCells.length <= cell[1]) || (cell[0] < 0) || (this.markedCells[0].length <= cell[0]))
              && (this.markedCells[cell[1]][cell[0]])) {
              Tile tile = gameState.map.tiles[cell[1]][cell[0]];
              if (tile.hasFlag(256)) {
                this.selectedType = tile.kind();
                this.anchorX = cell[0];
                this.anchorY = cell[1];
                noFunds = false;
              } else {
                int cost = tile.removalCost();
                if ((cost > 0) && (cost > gameState.save.funds[0])) {
                  noFunds = true;
                } else {
                  gameState.spend(cost);
                  gameState.record(1, 2, cost);
                  // A single removal returns one stock unit for a flag-64 tile and one for an
                  // attached building.
                  if (tile.hasFlag(64)) {
                    gameState.stock[tile.kind()]++;
                  }
                  Tile2 attached = tile.attachedBuilding();
                  if (attached != null) {
                    gameState.stock[attached.stageIndex()]++;
                  }
                  gameState.map.demolish(tile);

                  enterPlacement();
                  clearTargetFlag();
                  noFunds = false;
                }
              }
            } else {
              noFunds = false;
            }
            if (noFunds) {
              selectLayer(MenuScreen.message("资金不足"));
              continue;
            }
          } else if (GameState.isPressed(2)) {
            gameState.clearHint();
            setMode(0);
          }
        }
      } else if (this.mode == 2) {
        if (pass == 0) {
          updateScroll();
          int[] cell = getLastTileCoords();
          if (this.input.isTriggered(1048576)) {
            boolean outside = (cell[1] < 0) || (this.markedCells.length <= cell[1]) || (cell[0] < 0) || (this.markedCells[0].length <= cell[0]);
            // Once an anchor is set, a tap charges sumVisibleZ and builds on every reachable cell
            // that canPlaceBuilding accepts. Key 13 clears the anchor.
            if (this.anchorX != -1) {
              int cost = sumVisibleZ(this.buildItem);
              if (cost > gameState.save.funds[0]) {
                selectLayer(MenuScreen.message("资金不足"));
                continue;
              }
              gameState.spend(cost);
              gameState.record(1, 2, cost);

              gameState.map.live = false;

              Vector cells = findReachableCells();

              for (int i = 0; i < cells.size(); i++) {
                int[] position = (int[])cells.elementAt(i);
                Tile tile = gameState.map.tiles[position[1]][position[0]];

                if (canPlaceBuilding(gameState.stages[this.buildItem].typeId, tile.col, tile.row)) {
                  if ((tile.kind() != -1) && (!tile.hasFlag(4))) {
                    tile.history.insertElementAt(new short[] { (short)tile.kind(), (short)tile.variant() }, 0);
                  }
                  gameState.map.build(this.buildItem, position[0], position[1]);
                }
              }
              gameState.map.live = true;
              gameState.map.recount();
              gameState.map.refreshLinks(true);
              gameState.map.refreshShading(true);
              gameState.map.refreshDecor(true);
              gameState.map.refreshRooms();
              gameState.map.refreshAccess(true);
              resetDistances();
              prepareItem(this.buildItem);
              clearTargetFlag();
            } else if (!outside) {
              this.anchorX = cell[0];
              this.anchorY = cell[1];
              nearestFreeCell(GameState.labelTexts[0], GameState.labelTexts[13]);
            }
          } else if (GameState.isPressed(2)) {
            gameState.clearHint();
            setMode(0);
          } else if (GameState.isPressed(13)) {
            gameState.clearHint();
            this.anchorX = -1;
            this.anchorY = -1;

            nearestFreeCell(GameState.labelTexts[0], GameState.labelTexts[2]);
          }
        }
      } else if ((this.mode == 6) && (pass == 0)) {
        updateScroll();
        int[] cell = getLastTileCoords();
        if (this.input.isTriggered(1048576)) {
          if (gameState.map.isInside(cell[0], cell[1])) {
            Tile tile = gameState.map.tiles[cell[1]][cell[0]];
            if (tile.definition().category == 0) {
              Tile2 room = tile.building();
              if (room.reservedGuest != -1) {
                selectLayer(MenuScreen.message("已经有预约客人"));
                continue;
              }

              // The graph is refreshed before the connectivity check, because the room must
              // connect to some category-9 tile.
              gameState.map.refreshGraph();
              if (!isConnected(gameState.map.findAll(9), tile)) {
                selectLayer(MenuScreen.message("房间和玄关不相连"));
                continue;
              }

              room.reservedGuest = this.reservingGuest.guestId;
              gameState.confirmReservation(this.reservingGuest);

              gameState.clearHint();
              setMode(0);
              display.release(this);
              // reservationResult is 1 after a successful reservation and 0 after a cancel.
              this.reservationResult = 1;
              continue;
            }
          }
        } else if (GameState.isPressed(2)) {
          gameState.clearHint();
          setMode(0);
          display.release(this);
          this.reservationResult = 0;

          continue;
        }
      }

      if (pass == 0) {
        if (GameState.isPressed(4)) {
          selectLayer(this.mainMenuScreen);
          continue;
        }
        if (GameState.isPressed(3)) {
          selectLayer(new MenuScreen(8));
          continue;
        }
        if (GameState.isPressed(7)) {
          // values[12] toggles between 0 and 1. The hint that follows depends on whether a build
          // mode is active.
          gameState.save.values[12] = ((gameState.save.values[12] + 1) % 2);

          if (gameState.save.values[12] == 1) {
            if ((this.mode != 1) && (this.mode != 2)) {
              gameState.showHint("可拆除的地方用黄色方框表示", 44);
            } else {
              gameState.showHint("可建造的地方用黄色方框表示", 44);
            }
          } else {
            gameState.clearHint();
          }
        }
      }
      this.updateStep = 23;
      // postUpdate runs only for passes that reach the end. Every `continue` above skips it.
      gameState.postUpdate();
      this.updateStep = 24;
    }

    // A requested save runs once per frame, after all passes.
    if (this.saveRequested) {
      gameState.saveGame(true);
      this.saveRequested = false;
    }
    this.updateState = -1;
    return true;
  }
}
