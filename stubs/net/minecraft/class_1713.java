// Stand-in for Minecraft's SlotActionType (class_1713): how a slot is clicked.
package net.minecraft;

/**
 * Two kinds only; the game's SlotActionType also has SWAP, CLONE, THROW, QUICK_CRAFT and
 * PICKUP_ALL.
 */
public enum class_1713 {
    /** PICKUP. */
    field_7790,
    /** QUICK_MOVE (shift-click). */
    field_7794
}
