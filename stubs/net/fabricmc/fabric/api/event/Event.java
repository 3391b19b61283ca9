// Stand-in for Fabric API's Event<T>: keeps listeners in order; the invoker calls them all.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** {@code combine} builds an invoker that runs over the live listener list. */
    public Event(Function<List<T>, T> combine) {
        this.invoker = combine.apply(listeners);
    }

    /**
     * No phase argument here, unlike Fabric's Event, which can also register a listener under a
     * phase.
     */
    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }
}
