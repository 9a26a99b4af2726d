package com.nordedex.iseek.license;

import java.util.Date;

/**
 * A licence without a key: the restricted feature set, whatever the version. The free licence and the licence
 * held while queueing for one share it.
 */
abstract class KeylessLicenseInformation extends LicenseInformation {
    private final Date issueDate = new Date();

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public LicenseType getLicenseType() {
        return FreeLicenseType.FREE;
    }

    @Override
    public boolean hasKey() {
        return false;
    }

    @Override
    public int getUltraVersion() {
        return -1;
    }

    @Override
    Date getIssueDate() {
        return new Date(issueDate.getTime());
    }
}
