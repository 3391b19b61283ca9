// Stand-in for Minecraft's Registry<T> (class_2378): id <-> value, iterated in registration order.
// Stand-in-only: public constructor.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class class_2378<T> implements Iterable<T> {
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();

    public class_2378() {}

    /** register: adds (or replaces) the entry under id and returns it. */
    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
        synchronized (registry) {
            // A repeated id replaces the entry here; Minecraft's registries throw on it.
            V old = registry.byId.put(id, entry);
            if (old != null) registry.ids.remove(old);
            registry.ids.put(entry, id);
        }
        return entry;
    }

    /** getId: null when the value is not registered. */
    public synchronized class_2960 method_10221(T value) {
        return ids.get(value);
    }

    /** containsId. */
    public synchronized boolean method_10250(class_2960 id) {
        return byId.containsKey(id);
    }

    /** get: null when nothing is registered under id. */
    public synchronized T method_63535(class_2960 id) {
        return byId.get(id);
    }

    /** streamEntries. */
    public synchronized Stream<class_6880.class_6883<T>> method_42017() {
        return byId.values().stream().map(class_6880.class_6883::new).toList().stream();
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return java.util.List.copyOf(byId.values()).iterator();
    }
}
