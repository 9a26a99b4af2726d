package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;

import javax.swing.*;
import java.awt.*;

/**
 * One tab of a viewers panel: a document viewer made by a factory (with its toolbar), or a fixed
 * component such as the document table. Its name is the tab title. It holds the viewer's incoming
 * message handler and the outgoing handler the panel gives it, and remembers the revision numbers of
 * the documents it was made for.
 */
public class DocumentViewerWrapper extends JPanel {
    private final DocumentViewerFactory factory;
    private final DocumentViewer viewer;
    private final JComponent component;
    private final AbstractViewersPanel panel;
    private final DocumentViewerMessageHandler incomingHandler;
    private final AnnotatedPluginDocument[] documents;
    private final int[] revisionNumbers;
    private DocumentViewerMessageHandler outgoingHandler;

    /** A fixed tab showing component (not made by a factory). */
    public DocumentViewerWrapper(JComponent component, AbstractViewersPanel panel, DocumentViewerMessageHandler incomingHandler, String name) {
        super(new BorderLayout());
        this.factory = null;
        this.viewer = null;
        this.component = component;
        this.panel = panel;
        this.incomingHandler = incomingHandler;
        this.documents = new AnnotatedPluginDocument[0];
        this.revisionNumbers = new int[0];
        setName(name);
        setOpaque(false);
        add(component, BorderLayout.CENTER);
    }

    /** A tab showing viewer, made by factory for documents. */
    public DocumentViewerWrapper(DocumentViewerFactory factory, DocumentViewer viewer, AbstractViewersPanel panel, AnnotatedPluginDocument[] documents) {
        super(new BorderLayout());
        this.factory = factory;
        this.viewer = viewer;
        this.component = viewer.getComponent();
        this.panel = panel;
        this.incomingHandler = viewer.getIncomingMessageHandler();
        this.documents = documents.clone();
        this.revisionNumbers = new int[documents.length];
        for (int i = 0; i < documents.length; i++) {
            revisionNumbers[i] = documents[i].getRevisionNumber();
        }
        setName(factory.getName());
        setOpaque(false);
        if (viewer.getActionProvider() != null && panel instanceof ViewersPanel && ((ViewersPanel) panel).getMenuHelper() != null) {
            add(new ViewerToolbar(component, viewer.getActionProvider(), factory).getToolbar(), BorderLayout.NORTH);
        }
        if (component != null) {
            add(component, BorderLayout.CENTER);
        }
    }

    public DocumentViewerFactory getViewerFactory() {
        return factory;
    }

    public DocumentViewer getDocumentViewer() {
        return viewer;
    }

    /** The viewer's component (or the fixed component). */
    public JComponent getComponent() {
        return component;
    }

    public ActionProvider getActionProvider() {
        return viewer == null ? null : viewer.getActionProvider();
    }

    public GeneiousAction getSaveAction() {
        ActionProvider provider = getActionProvider();
        return provider == null ? null : provider.getSaveAction();
    }

    public boolean isSaveActionEnabled() {
        GeneiousAction save = getSaveAction();
        return save != null && save.isEnabled();
    }

    public NoLongerViewedListener getNoLongerViewedListener() {
        return viewer == null ? null : viewer.getNoLongerViewedListener();
    }

    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return incomingHandler;
    }

    public DocumentViewerMessageHandler getOutgoingMessageHandler() {
        return outgoingHandler;
    }

    /** Gives the viewer the handler through which its messages reach the other viewers. */
    public void setOutgoingMessageHandler(DocumentViewerMessageHandler handler) {
        this.outgoingHandler = handler;
        if (viewer != null) {
            viewer.setOutgoingMessageHandler(handler);
        }
    }

    public AnnotatedPluginDocument[] getDocuments() {
        return documents.clone();
    }

    /** Whether any document shown has been changed (saved with a new revision) since the viewer was made. */
    public boolean haveDocumentRevisionNumbersChanged() {
        for (int i = 0; i < documents.length; i++) {
            if (documents[i].getRevisionNumber() != revisionNumbers[i]) {
                return true;
            }
        }
        return false;
    }

    /** The viewers panel this tab belongs to. */
    public AbstractViewersPanel getParentWindowComponent() {
        return panel;
    }
}
