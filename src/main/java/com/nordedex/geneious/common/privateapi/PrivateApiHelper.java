package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Small helpers for the program's own parts: named counters (for diagnostics) and kinds of database roots.
 */
public final class PrivateApiHelper {
    private static final Map<String, AtomicInteger> counters = new ConcurrentHashMap<String, AtomicInteger>();

    private PrivateApiHelper() {
    }

    /**
     * @return the counter of the given name, made on first use
     */
    public static AtomicInteger createCounter(String name) {
        return counters.computeIfAbsent(name, n -> new AtomicInteger());
    }

    /**
     * @return whether the root is the root of the local database
     */
    public static boolean isLocalRoot(Object root) {
        return root instanceof WritableDatabaseService && PrivateApi.isPresent() && root.equals(PrivateApi.getDefaultDatabase());
    }

    /**
     * @return whether the root belongs to a service on another machine
     */
    public static boolean isRemoteRoot(Object root) {
        return root instanceof GeneiousRemoteService;
    }
}
