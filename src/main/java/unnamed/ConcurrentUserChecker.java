/*
 * Detects more running copies on one license key than the license permits, using UDP multicast
 * heartbeats, and restricts the license when that count is exceeded. check() runs under the
 * license lock. It sends a heartbeat made of the hashed key and the time elapsed since the license
 * start date, then counts peers. messageListener records each peer that sends the same hashed key
 * in userTimes, keyed by the sender's instance id. A peer seen for the first time triggers an
 * immediate heartbeat and count. Each count first prunes peers not heard from for 45 seconds, then
 * compares the rest by their reported elapsed time.
 */
package unnamed;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseContext;
import com.nordedex.iseek.license.LicenseHostId;
import com.nordedex.iseek.license.LicenseKeyHasher;
import com.nordedex.iseek.license.LicenseStatus;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.utilities.MessageListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Implements a custom concurrent-user multicast-based approach to licensing.
 */
class ConcurrentUserChecker implements LicenseCheckStrategy {
    /**
     * Created in the constructor. check() sends through it, its reader thread passes peer messages
     * to messageListener, and setSuspended closes it.
     */
    private final MulticastMessenger messenger;
    private final LicenseContext license;
    private static final String SEPARATOR = ":";

    /** {@inheritDoc}. */
    public LicensingMethod getMethod() {
        return LicensingMethod.Geneious;
    }

    ConcurrentUserChecker(LicenseContext license) {
        this.license = license;
        // messageListener is declared further down, but instance field initializers run before the
        // constructor body, so it is already set here. The host id depends on whether the license
        // is bound to a computer or to a user. It becomes the instance id that peers use as the
        // key for their userTimes entry about this copy.
        messenger = MulticastMessenger.create(messageListener, LicenseHostId.getHostId(license.getLicenseInfo().isLicensedToAComputerNotAUser()));
    }

    /**
     * Executes the checking of licenses.
     */
    public void check () {
        synchronized(license.getLock()) {
            // Nothing is sent or counted without a key, or when the status is anything other than
            // Active.
            if(!license.getLicenseInfo().hasKey() || !LicenseStatus.Active.equals(license.getStatus())) {
                return;
            }

            // The heartbeat is only queued here, so the count below does not wait for the network
            // send.
            sendHeartbeat();
            checkConcurrentUsers();
        }
    }

    /**
     * Sends a heartbeat on a background thread unless one is still pending.
     */
    void sendHeartbeat() {
        if (pendingSend != null && !pendingSend.isDone()) {
            // Ensure that only one heartbeat is pending at a time
            return;
        }
        // The key and start time are read on the caller thread, so the background task only
        // formats and sends. The payload is the hashed key, a colon and the milliseconds since the
        // license start date. With a start of 1,000,000 ms and a clock of 1,060,000 ms it is
        // hash:60000, and the messenger then prefixes this copy's instance id and another colon.
        final String licenseKey = getLicenseKey();
        final long startTime = license.getStartDate().getTime();
        pendingSend = executor.submit(new Runnable() {
            @Override
            public void run() {
                messenger.send(licenseKey + SEPARATOR + (System.currentTimeMillis() - startTime));
            }
        });
    }

    /**
     * A single worker runs the sends one at a time, so check() holds the license lock only long
     * enough to submit one.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because sendHeartbeat can be called from check() and from the multicast reader
     * thread through messageListener, and each call reads the previous task.
     */
    private volatile Future pendingSend;

    private String getLicenseKey() {
        // Outgoing heartbeats and the comparison in messageListener both use this hash, so only
        // peers with the same license info match.
        return LicenseKeyHasher.hash(license.getLicenseInfo());
    }

    void checkConcurrentUsers() {
        // userTimes holds peers only, so the + 1 below counts this copy. Both conditions must
        // hold. With 2 allowed and 2 live peers, 3 > 2 passes the first test, and the copy is
        // restricted only if tooManyUsers also finds enough peers reporting a larger elapsed time.
        int numTotalAllowed = license.getTotalAllowedUsers();
        String title = null;
        synchronized (userTimes) {
            pruneExpired();
            if (userTimes.size() + 1 > numTotalAllowed && tooManyUsers()) {
                if (license.getLicenseInfo().isLicensedToAComputerNotAUser()) {
                    title = "Too Many Users Detected";
                } else {
                    title = "Multiple Users Detected";
                }
            }
        }
        // The decision is made under the userTimes lock, but restricting the license, notifying
        // listeners and showing the dialog happen after that lock is released.
        if (title != null) {

            // We have too many users, so we restrict features

            // We communicate this with a panel saying that it is too many users.
            final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, title, GuiUtilities.getMainFrame(), Dialogs.DialogIcon.WARNING);
            final String message = buildWarningMessage(license);

            //restrict the license
            license.restrictLicense();

            // we need to update the GUI
            GeneiousLicenseImplementation.fireLicenseChanged();

            // Show the warning message under its own thread, so as not to
            // block license refresh.
            new Thread() {
                public void run() {
                    Dialogs.showDialog(dialogOptions, message);
                }
            }.start();
        }
    }

    /** {@inheritDoc}. */
    public void setSuspended(boolean suspended) {
        // Closes the messenger regardless of the argument. Closing clears its group and socket, so
        // any later send only logs a warning.
        messenger.close();
    }

    /**
     * User-bound licenses get a restart message. Computer-bound ones state the permitted count,
     * with the wording chosen by it: for 1 it reads "1 person ... 1 person is", for 3 it reads "3
     * people ... 3 people are". The support line is appended in both cases.
     */
    static String buildWarningMessage(LicenseContext license) {
        String message;
        if (!license.getLicenseInfo().isLicensedToAComputerNotAUser()) {
            message = "Your license has been temporarily disabled because another copy of " + ProductInfo.getProductName() + " is currently running and using the same license. " +
                    "You must restart " + ProductInfo.getProductName() + " to re-enable your license. ";
        } else {
            int i = license.getLicenseInfo().getNumberOfPermittedConcurrentUsers();
            message = "Sorry, your license only allows only allows " + i + " " + (i == 1 ? "person" : "people") + " to access " + ProductInfo.getProductName() +
                    " at once and " + i + (i == 1 ? " person is" : " people are") + " already using it. " +
                    "Features will be restricted until you can obtain a license.";
        }
        message += "\n\nIf you believe that you received this message in error, please use the Support button in the Geneious toolbar to contact us.";
        return message;
    }

    private final MessageListener<MulticastMessenger.Message> messageListener = new MessageListener<MulticastMessenger.Message>() {
        @Override
        public boolean messageReceived(MulticastMessenger.Message message) {
            DebugLog.info("Received key message: " + message);
            if (license.getLicenseInfo().hasKey()) {
                String licenseKey = getLicenseKey();
                String textMessage = message.data;
                long messageReceived = System.currentTimeMillis();
                // The data arrives as hash:elapsed, because the messenger has already stripped the
                // sender's instance id. Text without a colon is compared whole but is never
                // recorded, since only the index >= 0 branch stores a time.
                int index = textMessage.indexOf(SEPARATOR);
                if(licenseKey.equals(index < 0 ? textMessage : textMessage.substring(0, index))) {
                    synchronized (userTimes) {
                        Long msgSent = null;
                        if(index >= 0) {
                            String sentTime = textMessage.substring(index + 1);
                            // Anything after a second colon is dropped, so hash:60000:extra still
                            // yields 60000.
                            if(sentTime.contains(SEPARATOR)) {
                                sentTime = sentTime.substring(0, sentTime.indexOf(SEPARATOR));
                            }
                            try {
                            msgSent = Long.valueOf(sentTime);
                            } catch(NumberFormatException e) {
                                // An unparseable time throws only in non-release builds. In
                                // release builds msgSent stays null and the message is ignored.
                                if(!ProductInfo.isRelease()) {
                                    throw new IllegalStateException("Received packet with malformed time - should never happen: " + textMessage);
                                }
                            }

                            if(msgSent != null) {
                                // Each later message from the same instance id replaces its entry,
                                // which refreshes the receipt time that pruneExpired checks.
                                // checkConcurrentUsers re-enters the userTimes monitor already
                                // held here, which Java's reentrant locks allow.
                                UserTimestamps msgTimes = new UserTimestamps(messageReceived, msgSent);
                                // A peer heard for the first time triggers an immediate check.
                                if (userTimes.put(message.instanceId, msgTimes) == null) {
                                    sendHeartbeat();
                                    checkConcurrentUsers();
                                }
                            }
                        }
                    }
                }
            }
            return true;
        }
    };

    /**
     * Pairs this copy's clock at receipt with the sender's reported milliseconds since its license
     * start date. tooManyUsers combines the two to estimate the sender's elapsed time now.
     */
    private static class UserTimestamps {
        private final long timeReceived;
        private final long timeSent;

        UserTimestamps(long timeReceived, long timeSent) {
            this.timeReceived = timeReceived;
            this.timeSent = timeSent;
        }

        long getTimeReceived() {
            return timeReceived;
        }

        long getTimeSent() {
            return timeSent;
        }
    }

    /**
     * Maps from the instance-id from Geneious hosts to message times. Used to calculate the number of licenses in-use (approx). 
     */
    private final Map<String, UserTimestamps> userTimes = new HashMap<String, UserTimestamps>();

    /**
     * Overload factor for message transit time.
     */
    private static final double OVERLOAD_FACTOR = 1.5;

    /** The number of milliseconds after which we consider a client to have disappeared. */
    private static final long EXPIRY_MILLIS = 45000L;    


    /**
     * Removes peers whose last message arrived more than EXPIRY_MILLIS ago. An entry received at
     * 100,000 ms is kept at 145,000 and removed at 145,001. Keys are collected first and removed
     * afterwards, because removing from a HashMap while iterating its entry set throws
     * ConcurrentModificationException.
     */
    private void pruneExpired() {
        synchronized (userTimes) {
            Date now = LicenseContext.getCurrentDate();
            List<String> toProcess = new ArrayList<String>();
            for (Map.Entry<String, UserTimestamps> userTimesEntry : userTimes.entrySet()) {
                if (userTimesEntry.getValue().getTimeReceived() + EXPIRY_MILLIS < now.getTime()) {
                    toProcess.add(userTimesEntry.getKey());
                }
            }
            for (String serviceId : toProcess) {
                userTimes.remove(serviceId);
            }
        }
    }

    /**
     * Called only inside checkConcurrentUsers' lock on userTimes. threshold is this copy's elapsed
     * time since the license start date. Each peer's elapsed time is estimated as its reported
     * value plus the time since it was heard. With a start of 1,000,000 and now at 1,100,000, the
     * threshold is 100,000; a peer that reported 150,000 and was heard 10,000 ms ago estimates
     * 160,000 and counts. The method returns true once the count reaches the permitted number of
     * concurrent users.
     */
    private boolean tooManyUsers() {
        long now = System.currentTimeMillis();
        long threshold = now - license.getStartDate().getTime();
        int activeInstanceCount = 0;
        for (UserTimestamps times : userTimes.values()) {
            long transitTime = (now - times.getTimeReceived());
            long estimateNow = transitTime + times.getTimeSent();

            // A peer whose estimate equals the threshold is not counted.
            if(estimateNow > threshold) {
                activeInstanceCount ++;
            }
        }

        return activeInstanceCount >= license.getLicenseInfo().getNumberOfPermittedConcurrentUsers();
    }
}
