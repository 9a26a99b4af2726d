package com.nordedex.iseek.doctable;

import com.nordedex.core.documents.DocumentListListener;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DocumentWindows;

/**
 * Every document change, addition or removal reruns the table's copy, filter and sort pass.
 */
class DocumentTable$9
    implements DocumentListListener
{

    @Override
    public void documentChanged(final AnnotatedPluginDocument document, boolean hasSequenceChanged)
    {
        this$0.startCopyFilterAndSortSoon();
    }

    @Override
    public void documentRemoved(final AnnotatedPluginDocument document)
    {
        // Removal is handled on the UI thread. A viewer still showing the removed document is
        // cleared before the list is refreshed and document windows are checked.
        Runnable runnable = new Runnable() {

            public void run()
            {
                if(this$1.this$0.viewersPanel.isViewingDocument(removedDocument))
                    this$1.this$0.viewersPanel.clear();
                this$1.this$0.startCopyFilterAndSortSoon();
                DocumentWindows.scheduleDocumentCheck();
            }

            final AnnotatedPluginDocument removedDocument;
            final DocumentTable$9 this$1;

            
            {
                this$1 = DocumentTable$9.this;
                removedDocument = document;
            }
        };
        ThreadUtilities.invokeNowOrLater(runnable);
    }

    @Override
    public void documentAdded(AnnotatedPluginDocument document)
    {
        this$0.startCopyFilterAndSortSoon();
    }

    final DocumentTable this$0;

    DocumentTable$9(DocumentTable table)
    {
        this$0 = table;
    }
}
