/*
 * Builds a placeholder viewer: a preview with a warning icon, the factory's name as title, a fixed
 * message and one button labelled with the action label. Pressing the button clears the document
 * restriction in the viewers panel of the selected database panel, so the restricted documents can
 * be shown. The three strings are fixed at construction and reused by every viewer this factory
 * creates.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServicePanelManager;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;

public class LoadDocumentsViewerFactory extends DocumentViewerFactory {

    private final String name;
    private final String message;
    private final String actionLabel;

    public LoadDocumentsViewerFactory(String name, String message, String actionLabel) {
        this.name = name;
        this.message = message;
        this.actionLabel = actionLabel;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return null;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // signatures for viewers determine which documents the viewer can display
        return new DocumentSelectionSignature[] {};
    }

    /**
     * The documents passed in are not read; each call builds a new action and preview from the
     * stored strings.
     */
    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        Icon icon = IconUtilities.getIcons("documentWarning.png").getOriginalIcon();

        AbstractAction action = new AbstractAction(actionLabel) {
            public void actionPerformed(ActionEvent e) {
                // The panel is looked up when the button is pressed, not when the viewer is built,
                // so it acts on whichever service panel is selected at that moment; only a
                // DatabaseServicePanel has the viewers panel to clear.
                ServicePanel servicePanel = ServicePanelManager.getInstance().getSelectedServicePanel();
                if(servicePanel instanceof DatabaseServicePanel) {
                    ((DatabaseServicePanel) servicePanel).getDocumentTablePanel().getViewersPanel()
                            .removeDocumentRestriction(null);
                } else {
                    assert false : "DocumentRestrictionViewerFactory displayed outside of sources panel";
                }
            }
        };
        // Passes an empty subtitle and a size of 450 by 220.
        SpecialDocumentPreview preview = new SpecialDocumentPreview(icon, name, "", message, action, null, 450, 220);
        return new LoadDocumentsViewer(preview);
    }

    public static final class LoadDocumentsViewer extends DocumentViewer {

        private SpecialDocumentPreview preview;

        public LoadDocumentsViewer(SpecialDocumentPreview preview) {
            this.preview = preview;
        }

        public JComponent getComponent() {
            return preview;
        }

    }
}
