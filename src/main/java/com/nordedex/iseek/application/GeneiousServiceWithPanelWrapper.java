package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Shows the panel of a service that brings its own panel, and keeps the service's printable for
 * export and printing.
 */
class GeneiousServiceWithPanelWrapper extends JPanel {

    private final GeneiousServiceWithPanel service;
    private final ExtendedPrintable printable;

    GeneiousServiceWithPanelWrapper(GeneiousServiceWithPanel service, JPanel panel, ExtendedPrintable printable) {
        super(new BorderLayout());
        this.service = service;
        this.printable = printable;
        add(panel, BorderLayout.CENTER);
    }

    GeneiousServiceWithPanel getService() {
        return service;
    }

    /**
     * @return what export and print render, or null if the service has none
     */
    ExtendedPrintable getExtendedPrintable() {
        return printable;
    }
}
