/*
 * Drives the FLEXnet activation utility, through ApplicationActivationExecution, to activate,
 * borrow, return, delete and list license entitlements in trusted storage, and keeps a few
 * preference values about them. activate first rejects server-only entitlements and makes sure the
 * licensing service is installed, prompting to install it if needed. It then compares the
 * entitlement against what is already activated, runs the activation and offers to release
 * licenses the new one supersedes. Every listing goes through queryEntries, which runs "-view"
 * with an EntryQuery that collects the matches and yields an empty list on failure. Preference
 * reads fall back from the current node to a legacy node, and values found there are copied
 * forward.
 */
package com.nordedex.iseek.license.flexnetactivation;

import com.nordedex.activation.ActivationType;
import com.nordedex.activation.EntryQuery;
import com.nordedex.activation.KeyEntryQuery;
import com.nordedex.activation.TypeEntryQuery;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.InstallFlexnetAction;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.LicenseFeatures;
import com.nordedex.iseek.license.LicenseSettings;
import com.nordedex.iseek.license.PluginLicenseManager;
import com.nordedex.iseek.license.ActivatedLicense;
import com.nordedex.iseek.license.FlexNetLicense;
import com.nordedex.iseek.license.FlexNetQueue;
import com.nordedex.utilities.FilePreferencesFactory;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import unnamed.DebugLog;

/**
 * Holds only static operations; the private constructor keeps it from being instantiated.
 */
public class Activation {
    private Activation() {
    }

    /**
     * Preference key for the license key of the most recent publisher activation; it is read and
     * written only on the legacy node (getMostRecentlyActivatedKey, setMostRecentlyActivated,
     * returnLicenses).
     */
    private static final String mostRecentlyActivatedKey = "mostRecentlyActivated";

    /**
     * Reads the package node through the original preferences factory, as opposed to
     * preferences(), which goes through whatever default factory is installed.
     */
    private static Preferences legacyPreferences() {
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(Activation.class);
    }

    private static Preferences preferences() {
        return Preferences.userNodeForPackage(Activation.class);
    }

    /**
     * Reads the current node first and consults the legacy node only when the value equals
     * defaultValue; a non-default legacy value is copied into the current node so later reads stop
     * at the first lookup. Example: current missing, legacy "A,B" gives put("A,B") on the current
     * node and returns "A,B". A stored value equal to the default cannot be told apart from an
     * absent one.
     */
    private static String getPreferenceWithMigration(String key, String defaultValue) {
        String value = preferences().get(key, defaultValue);
        if (!value.equals(defaultValue)) return value;
        String legacyValue = legacyPreferences().get(key, defaultValue);
        if (!legacyValue.equals(defaultValue)) preferences().put(key, legacyValue);
        return legacyValue;
    }

    /**
     * Outcome of a successful activate: the feature names now active for the entitlement, and the
     * service installation state, which tells the caller whether a restart is required
     * (ItIsNowButRestartRequired).
     */
    public static class ActivationResult {
        public final List<String> licenses;
        public final InstallFlexnetAction.FlexNetInstalled installState;

        public ActivationResult(List<String> licenses, InstallFlexnetAction.FlexNetInstalled installState) {
            this.licenses = licenses;
            this.installState = installState;
        }
    }

    /**
     * Returns null whenever nothing was activated: a server-only entitlement, the service missing
     * or declined, a trial already used, or any DocumentOperationException, which is shown unless
     * it was a cancellation.
     */
    public static ActivationResult activate(String entitlement, List<String> keysCurrentlyInApplicationStorage, Window windowToParentErrors) {
        try {
            // Entitlements containing any of these markers are server licenses; throwing sends
            // control to the catch block, which shows the message.
            if (entitlement.contains("SVR") || entitlement.contains("GSAL") || entitlement.contains("GSCL")) {
                throw new DocumentOperationException("This license needs to be activated via the Geneious Server Admin Console");
            }
            // Prompts to install when missing; only the No and NoAndUserDidntWantToInstallIt
            // states stop here, so CantTell still proceeds.
            InstallFlexnetAction.FlexNetInstalled flexnetInstallationState = ensureFlexnetInstalled(true, windowToParentErrors);
            if (flexnetInstallationState == InstallFlexnetAction.FlexNetInstalled.No) {
                showError("Activation", "Installation of licensing service failed.");
                return null;
            } else if (flexnetInstallationState == InstallFlexnetAction.FlexNetInstalled.NoAndUserDidntWantToInstallIt) {
                return null;
            }
            // Snapshot of every activation before this call, keyed by license key; it is reused
            // below to choose which older licenses to release.
            Map<String, Collection<EntryQuery.Entry>> activatedLicensesMap = getActivatedLicensesByKey();
            Collection<EntryQuery.Entry> activatedEntry = activatedLicensesMap.get(entitlement);
            if (activatedEntry != null) { // Already activated
                // Set when a stale record was deleted; the method then falls through and activates
                // the entitlement again instead of reusing the existing records.
                boolean isInTrustedStorage = false;
                List<String> currentKeys = new ArrayList<String>();
                for(EntryQuery.Entry record : activatedEntry) {
                    if(record.isStale()) {
                        deleteEntitlement(record.getEntitlementId());
                        isInTrustedStorage = true;
                    }else {
                        currentKeys.add(record.getFeatureName());
                    }
                }
                // With no stale records, the existing feature names are returned without running
                // the tool, after clearing the cached license source and offering to release
                // licenses the entitlement supersedes.
                if(!isInTrustedStorage) {
                    DebugLog.debug("Clearing license source when 'activating' license already in Trusted Storage");
                    LicenseFeatures.clearLicenseSource();
                    // A copy is made because removing from the multimap's asMap view would write
                    // through to the multimap; removing the entitlement keeps it from being
                    // offered for release.
                    Map<String, Collection<EntryQuery.Entry>> newActivatedLicensesMap = new HashMap<String, Collection<EntryQuery.Entry>>(activatedLicensesMap);
                    newActivatedLicensesMap.remove(entitlement);
                    releaseStaleLicenses(keysCurrentlyInApplicationStorage, newActivatedLicensesMap, currentKeys);
                    return new ActivationResult(currentKeys, flexnetInstallationState);
                }
            }

            // Entitlements with the "TRIAL-" prefix are refused when LicenseSettings reports this
            // machine cannot activate another trial.
            if(FlexNetLicense.isTrial(entitlement)) {
                if(!LicenseSettings.canActivateTrial()) {
                    Dialogs.showMessageDialog("You have already activated a trial on " + ProductInfo.getMachineName() + ".  You cannot activate another one.");
                    return null;
                }
            }

            // Runs a served activation with a license reload; a failure throws
            // DocumentOperationException, handled by the catch at the end.
            new ApplicationActivationExecution(true).execute(new String[]{"-served", "-entitlementID", entitlement}, true);

            // Re-queries by entitlement to learn which features were activated; since queryEntries
            // returns an empty list on failure, newLicenseKeys may be empty.
            List<EntryQuery.Entry> activatedLicenses = queryEntries(new KeyEntryQuery(Collections.singletonList(entitlement)));
            List<String> newLicenseKeys = new ArrayList<String>();
            for (EntryQuery.Entry activatedLicense : activatedLicenses) {
                newLicenseKeys.add(activatedLicense.getFeatureName());
            }
            // Uses the pre-activation map, so entries created by this activation are not
            // candidates for release.
            releaseStaleLicenses(keysCurrentlyInApplicationStorage, activatedLicensesMap, newLicenseKeys);
            return new ActivationResult(newLicenseKeys, flexnetInstallationState);
        } catch (DocumentOperationException e) {
            // Cancelled operations return null without a dialog.
            if(!e.isCanceled()) {
                showError("Activation", e.getMessage());
            }
            return null;
        }
    }

    /**
     * Trials are never released. If the new features include the publisher feature, an older entry
     * is released only when its key is the stored most-recent key or the current single-user key.
     * Otherwise an entry is released when its feature was not already held (not in
     * currentLicenseKeys) but is among the new features. Example: currentLicenseKeys [X],
     * newLicenseKeys [Y], an older entry with feature Y is released. The user must confirm, and
     * failures are listed in one dialog.
     */
    private static void releaseStaleLicenses(List<String> currentLicenseKeys, Map<String, Collection<EntryQuery.Entry>> activatedLicensesMap, List<String> newLicenseKeys) {
        List<EntryQuery.Entry> licensesToRelease = new ArrayList<EntryQuery.Entry>();
        for(Collection<EntryQuery.Entry> activePublisherLicensesForEntitlement : activatedLicensesMap.values()) {
            for(EntryQuery.Entry license : activePublisherLicensesForEntitlement) {
                String licenseKey = license.getLicenseKey();
                if (FlexNetLicense.isTrial(licenseKey)) {
                    continue;
                }
                if(newLicenseKeys.contains(ApplicationActivationType.publisherActivation.featureName)) {
                    if(isMostRecentlyActivated(licenseKey)) {
                        licensesToRelease.add(license);
                    }
                } else if(!currentLicenseKeys.contains(license.getFeatureName()) && newLicenseKeys.contains(license.getFeatureName())) {
                    licensesToRelease.add(license);
                }
            }
        }
        // The confirmation is asked only when there is something to release, because of the
        // short-circuit.
        if(!licensesToRelease.isEmpty() && confirmReleaseOldLicense()) {
            List<String> problems = releaseLicenses(licensesToRelease);
            if(!problems.isEmpty()) {
                Dialogs.showMessageDialog(StringUtilities.join("\n", problems), "Release failed");
            }
        }
    }

    /**
     * Matches either the stored most-recent key or the key of the currently active, non-trial
     * single-user license.
     */
    public static boolean isMostRecentlyActivated(String keyOfLicenseToTest) {
        return keyOfLicenseToTest.equals(getMostRecentlyActivatedKey()) ||
                keyOfLicenseToTest.equals(GeneiousLicenseImplementation.getKeyOfCurrentlyActivatedAndNotTrialFlexNetSingleUserLicense());
    }

    /**
     * Runs "-delete" without a license reload; because mayWriteToTrustedStorage is true, the
     * cached license source is still cleared.
     */
    public static void deleteEntitlement(String entitlement) throws DocumentOperationException {
        new ApplicationActivationExecution(true).execute(new String[]{"-delete", entitlement}, false);
    }

    /**
     * Borrows a floating license through the comm server, passing duration unchanged as
     * "-expiration"; on error a dialog is shown and false returned.
     */
    static boolean borrowLicense(String duration, String entitlement) {
        try {
            new ApplicationActivationExecution(true).execute(new String[]{"-borrow", "-commServer", FlexNetQueue.getCommServer(), "-entitlementID", entitlement, "-expiration", duration}, false);
        } catch (DocumentOperationException e) {
            showError( "Borrow", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Collects entries from every activation type; one license key can have several entries (one
     * per feature), hence the multimap. The returned map is the multimap's live view.
     */
    private static Map<String, Collection<EntryQuery.Entry>> getActivatedLicensesByKey() {
        Multimap<String, EntryQuery.Entry> map = ArrayListMultimap.create();
        for(ActivationType type : getActivationTypes()) {
            for(EntryQuery.Entry entry : queryEntries(new TypeEntryQuery(type))) {
                map.put(entry.getLicenseKey(), entry);
            }
        }
        return map.asMap();
    }

    /**
     * Publisher activation first, then the plugin types; a new list is built on each call.
     */
    public static List<ActivationType> getActivationTypes() {
        List<ActivationType> types = new ArrayList<ActivationType>();
        types.add(ApplicationActivationType.publisherActivation);
        types.addAll(PluginLicenseManager.getActivationTypes());
        return types;
    }

    /**
     * Keeps one entry per key; a later entry with the same key replaces an earlier one.
     */
    private static Map<String, EntryQuery.Entry> getEntriesByKey(ActivationType type) {
        Map<String, EntryQuery.Entry> map = new HashMap<String, EntryQuery.Entry>();
        for(EntryQuery.Entry entry : queryEntries(new TypeEntryQuery(type))) {
            map.put(entry.getLicenseKey(), entry);
        }
        return map;
    }


    /**
     * Comma-separated list; an empty preference gives an empty list. Arrays.asList is fixed-size,
     * so callers copy it before changing it.
     */
    private static List<String> getPreferenceList(String key) {
        String pref = getPreferenceWithMigration(key, "");
        return "".equals(pref) ? Collections.<String>emptyList() : Arrays.asList(pref.split(","));
    }

    private static final String informedExpiredKey = "informedExpired";
    private static final String informedNotYetValidKey = "informedNotYetValid";

    /**
     * Returns true when every current publisher-activation key is already recorded under the
     * chosen preference key. Otherwise it records the unseen keys and returns false, so each key
     * yields false only once per key. Example: activated {A,B}, stored "A", leaves [B], stores
     * "A,B" and returns false; the next call returns true. Both the expired and future states use
     * informedExpiredKey; the rest use informedNotYetValidKey.
     */
    public static boolean checkAndMarkInformed(boolean isExpiredCurrently, boolean isFutureCurrently) {
        List<String> licensesToBeInformed = new ArrayList<String>(getEntriesByKey(ApplicationActivationType.publisherActivation).keySet());
        String prefKey = isExpiredCurrently || isFutureCurrently ? informedExpiredKey : informedNotYetValidKey;

        Set<String> preferences = new HashSet<String>(getPreferenceList(prefKey));
        licensesToBeInformed.removeAll(preferences);
        if (licensesToBeInformed.isEmpty()) {
            return true;
        } else {
            preferences.addAll(licensesToBeInformed);
            preferences().put(prefKey, StringUtilities.join(",", preferences));
            return false;
        }
    }

    /**
     * Returns CantTell if the check itself throws (after offering the install dialog when
     * prompting). It returns No when missing and not prompting, and the dialog's result when
     * missing and prompting. Otherwise it returns ItIsNowButRestartRequired if the service was
     * installed during this session, else ItWasAlready.
     */
    private static InstallFlexnetAction.FlexNetInstalled ensureFlexnetInstalled(boolean promptIfNotInstalled, Window windowToParentError) throws DocumentOperationException {
        boolean flexnetInstalled;
        try {
            flexnetInstalled = InstallFlexnetAction.isFlexnetInstalled();
        } catch (DocumentOperationException e1) {
            if (promptIfNotInstalled) {
                // The finishing button only closes the dialog; whatever showInstallDialog returns
                // here is discarded and CantTell is returned.
                showInstallDialog(new Dialogs.DialogAction("FLEXNet already installed") {
                    @Override
                    public boolean performed(GDialog dialog) {
                        return true;
                    }
                }, "<html>" +
                        "<b>Unable to determine whether FLEXnet is installed.</b><br><br>" +
                        "An error occurred: " + e1.getMessage() + "<br><br>" +
                        "</html>", ErrorLogger.toDetailsString(e1), windowToParentError);
            }
            return InstallFlexnetAction.FlexNetInstalled.CantTell;
        }
        if (!flexnetInstalled) {
            if (promptIfNotInstalled) {
                return showInstallDialog(new Dialogs.DialogAction("Activate Later") {
                    @Override
                    public boolean performed(GDialog dialog) {
                        return true;
                    }
                }, "<html>" +
                        "<b>FLEXnet licensing service is not installed.</b><br><br>" +
                        "This service is required to activate " + Geneious.getName() + ". This will require administrator privileges on this computer." +
                        "</html>", null, windowToParentError);
            } else {
                return InstallFlexnetAction.FlexNetInstalled.No;
            }
        }

        return InstallFlexnetAction.userInstalledFlexnetSinceGeneiousStarted() ? InstallFlexnetAction.FlexNetInstalled.ItIsNowButRestartRequired : InstallFlexnetAction.FlexNetInstalled.ItWasAlready;
    }

    /**
     * Shows a two-button dialog, using the more-options variant when details are given. The
     * install button runs InstallFlexnetAction, whose listener stores the outcome in an
     * AtomicReference so it is visible to this thread. Any selection other than install yields
     * NoAndUserDidntWantToInstallIt.
     */
    private static InstallFlexnetAction.FlexNetInstalled showInstallDialog(Dialogs.DialogAction finishingAction, String option1Message, String details, Window windowToParent) throws DocumentOperationException {
        final AtomicReference<InstallFlexnetAction.FlexNetInstalled> installResult = new AtomicReference<InstallFlexnetAction.FlexNetInstalled>();
        InstallFlexnetAction.FinishedListener listener = new InstallFlexnetAction.FinishedListener() {
            @Override
            public void onFinished(InstallFlexnetAction.FlexNetInstalled installed) {
                installResult.set(installed);
            }
        };
        final InstallFlexnetAction action = new InstallFlexnetAction(listener, false, windowToParent);
        Dialogs.DialogAction installAction = new Dialogs.DialogAction(action.getName()) {
            @Override
            public boolean performed(GDialog dialog) {
                action.actionPerformed(null);
                return true;
            }
        };
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{installAction, finishingAction}, "Install FlexNet", windowToParent, Dialogs.DialogIcon.INFORMATION);
        Object selectedValue;
        if (details != null) {
            selectedValue = Dialogs.showMoreOptionsDialog(options, option1Message, details);
        } else {
            selectedValue = Dialogs.showDialog(options, option1Message);
        }
        if(selectedValue.equals(installAction)) { // Install Now clicked
            // Waits in 100 ms steps until the listener has called onFinished, then returns the
            // outcome it recorded.
            while (installResult.get() == null) {
                ThreadUtilities.sleep(100);
            }
            return installResult.get();
        }
        return InstallFlexnetAction.FlexNetInstalled.NoAndUserDidntWantToInstallIt;
    }

    /**
     * Keeps going after a failure; returns one message per failed entitlement, so an empty list
     * means every release succeeded.
     */
    public static List<String> releaseLicenses(Collection<EntryQuery.Entry> licensesToRelease) {
        List<String> problems = new ArrayList<String>();
        for (EntryQuery.Entry license : licensesToRelease) {
            String entitlementId = license.getEntitlementId();
            // entitlements not from a publisher activation are deleted, publisher ones are returned
            if(!ApplicationActivationType.publisherActivation.serverKey.equals(license.getServerKey())) {
                try {
                    deleteEntitlement(entitlementId);
                } catch (DocumentOperationException e) {
                    problems.add("Release of license " + license.getLicenseKey() + " failed with message: " + e.getMessage());
                }
            } else {
                try {
                    returnLicense(entitlementId);
                } catch (DocumentOperationException e) {
                    problems.add("Release of license " + license.getLicenseKey() + " failed with message: " + e.getMessage());
                }
            }
        }
        return problems;
    }

    /**
     * Yes/no dialog on the main frame; true only for yes.
     */
    public static boolean confirmReleaseOldLicense() {
        return Dialogs.showYesNoDialog("Do you want to release the license currently in use on your computer? " +
                "Personal licenses can only be released twice every six months.", "Release old license?",
                GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
    }

    public static List<EntryQuery.Entry> getActivatedEntries(ActivationType type) {
        return queryEntries(new TypeEntryQuery(type));
    }

    /**
     * Queries by the stored most-recent key, or by publisher-activation type when none is stored,
     * and wraps the first match; returns null when nothing matches.
     */
    public static ActivatedLicense getCurrentLicense() throws InvalidLicenseException {
        String key = getMostRecentlyActivatedKey();
        EntryQuery query;
        if(key == null) {
            query = new TypeEntryQuery(ApplicationActivationType.publisherActivation);
        } else {
            query = new KeyEntryQuery(Collections.singletonList(key));
        }
        List<EntryQuery.Entry> license = queryEntries(query);
        return license.isEmpty() ? null : new ActivatedLicense(license.get(0));
    }

    /**
     * @return The key of the most recent publisher activation (FLEXnet Single User activation)
     */
    public static String getMostRecentlyActivatedKey() {
        // An empty string marks an explicitly cleared key (returnLicenses writes "") and is
        // treated as absent.
        String key = legacyPreferences().get(mostRecentlyActivatedKey, null);
        return "".equals(key) ? null : key;
    }

    public static void setMostRecentlyActivated(String key) {
        legacyPreferences().put(mostRecentlyActivatedKey, key);
    }

    /**
     * Lists FLEXNet's entries matching the given query.
     *
     * @param licenseQuery The query selecting the entries
     * @return The list of activated FLEXNet entries that match the query, or an empty list on failure
     */
    public static List<EntryQuery.Entry> queryEntries(EntryQuery licenseQuery) {
        // "-view" runs without a storage write; the query acts as the output handler and collects
        // its matches. Any DocumentOperationException gives an empty list, so failure looks the
        // same as no entries.
        try {
            new ApplicationActivationExecution(false).execute(new String[]{"-view"}, false, licenseQuery);
            return licenseQuery.getMatchingEntries();
        } catch (DocumentOperationException e) {
            // eat the error
            return Collections.emptyList();
        }
    }

    /**
     * The hint depends on the platform and is appended to both failure messages below.
     */
    public static final String installHelp = (SystemUtilities.isMac() ? "Try running 'Install FLEXnet' from the Help menu." : "Try reinstalling Geneious.") +
            "  If the problem persists, please use the Support button in the Geneious toolbar to contact us";
    public static final String launchFailedMessage = "Failed to launch FLEXnet licensing service.  " + installHelp;
    public static final String trustedStorageFailedMessage = "Trusted Storage libraries are absent or do not match your version of Java. " + installHelp;

    /**
     * Trial keys are rejected with IllegalStateException before any work. Entitlement ids are
     * gathered in a set because several features can share one. With fullReloadAndReset, each
     * return clears the most-recent key, resets the preferred licensing method and reloads the
     * license implementation. The first failure stops the loop, shows an error and returns false.
     * reloadAnyway reloads plugin licenses in the finally block on both success and failure, but
     * not when no entries were found.
     */
    public static boolean returnLicenses(List<String> keyList, boolean reloadAnyway, boolean fullReloadAndReset) {
        for (String s : keyList) {
            assert s != null;
            if (FlexNetLicense.isTrial(s)) {
                throw new IllegalStateException("Trying to return " + s + ". Return of trial not allowed.");
            }
        }
        List<EntryQuery.Entry> licenses = queryEntries(new KeyEntryQuery(keyList));
        if (licenses.isEmpty()) {
            Dialogs.showMessageDialog("You have no licenses that can be released.", "No Licenses", null, Dialogs.DialogIcon.INFORMATION);
            return false;
        }
        Set<String> entitlements = new HashSet<String>();
        for(EntryQuery.Entry license : licenses) {
            entitlements.add(license.getEntitlementId());
        }
        try {
            for(String entitlementId : entitlements) {
                returnLicense(entitlementId);
                if(fullReloadAndReset) {
                    legacyPreferences().put(mostRecentlyActivatedKey, "");
                    LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
                    GeneiousLicenseImplementation.reload(false);
                }
            }
        } catch (DocumentOperationException e) {
            showError("Release", e.getMessage());
            return false;
        } finally {
            if (reloadAnyway) {
                PluginLicenseManager.reloadLicenses(true);
            }
        }
        return true;
    }

    /**
     * Requires at least one floating-activation entry. The first one's entitlement is sent back to
     * the comm server with "-rborrow", then licenses are reloaded and a confirmation is shown.
     */
    public static boolean returnBorrowedLicense() {
        List<EntryQuery.Entry> borrowedEntitlements = getActivatedEntries(ApplicationActivationType.floatingActivation);
        EntryQuery.Entry entitlement = borrowedEntitlements.get(0);
        String entitlementId = entitlement.getEntitlementId();
        // A null entitlement id returns false without any dialog.
        if (entitlementId != null) {
            try {
                boolean reloadLicenses = true;
                String commServer = FlexNetQueue.getCommServer();

                new ApplicationActivationExecution(reloadLicenses).execute(new String[]{"-rborrow", entitlementId, "-commServer", commServer}, false);
                GeneiousLicenseImplementation.reload(false);
                Dialogs.showMessageDialog("The license has been returned to the server.", "License Returned", null, Dialogs.DialogIcon.INFORMATION);
                return true;
            } catch (DocumentOperationException e) {
                showError("Borrow Return", e.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the license associated with the given activation identifier.
     *
     * @param entitlementId the id used when activating.
     */
    private static void returnLicense(String entitlementId) throws DocumentOperationException {
        // Runs "-return" with a license reload; the execution clears the cached license source
        // afterwards.
        final boolean mayWriteToTrustedStorage = true;
        new ApplicationActivationExecution(mayWriteToTrustedStorage).execute(new String[]{"-return", entitlementId}, true);
    }

    /**
     * Method that will show errors to the user.
     *  @param section The section that is showing the error. Used to prefix the dialog title
     * @param message The error message
     */
    private static void showError(String section, String message) {
        // The dialog title is the section followed by " Failed", with no parent window.
        Dialogs.showMessageDialog(message, section + " Failed", null, Dialogs.DialogIcon.ERROR);
    }
}
