// Stand-in for Minecraft's ClientWorld (class_638): the world the client is in; a new one = a (re)join.
// Stand-in-only: public constructor.
package net.minecraft;

public class class_638 extends class_1937 {
    public class_638() {}
}
