// Stand-in for Minecraft's CloseHandledScreenC2SPacket (class_2815): tells the server a menu was closed.
// Stand-in-only: stubSyncId().
package net.minecraft;

public class class_2815 implements class_2596<Object> {
    private final int syncId;

    public class_2815(int syncId) {
        this.syncId = syncId;
    }

    public int stubSyncId() {
        return syncId;
    }

    @Override
    public String toString() {
        return "close menu " + syncId;
    }
}
