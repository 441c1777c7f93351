package game.menu;

import app.battle.MainScene;

// Another name the map screen uses for the display and its touch layer: every method delegates,
// margin to Display, the others to the main touch layer (MainScene.mainPanel, a form's theme).
final class Screen {
    static int margin() {
        return Display.margin();
    }

    static int width() {
        return MainScene.mainPanel.getPercentX();
    }

    static int height() {
        return MainScene.mainPanel.getPercentY();
    }

    static boolean hasOption(int id) {
        return MainScene.mainPanel.hasTargetWithId(id);
    }
}
