/*
 * Broadcasts a change to SimpleListeners held through weak references, so registering here does
 * not keep a listener alive. fireChanged notifies DocumentEvents on the calling thread, then calls
 * each listener still registered on the Swing event thread.
 */
package unnamed;

import com.nordedex.core.documents.DocumentEvents;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;

import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

public class WeakChangeListeners {
    private static final WeakReferenceList<SimpleListener> listeners = new WeakReferenceList<SimpleListener>();

    public static void addListener(SimpleListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public static void removeListener(SimpleListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public static void fireChanged() {
        DocumentEvents.notifyListeners();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for(SimpleListener listener : listeners) {
                    listener.objectChanged();
                }
            }
        });
    }
}
