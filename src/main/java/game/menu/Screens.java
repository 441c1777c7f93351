package game.menu;

import ralrarex.android.screen.Screen;

// Another name the menu code uses for the screen stack: every method delegates to GameLoop.getInstance().
final class Screens {
    static Screen top() {
        return GameLoop.getInstance().topScreen();
    }

    static int count() {
        return GameLoop.getInstance().screenCount();
    }

    static Screen get(int index) {
        return GameLoop.getInstance().getScreen(index);
    }
}
