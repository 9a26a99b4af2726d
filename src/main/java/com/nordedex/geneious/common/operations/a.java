package com.nordedex.geneious.common.operations;

/**
 * Obfuscated helper: only what its callers use is given here.
 */
public final class a {

    private a() {
    }

    /**
     * A task run with {@code execute()}, as {@link OperationManagerListeners.VoidTask}.
     */
    public static abstract class b extends OperationManagerListeners.VoidTask {
    }

    /**
     * Called with the unique id of an operation about to run.
     */
    public static void c(String operationUniqueId) {
        if (operationUniqueId == null) {
            throw new NullPointerException("operation id");
        }
    }
}
