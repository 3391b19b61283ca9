// Stand-in for Minecraft's ModelPart (class_630): one posable part; its rotation angles.
package net.minecraft;

public class class_630 {
    /** pitch. */
    public float field_3654;
    /** yaw. */
    public float field_3675;
    /** roll. */
    public float field_3674;
}
