package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

/**
 * Asks before a document in a format newer than this program is saved (which would lose what
 * the newer format holds).
 */
public class SaveConfirmations {
    /** Under tests, the answer given without asking (set through setSaveAllowedForTests). */
    public static volatile boolean promptOnSave = false;

    private SaveConfirmations() {
    }

    /** @param action what the user is about to do, e.g. "continue saving changes" */
    public static boolean confirm(String action) {
        if (TestGeneious.isRunningTest()) {
            return promptOnSave;
        }
        if (ProductInfo.isHeadless()) {
            return false;
        }
        return Dialogs.showYesNoDialog("This document was written by a newer version. If you " + action
                + ", what only the newer version understands may be lost. Do you want to " + action + "?", "Newer Document Format", null, Dialogs.DialogIcon.WARNING);
    }
}
