/*
 * Holds one process-wide license context, loaded in the static initialiser, and offers static
 * operations to query it and to switch it between licensing methods (Geneious key, Sassafras key
 * server, and FlexNet server, local or borrowed). Most switches store the new license and set the
 * method while holding the license store's lock. fireLicenseChanged then recomputes the cached key
 * hash, notifies listeners and restarts the checker. The private constructor starts a periodic
 * task that runs the consistency check once this implementation has been set, refreshes a stale
 * license and restarts the checker. constructAndGetGeneiousLicenseImplementation is expected to
 * run once, before getGeneiousLicenseImplementation is used.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.LicenseImplementationInstaller;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationType;
import com.nordedex.iseek.license.registration.LicenseActivation;
import com.nordedex.utilities.EdtUtilities;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.virion.jam.util.SimpleListener;

import unnamed.LicenseChecker;

public final class GeneiousLicenseImplementation implements LicenseImplementationInstaller.LicenseImplementation {
    /**
     * Shared license context that every static method reads and mutates; several paths lock on it
     * or on its license store.
     */
    final static LicenseContext license;
    private static final LicenseChecker licenseChecker;
    /**
     * Set by shutdown so that later runs of the periodic task return immediately.
     */
    private static final AtomicBoolean isShutdown = new AtomicBoolean(false);
    final static String fakePluginName = "fake";
    private static final GeneiousLicenseImplementation implementation;
    private static boolean initialised;
    public static final long TIMER_INTERVAL = 30000L;
    /**
     * Cache for getLicenseKeyHash; it is null when the license has no key or has not been hashed
     * yet.
     */
    private static String licenseKeyHash;
    /**
     * Becomes true in initAfterBeingSet, and only then does the periodic task run
     * checkForOriginalLicenseClass.
     */
    private static final AtomicBoolean isSet;
    /**
     * Ensures the fake plugin license is registered with PluginLicenseManager at most once,
     * however often the check runs.
     */
    private static boolean loadedFakePluginLicense;
    private static boolean showedDisabledBecauseOfLicenseHackMessage;
    private static final Object constructAndGetGeneiousLicenseImplementationLock;

    static {
        // Passes false as the first argument, which reload passes as preferPurchased, so startup
        // does not favour a purchased license.
        license = LicenseLoader.loadLicense(false, true);
        licenseChecker = LicenseChecker.create(license);
        // The same disabled condition also makes the constructor skip its periodic task, so with
        // EDT utilities disabled no background license work starts.
        if (!EdtUtilities.isDisabled()) {
            licenseChecker.createMethodListener().install(license.getLicensingMethod(), license);
        }

        LicenseActivation.setChecker(
                new LicenseActivation.LicenseChecker() {
                    @Override
                    public void check(String key, String licensee) throws InvalidLicenseException {
                        // If applyKey throws InvalidLicenseException, it propagates before
                        // listeners fire, so a rejected key never triggers a change notification.
                        GeneiousLicenseImplementation.license.applyKey(key, licensee);
                        GeneiousLicenseImplementation.fireLicenseChanged();
                    }
                });
        
        PluginLicenseManager.init();
        // The constructor schedules the periodic runnable, which reads isSet and the other statics
        // only when it runs, not here.
        implementation = new GeneiousLicenseImplementation();
        initialised = false;
        licenseKeyHash = null;
        isSet = new AtomicBoolean(false);
        loadedFakePluginLicense = false;
        showedDisabledBecauseOfLicenseHackMessage = false;
        constructAndGetGeneiousLicenseImplementationLock = new Object();
    }

    public static void makeSureInitialized(){
        EdtUtilities.ensureInitialized();
    }

    public static LicensingMethod currentLicensingMethod() {
        return license.getLicensingMethod();
    }

    public static void fireLicenseChanged() {
        // The hash is refreshed first, so listeners fired next see the hash of the new key.
        updateLicenseKeyHash();
        LicenseListeners.fire();
        licenseChecker.start();
    }

    static void updateLicenseKeyHash() {
        // A keyless license yields null, so the next getLicenseKeyHash call hashes on demand.
        licenseKeyHash = license.getLicenseInformation().hasKey() ? LicenseKeyHasher.hash(license.getLicenseInformation()) : null;
    }

    public static String getLicenseKeyHash() {
        // The assertion is checked only when assertions are enabled; otherwise the method hashes
        // whatever license information is present.
        assert hasLicensee();
        if (licenseKeyHash == null) {
            licenseKeyHash = LicenseKeyHasher.hash(license.getLicenseInformation());
        }
        return licenseKeyHash;
    }

    public static boolean hasLicensee() {
        return license.getLicenseInformation().hasLicensee();
    }

    public static boolean isFloating() {
        return license.getLicenseInformation().isLicensedToAComputerNotAUser();
    }

    @Override
    public void initAfterBeingSet() {
        isSet.set(true);
    }

    /**
     * Compares what this implementation and the public License API report for pro status and for a
     * fake plugin license; if they disagree, a dialog is shown once and the main frame is asked to
     * shut down.
     */
    public static void checkForOriginalLicenseClass() {
        try {
            final boolean implProVersion;
            final boolean libProVersion;
            boolean libPluginActive;
            boolean implPluginActive;

            // Check pro status
            synchronized (GeneiousLicenseImplementation.license) {
                implProVersion = implementation.isProVersion();
                libProVersion = License.isProVersion();
            }

            // The plugin comparison and any shutdown are skipped while tests run; the pro reads
            // above still happen.
            boolean jUnitTest = TestGeneious.isRunningTest();
            if (!jUnitTest) {
                // Check plugin status
                synchronized (PluginLicenseManager.lock) {
                    // A throwaway license and plugin that exist only to ask both APIs the same
                    // question.
                    final License.PluginLicense pluginLicense = new License.PluginLicense(fakePluginName, "Fake", 0, 0);
                    GeneiousPlugin fakePlugin = new GeneiousPlugin() {
                        @Override
                        public String getName() {
                            return fakePluginName;
                        }

                        @Override
                        public String getDescription() {
                            return null;
                        }

                        @Override
                        public String getHelp() {
                            return null;
                        }

                        @Override
                        public String getAuthors() {
                            return null;
                        }

                        @Override
                        public String getVersion() {
                            return "1.0";
                        }

                        @Override
                        public String getMinimumApiVersion() {
                            return null;
                        }

                        @Override
                        public int getMaximumApiVersion() {
                            return 0;
                        }

                        @Override
                        public List<License.PluginLicense> getPluginLicenses() {
                            return Collections.singletonList(pluginLicense);
                        }
                    };

                    if (!loadedFakePluginLicense) {
                        loadedFakePluginLicense = true;
                        PluginLicenseManager.register(pluginLicense, false);
                    }

                    // Passing false for justThisPlugin on both sides keeps the two answers
                    // comparable.
                    implPluginActive = implementation.isPluginLicenseActive(fakePlugin, pluginLicense, false);
                    libPluginActive = License.isPluginLicenseActive(fakePlugin, pluginLicense, false);
                }

                if (((libProVersion != implProVersion) || !(libPluginActive == implPluginActive))) {
                    if (!showedDisabledBecauseOfLicenseHackMessage) {
                        showedDisabledBecauseOfLicenseHackMessage = true;
                        // Packs the four flags into the dialog code: bit 0 for library pro, bit 1
                        // for implementation pro, bit 2 for implementation plugin and bit 3 for
                        // library plugin; for example implementation pro true with all others
                        // false gives 2, and library pro plus library plugin gives 1 + 8 = 9.
                        int infoBits = (implProVersion ? (1 << 1) : 0) +
                                (libProVersion ? (1 << 0) : 0) +
                                (implPluginActive ? (1 << 2) : 0) +
                                (libPluginActive ? (1 << 3) : 0);
                        LicenseDialogs.showTamperingDialog(infoBits);

                        // The cast assumes the main frame is an ISeekFrame; any other frame type
                        // would throw ClassCastException here.
                        ISeekFrame mainFrame = (ISeekFrame) GuiUtilities.getMainFrame();
                        mainFrame.tryShutdown(true, true, null, null);
                    }
                }
            }
        } catch (OutOfMemoryError ignore) {
        }
    }

    private GeneiousLicenseImplementation() {
        if (EdtUtilities.isDisabled()) {
            return;
        }
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // After shutdown, each run does nothing, since the context has been closed and
                // disposed.
                if (isShutdown.get()) {
                    return;
                }
                if (isSet.get()) {
                    checkForOriginalLicenseClass();
                }
                // A stale license goes through the full change path, which also restarts the
                // checker before the explicit restart below.
                if (license.isStale()) {
                    fireLicenseChanged();
                }
                // The checker restart is serialised with license switches, which store and set
                // methods under this same lock.
                synchronized (license.getLicenseStore()) {
                    licenseChecker.start();
                }
            }
        };
        PeriodicTask periodicTask = new PeriodicTask(TIMER_INTERVAL, runnable);
        periodicTask.start();
    }

    public static String getFrameTitle() {
        return license.getFrameTitle();
    }

    public static String getLicenseDescription() {
        return license.describe();
    }

    public static boolean isQueueing() {
        // True while a key-server request is pending or FlexNet is in any state other than
        // NotQueuing, for example Queuing or CheckedOut.
        return KeyServerState.hasPendingRequest() || FlexNetQueue.getQueuingState() != FlexNetQueue.QueuingState.NotQueuing;
    }

    public static void shutdown() {
        // The flag is set before the context is closed so the periodic task stops touching it.
        isShutdown.set(true);
        license.close();
        licenseChecker.refresh();
        license.dispose();
        PluginLicenseManager.release(false);
    }

    /**
     * On a repeated call, the assertion fails only when assertions are enabled; otherwise the same
     * singleton is returned and no second listener is added.
     */
    public static GeneiousLicenseImplementation constructAndGetGeneiousLicenseImplementation() {
        synchronized (constructAndGetGeneiousLicenseImplementationLock) {
            if (initialised) {
                assert false : "Constructing the license implementation more than once!";
            } else {
                initialised = true;
                // Each license change hands work to a TaskExecutor started for that change,
                // keeping the firing thread free.
                LicenseListeners.add(new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        // do things in the background
                        new TaskExecutor(this).start();
                    }
                });
            }
        }
        return implementation;
    }

    public static GeneiousLicenseImplementation getGeneiousLicenseImplementation() {
        assert initialised;
        return implementation;
    }

    public static boolean isCurrentPurchasedLicense() {
        return license.isPurchased();
    }

    public static LicenseStatus getCurrentProStatus() {
        return license.getProStatus();
    }

    public static boolean licenseUnavailablePurelyBecauseOfTheUltraVersion() {
        return license.isUnavailableBecauseOfUltraVersion();
    }

    public static String getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(boolean verySimpleMessage) {
        return license.getLicenseInformation().getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(verySimpleMessage);
    }

    public static void setActive(boolean active) {
        // Listeners fire only when setActive reports a change, so repeating the current state is
        // silent.
        if (license.setActive(active)) {
            fireLicenseChanged();
        }
    }

    static LicenseType getCurrentLicenseType() {
        return license.getLicenseInformation().getLicenseType();
    }

    @Override
    public void addLicenseTypeChangeListener(SimpleListener listener) {
        LicenseListeners.add(listener);
    }

    @Override
    public void removeLicenseTypeChangeListener(SimpleListener listener) {
        LicenseListeners.remove(listener);
    }

    @Override
    public void addWeakLicenseTypeChangeListener(SimpleListener listener) {
        LicenseListeners.addWeak(listener);
    }

    @Override
    public void removeWeakLicenseTypeChangeListener(SimpleListener listener) {
        LicenseListeners.removeWeak(listener);
    }

    @Override
    public boolean isProVersion() {
        return license.isProVersion();
    }

    @Override
    public boolean isCommercialUser() {
        return license.getLicenseInformation().getLicenseType().isForCommercialUse();
    }

    public static void setPreferredLicensingMethod(final LicensingMethod method) {
        // Asking for the current method is a no-op, with no listener fired and no preference
        // changed.
        if (method == license.getLicensingMethod()) return;

        if (method == LicensingMethod.Geneious) {
            //switch to geneious license immediately
            LicensingMethod.setPreferredLicensingMethod(method);

            // Leaving Sassafras goes through the restricted-license path, which picks a waiting
            // method from the preference just set.
            if (license.getLicensingMethod() == LicensingMethod.Sassafras) {
                switchToRestrictedLicenseDueToDisconnect();
            }
            else {
                synchronized (license.getLicenseStore()) {
                    license.setLicensingMethod(LicensingMethod.Geneious);
                }
            }
        } else {
            // Any method other than Geneious is expected to be Sassafras; the key-server
            // connection runs on its own thread so the caller is not blocked.
            assert method == LicensingMethod.Sassafras;
            //try and obtain a sassafras license on a separate thread.
            Thread switchToSassafrasNow = new Thread("Switch to Sassafras license") {
                @Override
                public void run() {
                    LicensingMethod.setPreferredLicensingMethod(method);
                    switchToSassafrasLicenseIfPossible(KeyServerConnector.NotificationLevel.UserInitiatedOrOnStartup);
                }
            };
            switchToSassafrasNow.start();
        }
    }

    static void installLicense(LicensingMethod licensingMethod, LicenseContext license2) {
        // The checker is null only if this is called from the static initialiser before it is
        // assigned; in that case the method does nothing.
        if (licenseChecker != null) {
            licenseChecker.createMethodListener().install(licensingMethod, license2);
            fireLicenseChanged();
        }
    }

    /**
     * Switches the local license to a restricted Geneious license
     */
    public static void switchToRestrictedLicenseDueToDisconnect() {
        synchronized (license.getLicenseStore()) {
            final LicensingMethod preferredLicensingMethod = LicensingMethod.getPreferredLicensingMethod();
            LicensingMethod method;

            // A preferred FlexNet server maps to waiting_for_flexnet, and any other preference is
            // treated as Sassafras, which also clears the pending key-server request.
            if (preferredLicensingMethod == LicensingMethod.Flexnet_server) {
                method = LicensingMethod.Geneious_waiting_for_flexnet;
            } else {
                assert (preferredLicensingMethod == LicensingMethod.Sassafras) : "Should only switch to Geneious license when preferred is a server type";
                method = LicensingMethod.Geneious_waiting_for_sassafras;
                KeyServerState.setPending(null);
            }

            switchToRestrictedLicense(method);
        }
    }

    /**
     * The method is set before the type test, so a free license still switches method but stores
     * nothing. Callers on the failure paths invoke this without holding the store lock.
     */
    private static void switchToRestrictedLicense(LicensingMethod method) {
        license.setLicensingMethod(method);

        if (license.getLicenseInformation().getLicenseType() == FreeLicenseType.FREE) {
            return; // don't store a license into the license store
        }

        // The fallback license is loaded from any available source and stored with false, unlike
        // the successful switches, which store with true.
        final LicenseContext lic = LicenseLoader.loadAnyLicense();
        license.getLicenseStore().store(lic, false);
    }

    public static boolean switchToSassafrasLicenseIfPossible(KeyServerConnector.NotificationLevel level) {
        assert level != KeyServerConnector.NotificationLevel.FirstTimeEver;
        
        // Polling runs with no UI; the other allowed levels show an indeterminate progress frame
        // that the connect listener closes early.
        if (level == KeyServerConnector.NotificationLevel.Polling) { // automatic polling? just do it quietly
            return attemptSassafrasLicense(KeyServerConnector.NotificationLevel.Polling, SimpleListener.EMPTY);
        } else {
            final ProgressFrame progress = new ProgressFrame("Switching to Sassafras K2 License", "");
            progress.setIndeterminateProgress();

            SimpleListener listener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    progress.setComplete(); // closes the progress dialog as soon as we connect
                }
            };
            // Every non-polling level is sent as UserInitiatedOrOnStartup, whatever level the
            // caller passed.
            boolean result = attemptSassafrasLicense(KeyServerConnector.NotificationLevel.UserInitiatedOrOnStartup, listener);
            progress.setComplete(); // in case it hasn't already closed
            return result;
        }
    }

    /**
     * Returns whether the connection produced a license, even when Sassafras was already active
     * and nothing was stored.
     */
    private static boolean attemptSassafrasLicense(KeyServerConnector.NotificationLevel level, SimpleListener connectedListener) {
        KeyServerConnector connector = new KeyServerConnector();
        LicenseContext newLicense = connector.connect(level, connectedListener);
        if (newLicense != null) {
            synchronized (license.getLicenseStore()) {
                // When Sassafras is already active, the new license is dropped, so a poll cannot
                // overwrite a running Sassafras license.
                if (license.getLicensingMethod() != LicensingMethod.Sassafras)
                {
                    KeyServerState.setPending(connector.getRequest());

                    license.getLicenseStore().store(newLicense, true);
                    license.setLicensingMethod(LicensingMethod.Sassafras);
                    LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Sassafras);
                }
            }
        } else {
            // A failed connection changes state only while a request is pending; it then keeps
            // Sassafras preferred and falls back to a restricted waiting license.
            if (KeyServerState.hasPendingRequest()) {
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Sassafras);
                switchToRestrictedLicense(LicensingMethod.Geneious_waiting_for_sassafras);
            }
        }
        return (newLicense != null);
    }

    public static boolean switchToQueuedFlexNetLicense() {
        LicenseContext lic;
        // With no queued license, the method moves to waiting_for_flexnet and the preference is
        // left unchanged.
        if ((lic = FlexNetQueue.takeQueuedLicense()) != null) {
            synchronized (license.getLicenseStore()) {
                license.getLicenseStore().store(lic, true);
                license.setLicensingMethod(LicensingMethod.Flexnet_server);
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_server);
            }
            Dialogs.showMessageDialog("You have obtained a floating license from the server", "Obtained License", null, Dialogs.DialogIcon.INFORMATION);
        } else {
            synchronized (license.getLicenseStore()) {
                license.setLicensingMethod(LicensingMethod.Geneious_waiting_for_flexnet);
            }
        }
        return lic != null;
    }

    public static FlexNetQueue.QueuingState tryToGetFlexNetServerLicense(boolean waitingSilently) throws InvalidLicenseException {
        // Silent mode creates no progress frame; every later use of progress is guarded by the
        // same flag.
        final ProgressFrame progress = waitingSilently ? null : new ProgressFrame("Connecting to License Server", "Attempting to get license from license server");
        try {
            if (!waitingSilently) {
                progress.setProgress(0.0);
                progress.setIndeterminateProgress();
            }
            LicenseContext lic = new FlexNetQueue().fetchLicense(true, ApplicationActivationType.servedActivation, true);

            if (lic == null) {
                // A null fetch returns NotQueuing and leaves the license and preference untouched.
                return FlexNetQueue.QueuingState.NotQueuing;
            }
            synchronized (license.getLicenseStore()) {
                license.getLicenseStore().store(lic, true);
                license.setLicensingMethod(LicensingMethod.Flexnet_server);
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_server);
            }
            return FlexNetQueue.QueuingState.CheckedOut;
        } catch (ActiveFlexNetLicenseInformation.QueuingException qe) {
            LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_server);
            switchToRestrictedLicense(LicensingMethod.Geneious_queueing_for_flexnet);
            return FlexNetQueue.QueuingState.Queuing;
        } finally {
            if (!waitingSilently) {
                progress.setComplete();
            }
        }
    }

    public static boolean tryToGetFlexNetLocalLicense(ApplicationActivationType activationType) throws InvalidLicenseException {
        LicenseContext lic = new FlexNetLocalLicenseFetcher(false).fetchLicense(true, activationType, true);
        if (lic == null) {
            return false;
        }
        synchronized (license.getLicenseStore()) {
            license.getLicenseStore().store(lic, true);
            // Floating activation maps to Flexnet_borrowed and every other activation type maps to
            // Flexnet_local, for both the method and the preference.
            license.setLicensingMethod(activationType == ApplicationActivationType.floatingActivation ? LicensingMethod.Flexnet_borrowed : LicensingMethod.Flexnet_local);
            license.reloadState();
            LicensingMethod.setPreferredLicensingMethod(activationType == ApplicationActivationType.floatingActivation ? LicensingMethod.Flexnet_borrowed : LicensingMethod.Flexnet_local);
        }
        return true;
    }

    public static void reload(boolean preferPurchased) {
        LicenseContext context = LicenseLoader.loadLicense(preferPurchased, false);
        // The store is written without the store lock, unlike the switching methods.
        license.getLicenseStore().store(context, true);
        fireLicenseChanged();
    }

    public static Date getExpiryDate() {
        return license.getLicenseInformation().getExpiryDate();
    }

    public static boolean releaseFlexNetServerLicense() {
        LicenseInformation licenseInfo = license.getLicenseInformation();
        // Only a FlexNet license that is using a server can be checked in; anything else returns
        // false without contacting a server.
        if (licenseInfo instanceof ActiveFlexNetLicenseInformation && licenseInfo.isUsingLicenseServer()) {
            return ((ActiveFlexNetLicenseInformation) licenseInfo).checkIn();
        }
        return false;
    }

    public static String getKeyOfCurrentlyActivatedAndNotTrialFlexNetSingleUserLicense() {
        if (GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Flexnet_local) {
            String key = license.getLicenseInformation().getKey();
            // Only a non-trial key under Flexnet_local is returned; trials and all other methods
            // give null.
            return FlexNetLicense.isTrial(key) ? null : key;
        }
        return null;
    }

    @Override
    public boolean isPluginLicenseActive(GeneiousPlugin plugin, License.PluginLicense pluginLicense, boolean justThisPlugin) {
        return PluginLicenseManager.isPluginLicenseActive(plugin, pluginLicense, justThisPlugin);
    }

    public static int getUltraVersion() {
        return license.getLicenseInformation().getUltraVersion();
    }

    public static Date getUpgradeEligibilityExpiryIfOldPerpetual() {
        return license.getLicenseInformation().getUpgradeEligibilityExpiryIfOldPerpetual();
    }

    /**
     * Returns a three-way Boolean: null when no old-style license is registered, the release
     * result otherwise, and false after a permission failure has been reported to the user.
     */
    public static Boolean clearOldStyleConcurrent() {
        if (!oldStyleConcurrentRegistered()) {
            return null;
        }
        try {
            return DefaultLicenseSource.getInstance(true).release();
        } catch (SecurityException e) {
            Dialogs.showMessageDialog("Could not release license certificate. This is probably because you do not have permission to modify system locations.\n" +
                                      "\n" +
                                      "Geneious must be run as " + (SystemUtilities.isWindows() ? "administator" : " root") + " to release this license.", "Could Not Release License");
            return false;
        }
    }

    public static LicenseInformation getOldStyleConcurrentInfoEvenIfNotInUse() {
        return LicenseLoader.loadStoredLicenseInfo();
    }

    public static boolean isOldStyleConcurrent() {
        // Computer-bound licenses count as old style only under the plain Geneious method, not
        // under FlexNet or Sassafras.
        return license.getLicenseInformation().isLicensedToAComputerNotAUser() && currentLicensingMethod() == LicensingMethod.Geneious;
    }

    public static boolean oldStyleConcurrentRegistered() {
        return getOldStyleConcurrentInfoEvenIfNotInUse() != null;
    }
}
