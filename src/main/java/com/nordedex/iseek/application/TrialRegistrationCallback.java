/*
 * Receives the outcome of an activation started by a registration button. Unless the user did not
 * register or canceled, it asks that button on the event dispatch thread whether the dialog should
 * close, and disposes of the dialog if so.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.iseek.license.registration.LicenseActivation;
import com.nordedex.iseek.license.registration.RegistrationTypeOptionValue;

import javax.swing.SwingUtilities;

class TrialRegistrationCallback implements LicenseActivation.ResultCallback {
    final GDialog dialog;

    final TrialLicenseAction.RegistrationDialogAction registrationAction;

    TrialRegistrationCallback(TrialLicenseAction.RegistrationDialogAction registrationAction, GDialog dialog) {
        this.registrationAction = registrationAction;
        this.dialog = dialog;
    }

    @Override
    public void onResult(RegistrationTypeOptionValue.RegistrationResult result) {
        if (result == RegistrationTypeOptionValue.RegistrationResult.DidntRegister || result == RegistrationTypeOptionValue.RegistrationResult.Canceled) {
            return;
        }
        // Posting to the event dispatch thread makes handleDialog and dispose run there, whichever
        // thread delivers the result. The dialog is disposed only when handleDialog returns true
        // and the dialog is not null.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (registrationAction.handleDialog(dialog)) {
                    if (dialog != null) {
                        dialog.dispose();
                    }
                }
            }
        });
    }
}
