// Stand-in for Minecraft's NbtElement (class_2520): one NBT value; toString() gives its SNBT text,
// which class_2522 (StringNbtReader) reads back.
package net.minecraft;

public interface class_2520 {
}
