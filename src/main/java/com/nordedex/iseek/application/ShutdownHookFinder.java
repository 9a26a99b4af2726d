/*
 * Finds the JVM shutdown-hook thread registered by the Windows AWT toolkit by reading private JDK
 * fields through reflection. It walks the hook map held by java.lang.ApplicationShutdownHooks and
 * inspects each hook thread's Runnable target.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.Map;

class ShutdownHookFinder {
    /**
     * Looks through the registered application shutdown hooks for the one whose target is a WToolkit runnable.
     */
    static Thread findWToolkitShutdownHook() {
        // Callers must check the platform first; on any other operating system this throws
        // IllegalStateException.
        if (!SystemUtilities.isWindows()) {
            throw new IllegalStateException("Only call this method on Windows");
        }
        try {
            Class<?> clazz1 = Class.forName("java.lang.ApplicationShutdownHooks");
            Field hooksField = clazz1.getDeclaredField("hooks");
            hooksField.setAccessible(true);
            Map<Thread, Thread> hooks = (IdentityHashMap<Thread,Thread>) hooksField.get(null);
            if(hooks != null) {
                // Locks the ApplicationShutdownHooks class, which is the monitor its static
                // synchronized methods use, so hooks cannot be added or removed during the
                // iteration.
                synchronized(clazz1) {
                    for (Map.Entry<Thread, Thread> entry : hooks.entrySet()) {
                        Thread hook = entry.getKey();
                        Field targetField = Thread.class.getDeclaredField("target");
                        targetField.setAccessible(true);
                        Runnable runnable = (Runnable) targetField.get(hook);
                        // The match is by a substring of the class name: the first hook whose
                        // target's class name contains "WToolkit" is returned.
                        if(runnable != null && runnable.getClass().getName().contains("WToolkit")) {
                            return hook;
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Reached when nothing matched or reflection failed. With assertions enabled this throws
        // AssertionError; otherwise the method returns null.
        assert false : "Didn't find WToolkit hook. Maybe you are using a different version of Java and we need to update our hook finding code.";
        return null;
    }
}
