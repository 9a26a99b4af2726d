// Stand-in for the sequence database service of the sequence search plugin (id
// "HeadlessGeneiousSequenceDatabases"): adds named databases, from documents or from a FASTA file, to the
// local store that LocalSequenceSearchService searches.
package standin.blast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

public class LocalSequenceDatabaseService extends SequenceDatabaseSuperService {
    public static final String UNIQUE_ID = "HeadlessGeneiousSequenceDatabases";

    private final LocalSequenceDatabases databases;
    private final LocalSequenceSearchService searchService;

    public LocalSequenceDatabaseService(LocalSequenceDatabases databases, LocalSequenceSearchService searchService) {
        this.databases = databases;
        this.searchService = searchService;
    }

    @Override
    public String getUniqueID() {
        return UNIQUE_ID;
    }

    @Override
    public String getName() {
        return "Local sequence databases";
    }

    @Override
    public String getDescription() {
        return "Sequence databases on this computer for the local sequence search";
    }

    @Override
    public String getHelp() {
        return getDescription();
    }

    @Override
    public Icons getIcons() {
        return null;
    }

    @Override
    protected void initialize(GeneiousServiceListener listener) {
    }

    @Override
    public Options getAddDatabaseOptions(SequenceSearchQueryType queryType) {
        return new Options(LocalSequenceDatabaseService.class);
    }

    @Override
    public void addDatabase(AnnotatedPluginDocument[] documents, String databaseName, Options options, ProgressListener progress) throws DatabaseServiceException {
        List<LocalSequenceDatabases.Entry> entries = new ArrayList<LocalSequenceDatabases.Entry>();
        SequenceSearchQueryType type = null;
        for (AnnotatedPluginDocument document : documents) {
            SequenceDocument sequence;
            try {
                sequence = (SequenceDocument) document.getDocument();
            } catch (DocumentOperationException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);
            } catch (ClassCastException e) {
                throw new DatabaseServiceException(document.getName() + " is not a sequence", false);
            }
            SequenceSearchQueryType sequenceType = sequence.getAlphabet() == SequenceDocument.Alphabet.PROTEIN ? SequenceSearchQueryType.PROTEIN : SequenceSearchQueryType.NUCLEOTIDE;
            if (type != null && type != sequenceType) {
                throw new DatabaseServiceException("A database holds either nucleotide or protein sequences, not both", false);
            }
            type = sequenceType;
            entries.add(new LocalSequenceDatabases.Entry(document.getName(), sequence.getSequenceString()));
        }
        if (type == null) {
            throw new DatabaseServiceException("No sequences to add", false);
        }
        store(databaseName, type, entries);
    }

    @Override
    public void addDatabase(File inputFile, String databaseName, Options options, ProgressListener progress, SequenceSearchQueryType queryType) throws DatabaseServiceException {
        if (queryType != SequenceSearchQueryType.NUCLEOTIDE && queryType != SequenceSearchQueryType.PROTEIN) {
            throw new DatabaseServiceException("The local sequence search holds nucleotide or protein databases, not " + queryType, false);
        }
        try {
            store(databaseName, queryType, LocalSequenceDatabases.readFasta(inputFile));
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Could not read " + inputFile + ": " + e.getMessage(), false);
        }
    }

    private void store(String databaseName, SequenceSearchQueryType type, List<LocalSequenceDatabases.Entry> entries) throws DatabaseServiceException {
        try {
            databases.write(databaseName, type, entries);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Could not store database " + databaseName + ": " + e.getMessage(), false);
        }
    }

    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        searchService.retrieve(query, callback, urnsToNotRetrieve);
    }
}
