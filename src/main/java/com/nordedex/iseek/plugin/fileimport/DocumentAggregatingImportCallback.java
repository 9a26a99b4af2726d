/*
 * Receives the documents an importer produces for one file or a group of files and either collects
 * them or stores them. Sequence documents are validated and passed to a MultiFileSequenceImporter,
 * which holds them until importDocuments stores them singly or as a list. Other documents are
 * validated and stored right away, through the delegate callback or into a folder of the
 * destination chosen from their path. The callback methods cannot throw, so they record a failure
 * in one of two fields and ignore later additions; importFile and importDocuments then roll back
 * and rethrow it. Call importFile once per file, then importDocuments to store the collected
 * sequences.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.fileimportexport.ImportSourceNotes;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CompressionUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.iseek.plugin.ProOnlyException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.IllegalDataException;

import unnamed.DebugLog;
import unnamed.ImportSettings;

/**
* An {@link DocumentFileImporter.ImportCallback} that can store a group of documents from
* one or more files to some destination.
*/
class DocumentAggregatingImportCallback extends DocumentFileImporter.ImportCallback {

    /**
     * First database failure recorded during storing. Once set, hasFailed makes every later
     * addition a no-op, and throwIfFailed rethrows it. importFile resets it to null.
     */
    DatabaseServiceException databaseException = null;
    /**
     * First import failure recorded by the callback methods. A DocumentImportException.Canceled
     * stored here also makes the wrapped progress listener report a cancel.
     */
    DocumentImportException importException = null;

    /**
     * When non-null, storeDocument forwards every document to this callback, and destination is
     * never used.
     */
    private final DocumentFileImporter.ImportCallback delegateCallback;
    private final WritableDatabaseService destination;
    private final ProgressReporter sequenceProcessor;
    /**
     * Documents stored during the current importFile, which clears it first. importDocuments
     * replaces it with the stored sequence documents.
     */
    private List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
    /**
     * Set by importFile and read by createSourceNote. Before the first importFile it is null, so
     * no source note is created.
     */
    private File sourceFile;
    private List<File> sourceFiles;
    private final MultiFileSequenceImporter sequenceListImporter;
    /**
     * Listener passed to the last importFile. importDocuments reuses it for storing the sequences.
     */
    private ProgressListener progressListener;

    /**
     * fileCount goes only to the sequence importer, where it sets whether the storage question
     * names the single file or the number of files.
     */
    DocumentAggregatingImportCallback(DocumentFileImporter.ImportCallback callback, WritableDatabaseService destination, ProgressReporter sequenceProcessor, ImportSettings.CreateSequenceListAction createSequenceListAction, int fileCount) {
        this.delegateCallback = callback;
        this.destination = destination;
        this.sequenceProcessor = sequenceProcessor;
        sequenceListImporter = new MultiFileSequenceImporter(createSequenceListAction, fileCount);
    }

    /**
     * Returns false without forwarding once an import failure is recorded. A
     * DocumentOperationException from the sequence importer becomes a recorded import failure with
     * an empty message. Calling this also makes the sequence importer give the import phase a
     * fixed 0.9 of the progress.
     */
    public boolean addNucleotideSequenceNameOnFirstPass(String name) {
        if(importException != null)
            return false;
        try {
            return sequenceListImporter.addNucleotideSequenceName(name);
        } catch (DocumentOperationException e) {
            importException = new DocumentImportException("", e);
            return false;
        }
    }

    /**
     * Sequences are not stored here, so this path always returns null. The validated sequence,
     * when the result has one, is only queued in the sequence importer. Any other document is
     * wrapped as an annotated document and goes through the annotated addDocument path, with
     * validation and storing.
     */
    public AnnotatedPluginDocument addDocument(PluginDocument document) {
        if(hasFailed())
            return null;
        if(DocumentType.isSequence(document)) {
            ProgressReporter.ImportResult result;
            try {
                result = sequenceProcessor.validate(null, (SequenceDocument) document, false);
            } catch (DocumentImportException e) {
                importException = e;
                return null;
            }
            PluginDocument sequence = result.getSequence();
            if (sequence != null) {
                try {
                    sequenceListImporter.addSequence((SequenceDocument)sequence);
                } catch (DocumentOperationException e) {
                    importException = new DocumentImportException("", e);
                    return null;
                }
            }
            return null;
        } else {
            return addDocument(createAnnotatedDocument(document, ProgressListener.EMPTY));
        }
    }

    /**
     * True once either failure field is set. Every addDocument overload checks this first.
     */
    private boolean hasFailed() {
        return databaseException != null || importException != null;
    }

    /**
     * Turns an IllegalDataException from wrapping the document into a recorded import failure and
     * returns null, so the caller never sees it thrown.
     */
    private AnnotatedPluginDocument createAnnotatedDocument(PluginDocument sourceDocument, ProgressListener progressListener) {
        try {
            return DocumentUtilities.createAnnotatedPluginDocument(sourceDocument, progressListener);
        } catch (IllegalDataException exception) {
            importException = new DocumentImportException(exception.getMessage(), exception);
            return null;
        }
    }

    /**
     * Used by the DocumentCreator in importDocuments. Progress is split into two equal halves: one
     * for wrapping the document and one for storing it with the given note and a null path, which
     * resolves to the destination itself. It returns null if a cancel comes before either step or
     * wrapping fails.
     */
    private AnnotatedPluginDocument createAnnotatedDocumentWithNote(PluginDocument sourceDocument, DocumentNote note, ProgressListener progressListener) {
        if(!progressListener.isCanceled()) {
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
            AnnotatedPluginDocument annotatedPluginDocument = createAnnotatedDocument(sourceDocument, compositeProgressListener);
            // Cancel is checked again after wrapping, so a cancel during wrapping skips storing.
            if(annotatedPluginDocument != null & !progressListener.isCanceled()) {
                compositeProgressListener.beginNextSubtask();
                return storeDocument(annotatedPluginDocument, note, compositeProgressListener, null);
            }
        }
        return null;
    }

    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
        return addDocument(document, ProgressListener.EMPTY);
    }


    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, ProgressListener progressListener) {
        return addDocument(document, progressListener, null);
    }

    /**
     * Progress is split into two subtasks, validation and storing. An unsuccessful validation
     * result records an import failure. If that result still carries a document, the document is
     * stored and added anyway, and importFile throws the failure afterwards. If the result has no
     * document, nothing is stored.
     */
    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, ProgressListener progressListener, String path) {
        if(hasFailed())
            return null;
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
        compositeProgressListener.beginSubtask();
        ProgressReporter.ImportResult result;
        try {
            result = sequenceProcessor.validateDocument(document);
        } catch (DocumentImportException e) {
            importException = e;
            return null;
        }
        if(!result.isSuccessful()) {
            importException = new DocumentImportException(result.getErrorMessage(), null);
        }
        AnnotatedPluginDocument annotatedPluginDocument = result.getDocument();
        if(annotatedPluginDocument == null)
            return null;
        compositeProgressListener.beginSubtask();
        AnnotatedPluginDocument stored = storeDocument(annotatedPluginDocument, createSourceNote(), compositeProgressListener, path);
        documents.add(stored);
        return stored;
    }

    /**
     * Picks one of three routes. With a delegate, it adds the source note if missing and forwards
     * the path. Without one, a document already in the local repository is returned as it is, with
     * no copy and no note. Otherwise a copy goes into the folder that getDestinationService
     * resolves from the path. With no delegate and no destination, a document outside the local
     * repository gives null. A database failure is recorded and gives null.
     */
    private AnnotatedPluginDocument storeDocument(AnnotatedPluginDocument storedDocument, DocumentNote note, ProgressListener progressListener, String path) {
        AnnotatedPluginDocument storedAnnotatedDocument = null;
        if(delegateCallback != null) {
            if(!ImportSourceNotes.hasSourceNote(storedDocument))
                ImportSourceNotes.addSourceNote(storedDocument, note);
            storedAnnotatedDocument = delegateCallback.addDocument(storedDocument, progressListener, path);
        } else {
            if(storedDocument.isInLocalRepository()){
                storedAnnotatedDocument =  storedDocument;
            }
            else if(destination != null) {
                if(!ImportSourceNotes.hasSourceNote(storedDocument))
                    ImportSourceNotes.addSourceNote(storedDocument, note);
                // The source note is attached before the copy is made, so the copy carries it.
                WritableDatabaseService destinationService = getDestinationService(path);
                try {
                    storedAnnotatedDocument = destinationService.addDocumentCopy(storedDocument, progressListener);
                }
                catch (DatabaseServiceException e) {
                    databaseException = e;
                    return null;
                }
            }
        }
        return storedAnnotatedDocument;
    }

    /**
     * Resolves a folder path under destination, creating folders as it goes. A null or empty path
     * gives destination. A path starting with a separator is resolved from the topmost writable
     * ancestor. For example, "a/b" becomes "a/b/". The first component "a" is created under the
     * start service as a fallback parent. The loop then creates "a", then "b" inside it, and
     * returns that folder. If creating a folder fails, it returns the deepest folder reached so
     * far.
     */
    WritableDatabaseService getDestinationService(String path) {
        if(path == null || path.length() == 0)
            return destination;
        // Paths may use '/' whatever the platform, so they are converted to the local separator
        // before being split.
        path = path.replace('/', File.separatorChar);
        WritableDatabaseService destinationService = destination;
        if(path.startsWith(File.separator)) {
            // Climbs only while the parent exists and is writable, so the root used is the highest
            // folder that can still hold new folders.
            while (destinationService.getParentService() != null && destinationService.getParentService() instanceof WritableDatabaseService) {
                destinationService = (WritableDatabaseService)destinationService.getParentService();
            }
            path = path.substring(1);
        }
        // A trailing separator lets the loop below consume every component, including the last.
        // Without it, "a/b" would never create "b".
        if(!path.endsWith(File.separator) && path.length() > 0)
            path = path + File.separator;
        WritableDatabaseService destinationFolder = destinationService;
        destinationService = createChildFolderFromPath(path, destinationService);
        while(path.contains(File.separator)) {
            int folderEndIndex = path.indexOf(File.separator);
            String folderName = legalFolderName(path, folderEndIndex);
            try {
                // Nests the folder under the previous one while the full path stays short enough.
                // Otherwise it creates it directly under the first component's folder, which stops
                // the full path from growing any further.
                if(isPathShortEnough(destinationFolder, folderName))
                    destinationFolder = destinationFolder.createChildFolder(folderName);
                else
                    destinationFolder = destinationService.createChildFolder(folderName);
            }
            catch (DatabaseServiceException e) {
                return destinationFolder;
            }
            path = path.substring(folderEndIndex + 1);
        }
        return destinationFolder;
    }

    private static boolean isPathShortEnough(WritableDatabaseService destinationService, String folderName) {
        // The new folder's full path (parent path, one separator, the name) must stay under 800
        // characters. For example, a 790-character parent with a 9-character name gives 800 and
        // fails.
        return destinationService.getFullPath().length() + folderName.length() + 1 < 800;
    }

    private static String legalFolderName(String path, int folderEndIndex) {
        // Takes the text before folderEndIndex and has FileUtilities replace any characters not
        // allowed in a file name with "_".
        return FileUtilities.getLegalFileName(path.substring(0, folderEndIndex), "_");
    }

    /**
     * Creates the first path component, or the whole path when it has no separator, under the
     * given service. On a database failure it returns the given service unchanged, so the caller
     * always gets a usable fallback parent.
     */
    private WritableDatabaseService createChildFolderFromPath(String path, WritableDatabaseService destinationService) {
        int folderEndIndex = path.indexOf(File.separator);
        if(folderEndIndex == -1) {
            folderEndIndex = path.length();
        }
        try {
            return destinationService.createChildFolder(legalFolderName(path, folderEndIndex));
        } catch (DatabaseServiceException e) {
            return destinationService;
        }
    }

    /**
     * What one import returns: the stored documents and the files the importer left unimported.
     * merge adds another result's documents and files to this one. The two-list constructor keeps
     * the given lists themselves rather than copying them.
     */
    static class ImportResult {
        final List<AnnotatedPluginDocument> documents;
        final List<File> files;

        public ImportResult(List<AnnotatedPluginDocument> documents, List<File> files) {
            this.documents = documents;
            this.files = files;
        }

        public ImportResult() {
            this.documents = new ArrayList<AnnotatedPluginDocument>();
            this.files = new ArrayList<File>();
        }

        int getDocumentCount() {
            return documents.size();
        }

        void addDocuments(List<AnnotatedPluginDocument> docs) {
            documents.addAll(docs);
        }

        void merge(ImportResult result) {
            documents.addAll(result.documents);
            files.addAll(result.files);
        }
    }

    /**
     * Resets the per-file state, then runs the importer with this object as its callback. Several
     * source files go to the importer in one call, which reports the files it did not import. A
     * single compressed file is first decompressed to a temporary file when the importer cannot
     * read that compression, unless its name ends in ".geneious". A cancel throws
     * DocumentImportException.Canceled. A recorded or thrown failure discards the collected
     * sequences if this was the first file to add any, then rethrows.
     */
    ImportResult importFile(Options importOptions, DocumentFileImporter importer, File file, List<File> sourceFiles, ProgressListener progressListener) throws DatabaseServiceException, DocumentImportException {
        this.sourceFile = file;
        this.sourceFiles = sourceFiles;
        documents.clear();
        databaseException = null;
        importException = null;
        // Sequence count before this file. rollbackOnEmptyImport compares it with the later count.
        int numSequences = getSequenceCount();
        assert file.exists();
        if(!License.isProVersion() && importer.isProOnly())
            throw new ProOnlyException(importer);

        List<File> unimportedFiles = new ArrayList<File>();
        try {
            this.progressListener  = progressListener;
            sequenceListImporter.setSourceFiles(file, sourceFiles);
            // Two wrappers: the sequence importer scales progress to the import phase and replaces
            // messages with the sequence count. wrapProgressListener adds the recorded-cancel
            // check.
            ProgressListener wrappedListener = sequenceListImporter.createMessageListener(importer, progressListener);
            wrappedListener = wrapProgressListener(wrappedListener);
            if(sourceFiles.size() > 1) {
                List<File> fileList = importer.importDocumentsFromMultipleFilesReturningUnimported(importOptions, sourceFiles, this, wrappedListener);
                unimportedFiles.addAll(fileList);
            } else {
                final CompressionUtilities.CompressedFileWrapper compressedFileWrapper = CompressionUtilities.getCompressedFile(file);
                if (!file.getName().endsWith(".geneious") && compressedFileWrapper != null && !importer.supportsCompression(compressedFileWrapper.getMethod())) {
                    // Decompressing gets 35% of the progress and the import itself the remaining
                    // 65%.
                    CompositeProgressListener overallProgress = new CompositeProgressListener(wrappedListener, 0.35, 0.65);
                    overallProgress.beginSubtask("Decompressing " + file.getName() + "...");
                    try {
                        InputStream is = compressedFileWrapper.getUncompressedInputStream(overallProgress);
                        String uncompressedFileName = file.getName();

                        // Only a trailing ".zip" or ".gz" is removed, case-insensitively. For
                        // example, "seqs.gb.gz" becomes "seqs.gb".
                        if (uncompressedFileName.toLowerCase().endsWith(".zip")) {
                            uncompressedFileName = uncompressedFileName.substring(0, uncompressedFileName.length() - 4);
                        } else if(uncompressedFileName.toLowerCase().endsWith(".gz")) {
                            uncompressedFileName = uncompressedFileName.substring(0, uncompressedFileName.length() - 3);
                        }

                        // cut the name off after a permissible extension it contains
                        for (String extension : importer.getPermissibleExtensions()) {
                            // For example, if the importer lists ".gb", "seqs.gb.tgz" has it at
                            // index 4 and is cut to "seqs.gb". This gives the temporary file an
                            // extension the importer accepts.
                            int index = uncompressedFileName.toLowerCase().indexOf(extension.toLowerCase());
                            if (index != -1) {
                                uncompressedFileName = uncompressedFileName.substring(0, index + extension.length());
                            }
                        }

                        // The temporary decompressed copy replaces file, so the import and the
                        // logging below use it.
                        file = writeToTempFile(uncompressedFileName, is);
                    } catch (IOException e1) {
                        // An I/O error after a cancel is reported as a cancel, not as a failure.
                        if (!overallProgress.isCanceled()) {
                            throw new DocumentImportException("Failed to uncompress file", e1);
                        }
                        throw new DocumentImportException.Canceled();
                    }
                    // Starts the second (65%) subtask, and the importer reports its progress
                    // through the composite listener.
                    overallProgress.beginSubtask();
                    wrappedListener = overallProgress;
                }
                DebugLog.info("Import file %s size=%,d", file.toString(),file.length() );
                importer.importDocuments(importOptions, file, this, wrappedListener);
            }
            if(wrappedListener.isCanceled()) {
                // The wrapped listener also reports a cancel recorded by the callbacks, so this
                // flag covers both kinds.
                cancelled = true;
            }
        } catch (DocumentImportException e) {
            DebugLog.warning("Failed to import file: " +e.getMessage());
            rollbackOnEmptyImport(numSequences);
            // A cancel is rethrown unchanged so callers can tell it apart. Any other import
            // exception is wrapped with its own message.
            if(e instanceof DocumentImportException.Canceled) {
                throw e;
            } else {
                throw new DocumentImportException(e.getMessage(), e);
            }
        } catch (IllegalDataException e) {
            DebugLog.warning("IllegalDataException importing file: " +e.getMessage());
            rollbackOnEmptyImport(numSequences);
            throw new DocumentImportException(e.getMessage(), e);
        } catch (IOException e) {
            DebugLog.warning("IOException importing file: " +e.getMessage());
            rollbackOnEmptyImport(numSequences);
            // An interrupted progress stream is read as a user cancel.
            if (e instanceof ProgressInputStream.ProgressInterruptedIOException) {
                throw new DocumentImportException.Canceled();
            } else {
                throw new DocumentImportException(e.getMessage(), e);
            }
        }
        // Checked after the try block, so a cancel that raised no exception still ends the import.
        // No rollback is done in this case.
        if(progressListener.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }
        // Failures recorded by the callbacks during a normal return are rolled back here before
        // throwIfFailed throws them.
        if(databaseException != null || importException != null) {
            rollbackOnEmptyImport(numSequences);
        }
        throwIfFailed();


        DebugLog.info("Finished importing file "+ file);
        return new ImportResult(documents, unimportedFiles);
    }

    /**
     * Discards the collected sequences only when there were none before this file and some now.
     * For example, 0 before and 10 after a failure discards them, while 5 before keeps all
     * collected sequences from earlier files.
     */
    private void rollbackOnEmptyImport(int numSequences) {
        if(numSequences == 0 && getSequenceCount() > 0)
            sequenceListImporter.discardSequences();
    }

    /**
     * Forwards progress and messages unchanged. It also reports a cancel once a
     * DocumentImportException.Canceled has been recorded, so the importer stops when a callback
     * records a cancel.
     */
    private ProgressListener wrapProgressListener(final ProgressListener progressListener) {
        return new ProgressListener() {
            protected void _setProgress(double fractionComplete) {
                progressListener.setProgress(fractionComplete);
            }

            protected void _setIndeterminateProgress() {
                progressListener.setIndeterminateProgress();
            }

            protected void _setMessage(String message) {
                progressListener.setMessage(message);
            }

            public boolean isCanceled() {
                return progressListener.isCanceled() || importException instanceof DocumentImportException.Canceled;
            }
        };
    }

    /**
     * Stores the sequences gathered during importFile, using the progress listener and source file
     * from the last importFile call. allAtOnce true (more files of this importer follow) keeps them
     * to be stored together with those files: the store then returns null and this an empty result
     * without checking for recorded failures. A cancel sets the flag and returns the current documents.
     */
    public ImportResult importDocuments(boolean allAtOnce, DocumentFileImporter importer) throws DatabaseServiceException, DocumentImportException {
        // Adapts createAnnotatedDocumentWithNote, so each document the sequence importer creates
        // is wrapped and stored through storeDocument.
        ImportSettings.DocumentCreator documentCreator = new ImportSettings.DocumentCreator() {
            public AnnotatedPluginDocument createDocument(PluginDocument sourceDocument, DocumentNote sourceNote, ProgressListener progressListener) {
                return createAnnotatedDocumentWithNote(sourceDocument, sourceNote, progressListener);
            }
        };
        try {
            List<AnnotatedPluginDocument> sequenceDocs = sequenceListImporter.importDocuments(allAtOnce, importer, documentCreator, createSourceNote(), progressListener);
            if (sequenceDocs == null) {
                return new ImportResult();
            }
            // Keeps a copy of the list returned by the sequence importer.
            documents = new ArrayList<AnnotatedPluginDocument>(sequenceDocs);
        } catch (DocumentImportException.Canceled c) {
            cancelled = true;
        }
        throwIfFailed();

        return new ImportResult(documents, new ArrayList<File>());
    }

    /**
     * A database failure takes precedence over an import failure. Neither field is cleared here.
     * importFile resets both.
     */
    private void throwIfFailed() throws DatabaseServiceException, DocumentImportException {
        if(databaseException != null) {
            DebugLog.warning("Failing to import: " +databaseException.getMessage());
            throw databaseException;
        }
        if(importException != null) {
            DebugLog.warning("Failing to import: " +importException.getMessage());
            throw importException;
        }
    }

    public int getSequenceCount() {
        return sequenceListImporter.getImportedSequenceCount();
    }

    /**
     * The note names the current file and all its source files. It is null until importFile has
     * set a source file.
     */
    private DocumentNote createSourceNote() {
        return sourceFile == null ? null : ImportSourceNotes.createSourceNote(sourceFile, sourceFiles);
    }

    /**
     * Only ever set to true, by importFile or importDocuments. Once set, it stays true for the
     * rest of this object's life.
     */
    private boolean cancelled = false;
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Copies the stream into a new temporary file in 1 KB chunks until read returns 0 or less. The
     * output stream is closed inside the try so that errors on close propagate, then set to null
     * so the finally block does not close it again. The input stream is always closed, so the
     * caller must not reuse it.
     */
    public static File writeToTempFile(String filename, InputStream is) throws IOException {
        File tempFile = FileUtilities.createTempFile(filename, true);
        BufferedOutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.close();
            outputStream = null;
        } finally {
            GeneralUtilities.attemptClose(outputStream);
            GeneralUtilities.attemptClose(is);
        }
        return tempFile;
    }
}
