package com.nordedex.iseek.license;

import java.util.Collections;
import java.util.List;

/**
 * The restricted licence used while waiting in a queue for a licence (from a FlexNet server or a KeyServer).
 */
final class QueuedLicenseInformation extends KeylessLicenseInformation {

    @Override
    public String getLicenseeName() {
        return null;
    }

    @Override
    boolean hasLicensee() {
        return false;
    }

    @Override
    List<String> getSerializableFields() {
        return Collections.emptyList();
    }
}
