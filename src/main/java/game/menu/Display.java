package game.menu;

import app.battle.MainScene;

// The menu code's name for the 240-unit layer the screens are painted on (app.battle.EffectLayer,
// MainScene.mainPanel): its size in layer units, and the side inset that the corner soft keys of
// the status bar take (0 unless the status bar is in its corner layout).
final class Display {
    static int width() {
        return MainScene.mainPanel.getPercentX();
    }

    static int height() {
        return MainScene.mainPanel.getPercentY();
    }

    static int margin() {
        return MainScene.mainPanel.getHudOffset();
    }
}
