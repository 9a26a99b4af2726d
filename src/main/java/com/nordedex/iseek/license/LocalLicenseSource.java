package com.nordedex.iseek.license;

import java.io.File;

/**
 * The licence of the current user, kept in the user's home folder.
 */
final class LocalLicenseSource extends LicenseFileLoader {
    private static final LocalLicenseSource instance = new LocalLicenseSource();

    private LocalLicenseSource() {
    }

    static LocalLicenseSource getInstance() {
        return instance;
    }

    @Override
    File getFile() {
        return new File(new File(System.getProperty("user.home"), ".iseek"), "license.properties");
    }
}
