/* Stand-in for Fabric API (served by no registry we reach): an event holds its listeners in order. */
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {

    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** The stand-in game fires an event by calling each of these. */
    public List<T> listeners() {
        return listeners;
    }
}
