// Stand-in for Minecraft's InputUtil (class_3675): only its key type enum.
package net.minecraft;

public class class_3675 {
    /** Stand-in for InputUtil.Type. */
    public enum class_307 {
        /** KEYSYM. */
        field_1668
    }
}
