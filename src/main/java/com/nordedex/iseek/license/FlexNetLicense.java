package com.nordedex.iseek.license;

import java.text.ParseException;
import java.util.List;

/**
 * Base for licenses read from FLEXnet. Licensee and type both come from the vendor string, and
 * such a license is never serialized.
 */
public abstract class FlexNetLicense extends LicenseInformation  {
    
    protected VendorStringData vendorStringData;

    @Override
    List<String> getSerializableFields() {
        throw new UnsupportedOperationException("We should not be serializing a FLEXnet license");
    }

    /**
     *
     * @return the type of the license
     */
    @Override
    public LicenseType getLicenseType() {
        return vendorStringData.licenseType;
    }

    @Override
    public String getLicenseeName() {
        return vendorStringData.licenseeName;
    }

    @Override
    boolean isPurchased() {
        // Only a concrete type counts as purchased, so a trial, which parses to FreeLicenseType,
        // never does.
        return getLicenseType() instanceof ConcreteLicenseType;
    }

    @Override
    boolean hasLicensee() {
        return true;
    }

    @Override
    public abstract int getUltraVersion();
    
    /**
     * Checks the license back in.
     * @return true if the license was checked in
     */
    public abstract boolean checkIn();

    public static boolean isTrial(String trialKey) {
        // Null gives false, so callers may pass an absent trial key.
        return trialKey != null && trialKey.startsWith("TRIAL-");
    }

    public static class VendorStringData {

        final LicenseType licenseType;
        final String vendorString;
        public final String licenseeName;
        public final String trialKey;

        /** 
         * @param vendorString The vendor string as returned by FLEXnet
         * @throws InvalidLicenseException if <code>vendorString == null</code>.
         * @throws ParseException If the vendor string does not match the format expected
         */
        public VendorStringData(String vendorString) throws InvalidLicenseException, ParseException {
            if (vendorString == null) {
                throw new InvalidLicenseException("No vendor string.  Cannot load license.");
            }
            // When the string starts with a double quote, both its first and last characters are
            // dropped.
            if (vendorString.startsWith("\"")) {
                vendorString = vendorString.substring(1, vendorString.length()- 1);
            }
            this.vendorString = vendorString;
            // Fields are colon-separated: 0 holds the type code in its first character, 1 the
            // licensee name, 3 an optional trial key. With fewer than four fields there is no
            // trial key.
            String[] vendorDataFields = vendorString.split(":");
            this.trialKey = vendorDataFields.length < 4 ? null : vendorDataFields[3];
            // A trial key starting with "TRIAL-" overrides the type code in field 0.
            this.licenseType = trialKey != null && isTrial(trialKey) ? FreeLicenseType.TRIAL_7_DAYS :
                    ConcreteLicenseType.fromCode(vendorDataFields[0].charAt(0));
            licenseeName = vendorDataFields[1];
        }

    }
}
