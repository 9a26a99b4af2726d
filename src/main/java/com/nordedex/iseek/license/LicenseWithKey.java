/*
 * Base class for license information that carries a key and a licensee name. parseLicense chooses
 * the concrete type from the form of the key. Equality and hashing use only the key and the
 * licensee.
 */
package com.nordedex.iseek.license;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public abstract class LicenseWithKey extends LicenseInformation {
    private final String key;
    private final String licensee;
    private final ConcreteLicenseType licenseType;
    private final Date issueDate;

    static LicenseInformation parseLicense(String key, String licensee) throws InvalidLicenseException {
        LicenseInformation result;
        boolean needsRegistering = false;
        // Keys beginning with G are parsed as Geneious licenses with needsRegistering false; other
        // keys must match the free format or a LicenseParseException is thrown. A null key throws
        // NullPointerException.
        if(key.startsWith("G")) {
            result = GeneiousLicenseInformation.parse(key, licensee, needsRegistering);
        } else if (FreeLicense.matches(key)) {
            result = FreeLicense.create(key, licensee);
        } else {
            throw new LicenseParseException();
        }

        return result;
    }

    LicenseWithKey(String key, String licensee, ConcreteLicenseType licenseType, Date issueDate) {
        this.key = key;
        this.licensee = licensee;
        this.licenseType = licenseType;
        this.issueDate = issueDate;
    }

    @Override
    public String getLicenseeName() {
        return licensee;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public LicenseType getLicenseType() {
        return licenseType;
    }

    @Override
    Date getIssueDate() {
        // A copy is returned, so callers cannot change the stored issue date.
        return new Date(issueDate.getTime());
    }

    @Override
    List<String> getSerializableFields() {
        // Only the key and the licensee are serialised; the type and the issue date are not
        // included.
        return Arrays.asList(key, licensee);
    }

    @Override
    public boolean hasKey() {
        return true;
    }

    @Override
    boolean hasLicensee() {
        return true;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: two licenses with the same key and licensee hash alike even when
        // their type or issue date differ.
        return 31*key.hashCode() + licensee.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if(!(other instanceof LicenseWithKey)) {
            return false;
        }
        LicenseWithKey otherWithKey = (LicenseWithKey)other;
        return otherWithKey.key.equals(key) && otherWithKey.licensee.equals(licensee);
    }
}
