// Stand-in for Minecraft's Registries (class_7923): the item, sound and potion registries.
// Items register themselves when made (class_1792), so the item registry holds every class_1802
// constant plus whatever the console made with class_1802.byId.
package net.minecraft;

public final class class_7923 {
    private class_7923() {}

    public static final class_2378<class_1792> field_41178 = new class_2378<>();
    public static final class_2378<class_3414> field_41172 = new class_2378<>();
    public static final class_2378<class_1842> field_41179 = new class_2378<>();

    static {
        // The game also registers water, awkward, and long_ and strong_ potion variants.
        for (String p : new String[] {"swiftness", "slowness", "strength", "weakness", "healing", "harming",
                "regeneration", "poison", "fire_resistance", "water_breathing", "night_vision", "invisibility",
                "leaping", "slow_falling", "turtle_master"}) {
            class_2378.method_10230(field_41179, class_2960.method_60655("minecraft", p), new class_1842(p));
        }
        class_1802.stubLoad();
    }
}
