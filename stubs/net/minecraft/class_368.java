// Stand-in for Minecraft's Toast (class_368).
package net.minecraft;

public interface class_368 {
    /** getVisibility. */
    class_369 method_61988();

    /** update. */
    void method_61989(class_374 manager, long time);

    /** getWidth. */
    default int method_29049() { return 160; }

    /** getHeight. */
    default int method_29050() { return 32; }

    /** draw. */
    void method_1986(class_332 ctx, class_327 textRenderer, long startTime);

    /** Stand-in for Toast.Visibility. */
    enum class_369 {
        /** SHOW. */
        field_2210,
        /** HIDE. */
        field_2209
    }
}
