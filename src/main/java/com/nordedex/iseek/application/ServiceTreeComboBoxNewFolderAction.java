/*
 * Adds a new folder under the database service selected in a service tree combo box. It asks for
 * the name through the standard new-folder prompt, parented to the given dialog, then refreshes
 * the combo and selects the new folder.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.ServiceTreeComboBox;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

public class ServiceTreeComboBoxNewFolderAction extends AbstractAction {
    final ServiceTreeComboBox combo;
    final JDialog dialog;

    public ServiceTreeComboBoxNewFolderAction(ServiceTreeComboBox combo, JDialog dialog) {
        super("New Folder");
        this.combo = combo;
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        // Cast to WritableDatabaseService because creating a child folder needs the writable
        // interface.
        final WritableDatabaseService selectedService = (WritableDatabaseService)combo.getSelectedService();
        String newFolderName = WritableDatabaseServiceActions.NewFolderAction.askUserForNewFolderName(selectedService, dialog);
        // A null name ends the action with nothing created.
        if(newFolderName == null) {
            return;
        }

        try {
            final WritableDatabaseService newFolder = selectedService.createChildFolder(newFolderName);
            // Refresh comes before selection so the new folder is already in the tree when it is
            // selected.
            ThreadUtilities.invokeLater(new Runnable() {
                public void run() {
                    combo.refresh();
                    combo.setSelectedService(newFolder);
                }
            });
        } catch(DatabaseServiceException ex) {
            // On failure the stack trace is printed and the message shown, and the combo is left
            // as it was.
            ex.printStackTrace();
            Dialogs.showMessageDialog("can't create folder: " + ex.getMessage());
        }
    }
}
