/*
 * GeneiousPlugin is the base that plugins extend: a subclass must give its name, description,
 * help, authors, version and the range of API versions it supports, and may override any of the
 * getters that hand out its services, document operations and actions, annotation generators,
 * importers, exporters, viewer factories and licences. Getters that are not overridden contribute
 * nothing.
 */
package com.nordedex.geneious.publicapi.plugin;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * A plugin contributes services, operations and annotation generators. Each getter returns an
 * empty array by default.
 */
public abstract class GeneiousPlugin {

    public abstract String getName();

    public abstract String getDescription();

    public abstract String getHelp();

    public abstract String getAuthors();

    public abstract String getVersion();

    public abstract String getMinimumApiVersion();

    public abstract int getMaximumApiVersion();

    /**
     * Called once before any getter, with the plugin's own user folder and install folder.
     */
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
    }

    public GeneiousService[] getServices() {
        // Each default getter returns a new zero-length array, so callers can loop over the result
        // without a null check.
        return new GeneiousService[0];
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[0];
    }

    public DocumentAction[] getDocumentActions() {
        return new DocumentAction[0];
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[0];
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[0];
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[0];
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[0];
    }

    public List<License.PluginLicense> getPluginLicenses() {
        // The default list is immutable, so callers must not add to it.
        return Collections.emptyList();
    }
}
