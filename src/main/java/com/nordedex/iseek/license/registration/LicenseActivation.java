/*
 * Drives license activation across threads. activate starts a worker thread that asks the Swing
 * thread to show the registration options dialog. A confirmed dialog starts a second worker, which
 * may first return a borrowed FlexNet license and then calls the selected registration type's
 * register and passes the outcome to the callback. Registration types validate through tryActivate
 * and checkLicense, which delegate to the LicenseChecker installed by setChecker and count
 * failures in a shared static counter. Loading the class initializes the license implementation,
 * and under tests it refuses to load on the event dispatch thread.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.registration.RegistrationTypeOptionValue.RegistrationResult;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.List;

import javax.swing.SwingUtilities;

public class LicenseActivation {
    private LicenseActivation() {
    }

    /**
     * Pluggable validation step called by checkLicense; a failed check is signalled by throwing
     * InvalidLicenseException.
     */
    public interface LicenseChecker {
        void check(String motd, String productName) throws InvalidLicenseException;
    }

    /**
     * Failed checks since the class was loaded; the count is never reset or decreased.
     */
    private static int failedAttempts;
    /**
     * Starts null, so setChecker must be called before checkLicense or tryActivate.
     */
    private static LicenseChecker checker;

    public static void setChecker(LicenseChecker checker) {
        LicenseActivation.checker = checker;
    }

    static {
        // Under tests, loading this class on the Swing thread fails at once, with the stack trace
        // printed before the exception is thrown.
        if (TestGeneious.isRunningTest() && EventQueue.isDispatchThread()) {
            RuntimeException e = new RuntimeException("Trying to initialize Registration from the Swing thread.  This will not end well.");
            e.printStackTrace();
            throw e;
        }
        GeneiousLicenseImplementation.makeSureInitialized();

        failedAttempts = 0;
    }

    public static void activate(final Component parentComponent, final String licenseeName,
                                final List<RegistrationTypeOptionValue> registrationTypes, final ResultCallback callback,
                                final String motd, final String productName) {
        // The caller returns at once and learns the outcome only through the callback.
        new Thread("activate license") {
            public void run() {
                promptAndActivate(new RegistrationOptions(parentComponent, licenseeName, registrationTypes), callback, motd, productName);
            }
        }.start();
    }

    private static void promptAndActivate(final RegistrationOptions options, final ResultCallback callback,
                                          final String motd, final String productName) {
        // The dialog runs on the Swing thread. A cancel reports Canceled from that thread, while
        // every other result is reported from the worker thread started by runActivation.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if(Dialogs.showOptionsDialog(options, "Enter your License Details", true, options.getJComponent())) {
                    runActivation(options, callback, motd, productName);
                } else {
                    callback.onResult(RegistrationResult.Canceled);
                }
            }
        });
    }

    private static void runActivation(final RegistrationOptions options, final ResultCallback callback,
                                      final String motd, final String productName) {
        // Registration runs on its own thread, off the Swing thread, because it may show further
        // blocking dialogs.
        new Thread("Activate License") {
            @Override
            public void run() {
                returnBorrowedLicenseIfNeeded(options.getParentWindow());
                RegistrationResult result = options.getSelectedType().register(options, motd, productName);
                callback.onResult(result);
            }
        }.start();
    }

    /**
     * Acts only when the current method is Flexnet_borrowed; activation continues whether or not
     * the user agrees to return the license.
     */
    private static void returnBorrowedLicenseIfNeeded(Window parent) {
        if(GeneiousLicenseImplementation.currentLicensingMethod() != LicensingMethod.Flexnet_borrowed){
            return;
        }
        if(Dialogs.showYesNoDialog("You are advised to return your borrowed license before activating another license. Do you want to return it now?",
                "Return Borrowed License", null, Dialogs.DialogIcon.QUESTION)){
            returnBorrowedLicense(parent);
        }
    }

    private static void returnBorrowedLicense(Window parent) {
        ProgressFrame progress = new ProgressFrame("Returning Borrowed License", "Returning borrowed license", parent);
        progress.setProgress(0);
        progress.setIndeterminateProgress();
        // finally closes the progress frame even if returning the license throws; the exception
        // still reaches the activation thread.
        try {
            Activation.returnBorrowedLicense();
        } finally {
            progress.setComplete();
        }
    }

    /**
     * Returns true when the checker accepts the license. The success dialog and the switch from a
     * Sassafras preference to Geneious happen only for a purchased license. A rejection is shown
     * to the user and yields false instead of being thrown.
     */
    static boolean tryActivate(String motd, String productName) {
        try {
            checkLicense(motd, productName);
            if (GeneiousLicenseImplementation.isCurrentPurchasedLicense()) {
                LicenseDialogs.showInfoDialog(successMessage("registration"), "Success");
                if (LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Sassafras) {
                    GeneiousLicenseImplementation.setPreferredLicensingMethod(LicensingMethod.Geneious);
                }
            }
            return true;
        } catch (InvalidLicenseException e) {
            // The exception itself decides whether the rejection appears as an error or as
            // information.
            Dialogs.DialogIcon icon = e.isUseErrorIcon() ? Dialogs.DialogIcon.ERROR : Dialogs.DialogIcon.INFORMATION;
            String title = e.isUseErrorIcon() ? "License Error" : "License Information";
            Dialogs.showMessageDialog(e.getMessage(), title, null, icon);
            return false;
        }
    }

    /**
     * Example: successMessage("registration") gives "Your registration was successful." followed
     * by the purchase note when getPurchaseMessage is not null.
     */
    static String successMessage(String activity) {
        String baseMessage = "Your " + activity + " was successful.";
        String purchaseMessage = getPurchaseMessage();
        return purchaseMessage == null ? baseMessage : baseMessage + " " + purchaseMessage;
    }

    /**
     * Returns null when the license implementation gives no message; otherwise it appends where
     * the product can be bought.
     */
    public static String getPurchaseMessage() {
        String message = GeneiousLicenseImplementation.getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(true);
        if (message != null) {
            message += ". You can purchase a license for " + ProductInfo.getPurchaseName() + " online at " + ProductInfo.websites.getUrl(ProductInfo.websites.getPurchaseSite()) + ".";
        }
        return message;
    }

    static void checkLicense(String motd, String productName) throws InvalidLicenseException {
        try {
            checker.check(motd, productName);
        } catch (InvalidLicenseException e) {
            // Every failure is counted and rethrown unchanged; from the 601st failure on, each
            // rethrow waits one second first.
            failedAttempts++;
            if (failedAttempts > 600) {
                ThreadUtilities.sleep(1000);
            }
            throw e;
        }
    }

    public static interface ResultCallback {
        public void onResult(RegistrationResult result);
    }
}
