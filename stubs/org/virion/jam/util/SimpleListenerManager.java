// Stand-in for SimpleListenerManager of the JAM Swing library (org.virion.jam), which no registry serves:
// a small working replacement written from its callers in this project.
package org.virion.jam.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a list of SimpleListeners and notifies them all on fire(). Itself a SimpleListener,
 * so one manager can be chained to another.
 */
public class SimpleListenerManager implements SimpleListener {
    private final List<SimpleListener> listeners = new CopyOnWriteArrayList<SimpleListener>();

    public SimpleListenerManager() {
    }

    /** A manager holding the listeners <code>other</code> holds now. */
    public SimpleListenerManager(SimpleListenerManager other) {
        listeners.addAll(other.listeners);
    }

    public void add(SimpleListener listener) {
        listeners.add(listener);
    }

    public void remove(SimpleListener listener) {
        listeners.remove(listener);
    }

    public int size() {
        return listeners.size();
    }

    public void fire() {
        for (SimpleListener listener : listeners) {
            listener.objectChanged();
        }
    }

    public void objectChanged() {
        fire();
    }
}
