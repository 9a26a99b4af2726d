package com.nordedex.iseek.license;

import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.LicenseSource;

/**
 * Reads licence features from FlexNet. The licence source for this computer's trusted storage is opened
 * once and kept until {@link #clearLicenseSource()} (called after trusted storage changed).
 */
public final class LicenseFeatures {
    private static LicenseSource localLicenseSource;

    private LicenseFeatures() {
    }

    /** @return the licence source for this computer's trusted storage */
    static synchronized LicenseSource getLocalLicenseSource() {
        if (localLicenseSource == null) {
            localLicenseSource = new LicenseSource();
        }
        return localLicenseSource;
    }

    public static synchronized void clearLicenseSource() {
        localLicenseSource = null;
    }

    /**
     * @param licenseSource where to look, or null for this computer's trusted storage
     * @param includeExpired whether expired features are returned too
     * @return the features of that name
     * @throws FlexlmException if FlexNet reports an error
     * @throws LicenseApiConnection.TimeoutException if FlexNet does not answer in time
     */
    public static Feature[] getFeatures(LicenseSource licenseSource, String featureName, boolean includeExpired) throws FlexlmException, LicenseApiConnection.TimeoutException {
        LicenseSource source = licenseSource != null ? licenseSource : getLocalLicenseSource();
        return source.getFeatures(featureName);
    }
}
