package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.common.ProductInfo;

/**
 * Facts about the running program for plugins: name, version, plugin API version and run mode
 * (desktop client, headless, server).
 */
public class Geneious {

    static final int MAJOR_API_VERSION = 4;
    static final String API_VERSION = MAJOR_API_VERSION + ".912";

    private static volatile boolean headless = false;

    /**
     * The document format versions. Each program version can read documents written by the same or an older
     * major version.
     */
    public enum MajorVersion {
        Version6_0("6.0");

        private final String version;

        MajorVersion(String version) {
            this.version = version;
        }

        /**
         * @param version a version string such as "6.0" or "6.0.3"
         * @return the newest format version at or below it, or null if it is newer than this program (or unparsable)
         */
        public static MajorVersion forVersion(String version) {
            if (version == null) return null;
            try {
                if (compare(version.trim(), ProductInfo.getVersion()) > 0) {
                    return null;
                }
                MajorVersion found = values()[0];
                for (MajorVersion v : values()) {
                    if (compare(v.version, version.trim()) <= 0) {
                        found = v;
                    }
                }
                return found;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        private static int compare(String a, String b) {
            String[] x = a.split("\\."), y = b.split("\\.");
            for (int i = 0; i < Math.max(x.length, y.length); i++) {
                int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
                if (p != q) return p < q ? -1 : 1;
            }
            return 0;
        }

        public static MajorVersion max(MajorVersion... versions) {
            MajorVersion result = null;
            for (MajorVersion v : versions) {
                if (v != null && (result == null || v.compareTo(result) > 0)) result = v;
            }
            return result;
        }

        public static MajorVersion min(MajorVersion[] versions) {
            MajorVersion result = null;
            for (MajorVersion v : versions) {
                if (v != null && (result == null || v.compareTo(result) < 0)) result = v;
            }
            return result;
        }

        @Override
        public String toString() {
            return version;
        }
    }

    public static MajorVersion getMajorVersion() {
        MajorVersion version = MajorVersion.forVersion(ProductInfo.getVersion());
        return version == null ? MajorVersion.values()[MajorVersion.values().length - 1] : version;
    }

    public static String getName() {
        return ProductInfo.getName();
    }

    public static String getVersion() {
        return ProductInfo.getVersion();
    }

    public static String getApiVersion() {
        return API_VERSION;
    }

    public static int getMajorApiVersion() {
        return MAJOR_API_VERSION;
    }

    /** @return true when running without a user interface (command line, server) */
    public static boolean isHeadless() {
        return headless;
    }

    /** @return false: this program is the desktop program and its command line, never a server */
    public static boolean isServer() {
        return false;
    }

    /** @return true: the desktop program (and the command line that runs from it) */
    public static boolean isClient() {
        return !isServer();
    }

    static void setHeadless(boolean headless) {
        Geneious.headless = headless;
    }
}
