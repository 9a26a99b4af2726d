// Stand-in for StatusProvider of the JAM Swing library (org.virion.jam), which no registry serves:
// a small working replacement written from its callers in this project.
package org.virion.jam.panels;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Source of a status (a code: 0 idle, 1 busy, 2 error) and a status text, with listeners.
 * An override provider, while present, supplies the status instead of this one.
 */
public interface StatusProvider {
    int getStatus();

    String getStatusText();

    void addStatusListener(StatusListener listener);

    void removeStatusListener(StatusListener listener);

    void fireStatusChanged(int status, String statusText);

    void addOverrideProvider(StatusProvider provider);

    void removeOverrideProvider(StatusProvider provider);

    /** A plain StatusProvider that remembers the last status fired and forwards override providers' changes. */
    class Helper implements StatusProvider {
        private final List<StatusListener> listeners = new CopyOnWriteArrayList<StatusListener>();
        private final List<StatusProvider> overrideProviders = new CopyOnWriteArrayList<StatusProvider>();
        private volatile int status = 0;
        private volatile String statusText = "";
        private final StatusListener overrideListener = new StatusListener() {
            public void statusChanged(int newStatus, String newText) {
                notifyListeners(newStatus, newText);
            }
        };

        public int getStatus() {
            StatusProvider override = getOverrideProvider();
            return override != null ? override.getStatus() : status;
        }

        public String getStatusText() {
            StatusProvider override = getOverrideProvider();
            return override != null ? override.getStatusText() : statusText;
        }

        public void addStatusListener(StatusListener listener) {
            listeners.add(listener);
        }

        public void removeStatusListener(StatusListener listener) {
            listeners.remove(listener);
        }

        public void fireStatusChanged(int status, String statusText) {
            this.status = status;
            this.statusText = statusText;
            if (!hasOverrideProvider()) {
                notifyListeners(status, statusText);
            }
        }

        public void addOverrideProvider(StatusProvider provider) {
            overrideProviders.add(provider);
            provider.addStatusListener(overrideListener);
            notifyListeners(provider.getStatus(), provider.getStatusText());
        }

        public void removeOverrideProvider(StatusProvider provider) {
            if (overrideProviders.remove(provider)) {
                provider.removeStatusListener(overrideListener);
            }
        }

        public boolean hasOverrideProvider() {
            return !overrideProviders.isEmpty();
        }

        private StatusProvider getOverrideProvider() {
            int n = overrideProviders.size();
            return n == 0 ? null : overrideProviders.get(n - 1);
        }

        private void notifyListeners(int status, String text) {
            for (StatusListener listener : listeners) {
                listener.statusChanged(status, text);
            }
        }
    }
}
