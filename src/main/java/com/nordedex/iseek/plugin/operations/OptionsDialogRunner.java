/*
 * Prepares options for a category operation and shows them in a dialog, recording in a shared flag
 * whether the user accepted. performAlignment runs it through invokeNowOrWait and then reads the
 * options reference and the flag.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class OptionsDialogRunner
        implements Runnable {

    final  AtomicReference reference;
    final  OperationCategoryManager.CategoryOperation operation;
    final  AnnotatedPluginDocument[] documents;
    final  AtomicBoolean result;

    OptionsDialogRunner(AtomicReference reference, OperationCategoryManager.CategoryOperation operation, AnnotatedPluginDocument[] documents, AtomicBoolean result) {
        this.reference = reference;
        this.operation = operation;
        this.documents = documents;
        this.result = result;
    }

    public void run() {
        try {
            // SetOptionsTask receives this runner before the dialog reads reference. A
            // DocumentOperationException from either step is reported and leaves the flag false,
            // so the caller aligns nothing.
            new SetOptionsTask(this).execute();
            result.set(Dialogs.showOptionsDialog((Options) reference.get(), operation.getActionOptions().getName(), true, null));
        } catch (DocumentOperationException e) {
            ErrorLogger.reportError(e, true);
            result.set(false);
        }
    }
}
