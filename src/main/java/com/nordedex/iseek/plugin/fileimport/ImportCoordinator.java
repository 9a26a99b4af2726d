/*
 * Imports batches of files grouped by importer and saves the resulting documents to a writable
 * database, returning one merged result. importDocuments walks each importer's file sets in order.
 * FASTA importers are rebuilt per file with an alphabet picked from the proposed alphabet or the
 * file extension. Internal importers write straight into the running result, while all other
 * importers go through one DocumentAggregatingImportCallback per importer, with options fetched
 * once per importer by getImportOptions. Parse failures are collected and reported together, a
 * cancel throws at once, a database failure stops further sets, and files that yield nothing end
 * in an error from buildFailureMessage.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.common.privateapi.InternalDocumentFileImporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.google.common.collect.ListMultimap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;

import unnamed.DebugLog;
import unnamed.ImportSettings;

/**
 * Handles the actual document importing
 */
class ImportCoordinator {

    /**
     * Imports the supplied files.
     *
     * @param saveLocation the database service to save the imported documents to
     * @param documentGroupingStrategy the strategy for grouping imported documents to existing or new nodes in database
     * @param documentImportType the type of document to import
     * @param proposedAlphabet the proposed alphabet of the documents
     * @param confirmWithUser flag passed on when the remaining documents of each importer are saved
     * @param callback a callback that can be used to receive updates on the progress of the import
     * @param importFilesMap a map of DocumentFileImporter -> imported files
     * @param progress a listener that recieves updates on the progress of the import
     * @return an ImportResult object that holds information about the end state of the import
     * @throws DocumentImportException.Canceled if an import is cancelled
     * @throws DocumentImportException if an error occurs importing
     */
    static DocumentAggregatingImportCallback.ImportResult importDocuments(
            WritableDatabaseService saveLocation,
            ImportSettings.CreateSequenceListAction documentGroupingStrategy,
            ImportUtilities.ImportDocumentType documentImportType,
            SequenceDocument.Alphabet proposedAlphabet,
            boolean confirmWithUser,
            DocumentFileImporter.ImportCallback callback, ListMultimap<DocumentFileImporter, ImporterFileSet> importFilesMap, CompositeProgressListener progress) throws
            DocumentImportException {

        // Holds the latest database failure; once set, each remaining file-set loop breaks on its
        // first pass, and the exception is rethrown at the end wrapped in a
        // DocumentImportException.
        DatabaseServiceException databaseServiceException = null;
        List<FileImportFailure> failures = new ArrayList<FileImportFailure>();
        List<File> unimportedFiles = new ArrayList<File>();

        DocumentAggregatingImportCallback.ImportResult totalImportResult = new DocumentAggregatingImportCallback.ImportResult();
        // asMap groups the multimap's values per importer; for a ListMultimap each value is a
        // List, which the cast below relies on.
        Map<DocumentFileImporter, Collection<ImporterFileSet>> fileSetsByImporters = importFilesMap.asMap();

        // Options are keyed by the original importer rather than the possibly rebuilt FASTA
        // importer, so options, and any dialog, are fetched once per importer across all its sets.
        Map<DocumentFileImporter, Options> importerOptions = new HashMap<DocumentFileImporter, Options>();

        for(Map.Entry<DocumentFileImporter, Collection<ImporterFileSet>> entry : fileSetsByImporters.entrySet()) {
            DocumentFileImporter originalImporter = entry.getKey();
            List<ImporterFileSet> importFiles = (List<ImporterFileSet>) entry.getValue();
            // One aggregating callback per importer, given the number of sets; it gathers
            // documents across the sets and saves them through its importDocuments calls.
            DocumentAggregatingImportCallback importCallback = new DocumentAggregatingImportCallback(
                    callback,
                    saveLocation,
                    new ProgressReporter(null),
                    documentGroupingStrategy,
                    importFiles.size()
            );

            for(int i = 0; i < importFiles.size(); i++) {
                // Begun before the break check, so the progress listener still gets a subtask for
                // the set that is skipped.
                progress.beginSubtask();
                if(databaseServiceException != null) {
                    break;
                }

                ImporterFileSet importFile = importFiles.get(i);
                importFile.logImportXml();

                // This file is handed to the importer as the main file, is named in any failure,
                // and its extension steers the FASTA alphabet choice.
                File mainFileTODO = importFile.primaryFile;

                int importCount = 0;
                boolean hasCanceled = false;
                DocumentFileImporter importer = importFile.importer;

                // Set DocumentType
                if(importer instanceof FastaImporter) {
                    // Alphabet precedence: an explicit proposed alphabet wins, then a
                    // case-insensitive ".nt" or ".aa" suffix, otherwise the importer keeps its own
                    // alphabet and only its document type changes; e.g. "reads.NT" with no
                    // proposed alphabet imports as nucleotide.
                    FastaImporter fastaImporter = (FastaImporter)importer;
                    if(proposedAlphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
                        importer = new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, documentImportType);
                    }
                    else if(proposedAlphabet == SequenceDocument.Alphabet.PROTEIN) {
                        importer = new FastaImporter(SequenceDocument.Alphabet.PROTEIN, documentImportType);
                    }
                    else if(mainFileTODO.getName().toLowerCase().endsWith(".nt")) {
                        importer = new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, documentImportType);
                    }
                    else if(mainFileTODO.getName().toLowerCase().endsWith(".aa")) {
                        importer = new FastaImporter(SequenceDocument.Alphabet.PROTEIN, documentImportType);
                    }
                    else {
                        importer = fastaImporter.withDocumentType(documentImportType);
                    }
                }


                if(importer instanceof InternalDocumentFileImporter) {
                    InternalDocumentFileImporter internalImporter = (InternalDocumentFileImporter)importer;

                    // Internal importers are expected to take a single file; only the primary file
                    // is passed on.
                    assert importFile.files.size() == 1;
                    List<File> middleManFiles = new ArrayList<File>();
                    middleManFiles.add(mainFileTODO);

                    // The internal importer appends into totalImportResult.documents directly, so
                    // the count before and after gives this set's document count.
                    int start = totalImportResult.getDocumentCount();

                    internalImporter.importDocuments(middleManFiles, saveLocation, callback, totalImportResult.documents, progress);

                    importCount = totalImportResult.getDocumentCount() - start;
                } else {
                    try {
                        int existingSequenceCount = importCallback.getSequenceCount();
                        long t = DebugLog.now();
                        // Splits this set's progress into two weighted subtasks: 1 for fetching
                        // options and 98 for the import itself.
                        CompositeProgressListener optionsProgress = new CompositeProgressListener(progress, 1, 98);

                        optionsProgress.beginSubtask();
                        Options options = importerOptions.get(originalImporter);

                        // On an importer's first set, options are built from the files of every
                        // set under that importer, so the importer sees the whole batch.
                        if(options == null) {
                            List<File> rawFiles = new ArrayList<File>();
                            for(ImporterFileSet set : importFilesMap.get(originalImporter)) {
                                rawFiles.addAll(set.files);
                            }

                            // The dialog is confirmed only under the AskUser grouping strategy;
                            // the method's own confirmWithUser flag is used solely for the final
                            // save.
                            options = getImportOptions(documentGroupingStrategy == ImportSettings.CreateSequenceListAction.AskUser, importer, rawFiles, optionsProgress);
                            importerOptions.put(originalImporter, options);
                        }

                        optionsProgress.beginSubtask();
                        DocumentAggregatingImportCallback.ImportResult result = importCallback.importFile(options, importer, mainFileTODO, importFile.files, optionsProgress);
                        DebugLog.logElapsed(t, 1000, "Import part 1");

                        totalImportResult.merge(result);
                        importCount += result.getDocumentCount();

                        // Growth in the callback's held sequences also counts, so a set whose
                        // sequences are kept for grouping is not listed as unimported.
                        importCount += importCallback.getSequenceCount() - existingSequenceCount;

                        // False only on the last set; it tells the callback whether more sets of
                        // this importer follow.
                        boolean moreFilesToImport = i < importFiles.size() - 1;

                        long t2 = DebugLog.now();
                        DocumentAggregatingImportCallback.ImportResult saveResult = importCallback.importDocuments(moreFilesToImport, originalImporter);
                        DebugLog.logElapsed(t2, 1000, "Import part 2");

                        totalImportResult.merge(saveResult);

                        hasCanceled = importCallback.isCancelled();
                    } catch (DatabaseServiceException e) {
                        databaseServiceException = e;
                    } catch (DocumentImportException.Canceled e) {
                        hasCanceled = true;
                    } catch (DocumentImportException e) {
                        // A failing set is recorded and the loop goes on to the next set.
                        failures.add(new FileImportFailure(mainFileTODO, importer, e));
                    }
                }

                // A cancel from the callback, an exception or the progress listener throws at
                // once, skipping the final save for this and every later importer.
                if(hasCanceled || progress.isCanceled()) {
                    throw new DocumentImportException.Canceled();
                }

                // Internal importers are never listed; for others, a set with two files and zero
                // documents adds both files.
                if(importCount == 0 && !(importer instanceof InternalDocumentFileImporter)) {
                    unimportedFiles.addAll(importFile.files);
                }
            }

            try {
                // Saves what remains for this importer using the caller's confirmWithUser flag;
                // this still runs after a database failure broke the loop.
                totalImportResult.merge(importCallback.importDocuments(confirmWithUser, originalImporter));
            } catch (DatabaseServiceException e) {
                databaseServiceException = e;
            }
        }

        // Checked first, so when it throws, neither reportFailures nor the unimported-file check
        // is reached.
        if(databaseServiceException != null) {
            throw new DocumentImportException("Import failed to save document: " + databaseServiceException.getMessage(), databaseServiceException);
        }
        FileImportFailure.reportFailures(failures);
        if (unimportedFiles.size() > 0) {
            throw new DocumentImportException(buildFailureMessage(unimportedFiles));
        }

        return totalImportResult;
    }

    /**
     * Asks the importer for options over all given files. When confirmation is requested and
     * options exist, the method shows a modal dialog on the event thread and waits for it. A
     * declined dialog throws Canceled, and null options skip the dialog.
     */
    private static Options getImportOptions(boolean confirmWithUser, final DocumentFileImporter importer, List<File> files, CompositeProgressListener optionsProgress) throws DocumentImportException {
        Options options = importer.getOptions(files, optionsProgress);
        if(confirmWithUser && options != null) {
            // Carries the dialog's answer out of the Runnable, which cannot assign a local
            // variable.
            final AtomicBoolean userCancelled = new AtomicBoolean(false);
            final Options finalOptions = options;
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    boolean ok = Dialogs.showOptionsDialog(finalOptions, importer.getFileTypeDescription() + " Import", true);
                    userCancelled.set(!ok);
                }
            });
            if(userCancelled.get()) {
                throw new DocumentImportException.Canceled();
            }
        }

        return options;
    }

    /**
     * Names are listed only below 11 files; e.g. 3 files give the header plus three names, while
     * 11 or more give only the count.
     */
    private static String buildFailureMessage(List<File> unimportedFiles) {
        String message = "No documents were imported succesfully from "+unimportedFiles.size()+" file(s):\n";
        if(unimportedFiles.size() < 11) {
            for (File f : unimportedFiles) {
                message += "\n" + f.getName();
            }
        }
        message += "\n\n The file type(s) may not be supported.";
        return message;
    }
}
