package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;

/**
 * A database that can be searched with sequences.
 */
public abstract class SequenceSearchDatabaseService extends DatabaseService {

    /**
     * A sequence search: the sequences to search with, the search program's name and options, and
     * the callback that receives the hits.
     */
    public static class SequenceSearchInput {
        public final SequenceSelectionWithDocuments selection;
        public final String programName;
        public final Options options;
        public final RetrieveCallback callback;

        public SequenceSearchInput(SequenceSelectionWithDocuments selection, String programName, Options options, RetrieveCallback callback) {
            this.selection = selection;
            this.programName = programName;
            this.options = options;
            this.callback = callback;
        }
    }

    /**
     * @return the options of the named search program
     */
    public abstract Options getSequenceSearchOptions(String programName);

    public abstract void sequenceSearch(SequenceSearchInput input) throws DatabaseServiceException;
}
