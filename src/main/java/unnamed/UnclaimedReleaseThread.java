/*
 * Withdraws an unclaimed license offer. After five minutes it reads the shared claimed flag, and
 * if OK was never clicked it closes the offer dialog, tells the user they left the queue, switches
 * the preferred licensing method to local and reloads the license implementation.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicensingMethod;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JLabel;

class UnclaimedReleaseThread extends Thread {
    final AtomicBoolean claimed;
    final JLabel label;
    final QueuedLicense queuedLicense;

    UnclaimedReleaseThread(QueuedLicense queuedLicense, String name, AtomicBoolean claimedAtomic, JLabel label) {
        super(name);
        this.queuedLicense = queuedLicense;
        claimed = claimedAtomic;
        this.label = label;
    }

    @Override
    public void run() {
        ThreadUtilities.sleep(5 * 60 * 1000);   //wait explicitly for five minutes
        if(!claimed.get()) {
            try {
                ThreadUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        // This runs on the Swing event thread through invokeAndWait. The ancestor
                        // is null if the label is not in a window, and it must be a JDialog for
                        // the cast.
                        JDialog window = (JDialog)label.getTopLevelAncestor();
                        if(window != null) window.dispose();
                    }
                });
            } catch (InterruptedException e) {
                // Failures in the wait are rethrown unchecked, which ends the thread before the
                // message and the method change.
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
            Dialogs.showMessageDialog(queuedLicense.getQueueExpiredMessage(), "No Longer In Queue");
            LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_local);
            GeneiousLicenseImplementation.reload(false);
        }
    }
}
