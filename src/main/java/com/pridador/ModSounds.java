/*
 * Holds the mod's own sound events: register() builds each one from a short name in the pridador
 * namespace and stores it in a static field, so every field stays null until register() has run.
 */
package com.pridador;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

/** The mod's own sound events. */
@Environment(EnvType.CLIENT)
public final class ModSounds {
    public static class_3414 SOFT_CLICK;
    public static class_3414 UI_CLICK;
    public static class_3414 DRIP;
    public static class_3414 THOCK;
    public static class_3414 COIN;
    public static class_3414 MARIMBA;
    public static class_3414 TICK;
    public static class_3414 POP;
    public static class_3414 CHORD;

    private ModSounds() {}

    /**
     * Call this before any field is read for playback; nine names are registered, and each field
     * takes the event that reg returns for its name.
     */
    public static void register() {
        SOFT_CLICK = reg("soft_click");
        UI_CLICK   = reg("ui_click");
        DRIP       = reg("drip");
        THOCK      = reg("thock");
        COIN       = reg("coin");
        MARIMBA    = reg("marimba");
        TICK       = reg("tick");
        POP        = reg("pop");
        CHORD      = reg("chord");
    }

    /**
     * Turns the short name into a pridador id, builds the sound event from that id and registers
     * both.
     */
    private static class_3414 reg(String name) {
        // Ids live in the pridador namespace, so sound files must use these exact names.
        class_2960 id = class_2960.method_60655("pridador", name);
        return class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
    }
}
