package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Finds the services, operations, importers, exporters and viewers the plugins provide.
 */
public final class PluginUtilities {

    private PluginUtilities() {
    }

    /**
     * Told when top-level writable databases are added or removed. Both methods do nothing by default.
     */
    public abstract static class WritableDatabaseServicesListener {
        public void serviceAdded(WritableDatabaseService service) {
        }

        public void serviceRemoved(WritableDatabaseService service) {
        }
    }

    private static PluginUtilitiesImplementation impl() {
        return PluginUtilitiesImplementation.get();
    }

    /**
     * @return the service with this unique id, or null
     */
    public static GeneiousService getGeneiousService(String uniqueId) {
        return impl().getGeneiousService(uniqueId);
    }

    /**
     * @return the top-level writable databases
     */
    public static List<WritableDatabaseService> getWritableDatabaseServiceRoots() {
        return impl().getWritableDatabaseServiceRoots();
    }

    /**
     * Adds the listener; it is told at once about the databases already there.
     */
    public static void addWritableDatabaseServiceRootListener(WritableDatabaseServicesListener listener) {
        impl().addWritableDatabaseServiceRootListener(listener);
    }

    public static List<DocumentOperation> getDocumentOperations() {
        return impl().getDocumentOperations();
    }

    /**
     * @return the operation with this unique id, or null
     */
    public static DocumentOperation getDocumentOperation(String uniqueId) {
        return impl().getDocumentOperation(uniqueId);
    }

    /**
     * @return the plugin that provides the operation, or null
     */
    public static GeneiousPlugin getPluginForDocumentOperation(DocumentOperation operation) {
        return impl().getPluginForDocumentOperation(operation);
    }

    public static List<DocumentFileImporter> getDocumentFileImporters() {
        return impl().getDocumentFileImporters();
    }

    /**
     * @return the importer with this unique id, or null
     */
    public static DocumentFileImporter getDocumentFileImporter(String uniqueId) {
        return impl().getDocumentFileImporter(uniqueId);
    }

    public static List<DocumentFileExporter> getDocumentFileExporters() {
        return impl().getDocumentFileExporters();
    }

    /**
     * @return the exporter with this unique id, or null
     */
    public static DocumentFileExporter getDocumentFileExporter(String uniqueId) {
        return impl().getDocumentFileExporter(uniqueId);
    }

    public static List<DocumentViewerFactory> getDocumentViewerFactories(AnnotatedPluginDocument[] documents) {
        return impl().getDocumentViewerFactories(documents);
    }

    /**
     * Imports a file with the importer that recognises it.
     *
     * @return the imported documents, not stored in any database
     */
    public static List<AnnotatedPluginDocument> importDocuments(File file, ProgressListener progressListener) throws IOException, DocumentImportException {
        return impl().importDocuments(file, progressListener);
    }

    /**
     * Imports a file into <code>database</code>.
     *
     * @return the stored documents
     */
    public static List<AnnotatedPluginDocument> importDocumentsToDatabase(File file, WritableDatabaseService database, ProgressListener progressListener) throws IOException, DocumentImportException {
        return impl().importDocumentsToDatabase(file, database, progressListener);
    }
}
