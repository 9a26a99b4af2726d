package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import java.util.Collections;
import java.util.List;

/**
 * The actions a document viewer offers: navigation (back and forward come as a pair), save, other
 * toolbar actions, custom toolbar components, and external actions for the main menu. Subclasses
 * override what they offer and call fireActionsChanged when the set changes.
 */
public abstract class ActionProvider {
    private final SimpleListenerManager actionsChangedListeners = new SimpleListenerManager();

    public GeneiousAction getBackAction() {
        return null;
    }

    public GeneiousAction getForwardAction() {
        return null;
    }

    public GeneiousAction getSaveAction() {
        return null;
    }

    public List<GeneiousAction> getOtherActions() {
        return Collections.emptyList();
    }

    public List<GeneiousActionToolbar.CustomToolbarComponent> getCustomToolbarComponents() {
        return Collections.emptyList();
    }

    /** Actions that the main menu shows while this viewer is shown; each must be declared by its factory. */
    public List<GeneiousAction> getExternalActions() {
        return Collections.emptyList();
    }

    public void addActionsChangedListener(SimpleListener listener) {
        actionsChangedListeners.add(listener);
    }

    protected void fireActionsChanged() {
        actionsChangedListeners.fire();
    }
}
