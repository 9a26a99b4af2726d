package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A node of the service tree: one per {@link GeneiousService}. The static members broadcast
 * events that concern the whole tree.
 */
public interface ServiceEvents {

    /** While disabled, services being added do not count as finished initializing. */
    ServiceAdding serviceAdding = new ServiceAdding();

    /** Which services are still initializing, and additions, removals and status changes of nodes. */
    ServiceActivity addActionListener = new ServiceActivity();

    /** The same broadcaster as {@link #addActionListener}. */
    ServiceActivity root = addActionListener;

    /** The same broadcaster as {@link #addActionListener}. */
    ServiceActivity instance = addActionListener;

    /** Selection changes of the service tree. */
    SelectionChanges serviceChanges = new SelectionChanges();

    GeneiousService getService();

    String getUniqueId();

    String getName();

    String getDescription();

    /** The web address of the service, for services that have one; null otherwise. */
    default String getUrl() {
        return null;
    }

    String getHelp();

    Icons getIcons();

    Color getColor();

    String getTreeLabel(boolean abbreviatedTitle, boolean addServiceName);

    GeneiousService.ServiceStatus getStatus();

    void initialize();

    boolean isStarted();

    /**
     * @return true once initialized while the service is AVAILABLE or BUSY
     */
    boolean isActive();

    boolean isSearchable();

    String getSearchableMessage();

    boolean canShutdown();

    void shutdown();

    ServiceEvents getParent();

    void setParent(ServiceEvents parent);

    List<ServiceEvents> getChildren();

    /**
     * @return the children, with <code>treeListener</code> added to this node in the same step
     */
    List<ServiceEvents> getChildren(ServiceTreeListener treeListener);

    void addChild(ServiceEvents child);

    void removeChild(ServiceEvents child);

    void removeAllChildren();

    void refreshStatus();

    void addListener(ServiceTreeListener listener);

    void removeListener(ServiceTreeListener listener);

    void removeListenerFromTree(ServiceTreeListener listener);

    ServicePanel getServicePanel(ApplicationServiceListener appListener, MainFrameHelper mainFrameHelper);

    /**
     * @param cachedOnly if true, returns null instead of making a panel
     */
    ServicePanel getServicePanel(boolean cachedOnly, ApplicationServiceListener appListener, MainFrameHelper mainFrameHelper);

    /**
     * @return the node of <code>service</code> in this subtree, or null
     */
    ServiceEvents findNode(GeneiousService service);

    int compareByName(ServiceEvents other);

    /**
     * Walks the service tree.
     */
    final class Hierarchy {
        private Hierarchy() {
        }

        /**
         * @return the descendants of <code>node</code> in pre-order, with <code>node</code> first if <code>includeSelf</code>
         */
        public static List<ServiceEvents> collectDescendants(ServiceEvents node, boolean includeSelf) {
            List<ServiceEvents> result = new ArrayList<ServiceEvents>();
            if (includeSelf) result.add(node);
            for (ServiceEvents child : node.getChildren()) {
                result.addAll(collectDescendants(child, true));
            }
            return result;
        }
    }

    /**
     * The switch that tells whether the tree has finished adding the services it starts with.
     */
    final class ServiceAdding {
        private volatile boolean enabled = false;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            addActionListener.checkFinished();
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Tracks the services that are initializing. When adding is enabled and none is left, the
     * action listeners are told (once per such moment) and waiting threads are released.
     */
    final class ServiceActivity {
        private final Set<String> active = new HashSet<String>();
        private final List<ActionListener> actionListeners = new CopyOnWriteArrayList<ActionListener>();
        private final List<ServiceChangeListener> changeListeners = new CopyOnWriteArrayList<ServiceChangeListener>();
        private boolean finishedNotified = false;

        public void setActive(String uniqueId, boolean isActive) {
            synchronized (active) {
                if (isActive) {
                    active.add(uniqueId);
                } else {
                    active.remove(uniqueId);
                }
            }
            checkFinished();
        }

        /**
         * @return true if adding is enabled and no service is initializing
         */
        public boolean isFinished() {
            synchronized (active) {
                return serviceAdding.isEnabled() && active.isEmpty();
            }
        }

        /**
         * Blocks until {@link #isFinished()}.
         */
        public void waitUntilFinished() throws InterruptedException {
            synchronized (active) {
                while (!(serviceAdding.isEnabled() && active.isEmpty())) {
                    active.wait(100);
                }
            }
        }

        void checkFinished() {
            boolean finished;
            synchronized (active) {
                boolean done = serviceAdding.isEnabled() && active.isEmpty();
                finished = done && !finishedNotified;
                finishedNotified = done;
                if (done) active.notifyAll();
            }
            if (finished) {
                ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "servicesInitialized");
                for (ActionListener l : actionListeners) l.actionPerformed(event);
            }
        }

        /** Told each time every service has finished initializing. */
        public void addActionListener(ActionListener listener) {
            actionListeners.add(listener);
        }

        public void removeActionListener(ActionListener listener) {
            actionListeners.remove(listener);
        }

        public void addActionListener(ServiceChangeListener listener) {
            changeListeners.add(listener);
        }

        public void removeActionListener(ServiceChangeListener listener) {
            changeListeners.remove(listener);
        }

        /** <code>child</code> finished initializing under <code>parent</code>. */
        public void notifyChildAdded(ServiceEvents parent, ServiceEvents child) {
            for (ServiceChangeListener l : changeListeners) l.serviceAdded(parent, child);
        }

        /** <code>node</code> left the tree: it no longer counts as initializing. */
        public void notifyRemoved(ServiceEvents node) {
            setActive(node.getUniqueId(), false);
        }

        public void notifyChildRemoved(ServiceEvents parent, ServiceEvents child) {
            for (ServiceChangeListener l : changeListeners) l.serviceRemoved(parent, child);
        }

        public void notifyStatusChanged(ServiceEvents node, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
            for (ServiceChangeListener l : changeListeners) l.serviceStatusChanged(node, oldStatus, newStatus);
        }
    }

    /**
     * Broadcasts the selection changes of the service tree.
     */
    final class SelectionChanges {
        private final List<ServiceChangeListener> listeners = new CopyOnWriteArrayList<ServiceChangeListener>();

        public void addListener(ServiceChangeListener listener) {
            listeners.add(listener);
        }

        public void removeListener(ServiceChangeListener listener) {
            listeners.remove(listener);
        }

        /**
         * Tells the listeners that <code>previous</code> was unselected (if not null) and <code>current</code> selected.
         * The unselect event passes the service that lost the selection as its second argument.
         */
        public void fireSelectionChanged(ServiceEvents previous, ServiceEvents current) {
            for (ServiceChangeListener l : listeners) {
                if (previous != null) l.serviceUnselected(current, previous);
                if (current != null) l.serviceSelected(previous, current);
            }
        }
    }
}
