package com.nordedex.iseek.license;

/**
 * The level of a licence: what it is called, whether it allows commercial use and whether it is a trial.
 */
public interface LicenseType {
    String getLicenseLevelDescription();

    boolean isForCommercialUse();

    boolean isTrialLicense();
}
