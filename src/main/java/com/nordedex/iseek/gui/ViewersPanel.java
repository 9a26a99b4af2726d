/*
 * setDocuments drives the panel: after the same-documents shortcut, clear() asks about unsaved
 * changes and takes the old viewers down. createViewers then picks factories by document count and
 * location, wraps each viewer, attaches saveStateListener, registers the wrappers with
 * MessageHandlerManager, rebuilds the tabs and applies any selection left pending by
 * SaveChangesPrompt.prompt. removeViewers reverses this, and so does dispose, which skips the
 * prompt. The save action's enabled state is the OR of the wrappers' save states, gated by
 * editingEnabled.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.ServicePanelManager;
import com.nordedex.geneious.common.documents.DocumentTypeRegistry;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.iseek.plugin.DocumentViewerFactories;
import com.nordedex.iseek.plugin.LoadDocumentsViewerFactory;
import com.nordedex.iseek.plugin.NoDocumentViewerFactory;
import com.nordedex.iseek.plugin.NoViewersViewerFactory;
import org.virion.jam.util.SimpleListener;

import javax.swing.*;
import javax.swing.border.Border;
import java.awt.*;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the viewers of a list of documents as tabs (ViewerTabs): one tab per viewer that the registered
 * viewer factories make for the documents, after any permanent tabs (such as the document table).
 * With no documents it shows the "no document" viewer; when no factory can show them, the "no viewers"
 * viewer; above RESTRICTION_THRESHOLD documents, a viewer that loads them only on request. Its save
 * action saves every viewer with unsaved changes. Viewers of the same documents are grouped by
 * MessageHandlerManager so that selections pass between them.
 */
public class ViewersPanel extends AbstractViewersPanel {
    /** Above this many documents, the viewers are made only when the user asks. */
    static final int RESTRICTION_THRESHOLD = 500;

    /**
     * May be null; the main frame helper then comes from ServicePanelManager.
     */
    private final MainMenuManager menuHelper;
    /**
     * Resolved the same way as the constructor's argument to super.
     */
    private final MainFrameHelper mainFrameHelper;
    private final SaveChangesPrompt.ViewerLocation viewerLocation;
    private final String[] saveOptions;
    private final ViewerTabs tabs;
    /**
     * Kept across document changes, always shown before the viewer tabs, and never removed here.
     */
    private final List<DocumentViewerWrapper> permanentTabs = new ArrayList<DocumentViewerWrapper>();
    /**
     * Only the viewers made for the current documents; removeViewers empties it.
     */
    private final List<DocumentViewerWrapper> viewerWrappers = new ArrayList<DocumentViewerWrapper>();
    /**
     * The field is always replaced, never changed in place, so a view returned by getDocuments
     * keeps its old contents after the documents change.
     */
    private List<AnnotatedPluginDocument> documents = Collections.emptyList();
    /**
     * True means the threshold applies. Every setDocuments sets it back to true, and only
     * removeDocumentRestriction turns it off.
     */
    private boolean documentRestriction = true;
    /**
     * Volatile so that a caller on another thread sees the save loop's state.
     */
    private volatile boolean saving;
    /**
     * When false, the save action stays disabled even with unsaved changes.
     */
    private boolean editingEnabled = true;
    private String editingDisabledReason;
    /**
     * Added to each created viewer's save action, and removed in removeViewers.
     */
    private final PropertyChangeListener saveStateListener = evt -> updateSaveAction();

    private final GeneiousAction saveAction = new GeneiousAction(new GeneiousActionOptions("Save", "Save the changes made in the viewers")) {
        public void actionPerformed(ActionEvent e) {
            saveAll(e);
        }
    };

    /**
     * An empty list makes no viewers at all, not even the no-document one; the first setDocuments
     * does that.
     */
    public ViewersPanel(List<AnnotatedPluginDocument> documents, MainMenuManager menuHelper, SaveChangesPrompt.ViewerLocation viewerLocation, String[] saveOptions) {
        super(menuHelper == null ? ServicePanelManager.getMainFrameHelper() : menuHelper.getMainFrameHelper());
        this.menuHelper = menuHelper;
        this.mainFrameHelper = menuHelper == null ? ServicePanelManager.getMainFrameHelper() : menuHelper.getMainFrameHelper();
        this.viewerLocation = viewerLocation;
        this.saveOptions = saveOptions;
        this.tabs = new ViewerTabs(menuHelper, mainFrameHelper);
        setLayout(new BorderLayout());
        setOpaque(false);
        add(tabs, BorderLayout.CENTER);
        saveAction.setEnabled(false);
        if (!documents.isEmpty()) {
            setDocuments(documents, null);
        }
    }

    public MainMenuManager getMenuHelper() {
        return menuHelper;
    }

    public SaveChangesPrompt.ViewerLocation getViewerLocation() {
        return viewerLocation;
    }

    /** An icon for the tab of the factory's viewers: that of the document type it shows. */
    public static Icon getIcon(DocumentViewerFactory factory) {
        // Only the first atom of the first signature counts, and there is no icon when the factory
        // has no signatures or atoms.
        DocumentSelectionSignature[] signatures = factory.getSelectionSignatures();
        if (signatures == null || signatures.length == 0 || signatures[0].getAtoms().length == 0) {
            return null;
        }
        return DocumentTypeRegistry.getIcon(new Class[]{signatures[0].getAtoms()[0].getDocumentClass()});
    }

    /** Adds a tab that stays whatever documents are shown (e.g. the document table). */
    public void addPermanentTab(DocumentViewerWrapper wrapper) {
        // The tabs are rebuilt at once, so the new tab appears without changing the documents.
        permanentTabs.add(wrapper);
        rebuildTabs();
    }

    public void addTabChangeListener(SimpleListener listener) {
        tabs.addTabChangeListener(listener);
    }

    public void removeTabChangeListener(SimpleListener listener) {
        tabs.removeTabChangeListener(listener);
    }

    public void setTabbedPaneBorder(Border border) {
        tabs.setTabbedPaneBorder(border);
    }

    public List<AnnotatedPluginDocument> getDocuments() {
        return Collections.unmodifiableList(documents);
    }

    /**
     * A document counts as viewed if it is the same object or has an equal URN.
     */
    public boolean isViewingDocument(AnnotatedPluginDocument doc) {
        for (AnnotatedPluginDocument document : documents) {
            if (document == doc || document.getURN().equals(doc.getURN())) {
                return true;
            }
        }
        return false;
    }

    public boolean isAnyDocumentDeleted() {
        for (AnnotatedPluginDocument document : documents) {
            if (document.isDeletedFromWritableDatabaseService()) {
                return true;
            }
        }
        return false;
    }

    public String getNameForDocuments() {
        return DocumentLabels.getDescriptiveName(documents);
    }

    /**
     * Shows the viewers of annotatedDocuments, after asking about unsaved changes in the viewers shown
     * now (returns false, changing nothing, when the user cancels). whenReady runs once the new viewers
     * are in place.
     */
    public boolean setDocuments(List<AnnotatedPluginDocument> annotatedDocuments, Runnable whenReady) {
        // Same list (element by element, in order) and viewers already made: nothing is asked or
        // rebuilt, but whenReady still runs. A fresh panel given an empty list has no viewers, so
        // it takes the full path.
        if (annotatedDocuments.equals(documents) && !viewerWrappers.isEmpty()) {
            if (whenReady != null) {
                whenReady.run();
            }
            return true;
        }
        // On success clear() has also emptied documents and removed the old tabs.
        if (!clear(NoLongerViewedReason.NO_SPECIFIC_REASON)) {
            return false;
        }
        // A copy, so later changes to the caller's list do not reach this panel.
        documents = new ArrayList<AnnotatedPluginDocument>(annotatedDocuments);
        // Each new set of documents is restricted again until the user asks to view them all.
        documentRestriction = true;
        createViewers();
        if (whenReady != null) {
            whenReady.run();
        }
        return true;
    }

    /**
     * Picks exactly one path. With 600 documents and the restriction on, it makes a single Load
     * Documents viewer saying "600 documents are selected"; with exactly 500 the factories are
     * used, since the test is strictly greater.
     */
    private void createViewers() {
        AnnotatedPluginDocument[] docs = documents.toArray(new AnnotatedPluginDocument[0]);
        List<DocumentViewerWrapper> created = new ArrayList<DocumentViewerWrapper>();
        // With no documents, the no-document viewer appears only when there are no permanent tabs;
        // otherwise the permanent tabs stand alone.
        if (docs.length == 0) {
            if (permanentTabs.isEmpty()) {
                addViewer(new NoDocumentViewerFactory(mainFrameHelper), docs, created);
            }
        } else if (documentRestriction && docs.length > RESTRICTION_THRESHOLD) {
            addViewer(new LoadDocumentsViewerFactory("Load Documents", docs.length + " documents are selected. Viewing them all may take a while.", "View Documents"), docs, created);
        } else {
            for (DocumentViewerFactory factory : DocumentViewerFactories.getFactories(documents, -1)) {
                // In a document window, factories that cannot show their viewers in a secondary
                // frame are skipped.
                if (viewerLocation == SaveChangesPrompt.ViewerLocation.DOCUMENT_FRAME && !factory.isDisplayableInSecondaryFrame()) {
                    continue;
                }
                addViewer(factory, docs, created);
            }
            // Factories whose createViewer returned null added nothing, so this also covers
            // factories that declined.
            if (created.isEmpty()) {
                addViewer(new NoViewersViewerFactory(), docs, created);
            }
        }
        // Added after the factory loop, so a failure part way through leaves viewerWrappers as it
        // was.
        viewerWrappers.addAll(created);
        for (DocumentViewerWrapper wrapper : created) {
            if (wrapper.getSaveAction() != null) {
                wrapper.getSaveAction().addPropertyChangeListener(saveStateListener);
            }
            // Registered with the full document list, which groups this panel's viewers with other
            // viewers of the same documents.
            MessageHandlerManager.registerViewer(documents, wrapper, this);
        }
        rebuildTabs();
        updateSaveAction();
        // Taking the pending selection clears it, so only the first panel to show exactly these
        // documents receives it.
        SequenceSelection selection = SaveChangesPrompt.takePendingSelection(documents);
        if (selection != null) {
            MessageHandlerManager.propagateSelection(documents, selection, this);
        }
    }

    /**
     * A null viewer is dropped without a wrapper.
     */
    private void addViewer(DocumentViewerFactory factory, AnnotatedPluginDocument[] docs, List<DocumentViewerWrapper> created) {
        DocumentViewer viewer = factory.createViewer(docs);
        if (viewer != null) {
            created.add(new DocumentViewerWrapper(factory, viewer, this, docs));
        }
    }

    /**
     * A full rebuild: permanent tabs first, then the viewers, in creation order.
     */
    private void rebuildTabs() {
        tabs.clearTabs();
        for (DocumentViewerWrapper wrapper : permanentTabs) {
            tabs.addTab(wrapper);
        }
        for (DocumentViewerWrapper wrapper : viewerWrappers) {
            tabs.addTab(wrapper);
        }
        tabs.doneAddingTabs();
        revalidate();
        repaint();
    }

    /** Makes the viewers of all the documents, which were held back because there are many; then runs restriction. */
    public void removeDocumentRestriction(Runnable restriction) {
        // Does nothing, and skips the callback, when the restriction is already lifted.
        if (!documentRestriction) {
            return;
        }
        // Saved because clear() empties documents. If the user cancels, the panel stays restricted
        // and the callback does not run.
        List<AnnotatedPluginDocument> current = documents;
        if (!clear(NoLongerViewedReason.NO_SPECIFIC_REASON)) {
            return;
        }
        documents = current;
        documentRestriction = false;
        createViewers();
        if (restriction != null) {
            restriction.run();
        }
    }

    /**
     * Takes the viewers down, after asking about unsaved changes (false when the user cancels).
     * Each viewer is told it is no longer viewed; stillExists is false when its documents were
     * replaced by generated ones.
     */
    public boolean clear(NoLongerViewedReason reason) {
        // The prompt appears only when the inherited hasUnsavedChanges says so; its Save button
        // runs this panel's saveAll.
        if (hasUnsavedChanges() && !SaveChangesPrompt.confirmUnsavedChanges(getSaveAction(),
                "You have made changes in " + getNameForDocuments() + " that have not been saved.",
                "Changes could not be saved. Do you want to continue without them?", this)) {
            return false;
        }
        // stillExists is true for every reason except DOCUMENT_GENERATED.
        removeViewers(reason != NoLongerViewedReason.DOCUMENT_GENERATED);
        return true;
    }

    /**
     * This panel leaves MessageHandlerManager before any viewer is told it is no longer viewed.
     */
    private void removeViewers(boolean stillExists) {
        MessageHandlerManager.unregisterViewer(this);
        for (DocumentViewerWrapper wrapper : viewerWrappers) {
            if (wrapper.getSaveAction() != null) {
                // Removing the listener keeps dropped viewers from changing this panel's save
                // state.
                wrapper.getSaveAction().removePropertyChangeListener(saveStateListener);
            }
            NoLongerViewedListener listener = wrapper.getNoLongerViewedListener();
            if (listener != null) {
                listener.noLongerViewed(stillExists);
            }
        }
        viewerWrappers.clear();
        documents = Collections.emptyList();
        // Only permanent tabs remain, and the save action turns off because viewerWrappers is
        // empty.
        rebuildTabs();
        updateSaveAction();
    }

    public void dispose() {
        // No prompt: unsaved changes are dropped, and viewers are told their documents no longer
        // exist.
        removeViewers(false);
    }

    public GeneiousAction getSaveAction() {
        return saveAction;
    }

    private void updateSaveAction() {
        boolean unsaved = false;
        for (DocumentViewerWrapper wrapper : viewerWrappers) {
            unsaved |= wrapper.isSaveActionEnabled();
        }
        // For example, when editing is disabled the action stays off even while a viewer has
        // unsaved changes.
        saveAction.setEnabled(unsaved && editingEnabled);
    }

    private void saveAll(ActionEvent e) {
        saving = true;
        try {
            // Iterates a copy, so a save that changes viewerWrappers cannot break the loop with a
            // ConcurrentModificationException.
            for (DocumentViewerWrapper wrapper : new ArrayList<DocumentViewerWrapper>(viewerWrappers)) {
                if (wrapper.isSaveActionEnabled()) {
                    wrapper.getSaveAction().actionPerformed(e);
                }
            }
        } finally {
            // Reset in finally, so a failing save still clears the flag and recomputes the enabled
            // state.
            saving = false;
            updateSaveAction();
        }
    }

    public boolean isAnyViewerCurrentlySaving() {
        return saving;
    }

    /** While an operation runs on the documents, editing (saving) is disabled, with the reason as tooltip. */
    public void setEditingEnabled(boolean enabled, String reason) {
        this.editingEnabled = enabled;
        this.editingDisabledReason = enabled ? null : reason;
        // The tooltip shows the reason while editing is disabled and returns to the normal
        // description once it is enabled.
        saveAction.putValue(Action.SHORT_DESCRIPTION, enabled ? saveAction.getDescription() : reason);
        updateSaveAction();
    }

    public void setSelectedViewer(DocumentViewerWrapper viewer) {
        tabs.setSelectedViewer(viewer);
    }

    public JComponent setSelectedViewer(String viewerKey) {
        return tabs.setSelectedViewer(viewerKey, false);
    }

    public DocumentViewerWrapper getSelectedViewerWrapper() {
        return tabs.getSelectedViewerWrapper();
    }

    public List<DocumentViewerWrapper> getViewerWrappersWithSelectedFirst() {
        // Only the viewers the tabs currently display; the selected one is moved to the front, so
        // [A, B, C] with C selected gives [C, A, B].
        List<DocumentViewerWrapper> result = new ArrayList<DocumentViewerWrapper>(tabs.getCurrentlyDisplayedViewers());
        DocumentViewerWrapper selected = getSelectedViewerWrapper();
        if (selected != null && result.remove(selected)) {
            result.add(0, selected);
        }
        return result;
    }

    /**
     * Test hook, passed on to the tabs.
     */
    void clearStuffForTesting() {
        tabs.clearStuffForTesting();
    }
}
