/*
 * Builds the panel shown for a selected service: an HTML card with a database icon, the service
 * name and its description, centred near the top. Without a service, the panel shows the component
 * of a NoDocumentViewerFactory viewer when tips are enabled, and stays empty otherwise.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.RoundedShadowBorder;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.standard.preferences.IseekPreferences;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JEditorPane;
import javax.swing.border.EmptyBorder;

import org.virion.jam.panels.StatusProvider;

public class DefaultServicePanel extends ServicePanel {

    /**
     * This panel offers no status provider.
     */
    public StatusProvider getStatusProvider() {
        return null;
    }

    public DefaultServicePanel(GeneiousService service) {
        // The 75-pixel top inset pushes the card down from the panel's top edge.
        setBorder(new EmptyBorder(75, 0, 0, 0));
        setLayout(new GridBagLayout());

        if (service == null) {
            if (IseekPreferences.isShowTips()) {
                // BorderLayout replaces the grid bag so the tips component fills the panel instead
                // of keeping its preferred size.
                setLayout(new BorderLayout());
                add(new NoDocumentViewerFactory(null).createViewer(new AnnotatedPluginDocument[0]).getComponent(), BorderLayout.CENTER);
            }
            return;
        }

        StringBuilder html = new StringBuilder();
        html.append("<head>");
        html.append("<style type=\"text/css\">");
        html.append(GuiUtilities.getHtmlStylesheet());
        html.append("</style>");
        html.append("</head>");
        html.append("<body>");

        GPanel previewContainer = new GPanel(new BorderLayout());
        previewContainer.setBorder(new RoundedShadowBorder());

        String description = service.getDescription();

        // The card is HTML, so the icon is referenced by URL in an img tag.
        String iconUrl = IconUtilities.createIconUrl(StandardIcons.database.getIcons().getIcon32()).toString();

        String topPart = "<center><table><tbody><tr><td style=\"vertical-align: center;\">";
        topPart += "<img src=\"" + iconUrl + "\"></td>";
        topPart += "<td><h1>" + service.getName() + "</h1></td></tr>"+
                "</tbody></table><br>";

        if(description.startsWith("http://")) {
            topPart += "<a href=\"" + description + "\">" + service.getDescription() + "</a>";
        }
        else {
            topPart += description;
        }

        html.append(topPart);
        html.append("</body>");

        JEditorPane editorPane = new GEditorPane("text/html", html.toString());
        editorPane.setEditable(false);
        editorPane.setBorder(new EmptyBorder(30, 30, 30, 30));
        previewContainer.add(editorPane, BorderLayout.CENTER);

        GridBagConstraints constraints = new GridBagConstraints();
        // The weights claim the spare space, while NONE fill and the NORTH anchor keep the card at
        // its preferred size along the top.
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.NORTH;
        add(previewContainer, constraints);

        // The listener handles clicks on the description link in the non-editable pane.
        editorPane.addHyperlinkListener(new DefaultHyperlinkListener());
    }
}
