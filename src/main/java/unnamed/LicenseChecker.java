/*
 * Holds the license-checking strategy for the current licensing method and replaces it when the
 * method changes. create() allows one instance per class loader and runs one check of the initial
 * NullLicenseHolder. The listener from createMethodListener then installs whatever createChecker
 * builds for each new method. refresh() suspends the current strategy under the license lock.
 */
package unnamed;

import com.nordedex.iseek.license.LicenseContext;
import com.nordedex.iseek.license.LicensingMethod;
import com.sassafras.License;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Enforces licensing restrictions. It regularly checks the number of activated licenses against the
 * number allowed by the license and disables some functionality if this is exceeded.
 */
public final class LicenseChecker {
    private static final AtomicBoolean instantiated = new AtomicBoolean(false);
    private LicenseCheckStrategy current = new NullLicenseHolder();

    private final LicenseContext license;

    private LicenseChecker(LicenseContext license) {
        this.license = license;
    }

    public LicensingMethod.MethodListener createMethodListener() {
        return new LicensingMethod.MethodListener() {
            @Override
            public void licensingMethodChanged(LicensingMethod method, LicenseContext context) {
                // An unchanged method keeps its current checker, except for the methods
                // isFlexnetMethod lists, which are rebuilt on every notification.
                if(method == current.getMethod() && !isFlexnetMethod(method)) {
                    return;
                }
                // The outgoing strategy is suspended before it is replaced. ConcurrentUserChecker
                // closes its messenger here, and SassafrasLicenseCheck releases its license and
                // stops checking.
                current.setSuspended(false);
                current = createChecker(method, context);
            }
        };
    }

    private static boolean isFlexnetMethod(LicensingMethod method) {
        return Arrays.asList(LicensingMethod.Flexnet_borrowed, LicensingMethod.Flexnet_local, LicensingMethod.Flexnet_server).contains(method);
    }

    private static LicenseCheckStrategy createChecker(LicensingMethod method, LicenseContext context)
    {
        switch(method) {
            case Geneious:
                return new ConcurrentUserChecker(context);
            case Sassafras:
                return new SassafrasLicenseCheck(context);
            case Geneious_waiting_for_sassafras:
                // The queued checker is used only when License.canDisableExternalPolling() holds;
                // otherwise LicenseFallback is used.
                if(License.canDisableExternalPolling()) {
                    return new SassafrasLicenseChecker(context, method);
                } else {
                    return new LicenseFallback();
                }
            case Flexnet_server:
                return new FloatingLicenseHolder(LicensingMethod.Flexnet_server, context);
            case Geneious_queueing_for_flexnet:
                return new FlexNetQueueingLicense(context);
            case Geneious_waiting_for_flexnet:
                return new FlexNetWaitingLicense(context);
            case Flexnet_local:
                // Local licenses run the multicast concurrent-user check and the floating holder
                // together inside one CompositeLicense.
                List<LicenseCheckStrategy> localCheckers = Arrays.asList(
                        new ConcurrentUserChecker(context),
                        new FloatingLicenseHolder(LicensingMethod.Flexnet_local, context)
                );
                return new CompositeLicense(LicensingMethod.Flexnet_local, localCheckers);
            case Flexnet_borrowed:
                return new NullLicenseHolder();
            default:
                throw new IllegalStateException("Those are all the values!");

        }
    }

    /**
     * Creates a new LicenseChecker.
     *
     * @param license the LicenseContext to check
     * @return the new LicenseChecker
     * @throws IllegalStateException if this method has been called previously
     */
    public static LicenseChecker create(LicenseContext license) {
        // getAndSet makes the test and the claim a single atomic step, so two racing callers
        // cannot both pass. A constructor or start() that throws still leaves the flag set.
        if (instantiated.getAndSet(true)) {
            throw new IllegalStateException("Can create checker only once");
        }
        LicenseChecker checker = new LicenseChecker(license);
        checker.start();
        return checker;    
    }

    public void start() {
        // Runs one check of the current strategy, which at creation is the NullLicenseHolder.
        current.check();
    }

    public void refresh() {
        synchronized (license.getLock()) {
            current.setSuspended(true);
        }
    }
}
