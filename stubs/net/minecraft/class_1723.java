// Stand-in for Minecraft's PlayerScreenHandler (class_1723): the player's own menu (sync id 0):
// 0 crafting result, 1-4 crafting grid, 5-8 armour (head to feet), 9-35 main, 36-44 hotbar, 45 off hand.
package net.minecraft;

public class class_1723 extends class_1703 {
    public class_1723(class_1661 inventory) {
        super(0);
        class_1277 crafting = new class_1277(5);
        for (int i = 0; i < 5; i++) stubAddSlot(new class_1735(crafting, i, 0, 0));
        for (int i = 0; i < 4; i++) stubAddSlot(new class_1735(inventory, 39 - i, 0, 0));
        for (int i = 9; i < 36; i++) stubAddSlot(new class_1735(inventory, i, 0, 0));
        for (int i = 0; i < 9; i++) stubAddSlot(new class_1735(inventory, i, 0, 0));
        stubAddSlot(new class_1735(inventory, 40, 0, 0));
    }
}
