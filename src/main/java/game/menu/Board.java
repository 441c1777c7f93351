package game.menu;

import app.battle.Effect;
import app.battle.MainScene;
import ralrarex.android.gesture.GestureTarget;

// Another name the forms use for the layer the screens are painted on: every method delegates,
// to Display or to the main touch layer (MainScene.mainPanel, a form's theme).
final class Board {
    static int getWidth() {
        return Display.width();
    }

    static int getHeight() {
        return Display.height();
    }

    static int getScreenWidth() {
        return Display.width();
    }

    static int getScreenHeight() {
        return Display.height();
    }

    static int screenWidth() {
        return Display.width();
    }

    static int screenHeight() {
        return Display.height();
    }

    static Effect createEvent(int kind, int x, int y, int frameIndex, GestureTarget target) {
        return MainScene.mainPanel.createTimedEffect(kind, x, y, frameIndex, target);
    }
}
