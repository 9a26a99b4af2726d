/*
 * Toggle menu action that borrows a floating license when switched on and returns it when switched
 * off, then sets the toggle to show whether the license is now held.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.flexnetactivation.Borrowing;

import java.awt.event.ActionEvent;

class BorrowLicenseAction extends GeneiousAction.ToggleAction {
    final LicenseActions licenseActions;

    BorrowLicenseAction(LicenseActions licenseActions, GeneiousActionOptions options) {
        super(options);
        this.licenseActions = licenseActions;
    }

    public void actionToggled(ActionEvent e, final boolean selected) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                // A successful return clears the toggle; a failed return leaves it selected, so
                // the checkbox still matches a license that is still borrowed.
                if (!selected) {
                    licenseActions.borrowLicenseAction.setSelected(!Borrowing.returnBorrowedLicense());
                } else {
                    licenseActions.borrowLicenseAction.setSelected(Borrowing.borrowLicense());
                }
            }
        });
    }
}
