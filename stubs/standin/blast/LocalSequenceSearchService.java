// Stand-in for the remote sequence search (BLAST) service of the sequence search plugin, under the id the
// command line looks up ("HeadlessGeneiousBlastService"). It searches the local databases of
// LocalSequenceDatabases by shared words (KmerSearch): blastn searches nucleotide databases with nucleotide
// queries, blastp protein databases with protein queries; other programs are refused.
package standin.blast;

import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalSequenceSearchService extends SequenceSearchDatabaseService {
    public static final String UNIQUE_ID = "HeadlessGeneiousBlastService";
    static final String DATABASE_OPTION = "database";
    static final String WORD_SIZE_OPTION = "wordSize";
    static final String MAX_HITS_OPTION = "maxHits";

    private final LocalSequenceDatabases databases;

    public LocalSequenceSearchService(LocalSequenceDatabases databases) {
        this.databases = databases;
    }

    @Override
    public String getUniqueID() {
        return UNIQUE_ID;
    }

    @Override
    public String getName() {
        return "Local sequence search";
    }

    @Override
    public String getDescription() {
        return "Searches local sequence databases for sequences sharing words with the query";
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

    static DatabaseService.SequenceSearchQueryType typeFor(String programName) throws DatabaseServiceException {
        if ("blastn".equals(programName)) {
            return DatabaseService.SequenceSearchQueryType.NUCLEOTIDE;
        }
        if ("blastp".equals(programName)) {
            return DatabaseService.SequenceSearchQueryType.PROTEIN;
        }
        throw new DatabaseServiceException("The local sequence search supports blastn and blastp, not " + programName, false);
    }

    @Override
    public Options getSequenceSearchOptions(String programName) {
        boolean protein = "blastp".equals(programName);
        Options options = new Options(LocalSequenceSearchService.class);
        List<String> names = databases.getNames(protein ? DatabaseService.SequenceSearchQueryType.PROTEIN : DatabaseService.SequenceSearchQueryType.NUCLEOTIDE);
        options.addStringOption(DATABASE_OPTION, "Database", names.isEmpty() ? "" : names.get(0));
        options.addIntegerOption(WORD_SIZE_OPTION, "Word size", protein ? 3 : 11, 1, 64);
        options.addIntegerOption(MAX_HITS_OPTION, "Maximum hits", 50, 1, 100000);
        return options;
    }

    @Override
    public void sequenceSearch(SequenceSearchInput input) throws DatabaseServiceException {
        DatabaseService.SequenceSearchQueryType type = typeFor(input.programName);
        String databaseName = input.options.getValueAsString(DATABASE_OPTION);
        int wordSize = (Integer) input.options.getValue(WORD_SIZE_OPTION);
        int maxHits = (Integer) input.options.getValue(MAX_HITS_OPTION);
        List<LocalSequenceDatabases.Entry> database;
        try {
            database = databases.read(databaseName, type);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "No " + type + " database \"" + databaseName + "\": " + e.getMessage(), false);
        }
        for (AnnotatedPluginDocument queryDocument : input.selection.getDocuments()) {
            if (input.callback.isCanceled()) {
                return;
            }
            SequenceDocument query;
            try {
                query = (SequenceDocument) queryDocument.getDocument();
            } catch (DocumentOperationException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);
            } catch (ClassCastException e) {
                throw new DatabaseServiceException(queryDocument.getName() + " is not a sequence", false);
            }
            for (KmerSearch.Hit hit : KmerSearch.search(query.getSequenceString(), database, wordSize, maxHits)) {
                // Each hit's properties hold only the query's name and the number of words the hit
                // shares with it; a real BLAST search also reports scores such as the E-value and
                // bit score, and this stub gives neither.
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("query", queryDocument.getName());
                properties.put("sharedWords", hit.sharedWords);
                input.callback.add(toDocument(hit.entry, type, "Hit for " + queryDocument.getName()), properties);
            }
        }
    }

    static PluginDocument toDocument(LocalSequenceDatabases.Entry entry, DatabaseService.SequenceSearchQueryType type, String description) {
        return type == DatabaseService.SequenceSearchQueryType.PROTEIN
                ? new DefaultAminoAcidSequence(entry.name, description, entry.residues, new Date())
                : new DefaultNucleotideSequence(entry.name, description, entry.residues, new Date());
    }

    /** A text query returns the database sequences whose name contains the text. */
    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        if (!(query instanceof BasicSearchQuery)) {
            return;
        }
        String text = ((BasicSearchQuery) query).getSearchText().toLowerCase();
        for (DatabaseService.SequenceSearchQueryType type : new DatabaseService.SequenceSearchQueryType[]{DatabaseService.SequenceSearchQueryType.NUCLEOTIDE, DatabaseService.SequenceSearchQueryType.PROTEIN}) {
            for (String name : databases.getNames(type)) {
                try {
                    for (LocalSequenceDatabases.Entry entry : databases.read(name, type)) {
                        if (entry.name.toLowerCase().contains(text)) {
                            callback.add(toDocument(entry, type, "From " + name), null);
                        }
                    }
                } catch (IOException e) {
                    throw new DatabaseServiceException(e, e.getMessage(), false);
                }
            }
        }
    }
}
