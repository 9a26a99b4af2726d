package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.plugin.License;

/**
 * Licence levels that nobody paid for: the restricted feature set (no licence) and a 7-day trial.
 */
public enum FreeLicenseType implements LicenseType {
    FREE {
        @Override
        public String getLicenseLevelDescription() {
            return License.restrictedName(true);
        }

        @Override
        public boolean isTrialLicense() {
            return false;
        }
    },
    TRIAL_7_DAYS {
        @Override
        public String getLicenseLevelDescription() {
            return "Trial";
        }

        @Override
        public boolean isTrialLicense() {
            return true;
        }
    };

    @Override
    public boolean isForCommercialUse() {
        return false;
    }
}
