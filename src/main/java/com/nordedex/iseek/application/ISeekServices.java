/*
 * Acts as the root service and keeps a static registry of top-level writable database services,
 * choosing the first non-private one added as the local database. handleServiceAdded and
 * handleServiceRemoved update the registry, the local database and the pending-upgrade flag while
 * holding the writableServices monitor, then notify a copy of the listener list outside it.
 * Choosing a local database triggers initializeLocalDatabaseDependants, and adding or removing the
 * service with ID LocalDocuments starts a background agent reload. upgradeDocumentsIfNeeded runs a
 * one-off low-priority document upgrade pass, and selectViewerByName blocks until a viewer switch
 * has run in the selected database panel.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DisplayableFieldRegistry;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServicePanelManager;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.operations.OperationsInitializer;
import com.nordedex.geneious.common.privateapi.PrivateServices;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.AbstractViewersPanel;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.standard.agents.AgentManager;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.GeneiousDirectories;
import com.nordedex.utilities.UserPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JComponent;

import org.virion.jam.util.SimpleListener;

import unnamed.DebugLog;
import unnamed.DeferredListenerManager;

public class ISeekServices extends GeneiousService {

    /**
     * Set by initialize; both notifyChildService methods dereference it, so they throw
     * NullPointerException if called before initialize.
     */
    private GeneiousServiceListener serviceListener;

    public String getName() {
        return "Root";
    }

    public String getDescription() {
        return "Contains all services";
    }

    public String getHelp() {
        return "";
    }

    public Icons getIcons() {
        return null;
    }

    public String getUniqueID() {
        return "rootService";
    }

    /**
     * Null until the first non-private writable service is added while upgradeCheckPending is
     * true; the getter reads it without taking the writableServices lock.
     */
    private static WritableDatabaseService localDatabaseService = null;

    /**
     * While true, the next non-private top-level writable service added becomes the local database
     * and triggers dependant initialization; cleared at that point and set again only when the
     * local database is removed with no non-private replacement left.
     */
    private static boolean upgradeCheckPending = true;

    public static WritableDatabaseService getLocalDatabaseService() {
        return localDatabaseService;
    }

    /**
     * Its monitor also guards writableServicesListeners, upgradeCheckPending and the local
     * database choice inside the add and remove handlers.
     */
    private static final List<WritableDatabaseService> writableServices = new ArrayList<WritableDatabaseService>();


    /**
     * Returns a copy taken under the lock, so callers can iterate it while services are added or
     * removed on other threads.
     */
    public static List<WritableDatabaseService> getWritableDatabaseServices() {
        synchronized (writableServices) {
            return new ArrayList<WritableDatabaseService>(writableServices);
        }
    }

    /**
     * Guarded by the writableServices monitor rather than its own; the handlers copy it before
     * calling listeners.
     */
    private static List<PluginUtilities.WritableDatabaseServicesListener> writableServicesListeners = new ArrayList<PluginUtilities.WritableDatabaseServicesListener>();

    public static void addWritableDatabaseServicesListener(PluginUtilities.WritableDatabaseServicesListener listener) {
        synchronized (writableServices) {
            writableServicesListeners.add(listener);
        }
    }

    public static void removeWritableDatabaseServicesListener(PluginUtilities.WritableDatabaseServicesListener listener) {
        synchronized (writableServices) {
            writableServicesListeners.remove(listener);
        }
    }

    /**
     * Forwards to the listener from initialize; unlike handleServiceAdded it does not touch the
     * static registry.
     */
    public void notifyChildServiceAdded(GeneiousService newChild) {
        serviceListener.childServiceAdded(newChild);
    }

    public static void handleServiceAdded(GeneiousService newChild) {
        // Only writable services whose parent is not itself writable are registered, so nested
        // writable sub-services are ignored here.
        if (newChild instanceof WritableDatabaseService && !(newChild.getParentService() instanceof WritableDatabaseService)) {
            WritableDatabaseService service = (WritableDatabaseService)newChild;
            boolean performUpgradeCheck = false;
            List<PluginUtilities.WritableDatabaseServicesListener> listeners;
            synchronized (writableServices) {
                writableServices.add(service);
                // Private services are registered and announced but never become the local
                // database; e.g. with a private service added first and a normal one second, the
                // second one becomes local.
                if(upgradeCheckPending && !PrivateServices.isPrivateService(newChild)) {
                       performUpgradeCheck = true;
                       upgradeCheckPending = false;
                       localDatabaseService = service;
                }
               // Listeners are copied under the lock and called after releasing it, so a listener
               // that adds or removes listeners cannot change the list being iterated.
               listeners = new ArrayList<PluginUtilities.WritableDatabaseServicesListener>(writableServicesListeners);
            }
            for (PluginUtilities.WritableDatabaseServicesListener listener : listeners) {
                listener.serviceAdded(service);
            }
            // The local database's dependants are initialized only after listeners have heard about the new service.
            if(performUpgradeCheck) {
                initializeLocalDatabaseDependants();
            }
            // Agents reload in the background for the LocalDocuments service only;
            // reloadAgentsAsync waits for service initialization first.
            if(newChild.getUniqueID().equals("LocalDocuments")) {
                reloadAgentsAsync();
            }
        }
    }

    /**
     * Returns at once for a null database. An upgrade is considered only when this is not a clean
     * install, the preferences came from an existing file and the data directory's creating
     * version is unknown; otherwise the current version string is just recorded and flushed.
     */
    public static void upgradeDocumentsIfNeeded(final WritableDatabaseService localDatabase) {
        if(localDatabase == null) {
            return;
        }
        final Preferences preferences = UserPreferences.getPreferences();
        String prefKey = "documentVersionUpgradeDoneFor";
        // Defaults to the empty string when the key was never written.
        final String lastVersionUpgradeWasDoneFor = preferences.get(prefKey, "");
        final boolean cleanInstall = PrivateServices.isCleanInstall();
        final boolean successfullyFoundAndLoadedFromExistingUserRootPreferencesFile = FilePreferencesFactory.isSuccessfullyFoundAndLoadedFromExistingUserRootPreferencesFile();
        String geneiousVersionThatCreatedThisDataDirectoryIfKnown = GeneiousDirectories.getCreatingVersion();
        if (!cleanInstall && successfullyFoundAndLoadedFromExistingUserRootPreferencesFile && geneiousVersionThatCreatedThisDataDirectoryIfKnown == null) {
            // A stored value equal to the current document version string means this data folder
            // was already handled, so nothing is done.
            if (lastVersionUpgradeWasDoneFor.equals(AnnotatedDocumentImplementation.getVersionString())) {
                return;
            }
            DebugLog.log("doing document upgrade now");
            // Outside developer mode reaching this point throws IllegalStateException, so the
            // background upgrade below only starts in developer mode.
            if (!ProductInfo.isDeveloperMode()) {
                throw new IllegalStateException("This should only happen if you are upgrading from a Geneious " +
                        "data folder that was last used in version 4.5 (from early 2009) or earlier. i.e. " +
                        "never for developers unless you are testing really old stuff. doneVersion="+lastVersionUpgradeWasDoneFor+". This can also happen " +
                        "if you start up a version of Geneious prior to 6.0 on an empty database and " +
                        "shut it down immediately after startup before it has finished this document upgrade check code.");
            }
            Runnable upgradeDocuments = new Runnable() {
                public void run() {
                    // Polls once a second until the startup listener has fired, so the upgrade
                    // waits for startup; only this upgrade thread is blocked.
                    final AtomicBoolean listenerFired = new AtomicBoolean(false);
                    DeferredListenerManager.addStartupListener(new SimpleListener() {
                        public void objectChanged() {
                            listenerFired.set(true);
                        }
                    });
                    while(!listenerFired.get()) {
                        ThreadUtilities.sleep(1000);
                    }
                    String progressMessage = "Your documents are being upgraded to "+ProductInfo.getCurrentVersion()+".<br>" +
                            "<b>You may continue to use "+ProductInfo.getApplicationName()+" while this is happening</b>.";
                    ProgressFrame frame = new ProgressFrame("Upgrading documents", progressMessage);
                    frame.setCancelButtonLabel("Hide");
                    Map<String,Object> options = new HashMap<String,Object>();
                    options.put("includeSubfolders", true);
                    // An empty extended query with includeSubfolders set is passed to retrieve,
                    // which feeds results to the upgrade listener along with the total count for
                    // progress.
                    BasicSearchQuery query = Query.Factory.createExtendedQuery("", options);
                    int totalDocuments = localDatabase.getDocumentCount(true);
                    DebugLog.log("Upgrading "+totalDocuments+" documents");
                    // The version is recorded before retrieving, so if retrieval fails or the
                    // application exits part way, the next call with the same version returns
                    // early instead of retrying.
                    preferences.put("documentVersionUpgradeDoneFor", AnnotatedDocumentImplementation.getVersionString());
                    DocumentUpgradeListener upgradeListener = new DocumentUpgradeListener(this, totalDocuments, progressMessage, frame);
                    try {
                        localDatabase.retrieve(query, upgradeListener);
                    } catch (DatabaseServiceException e) {
                        e.printStackTrace();
                    }
                    frame.setComplete();
                    DebugLog.log("Finished upgrade");
                }
            };
            // Runs on its own minimum-priority thread, so this method returns immediately after
            // starting it.
            Thread upgradeThread = new Thread(upgradeDocuments, "Upgrade documents");
            upgradeThread.setPriority(Thread.MIN_PRIORITY);
            upgradeThread.start();
        }
        else {
            DebugLog.trace("Clean install=" + cleanInstall +
                    " successfullyFoundAndLoadedFromExistingUserRootPreferencesFile=" + successfullyFoundAndLoadedFromExistingUserRootPreferencesFile +
                    " geneiousVersionThatCreatedThisDataDirectoryIfKnown=" + geneiousVersionThatCreatedThisDataDirectoryIfKnown);
            // Recording and flushing the current version here means a later upgrade check compares
            // against it.
            preferences.put("documentVersionUpgradeDoneFor", AnnotatedDocumentImplementation.getVersionString());
            try {
                preferences.flush();
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike handleServiceAdded this accepts any writable service, nested or not, but does nothing
     * at all unless remove finds it in the registry.
     */
    public static void handleServiceRemoved(GeneiousService child) {
        if(child instanceof WritableDatabaseService) {
            WritableDatabaseService service = (WritableDatabaseService)child;
            boolean removedService = false;
            WritableDatabaseService localDatabaseToSetTo = null;
            // Stays empty when the service was not registered, so no listener hears about an
            // unknown removal.
            List<PluginUtilities.WritableDatabaseServicesListener> listeners = Collections.emptyList();
            synchronized (writableServices) {
                if(writableServices.remove(service)) {
                    // When the local database goes, the first remaining non-private service in
                    // insertion order replaces it; if none remains, upgradeCheckPending is reset
                    // so the next suitable service added becomes local.
                    if (localDatabaseService == service) {
                        for (int i = 0; i < writableServices.size(); i++) {
                            if (!PrivateServices.isPrivateService(writableServices.get(i))) {
                                localDatabaseToSetTo = writableServices.get(i);
                                break;
                            }
                        }
                        if(localDatabaseToSetTo == null) {
                            upgradeCheckPending = true;
                        }
                    }
                    removedService = true;
                    listeners = new ArrayList<PluginUtilities.WritableDatabaseServicesListener>(writableServicesListeners);
                }
            }
            if (localDatabaseToSetTo != null) {
                // The replacement is set and its dependants initialized outside the lock and
                // before listeners hear of the removal, the reverse of the order used when adding.
                setLocalDatabaseService(localDatabaseToSetTo);
            }
            for (PluginUtilities.WritableDatabaseServicesListener listener : listeners) {
                listener.serviceRemoved(service);
            }
            // Agents reload only if the LocalDocuments service was actually in the registry.
            if(removedService && child.getUniqueID().equals("LocalDocuments")) {
                reloadAgentsAsync();
            }
        }
    }

    /**
     * Assigns the new local database, then reruns dependant initialization for it on the caller's
     * thread.
     */
    private static void setLocalDatabaseService(WritableDatabaseService newLocalDatabase) {
        localDatabaseService = newLocalDatabase;
        initializeLocalDatabaseDependants();
    }

    /**
     * Call every time the local database is set or reset (eg. loaded or deleted).
     */
    public static void initializeLocalDatabaseDependants() {
        DebugLog.trace("initializeLocalDatabaseDependants.1");
        NoteTypeStorage.getNoteTypeStorage().reloadNoteTypes();
        DebugLog.trace("initializeLocalDatabaseDependants.2");
        DocumentNoteUtilities.getAllNoteTypes();
        DebugLog.trace("initializeLocalDatabaseDependants.3");
        DisplayableFieldRegistry.initialize();
        DeletedItemsManager.startInitialization();
        OperationsInitializer.initialize();
    }

    /**
     * True while a reload thread is waiting for service initialization; keeps two threads from
     * waiting at once.
     */
    private static final AtomicBoolean agentReloadRunning = new AtomicBoolean(false);

    /*
    * Occurs asynchronously after the local database is set and all needed dependants are initialized and set up. Thus
    * this happens after initializeLocalDatabaseDependants() is called.
    */
    
    public static void reloadAgentsAsync() {
        new Thread("Start/reload agents") {
            public void run() {
                // getAndSet makes the check and claim one atomic step: if another thread already
                // holds the flag, this one exits without reloading and relies on the waiting one.
                if(agentReloadRunning.getAndSet(true)) {
                    //someone already kicked off an agent reload. don't want to do 2 at once
                    return;
                }
                ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
                // The flag is cleared before resetting, so a request arriving during
                // AgentManager.reset starts another reload that waits and resets again.
                agentReloadRunning.set(false);
                DebugLog.trace("performing agent reload now");
                AgentManager.reset();
            }
        }.start();

    }

    public void notifyChildServiceRemoved(GeneiousService child) {
        serviceListener.childServiceRemoved(child);
    }

    /**
     * Stores the listener that notifyChildServiceAdded and notifyChildServiceRemoved forward to.
     */
    public void initialize(GeneiousServiceListener listener) {
        this.serviceListener = listener;
    }

    /**
     * Returns null unless the selected service panel is a DatabaseServicePanel. Otherwise it asks
     * the document table to expand its viewer and load all documents before running the switch,
     * polls every 100 ms until the switch has run, and returns whatever setSelectedViewer
     * produced.
     */
    public static JComponent selectViewerByName(final String viewerName) {
        ServicePanel selectedTab = ServicePanelManager.getInstance().getSelectedServicePanel();
        final AtomicReference<JComponent> newViewerComponent = new AtomicReference<JComponent>();
        if(selectedTab instanceof DatabaseServicePanel) {
            DocumentTablePanel documentTablePanel = ((DatabaseServicePanel)selectedTab).getDocumentTablePanel();
            final SplittableViewersPanel viewersPanel = documentTablePanel.getViewersPanel();
            // The atomics carry the result from whichever thread runs the callback back to this
            // waiting caller.
            final AtomicBoolean switched = new AtomicBoolean(false);
            documentTablePanel.invokeAfterExpandingViewerAndLoadingAllDocuments(new Runnable() {
                public void run() {
                    newViewerComponent.set(((AbstractViewersPanel)viewersPanel).setSelectedViewer(viewerName));
                    switched.set(true);
                }
            });
            while(!switched.get()) {
                ThreadUtilities.sleep(100);
            }
        }
        return newViewerComponent.get();
    }
}
