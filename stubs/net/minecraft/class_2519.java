// Stand-in for Minecraft's NbtString (class_2519): an NBT string, written double-quoted.
package net.minecraft;

public record class_2519(String value) implements class_2520 {
    @Override
    public String toString() {
        return quote(value);
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
