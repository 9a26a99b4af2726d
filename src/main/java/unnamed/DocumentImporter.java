package unnamed;

import com.nordedex.geneious.cli.jto.ExtraOption;
import com.nordedex.geneious.common.privateapi.DatabaseAccess;
import com.nordedex.geneious.privateApi.GeneiousServerOperationUtilities;
import com.nordedex.geneious.privateApi.ListFromCombinationOfLists;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.iseek.application.DocumentExportSupport;
import com.google.common.base.Function;
import com.google.common.collect.BiMap;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

/**
 * Utility class for importing documents into the database from files by guessing the file format.
 */
public class DocumentImporter {

    private DocumentImporter() {
        // no instances of utility class
    }

    /**
     * Imports all input files together with the input files of each extra option. Returns a MappedImportResults
     * that holds the combined documents of the main input files and the documents of each extra option by name.
     *
     * @param inputFiles List of input files for the main operation
     * @param extraOptions List of all extra options specified
     * @return A MappedImportResults
     */
    public static MappedImportResults buildOperationInputs(List<File> inputFiles, @Nullable List<ExtraOption> extraOptions) {
        List<List<File>> extraDocumentFiles = null; //All extra documents, will be in order first extra option, second etc
        List<ExtraOption> extraOptionsWithInputDocuments = null;
        if(extraOptions != null) {
            extraOptionsWithInputDocuments = new ArrayList<ExtraOption>();
            for(ExtraOption extraOption : extraOptions) {
                // Options with a null or empty file list are dropped. The index arithmetic below
                // relies on every remaining option contributing at least one file.
                if(extraOption.getInputDocumentFiles() != null && !extraOption.getInputDocumentFiles().isEmpty()) {
                    extraOptionsWithInputDocuments.add(extraOption);
                }
            }
            // Lists.transform returns lazy views, so the File objects are created on each access.
            extraDocumentFiles = Lists.transform(extraOptionsWithInputDocuments, new Function<ExtraOption, List<File>>() {
                @Override
                public List<File> apply(ExtraOption extraOption) {
                    return Lists.transform(extraOption.getInputDocumentFiles(), new Function<String, File>() {
                        @Override
                        public File apply(String s) {
                            return new File(s);
                        }
                    });
                }
            });
        }

        // The count is taken before extra files are appended. importDocuments returns one list per
        // file in file order, so the main inputs occupy indices 0 to numInputFiles - 1.
        int numInputFiles = inputFiles.size();
        List<File> allFiles = new ArrayList<File>();
        allFiles.addAll(inputFiles);
        if(extraDocumentFiles != null) {
            for(List<File> extraFiles : extraDocumentFiles) {
                allFiles.addAll(extraFiles);
            }
        }

        ImportResult allDocuments = importDocuments(allFiles);

        // Holds one document list per file in allFiles: main inputs first, then each option's
        // files in option order.
        List<List<AnnotatedPluginDocument>> extraOptionDocuments = allDocuments.documentLists;
        // Documents imported from the main input files
        ListFromCombinationOfLists<AnnotatedPluginDocument> actualInput =
                ListFromCombinationOfLists.of(extraOptionDocuments.subList(0, numInputFiles));
        Map<String, List<AnnotatedPluginDocument>> extraOptionInputs = new LinkedHashMap<String, List<AnnotatedPluginDocument>>();

        // extraOptionsWithInputDocuments is non-null whenever extraOptions is.
        if(extraOptions != null) {
            // This offset runs across all options. Example: with 2 main files, option A with 3
            // files and option B with 1, A reads indices 2, 3 and 4, and B reads index 5.
            int numOptionDoc = 0;
            for(ExtraOption extraOption : extraOptionsWithInputDocuments) {
                List<String> filesForOption = extraOption.getInputDocumentFiles();
                if(filesForOption != null && !filesForOption.isEmpty()) {
                    List<AnnotatedPluginDocument> docsForOption = new ArrayList<AnnotatedPluginDocument>();
                    int numDocs = filesForOption.size();
                    for(int i = 0; i < numDocs; i++, numOptionDoc++) {
                        List<AnnotatedPluginDocument> extraDocument = extraOptionDocuments.get(numInputFiles + numOptionDoc);
                        docsForOption.addAll(extraDocument);
                    }
                    // The LinkedHashMap keeps options in order. A repeated option name replaces
                    // the earlier entry's documents.
                    extraOptionInputs.put(extraOption.getName(), docsForOption);
                }
            }
        }

        return new MappedImportResults(actualInput, allDocuments.operationResult, extraOptionInputs);
    }

    /**
     * Imports ALL the given {@code files} to the database and returns those documents whose Urns are not in {@code desiredUrns}
     *
     * @param files A list of files to import
     * @param desiredUrns The urns that represent the documents you would like to filter list with. Note that the urns
     *                    must already be updated to reflect the urns that just imported documents will have.
     * @param fileToUpdateWithNewUrns If you have pass options that reference document Urns that you know the Urns for BEFORE
     *                                 import there is a chance they will change on import. In that case you can pass a
     *                                 filename and after import we will replace all occurrences of a old urn with its
     *                                 new urn.
     * @return A {@code ImportResults} object with the remaining documents
     *
     * @throws IOException if there is a problem accessing {@code fileToUpdateWithNewUrns}
     */
    public static ImportResults filterDocumentsByUrn(List<File> files, final URN[] desiredUrns, @Nullable File fileToUpdateWithNewUrns) throws IOException {
        ImportResult result = importDocuments(files);
        BiMap<URN, URN> newToOldUrns = null;

        com.nordedex.iseek.application.ImportResult importResult = result.operationResult;
        // With no file to update, no URN map is built and desiredNewUrns stays empty, so every
        // document ends up in the result.
        if(fileToUpdateWithNewUrns != null) {
            newToOldUrns = buildUrnMap(importResult, fileToUpdateWithNewUrns, desiredUrns);
        }

        final List<URN> desiredNewUrns= new ArrayList<URN>();
        if(newToOldUrns != null) {
            // buildUrnMap returns the pairs from getUrnPairs, which are keyed new to old. The
            // inverse is keyed old to new, so looking up an old URN yields its new one.
            BiMap<URN,URN> oldToNewUrns = newToOldUrns.inverse();
            for(URN desiredOldUrn : desiredUrns) {
                URN newUrn = oldToNewUrns.get(desiredOldUrn);
                if(newUrn == null) {
                    // An unmapped URN is only logged. Documents carrying it are not filtered out.
                    DebugLog.log("Couldn't find new Urn for old Urn: " + desiredOldUrn + ", map was " + oldToNewUrns);
                }
                else {
                    desiredNewUrns.add(newUrn);
                }
            }
        }

        List<AnnotatedPluginDocument> filteredDocuments = new ArrayList<AnnotatedPluginDocument>();
        List<AnnotatedPluginDocument> remainingDocuments = new ArrayList<AnnotatedPluginDocument>();
        partitionDocuments(ListFromCombinationOfLists.of(result.documentLists), filteredDocuments, remainingDocuments, new Function<AnnotatedPluginDocument, Boolean>() {
            @Override
            public Boolean apply(AnnotatedPluginDocument doc) {
                return desiredNewUrns.contains(doc.getURN());
            }
        });
        // Only the non-matching documents are returned, and filteredDocuments is discarded.
        return new ImportResults(remainingDocuments, importResult);
    }

    /**
     * This is a wrapper around {@link PluginUtilities#importDocumentsToDatabase(File, com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService, ProgressListener)}
     * and {@link DocumentExportSupport#importGeneiousFiles}
     * that handles the different exceptions and imports all .geneious files together
     *
     * @param files List of files to import
     * @return the documents imported from each file, in file order, and the result of the .geneious import
     */
    public static ImportResult importDocuments(List<File> files) {
        List<List<AnnotatedPluginDocument>> documentLists = new ArrayList<List<AnnotatedPluginDocument>>();
        WritableDatabaseService databaseService = DatabaseAccess.getWritableDatabase();
        
        List<File> geneiousFiles = new ArrayList<File>();
        final List<Integer> docListIndexOfGeneiousFiles = new ArrayList<Integer>();
        int index = 0;
        for(File file : files) {
            // Example: for [a.fasta, b.geneious, c.gb], documentLists becomes [A, null, C] and the
            // recorded index list is [1]. After the single .geneious import, slot 1 receives
            // geneiousDocuments.get(0).
            if(file.getName().endsWith(".geneious")) { // Do a single import of all .geneious files at the end.
                geneiousFiles.add(file);
                docListIndexOfGeneiousFiles.add(index);
                // The null placeholder keeps each file's slot so the output order matches the
                // input order.
                documentLists.add(null);
            } else {
                try {
                    documentLists.add(PluginUtilities.importDocumentsToDatabase(file, databaseService, ProgressListener.EMPTY));
                } catch (DocumentImportException e) {
                    // The first failing file aborts the whole import. Documents from earlier files
                    // are already in the database.
                    throw new RuntimeException(e);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            index += 1;
        }

        List<List<AnnotatedPluginDocument>> geneiousDocuments = new ArrayList<List<AnnotatedPluginDocument>>();
        // The loop below relies on geneiousDocuments receiving one list per .geneious file, in the
        // order given.
        com.nordedex.iseek.application.ImportResult operationResult = DocumentExportSupport.importGeneiousFiles(geneiousFiles, databaseService, null, geneiousDocuments, false, ProgressListener.EMPTY);

        if(!operationResult.isSuccessful()) {
            String errorMessage = operationResult.getMessage();
            Exception cause = operationResult.getFailureCause();
            if(cause != null) {
                // The failure cause is kept when the result supplies one.
                throw new RuntimeException(new DocumentImportException(errorMessage, cause));
            } else {
                throw new RuntimeException(new DocumentImportException(errorMessage));
            }
        }
        int i = 0;
        for(int docListIndex : docListIndexOfGeneiousFiles) {
            documentLists.set(docListIndex, geneiousDocuments.get(i));
            i += 1;
        }
        return new ImportResult(documentLists, operationResult);
    }

    @Nullable
    private static BiMap<URN,URN> buildUrnMap(com.nordedex.iseek.application.ImportResult importResult, File fileToUpdateWithNewUrns, URN[] desiredUrns) throws IOException {
        BiMap<URN,URN> urnPairs = null;
        // If no import result is present, the method returns null when no URNs are wanted. It
        // rejects the call when URNs are wanted, because they could not be remapped.
        if(importResult != null) { // We imported geneious files
            BiMap<URN,URN> newToOldUrns = importResult.getUrnPairs(); //new to old
            Map<String,String> oldToNewStringUrns = new HashMap<String,String>(newToOldUrns.size());
            for(Map.Entry<URN,URN> urnPair : newToOldUrns.inverse().entrySet()) { //now we have old to new
                oldToNewStringUrns.put(urnPair.getKey().toString(), urnPair.getValue().toString());
            }
            if(fileToUpdateWithNewUrns != null) {
                // Rewrites the file in place, replacing each old URN string with its new one.
                GeneiousServerOperationUtilities.replaceStringsInTextFile(fileToUpdateWithNewUrns, oldToNewStringUrns);
            }
            urnPairs = newToOldUrns;
        } else if(desiredUrns != null && desiredUrns.length > 0) {
            throw new IllegalArgumentException("Documents are referenced by URN in options but there are no URNs from geneious format input files, exiting");
        }
        return urnPairs;
    }

    private static <T> void partitionDocuments(List<T> inputs, List<T> matches, List<T> remaining, Function<T, Boolean> isMatch) {
        for (T input : inputs) {
            Boolean match = isMatch.apply(input);
            // A null result from isMatch counts as no match.
            if(match != null && match) {
                matches.add(input);
            } else {
                remaining.add(input);
            }

        }
    }
    /**
     * documentLists holds one list per input file, in input order.
     */
    public static class ImportResult {
        public final List<List<AnnotatedPluginDocument>> documentLists;
        public final com.nordedex.iseek.application.ImportResult operationResult;

        public ImportResult(List<List<AnnotatedPluginDocument>> documentLists, com.nordedex.iseek.application.ImportResult operationResult) {
            this.documentLists = documentLists;
            this.operationResult = operationResult;
        }
    }
}
