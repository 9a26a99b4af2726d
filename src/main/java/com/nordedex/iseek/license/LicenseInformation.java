package com.nordedex.iseek.license;

import java.util.Date;
import java.util.List;

/**
 * What a licence says: its key and licensee, its level, when it starts and ends, the version it covers and
 * how many people may use it at once.
 */
public abstract class LicenseInformation {

    public abstract String getLicenseeName();

    /** @return the licence key, or null when the licence has none */
    public abstract String getKey();

    public abstract LicenseType getLicenseType();

    public abstract boolean hasKey();

    /** @return the major version the licence covers, or -1 when unknown (it covers every version) */
    public abstract int getUltraVersion();

    abstract boolean hasLicensee();

    abstract List<String> getSerializableFields();

    /** @return when the licence was issued */
    abstract Date getIssueDate();

    /** @return whether someone paid for this licence */
    boolean isPurchased() {
        return getLicenseType() instanceof ConcreteLicenseType;
    }

    /** @return when the licence ends, or null when it does not expire */
    public Date getExpiryDate() {
        return null;
    }

    /** @return the first day the licence can be used, or null when it can be used at once */
    public Date getStartDate() {
        return null;
    }

    /** The start date under the name the dialogs use. */
    public Date getDateBecomesUsable() {
        Date start = getStartDate();
        return start == null ? new Date(0) : start;
    }

    public boolean isExpiredAt(Date date) {
        Date expiry = getExpiryDate();
        return expiry != null && !date.before(expiry);
    }

    /** @return whether the licence cannot be used yet at the given date */
    public boolean isNotUsableYetAt(Date date) {
        Date start = getStartDate();
        return start != null && date.before(start);
    }

    /** @return true when the licence belongs to a computer (everyone on it) rather than to a person */
    public boolean isLicensedToAComputerNotAUser() {
        return false;
    }

    public boolean isUsingLicenseServer() {
        return false;
    }

    /** @return how many people may use the licence at once */
    public int getNumberOfPermittedConcurrentUsers() {
        return 1;
    }

    /**
     * @return for an old perpetual licence, the last day it may be upgraded; otherwise null
     */
    public Date getUpgradeEligibilityExpiryIfOldPerpetual() {
        return null;
    }

    /**
     * @param verySimpleMessage true for a short phrase, false for a sentence naming the covered version
     * @return why the licence cannot be used with this version although it is otherwise valid, or null when it can
     */
    public String getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(boolean verySimpleMessage) {
        int ultraVersion = getUltraVersion();
        if (ultraVersion < 0 || ultraVersion >= LicenseSettings.getCurrentMajorVersion()) {
            return null;
        }
        return verySimpleMessage ? "License is for an older version" :
                "Your license is valid for version " + ultraVersion + " and earlier, not version " + LicenseSettings.getCurrentMajorVersion();
    }

    public String getDescription() {
        return LicenseDialogs.describeLicense(this, false, true);
    }
}
