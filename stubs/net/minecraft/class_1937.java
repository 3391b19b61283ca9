// Stand-in for Minecraft's World (class_1937): its scoreboard and registry manager.
package net.minecraft;

public abstract class class_1937 {
    private final class_269 scoreboard = new class_269();
    private final class_5455 registries = new class_5455();

    /** getScoreboard. */
    public class_269 method_8428() {
        return scoreboard;
    }

    /** getRegistryManager. */
    public class_5455 method_30349() {
        return registries;
    }
}
