// Stand-in for Minecraft's InGameHud (class_329): the in-game overlay; only the tab list.
// Stand-in-only: public constructor.
package net.minecraft;

public class class_329 {
    private final class_355 playerList = new class_355();

    public class_329() {}

    /** getPlayerListHud. */
    public class_355 method_1750() {
        return playerList;
    }
}
