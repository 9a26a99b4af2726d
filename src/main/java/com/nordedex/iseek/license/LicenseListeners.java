/*
 * Keeps two static lists of licence-change listeners, strong and weak, and fire notifies both.
 * Collected weak references are pruned in both removeWeak and fire. The copy-on-write lists let
 * that pruning happen during iteration, because each loop walks a snapshot.
 */
package com.nordedex.iseek.license;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.virion.jam.util.SimpleListener;

/**
 * The listeners told when the licence changes. Weak listeners are dropped once nothing else refers to them.
 */
final class LicenseListeners {
    private static final List<SimpleListener> listeners = new CopyOnWriteArrayList<SimpleListener>();
    private static final List<WeakReference<SimpleListener>> weakListeners = new CopyOnWriteArrayList<WeakReference<SimpleListener>>();

    private LicenseListeners() {
    }

    static void add(SimpleListener listener) {
        listeners.add(listener);
    }

    static void remove(SimpleListener listener) {
        listeners.remove(listener);
    }

    static void addWeak(SimpleListener listener) {
        weakListeners.add(new WeakReference<SimpleListener>(listener));
    }

    static void removeWeak(SimpleListener listener) {
        for (WeakReference<SimpleListener> reference : weakListeners) {
            SimpleListener l = reference.get();
            // A cleared reference is dropped here too, so removing one listener also discards
            // listeners that were already collected.
            if (l == null || l == listener) {
                weakListeners.remove(reference);
            }
        }
    }

    static void fire() {
        // The snapshot is taken before any callback, so a listener added during a callback is
        // first told on the next fire. Strong listeners are told before weak ones.
        List<SimpleListener> toFire = new ArrayList<SimpleListener>(listeners);
        for (WeakReference<SimpleListener> reference : weakListeners) {
            SimpleListener l = reference.get();
            if (l == null) {
                weakListeners.remove(reference);
            } else {
                toFire.add(l);
            }
        }
        for (SimpleListener listener : toFire) {
            listener.objectChanged();
        }
    }
}
