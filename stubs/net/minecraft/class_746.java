// Stand-in for Minecraft's ClientPlayerEntity (class_746): the local player and its connection
// (field_3944; set it to null to play "not connected").
// Stand-in-only: public constructor (name, uuid).
package net.minecraft;

import java.util.UUID;

public class class_746 extends class_1657 {
    /** networkHandler. */
    public class_634 field_3944 = new class_634();

    public class_746(String name, UUID uuid) {
        super(name, uuid);
    }
}
