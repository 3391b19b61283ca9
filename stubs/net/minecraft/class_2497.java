// Stand-in for Minecraft's NbtInt (class_2497): an NBT int.
package net.minecraft;

public record class_2497(int value) implements class_2520 {
    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
