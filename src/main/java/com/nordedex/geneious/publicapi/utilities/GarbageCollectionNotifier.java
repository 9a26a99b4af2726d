package com.nordedex.geneious.publicapi.utilities;

import java.lang.ref.Cleaner;

/**
 * Runs a task once an object has been garbage collected.
 */
public class GarbageCollectionNotifier {
    private static final Cleaner cleaner = Cleaner.create();

    /** The task must not refer to the object, or it will never be collected. */
    public static void add(Object object, Runnable whenCollected) {
        cleaner.register(object, whenCollected);
    }
}
