/*
 * Drives the startup license step. checkLicense either shows the welcome dialog and blocks until
 * it is accepted, or shows a nag dialog when no license is present; then it notifies the
 * validation handler. The volatile licenseCheckRunning flag is shared between the waiting thread
 * and the dialog actions built by createLicenseDialog, whose isApplicable clears it once the
 * chosen data location is accepted. The class also starts data-location warning threads and builds
 * the label shown when a key-server license is found.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.FileSelectionPanel;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.privateapi.PrivateApi;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.KeyServerState;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.standard.preferences.GeneralPreferencesPanel;
import com.nordedex.utilities.EdtUtilities;

import java.awt.Color;
import java.awt.Component;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

class LicenseCheck {

    /**
     * Volatile because checkLicense sets it on one thread and dialog actions clear it on another;
     * the polling loop must see that write.
     */
    private static volatile boolean licenseCheckRunning = false;

    static boolean isLicenseCheckRunning() {
        return licenseCheckRunning;
    }

    /**
     * Must be called off the event dispatch thread, because it waits for a dialog that runs there;
     * the first line checks this. Under tests the handler is told at once and no dialog is shown.
     */
    static void checkLicense(Component parent, SimpleListener licenseValidationHandler) {
        EdtUtilities.assertNotEventDispatchThread();
        if (TestGeneious.isRunningTest()) {
            licenseValidationHandler.objectChanged();
            return;
        }
        // With PrivateApi present, the welcome dialog is posted to the event dispatch thread, and
        // this thread polls every 50 ms until the flag drops.
        if (PrivateApi.isPresent()) {
            final AtomicReference<JCheckBox> checkBoxWrapper = new AtomicReference<JCheckBox>();

            licenseCheckRunning = true;
            SwingUtilities.invokeLater(new WelcomeDialogTask(checkBoxWrapper, licenseValidationHandler, parent));
            // blocks until an accepted dialog action clears the flag
            while (licenseCheckRunning) {
                ThreadUtilities.sleep(50);
            }
        } else if (!License.isProVersion() &&
                !LicenseDialogs.isLicenseLoaded() &&
                !GeneiousLicenseImplementation.isQueueing()) {
            // nag dialog if no license is found
            LicenseDialogs.showNagDialog("No License for " +
                    ProductInfo.getFullName(), parent, true);
        }
        // Reached on both branches, including when no dialog was shown at all, such as for a pro
        // version or an already loaded license.
        licenseValidationHandler.objectChanged();

    }

    static void showDataLocationWarning(JLabel warningArea, String dataLocation) {
        new DataLocationWarningThread(
                "displayDataLocationWarningIfNecessary", dataLocation, warningArea
        ).start();
    }

    /**
     * Returns null when neither the current licensing method nor KeyServerState indicates a
     * key-server license, so callers must skip a null result.
     */
    static JComponent createKeyServerLabel() {
        JComponent keyServerLabel = null;
        if(isSassafrasLicensed() || KeyServerState.hasKeyServerLicense()) {
            keyServerLabel = new JLabel("KeyServer license found");
            keyServerLabel.setForeground(Color.gray);
            keyServerLabel.setToolTipText("<html>" + ProductInfo.getShortName() + " has detected that you have a license accessible via KeyServer." +
                    "<p>This license will be used by default. You can choose a different license by<p>" +
                    "selecting Activate License in the Help menu.</html>");
        }
        return keyServerLabel;
    }

    /**
     * Non-pro, non-queueing installs get a trial action whose isApplicable also requires the data
     * location to be accepted; all others get a single Continue button. In both cases an accepted
     * data location clears licenseCheckRunning and releases the waiting checkLicense.
     */
    static DialogActionProvider createLicenseDialog(final FileSelectionPanel dataLocationSelector, final SimpleListener licenseValidationHandler) {
        if (!License.isProVersion() && !GeneiousLicenseImplementation.isQueueing()) {
            return new TrialLicenseAction(licenseValidationHandler, true) {
                @Override
                protected boolean isApplicable(GDialog gDialog) {
                    boolean accepted = acceptLicense(gDialog, dataLocationSelector.getText());
                    if(accepted) {
                        licenseCheckRunning = false;
                    }
                    return accepted;
                }
            };
        } else {
            return new ContinueLicenseDialog(dataLocationSelector, licenseValidationHandler);
        }
    }

    /**
     * Applies the typed path as the data location via GeneralPreferencesPanel. A false result
     * leaves licenseCheckRunning set.
     */
    protected static boolean acceptLicense(GDialog owner, String dataLocation) {
        return GeneralPreferencesPanel.changeDataLocationFromPath(owner, dataLocation, true);
    }
    private static boolean isSassafrasLicensed() {
        return GeneiousLicenseImplementation.currentLicensingMethod()  == LicensingMethod.Sassafras;
    }

    /**
     * Single-button action used when the trial action does not apply. Clicking Continue runs the
     * same data-location acceptance as the trial path.
     */
    private static class ContinueLicenseDialog extends DialogActionProvider {
        private final Dialogs.DialogAction continueAction;
        private final FileSelectionPanel licensePanel;

        ContinueLicenseDialog(final FileSelectionPanel licensePanel, final SimpleListener licenseValidationHandler) {
            this.licensePanel = licensePanel;
            this.continueAction = new Dialogs.DialogAction("Continue") {
                @Override
                public boolean performed(GDialog dialog) {
                    // The handler is notified whether or not the location was accepted; only the
                    // returned value reflects acceptance.
                    boolean accepted = ContinueLicenseDialog.this.isApplicable(dialog);
                    licenseValidationHandler.objectChanged();
                    return accepted;
                }
            };
        }

        @Override
        public Dialogs.DialogAction[] getButtons() {
            return new Dialogs.DialogAction[]{this.continueAction};
        }

        @Override
        public Dialogs.DialogAction getDefaultButton() {
            return this.continueAction;
        }

        @Override
        protected boolean isApplicable(GDialog dialog) {
            boolean accepted = LicenseCheck.acceptLicense(dialog, licensePanel.getText());
            if(accepted) {
                licenseCheckRunning = false;
            }
            return accepted;
        }
    }
}
