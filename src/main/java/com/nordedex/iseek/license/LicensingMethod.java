package com.nordedex.iseek.license;

import java.util.prefs.Preferences;

/**
 * Where the licence comes from. The user's preferred method is kept in the preferences.
 */
public enum LicensingMethod {
    /** A licence key of the program's own format (or none: the restricted licence). */
    Geneious,
    /** A licence held from a KeyServer. */
    Sassafras,
    /** A floating licence checked out from a FlexNet licence server. */
    Flexnet_server,
    /** A licence activated into FlexNet trusted storage on this computer. */
    Flexnet_local,
    /** A floating licence borrowed from a FlexNet licence server. */
    Flexnet_borrowed,
    /** Restricted while the FlexNet licence server can't be reached. */
    Geneious_waiting_for_flexnet,
    /** Restricted while waiting for a KeyServer licence. */
    Geneious_waiting_for_sassafras,
    /** Restricted while queued for a floating licence. */
    Geneious_queueing_for_flexnet;

    private static final String PREFERRED_KEY = "preferredLicensingMethod";
    private static final String PREFERRED_EVER_SET_KEY = "preferredLicensingMethodEverSet";
    private static final String EVER_TRIED_SASSAFRAS_KEY = "everTriedSassafras";

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(LicensingMethod.class);
    }

    /**
     * Told when the licensing method in use changes, so that it can start the licence check for that method.
     */
    public static abstract class MethodListener {
        public abstract void licensingMethodChanged(LicensingMethod method, LicenseContext context);

        /** Puts the checks for the given method and licence in place. */
        public void install(LicensingMethod method, LicenseContext context) {
            licensingMethodChanged(method, context);
        }
    }

    /**
     * @return the method the user last chose, or {@link #Geneious} when none was chosen or the stored value is unknown
     */
    public static LicensingMethod getPreferredLicensingMethod() {
        String name = getPreferences().get(PREFERRED_KEY, Geneious.name());
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return Geneious;
        }
    }

    public static void setPreferredLicensingMethod(LicensingMethod method) {
        setPreferredLicensingMethodDoNotSetEverSet(method);
        getPreferences().putBoolean(PREFERRED_EVER_SET_KEY, true);
    }

    /** Stores the preferred method without recording that a preference was ever chosen. */
    public static void setPreferredLicensingMethodDoNotSetEverSet(LicensingMethod method) {
        getPreferences().put(PREFERRED_KEY, method.name());
    }

    public static boolean hasPreferredLicensingMethodEverBeenSet() {
        return getPreferences().getBoolean(PREFERRED_EVER_SET_KEY, false);
    }

    public static boolean hasNeverTriedSassafras() {
        return !getPreferences().getBoolean(EVER_TRIED_SASSAFRAS_KEY, false);
    }

    public static void setEverTriedSassafras() {
        getPreferences().putBoolean(EVER_TRIED_SASSAFRAS_KEY, true);
    }
}
