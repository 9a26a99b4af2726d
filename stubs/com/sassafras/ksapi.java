// Stand-in for the KeyServer client library entry point (com.sassafras.ksapi). This stand-in ALWAYS REFUSES:
// no KeyClient library is installed, so initialisation reports failure.
package com.sassafras;

public final class ksapi {
    /** Result code of {@link #KeyInitLib()} when the KeyClient library is not installed. */
    public static final int NOT_INSTALLED = -1;

    private ksapi() {
    }

    /**
     * @return 0 when the KeyClient library is ready; here always {@link #NOT_INSTALLED}
     */
    public static int KeyInitLib() {
        return NOT_INSTALLED;
    }
}
