package com.nordedex.iseek.license;

import java.util.Date;

/**
 * Picks the better of two licences.
 */
final class LicenseMerger {
    private LicenseMerger() {
    }

    /**
     * A usable licence beats an unusable one; then a purchased one beats one that is not; then the one that
     * expires later (no expiry is latest). On a tie the first wins.
     * @return the better licence, the only non-null one, or null when both are null
     */
    static LicenseContext chooseBest(LicenseContext first, LicenseContext second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        if (first.isValid() != second.isValid()) {
            return first.isValid() ? first : second;
        }
        if (first.isPurchased() != second.isPurchased()) {
            return first.isPurchased() ? first : second;
        }
        Date firstExpiry = first.getLicenseInformation().getExpiryDate();
        Date secondExpiry = second.getLicenseInformation().getExpiryDate();
        if (firstExpiry == null) {
            return first;
        }
        if (secondExpiry == null) {
            return second;
        }
        return secondExpiry.after(firstExpiry) ? second : first;
    }
}
