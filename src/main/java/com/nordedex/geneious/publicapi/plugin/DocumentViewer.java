package com.nordedex.geneious.publicapi.plugin;

import javax.swing.*;

/**
 * A view of one or more documents, made by a DocumentViewerFactory. Only getComponent is required;
 * the other parts (actions, printing, messages between viewers, "no longer viewed" notice) are optional.
 */
public abstract class DocumentViewer {
    public abstract JComponent getComponent();

    public ActionProvider getActionProvider() {
        return null;
    }

    public ExtendedPrintable getExtendedPrintable() {
        return null;
    }

    public NoLongerViewedListener getNoLongerViewedListener() {
        return null;
    }

    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return null;
    }

    public void setOutgoingMessageHandler(DocumentViewerMessageHandler handler) {
    }
}
