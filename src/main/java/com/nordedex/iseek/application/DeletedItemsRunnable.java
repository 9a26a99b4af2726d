/*
 * Adds the trash overlay icons and an "Erase All Deleted Items..." action to DeletedItemsManager's
 * shared trash service. The action calls DeletedItemsManager.eraseAllTrashedItems and is also
 * placed in the popup menu.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.event.ActionEvent;

class DeletedItemsRunnable implements Runnable {
    final DeletedItemsInitializer initializer;

    DeletedItemsRunnable(DeletedItemsInitializer initializer) {
        this.initializer = initializer;
    }

    public void run() {
        DeletedItemsManager.trashService.addOverlayIcons(IconUtilities.getIcons("trash16.png"));
        DeletedItemsManager.trashService.addAdditionalAction(new GeneiousAction("Erase All Deleted Items...", "Erase all documents and folders in the Deleted Items") {
            public void actionPerformed(ActionEvent e) {
                DeletedItemsManager.eraseAllTrashedItems();
            }
        }.setInPopupMenu(true));
    }
}
