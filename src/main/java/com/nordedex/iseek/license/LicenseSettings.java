package com.nordedex.iseek.license;

import com.nordedex.geneious.common.ProductInfo;

import java.util.prefs.Preferences;

/**
 * Trial bookkeeping: one trial per computer and user; the version a trial was for.
 */
public final class LicenseSettings {
    private static final String TRIAL_ULTRA_VERSION_KEY = "trialUltraVersion";

    /** Set when a trial licence was found to have expired. */
    public static volatile boolean trialExpired = false;

    private LicenseSettings() {
    }

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(LicenseSettings.class);
    }

    /** @return true while no trial was ever activated */
    public static boolean isBeforeTrial() {
        return getPreferences().getInt(TRIAL_ULTRA_VERSION_KEY, -1) < 0;
    }

    /** @return whether a trial may be activated (only one per computer) */
    public static boolean canActivateTrial() {
        return isBeforeTrial();
    }

    public static boolean isTrialAvailable() {
        return isBeforeTrial();
    }

    /** Records that a trial for this version was activated. */
    public static void setTrialUltraVersion(int ultraVersion) {
        getPreferences().putInt(TRIAL_ULTRA_VERSION_KEY, ultraVersion);
    }

    public static String getRegistrationUrl() {
        return LicenseUrls.getRequestTrialUrl();
    }

    static int getCurrentMajorVersion() {
        return ProductInfo.getMajorVersion();
    }
}
