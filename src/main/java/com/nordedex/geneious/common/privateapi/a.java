package com.nordedex.geneious.common.privateapi;

/**
 * Obfuscated helper: only what its callers use is given here.
 */
public final class a {

    private a() {
    }

    /**
     * Called before and after an operation runs; its hidden content is not reconstructed.
     */
    public static void b() {
    }
}
