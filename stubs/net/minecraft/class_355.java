// Stand-in for Minecraft's PlayerListHud (class_355): the tab list; only its footer.
// Stand-in-only: stubSetFooter(text).
package net.minecraft;

public class class_355 {
    /** footer (read through PlayerListHudAccessor in the game). */
    private class_2561 field_2154;

    public void stubSetFooter(class_2561 footer) {
        this.field_2154 = footer;
    }
}
