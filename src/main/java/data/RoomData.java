package data;

import game.GameState;
import game.menu.GameForm;
import ralrarex.android.io.Localizer;
import ralrarex.android.io.StringUtils;

/**
 * Data entry with three id lists, a label and flags, parsed from a
 * tab-separated line.
 */

public final class RoomData extends Entity {
    public int selectedIndex;
    public boolean locked;

    public int[] rewardIds;
    public int[] costIds;
    public int[] ids;
    public String label;

    public RoomData(int index, String line) {
        this.index = index;
        String[] v = StringUtils.split(line, "\t", true);
        rewardIds = game.GameState.parseIntArray(v[0]);
        costIds = game.GameState.parseIntArray(v[1]);
        ids = game.GameState.parseIntArray(v[2]);
        label = v[3];
        flags = Integer.parseInt(v[4]);
    }

    public final String getName() {
        GameState game = GameState.getInstance();
        // With exactly one reward id the room uses that record's label; zero or several ids fall
        // back to the localized generic room text.
        return rewardIds.length == 1 ? game.facilityTypes[rewardIds[0]].title : Localizer.localizeText("\u5ba2\u623f");
    }

    public final void setSelectedIndex(int index) {
        GameState.getInstance();
        selectedIndex = index;
    }

    /** Localized "相互" when flag 1 is set, otherwise the name formatted into "<0>旁的". */
    public final String getDescription() {
        return hasFlag(1) ? Localizer.localizeText("\u76f8\u4e92") : GameForm.formatLocalized("<0>\u65c1\u7684", getName());
    }
}
