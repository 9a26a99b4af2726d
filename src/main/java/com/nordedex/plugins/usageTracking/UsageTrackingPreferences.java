/*
 * Keeps the usage-tracking opt-in choice, and whether the opt-in prompt has been shown, in the
 * user preferences node for this package. Reading the enabled key raw through getEnabledPreference
 * separates an explicit choice from the default. Once any choice is stored, the prompt counts as
 * displayed and no opt-in check box is offered. setTrackingEnabled stores the choice and starts or
 * stops the upload timer and logging.
 */
package com.nordedex.plugins.usageTracking;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;

import org.apache.log4j.Logger;

import unnamed.LoggerFactory;
import unnamed.UsageLogs;

/**
 * Stores whether to upload basic usage data about the system
 *
 */
public class UsageTrackingPreferences {
    private static final Logger logger = LoggerFactory.getLogger();

    static final String ENABLED_PREF_KEY = "usageTrackingEnabled";
    static final String DISPLAYED_PREF_KEY = "usageTrackingDisplayed";

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(UsageTrackingPreferences.class);
    }

    public static AtomicBoolean trackingEnabledFlag = new AtomicBoolean(false);

    /**
     * Returns null once the user has made a choice, so callers must handle null; otherwise the box
     * starts checked because tracking defaults to on.
     */
    public static JCheckBox createOptInCheckBox() {
        if (getEnabledPreference() != null) {
            return null;
        }
        GCheckBox cb = new GCheckBox("<html>Help us improve " + Geneious.getName() + " by sending anonymous usage information</html>");
        cb.setSmall(true);
        cb.setSelected(isTrackingEnabled());
        cb.setToolTipText(getOptInTooltip(false));
        return cb;
    }

    public static String getOptInTooltip(boolean shownInPreferences) {
        String tt = "<html>If selected, Geneious will log and send to Examplesoft your actions and some system information.<br>All information is anonymous and will only be used by Examplesoft for improvement of the software.";
        if (!shownInPreferences) {
            tt += "<br>This setting can also be changed in Preferences.";
        }
        return tt + "</html>";
    }

    public static boolean isTrackingEnabled() {
        // Headless runs never track, whatever value is stored; otherwise an unset value counts as
        // enabled.
        if (Geneious.isHeadless()) {
            return false;
        } else {
            return getPreferences().getBoolean(ENABLED_PREF_KEY, true);
        }
    }

    /**
     * Every call is logged, and an unchanged value that is already stored does nothing more.
     * Disabling stops the timer and the logging, and clears stored logs.
     */
    public static void setTrackingEnabled(boolean enabled) {
        boolean wasTrackingEnabled = isTrackingEnabled();
        // A first call with no stored value always stores it, even if it equals the default.
        boolean noChange = wasTrackingEnabled == enabled && getEnabledPreference() != null;
        logger.info("setUsageTrackingEnabled to " + enabled + ", wasUsageTrackingEnabled? " + wasTrackingEnabled);
        if (noChange) {
            return;
        }

        getPreferences().putBoolean(ENABLED_PREF_KEY, enabled);
        if (enabled) {
            trackingEnabledFlag.set(true);
            UsageLogs.getLogFiles();
            UsageTrackingUploadService.scheduleUploadTimer();
            logger.info("usageTrackingEnabled");
        } else {
            UsageTrackingUploadService.cancelUploadTimer();
            UsageLogs.stopLogging();
            UsageLogs.clearLogs();
        }
    }

    public static boolean hasPromptBeenDisplayed() {
        return getPreferences().getBoolean(DISPLAYED_PREF_KEY, false) || getEnabledPreference() != null;
    }

    public static Boolean getEnabledPreference() {
        // Read as a raw string so that an absent key gives null instead of a default; finding a
        // value also sets the displayed flag as a side effect.
        String enabledPref = com.nordedex.utilities.PreferenceUtilities.getPreference(getPreferences().absolutePath(), ENABLED_PREF_KEY);
        if (enabledPref != null) {
            markDisplayed();
        }
        return enabledPref == null ? null : Boolean.valueOf(enabledPref);
    }

    public static void markDisplayed() {
        getPreferences().putBoolean(DISPLAYED_PREF_KEY, true);
    }
}
