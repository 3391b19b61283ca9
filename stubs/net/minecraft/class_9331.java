// Stand-in for Minecraft's ComponentType<T> (class_9331): the key of one item component, e.g. "minecraft:lore".
// Stand-in-only: public constructor (id), stubId().
package net.minecraft;

public final class class_9331<T> {
    private final String id;

    public class_9331(String id) {
        this.id = id;
    }

    public String stubId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
