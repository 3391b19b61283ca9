// Stand-in for Minecraft's SoundEvent (class_3414): a sound id.
package net.minecraft;

public class class_3414 {
    private final class_2960 id;

    private class_3414(class_2960 id) {
        this.id = id;
    }

    /** of(id). */
    public static class_3414 method_47908(class_2960 id) {
        return new class_3414(id);
    }

    /** Stand-in only: the sound id. */
    public class_2960 stubId() {
        return id;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
