package com.nordedex.utilities;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;

/**
 * Memory housekeeping.
 */
public class MemoryUtilities {

    /** Empties the caches that only save time (e.g. of missing documents), so their memory can be collected. */
    public static void releaseCachedMemory() {
        UrnCache.clearAll();
    }

    /** The maximum size of the VM's permanent generation, or 0 when this VM has none (Java 8 and later). */
    public static long getPermGenBytes() {
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getName().contains("Perm Gen")) {
                long max = pool.getUsage().getMax();
                return max < 0 ? 0 : max;
            }
        }
        return 0;
    }
}
