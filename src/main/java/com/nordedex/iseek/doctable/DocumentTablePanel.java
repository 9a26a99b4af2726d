/*
 * Builds the main-frame area that shows a document table above a preview viewers panel, and keeps
 * selection, document counts and collapse state in step between them. The table sits in a scroll
 * pane whose view switches to a status panel when there is nothing to list. That scroll pane is a
 * permanent "Hit Table" tab of a folder-view viewers panel, which forms the top of a collapsable
 * vertical split whose bottom is the preview panel. A table selection change updates menu actions,
 * operations and the preview, and is also sent as a sequence selection to the folder view when it
 * holds a single alignment; sequence selections coming back from that viewer select the matching
 * rows by URN. The isShowing flag is shared between the tab-change listener, servicePanelSelected
 * and servicePanelUnselecting.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.components.CollapsableSplitPane;
import com.nordedex.components.FastTableSelector;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.services.FilterableDocumentView;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.geneious.publicapi.databaseservice.PartiallyWritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.GeneiousDropTarget;
import com.nordedex.iseek.application.ApplicationHelper;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.SaveChangesPrompt;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.gui.ViewersPanel;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import com.nordedex.utilities.FocusUtilities;
import com.nordedex.utilities.EdtUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;
import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import unnamed.DebugLog;

public class DocumentTablePanel extends JPanel implements FilterableDocumentView {
    /**
     * Single shadow-coloured line along the top edge; the top-left variant also draws the left
     * edge and is used on Mac for an empty preview panel.
     */
    static final MatteBorder TOP_ONLY_MATTE_BORDER = new MatteBorder(1, 0, 0, 0, SystemColor.controlShadow);
    static final MatteBorder TOP_LEFT_MATTE_BORDER = new MatteBorder(1, 1, 0, 0, SystemColor.controlShadow);
    final DocumentTable documentTable;
    private SplittableViewersPanel documentPanel;
    private ViewersPanel folderViewDocumentPanel;
    private CollapsableSplitPane splitPane;
    private static final Icon CORNER_ICON = IconUtilities.getIcons("headerPopup16.png").getOriginalIcon();
    private MainMenuManager menuHelper;
    private MainFrameHelper mainFrameHelper;
    private JScrollPane tableScrollPane;
    /**
     * Placed in the scroll pane's viewport instead of the table whenever there are no documents or
     * the filter hides them all; several methods decide which mode is active by checking which of
     * the two is the viewport view.
     */
    private StatusPanel statusPanel = new StatusPanel();

    private static final String DOCUMENTS_TAB_NAME = "Hit Table";
    private AnnotatedPluginDocument folderViewDocument;
    /**
     * Gates the folder-view tab listener, so tab changes caused by clearing the folder view during
     * servicePanelUnselecting do not reset the split state.
     */
    private boolean isShowing = true;
    /**
     * Hidden when the table side of the split collapses and shown again when it re-expands; null
     * means nothing is toggled.
     */
    private Component hideWhenExpanded;
    FastTableSelector fastTableSelector;

    public DocumentTable getDocumentTable() {
        return documentTable;
    }

    public DocumentTablePanel(MainMenuManager menuHelper, boolean editable, MainFrameHelper mainFrameHelper, final String preferencesRoot, final PartiallyWritableDatabaseService dbService) {
        this.menuHelper = menuHelper;
        this.mainFrameHelper = mainFrameHelper;
        setMinimumSize(new Dimension(200, 370));
        // The table is created first because the drop target, the mouse and resize listeners, the
        // header button and the selection listener below all refer to it.
        documentTable = new DocumentTable(menuHelper, editable, mainFrameHelper, this, preferencesRoot, dbService);
        folderViewDocumentPanel = new ViewersPanel(Collections.<AnnotatedPluginDocument>emptyList(), menuHelper, SaveChangesPrompt.ViewerLocation.MAIN_FRAME, SaveChangesPrompt.DEFAULT_OPTIONS);
        folderViewDocumentPanel.addTabChangeListener(new SimpleListener() {
            public void objectChanged() {
                if (isShowing) {
                    folderViewChanged();
                }
            }
        });
        if (SystemUtilities.isMac()) {
            folderViewDocumentPanel.setTabbedPaneBorder(new MatteBorder(0, 0, 1, 0, Color.gray.brighter()));
        }
        // Starts with the status panel as the view; documentCountChanged swaps the table in once
        // both document counts are non-zero.
        tableScrollPane = new JScrollPane(statusPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        tableScrollPane.setDropTarget(new GeneiousDropTarget(tableScrollPane, documentTable, GeneiousDropTarget.DragTypes.GENEIOUS_FILES, GeneiousDropTarget.DragTypes.GPLUGIN_FILES, GeneiousDropTarget.DragTypes.INTERNAL_DOCUMENTS));

        tableScrollPane.getViewport().setBackground(Color.WHITE);
        tableScrollPane.addMouseListener(new MouseAdapter() {
            public void mousePressed(final MouseEvent e) {
                // Both press and release are checked because the Swing popup trigger arrives on
                // press on some platforms and on release on others.
                if (e.isPopupTrigger() && canShowPopup()) {
                    documentTable.doPopup(DocumentTablePanel.this, e.getX(), e.getY() + documentTable.getTableHeader().getHeight());
                }
            }

            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger() && canShowPopup()) {
                    documentTable.doPopup(DocumentTablePanel.this, e.getX(), e.getY() + documentTable.getTableHeader().getHeight());
                } else {
                    // Only applies to clicks on the empty viewport area while the table is the
                    // view: a first click just moves focus to the table, and a click while it
                    // already has focus cancels any edit and calls changeSelection with row -1.
                    if (tableScrollPane.getViewport().getView() != statusPanel) {
                        if (documentTable.hasFocus()) {
                            documentTable.editingCanceled(null);
                            documentTable.changeSelection(-1, false, false);
                        } else {
                            documentTable.requestFocusInWindow();
                        }
                    }
                }
            }

            private boolean canShowPopup() {
                // True whenever the table is the viewport view; while the status panel is shown it
                // needs the filtered document list to be empty.
                return tableScrollPane.getViewport().getView() != statusPanel || documentTable.getFilteredDocuments().isEmpty();
            }
        });
        tableScrollPane.addComponentListener(new ComponentListener() {
            public void componentResized(ComponentEvent e) {
                //only update the column preferences if we are actually showing the table
                if (tableScrollPane.getViewport().getView() != documentTable) {
                    return;
                }
                DebugLog.debug("component resize");
                documentTable.restoreColumnPreferences();
            }

            public void componentMoved(ComponentEvent e) {
            }

            public void componentShown(ComponentEvent e) {
            }

            public void componentHidden(ComponentEvent e) {
            }
        });
        tableScrollPane.setWheelScrollingEnabled(true);
        final JButton headerButton = new JButton();
        headerButton.setAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Anchors the column chooser popup at the bottom-left corner of the button.
                documentTable.doHeaderPopup(headerButton, 0, headerButton.getHeight() - 1);
            }
        });
        headerButton.setBorderPainted(false);
        if (!SystemUtilities.isMac()) {
            headerButton.setContentAreaFilled(false);
        }
        headerButton.setIcon(CORNER_ICON);
        headerButton.setBorder(new LineBorder(Color.gray));
        headerButton.setToolTipText("Change the visible columns");
        tableScrollPane.setCorner(JScrollPane.UPPER_RIGHT_CORNER, headerButton);

        // The wrapper turns the scroll pane into a viewer tab named DOCUMENTS_TAB_NAME; sequence
        // selections sent to this tab reach documentTableIncomingMessageHandler, and its outgoing
        // handler is used by the table selection listener below.
        final DocumentViewerWrapper wrapper = new DocumentViewerWrapper(
                tableScrollPane,
                folderViewDocumentPanel,
                documentTableIncomingMessageHandler, DOCUMENTS_TAB_NAME);
        folderViewDocumentPanel.addPermanentTab(wrapper);

        setLayout(new BorderLayout(0, 0));
        documentPanel = new SplittableViewersPanel(menuHelper, SaveChangesPrompt.ViewerLocation.MAIN_FRAME);

        documentTable.setViewersPanel(documentPanel);
        // The preview panel gets no table and accepts only file and plugin drops, not internal
        // document drags.
        documentPanel.setDropTarget(new GeneiousDropTarget(documentPanel, null, GeneiousDropTarget.DragTypes.GENEIOUS_FILES, GeneiousDropTarget.DragTypes.GPLUGIN_FILES));
        documentPanel.setBorder(SystemUtilities.isMac() ? TOP_LEFT_MATTE_BORDER : TOP_ONLY_MATTE_BORDER);
        AbstractFrame frame = GuiUtilities.getMainFrame();
        // Default divider position is half of the frame height minus 200, so a 900-pixel frame
        // gives 350; -1 is passed when there is no main frame.
        int defaultPosition = frame == null ? -1 : (frame.getHeight() - 200) / 2;
        splitPane = new CollapsableSplitPane(JSplitPane.VERTICAL_SPLIT, folderViewDocumentPanel, documentPanel, defaultPosition);
        splitPane.expansionListeners.add(new SimpleListener() {
            public void objectChanged() {
                // When the preview was not kept loaded while collapsed,
                // documentTableSelectionChanged may have cleared it, so it is filled from the
                // current selection on expansion.
                if (!populateHiddenViewersPanels()) {
                    populatePreviewPanel();
                }
            }
        });

        // The table side has re-expanded, so the hidden component returns and both the main frame
        // and the preview panel are told the viewer is no longer expanded.
        splitPane.oppositeExpansionListeners.add(new SimpleListener() {
            public void objectChanged() {
                if (hideWhenExpanded != null) {
                    hideWhenExpanded.setVisible(true);
                }
                mainFrameHelper.setViewerExpanded(false);
                documentPanel.setViewerExpanded(false);
            }
        });

        splitPane.oppositeCollapseListeners.add(new SimpleListener() {
            public void objectChanged() {
                if (hideWhenExpanded != null) {
                    hideWhenExpanded.setVisible(false);
                }
                documentPanel.setViewerExpanded(true);
            }
        });

        splitPane.setBorder(null);
        splitPane.setGlobalDefaultPreferences(DocumentTablePanel.class);
        // Collapses runs of slashes, because a preferences node path may not contain "//"; one
        // pass is not enough, since "a///b" becomes "a//b" and only the second pass gives "a/b".
        String prefsPath = preferencesRoot;
        while (prefsPath != null && prefsPath.contains("//")) {
            prefsPath = prefsPath.replace("//", "/");
        }
        splitPane.setPreferences(Preferences.userNodeForPackage(DocumentTablePanel.class).node(prefsPath));

        // Marks the panel as showing and sets the similarity-sort action before the split pane is
        // added.
        servicePanelSelected();
        add(splitPane, BorderLayout.CENTER);
        // Menus and the preview are updated before the selection is forwarded to the folder-view
        // viewer.
        documentTable.selectionListeners.add(new SimpleListener() {
            public void objectChanged() {
                documentTableSelectionChanged();
                sendOutgoingSelectionMessageFromTable(wrapper.getOutgoingMessageHandler());
            }
        });
        // Applies the split state for whichever folder-view tab is selected at construction.
        folderViewChanged();
    }

    private boolean populateHiddenViewersPanels() {
        // Defaults to true when the setting is absent.
        return UserEditablePreferences.getBooleanSettingIfNotPresent("ViewersPanel.loadDocumentsWhenHidden", true);
    }

    /**
     * getAndSet makes the selector be created at most once, however often panelSelected runs.
     */
    private final AtomicBoolean addedFastSelector = new AtomicBoolean(false);
    private void addFastSelector() {
        EdtUtilities.assertEventDispatchThread();
        if(addedFastSelector.getAndSet(true)) {
            return;
        }
        fastTableSelector = new DocumentTableSelector(this, documentTable, tableScrollPane);
    }

    /**
     * A selected tab that has a viewer factory supplies its name as the split state identifier
     * together with the collapsed state; otherwise a null identifier is used with the normal
     * state.
     */
    private void folderViewChanged() {
        DocumentViewerWrapper selectedViewerWrapper = folderViewDocumentPanel.getSelectedViewerWrapper();
        String newId;
        boolean showPanel;
        if (selectedViewerWrapper != null && selectedViewerWrapper.getViewerFactory() != null) {
            newId = selectedViewerWrapper.getName();
            showPanel = false;
        } else {
            newId = null;
            showPanel = true;
        }
        splitPane.setStateIdentifier(newId, showPanel ? CollapsableSplitPane.CollapseState.normal : CollapsableSplitPane.CollapseState.collapsed);
    }

    /**
     * Returns an alignment only when the folder view holds exactly one document, that document is
     * an alignment, it is loaded (getDocumentOrNull is non-null) and it has at least one sequence;
     * otherwise null.
     */
    private SequenceAlignmentDocument getAlignmentFolderViewDocument() {
        List<AnnotatedPluginDocument> docs = folderViewDocumentPanel.getDocuments();
        SequenceAlignmentDocument alignment;
        if (docs.size() == 1 && DocumentType.isAlignment(docs.get(0))) {
            alignment = (SequenceAlignmentDocument) docs.get(0).getDocumentOrNull();
        } else {
            return null;
        }
        if (alignment == null || alignment.getNumberOfSequences() == 0) {
            return null;
        }
        return alignment;
    }

    /**
     * Maps the selected table documents onto alignment rows by URN, selecting each matching row
     * over its full length; selecting documents referenced by rows 0 and 3 sends two intervals.
     * When no row matches, nothing is sent, so the viewer keeps its current selection.
     */
    private void sendOutgoingSelectionMessageFromTable(DocumentViewerMessageHandler outgoingMessageHandler) {
        if (outgoingMessageHandler == null) {
            return;
        }
        SequenceAlignmentDocument alignment = getAlignmentFolderViewDocument();
        if (alignment != null && alignment.getNumberOfSequences() > 0) {
            List<AnnotatedPluginDocument> selectedDocuments = documentTable.getSelectedDocuments();
            // Insertion-ordered set for URN lookup; the interval set drops duplicates while
            // keeping row order.
            Set<URN> selectedUrns = new LinkedHashSet<URN>();
            for (AnnotatedPluginDocument selectedDocument : selectedDocuments) {
                selectedUrns.add(selectedDocument.getURN());
            }
            Set<SequenceSelection.SelectionInterval> selectionIntervals = new LinkedHashSet<SequenceSelection.SelectionInterval>();

            List<SequenceDocument> sequenceDocuments = alignment.getSequences();
            SequenceType sequenceType = alignment.getSequenceType();
            for (int i = 0; i < alignment.getNumberOfSequences(); i++) {

                AnnotatedPluginDocument referenced = alignment.getReferencedDocument(i);
                // Rows that reference no document cannot match a table row and are skipped.
                if (referenced == null) {
                    continue;
                }
                if (selectedUrns.contains(referenced.getURN())) {
                    SequenceDocument sequenceDocument = sequenceDocuments.get(i);
                    selectionIntervals.add(new SequenceSelection.SelectionInterval(new SequenceSelection.SequenceIndex(i, sequenceType, SequenceSelection.SequenceDocumentType.Alignment),
                            0, sequenceDocument.getSequenceLength()));
                }
            }
            if (!selectionIntervals.isEmpty()) {
                outgoingMessageHandler.setSequenceSelection(new SequenceSelection(new ArrayList<SequenceSelection.SelectionInterval>(selectionIntervals)), "DocumentTable");
            }

        }

    }

    /**
     * a sequence selection from a view is trying to change our table selection
     */
    private DocumentViewerMessageHandler documentTableIncomingMessageHandler = new DocumentViewerMessageHandler() {

        public boolean handleMessage(Element args, String senderName, boolean isVolatile) {
            // Only sequence selections are handled; every other message is refused.
            return false;
        }

        // Turns selected alignment rows into URNs, ignoring indices outside the alignment and rows
        // without a referenced document. The table selection is set even when no URN was found,
        // but the call reports handled only when at least one was.
        public boolean setSequenceSelection(SequenceSelection selection, String senderName) {
            boolean handled = false;
            SequenceAlignmentDocument alignment = getAlignmentFolderViewDocument();
            if (alignment != null) {//if the view doesn't have an alignment we can't do anything
                Set<URN> selectedUrns = new HashSet<URN>();
                for (SequenceSelection.SequenceIndex selectedIndex : selection.getSelectedSequenceIndices()) {
                    int index = selectedIndex.getSequenceIndex();
                    if (index >= 0 && index < alignment.getNumberOfSequences()) {
                        AnnotatedPluginDocument referenced = alignment.getReferencedDocument(index);
                        if (referenced != null) {
                            selectedUrns.add(referenced.getURN());
                        }
                    }
                }
                handled = !selectedUrns.isEmpty();
                documentTable.setSelectedDocumentsByUrn(new ArrayList<URN>(selectedUrns), true, true);
            }

            return handled;
        }
    };

    /**
     * gives a {@link StatusProvider} to the document tables status panel.
     *
     * @param statusProvider the status provider to be set
     */
    public void setStatusProvider(StatusProvider statusProvider) {
        statusPanel.addStatusProvider(statusProvider);
    }

    /**
     * Counterpart of servicePanelUnselecting: restores isShowing so folder-view tab changes are
     * tracked again.
     */
    public void servicePanelSelected() {
        isShowing = true;

        documentTable.servicePanelSelected();
        menuHelper.getStandardActions().setSimilaritySortEnabled(isSimilaritySortEnabled());
    }

    /**
     * The document is kept so panelSelected can restore it after servicePanelUnselecting clears
     * the folder view; null empties the folder view.
     */
    public void setFolderViewDocument(AnnotatedPluginDocument doc) {
        this.folderViewDocument = doc;
        List<AnnotatedPluginDocument> toSet = new ArrayList<AnnotatedPluginDocument>();
        if (doc != null) {
            toSet.add(doc);
        }
        folderViewDocumentPanel.setDocuments(toSet, null);
    }


    /**
     * Created on the first non-null document list and registered once, so repeated calls do not
     * add duplicate listeners.
     */
    private SimpleListener viewedListener;

    public void setDocumentList(DocumentList docList, boolean selectAll) {
        // A null list leaves the current contents and counts untouched.
        if (docList == null) {
            return;
        }
        documentTable.setDocumentList(docList, selectAll);
        // Keeps the vertical scroll position but scrolls back to the left edge by setting x to 0.
        Rectangle visibleRect = documentTable.getVisibleRect();
        visibleRect.setLocation(0, (int) visibleRect.getMinY());

        documentTable.scrollRectToVisible(visibleRect);

        if (viewedListener == null) {
            viewedListener = new SimpleListener() {
                public void objectChanged() {
                    documentCountChanged();
                }
            };
            documentTable.addViewedDocumentsChangedListener(viewedListener);
        }
        documentCountChanged();
    }

    /**
     * Fires count listeners first, then picks the viewport view: the status panel when either
     * count is zero, the table when both are non-zero. With 40 documents and a filter matching
     * none, the status panel shows "No documents match filter"; in every other case the status
     * text is cleared.
     */
    final void documentCountChanged() {
        countChangeListeners.fire();
        if (tableScrollPane.getViewport().getView() == documentTable && (getTotalDocumentCount() == 0 || getFilteredDocumentCount() == 0)) {
            tableScrollPane.setViewportView(statusPanel);
        } else if (tableScrollPane.getViewport().getView() == statusPanel && getTotalDocumentCount() != 0 && getFilteredDocumentCount() != 0) {
            // Column preferences are restored here because the resize listener skips them while
            // the status panel is shown.
            tableScrollPane.setViewportView(documentTable);
            documentTable.restoreColumnPreferences();
            statusPanel.clearStatus();
        }

        if (getFilteredDocumentCount() == 0 && getTotalDocumentCount() != 0) {
            //we have filtered them all away
            statusPanel.setStatus(false, "No documents match filter");
        } else {
            statusPanel.clearStatus();
        }
    }

    public void addDocument(AnnotatedPluginDocument annotatedDocument, Map<String, Object> visibleValues, boolean maintainSelection) {
        documentTable.addDocument(annotatedDocument, visibleValues, maintainSelection);
    }


    /**
     * A preview holding unsaved changes is left untouched; on Mac an empty preview gets the
     * top-left border.
     */
    public void populatePreviewPanel() {
        List<AnnotatedPluginDocument> selectedDocuments = documentTable.getSelectedDocuments();
        if (documentPanel.hasUnsavedChanges()) {
            return;
        }

        MatteBorder matteBorder = TOP_ONLY_MATTE_BORDER;
        if (selectedDocuments.size() > 0) {
            documentPanel.setDocuments(selectedDocuments, null);
        } else {
            documentPanel.clear();
            if (SystemUtilities.isMac()) {
                matteBorder = TOP_LEFT_MATTE_BORDER;
            }
        }
        documentPanel.setBorder(matteBorder);
    }


    /**
     * Recomputes selection-dependent actions, marks a single selected row as read, and then either
     * fills or clears the preview.
     */
    private void documentTableSelectionChanged() {
        List<AnnotatedPluginDocument> selectedDocuments = documentTable.getSelectedDocuments();

        ApplicationHelper.selectionChanged();

        // Both start disabled so an empty selection enables neither; each selected unread document
        // enables mark-as-read and each read one enables mark-as-unread.
        menuHelper.getStandardActions().setMarkAsReadEnabled(false);
        menuHelper.getStandardActions().setMarkAsUnreadEnabled(false);
        for (AnnotatedPluginDocument doc : selectedDocuments) {
            if (doc.isUnread()) {
                menuHelper.getStandardActions().setMarkAsReadEnabled(true);
            } else {
                menuHelper.getStandardActions().setMarkAsUnreadEnabled(true);
            }
        }

        menuHelper.getStandardActions().setDocumentActionsEnabled(selectedDocuments.size() > 0);
        menuHelper.getStandardActions().setSelectionActionsEnabled(selectedDocuments.size() > 0);
        OperationRegistry.updateSelection(selectedDocuments, getViewersPanel().getSaveAction());
        mainFrameHelper.documentTableSelectionChanged();
        menuHelper.refreshMenu();

        // Only a single-row selection changes read status; selecting several rows leaves them as
        // they are.
        if (documentTable.getSelectedRows().length == 1) {
            documentTable.changeReadStatus(true);
        }
        menuHelper.getStandardActions().setSimilaritySortEnabled(isSimilaritySortEnabled());
        // A hidden preview is cleared instead of loaded when the preference is off; the split-pane
        // expansion listener fills it once it is shown.
        if(!documentPanel.isShowing() && !populateHiddenViewersPanels()) {
            documentPanel.clear();
        }
        else {
            populatePreviewPanel();
        }
    }

    /**
     * True only when exactly one row is selected, its document is a sequence, and at least one
     * other row holds a SequenceDocument. A selected sequence among five rows whose other four are
     * not sequences gives false.
     */
    private boolean isSimilaritySortEnabled() {
        if (documentTable.getSelectedRowCount() != 1)
            return false;
        int[] selectedRows = documentTable.getSelectedRows();
        if (selectedRows.length != 1)
            return false;
        int selectedRow = selectedRows[0];
        if (!DocumentType.isSequence(documentTable.getDocument(selectedRow))) {
            return false;
        }
        int count = documentTable.getRowCount();
        for (int x = 0; x < count; x++) {
            if (x != selectedRow && SequenceDocument.class.isAssignableFrom(documentTable.getDocument(x).getDocumentClass())) {
                return true;
            }
        }
        return false;
    }


    public DocumentList getDocuments() {
        return documentTable.getDocuments();
    }

    public List<AnnotatedPluginDocument> getDocumentsCopy() {
        return documentTable.getDocumentsCopy();
    }

    public List<AnnotatedPluginDocument> getSelectedDocuments() {
        return documentTable.getSelectedDocuments();
    }

    public void filterBy(SearchQuery query) {
        documentTable.filterBy(query);
    }

    public void clearFilter() {
        documentTable.clearFilter();
    }


    public int getFilteredDocumentCount() {
        return documentTable.getFilteredDocumentCount();
    }

    public int getTotalDocumentCount() {
        return documentTable.getUnfilteredDocumentCount();
    }

    public void cancelSearch() {
        // Interrupts the live document list that may still be delivering results.
        documentTable.interruptLiveDocumentList();
    }

    /**
     * Fired at the start of every documentCountChanged call.
     */
    private SimpleListenerManager countChangeListeners = new SimpleListenerManager();

    public void addCountChangeListener(SimpleListener changeListener) {
        countChangeListeners.add(changeListener);
    }

    public void removeCountChangeListener(SimpleListener changeListener) {
        countChangeListeners.remove(changeListener);
    }

    public DocumentViewerWrapper getSelectedDocumentViewerWrapper() {
        List<DocumentViewerWrapper> allWrappers = folderViewDocumentPanel.getViewerWrappersWithSelectedFirst();
        // The folder view's viewer is used only when it has a viewer wrapper whose first
        // (selected) entry holds a viewer and the menu target component lies inside the folder
        // view; otherwise the preview panel's selected wrapper is returned.
        if (allWrappers.size() == 0 || allWrappers.get(0).getDocumentViewer() == null || !FocusUtilities.isAncestorOf(folderViewDocumentPanel, menuHelper.getMenuTargetComponent())) {
            return documentPanel.getSelectedViewerWrapper();
        }
        return folderViewDocumentPanel.getSelectedViewerWrapper();

    }

    public SplittableViewersPanel getViewersPanel() {
        return documentPanel;
    }

    public void setDownloadAndCancelActions(Action actionCancel, Action downloadAction) {
        documentPanel.setDownloadAndCancelPanel(new DownloadCancelPanel(actionCancel, downloadAction));
    }

    public void setDocumentPanelCollapsed(boolean collapsed) {
        // Must run on the event dispatch thread, which is asserted; this collapses or expands the
        // preview side of the split.
        EdtUtilities.assertEventDispatchThread();
        splitPane.setCollapsed(collapsed);
    }

    public void setPreviewPanelNotCollapsed() {
        EdtUtilities.assertEventDispatchThread();
        splitPane.setBottomOrRightComponentNotCollapsed();
    }

    public void setDocumentTableCollapsed(boolean collapsed) {
        // Collapses or expands the opposite side of the split, which fires the opposite-collapse
        // or opposite-expansion listeners set up in the constructor.
        EdtUtilities.assertEventDispatchThread();
        splitPane.setOppositeCollapsed(collapsed);
    }

    /**
     * When the preview is hidden it is first expanded synchronously via invokeNowOrWait; a
     * background thread then polls every 150 ms until the preview has a selected viewer wrapper,
     * and finally asks it to remove its document restriction, passing the callback. If the preview
     * was already showing, the thread skips the wait.
     */
    public void invokeAfterExpandingViewerAndLoadingAllDocuments(final Runnable invokeWhenDone) {
        boolean needsInit = !documentPanel.isShowing();
        if (needsInit) {
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    setDocumentPanelCollapsed(false);
                }
            });
        }
        final boolean initNeeded = needsInit;
        new Thread("Waiting for document panel to initialise after expanding") {
            @Override
            public void run() {

                //we have just expanded the document viewer so we need to init it first
                while (initNeeded && documentPanel.getSelectedViewerWrapper() == null) {
                    ThreadUtilities.sleep(150);
                }

                documentPanel.removeDocumentRestriction(invokeWhenDone);
            }
        }.start();
    }

    public void clearStatus() {
        statusPanel.clearStatusProviderStatus();
    }

    public ViewersPanel getFolderViewDocumentPanel() {
        return folderViewDocumentPanel;
    }

    public void setSelectedDocuments(List<AnnotatedPluginDocument> toSelect, boolean scroll, boolean requestFocus, boolean fireMenuAction) {
        // Switches to the table tab first so the new selection is visible.
        selectDocumentsTab();
        documentTable.setSelectedDocuments(toSelect, scroll, requestFocus, fireMenuAction);
    }

    public void selectDocumentsTab() {
        folderViewDocumentPanel.setSelectedViewer(DOCUMENTS_TAB_NAME);
    }

    /**
     * Returns false, vetoing the switch, when any viewer is saving or the preview panel cannot be
     * cleared. isShowing is cleared before the folder view is cleared so the resulting tab change
     * is ignored, and is set back if that clear fails.
     */
    public boolean servicePanelUnselecting() {
        //check if there is anything currently saving.  If there is, disable closing of viewers
        if(documentPanel.isAnyViewerCurrentlySaving()) {
            DebugLog.info("disable close due to currently saving");
            return false;
        }
        if (!documentPanel.clear()) {
            return false;
        }

        isShowing = false;
        boolean viewersClear = folderViewDocumentPanel.clear();
        if (!viewersClear) {
            isShowing = true;
        }
        return viewersClear;
    }

    /**
     * Reloads the preview from the current table selection, restores the folder-view document
     * cleared by servicePanelUnselecting, and adds the checkbox selector when that setting is on
     * (true when absent).
     */
    public void panelSelected() {
        documentPanel.setDocuments(getSelectedDocuments(), null);
        setFolderViewDocument(folderViewDocument);
        if(UserEditablePreferences.getBooleanSettingIfNotPresent("CheckboxesInDocumentTable", true)) {
            addFastSelector();
        }
    }

    public void setComponentToHideWhenViewExpanded(Component hideWhenViewExpanded) {
        this.hideWhenExpanded = hideWhenViewExpanded;
    }
}
