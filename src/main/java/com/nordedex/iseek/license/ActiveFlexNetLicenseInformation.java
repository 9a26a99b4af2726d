package com.nordedex.iseek.license;

import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.LicenseSource;
import com.nordedex.activation.FeatureDates;

import java.text.ParseException;
import java.util.Date;

/**
 * A FlexNet licence in use: checked out from a licence server, borrowed from one, or activated on this computer.
 */
public final class ActiveFlexNetLicenseInformation extends FlexNetLicense {
    private final Feature feature;
    private final LicenseSource source;
    private final boolean served;
    private final boolean borrowed;
    private final Date issueDate = new Date();
    private boolean checkedOut;

    /**
     * The licence server has no free licence and put the request in its queue.
     */
    public static class QueuingException extends InvalidLicenseException {
        public QueuingException(String message) {
            super(message, false);
        }
    }

    /**
     * @throws InvalidLicenseException if the feature's vendor string can't be read
     */
    ActiveFlexNetLicenseInformation(Feature feature, LicenseSource source, boolean served, boolean borrowed) throws InvalidLicenseException {
        try {
            this.vendorStringData = new VendorStringData(feature.getVendorString());
        } catch (ParseException e) {
            throw new InvalidLicenseException(e);
        }
        this.feature = feature;
        this.source = source;
        this.served = served;
        this.borrowed = borrowed;
        this.checkedOut = served;
    }

    @Override
    public String getKey() {
        return vendorStringData.trialKey;
    }

    @Override
    public boolean hasKey() {
        return true;
    }

    @Override
    public int getUltraVersion() {
        String version = feature.getVersion();
        return version != null && version.matches("\\d+") ? Integer.parseInt(version) : -1;
    }

    @Override
    public Date getExpiryDate() {
        try {
            return FeatureDates.parseDate(feature.getExpirationDate(), true);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    Date getIssueDate() {
        return new Date(issueDate.getTime());
    }

    @Override
    public boolean isUsingLicenseServer() {
        return served;
    }

    @Override
    public boolean isLicensedToAComputerNotAUser() {
        return served;
    }

    public boolean isBorrowed() {
        return borrowed;
    }

    /** Gives a licence checked out from the server back to it. */
    @Override
    public synchronized boolean checkIn() {
        if (!checkedOut) {
            return false;
        }
        checkedOut = false;
        unnamed.DebugLog.info("Checked in license from " + source.getServerName());
        return true;
    }
}
