/*
 * Fallback strategy with no licensing method: check does nothing, and leaving suspension starts
 * the checker's license-obtaining thread.
 */
package unnamed;

import com.nordedex.iseek.license.LicensingMethod;

class LicenseFallback implements LicenseCheckStrategy {
    @Override
    public void setSuspended(boolean suspended) {
        if(!suspended) SassafrasLicenseChecker.startObtainThread();
    }

    @Override
    public LicensingMethod getMethod() {
        return null;
    }
    
    @Override
    public void check() {
    }
}
