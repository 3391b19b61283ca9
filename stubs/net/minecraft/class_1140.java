// Stand-in for Minecraft's SoundSystem (class_1140): only its play-result enum.
package net.minecraft;

public class class_1140 {
    /** Stand-in for SoundSystem.PlayResult. */
    public enum class_11518 {
        /** Not played. */
        field_60955,
        /** Stand-in only: played. */
        STARTED
    }
}
