/*
 * Builds the fallback viewer shown when no other viewer accepts the selected documents: a preview
 * with an icon for their types, a title, and a subtitle naming the type. It asks for no internal
 * plugin documents to be loaded, and the viewer uses only the documents' names and document
 * classes.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.DocumentList.DocumentListUtils;
import com.nordedex.geneious.common.documents.DocumentTypeRegistry;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JComponent;

public class NoViewersViewerFactory extends DocumentViewerFactory {
    public String getName() {
        return "No Viewers";
    }

    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return "There are no document viewers which can display the selected document or documents. Try selecting different documents.";
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOW;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // signatures for viewers determine which documents the viewer can display
        return new DocumentSelectionSignature[] {};
    }

    public boolean isDisplayableInSecondaryFrame() {
        return false;
    }

    public boolean loadInternalPluginDocuments() {
        return false;
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        String title;
        // One document gives its own name as title; more than one gives a fixed title.
        if(annotatedDocuments.length > 1) {
            title = "Documents with no viewer";
        }
        else {
            title = annotatedDocuments[0].getName();
        }
        String subtitle = null;

        // The icon is chosen from all the document classes at once.
        Class[] classes = DocumentListUtils.getDocumentClasses(Arrays.asList(annotatedDocuments));
        Icon icon = DocumentTypeRegistry.getIconFor(classes);

        // For several documents the subtitle becomes the shared type name if every named type
        // matches, or Mixed document at the first mismatch, and is then made plural.
        if(annotatedDocuments.length != 1) {
            for(Class c : classes) {
                String humanReadableName = DocumentTypeRegistry.getDocumentType(c).humanReadableName;
                // A null type name is skipped, so it never resets the subtitle or gives Mixed.
                if(subtitle != null && (humanReadableName != null && !humanReadableName.equals(subtitle))) {
                    subtitle = "Mixed document";
                    break;
                }
                if(humanReadableName != null) subtitle = humanReadableName;
            }

            if(subtitle != null) {
                // Pluralising turns a trailing y into ies, so Assembly becomes Assemblies and
                // Mixed document becomes Mixed documents; if no class had a type name the subtitle
                // stays null.
                if(subtitle.endsWith("y")) {
                    subtitle = subtitle.substring(0, subtitle.length() - 1) + "ie";
                }
                subtitle += "s";
            }
        }
        else {
            // A single document shows its type name unchanged.
            subtitle = DocumentTypeRegistry.getDocumentType(classes[0]).humanReadableName;
        }

        // The height is 100 on Mac and 130 elsewhere.
        final SpecialDocumentPreview preview = new SpecialDocumentPreview(icon, title, subtitle, "Select different documents from the panel above", null, null, 450, SystemUtilities.isMac() ? 100 : 130);
        return new DocumentViewer() {
            public JComponent getComponent() {
                return preview;
            }
        };
    }
}
