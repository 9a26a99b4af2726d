/*
 * Runs on its own thread to set up the Deleted Items folder: it waits for the root database
 * service to become available, then finds or creates the folder and publishes it in
 * DeletedItemsManager.trashService. It then registers a DeletedItemsListener on that folder and
 * waits for all services to finish initializing. After that it warns the user if the folder holds
 * more documents than a threshold stored in preferences. DeletedItemsManager.initialized is set
 * only at the very end, so any early return (no root, shutdown, failed creation) leaves it false.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.common.privateapi.PrivateServices;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Color;
import java.util.prefs.Preferences;

final class DeletedItemsInitializer extends Thread {

    DeletedItemsInitializer(String name) {
        super(name);
    }

    public void run() {
        WritableDatabaseService root = PrivateServices.getRootService();
        if (root == null) return;
        // Polls every 50 ms until the root is no longer UNAVAILABLE, and gives up as soon as
        // shutdown has begun so the thread cannot outlive the application.
        while (root.getStatus(false) == GeneiousService.ServiceStatus.UNAVAILABLE) {
            if (root.hasShutdownOrStartedShuttingDown()) {
                return;
            }
            ThreadUtilities.sleep(50);
        }

        // Reuses an existing "Deleted Items" child and creates it only when missing, so repeated
        // starts do not make duplicate folders.
        WritableDatabaseService trashService = root.getChildService("Deleted Items");
        if (trashService == null) {
            try {
                trashService = root.createChildFolder("Deleted Items");
                trashService.setColor(new Color(80, 80, 80));
            } catch (DatabaseServiceException e) {
                e.printStackTrace();
                // A failure during shutdown is expected and is not reported to the user, only
                // printed.
                if (!root.hasShutdownOrStartedShuttingDown()) {
                    ErrorLogger.logError("Failed to create Deleted Items folder. Try restarting " + Geneious.getName() + '.', e);
                }
                return;
            }
        }
        // Users cannot edit the trash folder's properties, whether it was just created or already
        // existed.
        trashService.setAllowChangingFolderProperties(false);
        // Published before the listener and the size check, because DeletedItemsManager's static
        // methods read this field.
        DeletedItemsManager.trashService = trashService;

        ThreadUtilities.invokeNowOrLater(new DeletedItemsRunnable(this));

        DeletedItemsManager.trashService.addDatabaseServiceListener(new DeletedItemsListener(this));

        // The document count is taken only after every service has initialized.
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();

        int documentCount = trashService.getDocumentCount(true);

        Preferences preferences = DeletedItemsManager.getPreferences();
        // With the default threshold of 5000, a count of 6200 shows the dialog. Choosing "Close"
        // stores 11200, so the next warning waits for that many. Choosing erase leaves the key
        // alone, and eraseAllTrashedItems removes it only after a full erase.
        if(documentCount > preferences.getInt("nextTrashDocumentCountWarning", 5000)) {
            String eraseAllLabel = "Erase All Deleted Items";
            if (eraseAllLabel.equals(Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{"Close", eraseAllLabel},
                    "Many Deleted Items", null, Dialogs.DialogIcon.INFORMATION),
                    "Deleted Items now contains " +
                            StringUtilities.commaFormat(documentCount) +
                            " documents which are using up hard drive space and may impact performance of Geneious. Erasing Deleted Items " +
                            "periodically is recommended.", "largeTrashWarning", "Don't show this again"))) {
                DeletedItemsManager.eraseAllTrashedItems();
            }
            else{
                preferences.putInt("nextTrashDocumentCountWarning", documentCount+5000);
            }
        }
        DeletedItemsManager.initialized = true;
    }
}
