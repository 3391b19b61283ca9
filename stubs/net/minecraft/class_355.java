// Stand-in for Minecraft's PlayerListHud (class_355): the tab list; only its footer.
// Stand-in-only: stubSetFooter(text). It implements the mod's accessor mixin itself, as weaving would.
package net.minecraft;

import com.pridador.mixin.PlayerListHudAccessor;

public class class_355 implements PlayerListHudAccessor {
    /** footer (read through PlayerListHudAccessor in the game). */
    private class_2561 field_2154;

    public void stubSetFooter(class_2561 footer) {
        this.field_2154 = footer;
    }

    @Override
    public class_2561 getFooter() {
        return field_2154;
    }
}
