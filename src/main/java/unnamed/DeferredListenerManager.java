/*
 * Holds back SimpleListener callbacks until start-up reaches certain points, then runs them on the
 * Swing event thread. There are three queues: one released by initialize(), one by the
 * ServiceEvents action, and one only after both have happened. A listener added after its
 * condition already holds is called through invokeLater instead of being queued. Each queue is
 * fired once and then dropped.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import com.nordedex.core.services.ServiceEvents;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class DeferredListenerManager {
    private DeferredListenerManager() {
        // private constructor doesn't allow instantiation
    }    
    
    private static SimpleListenerManager pendingListeners = new SimpleListenerManager();
    private static SimpleListenerManager startupListeners = new SimpleListenerManager();
    private static SimpleListenerManager loadedListeners = new SimpleListenerManager();

    /**
     * Both flags only ever change from false to true, under the class lock. After a flag is set,
     * the add methods take their invokeLater branch, so a queue is never used after its fire task
     * has been posted.
     */
    private static boolean eventFired = false;
    private static boolean initialized = false;

    private static ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
           onEvent();
        }
    };

    static {
        // The listener is registered before isFinished is tested, so a finish between the two
        // calls is still seen, either through this flag or through onEvent, which ignores a
        // repeat.
        ServiceEvents.instance.addActionListener(actionListener);
        if(ServiceEvents.instance.isFinished()) {
            eventFired = true; // the services were ready before this class was first used
        }
    }

    public static synchronized void addListener(final SimpleListener listener) {
        if(initialized) {
            // Swing runs posted tasks in order, so a listener added late still runs after the
            // queued ones that initialize() posted earlier.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    listener.objectChanged();
                }
            });
        } else {
            pendingListeners.add(listener);
        }
    }

    public static synchronized void addStartupListener(final SimpleListener listener) {
        if(initialized && eventFired) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    listener.objectChanged();
                }
            });
        } else {
            startupListeners.add(listener);
        }
    }

    public static synchronized void addEventListener(final SimpleListener listener) {
        if(eventFired) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    listener.objectChanged();
                }
            });
        } else {
            loadedListeners.add(listener);
        }
    }

    public static synchronized void initialize() {
        if(!initialized) {
            initialized = true;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    pendingListeners.fire();
                    // Setting the queue to null releases the listeners. No add reaches this queue
                    // afterwards, because initialized is already true.
                    pendingListeners = null;
                }
            });
            // fireStartupListeners is called from both initialize and onEvent. Only the later of
            // the two finds both flags set, so the startup queue fires at most once.
            fireStartupListeners();
        }
    }

    private static synchronized void onEvent() {
        if(!eventFired) {
            eventFired = true;


            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    loadedListeners.fire();
                    loadedListeners = null;
                }
            });
            fireStartupListeners();
        }
    }

    private static synchronized void fireStartupListeners() {
        if(initialized && eventFired) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    startupListeners.fire();
                    startupListeners = null;
                }
            });
        }
    }
}
