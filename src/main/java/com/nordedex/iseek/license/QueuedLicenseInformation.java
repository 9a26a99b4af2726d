package com.nordedex.iseek.license;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The restricted licence used while waiting in a queue for a licence (from a FlexNet server or a KeyServer).
 */
final class QueuedLicenseInformation extends LicenseInformation {
    private final Date issueDate = new Date();

    @Override
    public String getLicenseeName() {
        return null;
    }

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
    boolean hasLicensee() {
        return false;
    }

    @Override
    List<String> getSerializableFields() {
        return Collections.emptyList();
    }

    @Override
    Date getIssueDate() {
        return new Date(issueDate.getTime());
    }
}
