package com.nordedex.iseek.license;

/**
 * Whether the current licence gives the full feature set, and if not, why not.
 */
public enum LicenseStatus {
    /** A licence is in use. */
    Active,
    /** The licence has expired or is not usable yet. */
    Expired,
    /** The licence was switched off by the program (for example too many concurrent users). */
    ForcedDeactivated,
    /** The user switched the licence off for now. */
    UserDeactivated,
    /** There is no licence: restricted features. */
    NoLicense
}
