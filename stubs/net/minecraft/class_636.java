// Stand-in for Minecraft's ClientPlayerInteractionManager (class_636): clickSlot applies the click to
// the player's open menu directly (no server): PICKUP swaps the slot with the cursor stack,
// QUICK_MOVE moves the slot's stack to the first empty slot of the other side (container <-> player).
// A console that plays a server menu (e.g. turning a page) can subclass it and override method_2906.
// Stand-in-only: public constructor.
package net.minecraft;

public class class_636 {
    public class_636() {}

    /** clickSlot. */
    public void method_2906(int syncId, int slotId, int button, class_1713 action, class_1657 player) {
        class_1703 h = player.field_7512;
        if (h == null || h.field_7763 != syncId || slotId < 0 || slotId >= h.field_7761.size()) return;
        class_1735 slot = h.field_7761.get(slotId);
        if (action == class_1713.field_7790) {
            class_1799 held = h.stubCursor();
            h.stubSetCursor(slot.method_7677());
            slot.stubSet(held);
        } else if (action == class_1713.field_7794) {
            class_1799 st = slot.method_7677();
            if (st.method_7960()) return;
            boolean fromPlayer = slot.field_7871 instanceof class_1661;
            // Moves only whole stacks into empty slots; the game also merges into matching stacks.
            for (class_1735 other : h.field_7761) {
                if ((other.field_7871 instanceof class_1661) == fromPlayer || !other.method_7677().method_7960()) continue;
                other.stubSet(st);
                slot.stubSet(class_1799.field_8037);
                return;
            }
        }
    }
}
