// Stand-in for Minecraft's Item (class_1792): an item kind with an id such as "minecraft:diamond";
// its name is the id path made readable ("Diamond"). A new item registers itself in
// class_7923.field_41178, so items are best made through class_1802.byId.
// Stand-in-only: public constructor (id), stubId().
package net.minecraft;

public class class_1792 implements class_1935 {
    private final String id;

    public class_1792(String id) {
        class_2960 key = class_2960.method_60654(id);
        this.id = key.toString();
        class_2378.method_10230(class_7923.field_41178, key, this);
    }

    /** The full id, e.g. "minecraft:diamond". */
    public String stubId() {
        return id;
    }

    /** getName. */
    public class_2561 method_63680() {
        // The game takes an item's name from its translation key, not from the id path.
        return class_2561.method_43470(readable(id.substring(id.indexOf(':') + 1)));
    }

    @Override
    public class_1792 method_8389() {
        return this;
    }

    @Override
    public String toString() {
        return id;
    }

    /** "fire_resistance" -> "Fire Resistance". */
    static String readable(String path) {
        StringBuilder sb = new StringBuilder();
        for (String w : path.substring(path.lastIndexOf('/') + 1).split("_")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    /** Stand-in for Item.TooltipContext (class_9635). */
    public interface class_9635 {
        /** create. */
        static class_9635 method_59528(class_1937 world) {
            return new class_9635() {};
        }
    }
}
