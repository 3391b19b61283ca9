// Stand-in for Minecraft's ScreenHandler (class_1703): the slots of an open menu and its sync id.
// Stand-in-only: public constructor (any subclass, even new class_1703(id) {}); stubAddSlot(slot);
// stubCursor()/stubSetCursor(stack), the stack held on the mouse; stubChest(syncId, container, playerInv)
// builds a chest-style menu: every container slot, then player slots 9-35, then the hotbar 0-8.
package net.minecraft;

public abstract class class_1703 {
    public final class_2371<class_1735> field_7761 = class_2371.method_10211();
    public final int field_7763;
    private class_1799 cursor = class_1799.field_8037;

    protected class_1703(int syncId) {
        this.field_7763 = syncId;
    }

    public class_1735 stubAddSlot(class_1735 slot) {
        slot.field_7874 = field_7761.size();
        field_7761.add(slot);
        return slot;
    }

    public class_1799 stubCursor() {
        return cursor;
    }

    public void stubSetCursor(class_1799 stack) {
        cursor = stack == null ? class_1799.field_8037 : stack;
    }

    public static class_1703 stubChest(int syncId, class_1263 container, class_1661 playerInventory) {
        class_1703 h = new class_1703(syncId) {};
        for (int i = 0; i < container.method_5439(); i++) h.stubAddSlot(new class_1735(container, i, 0, 0));
        for (int i = 9; i < 36; i++) h.stubAddSlot(new class_1735(playerInventory, i, 0, 0));
        for (int i = 0; i < 9; i++) h.stubAddSlot(new class_1735(playerInventory, i, 0, 0));
        return h;
    }
}
