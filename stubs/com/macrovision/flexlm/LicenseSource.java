// Stand-in for the FlexNet Publisher Java client's LicenseSource (com.macrovision.flexlm): trusted storage
// or a licence server to read features from. This stand-in ALWAYS REFUSES: no FlexNet licence service is
// present, so every query fails with FlexlmException and no feature is ever returned.
package com.macrovision.flexlm;

public final class LicenseSource {
    /** Error number used for "no licence service available". */
    public static final int NO_SERVICE = -1;

    private final String serverName;
    private final String port;

    /** A source for trusted storage on this computer. */
    public LicenseSource() {
        this(null, null);
    }

    /** A source for the licence server at host/port. */
    public LicenseSource(String serverName, String port) {
        this.serverName = serverName;
        this.port = port;
    }

    /**
     * @return the features of the given name this source holds
     * @throws FlexlmException always: the stand-in has no licence service
     */
    public Feature[] getFeatures(String featureName) throws FlexlmException {
        throw new FlexlmException(NO_SERVICE, 0);
    }

    /**
     * Checks out the specified feature.
     * @throws FlexlmException always: the stand-in has no licence service
     */
    public Feature checkOut(FeatureSpecifier specifier) throws FlexlmException {
        throw new FlexlmException(NO_SERVICE, 0);
    }

    public String getServerName() {
        return serverName;
    }

    public String getPort() {
        return port;
    }
}
