package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * What code outside the main window asks of it (select a service, search, read the selected documents).
 * The main window installs its implementation with {@link #setImplementation}; the static methods call it,
 * and do nothing (or return nothing) while no main window exists, e.g. when headless.
 */
public abstract class MainFrameCallbacks {

    private static volatile MainFrameCallbacks implementation;

    public static void setImplementation(MainFrameCallbacks implementation) {
        MainFrameCallbacks.implementation = implementation;
    }

    protected abstract void selectService(String serviceId);

    protected abstract void recreateDocumentTableColumns();

    /** Selects the service with this unique id and runs a basic search for <code>text</code> in it. */
    protected abstract void runBasicSearch(String serviceId, String text);

    protected abstract AnnotatedPluginDocument[] getSelectedDocuments();

    /** Selects the service with this unique id in the main window's service tree. */
    public static void selectServiceInMainFrame(String serviceId) {
        MainFrameCallbacks impl = implementation;
        if (impl != null) impl.selectService(serviceId);
    }

    public static AnnotatedPluginDocument[] getSelectedDocumentsInMainFrame() {
        MainFrameCallbacks impl = implementation;
        return impl == null ? new AnnotatedPluginDocument[0] : impl.getSelectedDocuments();
    }
}
