// Stand-in of the Fabric API (no Fabric server can be had here): only the members Solrolor and the
// stand-in server call.
// Fabric builds events with EventFactory; here the invoker factory is handed to the constructor.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private static final List<Event<?>> ALL = new CopyOnWriteArrayList<>();

    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
        ALL.add(this);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }

    /** Drops every listener, so that a new stand-in server starts with none (Fabric has one per JVM). */
    public static void clearAll() {
        ALL.forEach(event -> event.listeners.clear());
    }
}
