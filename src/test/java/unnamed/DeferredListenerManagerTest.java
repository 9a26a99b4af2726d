package unnamed;

import com.nordedex.core.services.ServiceEvents;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Files given at start are imported by a startup listener, which fires once the main
 * window has initialised and the services are ready.
 */
public class DeferredListenerManagerTest {

    @Test
    public void startupListenerFiresWhenTheServicesWereReadyBeforeFirstUse() throws Exception {
        ServiceEvents.serviceAdding.setEnabled(true); // no service is initializing: the services are ready
        final CountDownLatch fired = new CountDownLatch(1);
        DeferredListenerManager.addStartupListener(fired::countDown);
        DeferredListenerManager.initialize();
        assertTrue("the startup listener fired", fired.await(5, TimeUnit.SECONDS));
    }
}
