/*
 * Menu action that opens the license activation dialog offering every registration type. It adds a
 * trial-registration prompt only when the user has no pro license and a trial is still available.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.iseek.license.LicenseSettings;
import com.nordedex.iseek.license.registration.LicenseActivation;
import com.nordedex.iseek.license.registration.RegistrationTypeOptionValue;

import java.awt.event.ActionEvent;

final class ActivateLicenseAction extends GeneiousAction {
    ActivateLicenseAction(String name, String description) {
        super(name, description);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // When either condition fails, the prompt is null and the dialog is shown without the
        // trial registration link.
        String promptText = !License.isProVersion() && LicenseSettings.isTrialAvailable() ? "<html>Want to trial Geneious? <a href=\"" + LicenseSettings.getRegistrationUrl() + "\">Register online</a> and we'll email you a license to paste in below:</html>" : null;
        LicenseActivation.activate(null, promptText, RegistrationTypeOptionValue.getRegistrationTypes(true), new LicenseActivation.ResultCallback() {
            public void onResult(RegistrationTypeOptionValue.RegistrationResult registrationResult) {
                // nothing further to do once registration has finished
            }
        }, null, null);
    }
}
