/*
 * Holds the queue logic shared by floating-license strategies. check() runs the concurrent-user
 * checker and then starts a background thread that calls the subclass's tryObtain().
 * setSuspended() forwards to the checker and calls onObtained() when the subclass says to claim
 * now. Subclasses can call showAvailableDialog() to offer the license with an OK button, paired
 * with an UnclaimedReleaseThread that withdraws the offer if OK is not clicked within five
 * minutes.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.iseek.license.LicenseContext;
import com.nordedex.iseek.license.LicensingMethod;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;

/**
 * Base class for license strategies that wait in a queue for a floating license.
 */
abstract class QueuedLicense implements LicenseCheckStrategy {
    private final ConcurrentUserChecker messenger;
    private final String sourceName;
    private final LicensingMethod licensingMethod;

    QueuedLicense(String sourceName, LicenseContext licenseContext, LicensingMethod licensingMethod) {
        this.sourceName = sourceName;
        this.messenger = new ConcurrentUserChecker(licenseContext);
        this.licensingMethod = licensingMethod;
    }

    @Override
    public LicensingMethod getMethod() {
        return licensingMethod;
    }

    @Override
    public void check() {
        messenger.check();
        startObtainThread();
    }

    private void startObtainThread() {
        new Thread("Try to obtain " + sourceName + " license"){
            @Override
            public void run() {
                // The flag is static, so across every instance at most one thread runs tryObtain()
                // at a time; a thread that finds it already set exits without trying.
                if(obtaining.compareAndSet(false, true)) {
                    tryObtain();
                    obtaining.set(false);
                }
            }
        }.start();
    }

    private static final AtomicBoolean obtaining = new AtomicBoolean(false);

    /**
     * Becomes true after the first setSuspended call and stays true; it is volatile so other
     * threads see the change.
     */
    volatile boolean resultReceived = false;
    @Override
    public void setSuspended(boolean suspended) {
        messenger.setSuspended(suspended);
        // Claiming happens before resultReceived is written, so a thread that reads the flag as
        // true also sees the effects of onObtained().
        if(shouldClaimNow()) onObtained();
        resultReceived = true;
    }

    protected abstract boolean shouldClaimNow();

    protected abstract void tryObtain();

    protected String getQueueExpiredMessage() {
        return "A floating license from " + sourceName + " came available for you, but because you did not claim it within five minutes, " +
                "it was released again.  You are no longer in the queue for a license.";
    }

    protected abstract void onObtained();


    protected void showAvailableDialog() {
        final JLabel label = new JLabel();
        final AtomicBoolean claimedAtomic = new AtomicBoolean(false);

        Dialogs.DialogAction dialogAction = new Dialogs.DialogAction("OK") {
            @Override
            public boolean performed(GDialog dialog) {
                claimedAtomic.set(true);
                return Dialogs.OK.performed(dialog);
            }
        };

        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[] {dialogAction}, "License Obtained");
        // The label goes to both the dialog and the release thread, which finds the dialog through
        // the label's top-level window; clicking OK sets the shared flag that stops the release.
        new UnclaimedReleaseThread(this, "Release unclaimed license", claimedAtomic, label).start();
        String message = "A floating license is now available for you from " + sourceName + ".  This license will be held for you for five minutes.  Please click 'OK' to claim the license.";
        Dialogs.showDialog(dialogOptions, message, label);
    }
}
