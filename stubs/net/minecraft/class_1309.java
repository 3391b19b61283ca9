// Stand-in for Minecraft's LivingEntity (class_1309): base of players; nothing of it is used directly.
package net.minecraft;

public abstract class class_1309 extends class_1297 {
}
