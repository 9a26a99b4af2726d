package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DeletedItemsManager;
import com.nordedex.utilities.OperationTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.BackgroundTask;

/**
 * Background deletion of the documents held in the reference, either permanently or by moving them
 * to trash.
 */
class DocumentTable$17 extends BackgroundTask
{

    @Override
    protected BackgroundTask.State execute()
    {
        OperationTracker.begin();
        // Any open cell edit is cancelled and waited for, so no editor stays open on a row being
        // deleted.
        ThreadUtilities.invokeNowOrWait(new Runnable() {

            public void run()
            {
                this$1.this$0.editingCanceled(null);
            }

            final DocumentTable$17 this$1;

            
            {
                this$1 = DocumentTable$17.this;
            }
        });
        // With a partially writable service, a service error shows a warning and leaves the
        // table's list unchanged, since removeAll only runs after deleteDocuments succeeds.
        if(val$permanent)
            if(this$0.partiallyWritableService != null)
                try
                {
                    // The service receives a new list copied from the referenced collection.
                    this$0.partiallyWritableService.deleteDocuments(new ArrayList((Collection)val$documents.get()));
                    this$0.getDocuments().removeAll((Collection)val$documents.get());
                }
                catch(DatabaseServiceException e)
                {
                    Dialogs.showMessageDialog(e.getMessage(), "Could not delete documents", this$0, Dialogs.DialogIcon.WARNING);
                }
            else
                this$0.getDocuments().removeAll((Collection)val$documents.get());
        else
            DeletedItemsManager.moveDocumentsToTrash((List)val$documents.get());
        OperationTracker.end();
        return BackgroundTask.COMPLETED;
    }

    final DocumentTable this$0;
    final AtomicReference val$documents;
    final boolean val$permanent;

    DocumentTable$17(DocumentTable table, String name, String description, BackgroundTask.Priority priority, boolean permanent, AtomicReference documents)
    {
        super(name, description, priority);
        this$0 = table;
        val$permanent = permanent;
        val$documents = documents;
    }
}
