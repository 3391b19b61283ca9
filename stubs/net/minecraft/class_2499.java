// Stand-in for Minecraft's NbtList (class_2499): an NBT list, written [a,b,...].
package net.minecraft;

import java.util.List;
import java.util.stream.Collectors;

public record class_2499(List<class_2520> value) implements class_2520 {
    @Override
    public String toString() {
        return value.stream().map(Object::toString).collect(Collectors.joining(",", "[", "]"));
    }
}
