/*
 * Supplies the viewer for documents whose creating plugin cannot be found. createViewer builds a
 * preview card with the title, type label and icon taken from the selected documents and their
 * classes, plus a singular or plural explanation. The factory is excluded from secondary frames.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.DummyDocument;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.documents.DocumentTypeRegistry;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JComponent;

public class DummyDocumentViewerFactory extends DocumentViewerFactory {
    public String getName() {
        return "Unloadable Document";
    }

    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return "This viewer is displayed when a document is selected which can no longer be loaded. This normally happens if the plugin which created the document has been removed from " + ProductInfo.getProductName() + ".";
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.HIGHEST;
    }

    @Override
    public boolean loadInternalPluginDocuments() {
        return false;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts from one up to Integer.MAX_VALUE DummyDocument instances selected at once.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(DummyDocument.class, 1, Integer.MAX_VALUE)};
    }

    public boolean isDisplayableInSecondaryFrame() {
        return false;
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] docList) {
        String name;
        // Several documents share a generic title; a single document shows its own name.
        if(docList.length > 1) {
            name = "Documents with no plugin";
        }
        else {
            name = docList[0].getName();
        }

        String typeString = null;
        Class[] classes = DocumentList.DocumentListUtils.getDocumentClasses(Arrays.asList(docList));
        Icon icon = DocumentTypeRegistry.getIcon(classes);
        // For several documents, types without a readable name are skipped. The first differing
        // name turns the label into "Mixed document" and ends the loop, and the result is then
        // pluralised.
        if(docList.length != 1) {
            for(Class documentClass : classes) {
                String toCompare = DocumentTypeRegistry.getDocumentType(documentClass).humanReadableName;
                if(typeString != null && toCompare != null && !toCompare.equals(typeString)) {
                    typeString = "Mixed document";
                    break;
                }
                if(toCompare != null) typeString = toCompare;
            }
            if(typeString != null) {
                if(typeString.endsWith("y")) {
                    // A trailing "y" becomes "ies", so "Assembly" turns into "Assemblies"; other
                    // names just gain "s", as in "Mixed documents".
                    typeString = typeString.substring(0, typeString.length() - 1) + "ie";
                }
                typeString += "s";
            }
        }
        else {
            // A single document uses its type's readable name, which may be null.
            typeString = DocumentTypeRegistry.getDocumentType(classes[0]).humanReadableName;
        }

        boolean multiple = docList.length > 1;
        // Example: two documents give "These documents could not be loaded because the plugins
        // that created them could not be found."
        String description = (multiple ? "These documents" : "This document") + " could not be loaded because the plugin" + (multiple ? "s" : "") + " that created " + (multiple ? "them" : "it") + " could not be found.";

        // A fixed 450 by 150 card, with no action button.
        final SpecialDocumentPreview preview = new SpecialDocumentPreview(icon, name, typeString, description, null, null, 450, 150);

        return new DocumentViewer() {
            public JComponent getComponent() {
                return preview;
            }
        };
    }
}
