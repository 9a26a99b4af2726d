package com.nordedex.geneious.publicapi.plugin;

import javax.swing.*;

/**
 * Makes the printables for viewers that supply none of their own: the viewer's component painted to the
 * size asked for. initialise() is called once at start-up, before any viewer is printed or shared.
 */
public class ExtendedPrintableFactoryImplementation {
    private static volatile boolean initialised;

    public static void initialise() {
        initialised = true;
    }

    /** The viewer's own printable, or one that paints its component. */
    public static ExtendedPrintable createPrintable(DocumentViewer viewer) {
        ExtendedPrintable printable = viewer.getExtendedPrintable();
        if (printable != null) {
            return printable;
        }
        JComponent component = viewer.getComponent();
        return component == null ? null : ExtendedPrintable.forComponent(component);
    }
}
