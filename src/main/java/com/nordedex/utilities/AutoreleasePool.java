package com.nordedex.utilities;

import ca.weblite.objc.Client;
import ca.weblite.objc.Proxy;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

/**
 * An Objective-C autorelease pool around long work on a background thread on macOS, so native objects made meanwhile
 * are freed when it is drained. Elsewhere there is no pool: create returns null and drain(null) does nothing.
 */
public class AutoreleasePool {

    public static Proxy create() {
        if (!SystemUtilities.isMac()) {
            return null;
        }
        try {
            return Client.getInstance().sendProxy("NSAutoreleasePool", "new");
        } catch (Throwable e) {
            // the native bridge is not available
            return null;
        }
    }

    public static void drain(Proxy pool) {
        if (pool != null) {
            pool.send("drain");
        }
    }
}
