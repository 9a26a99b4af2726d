/*
 * Shows one database service, plus any extra writable services, as a document table under a status
 * bar and a search panel, and handles browsing, searching, downloading full documents for
 * summaries, similarity sorting and agent creation. The constructor registers listeners on the
 * services and builds a SearchController. When the panel is selected, servicePanelSelected runs a
 * browse query if nothing has been shown yet and installs the download and search actions in the
 * menu; servicePanelUnselected removes them again. searchDatabase caches browse results in
 * latestBrowseResults and, for browsable services, keeps non-browse results in latestSearchResults
 * so that toggling the search panel can swap between them. Download state lives in
 * currentDownloads and summariesBeingDownloaded, guarded by downloadFullDocumentLock, and
 * checkDownloadAndCancel recomputes which download actions are enabled after every change.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.components.StatusBar;
import com.nordedex.core.documents.DocumentDownload;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.DocumentList2;
import com.nordedex.core.documents.DocumentListListener;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.documents.SearchResults;
import com.nordedex.core.documents.SimilaritySearch;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.SearchableServicePanel;
import com.nordedex.core.services.ServiceChangeListener;
import com.nordedex.core.services.ServiceEvents;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServicePanelManager;
import com.nordedex.core.services.SourceLookup;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.PartiallyWritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.ProgressTask;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import com.nordedex.iseek.standard.agents.AgentPlugin;
import com.nordedex.iseek.standard.agents.CreateAgentDialog;
import com.nordedex.utilities.EdtUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;

import org.virion.jam.panels.StatusListener;
import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import unnamed.DebugLog;

/**
 * Represents a database, both for the current class, and for agents
 */
public class DatabaseServicePanel extends ServicePanel implements SearchableServicePanel, SearchServicePanel {

    /**
     * Stays null while the constructor runs until setServiceModel assigns it near the end; until
     * then getStatusProvider falls back to the superclass provider.
     */
    protected SearchController serviceModel;

    /**
     * The component listener added in the constructor ties this panel's visibility to
     * isShowingBrowse: hidden means the table is in browse mode.
     */
    final SearchPanel searchPanel;
    protected final DocumentTablePanel documentTablePanel;
    protected final JPanel fixedPanel;

    DatabaseService databaseService;
    /**
     * Extra services get the same contents listener and deleted-service hooks as the main service;
     * when this list is non-empty, no folder view document is fetched and agent search is off.
     */
    private List<WritableDatabaseService> extraServices;
    /**
     * Created lazily by sortBySimilarityToSelectedDocument and reused; cancelled and cleared
     * whenever the basic search model changes.
     */
    SimilaritySearch blast;
    /**
     * Holds the last non-browse results of a browsable service so that reopening the search panel
     * can show them again; reset to an empty list on unselect unless the search panel is open.
     */
    DocumentList latestSearchResults = new DocumentList2();
    /**
     * Cache reused by searchDatabase for browse queries; null forces the next browse to query the
     * service, and it is set to null when browsable contents change or when an interrupted browse
     * is found on selection.
     */
    SearchResults latestBrowseResults = null;
    /**
     * True while the search panel is hidden; it starts as the service's browsability and is then
     * driven by the search panel's shown and hidden events.
     */
    boolean isShowingBrowse;
    /**
     * False means the next servicePanelSelected runs a browse query; it is set only after
     * searchDatabase has put results in the table.
     */
    boolean hasDisplayedDocuments = false;

    /**
     * Column code that SimilaritySearch fills with E-values and that becomes the table's default
     * sort field after a successful similarity sort.
     */
    public static final DocumentField similarityField = DocumentField.createCustomField(
            "E-Value", "Sort by similarity E-Value", "sortBySimilarityValue", EValue.class);
    private MainMenuManager menuHelper;
    /**
     * Added to the table in servicePanelSelected and removed in servicePanelUnselected, so this
     * panel's download actions are put back in the menu whenever its table regains focus.
     */
    private FocusAdapter focusGainedListener = new FocusAdapter() {
        // re-enable the download actions whenever the table gains focus
        @Override
        public void focusGained(FocusEvent e) {
            menuHelper.getStandardActions().setDownloadActions(downloadAction, cancelDownloadAction);
        }
    };
    private StatusBar statusBar;


    /**
     * Both listeners are kept in fields, so the panel holds a reference to what it registers
     * through the addWeak... methods.
     */
    private GeneiousServiceListener serviceListener;
    private DatabaseServiceListener databaseServiceListener;

    /**
     * Convenience form with no extra services; panelMessage becomes the status text that is shown
     * when searchable is false.
     */
    public DatabaseServicePanel(DatabaseService service,
                                final MainMenuManager menuHelper,
                                final MainFrameHelper mainFrameHelper,
                                boolean searchable, String panelMessage) {
        this(service, Collections.<WritableDatabaseService>emptyList(), menuHelper, mainFrameHelper, searchable, panelMessage);
    }

    /**
     * The search panel and status bar must exist before the service listeners are registered,
     * because those listeners use them; setServiceModel runs last because it needs the table panel
     * and the search panel.
     */
    public DatabaseServicePanel(DatabaseService databaseService, List<WritableDatabaseService> extraServices, final MainMenuManager menuHelper, final MainFrameHelper mainFrameHelper, boolean searchable, String searchableStatus) {

        this.menuHelper = menuHelper;

        this.databaseService = databaseService;

        this.extraServices = extraServices;

        this.isShowingBrowse = databaseService.isBrowsable();

        // Both branches build the same panel; a browsable service starts with it hidden so the
        // table opens on browse results.
        if(databaseService.isBrowsable()) {
            searchPanel = new SearchPanel(this, menuHelper);
            searchPanel.setVisible(false);
        } else {
            searchPanel = new SearchPanel(this, menuHelper);
        }
        searchPanel.addComponentListener(new ComponentListener() {

            public void componentResized(ComponentEvent e) {

            }

            public void componentMoved(ComponentEvent e) {

            }

            public void componentShown(ComponentEvent e) {
                isShowingBrowse = false;
            }

            public void componentHidden(ComponentEvent e) {
                isShowingBrowse = true;
            }
        });

        setLayout(new BorderLayout(0, 0));

        statusBar = new StatusBar();
        // A one-pixel gray line at the bottom, with a left edge added only on Mac.
        statusBar.setBorder(new MatteBorder(0, SystemUtilities.isMac() ? 1 : 0, 1, 0, Color.GRAY));
        statusBar.setStatusProvider(new StatusProvider.Helper());

        // The padlock shows for any service that is not writable, and for a writable service that
        // reports itself read-only.
        statusBar.setPadlockVisible(!(databaseService instanceof WritableDatabaseService) || ((WritableDatabaseService) databaseService).isReadOnly());

        // Add it to the window
        add(statusBar, BorderLayout.NORTH);

        // Only the status and message callbacks act: a BUSY status turns on the status bar's busy
        // indicator, and any other status turns it off.
        serviceListener = new GeneiousServiceListener() {

            public void statusChanged(GeneiousService.ServiceStatus status) {
                statusBar.setBusy(status == GeneiousService.ServiceStatus.BUSY);
            }

            public void nameChanged() {
            }

            public void serviceTreeLabelChanged() {
            }

            public void iconsChanged() {
            }

            public void childServiceAdded(GeneiousService s) {
            }

            public void setMessage(String extraMessage) {
                statusBar.setExtraMessage(extraMessage);
            }

            public void childServiceRemoved(GeneiousService s) {
            }
        };
        this.databaseService.addWeakGeneiousServiceListener(serviceListener);

        databaseServiceListener = new DatabaseServiceListener() {
            // Registered on the main service and on every extra service, so a change in any of
            // them drops the browse cache; the table is only cleared and re-browsed if it is
            // currently in browse mode.
            public void browsableContentsChanged() {
                latestBrowseResults = null;
                if (isShowingBrowse) {
                    hasDisplayedDocuments = false;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // The table is emptied first so stale rows do not stay visible;
                            // re-browsing happens only if this panel's service is still the one
                            // selected in the main frame.
                            internalSetDocumentList(new DocumentList2(), true);
                            // check if selected service is still us
                            if (mainFrameHelper.getSelectedService() != null &&
                                    mainFrameHelper.getSelectedService().getService()==databaseService) {
                                searchDatabase(SearchQuery.queryFactory.createBrowseQuery());
                            }
                        }
                    });
                }
            }

            // The switch to the basic search runs now if already on the event thread, otherwise
            // later on it.
            public void fieldsChanged() {
                // fall back to the basic search if the advanced search is no longer available
                if (!isAdvancedSearchable()) {
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            searchPanel.setState("basic", false);
                        }
                    });
                }
            }
        };
        databaseService.addWeakDatabaseServiceListener(databaseServiceListener);
        for (DatabaseService extraService : extraServices) {
            extraService.addWeakDatabaseServiceListener(databaseServiceListener);
        }

        serviceModel = null;

        // Editable services enable columns by default, but for a writable service the read-only
        // flag decides: a writable, read-only service gets false here.
        boolean columnsEnabled = databaseService instanceof com.nordedex.geneious.common.privateapi.EditableDatabaseService;

        if (databaseService instanceof WritableDatabaseService) {
            columnsEnabled = !((WritableDatabaseService)databaseService).isReadOnly();
        }
        // Passed to the table panel only when the service supports partial writing, otherwise
        // null.
        PartiallyWritableDatabaseService partiallyWritableDatabaseService = this.databaseService instanceof PartiallyWritableDatabaseService ? (PartiallyWritableDatabaseService)this.databaseService : null;

        documentTablePanel = new DocumentTablePanel(menuHelper, columnsEnabled, mainFrameHelper, this.databaseService.getUniqueID(), partiallyWritableDatabaseService);

        // Documents can be imported into the table only when the service is writable and not
        // read-only.
        if(this.databaseService instanceof WritableDatabaseService && columnsEnabled) {
            documentTablePanel.getDocumentTable().setDocumentImporter((WritableDatabaseService)this.databaseService);
        }

        // Registered here once; the guard inside stops servicePanelSelected from adding them a
        // second time.
        addDatabaseDeletedListeners();

        // Both count changes and selection changes refresh the status bar's selected, filtered and
        // total counts.
        documentTablePanel.addCountChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateDocumentCount();
            }
        });
        documentTablePanel.getDocumentTable().selectionListeners.add(new SimpleListener() {
            public void objectChanged() {
                updateDocumentCount();
            }
        });

        documentTablePanel.setComponentToHideWhenViewExpanded(statusBar);
        setOpaque(false);


        // Create a container for the table and search panels which always remains fixed
        fixedPanel = new JPanel(new BorderLayout(0, 0));
        fixedPanel.setBorder(null);
        fixedPanel.setOpaque(false);
        fixedPanel.add(documentTablePanel, BorderLayout.CENTER);
        fixedPanel.add(searchPanel, BorderLayout.NORTH);
        add(fixedPanel, BorderLayout.CENTER);


        // serviceModel is still null at this point, so the identity check in setServiceModel
        // passes and the full wiring runs.
        setServiceModel(new SearchController(this.databaseService, extraServices));
        if (!searchable) {
            setSearchableStatus(searchable, searchableStatus);
        }
    }

    /**
     * A non-empty map means the listeners are already registered, which makes this method
     * idempotent; servicePanelUnselected clears the map so the next selection registers them
     * again.
     */
    private void addDatabaseDeletedListeners() {
        if(!allDatabaseDeletedListeners.isEmpty()) {
            return;
        }
        if(databaseService instanceof WritableDatabaseService) {
            // The importer is set again here for any writable service.
            documentTablePanel.getDocumentTable().setDocumentImporter((WritableDatabaseService)databaseService);

            addDatabaseDeletedListener(databaseService);
        }
        for(DatabaseService extraService : extraServices) {
            addDatabaseDeletedListener(extraService);
        }
    }

    /**
     * Each listener is removed from the ServiceEvents it was added to, using the map entry, and
     * the map is then emptied so a later add starts from scratch.
     */
    private void removeDatabaseDeletedListeners() {
        for(Map.Entry<ServiceChangeListener, ServiceEvents> entry : allDatabaseDeletedListeners.entrySet()) {
            entry.getValue().removeListener(entry.getKey());
        }
        allDatabaseDeletedListeners.clear();
    }

    /**
     * Maps each registered listener to the parent ServiceEvents it listens on; the field
     * initializer runs before the constructor body, so the map already exists when the constructor
     * calls addDatabaseDeletedListeners.
     */
    private Map<ServiceChangeListener, ServiceEvents> allDatabaseDeletedListeners = new LinkedHashMap<ServiceChangeListener, ServiceEvents>();

    /**
     * Nothing is registered if the service has no ServiceEvents or that ServiceEvents has no
     * parent. The listener sits on the parent and treats a change whose new service is this
     * service's own events as a deletion: it detaches itself through listenerRef, which is filled
     * in after construction, and tells the table panel that it is being unselected.
     */
    private void addDatabaseDeletedListener(DatabaseService database) {
        final ServiceEvents serviceEvents = ServicePanelManager.getServiceById(database.getUniqueID());
        if (serviceEvents != null) {
            final ServiceEvents parentEvents = serviceEvents.getParent();
            if (parentEvents != null) {
                final AtomicReference<ServiceChangeListener> listenerRef = new AtomicReference<ServiceChangeListener>();
                ServiceChangeListener.ServiceChangeAdapter listener = new ServiceChangeListener.ServiceChangeAdapter() {
                    @Override
                    public void onServiceChanged(ServiceEvents oldService, ServiceEvents newService) {
                        if(newService == serviceEvents) {  // this service has been deleted
                            parentEvents.removeListener(listenerRef.get());
                            documentTablePanel.servicePanelUnselecting();
                        }
                    }
                };
                allDatabaseDeletedListeners.put(listener, parentEvents);
                listenerRef.set(listener);
                parentEvents.addListener(listener);
            }
        }
    }

    /**
     * Argument order is selected rows, rows after filtering, then all rows.
     */
    private void updateDocumentCount() {
        statusBar.setDocumentCounts(documentTablePanel.getDocumentTable().getSelectedRowCount(), documentTablePanel.getFilteredDocumentCount(), documentTablePanel.getTotalDocumentCount());
    }

    // Cancel download button pressed
    final Action cancelDownloadAction = new AbstractAction() {
        // The in-flight downloads are copied under the lock and cancelled from the copy, because
        // completion listeners remove entries from currentDownloads and iterating the live list
        // while it changes could throw ConcurrentModificationException.
        public void actionPerformed(ActionEvent e) {
            List<DocumentDownload> downloadsToCancel;
            synchronized (downloadFullDocumentLock) {
                downloadsToCancel = new ArrayList<DocumentDownload>(currentDownloads);
            }
            for (DocumentDownload download : downloadsToCancel) {
                download.cancel();
            }
            // currentDownloads is a Vector, so this clear is synchronized on the list itself
            // rather than on downloadFullDocumentLock.
            currentDownloads.clear();
            synchronized (downloadFullDocumentLock) {
                // Pushing the now empty list to the table stops rows from showing as downloading;
                // the action states are then recomputed.
                summariesBeingDownloaded.clear();
                documentTablePanel.getDocumentTable().setDocumentsBeingDownloaded(summariesBeingDownloaded);
            }
            checkDownloadAndCancel(false, false);
        }
    };

    // Download full document button pressed
    private final Action downloadAction = new AbstractAction() {
        // Action states are refreshed only when a download actually started; on false nothing
        // changed.
        public void actionPerformed(ActionEvent e) {
            if (downloadFromDatabase(documentTablePanel.getSelectedDocuments())) {
                checkDownloadAndCancel(false, false);
            }
        }
    };

    private final Action downloadAllAction = new AbstractAction() {
        // Same as downloadAction, but it offers every document in the table instead of only the
        // selection.
        public void actionPerformed(ActionEvent e) {
            if (downloadFromDatabase(documentTablePanel.getDocumentsCopy()))
                checkDownloadAndCancel(false, false);
        }
    };


    /**
     * Order matters: the deleted-service hooks and the interrupted cache check come first so that
     * the browse below queries the service again, and EDT-only work such as searching and menu
     * changes follows the thread assertion.
     */
    @Override
    public void servicePanelSelected() {
        addDatabaseDeletedListeners();

        // make sure not to use a cached browse result if previous search was interrupted
        if (latestBrowseResults != null && latestBrowseResults.getStatus() == SearchResults.Status.INTERRUPTED) {
            latestBrowseResults = null;
            hasDisplayedDocuments = false;
            DebugLog.log("clearing cached browse results since previous search was interrupted");
        }

        checkDownloadAndCancel(false, false);
        menuHelper.getStandardActions().setDownloadActions(downloadAction, cancelDownloadAction);
        documentTablePanel.getDocumentTable().addFocusListener(focusGainedListener);

        EdtUtilities.assertEventDispatchThread();

        // Runs only on the first selection or after contents changed while browsing; otherwise the
        // table keeps what it already shows.
        if (!hasDisplayedDocuments) {
            searchDatabase(SearchQuery.queryFactory.createBrowseQuery());
        }


        if (databaseService.isBrowsable()) {
            // Toggles the search panel: showing is the new visibility. Hiding it browses again,
            // usually from the cache, and showing it restores the last search results. Before the
            // panel opens, searchWasVisible is reset and static listeners are told; the second
            // argument passes the current visibility to the menu.
            menuHelper.getStandardActions().setSearchAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    final boolean showing = !searchPanel.isVisible();

                    if (databaseService.isBrowsable()) {
                        if (!showing) {
                            searchDatabase(SearchQuery.queryFactory.createBrowseQuery());
                        } else {
                            documentTablePanel.setDocumentList(latestSearchResults, false);
                        }
                    }

                    if (showing) {
                        searchWasVisible = false;
                        staticSearchOpeningListeners.fire();
                        ThreadUtilities.invokeNowOrWait(new Runnable() {
                            public void run() {
                                searchPanel.setVisible(showing);
                            }
                        });
                    } else {
                        searchPanel.setVisible(showing);
                    }

                }
            }, searchPanel.isVisible());

        } else {
            // Non-browsable services always show the search panel, so no toggle action is
            // installed.
            menuHelper.getStandardActions().setSearchAction(null, true);
        }
        // The search panel is pointed at this panel and its model again on every selection.
        searchPanel.setDatabasePanel(this);
        searchPanel.setModel(databaseService, serviceModel);
        if (searchPanel.isVisible()) {
            searchPanel.focusSearchField();
        }

        // After the table panel is told it is selected, operations may adjust their state for the
        // current selection and the viewer's save action.
        documentTablePanel.servicePanelSelected();
        // Performs additional selection updating as specified by the operations
        OperationRegistry.updateSelection(documentTablePanel.getSelectedDocuments(), documentTablePanel.getViewersPanel().getSaveAction());

        documentTablePanel.panelSelected();
    }

    /**
     * With useShadowWhenDeselect false the panel is shown or hidden normally and the table
     * switches between browse results and saved search results; with true it changes visibility
     * without moving focus and leaves the table contents alone.
     */
    private void setSearchPanelVisible(boolean isVisible, boolean useShadowWhenDeselect) {
        if(!useShadowWhenDeselect) {
            searchPanel.setVisible(isVisible);
        }
        else {
            searchPanel.setVisibleNoFocusChange(isVisible);
        }
        if (databaseService.isBrowsable() && !useShadowWhenDeselect) {
            if (!searchPanel.isVisible()) {
                searchDatabase(SearchQuery.queryFactory.createBrowseQuery());
            } else {
                documentTablePanel.setDocumentList(latestSearchResults, false);
            }
        }
    }

    /**
     * Shared by all instances and fired just before any browsable panel opens its search panel
     * from the menu toggle.
     */
    public static final SimpleListenerManager staticSearchOpeningListeners = new SimpleListenerManager();

    /**
     * Undoes what servicePanelSelected installed: the deleted-service hooks, the menu's download
     * and search actions, and the table's focus listener.
     */
    @Override
    public void servicePanelUnselected() {
        removeDatabaseDeletedListeners();

        // if not entering search mode, clear the results
        if (!searchPanel.isVisible()) {
            // Keeping the results while the search panel is open lets reselecting the panel show
            // them again.
            latestSearchResults = new DocumentList2();
        }
        menuHelper.getStandardActions().setDownloadActions((Action)null, (Action)null);
        documentTablePanel.getDocumentTable().removeFocusListener(focusGainedListener);
        menuHelper.getStandardActions().setSearchAction(null, false);

        // clear status if no one has overridden this status bar
        if(!(getStatusProvider() instanceof StatusProvider.Helper) || !((StatusProvider.Helper)getStatusProvider()).hasOverrideProvider()) {
            // The status bar and table status are cleared only when no override provider is active
            // and the provider does not report status 1.
            if(getStatusProvider().getStatus() != 1) {
                statusBar.clearStatus();
                documentTablePanel.clearStatus();
            }
        }
    }

    /**
     * Once a controller is set, the status bar and table panel follow its provider.
     */
    public StatusProvider getStatusProvider() {
        if(serviceModel != null) {
            return serviceModel.getStatusProvider();
        }
        return super.getStatusProvider();
    }

    /**
     * Built once on the first setServiceModel call, so changing models later does not add a second
     * selection listener; it passes skipDownloadAll so a selection change does not scan every
     * document in the table.
     */
    SimpleListener summaryDocumentListener = null;

    /**
     * Calling with the current model does nothing. Each new model gets a basic-model listener that
     * cancels a running similarity search when the search model changes, and then the search
     * panel, status bar and table panel are pointed at it.
     */
    public void setServiceModel(SearchController serviceModel) {
        // If no change, do nothing
        if (this.serviceModel == serviceModel) return;

        documentTablePanel.setDownloadAndCancelActions(downloadAction, cancelDownloadAction);
        if (summaryDocumentListener == null) {
            summaryDocumentListener = new SimpleListener() {
                public void objectChanged() {
                    checkDownloadAndCancel(false, true);
                }
            };
            documentTablePanel.getDocumentTable().selectionListeners.add(summaryDocumentListener);
        }

        this.serviceModel = serviceModel;

        serviceModel.getBasicModel().addListener(new SearchModelListener() {
            public void modelReset() {
            }

            public void modelChanged() {
                if (blast != null) {
                    blast.cancel();
                    blast = null;
                }
            }
        });

        searchPanel.setModel(databaseService, serviceModel);

        statusBar.setStatusProvider(getStatusProvider());
        documentTablePanel.setStatusProvider(getStatusProvider());

        validate();
        repaint();
    }

    /**
     * notDownloading is true if any selected document is not in summariesBeingDownloaded, and also
     * for an empty selection; for example, with selection {A, B} while only A is downloading, B
     * makes it true. The download item also needs SourceLookup to find a service for the
     * selection, and forceDownloadItem disables it regardless. Cancel is enabled while any summary
     * is downloading.
     */
    final void checkDownloadAndCancel(boolean forceDownloadItem, boolean skipDownloadAll) {
        // Check if the selected items are downloadable
        List<AnnotatedPluginDocument> selectedDocuments = getSelectedDocuments();
        boolean notDownloading = true;
        synchronized (downloadFullDocumentLock) {
            for (AnnotatedPluginDocument doc : selectedDocuments) {
                if (!summariesBeingDownloaded.contains(doc)) {
                    notDownloading = true;
                    break;
                }
                notDownloading = false;
            }
        }

        boolean downloadEnabled = notDownloading && SourceLookup.lookup(selectedDocuments).getService() != null;

        if (forceDownloadItem) {
            downloadEnabled = false;
        }

        // Download-all is enabled for an empty or null table, disabled when the documents have no
        // common source service, and otherwise enabled unless every summary document is already
        // downloading: with three summaries of which two are downloading, it stays enabled.
        if (!skipDownloadAll) {
            List<AnnotatedPluginDocument> allDocuments = documentTablePanel.getDocumentsCopy();
            if (allDocuments != null && !allDocuments.isEmpty()) {
                SourceLookup.Result result = SourceLookup.lookup(allDocuments);
                if (result.getService() != null) {
                    boolean hasAllSummaries = true;
                    synchronized (downloadFullDocumentLock) {
                        for (AnnotatedPluginDocument annotatedPluginDocument : allDocuments) {
                            if(SummaryDocument.class.isAssignableFrom(annotatedPluginDocument.getDocumentClass())) {
                                if(!summariesBeingDownloaded.contains(annotatedPluginDocument)) {
                                    hasAllSummaries = false;
                                    break;
                                }
                            }
                        }
                    }
                    downloadAllAction.setEnabled(!hasAllSummaries);
                } else {
                    downloadAllAction.setEnabled(false);
                }
            } else {
                downloadAllAction.setEnabled(true);
            }
        }


        downloadAction.setEnabled(downloadEnabled);
        boolean enableCancel;
        synchronized (downloadFullDocumentLock) {
            enableCancel = summariesBeingDownloaded.size() > 0;
        }
        cancelDownloadAction.setEnabled(enableCancel);
    }

    /**
     * Guards summariesBeingDownloaded and its hand-off to the table; checkDownloadAndCancel and
     * the download callbacks read and replace it under this lock.
     */
    final Object downloadFullDocumentLock = new Object();
    final List<DocumentDownload> currentDownloads = new Vector<DocumentDownload>();
    /**
     * Shared with the table through setDocumentsBeingDownloaded and changed in place, never
     * replaced.
     */
    List<AnnotatedPluginDocument> summariesBeingDownloaded = new ArrayList<AnnotatedPluginDocument>();

    /**
     * @param idsToDownload documents to download
     * @return false if the download cannot be started
     */
    public boolean downloadFromDatabase(List<AnnotatedPluginDocument> idsToDownload) {
        // Only summaries not already being downloaded are requested; if none remain the call
        // returns false. A read-only writable service or an unavailable source service shows a
        // message and returns false, and summaries without a single source service throw. When the
        // download starts, the summaries are marked as downloading and each document it delivers
        // is processed in order on one background thread.
        List<AnnotatedPluginDocument> allSummaries = SourceLookup.getSummaries(idsToDownload);

        synchronized(downloadFullDocumentLock) {
            allSummaries.removeAll(summariesBeingDownloaded);
        }

        if(allSummaries.size()==0) {
            return false;
        }

        // A copy is passed to the lookup so it works on its own list.
        final SourceLookup.Result result = SourceLookup.lookup(new ArrayList<AnnotatedPluginDocument>(allSummaries));

        if (this.databaseService instanceof WritableDatabaseService && ((WritableDatabaseService) databaseService).isReadOnly()) {
            Dialogs.showMessageDialog("Could not download full document - The folder is read only.");
            return false;
        } else if (result.getNotFoundReason() == SourceLookup.SourceNotFoundReason.SourceServiceNotAvailable) {
            Dialogs.showMessageDialog("Could not download full document - The source service is not available.");
            return false;
        }
        DatabaseService source = result.getService();
        if (source == null) {
            throw new RuntimeException("Download should not be called on summaries from different services");
        }
        SearchController.SearchCallback callback = new SearchController.SearchCallback() {

            // When the controller reports the download finished, the in-flight summaries are
            // cleared on the event thread; after a failure the download item stays disabled
            // because forceDownloadItem is true.
            public void finished(boolean completedSuccessfully) {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        synchronized(downloadFullDocumentLock) {
                            summariesBeingDownloaded.clear();
                            assert summariesBeingDownloaded.size() == 0 : "Downloads not cleared yet!";
                            documentTablePanel.getDocumentTable().setDocumentsBeingDownloaded(summariesBeingDownloaded);
                        }
                        checkDownloadAndCancel(!completedSuccessfully, false);
                    }
                });
            }
        };

        final DocumentDownload download = serviceModel.download(source, allSummaries.toArray(new AnnotatedPluginDocument[allSummaries.size()]), callback);
        // A null download means the controller did not start anything, so no state has been
        // recorded yet.
        if (download == null) return false;


        synchronized(downloadFullDocumentLock) {
            currentDownloads.add(download);
            summariesBeingDownloaded.addAll(allSummaries);
            documentTablePanel.getDocumentTable().setDocumentsBeingDownloaded(summariesBeingDownloaded);
        }

        // One executor per download runs its DownloadDocumentTask instances one at a time on a
        // thread with a readable name.
        final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                return new Thread(r, "DownloadDatabaseDocuments");
            }
        });


        download.completionListeners.add(new SimpleListener() {
            public void objectChanged() {
                synchronized(downloadFullDocumentLock) {
                    currentDownloads.remove(download);
                    // Once the last active download completes, cancel is disabled on the event
                    // thread.
                    if(currentDownloads.size() == 0) {
                        ThreadUtilities.invokeLater(new Runnable() {
                            public void run() {
                                cancelDownloadAction.setEnabled(false);
                            }
                        });
                    }
                }
                // Allow the download executor to stop
                downloadExecutor.shutdown();
            }
        });

        download.addDocumentListener(new DocumentListListener() {
            public void documentRemoved(AnnotatedPluginDocument document) {
            }

            public void documentChanged(AnnotatedPluginDocument oldDocument, boolean nameChanged) {

            }

            public void documentAdded(AnnotatedPluginDocument document) {
                DownloadDocumentTask task = new DownloadDocumentTask(DatabaseServicePanel.this, document);

                // Download in background
                downloadExecutor.execute(task);
            }
        });
        return true;
    }

    /**
     * Throws for a null query and only shows the browse-unavailable notice when browsing a service
     * that cannot be browsed. Browse queries use the cache unless it is empty or interrupted, and
     * store fresh results there; non-browse queries always reach the service. For example, a
     * second browse reuses the first browse's results, while a basic search on a browsable service
     * also updates latestSearchResults.
     */
    public void searchDatabase(Query query) {
        DebugLog.log("searchDatabase " + databaseService + " / " + extraServices + " query=" + query);
        if (query == null) {
            throw new IllegalArgumentException("Query cannot be null");
        }

        boolean isBrowse = query.isBrowse();
        boolean isBrowseAvailable = databaseService.isBrowsable();
        if (isBrowse && !isBrowseAvailable) {
            serviceModel.getBasicModel().showBrowseUnavailable();
            return;
        }

        // Shared with the folder-view thread so that at most one error dialog appears per call,
        // whichever path fails first.
        final AtomicBoolean errorReported = new AtomicBoolean(false);
        try {
            SearchResults results;
            DocumentTable documentTable = documentTablePanel.getDocumentTable();
            if (isBrowse) {
                documentTable.saveSelectedDocuments();  // otherwise selection is lost when setDocumentList is called
            }
            // reuse the cached browse results unless they are missing or were interrupted
            if (latestBrowseResults == null || !isBrowse || latestBrowseResults.getStatus() == SearchResults.Status.INTERRUPTED) {
                results = serviceModel.search(query);
                if(isBrowse) this.latestBrowseResults = results;
            }
            else results = latestBrowseResults;

            if (isBrowseAvailable && !isBrowse) {
                latestSearchResults = results;
            }

            // Get the folder view document (when browsing and there are no extra services)
            if(isBrowse && databaseService instanceof WritableDatabaseService && results != null && extraServices.isEmpty()) {
                new Thread("Get folder view document") {
                    public void run() {
                        try {
                            final AnnotatedPluginDocument document = ((WritableDatabaseService)databaseService).getFolderViewDocument();

                            ThreadUtilities.invokeNowOrLater(new Runnable() {
                                public void run() {
                                    documentTablePanel.setFolderViewDocument(document);
                                }
                            });
                        } catch (DatabaseServiceException e) {
                            if(!errorReported.getAndSet(true)) {
                                Dialogs.showMessageDialog("Error querying service: " + e.getMessage(), "Error querying service", null, Dialogs.DialogIcon.ERROR);
                            }
                        }
                    }
                }.start();
            }

            // Selection is restored for browse queries because it was saved just before the list
            // was replaced; hasDisplayedDocuments is set only when no exception occurred.
            internalSetDocumentList(results, false);
            if(isBrowse) {
                documentTable.restoreSelectedDocuments();
            }

            // Track whether or not some search has been done, whether browse or not.
            hasDisplayedDocuments = true;


        } catch (DatabaseServiceModelException e) {
            if(!errorReported.getAndSet(true)) {
                Dialogs.showMessageDialog("Error querying service: " + e.getMessage(), "Error querying service", null, Dialogs.DialogIcon.ERROR);
            }
        }
    }

    /**
     * Needs exactly one selected row that holds a sequence. The cost estimate uses the longest
     * document of the same kind (nucleotide or amino acid) and the selected length: lengths 1000
     * and 500 give 3*1000*6 + 3*500*6 = 27000. The sort stops if that is too large, or if the full
     * sequence cannot be loaded.
     */
    public void sortBySimilarityToSelectedDocument() {

        DocumentTable documentTable = documentTablePanel.getDocumentTable();
        if (documentTable.getSelectedRowCount() != 1) {
            return;
        }
        int[] selectedRows = documentTable.getSelectedRows();
        assert selectedRows.length == 1;
        int selectedRow = selectedRows[0];
        assert selectedRow >= 0;
        AnnotatedPluginDocument selectedDocument = documentTable.getDocument(selectedRow);
        assert selectedDocument != null;

        if (!DocumentType.isSequence(selectedDocument)) {
            return;
        }
        DocumentList documents = documentTablePanel.getDocuments();

        // Check if they really want to sort
        Class bestClass = NucleotideSequenceDocument.class.isAssignableFrom(selectedDocument.getDocumentClass()) ?
                NucleotideSequenceDocument.class : AminoAcidSequenceDocument.class;
        int longestSequence = 0;
        for (AnnotatedPluginDocument document : documents) {
            if (!bestClass.isAssignableFrom(document.getDocumentClass())) {
                continue;
            }
            int length = (Integer) document.getFieldValue(DocumentField.SEQUENCE_LENGTH);
            if (length > longestSequence) {
                longestSequence = length;
            }
        }
        int estimateCost = 3 * longestSequence * 6 +
                3 * (Integer) selectedDocument.getFieldValue(DocumentField.SEQUENCE_LENGTH) * 6;
        if (EdtUtilities.isTooLargeToProcess(estimateCost, "sort these documents")) {
            return;
        }


        SequenceDocument sequence = ((SequenceDocument)selectedDocument.getDocumentOrNull());
        if(sequence == null)
            return;
        String sequenceString = sequence.getSequenceString();

        final SearchQuery.SimilarityQuery query = SearchQuery.queryFactory.createSimilarityQuery(
                SequenceUtilities.getAlphabet(sequence), sequenceString, new HashMap<String, Object>());

        // The filter is cleared before the search starts.
        clearFilter();

        if (blast == null) {
            blast = new SimilaritySearch();
        }

        // On success the table sorts by E-value and scrolls to its top; on failure the similarity
        // search is cancelled.
        ProgressTask task = new ProgressTask(getStatusProvider()) {
            @Override
            public void finished(boolean success) {
                if (success) {
                    documentTablePanel.getDocumentTable().setDefaultSortingField(similarityField, true);

                    ThreadUtilities.invokeLater(new Runnable() {
                        public void run() {
                            scrollRectToVisible(new Rectangle(0, 0));
                        }
                    });
                } else {
                    blast.cancel();
                }
            }
        };
        task.show();
        task.setMessage("Calculating similarity ...");

        blast.search(query, documents, similarityField.getCode(), task);
    }

    /**
     * The agent dialog's parent is built on the event thread and passed out through the
     * AtomicReference; the create dialog is then built on the calling thread with the current
     * query.
     */
    public void createAgent(Query query) {
        final AtomicReference<Dialog> dialogRef = new AtomicReference<Dialog>();
        ThreadUtilities.invokeNowOrWait(new Runnable() { // Dialog construction has to occur in EDT
            public void run() {
                dialogRef.set(AgentPlugin.showDialog());
            }
        });
        new CreateAgentDialog(dialogRef.get(), databaseService, query, null);
    }

    /**
     * Filtering happens in the table panel and leaves the stored search and browse results
     * unchanged.
     */
    public void filterBy(SearchQuery query) {
        documentTablePanel.filterBy(query);
    }

    public void clearFilter() {
        documentTablePanel.clearFilter();
    }


    public int getFilteredDocumentCount() {
        return documentTablePanel.getFilteredDocumentCount();
    }

    public int getTotalDocumentCount() {
        return documentTablePanel.getTotalDocumentCount();
    }

    public List<AnnotatedPluginDocument> getSelectedDocuments() {
        return documentTablePanel.getSelectedDocuments();
    }

    public void addCountChangeListener(SimpleListener simpleListener) {
        documentTablePanel.addCountChangeListener(simpleListener);
    }

    public void removeCountChangeListener(SimpleListener simpleListener) {
        documentTablePanel.removeCountChangeListener(simpleListener);
    }

    /**
     * Cancelling is delegated to the table panel; no search state held by this panel is reset.
     */
    public void cancelSearch() {
        documentTablePanel.cancelSearch();
    }

    /**
     * @param documentList the list of documents to show in the table
     * @return the previous document list
     */
    final DocumentList internalSetDocumentList(DocumentList documentList, boolean retainBrowsedSelection) {
        // The previous list is read before the replacement so callers get back what the table
        // showed; retainBrowsedSelection is passed through unchanged.
        DocumentList oldDocumentList = documentTablePanel.getDocuments();
        documentTablePanel.setDocumentList(documentList, retainBrowsedSelection);
        return oldDocumentList;
    }

    public JComponent getExportableComponent() {
        return documentTablePanel.getSelectedDocumentViewerWrapper();
    }

    /**
     * While any viewer is saving, the request is dropped with a warning; otherwise the documents
     * and flags go straight to the table panel.
     */
    public void setSelectedDocumentsByURN(List<AnnotatedPluginDocument> documentsToSelect, boolean retainCurrentSelections, boolean singleSelect, boolean updateViewer) {
        // don't interrupt a viewer cancelling or initiating a save operation
        if (documentTablePanel.getViewersPanel().isAnyViewerCurrentlySaving()) {
            DebugLog.warn("Not selecting documents, because a viewer is currently in the process of saving");
            return;
        }
        documentTablePanel.setSelectedDocuments(documentsToSelect, retainCurrentSelections, singleSelect, updateViewer);
    }

    public DocumentTablePanel getDocumentTablePanel() {
        return documentTablePanel;
    }

    /*
        Refreshes panel by recreating the table's column model and repopulating the preview pane.
     */
    public void refresh() {
        documentTablePanel.getDocumentTable().recreateColumnModel();
        // The preview is rebuilt only when the viewers panel is on screen.
        if(documentTablePanel.getViewersPanel().isShowing()) {
            documentTablePanel.populatePreviewPanel();
        }
    }


    /**
     * The table panel's unselecting handling runs, and its result decides whether the panel may
     * close.
     */
    @Override
    public boolean canClose() {
        return documentTablePanel.servicePanelUnselecting();
    }

    public DatabaseService getService() {
        return databaseService;
    }

    /**
     * The main service comes first, followed by the extra services; either may be absent without
     * error.
     */
    public List<DatabaseService> getServices() {
        List<DatabaseService> services = new ArrayList<DatabaseService>();
        if(databaseService != null) {
            services.add(databaseService);
        }
        if(extraServices != null) {
            services.addAll(extraServices);
        }

        return services;
    }

    public boolean isBrowsable() {
        return databaseService.isBrowsable();
    }

    public boolean isAdvancedSearchable() {
        return SearchPanel.isAdvancedSearchable(databaseService);
    }

    /**
     * Agents are offered only for a single service that is not writable.
     */
    @Override
    public boolean isAgentSearchable() {
        return !(databaseService instanceof WritableDatabaseService) && extraServices.isEmpty();
    }

    public void setSearchableStatus(boolean searchable, String message) {
        searchPanel.setSearchableStatus(searchable, message);
    }

    /**
     * Any row already in the table triggers the discard question; answering no leaves the search
     * undone.
     */
    public void doBasicSearch(String query) {
        EdtUtilities.assertEventDispatchThread();
        if (documentTablePanel.getDocumentsCopy().size() > 0) {
            if (!Dialogs.showYesNoDialog("You already have some search results in this database. Do you wish to discard them?", "Discard Results", null, Dialogs.DialogIcon.QUESTION)) {
                return;
            }
        }
        searchPanel.doBasicSearch(query);
    }

    /**
     * Remembers that the search panel was open when the table collapsed, so expanding it reopens
     * the panel.
     */
    boolean searchWasVisible = false;

    /**
     * Collapsing while the search panel is open hides it quietly, without moving focus, before the
     * table changes, and sets searchWasVisible. In every other case the second phase runs
     * afterwards: expanding with the flag set reopens the panel, and the flag is then reset. For
     * example, collapse with search open, then expand: hidden then shown, flag true then false.
     */
    public void setDocumentTableCollapsed(boolean collapse) {
        final boolean needSwitch2ndPhase;
        if (collapse && searchPanel.isVisible()) {
            needSwitch2ndPhase = false;
            searchWasVisible = true;

            setSearchPanelVisible(false, true);
            menuHelper.getStandardActions().setSearchShown(false);
        } else {
            needSwitch2ndPhase = true;
        }

        documentTablePanel.setDocumentTableCollapsed(collapse);

        if (needSwitch2ndPhase) {
            if (!collapse && searchWasVisible) {
                setSearchPanelVisible(true, true);
                menuHelper.getStandardActions().setSearchShown(true);
            }
            searchWasVisible = false;

        }

    }

    /**
     * A background thread polls every 200 ms until the current provider no longer reports status
     * 1, then installs the given provider as an override. The override is removed, and the status
     * re-fired with its text, as soon as the provider leaves status 1, or immediately if it has
     * already left it.
     */
    public void setStatusProvider(final StatusProvider provider) {
        new Thread("setStatusProvider") {
            public void run() {
                while(getStatusProvider().getStatus() == 1) {
                    ThreadUtilities.sleep(200);
                }
                getStatusProvider().addOverrideProvider(provider);
                provider.addStatusListener(new StatusListener() {

                    public void statusChanged(int newStatus, String newText) {
                        if(newStatus != 1) {
                            getStatusProvider().removeOverrideProvider(provider);
                            getStatusProvider().fireStatusChanged(getStatusProvider().getStatus(), provider.getStatusText());
                        }
                    }
                });
                if(provider.getStatus() != 1) {
                    getStatusProvider().removeOverrideProvider(provider);
                }
            }
        }.start();
    }
}
