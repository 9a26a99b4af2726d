/*
 * Base class for the choices on the registration form. Each subclass names the licensing methods
 * it covers and performs its own register step. LICENSE_KEY and SERVER are shared single
 * instances, and RegistrationOptions compares against them by identity.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.iseek.license.LicensingMethod;

import java.util.Arrays;
import java.util.List;

public abstract class RegistrationTypeOptionValue extends Options.OptionValue {

    public enum RegistrationResult {
        Registered,
        DidntRegister,
        RegisteredButRestartRequired,
        RegisteredButQueued,
        Canceled,
    }

    public static final RegistrationTypeOptionValue LICENSE_KEY = new LicenseKeyRegistrationValue();
    public static final RegistrationTypeOptionValue SERVER = new ServerRegistrationValue();

    public static List<RegistrationTypeOptionValue> getRegistrationTypes(boolean sassafrasEnabled) {
        // Returns the types in a fixed order, with a new key-server entry carrying the given
        // enabled flag on each call.
        return Arrays.asList(LICENSE_KEY, SERVER, new SassafrasRegistrationValue(sassafrasEnabled));
    }

    static RegistrationTypeOptionValue getPreferred() {
        LicensingMethod method = LicensingMethod.getPreferredLicensingMethod();
        // Returns the first type, in getRegistrationTypes order, whose methods include the
        // preferred one, or null when none does.
        for (RegistrationTypeOptionValue registrationTypeOptionValue : getRegistrationTypes(true)) {
            if(registrationTypeOptionValue.getLicensingMethods().contains(method)) {
               return registrationTypeOptionValue;
            }
        }
        return null;
    }

    protected RegistrationTypeOptionValue(String id, String label, String description) {
        super(id, label, description);
    }

    protected abstract List<LicensingMethod> getLicensingMethods();

    abstract RegistrationResult register(RegistrationOptions options, String feature, String featureName);
}
