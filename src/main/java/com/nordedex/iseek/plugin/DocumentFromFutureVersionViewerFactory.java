/*
 * Supplies the viewer for one document saved by a later product version. createViewer reads the
 * version recorded in the document, shortens it to major.minor and picks one of three messages for
 * a fixed-width preview card. The factory declares the highest view precedence.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentFromFutureVersion;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.utilities.VersionUtilities;

import javax.swing.Icon;
import javax.swing.JComponent;

public class DocumentFromFutureVersionViewerFactory extends DocumentViewerFactory {
    public String getName() {
        return "Unloadable Document";
    }

    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return "This viewer is displayed when viewing a document that was created or modified in a later version of " + ProductInfo.getProductName() + " than you are currently using.";
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.HIGHEST;
    }

    @Override
    public boolean loadInternalPluginDocuments() {
        return false;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Matches exactly one selected document of the DocumentFromFutureVersion class.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(DocumentFromFutureVersion.class, 1, 1)};
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] docs) {
        // The cast requires an AnnotatedDocumentImplementation; any other implementation throws
        // ClassCastException.
        AnnotatedDocumentImplementation annotatedPluginDocument = (AnnotatedDocumentImplementation)docs[0];
        String title = annotatedPluginDocument.getName();
        Icon icon = StandardIcons.document.getIcons().getIcon32();
        String originalVersionString = annotatedPluginDocument.getOriginalGeneiousVersion();
        String originalMajorMinorVersionString = originalVersionString;
        // Only the last component is dropped, and only when there are at least two dots: "5.6.3"
        // becomes "5.6", while "5.6" and "5" stay unchanged.
        int lastIndexOf = originalVersionString.lastIndexOf('.');
        if(originalVersionString.indexOf('.') != lastIndexOf) {
            originalMajorMinorVersionString = originalVersionString.substring(0, lastIndexOf);
        }
        String msg;
        int height = 200;
        // Any 3.5 version, such as "3.5.2", gets its own message regardless of the running
        // version.
        if(originalMajorMinorVersionString.equals("3.5")) {
            msg = "This document was created or modified by a later version of Geneious and then exported by Geneious " + originalVersionString + ". Unfortunately, due to an error Geneious 3.5 has corrupted the document and it cannot be restored. ";
        }
        else if(VersionUtilities.compareVersions(originalMajorMinorVersionString, ProductInfo.getVersion()) < 0) {
            height = 250;
            msg = "This document inconsistently states that it was stored by a previous ("
                    + originalVersionString
                    + ") and future version of Geneious. This should never happen. "
                    +"So that we know about the error and can fix it, "
                    +"please use the Support button in the Geneious toolbar to contact us"
                    +" and send us the document. It would also be helpful if "
                    +"you could tell us which version(s) of Geneious you have used in what order to modify the document.";
        }
        else {
            // In the remaining case the user is asked to upgrade to the recorded major.minor
            // version.
            msg = "This document was created or modified in a newer version of Geneious ("
                    + originalVersionString
                    + ") than you are currently using. You need to upgrade to version "
                    + originalMajorMinorVersionString
                    + " or later in order to view or modify the document.";
        }
        // The card is 450 pixels wide, and its height depends on the chosen message.
        final SpecialDocumentPreview preview = new SpecialDocumentPreview(
                icon, title, null, msg, null, null, 450, height
        );
        return new DocumentViewer() {
            public JComponent getComponent() {
                return preview;
            }
        };
    }
}
