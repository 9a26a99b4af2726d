/*
 * Holds a queued license while the FlexNet server license is lost, retrying the server through the
 * superclass's tryObtain hook. Unlike the queueing variant, it answers false to shouldClaimNow and
 * its tryObtain is not synchronized; the user is only notified when the retry reports the license
 * checked out again.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.FlexNetQueue;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseContext;
import com.nordedex.iseek.license.LicensingMethod;

/**
 * License implementation used while waiting to regain a FlexNet server license.
 */
public class FlexNetWaitingLicense extends QueuedLicense {

    FlexNetWaitingLicense(LicenseContext context) {
        super("FLEXnet", context, LicensingMethod.Geneious_waiting_for_flexnet);
    }

    @Override
    protected boolean shouldClaimNow() {
        return false;
    }

    @Override
    protected void tryObtain() {
        try {
            // The information dialog appears only when the returned state is CheckedOut; any other
            // state, or an InvalidLicenseException, ends the attempt silently.
            if (GeneiousLicenseImplementation.tryToGetFlexNetServerLicense(true) == FlexNetQueue.QueuingState.CheckedOut) {
                Dialogs.showMessageDialog("Connection with the license server has been re-established.  You have regained your floating license",
                            "Connection Re-established", null, Dialogs.DialogIcon.INFORMATION);
            }
        } catch (InvalidLicenseException e1) {
        }
    }

    @Override
    protected void onObtained() {
    }
}
