// Stand-in for Minecraft's SoundInstance (class_1113): a sound to play, known by its id.
package net.minecraft;

public interface class_1113 {
    /** getId. */
    class_2960 method_4775();
}
