package com.nordedex.geneious.publicapi.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.virion.jam.util.SimpleListener;

/**
 * Public licence queries. The program installs its licence implementation once at start through
 * the private {@link #setLicenseImplementation} (reflected on by LicenseImplementationInstaller); every
 * query is routed to that implementation. Until one is installed the licence is restricted:
 * not pro, no plugin licence active, not commercial, and listeners are not kept.
 */
public final class License {

    private static final Object lock = new Object();
    private static Object implementation;
    private static Method addListener;
    private static Method removeListener;
    private static Method addWeakListener;
    private static Method removeWeakListener;
    private static Method isProVersionMethod;
    private static Method isPluginLicenseActiveMethod;
    private static Method isCommercialUserMethod;

    private License() {
    }

    /**
     * A licence that a plugin declares for its own features.
     */
    public static class PluginLicense {
        private final String name;
        private final String label;
        private final int majorVersion;
        private final int minorVersion;

        /**
         * @param name unique name of the licence (the licence feature)
         * @param label name shown to the user
         * @param majorVersion major version the licence is for
         * @param minorVersion minor version the licence is for
         */
        public PluginLicense(String name, String label, int majorVersion, int minorVersion) {
            this.name = name;
            this.label = label;
            this.majorVersion = majorVersion;
            this.minorVersion = minorVersion;
        }

        public String getName() {
            return name;
        }

        public String getLabel() {
            return label;
        }

        public int getMajorVersion() {
            return majorVersion;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Called once, by reflection, with the implementation followed by its seven methods in this order.
     */
    @SuppressWarnings("unused")
    private static void setLicenseImplementation(Object implementation, Method addListener, Method removeListener,
                                                 Method addWeakListener, Method removeWeakListener, Method isProVersion,
                                                 Method isPluginLicenseActive, Method isCommercialUser) {
        if (implementation == null || addListener == null || removeListener == null || addWeakListener == null
                || removeWeakListener == null || isProVersion == null || isPluginLicenseActive == null || isCommercialUser == null) {
            throw new IllegalArgumentException("Incomplete license implementation");
        }
        synchronized (lock) {
            if (License.implementation != null) {
                throw new IllegalStateException("A license implementation has already been installed");
            }
            License.addListener = addListener;
            License.removeListener = removeListener;
            License.addWeakListener = addWeakListener;
            License.removeWeakListener = removeWeakListener;
            License.isProVersionMethod = isProVersion;
            License.isPluginLicenseActiveMethod = isPluginLicenseActive;
            License.isCommercialUserMethod = isCommercialUser;
            License.implementation = implementation;
        }
    }

    private static Object call(Method method, Object defaultValue, Object... args) {
        Object impl;
        synchronized (lock) {
            impl = implementation;
        }
        if (impl == null) {
            return defaultValue;
        }
        try {
            return method.invoke(impl, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }

    /**
     * @return true only when an installed licence implementation says the full feature set is licensed
     */
    public static boolean isProVersion() {
        return (Boolean) call(isProVersionMethod, false);
    }

    public static boolean isCommercialUser() {
        return (Boolean) call(isCommercialUserMethod, false);
    }

    public static boolean isPluginLicenseActive(GeneiousPlugin plugin, PluginLicense pluginLicense, boolean justThisPlugin) {
        return (Boolean) call(isPluginLicenseActiveMethod, false, plugin, pluginLicense, justThisPlugin);
    }

    public static void addLicenseTypeChangeListener(SimpleListener listener) {
        call(addListener, null, listener);
    }

    public static void removeLicenseTypeChangeListener(SimpleListener listener) {
        call(removeListener, null, listener);
    }

    public static void addWeakLicenseTypeChangeListener(SimpleListener listener) {
        call(addWeakListener, null, listener);
    }

    public static void removeWeakLicenseTypeChangeListener(SimpleListener listener) {
        call(removeWeakListener, null, listener);
    }

    /**
     * The word used for the feature set available without a licence.
     * @param capitalized true for "Restricted" (titles, labels), false for "restricted" (within sentences)
     */
    public static String restrictedName(boolean capitalized) {
        return capitalized ? "Restricted" : "restricted";
    }

    /**
     * @return the name marked as needing a licence
     */
    public static String proOnlyName(String name) {
        return name + " (licensed only)";
    }
}
