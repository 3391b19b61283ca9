// Stand-in for Minecraft's Items (class_1802): the item constants the mod uses.
// Stand-in-only: byId("diamond") / byId("minecraft:diamond") gives the registered item, making
// (and registering) a new one for an unknown id.
package net.minecraft;

import java.util.Locale;

public final class class_1802 {
    private class_1802() {}

    public static final class_1792 field_8162 = byId("air");
    public static final class_1792 field_8574 = byId("potion");
    public static final class_1792 field_8436 = byId("splash_potion");
    public static final class_1792 field_8150 = byId("lingering_potion");
    public static final class_1792 field_8087 = byId("tipped_arrow");
    public static final class_1792 field_8598 = byId("enchanted_book");
    public static final class_1792 field_8407 = byId("paper");

    public static synchronized class_1792 byId(String id) {
        class_2960 key = class_2960.method_60654(id.trim().toLowerCase(Locale.ROOT).replace(' ', '_'));
        class_1792 known = class_7923.field_41178.method_63535(key);
        return known != null ? known : new class_1792(key.toString());
    }

    /** Loads the constants (called by class_7923 so the item registry is filled). */
    static void stubLoad() {}
}
