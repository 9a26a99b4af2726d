/*
 * Links the document viewers that show the same list of documents, so a message or a sequence
 * selection made in one viewer reaches the others, and keeps each panel's editing state up to
 * date. Two static maps tie each document list to its viewer group and each panel to its list:
 * registerViewer creates a group or reuses one and installs an outgoing handler on the wrapper,
 * and unregisterViewer removes the panel and drops the group once it has no panels left. Once
 * registerOperationListener has been called, operation start and finish events change a
 * per-document count. When a document's count first becomes nonzero or returns to zero, every
 * group holding that document recomputes its editing state through ThreadUtilities.invokeLater.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.common.operations.OperationManagerListeners;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ISeekDocumentFrame;
import com.nordedex.iseek.plugin.NoDocumentViewerFactory;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import com.nordedex.utilities.EdtUtilities;

import java.awt.Container;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;

import org.jdom.Element;

public class MessageHandlerManager {

    /**
     * Keyed by list equality, so registrations whose lists hold the same documents in the same
     * order share one group.
     */
    private static final Map<List<AnnotatedPluginDocument>, DocumentViewerGroup> groupsByDocuments = new HashMap<List<AnnotatedPluginDocument>, DocumentViewerGroup>();
    /**
     * Weak keys let a discarded panel be collected, and the value is the same copied list that
     * serves as the group's key, which is how unregisterViewer finds the group.
     */
    private static final Map<ViewersPanel, List<AnnotatedPluginDocument>> panelDocuments = new WeakHashMap<ViewersPanel, List<AnnotatedPluginDocument>>();


    public static synchronized void registerViewer(List<AnnotatedPluginDocument> documents, DocumentViewerWrapper viewerWrapper, ViewersPanel viewersPanel) {
        if(viewerWrapper.getViewerFactory() instanceof NoDocumentViewerFactory) {
            return;        
        }
        if(documents.isEmpty()) {
            // If no documents, can't register message handlers with them.
            return;
        }
        // Copied so that later changes to the caller's list cannot alter a key that is already in
        // the hash map.
        List<AnnotatedPluginDocument> copy = new ArrayList<AnnotatedPluginDocument>(documents);
        DocumentViewerGroup group = groupsByDocuments.get(copy);
        if(group == null) {
            group = new DocumentViewerGroup(copy);
            groupsByDocuments.put(copy, group);
        }

        // A panel is tied to a single document list, so registering it with a different list
        // throws until unregisterViewer has been called for it.
        if (!panelDocuments.containsKey(viewersPanel)) {
            panelDocuments.put(viewersPanel, copy);
        } else if(!panelDocuments.get(viewersPanel).equals(copy)) {
            throw new IllegalStateException("ViewersPanel should have been removed from MessageHandlerManager before changing its documents");
        }
        group.addWrapper(viewerWrapper, viewersPanel);
    }
    
    /**
     * An unknown panel is ignored, and removing a group's last panel discards the group, so a
     * later registration starts a new group with editing enabled.
     */
    public static synchronized void unregisterViewer(ViewersPanel viewersPanel) {
        List<AnnotatedPluginDocument> documents= panelDocuments.get(viewersPanel);
        if(documents == null) {
            return;
        }
        DocumentViewerGroup group = groupsByDocuments.get(documents);
        group.removePanel(viewersPanel);

        if(group.hasNoPanels()) {
            groupsByDocuments.remove(documents);
        }
        panelDocuments.remove(viewersPanel);
    }
    
    /**
     * Does nothing unless the list equals a registered one, and passes no source handler, so no
     * viewer in the group is skipped as the sender.
     */
    public static synchronized void propagateSelection(List<AnnotatedPluginDocument> documents, SequenceSelection selection, ViewersPanel viewersPanel) {
        DocumentViewerGroup group = groupsByDocuments.get(documents);
        if(group != null) {
            group.selectInViewers(selection, "", null, viewersPanel);
        }
    }

    /**
     * The state is stored on the group and pushed to every panel in it.
     */
    public static synchronized void setEditingEnabled(List<AnnotatedPluginDocument> documents, boolean enabled, String reason) {
        DocumentViewerGroup group = groupsByDocuments.get(documents);
        if(group != null) {
            group.setEditingState(enabled, reason);
        }
    }

    public static synchronized void refreshEditing(List<AnnotatedPluginDocument> documents) {
        DocumentViewerGroup group = groupsByDocuments.get(documents);
        if(group != null) {
            group.updateAllEditing();
        }
    }

    /**
     * All the viewers registered for one document list, across every panel that shows that list.
     */
    private static class DocumentViewerGroup {
        /**
         * Maps each wrapper to its incoming handler and is guarded by its own monitor, because the
         * outgoing handlers read it without holding the manager's class lock.
         */
        private final WeakHashMap<DocumentViewerWrapper, DocumentViewerMessageHandler> wrapperHandlers = new WeakHashMap<DocumentViewerWrapper, DocumentViewerMessageHandler>();
        /**
         * Set once selectInViewers starts, after which setSequenceSelection from a wrapper other
         * than the panel's selected one is refused.
         */
        private final AtomicBoolean selecting = new AtomicBoolean(false);
        /**
         * True only while one handler is being given a selection, so a handler that calls back
         * into selectInViewers returns false at once instead of echoing the selection.
         */
        private final AtomicBoolean applyingSelection = new AtomicBoolean(false);
        private final List<AnnotatedPluginDocument> documents;
        private final Map<ViewersPanel, List<DocumentViewerWrapper>> panelWrappers = new HashMap<ViewersPanel, List<DocumentViewerWrapper>>();

        public void addWrapper(final DocumentViewerWrapper wrapper, final ViewersPanel panel) {
            List<DocumentViewerWrapper> wrappers = panelWrappers.get(panel);
            if(wrappers == null) {
                wrappers = new ArrayList<DocumentViewerWrapper>();
                panelWrappers.put(panel, wrappers);
            }
            wrappers.add(wrapper);
            // A wrapper without an incoming handler is still listed under its panel and can send
            // messages, but it receives none.
            final DocumentViewerMessageHandler incomingHandler = wrapper.getIncomingMessageHandler();
            if(incomingHandler != null) {
                synchronized (wrapperHandlers) {
                    wrapperHandlers.put(wrapper, incomingHandler);
                }
            }
            wrapper.setOutgoingMessageHandler(new DocumentViewerMessageHandler() {
                public boolean handleMessage(Element message, String statusMessage, boolean optionalSynchronousSelectionChange) {
                    boolean wasHandled = false;
                    Set<Map.Entry<DocumentViewerWrapper,DocumentViewerMessageHandler>> entries = copyHandlers();
                    for(Map.Entry<DocumentViewerWrapper,DocumentViewerMessageHandler> entry : entries) {
                        DocumentViewerMessageHandler handler = entry.getValue();
                        // Every handler except the sender's own is offered the message, and when a
                        // synchronous selection change is asked for, each handler that accepts it
                        // becomes the panel's selected viewer in turn, so the last one wins.
                        if(handler != incomingHandler && handler.handleMessage(message, statusMessage, optionalSynchronousSelectionChange)) {
                            if(optionalSynchronousSelectionChange) {
                                panel.setSelectedViewer(entry.getKey());
                            }
                            wasHandled = true;
                        }
                    }
                    return wasHandled;
                }

                public boolean setSequenceSelection(SequenceSelection selection, String visibilityOperationType) {
                    EdtUtilities.assertEventDispatchThread();
                    // Refused only when the panel has a selected viewer, that viewer is not this
                    // wrapper, and a selection has already started in this group.
                    if(panel.getSelectedViewerWrapper() != null && panel.getSelectedViewerWrapper() != wrapper && selecting.get()) {
                        return false;
                    }                    
                    return selectInViewers(selection, visibilityOperationType, incomingHandler, panel);
                }
            });

            // A new wrapper takes the group's editing state through updateEditing, including
            // the running-operation check.
            updateEditing(panel);
        }

        private Set<Map.Entry<DocumentViewerWrapper, DocumentViewerMessageHandler>> copyHandlers() {
            // copy handlers as underlying map is weak and can be garbage collected at any time
            Set<Map.Entry<DocumentViewerWrapper,DocumentViewerMessageHandler>> entries;
            synchronized (wrapperHandlers) {
                entries = new HashSet<Map.Entry<DocumentViewerWrapper, DocumentViewerMessageHandler>>(wrapperHandlers.entrySet());
            }
            return entries;
        }

        /**
         * Drops the incoming handlers of this panel's wrappers so they stop receiving group
         * messages.
         */
        public void removePanel(ViewersPanel panel) {
            List<DocumentViewerWrapper> wrappers = panelWrappers.get(panel);
            if(wrappers != null) {
                for(DocumentViewerWrapper wrapper : wrappers) {
                    synchronized (wrapperHandlers) {
                        wrapperHandlers.remove(wrapper);
                    }
                }
                panelWrappers.remove(panel);
            }
        }

        public boolean hasNoPanels() {
            return panelWrappers.isEmpty();
        }

        DocumentViewerGroup(List<AnnotatedPluginDocument> documents) {
            this.documents = documents;
        }

        /**
         * Publishes the selection first, to OperationRegistry for a main-frame panel or otherwise
         * to the enclosing ISeekDocumentFrame, then offers it to the viewers and returns true if
         * any of them accepts it.
         */
        boolean selectInViewers(SequenceSelection sequenceSelection, String visibilityOperationType, final DocumentViewerMessageHandler selectionPropogatedFrom, ViewersPanel panel) {
            if(applyingSelection.get()) {
                return false;
            }
            selecting.set(true);

            if(panel.getViewerLocation() == SaveChangesPrompt.ViewerLocation.MAIN_FRAME) {
                OperationRegistry.setSequenceSelection(documents, sequenceSelection);
            } else {
                Container ancestor = panel.getTopLevelAncestor();
                if(ancestor instanceof ISeekDocumentFrame) {
                    ISeekDocumentFrame frame = (ISeekDocumentFrame)ancestor;
                    frame.setSequenceSelection(sequenceSelection);
                }
            }


            List<DocumentViewerWrapper> wrappers = panelWrappers.get(panel);
            // A panel with no wrappers in this group returns false, but only after the selection
            // has been published.
            if (wrappers == null) {
                return false;
            }
            boolean changed = false;
            // Walks the handlers of the whole group, not just this panel, and relies on the
            // root-pane check to keep viewers in other windows out.
            for (Map.Entry<DocumentViewerWrapper, DocumentViewerMessageHandler> entry : copyHandlers()) {
                DocumentViewerMessageHandler handler = entry.getValue();
                if(handler == selectionPropogatedFrom) {
                    continue;
                }
                DocumentViewerWrapper wrapper = entry.getKey();

                // Skips viewers whose document revision numbers have changed, as well as viewers
                // that sit in a different window.
                if (!wrapper.haveDocumentRevisionNumbersChanged() && sharesRootPane(wrapper, panel)) {
                    applyingSelection.set(true);
                    boolean handleSuccess = handler.setSequenceSelection(sequenceSelection, visibilityOperationType);
                    applyingSelection.set(false);
                    if (handleSuccess) {
                        changed = true;
                    }
                }
            }

            return changed;
        }

        /**
         * Two components are in the same window when their root panes are the same object.
         */
        private boolean sharesRootPane(DocumentViewerWrapper wrapper, ViewersPanel panel) {
            return ((JComponent)wrapper.getParentWindowComponent()).getRootPane() == panel.getRootPane();
        }

        private void updateAllEditing() {
            for(Map.Entry<ViewersPanel, List<DocumentViewerWrapper>> entry : panelWrappers.entrySet()) {
                updateEditing(entry.getKey());
            }
        }

        /**
         * A running operation overrides an enabled state with its own reason, while an explicit
         * disable keeps the reason that was given with it.
         */
        private void updateEditing(ViewersPanel panel) {
            boolean enabled = editingEnabled;
            String reason = editingDisabledReason;
            if(editingEnabled && hasRunningOperation(documents)) {
                enabled = false;
                reason = "This document cannot be edited while an operation is running on it.";
            }
            panel.setEditingEnabled(enabled, reason);
        }

        /**
         * A group starts with editing enabled and no reason, and setEditingState changes this for
         * all its panels.
         */
        private boolean editingEnabled = true;
        private String editingDisabledReason = null;
        public void setEditingState(boolean isEnabled, String reason) {
            this.editingEnabled = isEnabled;
            this.editingDisabledReason = reason;
            updateAllEditing();
        }
    }

    /**
     * Number of running operations per document, read and written under the class lock through
     * changeOperationCount and hasRunningOperation.
     */
    private static Map<AnnotatedPluginDocument, DocumentOperationCount> documentOperationCounts  = new HashMap<AnnotatedPluginDocument, DocumentOperationCount>();

    private static class DocumentOperationCount {
        private final AnnotatedPluginDocument document;
        private int count;

        public DocumentOperationCount(AnnotatedPluginDocument document) {
            this.document = document;
        }

        /**
         * Triggers a refresh only on a transition: with two overlapping operations the count goes
         * 0→1 (refresh), 1→2, 2→1, then 1→0 (refresh).
         */
        public void adjust(boolean addition) {
            count += (addition ? 1 : -1);
            if(count == (addition ? 1 : 0)) {
                for(final DocumentViewerGroup group : groupsByDocuments.values()) {
                    if(group.documents.contains(document)) {
                        // Deferred through invokeLater, so editing changes after the operation
                        // count has already changed.
                        ThreadUtilities.invokeLater(new Runnable() {
                            public void run() {
                                group.updateAllEditing();
                            }
                        });
                    }
                }
            }
        }
    }

    static synchronized void changeOperationCount(List<AnnotatedPluginDocument> documents, boolean addition) {
        for(AnnotatedPluginDocument document : documents) {
            DocumentOperationCount count = documentOperationCounts.get(document);
            if(count == null) {
                count = new DocumentOperationCount(document);
                documentOperationCounts.put(document, count);
            }
            count.adjust(addition);
            // Zero counts are removed from the map, so the next operation on that document starts
            // a new counter.
            if(count.count == 0) {
                documentOperationCounts.remove(document);
            }
        }
    }

    /**
     * True if at least one of the documents has an operation running.
     */
    private static synchronized boolean hasRunningOperation(List<AnnotatedPluginDocument> documents) {
        for(AnnotatedPluginDocument document : documents) {
            DocumentOperationCount count = documentOperationCounts.get(document);
            if(count != null && count.count > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Until this listener is added, no operation counts are kept and running operations never
     * disable editing.
     */
    public static void registerOperationListener() {
        OperationManagerListeners.addListener(new OperationManagerListeners.OperationStateListener() {
            public void operationStarted(OperationManagerCallback callback) {
                changeOperationCount(callback.getDocuments(), true);
            }

            public void operationFinished(OperationManagerCallback callback) {
                changeOperationCount(callback.getDocuments(), false);
            }
        });
    }
}
