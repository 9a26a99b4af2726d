/*
 * Finds and installs the license to run with, then records on it which licensing method produced
 * it. loadLicense calls loadPreferredLicense, which tries sources in an order set by the stored
 * preferred LicensingMethod (borrowed, served, key server). It then tries stored licenses merged
 * with .txt license files from the working directory, then local FlexNet activations and a
 * server.txt configuration. resolveLicense picks the better of a system and a standard license
 * with LicenseMerger.chooseBest and installs it, creating a default when neither exists. Many
 * steps also change shared static state: the preferred licensing method, the KeyServerState
 * connection and the FlexNetQueue server.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.iseek.application.ISeekMain;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationType;
import com.nordedex.iseek.license.registration.RegistrationOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import unnamed.DebugLog;

/**
 * The static methods of this class will return the best available license.
 */
final class LicenseLoader {

    private LicenseLoader() {
    }

    /**
     * The concrete class of the loaded information decides the licensing method set on the
     * context. A FlexNet license splits into served when bound to a computer, else borrowed or
     * local. The KeyServerState connection is cleared in every branch except two: the FreeLicense
     * branch, and a GeneiousLicenseInformation when Sassafras is preferred and a connection
     * exists.
     */
    static LicenseContext loadLicense(boolean question, boolean checkSystemClock) {
        DebugLog.log("Starting to load license");
        LicenseContext licenseContext = loadPreferredLicense(question, checkSystemClock);
        LicenseInformation info = licenseContext.getLicenseInformation();
        if (TestGeneious.isRunningTest()) {
            System.out.println("License type: " + info.getClass());
        }
        if (info instanceof GeneiousLicenseInformation) {
            if (LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Sassafras && KeyServerState.hasConnection()) {
                licenseContext.setLicensingMethod(LicensingMethod.Sassafras);
            } else {
                licenseContext.setLicensingMethod(LicensingMethod.Geneious);
                KeyServerState.setConnection(null);
            }
        } else if (info instanceof FlexNetLicense) {
            if (info.isLicensedToAComputerNotAUser()) {
                licenseContext.setLicensingMethod(LicensingMethod.Flexnet_server);
            } else {
                if(isBorrowedLicense(info)) {
                    licenseContext.setLicensingMethod(LicensingMethod.Flexnet_borrowed);
                }
                else {
                    licenseContext.setLicensingMethod(LicensingMethod.Flexnet_local);
                }
            }
            KeyServerState.setConnection(null);
        } else if (info instanceof FreeLicense) {
            licenseContext.setLicensingMethod(LicensingMethod.Geneious);
        } else {
            // Any other class is expected to be QueuedLicenseInformation. The assert checks this
            // only when assertions are enabled; otherwise the code goes on to the waiting and
            // queuing checks.
            assert info instanceof QueuedLicenseInformation;
            if (KeyServerState.isWaiting()) {
                licenseContext.setLicensingMethod(LicensingMethod.Geneious_waiting_for_sassafras);
            } else if (FlexNetQueue.getQueuingState() != FlexNetQueue.QueuingState.NotQueuing) {
                licenseContext.setLicensingMethod(LicensingMethod.Geneious_queueing_for_flexnet);
            } else {
                licenseContext.setLicensingMethod(LicensingMethod.Geneious);
            }
            KeyServerState.setConnection(null);
        }

        return licenseContext;
    }

    /**
     * Only the active FlexNet information type can report borrowing; any other FlexNetLicense
     * counts as not borrowed.
     */
    private static boolean isBorrowedLicense(LicenseInformation info) {
        if(!(info instanceof ActiveFlexNetLicenseInformation)) {
            return false;
        }
        return ((ActiveFlexNetLicenseInformation)info).isBorrowed();
    }

    /**
     * Each preferred method is tried in turn and can fall through. A failed borrowed fetch
     * switches the preference to the served method. A failed served or key server attempt returns
     * loadAnyLicense while a queue or wait is still pending. After that, stored licenses are
     * loaded, and a valid one is returned at once only when Geneious is preferred.
     */
    private static LicenseContext loadPreferredLicense(boolean question, boolean checkSystemClock) {
        if (checkSystemClock) {
            checkSystemClock();
        }

        LicensingMethod preferredLicensingMethod = LicensingMethod.getPreferredLicensingMethod();

        if(preferredLicensingMethod == LicensingMethod.Flexnet_borrowed) {
            try {
                LicenseContext found = new FlexNetLocalLicenseFetcher(false).fetchLicense(question, ApplicationActivationType.floatingActivation, true);
                if(found != null) {
                    return found;
                }
                // No borrowed license came back, yet floating activations still exist. This is
                // treated as an expired borrow: the user is told, and those activations are
                // released before the switch to the served method.
                if(hasBorrowedActivation()){
                    LicenseDialogs.showBorrowedLicenseExpired();
                    Activation.releaseLicenses(Activation.getActivatedEntries(ApplicationActivationType.floatingActivation));
                }
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_server);
                preferredLicensingMethod = LicensingMethod.Flexnet_server;
            } catch (ActiveFlexNetLicenseInformation.QueuingException e) {
                // A QueuingException is wrapped in an unchecked IllegalStateException instead of
                // being handled here.
                throw new IllegalStateException(e);
            }
        }

        if(preferredLicensingMethod == LicensingMethod.Flexnet_server) {
            LicenseContext found = tryFlexnetServerLicense(question);
            if (found != null) {
                return found;
            }
            if(FlexNetQueue.getQueuingState() != FlexNetQueue.QueuingState.NotQueuing) {
                return loadAnyLicense();
            }
        }

        if(preferredLicensingMethod == LicensingMethod.Sassafras) {
            LicenseContext found = tryKeyServer();
            if (found != null) {
                return found;
            }
            if (KeyServerState.isWaiting()) {
                return loadAnyLicense();
            }
        }

        // showError is true only when Geneious is preferred, and it is passed on to the
        // stored-license loaders.
        LicenseContext found = loadLicenseWithFallback(preferredLicensingMethod == LicensingMethod.Geneious);

        if (found.isValid() && preferredLicensingMethod == LicensingMethod.Geneious) {
            return found;
        }

        LicenseContext foundInFlexnetLocal = null;

        // Local FlexNet activations are always fetched, so they can serve as a later fallback. The
        // constructor flag is the inverse of whether local is preferred. Borrowed entries are
        // removed only when local is preferred and a preference has been set before.
        boolean shouldTryFlexnetLocalLicense = preferredLicensingMethod == LicensingMethod.Flexnet_local;
        try {
            boolean removeBorrowed = shouldTryFlexnetLocalLicense && LicensingMethod.hasPreferredLicensingMethodEverBeenSet();
            foundInFlexnetLocal = new FlexNetLocalLicenseFetcher(!shouldTryFlexnetLocalLicense).fetchLicense(question, ApplicationActivationType.publisherActivation, removeBorrowed);

            if (foundInFlexnetLocal != null) {
                foundInFlexnetLocal.updateState();
                if (shouldTryFlexnetLocalLicense && foundInFlexnetLocal.isValid()) {// then we asked to use flexnet and have a valid license so use that
                    return foundInFlexnetLocal;
                }
            }
        } catch (ActiveFlexNetLicenseInformation.QueuingException e) {
            throw new IllegalStateException(e);
        }

        // From here the order is: a valid stored license, then a served license configured by
        // server.txt, then a local FlexNet result (if invalid, or always when local was
        // preferred), and finally the stored result even if it is invalid.
        if (found.isValid()) {
            return found;
        }

        if (loadServerConfig()) {
            LicenseContext classicLicense = tryFlexnetServerLicense(question);
            if (classicLicense != null) {
                return classicLicense;
            }
        }

        if (foundInFlexnetLocal != null && (!foundInFlexnetLocal.isValid() || shouldTryFlexnetLocalLicense)) {
            return foundInFlexnetLocal;
        }

        return found;

    }

    /**
     * Passes null for both licenses, so resolveLicense falls back to LicenseContext.createDefault
     * when nothing is chosen.
     */
    public static LicenseContext loadAnyLicense() {
        return resolveLicense(null, null);
    }

    /**
     * Takes the largest of the stored timestamp values and skips empty ones. A non-numeric value,
     * or a largest value later than the current time, marks tampering. For example, stored values
     * 1000 and 5000 with now at 3000 give latestTime 5000, which is greater than 3000, so
     * tampering is flagged.
     */
    private static void checkSystemClock() {
        StoredValue[] times = LicenseFileLoader.getStoredValues("variable", "standard", "format");
        long latestTime = 0;
        boolean tampered = false;
        for (StoredValue time : times) {
            String timeStr = time.getValue("");
            if (!"".equals(timeStr)) {
                try {
                    // A non-numeric value throws NumberFormatException, which stops the scan and
                    // marks tampering.
                    latestTime = Math.max(Long.valueOf(timeStr), latestTime);
                } catch (NumberFormatException e) {
                    tampered = true;
                    break;
                }
            }
        }
        long now = System.currentTimeMillis();
        if (latestTime > now) {
            tampered = true;
        }
        // reset time so if they wind the clock back a year then next time will be treated as now:
        for (StoredValue time : times) {
            // Every stored value is overwritten, even when tampering is found.
            time.setValue("" + now);
        }
        if (!tampered) {
            return;
        }
        // delete trials:
        for (com.nordedex.activation.EntryQuery.Entry entry : Activation.queryEntries(new com.nordedex.activation.EntryQuery() {
            protected boolean inRelevantFulfillment(com.nordedex.activation.EntryQuery.Entry candidate) {
                return FlexNetLicense.isTrial(candidate.getLicenseKey());
            }
        })) {
            try {
                Activation.deleteEntitlement(entry.getEntitlementId());
            } catch (DocumentOperationException e) {
                // don't rethrow, can't do anything
            }
        }

    }

    /**
     * Fetches a served activation through FlexNetQueue. A hit is marked Flexnet_server and clears
     * the key server connection. A QueuingException sets the preference to Flexnet_server and
     * returns null, so the caller's queuing check can fall back to loadAnyLicense.
     */
    private static LicenseContext tryFlexnetServerLicense(boolean question) {
        try {
            LicenseContext found = new FlexNetQueue().fetchLicense(question, ApplicationActivationType.servedActivation, true);
            if(found == null) {
                return null;
            }
            found.setLicensingMethod(LicensingMethod.Flexnet_server);
            KeyServerState.setConnection(null);
            return found;
        } catch (ActiveFlexNetLicenseInformation.QueuingException e) {
            LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_server);
            return null;
        }
    }

    private static boolean hasBorrowedActivation() {
        return !Activation.getActivatedEntries(ApplicationActivationType.floatingActivation).isEmpty();
    }

    /**
     * Carries both results out of loadFileLicenses. loadLicenseWithFallback passes the system
     * license as primary and the standard license as secondary.
     */
    private static class LicensePair {
        final LicenseContext primary;
        final LicenseContext secondary;

        LicensePair(LicenseContext primary, LicenseContext secondary) {
            this.secondary = secondary;
            this.primary = primary;
        }
    }

    /**
     * If either side is null, the other is returned. Otherwise both are wrapped in new
     * LicenseContexts with LicenseSource2 sources so chooseBest can compare them, and the winner's
     * information object is returned. applyFileLicense relies on this identity to tell whether the
     * file license won.
     */
    private static LicenseInformation mergeLicenses(LicenseInformation lastContext, LicenseInformation newContext) {
        if(lastContext == null) {
            return newContext;
        }
        if(newContext == null) {
            return lastContext;
        }
        LicenseContext merged = LicenseMerger.chooseBest(new LicenseContext(new LicenseSource2(), lastContext), new LicenseContext(new LicenseSource2(), newContext));
        return merged.getLicenseInformation();
    }

    /**
     * Lists the working directory (user.dir) and parses each non-directory ending in .txt as a
     * license. Computer-bound licenses are merged and applied to the secondary license, and all
     * others to the primary. A null listing, or files that fail to parse, add nothing.
     */
    private static LicensePair loadFileLicenses(LicenseContext primaryLicense, LicenseContext secondaryLicense) {

        LicenseInformation fileLicense = null;
        String fileLicenseName = null;
        LicenseInformation fileLicenseToComputer = null;
        String fileLicenseToComputerName = null;
        File[] licenseFiles = new File(System.getProperty("user.dir")).listFiles();
        if (licenseFiles != null) {
            for (File licenseFile : licenseFiles) {
                if (!licenseFile.isDirectory() && licenseFile.getName().endsWith(".txt")) {
                    LicenseInformation license = readLicenseFile(licenseFile.getName());
                    if (license != null) {
                        if(license.isLicensedToAComputerNotAUser()) {
                            fileLicenseToComputer = mergeLicenses(license, fileLicenseToComputer);
                            fileLicenseToComputerName = licenseFile.getName();
                        }
                        else {
                            fileLicense = mergeLicenses(license, fileLicense);
                            fileLicenseName = licenseFile.getName();
                        }
                    }
                }
            }
        }

        secondaryLicense = applyFileLicense(secondaryLicense, fileLicenseToComputer, fileLicenseToComputerName);
        primaryLicense = applyFileLicense(primaryLicense, fileLicense, fileLicenseName);
        return new LicensePair(primaryLicense, secondaryLicense);
    }

    /**
     * With no context, the file license becomes a new context. With one, the file's key text is
     * installed only when mergeLicenses returns the file license object itself. The format is the
     * file name minus its last four characters: "abc.txt" gives "abc". Read and parse failures are
     * ignored.
     */
    private static LicenseContext applyFileLicense(LicenseContext primaryLicense, LicenseInformation fileLicense, String fileLicenseName) {
        if (fileLicense != null) {
            if (primaryLicense == null) {
                primaryLicense = new LicenseContext(new LicenseSource2(), fileLicense);
            } else if (mergeLicenses(primaryLicense.getLicenseInformation(), fileLicense) == fileLicense) {
                try {
                    String format = fileLicenseName.substring(0, fileLicenseName.length() - 4);
                    primaryLicense.setLicenseKey(FileUtilities.getTextFromFile(new File(fileLicenseName)).trim(), format);
                } catch (InvalidLicenseException e) {
                } catch (IOException e) {
                }
            }
        }
        return primaryLicense;
    }

    private static LicenseInformation readLicenseFile(String fileName) {
        try {
            // A relative name resolves against the working directory, the same one
            // loadFileLicenses listed. Read or parse failures give null, which the caller skips.
            return LicenseWithKey.parseLicense(FileUtilities.getTextFromFile(new File(fileName)).trim(),fileName.substring(0, fileName.length() - 4));
        } catch (IOException e) {
            return null;
        } catch (InvalidLicenseException e) {
            return null;
        }
    }

    /**
     * Reads server.txt in the working directory, with the host on the first line and the port on
     * the second, each trimmed. A missing line or an I/O error returns false with no message. An
     * empty host, or a port rejected by RegistrationOptions.isValidPort, shows a warning and
     * returns false. Only on success is FlexNetQueue's server set and true returned, so the caller
     * goes on to try a served license.
     */
    private static boolean loadServerConfig() {
        File file = new File("server.txt");
        if (file.exists()) {
            BufferedReader in = null;

            try {
                in = new BufferedReader(new FileReader(file));
                String host = in.readLine();
                if (host == null) {
                    return false;
                }
                host = host.trim();
                String portString = in.readLine();
                if (portString == null) {
                    return false;
                }
                portString = portString.trim();

                if (host.isEmpty()) {
                    Dialogs.showMessageDialog("Your " + file.getAbsolutePath() + " file does not have your license server host on the first line. " +
                            "Delete or fix the file.", "Invalid Host", null, Dialogs.DialogIcon.WARNING);
                    return false;
                }
                if (!RegistrationOptions.isValidPort(portString)) {
                    Dialogs.showMessageDialog("Your " + file.getAbsolutePath() + " file contains an invalid port: " + portString + ". " +
                            "Port must be an integer between 0 and 65535.  Delete or fix the file.", "Invalid Port", null, Dialogs.DialogIcon.WARNING);
                    return false;
                }

                FlexNetQueue.setServer(host, portString);
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                // Runs on every path, including the early returns inside the try.
                GeneralUtilities.attemptClose(in);
            }
        }
        return false;
    }

    /**
     * @return The LicenseContext retrieved from the KeyServer, else null if no license was retrieved.
     */
    private static LicenseContext tryKeyServer() {
        // The first attempt ever shows a status message and uses the FirstTimeEver notification
        // level; later attempts use UserInitiatedOrOnStartup.
        KeyServerConnector keyServer = new KeyServerConnector();
        if (LicensingMethod.hasNeverTriedSassafras()) {
            ISeekMain.showStatus("Attempting to connect to KeyServer...");
        }

        LicenseContext found = keyServer.connect(LicensingMethod.hasNeverTriedSassafras() ? KeyServerConnector.NotificationLevel.FirstTimeEver : KeyServerConnector.NotificationLevel.UserInitiatedOrOnStartup);

        // On failure the connection is cleared. While the key server is waiting, the preference
        // stays Sassafras; a first-ever failure switches it to Geneious instead.
        // setEverTriedSassafras runs in every case, so the first-time branch can only happen once.
        if (found == null) {
            KeyServerState.setConnection(null);
            if (KeyServerState.isWaiting()) {
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Sassafras);
            } else if (LicensingMethod.hasNeverTriedSassafras()) {
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
            }
        } else {
            KeyServerState.setConnection(keyServer.getConnection());
        }
        LicensingMethod.setEverTriedSassafras();
        return found;

    }

    /**
     * Turns a LicenseLoadException into a null result and keeps the exception. One instance is
     * reused for two loads, so lastError holds the most recent failure.
     */
    private static class ServerLicenseLoader {
        // Sort out the default and system licenses.  This could result in either license being null
        private InvalidLicenseException lastError;

        LicenseContext load(LicenseFileLoader loader, boolean question) {
            try {
                return loader.load(question);
            } catch (LicenseFileLoader.LicenseLoadException e) {
                lastError = e;
                return null;
            }
        }
    }


    /**
     * Reads only the default stored license without prompting, and returns its information, or
     * null when loading failed.
     */
    public static LicenseInformation loadStoredLicenseInfo() {
       LicenseContext context = new ServerLicenseLoader().load(DefaultLicenseSource.getInstance(false), false);
        return context == null ? null : context.getLicenseInformation();
    }

    /**
     * Loads the local license as the system license and the default one as the standard license,
     * then overlays .txt license files. The last load error is shown only when both end up null;
     * that dialog does not depend on showError, which is only passed to the loaders.
     */
    static LicenseContext loadLicenseWithFallback(boolean showError) {
        ServerLicenseLoader loader = new ServerLicenseLoader();
        LicenseContext systemLicense = loader.load(LocalLicenseSource.getInstance(), showError);
        LicenseContext standardLicense = loader.load(DefaultLicenseSource.getInstance(false), showError);

        LicensePair licensePair = loadFileLicenses(systemLicense, standardLicense);
        systemLicense = licensePair.primary;
        standardLicense = licensePair.secondary;

        if (systemLicense == null && standardLicense == null) {
            // We didn't find a license, check for erroneous license first
            if (loader.lastError != null) {
                Dialogs.showMessageDialog(loader.lastError.getMessage(), "Error", null, Dialogs.DialogIcon.WARNING);
            }
        }

        return resolveLicense(systemLicense, standardLicense);
    }

    /**
     * Prefers chooseBest's result, falls back to the system license when it returns null, and
     * creates a default context when that is null too. foundValid records only whether the default
     * was created.
     */
    private static LicenseContext resolveLicense(LicenseContext systemLicense, LicenseContext standardLicense) {
        LicenseContext initialLicenseStuff = LicenseMerger.chooseBest(systemLicense, standardLicense);

        boolean foundValid = true;
        if (initialLicenseStuff == null) {
            initialLicenseStuff = systemLicense;
        }
        if (initialLicenseStuff == null) {
            foundValid = false;
            initialLicenseStuff = LicenseContext.createDefault();
        }
        // a newly created default license is always installed; an existing one only when its state changed
        if (!foundValid || initialLicenseStuff.updateState()) {
            initialLicenseStuff.install();
        }
        return initialLicenseStuff;
    }
}
