/*
 * Serves the static calls of PluginUtilities through one lazily created instance that keeps no
 * other state. Services are looked up first in the service panel's id index, then by walking the
 * service tree down from the registry root. Operations, exporters and viewer factories are
 * gathered afresh on each call from the plugins the plugin manager lists. Importers and file
 * imports go to the file import manager. Each lookup by id is a linear scan that returns the first
 * match, or null when nothing matches.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.core.services.ServiceEvents;
import com.nordedex.core.services.ServicePanelManager;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.application.SeekServiceRegistry;
import com.nordedex.iseek.plugin.PluginInfo;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.plugin.fileimport.FileImportManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Answers {@link PluginUtilities} from the service tree, the registered plugins and the file import manager.
 */
public class PluginUtilitiesImplementation {

    /**
     * volatile, so a thread reading the field sees the object that setImplementation wrote.
     */
    private static volatile PluginUtilitiesImplementation instance;

    /**
     * Replaces any existing instance on every call.
     */
    public static void setImplementation() {
        instance = new PluginUtilitiesImplementation();
    }

    /**
     * If two threads see null at the same moment, both create an instance and the later write
     * stays; the class has no fields, so either instance answers the same.
     */
    static PluginUtilitiesImplementation get() {
        if (instance == null) {
            setImplementation();
        }
        return instance;
    }

    /**
     * Returns null when neither the panel index nor the registry root knows the id.
     */
    GeneiousService getGeneiousService(String uniqueId) {
        ServiceEvents node = ServicePanelManager.getServiceById(uniqueId);
        if (node != null) {
            return node.getService();
        }
        // Services whose nodes are not in the tree yet are found through their parents.
        ISeekServices root = SeekServiceRegistry.getSeekServices();
        return root == null ? null : find(root, uniqueId);
    }

    /**
     * Depth-first and pre-order: a service is checked before its children, and the first match in
     * child order wins; calling equals on uniqueId means a null id throws NullPointerException.
     */
    private static GeneiousService find(GeneiousService service, String uniqueId) {
        if (uniqueId.equals(service.getUniqueID())) return service;
        for (GeneiousService child : service.getChildServices()) {
            GeneiousService found = find(child, uniqueId);
            if (found != null) return found;
        }
        return null;
    }

    List<WritableDatabaseService> getWritableDatabaseServiceRoots() {
        return ISeekServices.getWritableDatabaseServices();
    }

    /**
     * The listener is registered before the current list is replayed, so a service added in
     * between is not missed, though it can be reported both by an event and by the replay.
     */
    void addWritableDatabaseServiceRootListener(PluginUtilities.WritableDatabaseServicesListener listener) {
        ISeekServices.addWritableDatabaseServicesListener(listener);
        for (WritableDatabaseService service : ISeekServices.getWritableDatabaseServices()) {
            listener.serviceAdded(service);
        }
    }

    /**
     * PluginInfo entries whose getPlugin returns null are left out, and the order follows
     * PluginManager.getPlugins.
     */
    private static List<GeneiousPlugin> plugins() {
        List<GeneiousPlugin> plugins = new ArrayList<GeneiousPlugin>();
        for (PluginInfo info : PluginManager.getPlugins()) {
            if (info.getPlugin() != null) plugins.add(info.getPlugin());
        }
        return plugins;
    }

    /**
     * Duplicates across plugins are kept, ordered by plugin and then by each plugin's array order.
     */
    List<DocumentOperation> getDocumentOperations() {
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>();
        for (GeneiousPlugin plugin : plugins()) {
            operations.addAll(Arrays.asList(plugin.getDocumentOperations()));
        }
        return operations;
    }

    /**
     * When ids repeat, the earliest plugin's operation wins; a null id matches nothing and gives
     * null.
     */
    DocumentOperation getDocumentOperation(String uniqueId) {
        for (DocumentOperation operation : getDocumentOperations()) {
            if (operation.getUniqueId().equals(uniqueId)) return operation;
        }
        return null;
    }

    GeneiousPlugin getPluginForDocumentOperation(DocumentOperation operation) {
        for (GeneiousPlugin plugin : plugins()) {
            for (DocumentOperation o : plugin.getDocumentOperations()) {
                // Identity is tried first; failing that, any operation with the same id counts, so
                // an equal-id object maps to the first plugin that offers that id.
                if (o == operation || o.getUniqueId().equals(operation.getUniqueId())) return plugin;
            }
        }
        return null;
    }

    List<DocumentFileImporter> getDocumentFileImporters() {
        // Copied into a new list, so callers can change it without altering the manager's
        // registrations.
        return new ArrayList<DocumentFileImporter>(FileImportManager.getRegisteredImporters());
    }

    DocumentFileImporter getDocumentFileImporter(String uniqueId) {
        for (DocumentFileImporter importer : getDocumentFileImporters()) {
            if (importer.getUniqueId().equals(uniqueId)) return importer;
        }
        return null;
    }

    List<DocumentFileExporter> getDocumentFileExporters() {
        List<DocumentFileExporter> exporters = new ArrayList<DocumentFileExporter>();
        for (GeneiousPlugin plugin : plugins()) {
            exporters.addAll(Arrays.asList(plugin.getDocumentFileExporters()));
        }
        return exporters;
    }

    DocumentFileExporter getDocumentFileExporter(String uniqueId) {
        for (DocumentFileExporter exporter : getDocumentFileExporters()) {
            if (exporter.getUniqueId().equals(uniqueId)) return exporter;
        }
        return null;
    }

    /**
     * Every factory is tested against the whole selection; the array is wrapped as a fixed-size
     * list view, not copied.
     */
    List<DocumentViewerFactory> getDocumentViewerFactories(AnnotatedPluginDocument[] documents) {
        List<DocumentViewerFactory> factories = new ArrayList<DocumentViewerFactory>();
        List<AnnotatedPluginDocument> documentList = Arrays.asList(documents);
        for (GeneiousPlugin plugin : plugins()) {
            for (DocumentViewerFactory factory : plugin.getDocumentViewerFactories()) {
                if (DocumentSelectionSignature.matches(factory.getSelectionSignatures(), documentList)) {
                    factories.add(factory);
                }
            }
        }
        return factories;
    }

    List<AnnotatedPluginDocument> importDocuments(File file, ProgressListener progressListener) throws IOException, DocumentImportException {
        return FileImportManager.importFileToDocuments(file, progressListener);
    }

    /**
     * Unlike importDocuments, the manager stores the results in the given database.
     */
    List<AnnotatedPluginDocument> importDocumentsToDatabase(File file, WritableDatabaseService database, ProgressListener progressListener) throws IOException, DocumentImportException {
        return FileImportManager.importFileToService(file, database, progressListener);
    }
}
