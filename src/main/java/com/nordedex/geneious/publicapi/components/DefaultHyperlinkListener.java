/*
 * Reacts only to activated links that have a URL, and opens them through java.awt.Desktop when
 * browsing is supported; otherwise it does nothing.
 */
package com.nordedex.geneious.publicapi.components;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import java.awt.*;
import java.io.IOException;
import java.net.URISyntaxException;

/** Opens an activated hyperlink in the system browser. */
public class DefaultHyperlinkListener implements HyperlinkListener {
    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED || e.getURL() == null) {
            return;
        }
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(e.getURL().toURI());
            }
        } catch (IOException | URISyntaxException ex) {
            // A failed browse, or a URL that can't become a URI, is reported in a warning dialog
            // with no parent that names the link and the error.
            Dialogs.showMessageDialog("Could not open " + e.getURL() + ": " + ex.getMessage(), "Cannot Open Link", null, Dialogs.DialogIcon.WARNING);
        }
    }
}
