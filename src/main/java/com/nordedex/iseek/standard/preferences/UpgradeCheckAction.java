/*
 * Button action that starts an update check in a new thread each time it fires.
 */
package com.nordedex.iseek.standard.preferences;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class UpgradeCheckAction extends AbstractAction {

    final GeneralPreferencesPanel panel;

    UpgradeCheckAction(GeneralPreferencesPanel panel, String s) {
        super(s);
        this.panel = panel;
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        // A fresh UpdateCheckThread is created for each click, so repeated clicks start separate
        // checks.
        final UpdateCheckThread updateChecker = new UpdateCheckThread(this, "Do upgrade check now");
        updateChecker.start();
    }
}
