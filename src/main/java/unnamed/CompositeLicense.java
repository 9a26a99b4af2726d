/*
 * Treats several license checks as one under a single licensing method. check and setSuspended go
 * to each child in list order, while getMethod reports the composite's own method rather than any
 * child's.
 */
package unnamed;

import com.nordedex.iseek.license.LicensingMethod;

import java.util.List;

public class CompositeLicense implements LicenseCheckStrategy {

    private LicensingMethod licensingMethod;
    private List<LicenseCheckStrategy> children;

    CompositeLicense(LicensingMethod licensingMethod, List<LicenseCheckStrategy> children) {
        this.licensingMethod = licensingMethod;
        this.children = children;
    }

    @Override
    public LicensingMethod getMethod() {
        return licensingMethod;
    }

    @Override
    public void check() {
        // An unchecked exception from one child stops the children after it from being checked.
        for (LicenseCheckStrategy licenseCheckStrategy : children) {
            licenseCheckStrategy.check();
        }
    }

    @Override
    public void setSuspended(boolean suspended) {
        for (LicenseCheckStrategy licenseCheckStrategy : children) {
            licenseCheckStrategy.setSuspended(suspended);
        }
    }
}
