/*
 * Supplies a low-precedence viewer whose only content is a fixed preview marking a feature as
 * pro-only. The preview uses the icon for the selected documents' classes, the feature name
 * wrapped by License.proOnlyName as its title, and the constructor's description. The factory
 * declares no selection signatures and does not load internal plugin documents. Each createViewer
 * call builds its own preview, and the returned viewer just hands that preview back.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.geneious.common.documents.DocumentTypeRegistry;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JComponent;

public class RequireProVersionViewerFactory extends DocumentViewerFactory {
    private String viewerName;
    private String featureName;
    private String description;

    public RequireProVersionViewerFactory(String viewerName, String featureName, String description) {
        this.featureName = featureName;
        this.description = description;
        this.viewerName = viewerName;
    }

    public String getName() {
        return viewerName;
    }

    public String getDescription() {
        // Always empty; the constructor's description is used only as the preview text in
        // createViewer.
        return "";
    }

    public String getHelp() {
        return null;
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOW;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[0];
    }

    public boolean loadInternalPluginDocuments(){
      return false;
    }
    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
        // No subtitle is passed to the preview.
        String subtitle = null;
        Icon icon = DocumentTypeRegistry.getIcon(DocumentList.DocumentListUtils.getDocumentClasses(Arrays.asList(documents)));
        // The preview is 450 wide, and 130 high on Mac or 150 elsewhere.
        final SpecialDocumentPreview preview = new SpecialDocumentPreview(icon, License.proOnlyName(featureName), subtitle, description, null, null, 450, SystemUtilities.isMac() ? 130 : 150);
        return new DocumentViewer() {
            @Override
            public JComponent getComponent() {
                return preview;
            }
        };
    }

}
