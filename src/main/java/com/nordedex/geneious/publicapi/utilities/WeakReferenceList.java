package com.nordedex.geneious.publicapi.utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list that holds its elements weakly: an element that is no longer referenced elsewhere drops out.
 */
public class WeakReferenceList<T> implements Iterable<T> {
    private final List<WeakReference<T>> references = new ArrayList<WeakReference<T>>();

    public synchronized void add(T element) {
        references.add(new WeakReference<T>(element));
    }

    /** Removes every occurrence of the element (by identity); returns true if any was removed. */
    public synchronized boolean remove(T element) {
        boolean removed = false;
        for (Iterator<WeakReference<T>> it = references.iterator(); it.hasNext(); ) {
            T t = it.next().get();
            if (t == null || t == element) {
                removed |= t != null;
                it.remove();
            }
        }
        return removed;
    }

    /** A snapshot of the elements still alive, in the order they were added. */
    public synchronized List<T> toList() {
        List<T> list = new ArrayList<T>(references.size());
        for (Iterator<WeakReference<T>> it = references.iterator(); it.hasNext(); ) {
            T t = it.next().get();
            if (t == null) {
                it.remove();
            } else {
                list.add(t);
            }
        }
        return list;
    }

    /** Iterates over a snapshot, so listeners may add or remove themselves while it runs. */
    public Iterator<T> iterator() {
        return toList().iterator();
    }
}
