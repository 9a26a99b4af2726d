/*
 * Provides a Help-menu action that installs the FLEXnet licensing service on a background thread,
 * showing a progress frame, and reports a FlexNetInstalled result to an optional FinishedListener.
 * installFlexnetForAllOperatingSystems picks the Mac, Windows or Linux path, may first ask whether
 * to reinstall over an existing service, and returns true only on Windows, meaning a restart is
 * needed. On Linux the code installs nothing itself; the user is shown a shell command to run as
 * root. isFlexnetInstalled and isFlexnetInstalledLinux check the current platform afterwards to
 * decide the reported result.
 */
package com.nordedex.iseek.application;

import com.nordedex.activation.ActivationHelper;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;

import jebl.util.ProgressListener;

public class InstallFlexnetAction extends GeneiousAction{
    /**
     * May be null, in which case no result is reported and the thread only completes the progress
     * frame.
     */
    private final FinishedListener finishedListener;
    /**
     * Passed as giveSuccessDialogOnInstall, so it only decides whether the Windows success message
     * is shown.
     */
    private final boolean warnAboutRestart;
    /**
     * Owner window of the progress frame created in actionPerformed.
     */
    private final Window ownerWindow;

    public interface FinishedListener {
        void onFinished(FlexNetInstalled flexnetInstallStatus);
    }

    /**
     * actionPerformed chooses the value after the install attempt; its finally block holds the
     * mapping.
     */
    public enum FlexNetInstalled {
        No, NoAndUserDidntWantToInstallIt, CantTell, ItWasAlready, ItIsNow, ItIsNowButRestartRequired;
    }

    public InstallFlexnetAction(FinishedListener finishedListener, boolean warnAboutRestart, Window owner) {
        super("Install FLEXnet", "The FLEXnet Licensing Service is required to activate a Geneious license. " +
                "Requires administrator rights on this machine.");
        this.finishedListener = finishedListener;
        this.warnAboutRestart = warnAboutRestart;
        this.ownerWindow = owner;
        setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.15);
    }

    /**
     * Set only when the installer returns true, which only the Windows branch does; never reset.
     */
    private static boolean userInstalledFlexnetSinceGeneiousStarted = false;

    /**
     * @return <code>true</code> if the user has ever actually installed flexnet through the flexnet installer since Geneious started
     *  by which I mean if they pressed through the dialogs.
     */
    public static boolean userInstalledFlexnetSinceGeneiousStarted() {
        return userInstalledFlexnetSinceGeneiousStarted;
    }

    public void actionPerformed(ActionEvent e) {
        // All work, including the dialogs, happens on this new thread, so the caller returns at
        // once.
        new Thread("Install FLEXnet") {
            public void run() {
                boolean userDidntWantToInstallIt = false;
                ProgressFrame frame = new ProgressFrame("Install FLEXnet", "Installing FLEXnet", ownerWindow);
                // Stays null if installation threw, which the finally block reports as No unless
                // the user cancelled.
                Boolean tryAgain = null;
                try {
                    tryAgain = installFlexnetForAllOperatingSystems(true, frame, warnAboutRestart);
                    if(tryAgain) {
                        userInstalledFlexnetSinceGeneiousStarted = true;
                    }
                } catch(DocumentOperationException.Canceled canceled) {
                    userDidntWantToInstallIt = true;
                } catch (DocumentOperationException e1) {
                    ErrorLogger.logError(e1, true);
                } finally {
                    if(finishedListener != null) {
                        FlexNetInstalled flexNetInstalled;
                        try {
                            if(userDidntWantToInstallIt) {
                                flexNetInstalled= FlexNetInstalled.NoAndUserDidntWantToInstallIt;
                            }
                            else if(tryAgain == null || !isFlexnetInstalled()) {
                                flexNetInstalled = FlexNetInstalled.No;
                            }
                            else {
                                // Only the Windows branch returns true, so Windows installs report
                                // ItIsNowButRestartRequired while Mac and Linux report ItIsNow.
                                if(tryAgain) {
                                    flexNetInstalled = FlexNetInstalled.ItIsNowButRestartRequired;
                                }
                                else {
                                    flexNetInstalled = FlexNetInstalled.ItIsNow;
                                }
                            }
                        } catch (DocumentOperationException e1) {
                            // Reached only if isFlexnetInstalled itself throws while checking.
                            flexNetInstalled = FlexNetInstalled.CantTell;
                        }
                        finishedListener.onFinished(flexNetInstalled);
                    }
                    // Completed after the listener is notified, and in every outcome since it sits
                    // in finally.
                    frame.setComplete();
                }
            }
        }.start();
    }

    /**
     * Installs the FLEXnet licensing service for the current operating system.
     * @param checkExisting whether to check if it's already installed and give the user the option to continue. Otherwise
     * just proceed.
     * @param progressListener a progress listener for any progress we should give to the user.
     * @param giveSuccessDialogOnInstall whether to tell the user if it was successful (Windows only).
     * @return <code>true</code> if the service was installed and Geneious must be restarted before activating
     * @throws DocumentOperationException.Canceled if the user says they don't want to install it
     * @throws DocumentOperationException if the operating system is unknown or installation failed
     */
    private static boolean installFlexnetForAllOperatingSystems(boolean checkExisting, ProgressListener progressListener, boolean giveSuccessDialogOnInstall) throws DocumentOperationException {
        progressListener.setIndeterminateProgress();
        if (SystemUtilities.isMac()) {
            // The prompt happens only when checkExisting is set; it throws Canceled unless the
            // user picks Proceed, so falling through means a deliberate reinstall.
            if (ActivationHelper.isServiceInstalled() && checkExisting) {
                promptFlexnetAlreadyInstalled();
            }
            // The Mac path returns false, so no restart is requested.
            ActivationHelper.installService("licensing_service");
            return false;
        } else if (SystemUtilities.isWindows()) {
            com.nordedex.activation.WindowsFlexnetInstaller flexnetInstaller = com.nordedex.activation.WindowsFlexnetInstaller.getInstance();
            if (flexnetInstaller.isInstalled() && checkExisting) {
                promptFlexnetAlreadyInstalled();
            }
            // The Windows installer reports progress through the given listener; true is returned
            // afterwards to request a restart before activation.
            flexnetInstaller.install(progressListener);
            if(giveSuccessDialogOnInstall) {
                Dialogs.showMessageDialog(
                        "<html><b>FLEXnet installed successfully.</b><br><br>You will " +
                                "need to restart Geneious before activating any licenses. If you are" +
                                " an admin, do not activate another user's license.</html>", "FLEXnet Install Successful", null, Dialogs.DialogIcon.INFORMATION);
            }
            return true;
        }

        else if (SystemUtilities.isLinux()) {
            if (isFlexnetInstalledLinux() && checkExisting) {
                promptFlexnetAlreadyInstalled();
            }

            // Defaults to the 32-bit directory; os.arch i386 keeps it, x86_64 or amd64 switches to
            // linux64, and any other architecture also stays on linux32. E.g. amd64 gives
            // user.dir/licensing_service/linux64/FNPLicensingService.
            String path = System.getProperty("user.dir") + "/licensing_service/linux32";
            if(System.getProperty("os.arch").equalsIgnoreCase("i386")) {
                path = System.getProperty("user.dir") + "/licensing_service/linux32";
            } else if(System.getProperty("os.arch").equalsIgnoreCase("x86_64") || System.getProperty("os.arch").equalsIgnoreCase("amd64")) {
                path = System.getProperty("user.dir") + "/licensing_service/linux64";
            }
            path = path + "/FNPLicensingService";
            
            // The command runs install_fnp.sh from user.dir with the binary path in quotes, so a
            // user.dir containing spaces stays one argument.
            tellALinuxUserHowToInstallFlexnet(System.getProperty("user.dir")+"/licensing_service/install_fnp.sh \""+path+"\"");
            // False is returned once the user confirms, without checking that the command was run;
            // actionPerformed checks afterwards.
            return false;
        }
        else {
            // Any OS other than Mac, Windows or Linux fails here, which actionPerformed logs and
            // reports as No.
            throw new DocumentOperationException("Unknown operating system: " + System.getProperty("os.name"));
        }
    }

    /**
     * @return whether flexnet is installed
     */
    public static boolean isFlexnetInstalled() throws DocumentOperationException {
        // Short-circuiting means only the check for the current platform runs; on any other
        // platform the result is false.
        return (SystemUtilities.isLinux() && isFlexnetInstalledLinux()) ||
                (SystemUtilities.isMac() && ActivationHelper.isServiceInstalled()) ||
                (SystemUtilities.isWindows() && com.nordedex.activation.WindowsFlexnetInstaller.getInstance().isInstalled());

    }

    /**
     * @return whether flexnet is installed on Linux
     */
    public static boolean isFlexnetInstalledLinux() {
        // Looks for the service binary at a fixed location per architecture; an architecture other
        // than i386, x86_64 or amd64 always yields false.
        File fnpfile32 = new File("/usr/local/share/flexerasoftware/service/11.8.0/FNPLicensingService");
        File fnpfile64 = new File("/usr/local/share/flexerasoftware/service64/11.8.0/FNPLicensingService");
        return (System.getProperty("os.arch").equalsIgnoreCase("i386") && fnpfile32.isFile()) ||
                ((System.getProperty("os.arch").equalsIgnoreCase("x86_64") || System.getProperty("os.arch").equalsIgnoreCase("amd64")) && fnpfile64.isFile());
    }

    private static void promptFlexnetAlreadyInstalled() throws DocumentOperationException.Canceled {
        String message = "<html>FLEXnet appears to already be installed. Proceed anyway? " +
            "Installation requires administrator rights on this computer - if you are unable to successfully run this installer, please contact your system administrator if necessary.</html>";
        String firstChoice = "Proceed";
        // Any response other than Proceed, including a null one, throws Canceled; calling equals
        // on the constant avoids dereferencing the response.
        String response = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{firstChoice, "Cancel"}, "FLEXnet Installation", null, Dialogs.DialogIcon.INFORMATION), message);
        if(!firstChoice.equals(response)) {
            throw new DocumentOperationException.Canceled();
        }

    }

    /**
     * Tells the user how to install flexnet on linux.
     * @param installCommand the text that the user must copy and paste into the terminal to install it
     * @throws DocumentOperationException if the user cancelled
     */
    private static void tellALinuxUserHowToInstallFlexnet(String installCommand) throws DocumentOperationException {
        // The dialog's max width is widened by half so the long command fits, e.g. 600 becomes
        // 900.
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{"Done It!", "Cancel"}, "Activating FLEXnet License", null, Dialogs.DialogIcon.INFORMATION);
        Dimension maxDimensions = options.getMaxDimensions();
        options.setMaxWidth((int)(maxDimensions.width * 1.5));
        String cancel = Dialogs.showDialog(options, "To install FLEXnet on Linux, run the following " +
                "command from your shell as root now:\n\n<b>" + installCommand + "</b>\n\n" +
                "Note that this is all one command and should be pasted into the terminal on one line.");
        // Only the Cancel button throws; Done It! returns normally and lets the caller treat the
        // install as attempted.
        if(cancel.equals("Cancel")) {
            throw new DocumentOperationException.Canceled();
        }
    }
}
