/*
 * Relays every property change of the keyboard focus manager current at class load to the
 * registered listeners, which are held weakly.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;

import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * Forwards property changes of the current keyboard focus manager to weakly
 * referenced listeners.
 *
 */
public class FocusChangeListeners {
    private static final WeakReferenceList<PropertyChangeListener> listeners = new WeakReferenceList<PropertyChangeListener>();

    public static void addListener(PropertyChangeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    static {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                List<PropertyChangeListener> listenersCopy;
                synchronized (listeners) {
                    // The list is copied under the lock and the callbacks run outside it. A
                    // listener can therefore register others during dispatch without blocking or
                    // changing the list being iterated.
                    listenersCopy = listeners.toList();
                }
                for (PropertyChangeListener listener : listenersCopy) {
                    listener.propertyChange(evt);
                }
            }
        });
    }
}
