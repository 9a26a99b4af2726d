/*
 * Runs the license-release flow on its own thread. It first builds a ReleaseList behind a progress
 * frame that cannot be cancelled, and stops with a message when the list offers no checkbox. When
 * there is more than one checkbox it lets the user choose. It then asks for confirmation with
 * either the license's warning or, for a single choice, a one-license description. Finally it
 * calls release() under a second progress frame and reports the succeeded and failed lists as an
 * HTML message.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.ProgressFrame;

class LicenseReleaseThread extends Thread {
    final ReleaseLicensesAction owner;
    LicenseReleaseThread(ReleaseLicensesAction o) {
        owner = o;
    }

    @Override
    public void run() {
        // The finally block closes this frame even if ReleaseList.create() throws, in which case
        // run() ends with that exception.
        final ProgressFrame progressFrame = new ProgressFrame("Finding Licenses to Release", "Finding licenses to release");
        progressFrame.setCancelable(false);
        ReleaseList releaseList;
        try {
            progressFrame.setIndeterminateProgress();
            releaseList = ReleaseList.create();
        } finally {
            progressFrame.setComplete();
        }
        if(releaseList.checkboxCount() == 0) {
            Dialogs.showMessageDialog("You are not using a license which can be released.", "No Releasable License");
            return;
        }

        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Release License(s)", progressFrame.getWindow());
        dialogOptions.setMaxWidth(releaseList.getPreferredSize().width + 50);

        // With exactly one checkbox the selection dialog is skipped and the list's current state
        // decides what is released; the confirmation below is then the user's only chance to stop.
        if(releaseList.checkboxCount() > 1) {
            Object result = Dialogs.showDialog(dialogOptions, releaseList);
            if(result == Dialogs.CANCEL) {
                return;
            }
        }

        ReleasableLicense whatToRelease = releaseList.getWhatToRelease();
        String areYouSureMessage = whatToRelease.getWarning();
        // A warning from the license takes priority; without one, a confirmation is built only for
        // the single-checkbox case, so a multi-choice release with no warning goes ahead straight
        // after the selection dialog.
        if(areYouSureMessage == null && releaseList.checkboxCount() == 1) {
            areYouSureMessage = "Geneious will release one license:\n\n" + whatToRelease.getDescription();
        }

        if(areYouSureMessage != null) {       
            boolean yes = Dialogs.showYesNoDialog(areYouSureMessage + "\n\nDo you want to continue?", "Release License(s)", null, Dialogs.DialogIcon.QUESTION);
            if(!yes) {
                return;
            }
        }
        // Pluralises the progress text, e.g. a release count of 2 gives "Releasing Licenses",
        // while 1 or 0 gives "Releasing License".
        String s = releaseList.getReleaseCount() > 1 ? "s" : "";
        ProgressFrame progressFrame2 = new ProgressFrame("Releasing License" + s, "Releasing license" + s);
        progressFrame2.setCancelable(false);
        try {
            progressFrame2.setIndeterminateProgress();
            ReleasableLicense.ReleaseResult result = whatToRelease.release();
            // The message gets a failed section and a succeeded section, joined by <br> only when
            // both exist; if both lists are empty it falls back to the nothing-selected text, and
            // the title is "Nothing Released" whenever succeeded is empty, even if some releases
            // failed.
            String message = "";
            if(!result.isSuccessful()){
                message += "Failed to release:<br>" + ReleasableLicense.ReleaseResult.toHtmlList(result.failed);
            }
            if(!result.succeeded.isEmpty()) {
                if(!"".equals(message)) {
                    message += "<br>";
                }
                message += "Successfully released:<br>" + ReleasableLicense.ReleaseResult.toHtmlList(result.succeeded);
            }
            if("".equals(message)) {
                message = "You did not select any licenses to release";
            }
            GTextPane pane = GTextPane.createHtmlPane(message);
            String title = result.succeeded.isEmpty() ? "Nothing Released" : "Release Successful";
            Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, title), pane);
        } finally {
            progressFrame2.setComplete();
        }
    }

}
