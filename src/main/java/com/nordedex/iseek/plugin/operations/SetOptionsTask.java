/*
 * Task that asks the owner's operation for options on the owner's documents and stores the result
 * in the owner's reference, so the owner reads it back after the task runs.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.common.operations.a;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

class SetOptionsTask extends a.b {
    final OptionsDialogRunner owner;

    SetOptionsTask(OptionsDialogRunner o) {
        owner = o;
    }

    protected void run() throws DocumentOperationException {
        owner.reference.set(owner.operation.getOptions(owner.documents));
    }
}
