// Stand-in for Minecraft's CommandSource (class_2172): the source type of command dispatchers.
package net.minecraft;

public interface class_2172 {
}
