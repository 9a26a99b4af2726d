package com.nordedex.iseek.license;

import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.LicenseSource;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationType;

/**
 * Reads a licence activated into this computer's FlexNet trusted storage.
 */
final class FlexNetLocalLicenseFetcher {
    private final boolean quiet;

    /**
     * @param quiet true when trusted storage is only looked at in passing: failures are not logged
     */
    FlexNetLocalLicenseFetcher(boolean quiet) {
        this.quiet = quiet;
    }

    /**
     * @param question whether the user may be asked questions
     * @param removeBorrowed whether a borrowed licence that has expired is taken out of use
     * @return the licence, or null if trusted storage holds none of that type
     */
    LicenseContext fetchLicense(boolean question, ApplicationActivationType type, boolean removeBorrowed) throws ActiveFlexNetLicenseInformation.QueuingException {
        LicenseSource source = LicenseFeatures.getLocalLicenseSource();
        boolean borrowed = type == ApplicationActivationType.floatingActivation;
        try {
            FeatureSpecifier specifier = type.findDefaultFeature(source);
            Feature feature = source.checkOut(specifier);
            ActiveFlexNetLicenseInformation info = new ActiveFlexNetLicenseInformation(feature, source, false, borrowed);
            if (borrowed && removeBorrowed && info.isExpiredAt(LicenseContext.getCurrentDate())) {
                return null;
            }
            return new LicenseContext(new LicenseSource2(), info);
        } catch (FlexlmException e) {
            if (!quiet) {
                unnamed.DebugLog.info("No license in trusted storage: " + e.getBasicMessage());
            }
            return null;
        } catch (LicenseApiConnection.TimeoutException e) {
            if (!quiet) {
                unnamed.DebugLog.info("Trusted storage did not answer: " + e.getMessage());
            }
            return null;
        } catch (InvalidLicenseException e) {
            if (!quiet) {
                unnamed.DebugLog.warn("License in trusted storage can't be used: " + e.getMessage());
            }
            return null;
        }
    }
}
