package com.nordedex.geneious.common.privateapi;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Memory helpers: caches register a release step that is run when memory runs low.
 */
public final class MemoryUtilities {
    private static final List<Runnable> cacheReleasers = new CopyOnWriteArrayList<Runnable>();

    private MemoryUtilities() {
    }

    /**
     * Runs every cache release step, then asks for a garbage collection.
     */
    public static void releaseCachedMemory() {
        for (Runnable releaser : cacheReleasers) {
            releaser.run();
        }
        System.gc();
    }

    /**
     * @return the maximum size of the permanent generation (class metadata) pool, 0 when the VM has no limit or no such pool
     */
    public static long getPermGenBytes() {
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            String name = pool.getName();
            if (name.contains("Perm Gen") || name.contains("Metaspace")) {
                long max = pool.getUsage().getMax();
                return max < 0 ? 0 : max;
            }
        }
        return 0;
    }
}
