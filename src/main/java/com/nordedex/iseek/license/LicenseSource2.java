package com.nordedex.iseek.license;

/**
 * The store of a {@link LicenseContext}: storing another context into it makes its owner use that licence.
 * Made afresh for each context, so it keeps nothing beyond the run.
 */
public final class LicenseSource2 {
    private LicenseContext owner;

    void setOwner(LicenseContext owner) {
        if (this.owner != null && this.owner != owner) {
            throw new IllegalStateException("A license store belongs to one license");
        }
        this.owner = owner;
    }

    /**
     * Makes the owner use the other context's licence and method.
     * @param keep whether the licence is also kept for later runs (only licences with a key are kept)
     */
    public void store(LicenseContext other, boolean keep) {
        if (owner == null || other == owner) {
            return;
        }
        owner.copyFrom(other);
        owner.setLicensingMethod(other.getLicensingMethod());
        LicenseInformation info = other.getLicenseInformation();
        if (keep && info instanceof LicenseWithKey) {
            LocalLicenseSource.getInstance().save(info);
        }
    }
}
