// Stand-in for Minecraft's BipedEntityModel (class_572): a two-armed model; only its arms.
package net.minecraft;

public class class_572 {
    /** rightArm. */
    public final class_630 field_3401 = new class_630();
    /** leftArm. */
    public final class_630 field_27433 = new class_630();
}
