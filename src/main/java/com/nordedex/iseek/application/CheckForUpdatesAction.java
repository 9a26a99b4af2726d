package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;

import java.awt.event.ActionEvent;

/**
 * Help > Check for Updates: checks the version list on its own thread and reports the outcome.
 */
class CheckForUpdatesAction extends GeneiousAction {

    CheckForUpdatesAction() {
        super(new GeneiousActionOptions("Check for Updates...", "See whether a newer version is available")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.5));
    }

    public void actionPerformed(ActionEvent e) {
        new UpdateCheckThread(this, "Check for updates").start();
    }
}
