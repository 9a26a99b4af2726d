/*
 * Creates a new sequence database in a Geneious service, either from already imported documents or
 * from an input file. The constructor looks up the service by name and rejects it unless it is a
 * SequenceDatabaseSuperService. It then fixes the query type once, from the given type name or
 * else from the first input document. getOptions asks the service for add-database options for
 * that query type, and restoreOptions fills an options object from a file. run adds the database
 * with the options it is given and sends any failure to the exception file set in settings.
 */
package unnamed;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.privateApi.GeneiousServerOperationUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

import org.jdom.JDOMException;

/**
 * If no database query type name is passed, the kind of database is determined from the first of the input
 * documents. You can override what kind it uses by passing a database query type name.
 */
public class AddDatabaseOperation implements ConfigurableTask {
    private final SequenceDatabaseSuperService service;
    private final String databaseName;
    @Nullable
    private final DatabaseService.SequenceSearchQueryType queryType;
    // There are two types of inputs - it will take either an input file or a list of documents (which one it takes will
    // depend on how it was created)
    @Nullable
    private final File inputFile;
    @Nullable
    private final List<AnnotatedPluginDocument> inputDocuments;
    /**
     * Only exceptionFile is read here; when it is null, failures in run are rethrown instead of
     * written.
     */
    private final OutputFiles settings;

    public AddDatabaseOperation(String serviceName, String databaseName, @Nullable String queryType, @Nullable File inputFile, @Nullable List<AnnotatedPluginDocument> inputDocuments, OutputFiles settings) throws DatabaseServiceException {
        GeneiousService service = PluginUtilities.getGeneiousService(serviceName);
        if(service == null) {
            throw new DatabaseServiceException("Service for " + serviceName + " does not exist", false);
        }
        if(!(service instanceof SequenceDatabaseSuperService)) {
            throw new DatabaseServiceException("Service for " + serviceName + " does not support adding of databases", false);
        }
        this.databaseName = databaseName;
        this.service = (SequenceDatabaseSuperService)service;
        this.inputFile = inputFile;
        this.inputDocuments = inputDocuments;
        // With documents alone the type comes from the first document, while a file always needs
        // an explicit type name; for example, a file with a null type and no documents ends here
        // with IllegalArgumentException. When documents and a type name are both given, the name
        // wins.
        if(inputDocuments == null && (queryType == null || inputFile == null)) {
            throw new IllegalArgumentException("Either pass in non-null inputDocs, or a non null database type and a non null input file");
        }
        if(queryType != null) {
            // valueOf is case-sensitive and throws IllegalArgumentException for any name that is
            // not exactly a constant of SequenceSearchQueryType.
            this.queryType = DatabaseService.SequenceSearchQueryType.valueOf(queryType);
        }
        else {
            // Only non-null documents can reach this point, because of the check above; an empty
            // list is rejected here since determineQueryType reads element 0.
            if(inputDocuments.isEmpty()) {
                throw new DatabaseServiceException("Input file contained no documents", false);
            }

            // A null result means the first document is not a sequence, sequence list or
            // alignment.
            this.queryType = determineQueryType(inputDocuments);
            if(this.queryType == null) {
                throw new DatabaseServiceException("Unsupported document types contained in input file", false);
            }
        }
        this.settings = settings;
    }

    /**
     * Only the first document is inspected; later documents are not checked against the type it
     * yields.
     */
    private static DatabaseService.SequenceSearchQueryType determineQueryType(List<AnnotatedPluginDocument> annotatedDocuments) throws DatabaseServiceException {
        PluginDocument document = annotatedDocuments.get(0).getDocumentOrThrow(DatabaseServiceException.class);
        if(document instanceof SequenceDocument) {
            return SequenceUtilities.getAlphabet((SequenceDocument)document)
                    == SequenceDocument.Alphabet.NUCLEOTIDE ? DatabaseService.SequenceSearchQueryType.NUCLEOTIDE
                    : DatabaseService.SequenceSearchQueryType.PROTEIN;
        }
        else if(document instanceof SequenceListDocument) {
            // A list holding any nucleotide sequence gives NUCLEOTIDE; an empty list or one of
            // only proteins gives PROTEIN.
            return ((SequenceListDocument)document).getNucleotideSequences().isEmpty() ?
                    DatabaseService.SequenceSearchQueryType.PROTEIN : DatabaseService.SequenceSearchQueryType.NUCLEOTIDE;
        }
        else if(document instanceof SequenceAlignmentDocument) {
            // An alignment is classified by the alphabet of its first sequence alone.
            return SequenceUtilities.getAlphabet(((SequenceAlignmentDocument) document).getSequence(0))
                    == SequenceDocument.Alphabet.NUCLEOTIDE ? DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT
                    : DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT;
        }
        else {
            return null;
        }
    }

    /**
     * @return The options object for the operation
     */
    @Override
    public Options getOptions() throws DocumentOperationException {
        // The query type was fixed in the constructor, so the options always match the kind of
        // database that run will create.
        return service.getAddDatabaseOptions(queryType);
    }

    @Override
    public void restoreOptions(Options options, File optionsFile) throws DocumentOperationException, JDOMException, IOException {
        GeneiousServerOperationUtilities.restoreOptionsValuesFromFile(optionsFile, options, "adding database to " + service.getName(), ProductInfo.getVersion());
    }

    @Override
    public void run(Options options, ProgressListener progress) {
        try {
            // Documents take precedence over the file; the query type is passed explicitly only on
            // the file path.
            if(inputDocuments != null) {
                service.addDatabase(inputDocuments.toArray(new AnnotatedPluginDocument[inputDocuments.size()]), databaseName, options, progress);
            }
            else {
                service.addDatabase(inputFile, databaseName, options, progress, queryType);
            }
            // Progress reaches 1.0 only when addDatabase returns without throwing.
            progress.setProgress(1.0);
        } catch (Exception e) {
            // Any failure is written to the exception file if one is set. Otherwise it is rethrown
            // as an unchecked exception.
            File exceptionFile = this.settings.exceptionFile;
            // When an exception file is set, the failure is written there and run returns
            // normally, so the caller sees no error.
            if(exceptionFile != null) {
                GeneiousCli.writeExceptionFile(exceptionFile, e);
            }
            else {
                // Checked exceptions are wrapped so that run can rethrow them without declaring
                // them.
                throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e);
            }
        }
    }
}
