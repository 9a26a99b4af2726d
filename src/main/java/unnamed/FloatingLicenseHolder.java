/*
 * Wraps a floating license taken from a license context and reports the licensing method it was
 * built with. The context's current license must be of the cast type, or construction fails with a
 * ClassCastException.
 */
package unnamed;

import com.nordedex.iseek.license.FlexNetLicense;
import com.nordedex.iseek.license.LicenseContext;
import com.nordedex.iseek.license.LicensingMethod;

/**
 * Holds a floating license and checks it back in when suspended.
 */
public class FloatingLicenseHolder implements LicenseCheckStrategy {
    private final FlexNetLicense license;
    private final LicensingMethod licensingMethod;

    @Override
    public LicensingMethod getMethod() {
        return licensingMethod;
    }

    FloatingLicenseHolder(LicensingMethod licensingMethod, LicenseContext licenseContext) {
        this.licensingMethod = licensingMethod;
        this.license = (FlexNetLicense) licenseContext.getLicense();
    }

    @Override
    public void check() {
    }

    @Override
    public void setSuspended(boolean suspended) {
        // The flag is not read, so every call checks the license in.
        license.checkIn();
    }
}
