/*
 * Declares a plugin that hands the host its built-in importers and exporters, with fixed name and
 * description text. Its author, version and API range are read from the host's own static
 * accessors rather than set here.
 */
package com.nordedex.fileimportexport;

import com.nordedex.fileimportexport.fasta.FastaExporter;
import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.fileimportexport.geneious.GeneiousFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.iseek.application.BackupFileImporter;
import com.nordedex.iseek.application.GeneiousFileExporter;
import com.nordedex.iseek.plugin.fileimport.OptionProfileImporter;

/**
 * The built-in file formats: FASTA and the native format (import and export), full backups and
 * options profiles. PluginManager registers its importers with FileImportManager.
 */
public class FileImportExportPlugin extends GeneiousPlugin {
    // The same instances every time, so registering them twice is noticed.
    private final DocumentFileImporter[] importers = {new FastaImporter(), new GeneiousFileImporter(), new BackupFileImporter(), new OptionProfileImporter()};
    /**
     * Built once per plugin instance, so each getter call hands out the same importer and exporter
     * objects.
     */
    private final DocumentFileExporter[] exporters = {new FastaExporter(), new GeneiousFileExporter()};

    public String getName() {
        return "File Import and Export";
    }

    public String getDescription() {
        return "Imports FASTA, native, backup and options profile files; exports FASTA and the native format";
    }

    public String getHelp() {
        // The help text is the description itself, so editing one changes both.
        return getDescription();
    }

    public String getAuthors() {
        return Geneious.getName();
    }

    public String getVersion() {
        return Geneious.getVersion();
    }

    public String getMinimumApiVersion() {
        return Geneious.getApiVersion();
    }

    public int getMaximumApiVersion() {
        // The minimum is a String and the maximum an int major version; both come from the running
        // host.
        return Geneious.getMajorApiVersion();
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A shallow copy: a caller that changes the returned array does not change this field, but
        // it still gets the shared importer objects.
        return importers.clone();
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // The same shallow copy as for the importers.
        return exporters.clone();
    }
}
