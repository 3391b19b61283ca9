// Stand-in for Minecraft's ScoreboardEntry (class_9011): one score line — holder, value, optional display text.
// Stand-in-only: the record constructor (owner, value, display or null).
package net.minecraft;

public record class_9011(String comp_2127, int value, class_2561 display) {
    /** hidden: holders starting with '#' are not shown. */
    public boolean method_55385() {
        return comp_2127.startsWith("#");
    }

    /** name: the display text, else the holder name. */
    public class_2561 method_55387() {
        return display != null ? display : class_2561.method_43470(comp_2127);
    }
}
