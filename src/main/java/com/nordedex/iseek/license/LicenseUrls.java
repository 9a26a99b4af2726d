/*
 * Builds each licence page address by appending a path to one shared base string.
 */
package com.nordedex.iseek.license;

/**
 * Web pages about licences.
 */
public final class LicenseUrls {
    private static final String BASE = "https://www.licensing.example/";

    private LicenseUrls() {
    }

    public static String getRequestTrialUrl() {
        return BASE + "trial";
    }
}
