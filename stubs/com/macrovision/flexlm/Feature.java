// Stand-in for the FlexNet Publisher Java client's Feature (com.macrovision.flexlm): one licensed feature
// as reported by a licence server or trusted storage. The stand-in has no licence source, so none is ever made.
package com.macrovision.flexlm;

public final class Feature {
    private final String expirationDate;
    private final String startDate;
    private final String version;
    private final String vendorString;

    Feature(String expirationDate, String startDate, String version, String vendorString) {
        this.expirationDate = expirationDate;
        this.startDate = startDate;
        this.version = version;
        this.vendorString = vendorString;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getVersion() {
        return version;
    }

    public String getVendorString() {
        return vendorString;
    }
}
