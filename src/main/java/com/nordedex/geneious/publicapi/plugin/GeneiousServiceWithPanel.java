package com.nordedex.geneious.publicapi.plugin;

import javax.swing.*;

/** A service that shows its own panel in the main window instead of a document table. */
public abstract class GeneiousServiceWithPanel extends GeneiousService {
    /** The panel shown when the service is selected; null for the default description panel. */
    public abstract JPanel getPanel();

    /** How the panel prints or exports; null when it cannot be exported. */
    public ExtendedPrintable getExtendedPrintable() {
        return null;
    }
}
