/*
 * Runs an upgrade check on its own named thread. When checkForUpgrades returns false, it shows an
 * information message saying the application is up to date; a true result leads to nothing further
 * here.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.iseek.application.versioncheck.UpgradeChecker;

class UpdateCheckThread extends Thread {
    final CheckForUpdatesAction owner;

    UpdateCheckThread(final CheckForUpdatesAction owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public void run() {
        if (!new UpgradeChecker(false, true).checkForUpgrades()) {
            Dialogs.showMessageDialog("No updates are currently available", Geneious.getName() + " is Up To Date", null, Dialogs.DialogIcon.INFORMATION);
        }
    }
}
