/*
 * Checks a release list on the download server for newer versions and notifies the user about the
 * first one not yet seen. buildVersionsUrl appends a query string carrying major version, machine
 * id, license state and operating system. performCheck reads the response through the shared
 * ReleaseListParser, sorts releases by major version and notifies only the first unseen one.
 * checkIfDue wraps this for start-up: it allows a reminder only when browser settings are enabled
 * and more than a day has passed since the last recorded check, then stores today's date in Java
 * user preferences.
 */
package com.nordedex.iseek.application.versioncheck;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseSettings;
import com.nordedex.iseek.standard.preferences.GeneralPreferences;
import com.nordedex.iseek.standard.preferences.ProxySettings;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.VersionUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

import unnamed.DebugLog;

public class UpgradeChecker {
    /**
     * Package-visible so another Preferences node can replace the per-user node for
     * StartupCheckThread's package.
     */
    static Preferences preferences = null;
    static final String baseUrl = "http://downloads.example/assets/installers/app/"; /* generic download site */

    static Preferences preferences() {
        return preferences != null ? preferences : Preferences.userNodeForPackage(StartupCheckThread.class);
    }

    private static final String lastCheckPrefKey = "lastUpgradeCheck";
    /**
     * SimpleDateFormat is not thread-safe, so every use below synchronizes on this shared
     * instance.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * 86,400,000 milliseconds, which fits in an int.
     */
    private static final int MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

    private final boolean background;
    private final boolean interactive;

    public UpgradeChecker(boolean background, boolean interactive) {
        this.background = background;
        this.interactive = interactive;
    }

    public boolean checkForUpgrades() {
        // The HTTP-proxy setting is passed on as usingHttpProxy, and true makes any dialog run
        // through invokeNowOrWait.
        return checkUrl(GeneralPreferences.loadGeneralPreferences().isHttpProxyEnabled(), buildVersionsUrl(), true);
    }

    static URL buildVersionsUrl() {
        String queryString = buildQueryString();
        try {
            return new URL(baseUrl + "GeneiousVersions.txt" + queryString);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Malformed URL for GeneiousVersions.txt", e);
        }
    }


    /**
     * Checks a URL for upgrades, displays UI on the EDT
     *
     * @param updatePropertiesFileUrl the URL of the upgrades properties file to check for new versions
     * @return {@code true} if an upgrade was found or an error message was shown
     */
    public boolean checkUrl(final boolean usingHttpProxy, URL updatePropertiesFileUrl,
                            final boolean inOperatingSystemThread) {
        EdtUtilities.getMachineId();
        DebugLog.log("upgrade checking");
        final String message;
        try {
            return performCheck(usingHttpProxy, updatePropertiesFileUrl, inOperatingSystemThread);
        } catch (MalformedURLException e) {
            message = e.getMessage();
        } catch (IOException e) {
            message = e.getMessage();
        }
        // An error dialog is shown only for a foreground interactive check, and showing it counts
        // as a result; other failures return false silently.
        if (!background && interactive) {
            runOnEdt(inOperatingSystemThread, new Runnable() {
                @Override
                public void run() {
                    Dialogs.showMessageDialog("Could not check for upgrades: " + message,
                            "Could Not Check For Upgrades");
                }
            });
            return true;
        } else {
            return false;
        }
    }

    private boolean performCheck(boolean usingHttpProxy, URL updatePropertiesFileUrl, boolean inOperatingSystemThread) throws IOException {
        URLConnection uc = updatePropertiesFileUrl.openConnection();
        uc.setUseCaches(false);
        BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
        ReleaseListParser parser;
        try {
            // reload is interactive, so an interactive check reparses the list, while a
            // non-interactive one returns any parser already loaded and leaves this response
            // unread.
            parser = ReleaseListParser.loadInstance(reader, usingHttpProxy, interactive);
        } finally {
            // The reader is closed even if parsing throws; the IOException then reaches checkUrl.
            reader.close();
        }

        // nothing to show
        if (parser.isEmpty() || !interactive) {
            return false;
        }

        // Reached only for interactive checks with at least one release listed.
        List<UpgradeVersion> unNotifiedReleases = parser.getReleases();
        // Ascending by major version, so with releases for majors 12 and 11, major 11 is
        // considered first.
        Collections.sort(unNotifiedReleases, new Comparator<UpgradeVersion>() {
            public int compareVersions(UpgradeVersion n1, UpgradeVersion n2) {
                return VersionUtilities.compareVersions(n1.mostMajorVersion, n2.mostMajorVersion);
            }

            public int compare(UpgradeVersion o1, UpgradeVersion o2) {
                return compareVersions(o1, o2);
            }
        });
        for (UpgradeVersion newVersion : unNotifiedReleases) {
            if (!newVersion.wasSeen(background)) { // haven't seen this version, notify the user
                String landingUrl = parser.getLandingUrl(newVersion.mostMajorVersion);
                newVersion.notifyAvailable(inOperatingSystemThread, background, landingUrl);
                // Only one release is announced per check.
                return true; // there was an upgrade available, this trumps everything else.
            }
        }
        return false;
    }


    static void runOnEdt(boolean onEdt, Runnable runnable) {
        if (onEdt) {
            ThreadUtilities.invokeNowOrWait(runnable);
        } else {
            ThreadUtilities.invokeNowOrLater(runnable);
        }
    }

    static String buildQueryString() {
        // Spaces in the OS values become underscores, so an os.name of "A B" with os.version "1 2"
        // adds "&OS=A_B_1_2"; a missing os.version leaves an empty segment.
        String queryString = "?Version=" + ProductInfo.getMajorVersion();
        queryString += "&id=" + EdtUtilities.getMachineId(); // Get this machine's "unique" id.

        // License state maps to one of four VersionType values: purchased Pro, trial Pro, Basic
        // before a trial, or Basic after a trial or license has ended.
        if (License.isProVersion()) {
            if(GeneiousLicenseImplementation.isCurrentPurchasedLicense()) {
                queryString += "&VersionType=Pro_Purchased";
            }
            else {
                queryString += "&VersionType=Pro_Trial";
            }
        } else if (LicenseSettings.isBeforeTrial()) {
            queryString += "&VersionType=Basic_BeforeTrial";
        } else {
            queryString += "&VersionType=Basic_ExpiredTrialOrLicense";
        }

        String osName = System.getProperty("os.name");
        osName = osName.replace(" ", "_");
        String osVersion = System.getProperty("os.version", "");
        osVersion = osVersion.replace(" ", "_");
        String osArch = System.getProperty("os.arch");
        osArch = osArch.replace(" ", "_");
        queryString += "&OS=" + osName + "_" + osVersion + "&OSArch=" + osArch;
        return queryString;
    }

    public boolean checkIfDue() {
        Preferences prefs = preferences();
        ProxySettings proxy = GeneralPreferences.loadGeneralPreferences();
        // No stored date leaves lastCheckTime at 0, as does an unparseable one, so the check
        // counts as overdue.
        String lastCheckString = prefs.get(lastCheckPrefKey, null);
        long lastCheckTime = 0;
        if(lastCheckString != null) {
            synchronized (dateFormat) {
                try {
                    lastCheckTime = dateFormat.parse(lastCheckString).getTime();
                } catch (ParseException e) {
                    // fail silently, check again immediately
                }
            }
        }

        // Dates are stored without a time, so a check late yesterday parses to yesterday's
        // midnight and a start at 00:30 today is already 24.5 hours later.
        boolean remind = proxy.isBrowserSettingsEnabled() && (((new Date().getTime()) - lastCheckTime) > MILLIS_PER_DAY);
        // A non-reminding checker is created non-interactive, which loads the list but never
        // notifies or shows an error.
        boolean upgradeAvailable = new UpgradeChecker(true, remind).checkForUpgrades();
        synchronized (dateFormat) {
            // Today's date is recorded whether the check found something, found nothing or failed.
            prefs.put(lastCheckPrefKey, dateFormat.format(new Date()));
        }
        return upgradeAvailable;
    }
}
