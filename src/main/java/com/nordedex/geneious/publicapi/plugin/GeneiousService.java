package com.nordedex.geneious.publicapi.plugin;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A service shown in the service tree. The tree calls {@link #initializeService}; the service reports its
 * status, messages and child services through the listener it is given in {@link #initialize}.
 */
public abstract class GeneiousService {

    public enum ServiceStatus {
        AVAILABLE, BUSY, UNAVAILABLE
    }

    private final List<GeneiousServiceListener> listeners = new CopyOnWriteArrayList<GeneiousServiceListener>();
    private final List<WeakReference<GeneiousServiceListener>> weakListeners = new CopyOnWriteArrayList<WeakReference<GeneiousServiceListener>>();
    private final List<GeneiousService> childServices = new CopyOnWriteArrayList<GeneiousService>();
    private volatile ServiceStatus status = ServiceStatus.UNAVAILABLE;
    private volatile boolean initialized = false;
    private volatile boolean shuttingDown = false;
    private volatile GeneiousService parentService;

    /** Passes every event to the registered listeners and keeps the status and child list in step. */
    private final GeneiousServiceListener dispatcher = new GeneiousServiceListener() {
        public void statusChanged(ServiceStatus newStatus) {
            status = newStatus;
            statusReported = true;
            for (GeneiousServiceListener l : allListeners()) l.statusChanged(newStatus);
        }

        public void setMessage(String message) {
            for (GeneiousServiceListener l : allListeners()) l.setMessage(message);
        }

        public void serviceTreeLabelChanged() {
            for (GeneiousServiceListener l : allListeners()) l.serviceTreeLabelChanged();
        }

        public void nameChanged() {
            for (GeneiousServiceListener l : allListeners()) l.nameChanged();
        }

        public void iconsChanged() {
            for (GeneiousServiceListener l : allListeners()) l.iconsChanged();
        }

        public void childServiceAdded(GeneiousService child) {
            if (!childServices.contains(child)) childServices.add(child);
            for (GeneiousServiceListener l : allListeners()) l.childServiceAdded(child);
        }

        public void childServiceRemoved(GeneiousService child) {
            childServices.remove(child);
            for (GeneiousServiceListener l : allListeners()) l.childServiceRemoved(child);
        }
    };

    public abstract String getUniqueID();

    public abstract String getName();

    public abstract String getDescription();

    public abstract String getHelp();

    public abstract Icons getIcons();

    /**
     * Called once by the service tree. Events must be reported through <code>listener</code>.
     */
    protected abstract void initialize(GeneiousServiceListener listener);

    /**
     * Registers the tree's listener and initializes the service. A service that reports no status
     * while initializing is AVAILABLE afterwards.
     */
    public final void initializeService(GeneiousServiceListener listener) {
        if (listener != null) addGeneiousServiceListener(listener);
        initialize(dispatcher);
        initialized = true;
        if (status == ServiceStatus.UNAVAILABLE && !statusReported) {
            status = ServiceStatus.AVAILABLE;
        }
    }

    private volatile boolean statusReported = false;

    /** The listener that passes events on to everyone registered on this service. */
    protected final GeneiousServiceListener getServiceListener() {
        return dispatcher;
    }

    public void addGeneiousServiceListener(GeneiousServiceListener listener) {
        listeners.add(listener);
    }

    public void removeGeneiousServiceListener(GeneiousServiceListener listener) {
        listeners.remove(listener);
        for (WeakReference<GeneiousServiceListener> ref : weakListeners) {
            if (ref.get() == listener) weakListeners.remove(ref);
        }
    }

    /**
     * Registers a listener that is dropped once nothing else refers to it.
     */
    public void addWeakGeneiousServiceListener(GeneiousServiceListener listener) {
        weakListeners.add(new WeakReference<GeneiousServiceListener>(listener));
    }

    private List<GeneiousServiceListener> allListeners() {
        List<GeneiousServiceListener> result = new ArrayList<GeneiousServiceListener>(listeners);
        for (WeakReference<GeneiousServiceListener> ref : weakListeners) {
            GeneiousServiceListener l = ref.get();
            if (l == null) {
                weakListeners.remove(ref);
            } else {
                result.add(l);
            }
        }
        return result;
    }

    /**
     * @return the actions offered while the service is selected; never null
     */
    public List<GeneiousAction> getActionsEnabledWhenServiceSelected() {
        return Collections.emptyList();
    }

    /**
     * @return the actions offered whatever is selected; never null
     */
    public List<GeneiousAction> getActionsAlwaysEnabled() {
        return Collections.emptyList();
    }

    public ServiceStatus getStatus() {
        return status;
    }

    /**
     * @param honourLicense if true, a pro-only service is UNAVAILABLE without a pro licence
     */
    public ServiceStatus getStatus(boolean honourLicense) {
        if (honourLicense && isProOnly() && !License.isProVersion()) {
            return ServiceStatus.UNAVAILABLE;
        }
        return status;
    }

    public GeneiousService getParentService() {
        return parentService;
    }

    protected void setParentService(GeneiousService parentService) {
        this.parentService = parentService;
    }

    /**
     * @return the child services reported through the listener so far, in the order they were added
     */
    public List<GeneiousService> getChildServices() {
        return new ArrayList<GeneiousService>(childServices);
    }

    public boolean showInServiceTree() {
        return true;
    }

    public boolean isProOnly() {
        return false;
    }

    public boolean canShutdown() {
        return true;
    }

    /**
     * @return the label for the tree (and for document window titles): {@link #getName()} unless overridden
     */
    public String getServiceTreeLabel(boolean abbreviated, boolean addServiceName) {
        return getName();
    }

    public final void shutdown() {
        if (shuttingDown) return;
        shuttingDown = true;
        _shutdown();
    }

    /** Releases the service's resources. Called once from {@link #shutdown()}. */
    protected void _shutdown() {
    }

    public boolean hasShutdownOrStartedShuttingDown() {
        return shuttingDown;
    }

    @Override
    public String toString() {
        return getName();
    }
}
