// Stand-in for Minecraft's AbstractTexture (class_1044): base of the registered textures.
package net.minecraft;

public abstract class class_1044 {
}
