// Stand-in for Minecraft's Potion (class_1842): a potion kind, known by its id path.
// Stand-in-only: public constructor, stubId(), stubName().
package net.minecraft;

public class class_1842 {
    private final String id;

    public class_1842(String id) {
        this.id = id;
    }

    /** The id path, e.g. "swiftness". */
    public String stubId() {
        return id;
    }

    /** Readable name, e.g. "Fire Resistance". */
    public String stubName() {
        return class_1792.readable(id);
    }

    @Override
    public String toString() {
        return "minecraft:" + id;
    }
}
