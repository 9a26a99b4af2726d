/*
 * Help-menu action that, on each click, starts a new LicenseReleaseThread and passes itself to it,
 * so the release runs on that thread rather than the caller's.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.awt.event.ActionEvent;

class ReleaseLicensesAction extends GeneiousAction {
    final LicenseActions licenseActions;

    ReleaseLicensesAction(LicenseActions licenseActions, String name, String description) {
        super(name, description);
        this.licenseActions = licenseActions;
    }

    public void actionPerformed(ActionEvent e) {
        new LicenseReleaseThread(this).start();
    }
}
