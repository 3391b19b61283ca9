// Stand-in for Minecraft's NarrationMessageBuilder (class_6382): only a parameter type.
package net.minecraft;

public interface class_6382 {
}
