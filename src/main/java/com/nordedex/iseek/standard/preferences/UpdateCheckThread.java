/*
 * Checks for upgrades on its own named thread; when the check reports that nothing was just
 * updated, it shows an up-to-date message over the owner's options panel.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.iseek.application.versioncheck.UpgradeChecker;

class UpdateCheckThread extends Thread {
    final UpgradeCheckAction owner;

    UpdateCheckThread(UpgradeCheckAction owner, String threadName) {
        super(threadName);
        this.owner = owner;
    }

    @Override
    public void run() {
        UpgradeChecker uc = new UpgradeChecker(false, true);

        boolean didJustUpdate = uc.checkForUpgrades();
        // A true result means an update was just applied, so no message is shown.
        if (!didJustUpdate) {
            Dialogs.showMessageDialog("No updates are currently available", Geneious.getName() + " is Up To Date", owner.panel.optionsPanel, Dialogs.DialogIcon.INFORMATION);
        }
    }

}
