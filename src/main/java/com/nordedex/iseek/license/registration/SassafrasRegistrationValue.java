/*
 * Registration choice that relies on an organisation's key server instead of a typed key. When
 * that method is already preferred, register reports Registered if the key server is the current
 * licensing method. Otherwise it reports RegisteredButQueued or DidntRegister, depending on
 * whether a request is queued. When another method is preferred, it first tries to switch and
 * falls back on the same queue check if the switch fails.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.KeyServerConnector;
import com.nordedex.iseek.license.KeyServerState;
import com.nordedex.iseek.license.LicensingMethod;

import java.util.Collections;
import java.util.List;

public class SassafrasRegistrationValue extends RegistrationTypeOptionValue {
    public static final String NAME = "sassafras";

    public SassafrasRegistrationValue(boolean enabled) {
        super(NAME, "Use Sassafras KeyServer", "Select this option if your computer is configured to use Sassafras KeyServer and your organisation has purchased a license which works under KeyServer");
        this.setEnabled(enabled);
    }

    @Override
    protected List<LicensingMethod> getLicensingMethods() {
        // getPreferred matches against this list, so the option is preselected when the preferred
        // method is this one.
        return Collections.singletonList(LicensingMethod.Sassafras);
    }

    @Override
    RegistrationResult register(RegistrationOptions options, String feature, String featureName) {
        if(LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Sassafras) {
            if(GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Sassafras) {
                return RegistrationResult.Registered;
            }
            // A queued request is reported as its own result rather than as DidntRegister, so
            // callers can tell a pending request from a refusal.
            if(KeyServerState.isRequestQueued()) {
                return RegistrationResult.RegisteredButQueued;
            } else {
                return RegistrationResult.DidntRegister;
            }
        } else {
            if(GeneiousLicenseImplementation.switchToSassafrasLicenseIfPossible(KeyServerConnector.NotificationLevel.UserInitiatedOrOnStartup)) {
                return RegistrationResult.Registered;
            } else {
                if(KeyServerState.isRequestQueued()) {
                    return RegistrationResult.RegisteredButQueued;
                } else {
                    return RegistrationResult.DidntRegister;
                }
            }
        }
    }
}
