package game.menu;

import game2.NameInputDialog;
import ralrarex.android.data.FileCache;
import ralrarex.android.ui.ColorUtil;
import ralrarex.android.ui.MessageBox;
import app.battle.MainScene;

/**
 * The title screen (GameState.mainScreen), shown after the boot and by "回标题页": the title sheet
 * with the start menu (MenuScreen mode 14) over it. Its choice: 0 continue the newest save (none: a
 * new game; a save that does not read is refused), 1 a new game under the inn name asked for (an
 * empty name is refused), 2 delete the saves; then the map screen.
 */
public final class TitleForm extends GameForm {
	private MenuScreen menu;

	public TitleForm() {
		super(0);
	}

	@Override
	public final boolean load() {
		super.load();
		menu = null;
		return true;
	}

	@Override
	public final void draw(ColorUtil g) {
		g.setColor(ColorUtil.rgb(70, 28, 142));
		g.fillRect(0.0f, 0.0f, MainScene.mainPanel.getWidth(), MainScene.mainPanel.getHeight());
		g.setOrigin((MainScene.mainPanel.getWidth() - 240) / 2, (MainScene.mainPanel.getHeight() - 240) / 2);
		gameState.drawLogo(g, 0, 0, 0, 0);
		gameState.drawLogo(g, 120, 70, 1, 0);
		g.setOrigin(0, 0);
	}

	/** Runs when the start menu has closed (or before it is first opened), then opens it again. */
	@Override
	public final boolean update() {
		int choice = menu == null ? -1 : menu.choice;
		int[] dates = gameState.graphicsCache.ints;
		if (choice == 0) {
			// The save entries 1-4 keep their date in ints[6..9], -1 when empty.
			int entry = 0;
			for (int k = 0; k < 4; k++)
				if (dates[6 + k] >= 0 && (entry == 0 || dates[6 + k] > dates[5 + entry]))
					entry = 1 + k;
			if (entry > 0 && gameState.loadGame(entry))
				return display.showScreen(gameState.statusInfo);
			if (entry > 0) {
				// A save that does not read (its checksum fails) is refused with the load's message.
				MessageBox box = new MessageBox(0, "错误");
				box.setText("读取失败。");
				box.show();
			} else
				choice = 1;
		}
		if (choice == 1) {
			String name = new NameInputDialog("旅馆名", "").runModal(input);
			if (name != null && name.length() > 0) {
				gameState.newGame(name, 0);
				return display.showScreen(gameState.statusInfo);
			}
		} else if (choice == 2) {
			for (int k = 0; k < 4; k++) {
				FileCache.forSlot(0).writeEntry(1 + k, new byte[0]);
				dates[6 + k] = -1;
			}
			gameState.saveGame();
		}
		menu = new MenuScreen(14, 82, 140);
		return switchTo(menu);
	}
}
