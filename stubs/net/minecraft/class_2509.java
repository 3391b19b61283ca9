// Stand-in for Minecraft's NbtOps (class_2509): builds and reads NBT values for codecs.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public class class_2509 implements DynamicOps<class_2520> {
    public static final class_2509 field_11560 = new class_2509();

    private class_2509() {}

    @Override
    public class_2520 createString(String value) {
        return new class_2519(value);
    }

    @Override
    public class_2520 createInt(int value) {
        return new class_2497(value);
    }

    @Override
    public class_2520 createList(List<class_2520> values) {
        return new class_2499(List.copyOf(values));
    }

    @Override
    public class_2520 createMap(Map<String, class_2520> values) {
        return new class_2487(values);
    }

    @Override
    public Optional<String> getStringValue(class_2520 input) {
        // A value of the wrong type gives an empty Optional in this stub, where DataFixerUpper's
        // DynamicOps reports a DataResult error.
        return input instanceof class_2519 s ? Optional.of(s.value()) : Optional.empty();
    }

    @Override
    public Optional<Number> getNumberValue(class_2520 input) {
        return input instanceof class_2497 i ? Optional.of(i.value()) : Optional.empty();
    }

    @Override
    public Optional<List<class_2520>> getList(class_2520 input) {
        return input instanceof class_2499 l ? Optional.of(l.value()) : Optional.empty();
    }

    @Override
    public Optional<Map<String, class_2520>> getMap(class_2520 input) {
        return input instanceof class_2487 c ? Optional.of(c.map()) : Optional.empty();
    }
}
