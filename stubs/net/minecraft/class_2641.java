// Stand-in for Minecraft's CommandTreeS2CPacket (class_2641): the server's command list arriving.
// Stand-in-only: public constructor.
package net.minecraft;

public class class_2641 implements class_2596<Object> {
    public class_2641() {}
}
