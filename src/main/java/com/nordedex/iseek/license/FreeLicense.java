package com.nordedex.iseek.license;

import java.util.Collections;
import java.util.List;

/**
 * The licence of someone without a licence key: the restricted feature set. It has no key, so nothing it
 * grants goes beyond restricted features.
 */
public final class FreeLicense extends KeylessLicenseInformation {
    private final String licensee;

    FreeLicense(String licensee) {
        this.licensee = licensee;
    }

    /**
     * @return whether the text stands for "no key" (an empty key)
     */
    static boolean matches(String key) {
        return key != null && key.trim().isEmpty();
    }

    static FreeLicense create(String key, String licensee) throws LicenseParseException {
        if (!matches(key)) {
            throw new LicenseParseException();
        }
        return new FreeLicense(licensee);
    }

    @Override
    public String getLicenseeName() {
        return licensee;
    }

    @Override
    boolean hasLicensee() {
        return licensee != null && !licensee.isEmpty();
    }

    @Override
    List<String> getSerializableFields() {
        return Collections.singletonList(licensee == null ? "" : licensee);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FreeLicense && String.valueOf(licensee).equals(String.valueOf(((FreeLicense) other).licensee));
    }

    @Override
    public int hashCode() {
        return String.valueOf(licensee).hashCode();
    }
}
