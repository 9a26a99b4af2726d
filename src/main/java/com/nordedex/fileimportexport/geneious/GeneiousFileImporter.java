/*
 * Recognises and imports the program's own file format, either gzip-compressed or as plain XML
 * whose root element is geneious. Both import paths go through the private read helper. It passes
 * one file at a time to DocumentExportSupport.importGeneiousFiles, and it turns a cancelled
 * progress listener or an unsuccessful ImportResult into a DocumentImportException. The
 * single-file path only hands documents to the callback. The batch path stores documents in the
 * destination when one is given, and otherwise routes them through the callback.
 */
package com.nordedex.fileimportexport.geneious;

import com.nordedex.geneious.common.privateapi.InternalDocumentFileImporter;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.iseek.application.DocumentExportSupport;
import com.nordedex.iseek.application.ImportResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Imports the native ".geneious" files written by GeneiousFileExporter and folder exports. The
 * documents (and their folders) go straight into the destination, through DocumentExportSupport.
 */
public class GeneiousFileImporter extends InternalDocumentFileImporter {

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".geneious"};
    }

    @Override
    public String getFileTypeDescription() {
        return "Geneious Format";
    }

    @Override
    public String getUniqueId() {
        return "geneious";
    }

    /**
     * The gzip header of a written file, or the root element of an uncompressed one.
     */
    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsAtStart) {
        // A leading 0x1f is the first byte of a gzip header, so the text can't be checked further;
        // the file extension decides between a firm accept and a maybe.
        if (fileContentsAtStart.startsWith("\u001f")) {
            return file.getName().toLowerCase().endsWith(".geneious") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.MAYBE;
        }
        String start = fileContentsAtStart.trim();
        // The XML declaration is skipped so that the root element can be tested; a declaration
        // with no closing "?>" leaves an empty string, which is rejected.
        if (start.startsWith("<?xml")) {
            int end = start.indexOf("?>");
            start = end < 0 ? "" : start.substring(end + 2).trim();
        }
        // Both forms are tested so that the element matches with or without attributes, while a
        // longer tag such as "<geneiousX>" is still rejected.
        return start.startsWith("<geneious>") || start.startsWith("<geneious ") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    /**
     * Reads the documents without storing them and hands each to the callback.
     */
    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // A null destination makes read return the documents without storing them anywhere.
        for (AnnotatedPluginDocument document : read(file, null, progressListener)) {
            callback.addDocument(document);
        }
    }

    /**
     * With a destination the documents are stored there; else they go to the callback only.
     */
    @Override
    public void importDocuments(List<File> files, WritableDatabaseService destination, ImportCallback callback, List<AnnotatedPluginDocument> importedDocuments, ProgressListener progressListener) throws DocumentImportException {
        for (File file : files) {
            List<AnnotatedPluginDocument> documents = read(file, destination, progressListener);
            for (AnnotatedPluginDocument document : documents) {
                // The callback is used only when there is no destination and a callback exists; if
                // it returns null, the read document is recorded instead.
                AnnotatedPluginDocument added = destination == null && callback != null ? callback.addDocument(document) : document;
                importedDocuments.add(added != null ? added : document);
            }
        }
    }

    private static List<AnnotatedPluginDocument> read(File file, WritableDatabaseService destination, ProgressListener progressListener) throws DocumentImportException {
        List<List<AnnotatedPluginDocument>> documents = new ArrayList<List<AnnotatedPluginDocument>>();
        // The support call fills the outer list, and read returns its first inner list.
        ImportResult result = DocumentExportSupport.importGeneiousFiles(java.util.Collections.singletonList(file), destination, null, documents, false, progressListener);
        // Cancellation is tested before success, so a cancelled import is thrown as Canceled
        // rather than as a failure message; progressListener must not be null.
        if (progressListener.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }
        if (!result.isSuccessful()) {
            throw new DocumentImportException(result.getMessage(), result.getFailureCause());
        }
        return documents.get(0);
    }
}
