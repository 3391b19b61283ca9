// Stand-in for Minecraft's RegistryOps (class_6903): ops that may look up registries; here it only
// hands every call to the ops it wraps.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public class class_6903<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;

    public class_6903(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public T createString(String value) {
        return delegate.createString(value);
    }

    @Override
    public T createInt(int value) {
        return delegate.createInt(value);
    }

    @Override
    public T createList(List<T> values) {
        return delegate.createList(values);
    }

    @Override
    public T createMap(Map<String, T> values) {
        return delegate.createMap(values);
    }

    @Override
    public Optional<String> getStringValue(T input) {
        return delegate.getStringValue(input);
    }

    @Override
    public Optional<Number> getNumberValue(T input) {
        return delegate.getNumberValue(input);
    }

    @Override
    public Optional<List<T>> getList(T input) {
        return delegate.getList(input);
    }

    @Override
    public Optional<Map<String, T>> getMap(T input) {
        return delegate.getMap(input);
    }
}
