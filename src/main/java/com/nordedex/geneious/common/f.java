package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.plugin.License;

/**
 * Obfuscated helper: only what its callers use is given here, built from the licence wording of {@link License}.
 */
public final class f {

    private f() {
    }

    /**
     * @return the message given when a licensed-only operation is run without a licence (the licence wording's own
     * words, the hidden text is not reconstructed)
     */
    public static String j() {
        return License.proOnlyName(License.restrictedName(true));
    }

    /**
     * @return the mark that {@link License#proOnlyName(String)} puts on the names of licensed-only features
     */
    public static String c() {
        return License.proOnlyName("");
    }
}
