/*
 * Keeps one ViewersPanel (first) at all times and a second only while split, and nearly every
 * operation walks getPanels(), so it reaches first and then second. The combined save action is
 * enabled when either panel's save action is, and saveListener on each panel's action keeps it
 * current. split() places first alone or both panels in a JSplitPane inside viewersHolder, and the
 * optional download bar sits above them. setDocuments and split keep both panels on the same
 * documents, so most document queries only ask first.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.services.ServicePanelManager;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.iseek.application.MainMenuManager;

import javax.swing.*;
import java.awt.*;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The viewers of the selected documents, which the user can split in two (side by side or one above the
 * other) to look at the same documents in two viewers at once. The first ViewersPanel is always there;
 * the second only while split. A download/cancel bar can be shown above the viewers.
 */
public class SplittableViewersPanel extends AbstractViewersPanel {
    /**
     * May be null, in which case the main frame helper comes from ServicePanelManager; it is
     * passed on to every ViewersPanel made here.
     */
    private final MainMenuManager menuHelper;
    private final SaveChangesPrompt.ViewerLocation viewerLocation;
    /**
     * Never null and never replaced; when the split is closed it goes back into viewersHolder.
     */
    private final ViewersPanel first;
    /**
     * Non-null only while split.
     */
    private ViewersPanel second;
    /**
     * Null while not split, otherwise the direction of the split; it is only compared while second
     * is non-null, so the unboxing never meets null.
     */
    private Boolean splitVertically;
    /**
     * Holds either first alone or a JSplitPane containing both panels, which keeps the download
     * bar in this panel's NORTH separate from the viewers.
     */
    private final JPanel viewersHolder = new JPanel(new BorderLayout());
    /**
     * Kept so that the next call can remove the bar before adding another.
     */
    private JComponent downloadAndCancelPanel;
    /**
     * Added to each panel's save action and removed before that panel is dropped or disposed; any
     * property change, including enabled, recomputes the combined state.
     */
    private final PropertyChangeListener saveListener = evt -> updateSaveAction();

    /**
     * Saves only in panels whose own save action is enabled; their property changes then reach
     * saveListener, which updates this action.
     */
    private final GeneiousAction saveAction = new GeneiousAction(new GeneiousActionOptions("Save", "Save the changes made in the viewers")) {
        public void actionPerformed(ActionEvent e) {
            for (ViewersPanel panel : getPanels()) {
                if (panel.getSaveAction().isEnabled()) {
                    panel.getSaveAction().actionPerformed(e);
                }
            }
        }
    };

    /**
     * first starts with an empty list, so it has no viewers and no tabs until setDocuments is
     * called.
     */
    public SplittableViewersPanel(MainMenuManager menuHelper, SaveChangesPrompt.ViewerLocation viewerLocation) {
        super(menuHelper == null ? ServicePanelManager.getMainFrameHelper() : menuHelper.getMainFrameHelper());
        this.menuHelper = menuHelper;
        this.viewerLocation = viewerLocation;
        first = new ViewersPanel(Collections.<AnnotatedPluginDocument>emptyList(), menuHelper, viewerLocation, SaveChangesPrompt.DEFAULT_OPTIONS);
        first.getSaveAction().addPropertyChangeListener(saveListener);
        // Starts disabled, matching first, which has no viewers yet.
        saveAction.setEnabled(false);
        setLayout(new BorderLayout());
        setOpaque(false);
        viewersHolder.setOpaque(false);
        viewersHolder.add(first, BorderLayout.CENTER);
        add(viewersHolder, BorderLayout.CENTER);
    }

    /**
     * A fresh list on each call, first before second.
     */
    private List<ViewersPanel> getPanels() {
        List<ViewersPanel> panels = new ArrayList<ViewersPanel>();
        panels.add(first);
        if (second != null) {
            panels.add(second);
        }
        return panels;
    }

    public SaveChangesPrompt.ViewerLocation getViewerLocation() {
        return viewerLocation;
    }

    /**
     * Splits the viewers in two, one above the other (vertical) or side by side; asked again for the
     * same direction, joins them back into one.
     */
    public void split(boolean vertical) {
        // Already split: the panels are joined first. second.clear() may ask about unsaved
        // changes, and a cancel there aborts the whole call. For example, split(true) while split
        // vertically joins the panels and stops, while split(false) joins them and then splits
        // side by side.
        if (second != null) {
            boolean sameDirection = splitVertically == vertical;
            if (!second.clear()) {
                return;
            }
            // clear() above already disabled second's save action while the listener was still
            // attached, so the combined state is current before the listener goes.
            second.getSaveAction().removePropertyChangeListener(saveListener);
            second.dispose();
            second = null;
            splitVertically = null;
            viewersHolder.removeAll();
            // Adding first here takes it out of the old split pane, because a Swing component has
            // only one parent.
            viewersHolder.add(first, BorderLayout.CENTER);
            if (sameDirection) {
                viewersHolder.revalidate();
                viewersHolder.repaint();
                return;
            }
        }
        // The new panel gets first's documents further down, once it is inside the split pane.
        second = new ViewersPanel(Collections.<AnnotatedPluginDocument>emptyList(), menuHelper, viewerLocation, SaveChangesPrompt.DEFAULT_OPTIONS);
        second.getSaveAction().addPropertyChangeListener(saveListener);
        splitVertically = vertical;
        JSplitPane splitPane = new JSplitPane(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT, true, first, second);
        // Extra space is shared equally between the two panels.
        splitPane.setResizeWeight(0.5);
        splitPane.setBorder(null);
        viewersHolder.removeAll();
        viewersHolder.add(splitPane, BorderLayout.CENTER);
        // Only second is loaded; first keeps its viewers, and no whenReady is passed.
        second.setDocuments(first.getDocuments(), null);
        viewersHolder.revalidate();
        viewersHolder.repaint();
    }

    /** Shows panel (the Download / Cancel bar of summary documents) above the viewers; null removes it. */
    public void setDownloadAndCancelPanel(JComponent panel) {
        // Only one bar at a time: the old one is taken out before the new one goes in.
        if (downloadAndCancelPanel != null) {
            remove(downloadAndCancelPanel);
        }
        downloadAndCancelPanel = panel;
        if (panel != null) {
            add(panel, BorderLayout.NORTH);
        }
        revalidate();
        repaint();
    }

    /**
     * The documents shown here are opening in a window of their own; the viewers here let go of them
     * (their unsaved changes were dealt with by the caller).
     */
    public void sameDocumentsBeingOpenedInNewWindow() {
        // With its save action disabled, the prompt in the panel's clear returns true without
        // asking, so the viewers are dropped without a dialog.
        for (ViewersPanel panel : getPanels()) {
            panel.getSaveAction().setEnabled(false);
            panel.clear(NoLongerViewedReason.NO_SPECIFIC_REASON);
        }
        updateSaveAction();
    }

    /**
     * second is changed before first, so a cancel in second leaves both untouched. If second
     * accepts but first refuses, second is put back on first's old documents. For example, both
     * show A and B is chosen: second switches to B, the user cancels in first, and second returns
     * to A. whenReady goes only to first.
     */
    public boolean setDocuments(List<AnnotatedPluginDocument> documents, Runnable whenReady) {
        List<AnnotatedPluginDocument> previous = first.getDocuments();
        if (second != null && !second.setDocuments(documents, null)) {
            return false;
        }
        if (!first.setDocuments(documents, whenReady)) {
            if (second != null) {
                second.setDocuments(previous, null);
            }
            return false;
        }
        return true;
    }

    public List<AnnotatedPluginDocument> getDocuments() {
        return first.getDocuments();
    }

    /**
     * Stops at the first panel that refuses; if second refuses, first has already been cleared.
     */
    public boolean clear(NoLongerViewedReason reason) {
        for (ViewersPanel panel : getPanels()) {
            if (!panel.clear(reason)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both panels are disposed, but second keeps its reference.
     */
    public void dispose() {
        for (ViewersPanel panel : getPanels()) {
            panel.getSaveAction().removePropertyChangeListener(saveListener);
            panel.dispose();
        }
    }

    public GeneiousAction getSaveAction() {
        return saveAction;
    }

    /**
     * Enabled when at least one panel has something to save.
     */
    private void updateSaveAction() {
        boolean enabled = false;
        for (ViewersPanel panel : getPanels()) {
            enabled |= panel.getSaveAction().isEnabled();
        }
        saveAction.setEnabled(enabled);
    }

    /**
     * True if either panel is in the middle of its save loop.
     */
    public boolean isAnyViewerCurrentlySaving() {
        for (ViewersPanel panel : getPanels()) {
            if (panel.isAnyViewerCurrentlySaving()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each panel lifts its own restriction with no callback, and the given callback runs here
     * once, whether or not a panel did anything.
     */
    public void removeDocumentRestriction(Runnable documentRestriction) {
        for (ViewersPanel panel : getPanels()) {
            panel.removeDocumentRestriction(null);
        }
        if (documentRestriction != null) {
            documentRestriction.run();
        }
    }

    /**
     * Both panels follow the same editing state, so one reason shows on both save actions.
     */
    public void setEditingEnabled(boolean enabled, String reason) {
        for (ViewersPanel panel : getPanels()) {
            panel.setEditingEnabled(enabled, reason);
        }
    }

    /**
     * Only the panel that currently displays this wrapper selects it; if neither does, nothing
     * happens.
     */
    public void setSelectedViewer(DocumentViewerWrapper viewer) {
        for (ViewersPanel panel : getPanels()) {
            if (panel.getViewerWrappersWithSelectedFirst().contains(viewer)) {
                panel.setSelectedViewer(viewer);
                return;
            }
        }
    }

    /**
     * Looks only in first; viewers in second cannot be selected by key.
     */
    public JComponent setSelectedViewer(String viewerKey) {
        return first.setSelectedViewer(viewerKey);
    }

    /**
     * Because first shows the same documents as second, the document queries from here on ask only
     * first.
     */
    public boolean isAnyDocumentDeleted() {
        return first.isAnyDocumentDeleted();
    }

    public DocumentViewerWrapper getSelectedViewerWrapper() {
        return first.getSelectedViewerWrapper();
    }

    /**
     * first's wrappers, selected first, followed by second's in the same order.
     */
    public List<DocumentViewerWrapper> getViewerWrappersWithSelectedFirst() {
        List<DocumentViewerWrapper> wrappers = new ArrayList<DocumentViewerWrapper>(first.getViewerWrappersWithSelectedFirst());
        if (second != null) {
            wrappers.addAll(second.getViewerWrappersWithSelectedFirst());
        }
        return wrappers;
    }

    public String getNameForDocuments() {
        return first.getNameForDocuments();
    }

    public boolean isViewingDocument(AnnotatedPluginDocument doc) {
        return first.isViewingDocument(doc);
    }

    public void addTabChangeListener(org.virion.jam.util.SimpleListener listener) {
        first.addTabChangeListener(listener);
    }

    /**
     * Test hook applied to both panels.
     */
    void clearStuffForTesting() {
        for (ViewersPanel panel : getPanels()) {
            panel.clearStuffForTesting();
        }
    }
}
