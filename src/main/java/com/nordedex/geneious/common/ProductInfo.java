/*
 * Answers questions about the running product from constants, system properties and the runtime,
 * and many getters are aliases that return another getter's value. Names derive from PRODUCT_NAME,
 * versions from the version property with DEFAULT_VERSION as fallback, and build type from the
 * release-type property. Each call reads the property again, so a change to it shows on the next
 * call. The nested Links class builds vendor web addresses from one site root, and several public
 * fields point at one shared Links instance.
 */
package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Names, version and build facts of the running product, and the vendor web links shown to the user.
 * The version and build can be set for a build through the system properties "iseek.version",
 * "iseek.buildNumber" and "iseek.releaseType" (release or beta;
 * release unless set).
 */
public class ProductInfo {

    static final String PRODUCT_NAME = "iSeek";
    static final String DEFAULT_VERSION = "9.1.2";

    public static String getProductName() {
        return PRODUCT_NAME;
    }

    public static String getName() {
        return getProductName();
    }

    public static String getApplicationName() {
        return getProductName();
    }

    public static String getDisplayName() {
        return getProductName();
    }

    public static String getTitleName() {
        return getProductName();
    }

    public static String getShortName() {
        // Lower-casing gives "iseek", so getTempFilePrefix below yields "iseek_".
        return getProductName().toLowerCase();
    }

    public static String getFullName() {
        return getNameAndVersion(false);
    }

    public static String getLicensedProductName() {
        return getProductName();
    }

    public static String getPurchaseName() {
        return getProductName();
    }

    public static String getUpgradeName() {
        // With the default version "9.1.2" this gives "iSeek 9", and getReleaseName gives "iSeek
        // 9.1".
        return getProductName() + " " + getMajorVersion();
    }

    public static String getReleaseName() {
        return getProductName() + " " + getMajorMinorVersion();
    }

    public static String getTempFilePrefix() {
        return getShortName() + "_";
    }

    /** @return the full version, e.g. "6.0.2" */
    public static String getVersion() {
        return System.getProperty("iseek.version", DEFAULT_VERSION);
    }

    public static String getCurrentVersion() {
        return getVersion();
    }

    /** @return the version without a patch number, e.g. "6.0.2" gives "6.0" */
    public static String getVersionName() {
        return getMajorMinorVersion();
    }

    public static String getMajorMinorVersion() {
        // The dot is a regex metacharacter, so it is escaped for split. "9.1.2" gives "9.1"; a
        // version without a dot, such as "10", is returned whole.
        String[] parts = getVersion().split("\\.");
        return parts.length < 2 ? parts[0] : parts[0] + "." + parts[1];
    }

    public static int getMajorVersion() {
        // Only the part before the first dot is parsed; a non-numeric version property such as
        // "x.1" makes this throw NumberFormatException.
        return Integer.parseInt(getVersion().split("\\.")[0].trim());
    }

    public static int getMostMajorVersion() {
        return getMajorVersion();
    }

    /** The highest licence "ultra" version this build accepts: its major version. */
    public static int getCurrentUltraVersion() {
        return getMajorVersion();
    }

    public static String getNameAndVersion(boolean includeBuildType) {
        String s = getProductName() + " " + getVersion();
        // Release builds get no suffix; with iseek.releaseType set to beta,
        // getNameAndVersion(true) gives "iSeek 9.1.2 Beta".
        if (includeBuildType && !isRelease()) {
            s += isPreRelease() ? " Beta" : " (development)";
        }
        return s;
    }

    public static String getBuildNumber() {
        return System.getProperty("iseek.buildNumber", "0");
    }

    /** @return the build date as yyyy-MM-dd, or "unknown" */
    public static String getBuildDate() {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").format(BuildInfo.getBuildDate());
        } catch (java.text.ParseException e) {
            return "unknown";
        }
    }

    public static String getMachineName() {
        try {
            // Any failure of the local host lookup gives the fixed text "this computer" instead of
            // an exception.
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "this computer";
        }
    }

    /**
     * Any value other than exactly "beta" counts as release, including an unset property or a
     * different case such as "Beta".
     */
    static String getReleaseType() {
        // A development build is never chosen by a setting: it lets licence features through (ApplicationActivationType).
        return "beta".equals(System.getProperty("iseek.releaseType")) ? "beta" : "release";
    }

    public static boolean isRelease() {
        return "release".equals(getReleaseType());
    }

    public static boolean isReleaseBuild() {
        return isRelease();
    }

    public static boolean isProductionBuild() {
        return isRelease();
    }

    public static boolean isPreRelease() {
        return "beta".equals(getReleaseType());
    }

    public static boolean isDevelopment() {
        return "development".equals(getReleaseType());
    }

    public static boolean isDevelopmentBuild() {
        return isDevelopment();
    }

    public static boolean isDevelopmentVersion() {
        return isDevelopment();
    }

    public static boolean isDeveloperMode() {
        return DeveloperMode.isEnabled();
    }

    /** True when run from an installed distribution (a jar file), not from compiled classes of a source tree. */
    public static boolean isRunningFromDistribution() {
        try {
            // The code source's location is where this class was loaded from. A path ending in
            // ".jar" counts as a distribution, while a class directory, a missing code source or a
            // SecurityException count as not.
            java.security.CodeSource source = ProductInfo.class.getProtectionDomain().getCodeSource();
            return source != null && source.getLocation() != null && source.getLocation().getPath().endsWith(".jar");
        } catch (SecurityException e) {
            return false;
        }
    }

    public static boolean isInstalled() {
        return isRunningFromDistribution();
    }

    public static boolean isInstalledBuild() {
        return isInstalled();
    }

    public static boolean isHeadless() {
        return Geneious.isHeadless();
    }

    public static boolean isLightweightMode() {
        // Boolean.getBoolean is true only when the named system property equals "true", ignoring
        // case.
        return Boolean.getBoolean("iseek.lightweight");
    }

    public static boolean isSwapSizeHidden() {
        return Boolean.getBoolean("iseek.hideSwapSize");
    }

    /** Vendor web links. */
    public static class Links {
        static final String SITE = "https://www.vendor.example";

        public static String getPurchaseUrl() {
            return SITE + "/buy";
        }

        public static String getBuyUrl() {
            return getPurchaseUrl();
        }

        public static String getPurchaseUpgradeUrl() {
            return SITE + "/buy/upgrade";
        }

        public static String getSupportUrl() {
            return SITE + "/support";
        }

        public static String getSupportPage() {
            return "/support";
        }

        public static String getPurchaseSite() {
            return "/buy";
        }

        public static String getDownloadPage() {
            return SITE + "/download";
        }

        /** @param page a path on the vendor site, e.g. from {@link #getPurchaseSite()} */
        public static String buildUrl(String page) {
            // Full addresses pass through unchanged; a site path such as "/buy" from
            // getPurchaseSite is prefixed with SITE.
            return page.startsWith("http") ? page : SITE + page;
        }

        public static String getUrl(String page) {
            return buildUrl(page);
        }

        public static String toHtmlLink(String url) {
            // The same url is used as both the link target and the visible text.
            return "<a href=\"" + url + "\">" + url + "</a>";
        }

        public static String formatLink(String url) {
            return toHtmlLink(url);
        }
    }

    /**
     * Urls inherits every static method of Links and adds nothing.
     */
    public static class Urls extends Links {
    }

    /**
     * The five public fields all refer to one Links instance; its methods are static, so these
     * fields give another way to reach them.
     */
    public static final Links website = new Links();
    public static final Links websites = website;
    public static final Links urls = website;
    public static final Links store = website;
    public static final Links supportLinks = website;
}
