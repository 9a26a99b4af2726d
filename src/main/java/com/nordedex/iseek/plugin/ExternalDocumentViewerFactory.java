/*
 * Supplies a preview card for documents that can be opened only in an external program.
 * createViewer derives a title, type label and icon from the documents' classes and attaches a
 * button action that exports each document and opens it in its external viewer. The factory
 * declares low view precedence.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.geneious.common.documents.DocumentTypeRegistry;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporterAndExternalViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.doctable.ViewerLauncher;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;

public class ExternalDocumentViewerFactory extends DocumentViewerFactory {
    public String getName() {
        return "External Document";
    }

    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return "The selected document can only be viewed in an external program. To view the document in its associated program, click \"View Document\" or open the document in a new window.";
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOW;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // No signatures: this factory is never matched by a document selection.
        return new DocumentSelectionSignature[0];
    }

    public DocumentViewer createViewer(final AnnotatedPluginDocument[] docList) {
        Class[] classes = DocumentList.DocumentListUtils.getDocumentClasses(Arrays.asList(docList));
        // Fails with IllegalArgumentException when the documents yield no classes.
        if(classes.length < 1) {
            throw new IllegalArgumentException("no documents supplied");
        }
        // The button text, title and type label branch on the number of document classes, not on
        // the number of documents.
        String buttonText = classes.length > 1 ? "View Documents" : "View Document";
        String name = classes.length > 1 ? "External documents" : docList[0].getName();
        
        String typeString = null;
        if(classes.length != 1) {
            // With several classes, the first name that differs from the previous one yields
            // "Mixed document" and stops the loop. The label is then pluralised, for example
            // "Library" to "Libraries".
            for(Class documentClass : classes) {
                String toCompare = DocumentTypeRegistry.getDocumentType(documentClass).humanReadableName;
                if(typeString != null && !toCompare.equals(typeString)) {
                    typeString = "Mixed document";
                    break;
                }
                typeString = toCompare;
            }
            if(typeString != null) {
                if(typeString.endsWith("y")) {
                    typeString = typeString.substring(0, typeString.length() - 1) + "ie";
                }
                typeString += "s";
            }
        }
        else {
            typeString = DocumentTypeRegistry.getDocumentType(classes[0]).humanReadableName;
        }

        // A missing or empty label falls back to "External Document".
        if(typeString == null || typeString.equals("")) {
            typeString = "External Document";
        }

        Icon icon = DocumentTypeRegistry.getIcon(classes);
        
        AbstractAction action = new AbstractAction(buttonText) {
            public void actionPerformed(ActionEvent e) {
                // Documents are opened one after another. A document without an external viewer is
                // skipped, and an IOException from loading or exporting is shown in an error
                // dialog before the next document is tried.
                for(AnnotatedPluginDocument docToExport : docList) {
                    DocumentFileExporterAndExternalViewer viewer = ViewerLauncher.findViewer(docToExport);
                    if(viewer != null) {
                        try {
                            ViewerLauncher.exportAndView(viewer, docToExport.getDocumentOrThrow(IOException.class));
                        } catch (IOException e1) {
                            Dialogs.showMessageDialog(e1.getMessage(), "Error", null, Dialogs.DialogIcon.ERROR);
                        }
                    }
                }

            }
        };
        // Platforms other than Mac get 25 extra pixels, giving a card height of 165 instead of
        // 140.
        final SpecialDocumentPreview preview = new SpecialDocumentPreview(icon, name, typeString, "Double click document line to view document in external viewer", action, null, 530, 140 + (SystemUtilities.isMac() ? 0 : 25));

        return new DocumentViewer() {
            public JComponent getComponent() {
                return preview;
            }
        };
    }
}
