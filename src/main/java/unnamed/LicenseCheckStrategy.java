/*
 * Contract LicenseChecker uses to run, suspend and swap per-method license checks.
 */
package unnamed;

import com.nordedex.iseek.license.LicensingMethod;

interface LicenseCheckStrategy {
    public LicensingMethod getMethod();
    
    public void check();

    public void setSuspended(boolean suspended);
}
