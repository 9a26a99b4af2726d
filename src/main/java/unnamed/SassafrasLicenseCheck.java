/*
 * Checks whether the license held from the key server is still valid. On the first invalid result
 * it switches to a restricted license and tells the user. KeyServerState.inProgress is a shared
 * flag that marks a key-server operation as running. invalidated stops any further checks once it
 * is set.
 */
package unnamed;

import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.KeyServerState;
import com.nordedex.iseek.license.LicenseContext;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.LicensingMethod;

/**
 * Simple License Checker for Sassafras Licenses.
 */
class SassafrasLicenseCheck implements LicenseCheckStrategy {
    private final LicenseContext license;

    SassafrasLicenseCheck(LicenseContext license) {
        this.license = license;
    }

    /** {@inheritDoc}. */
    public LicensingMethod getMethod() {
        return LicensingMethod.Sassafras;
    }

    /** {@inheritDoc}. */
    public void setSuspended(boolean suspended) {
        // Releases the key-server license and marks this checker invalidated, so later check()
        // calls do nothing. The argument is not used.
        KeyServerState.releaseLicense();
        invalidated = true;
    }

    volatile boolean invalidated = false;
    
    /** {@inheritDoc}. */
    public void check() {
        String invalidMessage = null;
        // A quick test outside the lock, repeated inside it because another thread may set
        // inProgress or invalidated in between.
        if(!KeyServerState.inProgress || !invalidated) {
            synchronized (license.getLock()) {
                if(!KeyServerState.inProgress && !invalidated) {
                    // inProgress is set around getInvalidReason so other key-server code sees that
                    // a query is running.
                    KeyServerState.inProgress = true;                    
                    invalidMessage = KeyServerState.getInvalidReason();
                    KeyServerState.inProgress = false;
                    if(invalidMessage != null) {
                        GeneiousLicenseImplementation.switchToRestrictedLicenseDueToDisconnect();
                        invalidated = true;
                    }
                } else {
                    return;
                }
            }
        }

        // The dialog is queued only after the lock is released.
        if(invalidMessage != null) {
            LicenseDialogs.showDialogLater("The license obtained from KeyServer is no longer valid. Reason:\n\n" + invalidMessage +
                    "\n\nFeatures will be " + License.restrictedName(false) + ". Contact your license administrator for assistance. " +
                                "\n\nPlease ignore the message from KeyAccess telling you to shut down Geneious.  ", "License no longer valid", true);
        }
    }
}
