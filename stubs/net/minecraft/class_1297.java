// Stand-in for Minecraft's Entity (class_1297): base of every entity; nothing of it is used directly.
package net.minecraft;

public abstract class class_1297 {
}
