package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.DocumentProxyFactory;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Static access to document services: creating, finding, duplicating and selecting documents.
 * The work is done by the installed {@link Implementation} (DocumentUtilitiesImplementation, installed
 * on first use if none is).
 */
public class DocumentUtilities {
    private static volatile Implementation implementation;

    public interface Implementation {
        AnnotatedPluginDocument createAnnotatedPluginDocument(PluginDocument pluginDocument, ProgressListener progress);

        AnnotatedPluginDocument createAnnotatedPluginDocument(Element xml, ElementProvider elementProvider, boolean assignNewUrn) throws XMLSerializationException;

        AnnotatedPluginDocument getDocumentByURN(URN urn);

        List<AnnotatedPluginDocument> addAndReturnGeneratedDocuments(List<AnnotatedPluginDocument> inputDocuments, boolean rerunnable, List<AnnotatedPluginDocument> generatedDocuments);

        AnnotatedPluginDocument duplicateDocument(AnnotatedPluginDocument document, boolean duplicateReferencedDocuments);

        AnnotatedPluginDocument duplicateDocumentThrowingDocumentOperationExceptionOnFailure(AnnotatedPluginDocument document, boolean duplicateReferencedDocuments) throws DocumentOperationException;

        boolean goToDocuments(List<URN> urns, com.nordedex.geneious.publicapi.plugin.SequenceSelection selection);

        void unselectDocuments();

        List<AnnotatedPluginDocument> getSelectedDocuments();

        void rerunOperation(OperationRecordDocument operationRecord, ProgressListener progress, List<AnnotatedPluginDocument> inputDocuments) throws DocumentOperationException;
    }

    public static void setImplementation(Implementation implementation) {
        DocumentUtilities.implementation = implementation;
    }

    /** Installs DocumentUtilitiesImplementation on first use when nothing else has been installed. */
    private static Implementation get() {
        if (implementation == null) {
            DocumentUtilitiesImplementation.setImplementation();
        }
        return implementation;
    }

    public static AnnotatedPluginDocument createAnnotatedPluginDocument(PluginDocument pluginDocument) {
        return createAnnotatedPluginDocument(pluginDocument, ProgressListener.EMPTY);
    }

    /** @return null if the progress listener cancels */
    public static AnnotatedPluginDocument createAnnotatedPluginDocument(PluginDocument pluginDocument, ProgressListener progress) {
        return get().createAnnotatedPluginDocument(pluginDocument, progress);
    }

    /** Reads a document written by AnnotatedPluginDocument's XML form. */
    public static AnnotatedPluginDocument createAnnotatedPluginDocument(Element xml, ElementProvider elementProvider, boolean assignNewUrn) throws XMLSerializationException {
        return get().createAnnotatedPluginDocument(xml, elementProvider, assignNewUrn);
    }

    /** @return the document with this URN in a connected database, or null */
    public static AnnotatedPluginDocument getDocumentByURN(URN urn) {
        return get().getDocumentByURN(urn);
    }

    /** @return the annotated document a loaded plugin document belongs to, or null */
    public static AnnotatedPluginDocument getAnnotatedPluginDocumentThatContains(PluginDocument document) {
        return DocumentProxyFactory.getContainingDocument(document);
    }

    public static List<AnnotatedPluginDocument> addAndReturnGeneratedDocuments(List<AnnotatedPluginDocument> inputDocuments, boolean rerunnable, List<AnnotatedPluginDocument> generatedDocuments) {
        return get().addAndReturnGeneratedDocuments(inputDocuments, rerunnable, generatedDocuments);
    }

    public static AnnotatedPluginDocument duplicateDocument(AnnotatedPluginDocument document, boolean duplicateReferencedDocuments) {
        return get().duplicateDocument(document, duplicateReferencedDocuments);
    }

    public static AnnotatedPluginDocument duplicateDocumentThrowingDocumentOperationExceptionOnFailure(AnnotatedPluginDocument document, boolean duplicateReferencedDocuments) throws DocumentOperationException {
        return get().duplicateDocumentThrowingDocumentOperationExceptionOnFailure(document, duplicateReferencedDocuments);
    }

    /** Shows the documents in the main window's table. */
    public static boolean selectDocuments(List<URN> urns) {
        return get().goToDocuments(urns, null);
    }

    public static void unselectDocuments() {
        get().unselectDocuments();
    }

    public static List<AnnotatedPluginDocument> getSelectedDocuments() {
        return get().getSelectedDocuments();
    }

    /**
     * @return name, or name followed by " 2", " 3"... so that it differs from every name in
     * namesInUse and from the documents already in destination
     */
    public static String getUniqueNameForDocument(String name, WritableDatabaseService destination, Set<String> namesInUse) throws DatabaseServiceException {
        Set<String> taken = new java.util.HashSet<String>(namesInUse);
        if (destination != null) {
            for (AnnotatedPluginDocument document : destination.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY)) {
                taken.add(document.getName());
            }
        }
        if (!taken.contains(name)) {
            return name;
        }
        int i = 2;
        while (taken.contains(name + " " + i)) {
            i++;
        }
        return name + " " + i;
    }
}
