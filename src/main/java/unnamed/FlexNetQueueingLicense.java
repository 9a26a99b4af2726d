/*
 * Supplies the FlexNet queueing variant of a queued license: the constructor hands the superclass
 * the "FLEXnet" name, the context and the queueing licensing method, and the three overrides
 * answer the superclass hooks for claiming, trying and obtaining.
 */
package unnamed;

import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.FlexNetQueue;
import com.nordedex.iseek.license.LicenseContext;
import com.nordedex.iseek.license.LicensingMethod;

/**
 * License implementation for using Geneious on FlexNet's queueing functionality.
 */
public class FlexNetQueueingLicense extends QueuedLicense {

    FlexNetQueueingLicense(LicenseContext context) {
        super("FLEXnet", context, LicensingMethod.Geneious_queueing_for_flexnet);
    }

    @Override
    protected boolean shouldClaimNow() {
        return true;
    }

    @Override
    protected synchronized void tryObtain() {
        // The switch happens only once the FlexNet queue reports CheckedOut; any other state
        // leaves this call doing nothing.
        if (FlexNetQueue.getQueuingState() == FlexNetQueue.QueuingState.CheckedOut) {
            GeneiousLicenseImplementation.switchToQueuedFlexNetLicense();
        }
    }

    @Override
    protected void onObtained() {
    }
}
