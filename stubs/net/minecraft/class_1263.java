// Stand-in for Minecraft's Inventory (class_1263): numbered item slots.
// Stand-in-only: stubSet(slot, stack) puts a stack into a slot.
package net.minecraft;

public interface class_1263 {
    /** size. */
    int method_5439();

    /** getStack. */
    class_1799 method_5438(int slot);

    void stubSet(int slot, class_1799 stack);
}
