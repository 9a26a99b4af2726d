package com.nordedex.iseek.license;

import java.util.Date;

/**
 * A licence given by a licence key of the program's own format (keys starting with "G"). A key is accepted
 * only when the licence key check confirms it; this build has no key check service (see
 * {@link LicenseApiConnection}), so every key is refused.
 */
public final class GeneiousLicenseInformation extends LicenseWithKey {
    private final int ultraVersion;
    private final Date startDate;
    private final Date expiryDate;
    private final int permittedConcurrentUsers;
    private final boolean licensedToComputer;

    private GeneiousLicenseInformation(String key, String licensee, ConcreteLicenseType type, Date issueDate, Date startDate,
                                       Date expiryDate, int ultraVersion, int permittedConcurrentUsers, boolean licensedToComputer) {
        super(key, licensee, type, issueDate);
        this.startDate = startDate;
        this.expiryDate = expiryDate;
        this.ultraVersion = ultraVersion;
        this.permittedConcurrentUsers = permittedConcurrentUsers;
        this.licensedToComputer = licensedToComputer;
    }

    /**
     * @param needsRegistering whether the key must also be registered online before use
     * @throws InvalidLicenseException when the key is not confirmed by the licence key check (always, in this build)
     */
    static GeneiousLicenseInformation parse(String key, String licensee, boolean needsRegistering) throws InvalidLicenseException {
        if (key == null || !key.startsWith("G")) {
            throw new LicenseParseException();
        }
        if (licensee == null || licensee.trim().isEmpty()) {
            throw new InvalidLicenseException("A license key must be entered together with the name it is registered to.");
        }
        LicenseApiConnection.verifyKey(key, licensee);
        throw new InvalidLicenseException("The license key could not be verified.");
    }

    @Override
    public int getUltraVersion() {
        return ultraVersion;
    }

    @Override
    public Date getStartDate() {
        return startDate == null ? null : new Date(startDate.getTime());
    }

    @Override
    public Date getExpiryDate() {
        return expiryDate == null ? null : new Date(expiryDate.getTime());
    }

    @Override
    public int getNumberOfPermittedConcurrentUsers() {
        return permittedConcurrentUsers;
    }

    @Override
    public boolean isLicensedToAComputerNotAUser() {
        return licensedToComputer;
    }
}
