/*
 * Wraps one GeneiousService as a node in the service tree, holding the parent link, a Vector of
 * child nodes, tree listeners, the current status and a softly cached panel. initialize() must run
 * before the node counts as started; it hooks the database and service listeners, initializes the
 * service and sets an initial status. Adding a child registers it with ISeekServices, queues
 * listener events with ThreadUtilities.invokeLater and submits a ServiceInitTask that initializes
 * the child in the background. Status changes, name changes and removals reach listeners the same
 * way, using a snapshot of the listener list taken under the node's lock.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.ApplicationServiceListener;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.ServiceEvents;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServicePanelManager;
import com.nordedex.core.services.ServiceTreeListener;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.plugin.DefaultServicePanel;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

import unnamed.BackgroundTask;
import unnamed.DebugLog;
import unnamed.TaskExecutor;

/**
 * A ServiceNode maps 1 to 1 with a GeneiousService. They know the parents,  and can look up their type,
 * service panel, etc.
 *
 */
public class ServiceNode implements ServiceEvents, Comparable {

    /**
     * This is what is actually cached to present the panel for this service.
     */
    private SoftReference<ServicePanel> cachedPanel = new SoftReference<ServicePanel>(null);
    private final GeneiousService service;
    /**
     * Cached icons; iconsChanged sets this back to null so the next getIcons call fetches them
     * from the service again.
     */
    private Icons icons;
    /**
     * Set once the service reports any status through its listener; initialize() checks it to
     * decide whether to default the status to AVAILABLE.
     */
    private boolean statusReceived = false;
    private boolean searchable = true; // valid values for DatabaseService, otherwise unused
    private String searchableMessage = null; // valid values for DatabaseService, otherwise unused
    /**
     * Only set for pro-only services; shutdown() unregisters it when it is non-null.
     */
    private SimpleListener licenseListener;
    private final String uniqueId;
    GeneiousServiceListener serviceListener;
    /**
     * Becomes true only after initializeService has returned; getTreeLabel and isActive both check
     * it.
     */
    private boolean started = false;
    /**
     * Set by shutdown() and read by addChild, which can run on another thread, so that children
     * added during shutdown are not marked active.
     */
    private AtomicBoolean shuttingDown = new AtomicBoolean(false);

    /**
     * Last value of service.showInServiceTree() seen; updateStatus compares against it to tell
     * listeners when visibility has changed.
     */
    private boolean showInTree = true;

    /**
     * @return a string name to compare services by in the service tree.
     */
    private String getSortName() {
        // Builds the key that compareByName sorts on. Because a space sorts before letters, the
        // prefixed names come ahead of ordinary names and "ZZZ" puts the trash after most of them.
        // For example, a plain service "X" gives "X", OperationsTable gives " AAX", the server
        // connection service gives " AAAX", a writable database gives " AAAA" plus its folder
        // name, and the trash gives "ZZZ" plus its folder name.
        String name = service.getName();

        // Covers services that are neither a writable database nor a direct child of one.
        if (!( service instanceof WritableDatabaseService) && !(service.getParentService() instanceof WritableDatabaseService)) {
            //not a writable data service
            //Hacks to force the server database connection service and the operations table to the top.
            if(service.getUniqueID().equals("ServerDatabaseConnectionService")) return " AAA" + name;
            if(service.getUniqueID().equals("OperationsTable")) return " AA" + name;
            return name;
        } else {
            String boxName;

            if (service instanceof WritableDatabaseService) {
                boxName = ((WritableDatabaseService)service).getFolderName();
            } else{
                // Children of a writable database use their service name instead of a folder name.
                boxName= service.getName();
            }
            // Hacks to force the Trash to the bottom.
            if (service.getUniqueID().equals(DeletedItemsManager.getTrashServiceId())) return "ZZZ" + boxName;

            return " AAAA" + boxName;
        }
    }

    public int compareByName(ServiceEvents other) {
        // The cast means comparing with any other ServiceEvents implementation throws
        // ClassCastException.
        ServiceNode otherNode = (ServiceNode)other;
        return this.getSortName().compareToIgnoreCase(otherNode.getSortName());
    }

    public ServiceNode(GeneiousService service) {
        // Rejects a null name, description or unique ID, and any ID that ServicePanelManager
        // already finds, so every constructed node has a non-null ID that was not yet registered.
        if(service.getName() == null) {
            throw new NullPointerException("GeneiousService cannot return null from getName().  Guilty service: " + service.getClass().getName());
        }
        if(service.getDescription() == null) {
            throw new NullPointerException("GeneiousService cannot return null from getDescription().  Guilty service: " + service.getClass().getName());
        }
        this.uniqueId = service.getUniqueID();
        if(uniqueId == null) {
            throw new NullPointerException("GeneiousService cannot return null from getUniqueID().  Guilty service: " + service.getClass().getName());
        }
        if(ServicePanelManager.getServiceById(uniqueId) != null) {
            throw new RuntimeException("Service already exists with id: "+uniqueId);
        }
        this.service = service;
    }

    @Override
    public Color getColor() {
        // Only writable databases supply a colour, requested with getColor(false); every other
        // service gives null.
        if(service instanceof WritableDatabaseService) {
            return ((WritableDatabaseService)service).getColor(false);
        }
        return null;
    }

    @Override
    public GeneiousService getService() {
        return service;
    }

    @Override
    public void initialize() {
        // Under test, only services whose class name contains LocalDatabaseService and
        // ISeekServices instances are initialized; for the rest, started stays false and no
        // listener is attached.
        boolean inTestMode = com.nordedex.geneious.publicapi.plugin.TestGeneious.isRunningTest();
        if (inTestMode 
            && !service.getClass().getName().contains("LocalDatabaseService")
            && !(service instanceof ISeekServices)) {
            DebugLog.log("Special test code: Not initializing service " + service.getName());
            return;
        }

        // The database listener stores the searchable state on this node so that panels created
        // later start with it.
        if(service instanceof DatabaseService) {
            ((DatabaseService)service).addDatabaseServiceListener(new DatabaseServiceListener() {

                // Per-listener timestamp that throttles logging: a failure is logged only if more
                // than 10000 ms have passed since the last logged one, so a burst of failed copies
                // gives a single log line.
                private long lastErrorLogTime = 0;

                public void searchableStatusChanged(boolean searchable, String reason) {
                    ServiceNode.this.searchable = searchable;
                    ServiceNode.this.searchableMessage = reason;
                }

                public void documentCopyAboutToBeAdded(AnnotatedPluginDocument doc) {
                    if(service instanceof WritableDatabaseService) {
                        WritableDatabaseService writableDatabaseService = (WritableDatabaseService) service;
                        try {
                            NoteTypeStorage.getNoteTypeStorage().documentSavedOrCopiedTo(doc, writableDatabaseService.getDatabaseRoot());
                        } catch (DatabaseServiceException e) {
                            if(System.currentTimeMillis() - lastErrorLogTime > 10000) {
                                lastErrorLogTime = System.currentTimeMillis();
                                ErrorLogger.log("Failed to copy note type to database: " + writableDatabaseService.getDatabaseRoot().getUniqueID(), e);
                            }
                        }
                    }
                }
            });
        }

        // Recorded before initialization so that updateStatus has a baseline to compare visibility
        // against.
        showInTree = service.showInServiceTree();
        serviceListener = new GeneiousServiceListener() {
            public void setMessage(String message) {
                // messages are ignored
            }

            public void statusChanged(GeneiousService.ServiceStatus updatedStatus) {
                // Marking statusReceived keeps a status reported during initializeService from
                // being overwritten with AVAILABLE; lastStatus remembers it so it can be restored
                // when a pro license appears.
                statusReceived = true;
                lastStatus = updatedStatus;
                updateStatus(updatedStatus);
            }

            @Override
            public void serviceTreeLabelChanged() {
                refreshStatus();
            }

            public void nameChanged() {
                ServiceNode.this.fireNameChanged();
            }

            public void iconsChanged() {
                // Clears the cache under the node lock, matching the synchronized block in
                // getIcons.
                synchronized(ServiceNode.this) {
                    icons = null;
                }
                refreshStatus();
            }

            @Override
            public void childServiceAdded(GeneiousService childService) {
                // The ServiceNode constructor throws for a null name, description or ID, or for an
                // already registered ID, and that exception propagates to the caller of this
                // callback.
                ServiceNode child = new ServiceNode(childService);
                addChild(child);
            }

            @Override
            public void childServiceRemoved(GeneiousService childService) {
                removeChildService(childService);
            }
        };

        //make sure any pending invokeLaters are run.
        EdtUtilities.waitForEdt();

        // Passing serviceListener here connects every callback above; started is set only after
        // this call returns.
        service.initializeService(serviceListener);

        started = true;

        if(service.isProOnly()) {
            // For pro-only services, a license change re-applies lastStatus when a pro license is
            // present and UNAVAILABLE otherwise, then refreshes the tree label.
            licenseListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    boolean pro = License.isProVersion();
                    updateStatus(pro ? lastStatus : GeneiousService.ServiceStatus.UNAVAILABLE);
                    serviceListener.serviceTreeLabelChanged();
                }
            };
            License.addWeakLicenseTypeChangeListener(licenseListener);
        }

        // If no status arrived during initialization the service is assumed AVAILABLE; otherwise
        // the reported status is sent to listeners again through refreshStatus.
        if (!statusReceived) {
            updateStatus(GeneiousService.ServiceStatus.AVAILABLE);
            lastStatus = GeneiousService.ServiceStatus.AVAILABLE;
        } else {
            refreshStatus();
        }
    }

    /**
     * Copies the listener list under the lock and notifies on a later invokeLater turn, so
     * listeners run without holding the node lock and those added after this call are not told.
     */
    private synchronized void fireNameChanged() {
        final List listeners = this.listeners.toList();
        ThreadUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for(Object o : listeners) {
                    ServiceTreeListener l = (ServiceTreeListener) o;
                    l.nodeNameChanged(parent, ServiceNode.this);
                }
            }
        });
    }

    private void removeChildService(GeneiousService childService) {
        // Matches by identity on the wrapped service and removes only the first matching child.
        for(ServiceEvents child : getChildren()) {
            if(child.getService() == childService) {
                removeChild(child);
                return;
            }
        }
    }

    @Override
    public boolean canShutdown() {
        // True only when this service and, recursively, every child can shut down; the first
        // refusal ends the search.
        if(!service.canShutdown()) {
            return false;
        }
        for(ServiceEvents child : getChildren()) {
            if(!child.canShutdown()) {
                return false;
            }
        }
        return true;
    }


    @Override
    public void shutdown() {
        // The license listener is removed and shuttingDown is set before any child stops, so
        // children added during shutdown are not marked active.
        if(licenseListener != null) {
            License.removeWeakLicenseTypeChangeListener(licenseListener);
        }
        shuttingDown.set(true);

        // the sequence search shutdown hook service is shut down after the other non-database services
        List<ServiceEvents> children = getChildren();
        // Held back so that the hook service shuts down after every other non-database child.
        ServiceEvents sss = null;
        for(ServiceEvents node : children) {
            if(node.getService() instanceof WritableDatabaseService) {
                continue;
            }
            if(node.getService().getUniqueID().equals("sequenceSearchShutdownHookService")) {
                sss = node;
            } else {
                node.shutdown();
            }
        }
        if(sss != null) {
            sss.shutdown();
        }
        //now shutdown local databases
        for(ServiceEvents node : children) {
            if(node.getService() instanceof WritableDatabaseService) {
                node.shutdown();
            }
        }

        // ISeekServices is not shut down here
        if(!(service instanceof ISeekServices)) {
            service.shutdown();
        }
    }



    @Override
    public String getName() {
        return service.getName();
    }

    @Override
    public String getDescription() {
        return service.getDescription();
    }

    @Override
    public String getTreeLabel(boolean abbreviatedTitle, boolean addServiceName) {
        // Falls back to the service name and marks pro-only labels with License.proOnlyName. For a
        // started, available, non-browsable database with a cached panel it appends the document
        // count, e.g. label "Search" with 12 documents gives "Search (12)"; zero documents or a
        // null list leave the label unchanged.
        String label = service.getServiceTreeLabel(abbreviatedTitle, addServiceName);
        if(label == null) {
            label = service.getName();
        }
        if(service.isProOnly()) {
            label = License.proOnlyName(label);
        }
        if(started && getStatus() == GeneiousService.ServiceStatus.AVAILABLE && service instanceof DatabaseService) {
            if(!((DatabaseService) service).isBrowsable()) {
                // cachedOnly is true, so building a label never creates a panel; if no panel is
                // cached, the count is simply left off.
                DatabaseServicePanel panel = (DatabaseServicePanel)getServicePanel(true, null, null);
                if(panel != null) {
                    List documents = panel.getDocumentTablePanel().getDocuments();
                    int size = (documents == null ? 0 : documents.size());
                    return size == 0 ? label : label + " (" + size + ')';
                }
            }
        }
        return label;
    }

    /**
     * status starts as UNAVAILABLE until initialize() or the service sets it; lastStatus keeps the
     * service's own last report so that a pro-only service can restore it after being forced to
     * UNAVAILABLE.
     */
    private GeneiousService.ServiceStatus status = GeneiousService.ServiceStatus.UNAVAILABLE;
    private GeneiousService.ServiceStatus lastStatus = GeneiousService.ServiceStatus.UNAVAILABLE;

    @Override
    public String getHelp() {
        return service.getHelp();
    }

    @Override
    public GeneiousService.ServiceStatus getStatus() {
        return status;
    }

    public static GeneiousService getServiceOf(ServiceEvents node) {
        return node.getService();
    }

    @Override
    public void setParent(ServiceEvents parent) {
        this.parent = parent;
    }

    @Override
    public synchronized List<ServiceEvents> getChildren() {
        return new ArrayList<ServiceEvents>(children);
    }
    @Override
    public synchronized List<ServiceEvents> getChildren(ServiceTreeListener treeListener) {
        // Registers treeListener in the same locked step as the snapshot. Because addChild also
        // works under this lock, a child is either in the returned list or reported to the
        // listener by childAdded.
        List<ServiceEvents> c = new ArrayList<ServiceEvents>(children);
        if(treeListener != null) {
           addListener(treeListener);
        }
        return c;
    }

    @Override
    public ServiceEvents getParent() {
        return parent;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Although it is a Vector, compound steps such as contains-then-add are still done under the
     * node lock.
     */
    protected final List<ServiceEvents> children = new Vector<ServiceEvents>();

    private ServiceEvents parent = null;
    
    @Override
    public void addChild(final ServiceEvents child) {
        // A child already present (by equals) is ignored. Under the lock the child is added, the
        // listeners are snapshotted and the parent is set. Outside the lock ISeekServices is
        // informed, childAdded events are queued, the child is marked active unless this node or
        // its service is shutting down, and a ServiceInitTask is submitted.
        final List snapShot;
        synchronized(this) {
            if(children.contains(child)) {
                return;
            }
            children.add(child);
            snapShot = listeners.toList();
            child.setParent(this);
        }

        //notify iseek api layer that there is a new service
        ISeekServices.handleServiceAdded(child.getService());

        ThreadUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for(Object o : snapShot) {
                    ServiceTreeListener l = (ServiceTreeListener) o;
                    l.childAdded(ServiceNode.this, child);
                }
            }
        });
        if(!getService().hasShutdownOrStartedShuttingDown() && !shuttingDown.get()) {
            ServiceEvents.addActionListener.setActive(child.getUniqueId(), true);
        }

        ServiceInitTask serviceInitTask = new ServiceInitTask(this, child.getName(), "Initializing", BackgroundTask.HIGH_PRIORITY, child);
        String familyName = child.getService().getUniqueID();
        final String poolName;
        // An ID with a slash after its first character selects a pool named by the text before the
        // slash, e.g. "blast/ncbi" goes to pool "blast"; an ID with no slash, or with the slash at
        // index 0, uses the single-argument submit.
        int sepIndex = familyName.indexOf('/');
        if(sepIndex > 0) {
            poolName = familyName.substring(0, sepIndex);
        } else {
            poolName = null;
        }
        if(poolName == null) {
            TaskExecutor.submit(serviceInitTask);
        } else {
            TaskExecutor.submit(serviceInitTask, poolName);
        }
    }

    @Override
    public void removeChild(final ServiceEvents child) {
        // Descendants are removed and reported before this child. ISeekServices is informed even
        // if the child is not in this node's list, while listener events fire only when remove()
        // actually removed it.
        child.removeAllChildren();
        //notify iseek api layer that a service was removed
        ISeekServices.handleServiceRemoved(child.getService());
        synchronized(this) {
            final List snapShot = listeners.toList();
            if(children.remove(child)) {
                ServiceEvents.addActionListener.notifyRemoved(child);
                ThreadUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        for(Object o : snapShot) {
                            ServiceTreeListener l = (ServiceTreeListener) o;
                            l.childRemoved(ServiceNode.this, child);
                        }
                        // Runs after every tree listener in the snapshot has received
                        // childRemoved.
                        ServiceEvents.addActionListener.notifyChildRemoved(ServiceNode.this, child);
                    }
                });
            }
        }
    }

    @Override
    public void removeAllChildren() {
        // Iterates a copy, because removeChild changes the children list.
        for(ServiceEvents child : getChildren()) {
            removeChild(child);
        }
    }

    @Override
    public synchronized void refreshStatus() {
        // Re-sends the current status as both old and new, which lets listeners redraw and picks
        // up a changed showInServiceTree value.
        updateStatus(getStatus());
    }

    public synchronized void updateStatus(final GeneiousService.ServiceStatus newStatus) {
        // A pro-only service without a pro license accepts only UNAVAILABLE; any other value is
        // dropped without changing status.
        if(!License.isProVersion() && service.isProOnly() && newStatus != GeneiousService.ServiceStatus.UNAVAILABLE) {
            return;
        }

        final GeneiousService.ServiceStatus oldStatus = status;
        status = newStatus;
        final List listeners = this.listeners.toList();
        // The status is stored at once, and listeners from the snapshot then get statusChanged,
        // then showInTreeChanged if visibility differs, and finally the global
        // notifyStatusChanged.
        ThreadUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Read when the queued task runs, so the comparison reflects the service at
                // notification time rather than at the call.
                boolean showInTreeChanged = showInTree != service.showInServiceTree();
                showInTree = service.showInServiceTree();
                for(Object o : listeners) {
                    ServiceTreeListener l = (ServiceTreeListener) o;
                    l.statusChanged(ServiceNode.this, oldStatus, newStatus);
                    if(showInTreeChanged) {
                        l.showInTreeChanged(ServiceNode.this);
                    }
                }
                ServiceEvents.addActionListener.notifyStatusChanged(ServiceNode.this, oldStatus, newStatus);
            }
        });
    }

    /**
     * Iterated only through toList() snapshots, which every notification uses.
     */
    private final WeakReferenceList<ServiceTreeListener> listeners = new WeakReferenceList<ServiceTreeListener>();

    /**
     * Adds a listener directly to this node.  Does not get registered on child nodes.
     *
     * @see #removeListenerFromTree(ServiceTreeListener)
     */
    @Override
    public synchronized void addListener(ServiceTreeListener listener) {
        // A listener already present is not added a second time.
        if(listeners.toList().contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    @Override
    public void removeListenerFromTree(ServiceTreeListener listener) {
        // Removes the listener from this node and then recursively from every descendant, unlike
        // addListener, which touches only this node.
        removeListener(listener);
        for(ServiceEvents child : getChildren()) {
            child.removeListenerFromTree(listener);
        }
    }

    @Override
    public synchronized void removeListener(ServiceTreeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public Icons getIcons() {
        // Unsynchronized fast path. The locked path asks the service and falls back to the
        // standard folder icons when the service gives none or has no 16-pixel icon.
        if(icons != null) {
            return icons;
        }
        synchronized(this) {
            icons = service.getIcons();
            if(icons == null || icons.getIcon16() == null) {
                icons = StandardIcons.folder.getIcons();
            }
            return icons;
        }
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public ServicePanel getServicePanel(ApplicationServiceListener appListener, MainFrameHelper mainFrameHelper) {
        return getServicePanel(false, appListener, mainFrameHelper);
    }

    @Override
    public ServicePanel getServicePanel(boolean cachedOnly, ApplicationServiceListener appListener, MainFrameHelper mainFrameHelper) {
        // The cast runs before the cache check, so a non-null appListener that is not a
        // MainMenuManager throws even when a panel is cached.
        MainMenuManager mainMenuListener = (MainMenuManager)appListener;
        // A cached panel is returned first; with cachedOnly set and nothing cached, the result is
        // null. A new panel is held only by a SoftReference, so it is rebuilt once the memory is
        // reclaimed.
        ServicePanel servicePanel = cachedPanel.get();
        if(servicePanel != null) {
            return servicePanel;
        }

        if(cachedOnly) {
            return null;
        }

        if(service instanceof DatabaseService) {
            // The panel uses the searchable state and listener that initialize() sets up, so it
            // must not be requested before initialization.
            assert started;
            assert serviceListener != null;

            DatabaseService databaseService = (DatabaseService) service;
            servicePanel = new DatabaseServicePanel(databaseService, mainMenuListener, mainFrameHelper, searchable, searchableMessage);

            // Changes to the viewed documents refresh the status, which in turn updates the
            // document count shown in the tree label.
            SimpleListener listener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    refreshStatus();
                }
            };
            ((DatabaseServicePanel)servicePanel).getDocumentTablePanel().getDocumentTable().addViewedDocumentsChangedListener(listener);
        } else if(service instanceof GeneiousServiceWithPanel) {
            JPanel panel1 = ((GeneiousServiceWithPanel)service).getPanel();
            ExtendedPrintable printable = ((GeneiousServiceWithPanel) service).getExtendedPrintable();
            // A null panel from the service falls back to the default panel; a non-null printable
            // also makes the wrapper exportable.
            if(panel1 != null) {
                servicePanel = new ServicePanel();
                servicePanel.setLayout(new BorderLayout());
                GeneiousServiceWithPanelWrapper comp = new GeneiousServiceWithPanelWrapper((GeneiousServiceWithPanel) service, panel1, printable);
                servicePanel.add(comp, BorderLayout.CENTER);
                if(printable != null) {
                    servicePanel.setExportableComponent(comp);
                }
            } else {
                servicePanel = new DefaultServicePanel(service);
            }
        } else {
            servicePanel = new DefaultServicePanel(service);
        }
        cachedPanel = new SoftReference<ServicePanel>(servicePanel);
        return servicePanel;
    }

    @Override
    public boolean isActive() {
        // Both BUSY and AVAILABLE count, but only after initialize() has set started.
        return isStarted() && (status == GeneiousService.ServiceStatus.BUSY || status == GeneiousService.ServiceStatus.AVAILABLE);
    }

    @Override
    public boolean isSearchable() {
        return searchable;
    }

    @Override
    public String getSearchableMessage() {
        return searchableMessage;
    }

    @Override
    public ServiceEvents findNode(GeneiousService service) {
        // Depth-first search by identity that returns the first match in child order, or null if
        // nothing matches.
        if(this.service == service) {
            return this;
        }
        for (ServiceEvents child : getChildren()) {
            ServiceEvents found = child.findNode(service);
            if (found != null) return found;
        }
        return null;
    }

    @Override
    public int compareTo(Object obj) {
        // Uses the same case-insensitive sort name as compareByName, so tree sorting and name
        // comparison agree.
        return compareByName((ServiceEvents) obj);
    }


}
