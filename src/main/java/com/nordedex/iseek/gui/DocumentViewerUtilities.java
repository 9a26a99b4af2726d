package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintableFactoryImplementation;

/** Helpers on the viewers shown in viewer tabs. */
public class DocumentViewerUtilities {
    private DocumentViewerUtilities() {
    }

    /**
     * How the viewer prints or renders: its own printable, or its component painted to size; for a
     * fixed tab (no viewer), its component painted to size.
     */
    public static ExtendedPrintable getExtendedPrintable(DocumentViewerWrapper wrapper) {
        DocumentViewer viewer = wrapper.getDocumentViewer();
        if (viewer != null) {
            return ExtendedPrintableFactoryImplementation.createPrintable(viewer);
        }
        return wrapper.getComponent() == null ? null : ExtendedPrintable.forComponent(wrapper.getComponent());
    }
}
