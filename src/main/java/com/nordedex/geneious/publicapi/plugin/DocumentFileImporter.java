package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.utilities.CompressionUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Reads documents from files of one format. The import framework picks an importer by extension
 * (getPermissibleExtensions), then by content (tentativeAutoDetect), and hands every document the
 * importer reads to an ImportCallback.
 */
public abstract class DocumentFileImporter {

    /**
     * The answer of tentativeAutoDetect for the first characters of a file.
     */
    public enum AutoDetectStatus {
        ACCEPT_FILE,
        MAYBE,
        REJECT_FILE
    }

    /**
     * Receives the documents an importer reads.
     */
    public static abstract class ImportCallback {
        /**
         * @return the stored document, or null when the document was not stored (yet)
         */
        public abstract AnnotatedPluginDocument addDocument(PluginDocument document);

        public abstract AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document);

        /**
         * Adds a document into the folder given by path (relative to the destination, '/' separated;
         * null or empty for the destination itself). Callbacks without folders ignore the path.
         */
        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, ProgressListener progressListener, String path) {
            return addDocument(document);
        }

        /**
         * Lets an importer that reads a file twice announce the nucleotide sequence names on its first
         * pass.
         * @return true if the importer should go on importing
         */
        public boolean addNucleotideSequenceNameOnFirstPass(String name) {
            return true;
        }
    }

    /**
     * @return the extensions (with the leading dot, e.g. ".fasta") of the files this importer reads
     */
    public abstract String[] getPermissibleExtensions();

    public abstract String getFileTypeDescription();

    /**
     * Unique per importer class; the class name unless overridden.
     */
    public String getUniqueId() {
        return getClass().getName();
    }

    public abstract AutoDetectStatus tentativeAutoDetect(File file, String fileContentsAtStart);

    public abstract void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException;

    /**
     * Imports with the options from getOptions (null when the importer has none).
     */
    public void importDocuments(Options options, File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        importDocuments(file, callback, progressListener);
    }

    /**
     * Imports a set of files that belong together (see getPrimaryFileForMultipleFileImporter).
     * The default imports each file on its own.
     * @return the files that were not imported
     */
    public List<File> importDocumentsFromMultipleFilesReturningUnimported(Options options, List<File> files, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        List<File> unimported = new ArrayList<File>();
        for (File file : files) {
            if (progressListener.isCanceled()) {
                throw new DocumentImportException.Canceled();
            }
            importDocuments(options, file, callback, progressListener);
        }
        return unimported;
    }

    /**
     * @return the main file if this importer reads the given files together as one set, else null
     */
    public File getPrimaryFileForMultipleFileImporter(List<File> files) {
        return null;
    }

    /**
     * @return the options for importing these files, or null when the importer has none
     */
    public Options getOptions(List<File> files, ProgressListener progressListener) throws DocumentImportException {
        return null;
    }

    /**
     * @return true if the importer reads files compressed with this method itself
     */
    public boolean supportsCompression(CompressionUtilities.CompressionMethod method) {
        return false;
    }

    public boolean arePermissibleExtensionsCaseSensitive() {
        return false;
    }

    public boolean isProOnly() {
        return false;
    }

    /**
     * @return the part (0 to 1) of the import time that saving the documents takes
     */
    public double getFractionOfTimeToSaveResults() {
        return 0.1;
    }
}
