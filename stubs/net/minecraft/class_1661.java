// Stand-in for Minecraft's PlayerInventory (class_1661): 41 slots — 0-8 hotbar, 9-35 the rest of the
// main inventory, 36-39 armour (feet to head), 40 off hand.
// Stand-in-only: stubSet(slot, stack) from class_1263.
package net.minecraft;

public class class_1661 extends class_1277 {
    public class_1661() {
        super(41);
    }
}
