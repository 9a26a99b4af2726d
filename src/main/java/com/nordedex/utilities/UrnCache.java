package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of at most a given number of keys (e.g. the URNs of documents known to be missing); the least recently
 * added ones are dropped first.
 */
public class UrnCache<T> {
    private static final WeakReferenceList<UrnCache<?>> allCaches = new WeakReferenceList<UrnCache<?>>();
    private final Map<T, Boolean> entries;

    public UrnCache(final int maxSize) {
        entries = new LinkedHashMap<T, Boolean>(16, 0.75f, false) {
            protected boolean removeEldestEntry(Map.Entry<T, Boolean> eldest) {
                return size() > maxSize;
            }
        };
        allCaches.add(this);
    }

    public synchronized boolean contains(T key) {
        return entries.containsKey(key);
    }

    /** True if the key was there already; otherwise it is added and false is returned. */
    public synchronized boolean containsOrAdd(T key) {
        if (entries.containsKey(key)) {
            return true;
        }
        entries.put(key, Boolean.TRUE);
        return false;
    }

    public synchronized void clear() {
        entries.clear();
    }

    static void clearAll() {
        for (UrnCache<?> cache : allCaches) {
            cache.clear();
        }
    }
}
