package com.nordedex.utilities;

import com.nordedex.geneious.common.ProductInfo;

/**
 * Compares version numbers such as "9.1.2": part by part, numerically; a missing part counts as 0, so "6" equals
 * "6.0.0". Text after a part's digits marks a pre-release that comes before the plain number ("9.0b1" &lt; "9.0").
 * A null version (unknown) comes before every other.
 */
public class VersionUtilities {

    /** Negative, zero or positive as version1 is older than, the same as or newer than version2. */
    public static int compareVersions(String version1, String version2) {
        if (version1 == null || version2 == null) {
            return version1 == null ? (version2 == null ? 0 : -1) : 1;
        }
        String[] parts1 = version1.trim().split("[._\\s-]+");
        String[] parts2 = version2.trim().split("[._\\s-]+");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int result = comparePart(i < parts1.length ? parts1[i] : "0", i < parts2.length ? parts2[i] : "0");
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static int comparePart(String part1, String part2) {
        int digits1 = leadingDigits(part1);
        int digits2 = leadingDigits(part2);
        long number1 = digits1 == 0 ? 0 : Long.parseLong(part1.substring(0, Math.min(digits1, 18)));
        long number2 = digits2 == 0 ? 0 : Long.parseLong(part2.substring(0, Math.min(digits2, 18)));
        if (number1 != number2) {
            return number1 < number2 ? -1 : 1;
        }
        String suffix1 = part1.substring(digits1);
        String suffix2 = part2.substring(digits2);
        if (suffix1.isEmpty() || suffix2.isEmpty()) {
            return suffix1.isEmpty() ? (suffix2.isEmpty() ? 0 : 1) : -1;
        }
        return Integer.signum(suffix1.compareToIgnoreCase(suffix2));
    }

    private static int leadingDigits(String part) {
        int i = 0;
        while (i < part.length() && Character.isDigit(part.charAt(i))) {
            i++;
        }
        return i;
    }

    /** Compares only the first (most major) parts of the versions. */
    public static int compareMajorVersions(String version1, String version2) {
        return compareVersions(majorPart(version1), majorPart(version2));
    }

    /**
     * Compares the installed release of a major line with a version: the running version when it is of that line, else
     * the line's first release. With 9.1.2 running, 9.1.5 and 10.0.1 are newer than major 9, and 9.1.2 is not.
     */
    public static int compareMajorVersion(int majorVersion, String version) {
        return compareVersions(majorVersion == ProductInfo.getMajorVersion() ? ProductInfo.getVersion() : String.valueOf(majorVersion), version);
    }

    /**
     * Compares the data format of two versions: the format changes only with the major version, so 0 means data of
     * one can be used by the other as it is.
     */
    public static int compareDataVersions(String version1, String version2) {
        return compareMajorVersions(version1, version2);
    }

    private static String majorPart(String version) {
        if (version == null) {
            return null;
        }
        String[] parts = version.trim().split("[._\\s-]+");
        return parts.length == 0 ? "0" : parts[0];
    }
}
