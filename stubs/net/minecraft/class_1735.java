// Stand-in for Minecraft's Slot (class_1735): one slot of a menu, showing slot `index` of an inventory.
// Stand-in-only: stubSet(stack) writes the stack into that inventory slot.
package net.minecraft;

public class class_1735 {
    public final class_1263 field_7871;
    /** The slot's number in its menu (set when added to a class_1703). */
    public int field_7874;
    private final int index;

    /**
     * x and y are dropped here; the game's Slot keeps them as its position.
     */
    public class_1735(class_1263 inventory, int index, int x, int y) {
        this.field_7871 = inventory;
        this.index = index;
    }

    /** getStack. */
    public class_1799 method_7677() {
        return field_7871.method_5438(index);
    }

    public void stubSet(class_1799 stack) {
        field_7871.stubSet(index, stack);
    }
}
