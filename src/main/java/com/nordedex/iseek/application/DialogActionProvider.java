package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;

/**
 * Provides the ability to modify dialogs as they are created by the iSeek UI.
 * <p/>
 * For example, modify what buttons appear on the dialog on launch.
 *
 */
abstract class DialogActionProvider {

    /**
     * Buttons to be shown in the dialog.
     *
     * @return The buttons to display in the dialog.
     */
    abstract Dialogs.DialogAction[] getButtons();

    /**
     * Fetches which option should be the selected button when this dialog is shown.
     *
     * @return The button to be default selected in the dialog
     */
    abstract Dialogs.DialogAction getDefaultButton();

    /**
     * Called to determine whether this provider should be used to associate with this dialog.
     *
     * @param dialog The dialog to check for association.
     * @return True if this provider should be used to associate performed actions to the provided dialog.
     */
    protected abstract boolean isApplicable(GDialog dialog);
}
