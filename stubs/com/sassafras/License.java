// Stand-in for the KeyServer client's License (com.sassafras): a licence held from a KeyServer licence
// server. This stand-in ALWAYS REFUSES: there is no KeyServer, so obtain() always throws LicenseException
// and nothing is ever held.
package com.sassafras;

public class License {
    private final String product;

    public License(String product) {
        this.product = product;
    }

    /**
     * Asks the KeyServer for the licence.
     * @throws LicenseException always: no KeyServer is reachable
     */
    public void obtain(int flags, boolean wait) throws LicenseException {
        throw new LicenseException("No KeyServer available for " + product);
    }

    /** Gives back a held licence; nothing is ever held here. */
    public void release() {
    }

    /**
     * @return whether the client can stop the KeyServer's own polling; without a KeyServer client it cannot
     */
    public static boolean canDisableExternalPolling() {
        return false;
    }

    /** @return the licence key the KeyServer gave with the licence; none is ever held here */
    public String getLicenseKey() {
        return null;
    }

    /** @return the name the KeyServer licence is registered to; none is ever held here */
    public String getLicensee() {
        return null;
    }
}
