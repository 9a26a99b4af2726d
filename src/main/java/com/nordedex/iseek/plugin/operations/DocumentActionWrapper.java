/*
 * Wraps a DocumentAction as a NordedexAction. When it fires, it copies the registry's current
 * document selection under OperationRegistry.selectionLock and calls the wrapped action's
 * actionPerformed with that array on a new thread, so the event that triggered it returns at once.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.core.documents.DocumentList;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

final class DocumentActionWrapper
        extends NordedexAction {

    final DocumentAction documentAction;

    DocumentActionWrapper(GeneiousActionOptions actionOptions, DocumentAction operation) {
        super(actionOptions);
        this.documentAction = operation;
    }

    public void actionDone(ActionEvent event) {
        ArrayList<AnnotatedPluginDocument> list;
        synchronized (OperationRegistry.selectionLock) {
            // Copying inside the lock gives a snapshot that later selection updates can't alter
            // while the action runs.
            list = new ArrayList<AnnotatedPluginDocument>(OperationRegistry.selectedDocuments);
        }
        final AnnotatedPluginDocument[] documents = DocumentList.DocumentListUtils.toArray(list);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                 documentAction.actionPerformed(documents);
            }
        };
        Thread thread = new Thread(r, "Perform a document action");
        // Priority 3 is below Thread.NORM_PRIORITY (5), so document actions yield to
        // normal-priority threads.
        thread.setPriority(3);
        thread.start();
    }
}
