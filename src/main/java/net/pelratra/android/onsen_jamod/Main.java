/*
 * Boots the game, loads its localized text tables and runs the frame loop until no screens remain,
 * then exits the application. runGame attaches the display, initializes the GameLoop singleton,
 * fills the Localizer tables from the resource archive and then calls runFrame until the screen
 * stack empties. The static currentScreen and frameCountdown are shared between setScreen and that
 * loop: once the current screen reports state 3 or 0 and the countdown runs out, it is cleared.
 * Any Throwable escaping the loop is appended to a capped error log in graphicsCache.strings[10],
 * the game is saved and a message box is shown. If key bit 2048 is held, a SaveTransferForm for
 * the error then runs in its own loop.
 */
package net.pelratra.android.onsen_jamod;

import android.os.Bundle;

import game.GameState;
import game.menu.GameLoop;
import game.menu.SaveTransferForm;

import ralrarex.android.data.FileCache;
import ralrarex.android.io.DataArchive;
import ralrarex.android.io.Localizer;
import ralrarex.android.io.StringUtils;
import ralrarex.android.screen.ScreenManager;
import ralrarex.android.ui.ColorUtil;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.InterruptedSignal;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.MessageBox;
import ralrarex.android.ui.ScreenLock;
import ralrarex.android.ui.Screen;

public class Main extends IApplication {
    /**
     * Set only through setScreen; the frame loop reads it to decide when to clear it.
     */
    public static Screen currentScreen;
    /**
     * Frames left before a finished current screen is cleared; each setScreen call resets it to
     * 20.
     */
    private static int frameCountdown;

    public Main() {
        // Registers this application as the current screen, which also resets the countdown and
        // the lock.
        setScreen(this);
    }

    public static void setScreen(Screen s) {
        GameState gameState = GameState.getInstance();
        ScreenLock lock = ScreenLock.getInstance();
        currentScreen = s;
        frameCountdown = 20;
        // With no screen the second lock value comes from a setting scaled by 51, e.g. a setting
        // of 5 gives 255; with a screen it is 0.
        if (currentScreen == null) {
            lock.set(0, gameState.graphicsCache.settings[3] * 51);
        } else {
            lock.set(0, 0);
        }
    }

    @Override
    protected final void runGame() {
        DataArchive archive;
        GameState gameState = GameState.getInstance();
        Display display = Display.getInstance();
        display.setBackgroundColor(ColorUtil.rgb(70, 28, 142));
        GameLoop gameLoop = GameLoop.getInstance();
        display.attach(this);
        gameLoop.initialize(gameState.gameInfo);
        Display.getInstance().refresh();

        // Load the soft key and text tables from the resource archive
        archive = null;
        try {
            archive = new DataArchive(FileCache.read(1, 0));
            String[] s2;
            String[] s1 = StringUtils.readLines(archive, "softkey.txt");
            if (s1 != null) {
                String[][] softkeyTable = new String[s1.length][];
                // The loop exits only once every line has been split on tabs, so Localizer
                // receives a fully filled table; a null read leaves the existing table untouched.
                for (int i = 0;; i++)
                {
                    if (i >= softkeyTable.length)
                    {
                        Localizer.setTable(softkeyTable);
                        break;
                    }
                    softkeyTable[i] = StringUtils.split(s1[i], "\t", false);
                }
            }

            s2 = StringUtils.readLines(archive, "text.txt");
            if (s2 != null) {
                String[][] textTable = new String[s2.length][];
                for (int i = 0;; i++) {
                    if (i >= textTable.length) {
                        // The text table goes through setTableByLength rather than setTable.
                        Localizer.setTableByLength(textTable);
                        break;
                    }
                    textTable[i] = StringUtils.split(s2[i], "\t", false);
                }
            }
        } catch (Exception e) {
        } finally {
            // Runs whether or not loading succeeded; archive is still null if the DataArchive
            // constructor threw.
            if (archive != null) {
                archive.clear();
            }
        }

        try {
            // Runs until the screen stack is empty; an InterruptedSignal ends the frame early but
            // not the screen check below.
            while (gameLoop.screenCount() > 0) {
                try {
                    gameLoop.runFrame();
                } catch (InterruptedSignal e) {

                }
                // The countdown is only decremented while the screen is in state 3 or 0, and it is
                // compared before decrementing. Starting at 20, the screen is cleared on the 21st
                // such frame.
                if (currentScreen != null && (currentScreen.getState() == 3 || currentScreen.getState() == 0) && frameCountdown-- <= 0) {
                    setScreen(null);
                }
            }
        } catch (Throwable caught) {
            boolean showReport = false;
            Throwable error = caught;
            // The error log is written and saved only when game data exists; otherwise only the
            // message box appears.
            if (gameState.gameData != null) {
                // Append the error and the current screen stack to the stored error log
                String sb = "";
                int i = 0;
                while (i < gameLoop.screenCount()) {
                    // Each screen on the stack is listed on its own line after the error text.
                    sb = new StringBuilder(String.valueOf(sb)).append(gameLoop.getScreen(i)).append("\n").toString();
                    i++;
                }
                String[] strings = gameState.graphicsCache.strings;
                // New entries are appended as error, a colon, then the screen list, after whatever
                // the log already held.
                strings[10] = new StringBuilder(String.valueOf(strings[10])).append(error.toString()).append(":").append(sb).toString();
                // Keeps only the newest 1024 characters, e.g. a 1300-character log drops its first
                // 276.
                if (gameState.graphicsCache.strings[10].length() > 1024) {
                    strings = gameState.graphicsCache.strings;
                    strings[10] = strings[10].substring(gameState.graphicsCache.strings[10].length() - 1024);
                }
                // A failed save is ignored so that the error message is still shown.
                try {
                    gameState.saveGame();
                } catch (Exception e) {
                }
                MessageBox msg = new MessageBox(0, "错误");
                msg.setText(new StringBuilder("发生错误。").append("").toString());
                msg.show();
                // The key state is read after the message box's show call.
                if ((display.getKeyState() & 2048) != 0) {
                    showReport = true;
                }
            } else {
                MessageBox msg2 = new MessageBox(0, "错误");
                msg2.setText(new StringBuilder("发生错误。").append("").toString());
                msg2.show();
                if ((display.getKeyState() & 2048) != 0) {
                    showReport = true;
                }
            }
            if (showReport) {
                gameLoop.pauseAll();
                // Pauses every screen and pushes a form carrying the caught error. The loop below
                // runs it and drops exceptions from each frame, ending only when the stack is
                // empty.
                gameLoop.pushScreen(null, new SaveTransferForm(error));
                while (gameLoop.screenCount() > 0) {
                    try {
                        gameLoop.runFrame();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // Reached after a normal end of the loop or after the error handling.
        exitApplication();
    }

    @Override
    public final void requestStop() {
        // Stopping is requested as a pop on the loop, not done directly.
        GameLoop.getInstance().requestPop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final ScreenManager getMessageQueue() {
        // The GameLoop singleton doubles as this application's message queue.
        return GameLoop.getInstance();
    }
}
