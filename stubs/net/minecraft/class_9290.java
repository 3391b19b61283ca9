// Stand-in for Minecraft's LoreComponent (class_9290): the lore lines under an item's name.
package net.minecraft;

import java.util.List;

public record class_9290(List<class_2561> comp_2400) {
    /** Stand-in only: lore from plain lines. */
    public static class_9290 stubOf(String... lines) {
        return new class_9290(java.util.Arrays.stream(lines).<class_2561>map(class_2561::method_43470).toList());
    }
}
