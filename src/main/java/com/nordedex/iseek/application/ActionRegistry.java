/*
 * Keeps program-wide sets of actions, viewer factories and annotation generators, plus the
 * listeners that mirror them. All changes, listener calls and reads hold the class lock, so a
 * replay in addListener and a registration on another thread never interleave. Adding an element
 * that is already present (by equals), or removing one that is absent, changes nothing and
 * notifies no one. Listeners hear only of real changes, each in the order they were added to the
 * listener list.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Registry of the actions, document viewer factories and annotation generators that plugins and the program add
 * to the main window. Listeners hear of every change; a listener added late first hears of everything already
 * registered, in the order it was registered.
 */
public class ActionRegistry {

    public interface ActionRegistryListener {
        void actionAdded(GeneiousAction action);

        void actionRemoved(GeneiousAction action);

        void viewerFactoryAdded(DocumentViewerFactory factory);

        void viewerFactoryRemoved(DocumentViewerFactory factory);

        void generatorAdded(SequenceAnnotationGenerator generator);

        void generatorRemoved(SequenceAnnotationGenerator generator);
    }

    /**
     * LinkedHashSet keeps one copy of equal elements and iterates in first-registration order,
     * which is the order of the replay and of getActions.
     */
    private static final Set<GeneiousAction> actions = new LinkedHashSet<GeneiousAction>();
    private static final Set<DocumentViewerFactory> viewerFactories = new LinkedHashSet<DocumentViewerFactory>();
    private static final Set<SequenceAnnotationGenerator> generators = new LinkedHashSet<SequenceAnnotationGenerator>();
    private static final List<ActionRegistryListener> listeners = new ArrayList<ActionRegistryListener>();

    /** Adds a listener and tells it of everything registered so far. */
    public static synchronized void addListener(ActionRegistryListener listener) {
        listeners.add(listener);
        // The replay runs under the class lock, so no other thread's change can fall between it
        // and the first live notification. Actions come first, then factories, then generators.
        for (GeneiousAction action : actions) listener.actionAdded(action);
        for (DocumentViewerFactory factory : viewerFactories) listener.viewerFactoryAdded(factory);
        for (SequenceAnnotationGenerator generator : generators) listener.generatorAdded(generator);
    }

    public static synchronized void removeListener(ActionRegistryListener listener) {
        listeners.remove(listener);
    }

    public static synchronized void addAction(GeneiousAction action) {
        if (actions.add(action)) {
            // Notifying over a copy lets a listener call addListener or removeListener from its
            // callback (the lock is reentrant) without breaking this loop.
            for (ActionRegistryListener listener : new ArrayList<ActionRegistryListener>(listeners)) listener.actionAdded(action);
        }
    }

    public static void register(GeneiousAction action) {
        addAction(action);
    }

    public static synchronized void removeAction(GeneiousAction action) {
        if (actions.remove(action)) {
            for (ActionRegistryListener listener : new ArrayList<ActionRegistryListener>(listeners)) listener.actionRemoved(action);
        }
    }

    public static synchronized void addGenerator(SequenceAnnotationGenerator generator) {
        if (generators.add(generator)) {
            for (ActionRegistryListener listener : new ArrayList<ActionRegistryListener>(listeners)) listener.generatorAdded(generator);
        }
    }

    public static synchronized void removeGenerator(SequenceAnnotationGenerator generator) {
        if (generators.remove(generator)) {
            for (ActionRegistryListener listener : new ArrayList<ActionRegistryListener>(listeners)) listener.generatorRemoved(generator);
        }
    }

    /**
     * Returns a copy, so callers may change or iterate it while other threads register actions.
     */
    public static synchronized List<GeneiousAction> getActions() {
        return new ArrayList<GeneiousAction>(actions);
    }
}
