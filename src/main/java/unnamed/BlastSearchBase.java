/*
 * Holds what BLAST searches share: a BLAST service found by a fixed name, the imported inputs and
 * the output settings. search exports the documents a callback has gathered to the output file,
 * using the import context of the inputs, so it must be called after the callback has been filled.
 */
package unnamed;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.iseek.application.DocumentExportSupport;

import jebl.util.ProgressListener;

public abstract class BlastSearchBase {


    protected final String name;
    protected final SequenceSearchDatabaseService service;
    protected final ImportResults inputs;
    protected final OutputFiles queryOptions;

    public BlastSearchBase(String name, ImportResults inputs, OutputFiles queryOptions) {
        // A missing service gives null and passes the cast, which the check below catches; a
        // service of another type would throw ClassCastException here.
        SequenceSearchDatabaseService service = (SequenceSearchDatabaseService)PluginUtilities.getGeneiousService("HeadlessGeneiousBlastService");
        this.name = name;
        if(service == null) {
            throw new IllegalArgumentException("BLAST service not available.  Check the NCBI plugin is enabled");
        }
        this.service = service;
        this.inputs = inputs;
        this.queryOptions = queryOptions;
    }

    void search(DocumentCollectingCallback callback, ProgressListener progress) throws DatabaseServiceException {
        // With no collected documents the export is skipped, so nothing is written to the output
        // file.
        if(!callback.getDocuments().isEmpty()) {
            DocumentExportSupport.exportDocuments(queryOptions.outputFile, callback.getDocuments(),progress, inputs.context);
        }
    }
}
