/*
 * Abstract holder for a Swing settings component that subclasses supply. It has an optional
 * summary that defaults to null and a listener list that subclasses notify by calling
 * fireListeners.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import javax.swing.JComponent;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public abstract class SettingsPanelHolder {
    public abstract JComponent getComponent();

    public String getSummary() {
        return null;
    }

    private SimpleListenerManager listeners = new SimpleListenerManager();

    public void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    protected void fireListeners() {
        listeners.fire();
    }

    public void removeListener(SimpleListener listener) {
        listeners.remove(listener);
    }
}
