package unnamed;

import com.nordedex.iseek.license.LicensingMethod;

/**
 * License check strategy that does nothing and has no licensing method.
 */
class NullLicenseHolder implements LicenseCheckStrategy {

    @Override
    public void setSuspended(boolean suspended) {
    }

    @Override
    public LicensingMethod getMethod() {
        // Has no licensing method, so callers of getMethod must handle null.
        return null;
    }

    @Override
    public void check() {
    }
}
