/*
 * Waits in a QueuedLicense queue for a key-server license and switches to it once KeyServerState
 * reports one available. tryObtain guards the switch with the license lock and the shared
 * KeyServerState.inProgress flag. onObtained then obtains and releases the key-server license
 * once.
 */
package unnamed;

import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.KeyServerConnector;
import com.nordedex.iseek.license.KeyServerState;
import com.nordedex.iseek.license.LicenseContext;
import com.nordedex.iseek.license.LicensingMethod;
import com.sassafras.License;
import com.sassafras.LicenseException;

class SassafrasLicenseChecker extends QueuedLicense {
    @Override
    protected boolean shouldClaimNow() {
        // The queue claims a license only when KeyServerState reports one free.
        return KeyServerState.isLicenseAvailable();
    }

    SassafrasLicenseChecker(LicenseContext license, LicensingMethod waitingLicensingMethod) {
        super("Sassafras", license, waitingLicensingMethod);
        this.license = license;
    }

    private final LicenseContext license;

    @Override
    protected void tryObtain() {
        boolean licenseReceived = false;
        // Checked once without the lock and again inside it, because another thread can start a
        // key-server call or record a result in between. Nothing is attempted when the current
        // method is already the key-server one.
        if (!KeyServerState.inProgress && !resultReceived) {
            synchronized (license.getLock()) { //we synchronize-on the same object as the LicenseChecker. 
                if (GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Sassafras) {
                    return;
                }
                if (KeyServerState.inProgress || resultReceived) {
                    return;
                }
                KeyServerState.inProgress = true;
                licenseReceived = GeneiousLicenseImplementation.switchToSassafrasLicenseIfPossible(KeyServerConnector.NotificationLevel.Polling);
                if (licenseReceived) {
                    // resultReceived is set only on success, so a failed switch is tried again on
                    // the next tryObtain.
                    resultReceived = true;
                }
                KeyServerState.inProgress = false;
            }
        }
        if (licenseReceived) {
            // The dialog is shown outside the lock.
            showAvailableDialog();
        }
    }

    @Override
    protected String getQueueExpiredMessage() {
        return super.getQueueExpiredMessage() + "  If you want to join the queue again, please " +
                "uncheck and check \"Use Sassafras KeyServer\" under \"Activate License\" in the Help menu.";
    }

    @Override
    protected void onObtained() {
        startObtainThread();
    }

    /**
     * Obtains and immediately releases the key-server license on the calling thread. inProgress
     * stays set meanwhile, so the guarded checks stand aside. A LicenseException is ignored, and
     * the finally block clears the flag even then.
     */
    static void startObtainThread() {
        final License sassafrasLicense = KeyServerState.getLicense();
        final int flags = 0x78200000;
        KeyServerState.inProgress = true;
        try {
            sassafrasLicense.obtain(flags, true);
            sassafrasLicense.release();
        } catch (LicenseException e) {
            //Ignore
        } finally {
            KeyServerState.inProgress = false;
        }
    }
}
