/*
 * Tracks which application versions have run by storing one key per version under the
 * "versionsRun" preferences node. getLastRunVersion scans the keys for the highest one according
 * to VersionUtilities.compareVersions. isNewVersionRun compares that version with the running one,
 * and markVersionRun records the running version. confirmStartingOlderVersion warns when an older
 * version starts after a newer one has been used.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.VersionUtilities;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class VersionsRunManager {

    private static Preferences getPreferences() {
        // Each version is stored as a key; only the key names are ever read, never their boolean
        // values.
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(VersionsRunManager.class).node("versionsRun");
    }

    public static String getLastRunVersion() {
        String lastVersion = null;
        Preferences preferences = getPreferences();
        try {
            // Keeps the greatest key, so no keys gives null; a BackingStoreException is rethrown
            // unchecked.
            for (String key : preferences.keys()) {
                if(lastVersion == null || VersionUtilities.compareVersions(key, lastVersion) > 0) {
                    lastVersion = key;
                }
            }
            return lastVersion;
        } catch (BackingStoreException e) {
            throw new RuntimeException(e);
        }

    }

    public static boolean isNewVersionRun() {
        String lastVersion = getLastRunVersion();
        // True when nothing has been recorded or the last recorded version is lower than the
        // running one; an equal version gives false.
        return lastVersion == null || (VersionUtilities.compareVersions(lastVersion, Geneious.getVersion()) < 0);
    }

    public static void markVersionRun() {
        getPreferences().putBoolean(Geneious.getVersion(), true);
    }

    /**
     * Shows a warning if the user chooses to manually start a version of Geneious that is
     * earlier than the last one that was run (by them).
     *
     * @return True if the user chose not to continue starting this version of Geneious
     */
    public static boolean confirmStartingOlderVersion() {
        // Headless and test runs never prompt and always continue.
        if(Geneious.isHeadless() || TestGeneious.isRunningTest()) {
            return false;
        }
        String lastVersion = getLastRunVersion();
        if(lastVersion != null && VersionUtilities.compareVersions(lastVersion, Geneious.getVersion()) > 0) {
            String infoText = "<html><b>You are starting Geneious " + Geneious.getVersion() + " but previously you have been using " + lastVersion + ".</b><br><br>";
            // The backup warning is added only when the last version has a higher major number,
            // e.g. last run 11.1 while starting 10.2.
            if(VersionUtilities.compareMajorVersions(lastVersion, Geneious.getVersion()) > 0) {
                infoText += "<b>WARNING:</b> This version will use the automatic backup that was created when you upgraded to "
                        + lastVersion + ". Data cannot be shared between the versions.<br><br>";
            }
            infoText += "Are you sure you want to start Geneious " + Geneious.getVersion() + "?</html>";

            final String continueText = "Continue";
            Object answer = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{continueText, "Cancel"},
                    "Starting Old Version of Geneious", null, Dialogs.DialogIcon.INFORMATION),
                    infoText, "VersionsOfGeneiousRunManager", "Don't show again");
            // Compared by identity with the same Continue string; a null answer is also treated as
            // continuing, and any other answer, including Cancel, makes the method return true.
            boolean cancel = !(answer == continueText || answer == null);
            if(cancel) {
                return true;
            }
        }
        return false;
    }
}
