// Stand-in for Minecraft's InventoryScreen (class_490): the player's inventory screen.
package net.minecraft;

public class class_490 extends class_465<class_1703> {
    public class_490(class_1703 handler) {
        super(handler, class_2561.method_43470("Inventory"));
    }

    /** drawEntity: draws nothing. */
    public static void method_2486(class_332 ctx, int x1, int y1, int x2, int y2, int size, float scale,
                                   float mouseX, float mouseY, class_1309 entity) {}
}
