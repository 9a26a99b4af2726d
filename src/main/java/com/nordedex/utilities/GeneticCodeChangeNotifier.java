package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import org.virion.jam.util.SimpleListener;

/**
 * Tells interested parts of the program when the set of genetic codes changes. Listeners are held weakly.
 */
public class GeneticCodeChangeNotifier {
    private static final WeakReferenceList<SimpleListener> listeners = new WeakReferenceList<SimpleListener>();

    public static void addListener(SimpleListener listener) {
        listeners.add(listener);
    }
}
