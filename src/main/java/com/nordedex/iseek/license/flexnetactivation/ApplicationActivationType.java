package com.nordedex.iseek.license.flexnetactivation;

import com.nordedex.activation.ActivationType;
import com.nordedex.activation.FeatureDates;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.BuildType;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseApiConnection;
import com.nordedex.iseek.license.LicenseFeatures;
import com.nordedex.iseek.license.FlexNetLicense;
import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.LicenseSource;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Enumeration of values that define particular Geneious activations
 */
public class ApplicationActivationType extends ActivationType {
    /**
     * floatingActivation and servedActivation are built from identical arguments but are separate
     * instances. Code that compares by identity, such as findFeature, treats only
     * floatingActivation as floating.
     */
    public static final ApplicationActivationType publisherActivation = new ApplicationActivationType("PUBLISHER ACTIVATION", "Geneious Pro Single User", "single_user_license");
    public static final ApplicationActivationType floatingActivation = new ApplicationActivationType("SERVED ACTIVATION", "Geneious Pro Floating", "floating_license");
    public static final ApplicationActivationType servedActivation = new ApplicationActivationType("SERVED ACTIVATION", "Geneious Pro Floating", "floating_license");

    /**
     * Check if a feature (from the FlexNet server) can be used by this version of the software
     *
     * @param feature the Feature to check
     * @param isFloating true if the feature applies to a floating license
     * @return true if the given feature has a valid usage date (not expired if not floating) and has a version that is compatible
     */
    private boolean isFeatureUsable(Feature feature, boolean isFloating) {
        try {
            Date expirationDate = FeatureDates.parseDate(feature.getExpirationDate(), true);
            if (!isFloating) {
                if (expirationDate != null) return expirationDate.after(new Date());
            }
            if(BuildType.isDevelopment()) return true;
            if(isFloating) {
                String version = feature.getVersion();
                if(version.matches("\\d+")) {
                    return Integer.parseInt(version) >= ProductInfo.getMajorVersion();
                } else {
                    return true;
                }
            }else {
                String version = FeatureDates.effectiveVersion(FeatureDates.parseDate(feature.getStartDate(), false), feature.getVersion());
                return Integer.parseInt(version) >= ProductInfo.getMajorVersion();
            }
        } catch (ParseException e) {
            return false;
        }
    }

    private ApplicationActivationType(String serverKey, String feature, String cacheKey) {
        super(serverKey, feature, cacheKey);
    }

    public static List<ApplicationActivationType> values() {
        return Arrays.asList(publisherActivation, floatingActivation, servedActivation);
    }

    public static List<String> getProductNames() {
        return Arrays.asList(publisherActivation.featureName, floatingActivation.featureName, servedActivation.featureName);
    }

    /**
     * Will return the FeatureSpecifier corresponding to the specified activation.  If entitlementId is
     * non-null then a feature whose vendor string carries that id is returned preferentially.
     *
     * @param licenseSource  used to obtain a feature
     * @param entitlementId  an identifier for a particular usage of a license. You can pass null to use the default.
     * @param requireMatched if true, match the provided entitlement id
     * @return the FeatureSpecifier obtained from FLEXnet
     * @throws com.macrovision.flexlm.FlexlmException
     *                               in the case of FLEXnet error
     * @throws com.nordedex.iseek.license.InvalidLicenseException
     *                               if a returned license vendor string cannot be parsed
     * @throws com.nordedex.iseek.license.LicenseApiConnection.TimeoutException if the FLEXnet API fails to return a response in time
     */
    public FeatureSpecifier findFeature(LicenseSource licenseSource, String entitlementId, boolean requireMatched) throws FlexlmException, InvalidLicenseException, LicenseApiConnection.TimeoutException {
        boolean isFloating = this == floatingActivation;
        Feature[] features = LicenseFeatures.getFeatures(licenseSource, featureName, false);
        if (features != null) {
            Feature firstValid = null;
            Feature firstTrial = null;
            // An exact trial-key match with entitlementId returns immediately, and a null id never
            // matches. Of the rest, the last usable trial and, when matching isn't required, the
            // last usable non-trial are kept. Preference after a match: non-trial, then trial,
            // then a generic specifier.
            for (Feature feature : features) {
                if (isFeatureUsable(feature, isFloating)) {
                    FlexNetLicense.VendorStringData vendorStringData;
                    try {
                        vendorStringData = new FlexNetLicense.VendorStringData(feature.getVendorString());
                    } catch (ParseException e) {
                        // Parse errors surface as InvalidLicenseException. A null vendor string
                        // throws it directly.
                        throw new InvalidLicenseException(e);
                    }
                    if (FlexNetLicense.isTrial(vendorStringData.trialKey)) {
                        firstTrial = feature;
                    } else 
                        if (vendorStringData.trialKey != null && vendorStringData.trialKey.equals(entitlementId)) {
                            return new FeatureSpecifier(feature);
                    } else if(!requireMatched) {
                        firstValid = feature;
                    }
                }
            }
            if (firstValid != null) {
                return new FeatureSpecifier(firstValid);
            }
            if (firstTrial != null) {
                return new FeatureSpecifier(firstTrial);
            }
            // No usable feature found: fall back to a generic specifier for this feature
            return new FeatureSpecifier(featureName, "10000");
        }
        // A null feature array, unlike an empty one, is an error.
        throw new FlexlmException(-999, 0);
    }

    /**
     * No entitlement is preferred, and any usable feature is accepted.
     */
    public FeatureSpecifier findDefaultFeature(LicenseSource licenseSource) throws FlexlmException, LicenseApiConnection.TimeoutException, InvalidLicenseException {
        return findFeature(licenseSource, null, false);
    }
}
