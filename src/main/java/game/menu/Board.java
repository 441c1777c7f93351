package game.menu;

import ralrarex.android.ui.Display;

// Another name the menu code uses for the display size: every method delegates to Display.
final class Board {
    static int getWidth() {
        return Display.width();
    }

    static int getHeight() {
        return Display.height();
    }
}
