package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.License;

import java.awt.Component;

/**
 * Tells the user that features are restricted without an active licence and how to get one.
 */
public final class LicenseUpgradeDialog {
    private LicenseUpgradeDialog() {
    }

    /**
     * @param onlyActivation true to leave out the trial offer
     */
    public static void show(String title, Component parent, boolean onlyActivation) {
        StringBuilder message = new StringBuilder("<html>Some features are ").append(License.restrictedName(false))
                .append(" because there is no active license.<br>To use them, activate a license from the Help menu");
        if (!onlyActivation && LicenseSettings.isTrialAvailable()) {
            message.append(", or <a href=\"").append(LicenseUrls.getRequestTrialUrl()).append("\">request a trial</a>");
        }
        message.append(".</html>");
        Dialogs.showMessageDialog(message.toString(), title, parent, Dialogs.DialogIcon.INFORMATION);
    }
}
