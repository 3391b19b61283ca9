// Stand-in for Minecraft's PlayerEntityRenderState (class_10055): what a player is drawn from; only its name.
package net.minecraft;

public class class_10055 {
    /** The player's name text (nullable). */
    public class_2561 field_53525;
}
