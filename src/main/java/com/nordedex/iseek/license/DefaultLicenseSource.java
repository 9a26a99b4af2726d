package com.nordedex.iseek.license;

import java.io.File;

/**
 * The licence registered for every user of this computer (an old-style computer licence), kept in a
 * system location (the folder named by the system property "iseek.systemLicenseFolder", by default the
 * program's working folder). Removing it usually needs administrator rights.
 */
final class DefaultLicenseSource extends LicenseFileLoader {
    private final boolean forRelease;

    private DefaultLicenseSource(boolean forRelease) {
        this.forRelease = forRelease;
    }

    /**
     * @param forRelease true when the licence is to be removed (the caller must handle SecurityException)
     */
    static DefaultLicenseSource getInstance(boolean forRelease) {
        return new DefaultLicenseSource(forRelease);
    }

    @Override
    File getFile() {
        return new File(System.getProperty("iseek.systemLicenseFolder", System.getProperty("user.dir")), "system-license.properties");
    }

    @Override
    public boolean release() {
        if (!forRelease) {
            throw new IllegalStateException("Not opened for release");
        }
        return super.release();
    }
}
