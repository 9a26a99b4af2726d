/*
 * Dialog button action that checks a typed folder path. It rejects paths that only work relative
 * to the working directory, creates any missing folders, requires that the folder can be written
 * to, and then stores the File in the owner's selected file.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;

import java.io.File;

import javax.swing.JTextField;

class PathLocationAction extends Dialogs.DialogAction {
    final JTextField pathField;
    final ISeekMainLocationState owner;

    PathLocationAction(ISeekMainLocationState owner, String text, JTextField pathField) {
        super(text);
        this.owner = owner;
        this.pathField = pathField;
    }

    @Override
    public boolean performed(GDialog owningDialog) {
        File newPath = new File(pathField.getText());
        // Recorded before mkdirs, so it shows whether the location existed before this action ran.
        owner.existsFlag.set(newPath.exists());

        // A relative path resolves under the working directory, so its absolute form differs from
        // the path as typed.
        if (newPath.getAbsolutePath().startsWith(System.getProperty("user.dir")) && !newPath.getAbsolutePath().equals(newPath.getPath())) {
            Dialogs.showMessageDialog("Please fully specify the location.", "Ambiguous Location", owningDialog, Dialogs.DialogIcon.INFORMATION);
            return false;
        }

        newPath.mkdirs();

        if (!newPath.exists() || !newPath.canWrite()) {
            Dialogs.showMessageDialog("The new location could not be accessed. \nPlease select a different location.", "Invalid Location", owningDialog, Dialogs.DialogIcon.INFORMATION);
            return false;
        }

        owner.selectedFile.set(newPath);

        return true;
    }
}
