/*
 * Imports FASTA files and general files for ImportUtilities, giving each importer a callback that
 * validates every document through a ProgressReporter. The callbacks keep only the first
 * DocumentImportException in an AtomicReference and collect or forward the validated results.
 * After the importer returns, each method checks for cancellation and for a stored error. It
 * reports cancellation as IOException("Cancelled") and rethrows the stored error.
 * CancelableProgressListener wraps the caller's listener, so a cancellation raised inside a
 * callback both signals the running importer and can be detected once it returns.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.fileimportexport.annotationimporter.AnnotationImporter;
import com.nordedex.fileimportexport.annotationimporter.SourceOptions;
import com.nordedex.fileimportexport.annotationimporter.AnnotationSourceHandler;
import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.iseek.plugin.fileimport.ProgressReporter;
import com.nordedex.iseek.plugin.fileimport.FileImportManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

public class ImportUtilitiesImplementation implements ImportUtilities.Implementation{

    /**
     * Shared by both FASTA methods across all calls, with ReplaceInvalidBases as its invalid-data
     * action.
     */
    private static ProgressReporter defaultImporter = new ProgressReporter(new ProgressReporter.ImporterOptions(true, ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases));

    public List<SequenceDocument> importFastaSequences(File fastaFile, SequenceDocument.Alphabet alphabet, ProgressListener importProgressListener) throws IOException, DocumentImportException {

        FastaImporter importer = new FastaImporter(alphabet, ImportUtilities.ImportDocumentType.Sequences);
        final List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        final CancelableProgressListener cancelableProgressListener = new CancelableProgressListener(importProgressListener);

        final AtomicReference<DocumentImportException> failure = new AtomicReference<DocumentImportException>();
        importer.importDocuments(fastaFile, new DocumentFileImporter.ImportCallback(){
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                try {
                    // Each parsed document is cast to SequenceDocument, so anything else raises
                    // ClassCastException; the sequence from the validation result, not the parsed
                    // one, is what gets kept.
                    ProgressReporter.ImportResult result = defaultImporter.validate(null, (SequenceDocument) document, false);
                    sequences.add((SequenceDocument)result.getSequence());
                } catch (DocumentImportException e) {
                    // compareAndSet keeps only the first error; later ones are dropped, and the
                    // import carries on unless the error is a cancellation.
                    failure.compareAndSet(null, e);
                    if(e instanceof DocumentImportException.Canceled) {
                        cancelableProgressListener.cancel();
                    }
                }
                return null;
            }

            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                // This FASTA path accepts plain documents only; an annotated one raises
                // UnsupportedOperationException from the callback.
                throw new UnsupportedOperationException();
            }
        }, cancelableProgressListener);
        // Checked before the stored error, so a Canceled exception, or a cancel from the caller's
        // own listener, surfaces as IOException rather than as the DocumentImportException.
        if(cancelableProgressListener.isCanceled()) {
            throw new IOException("Cancelled");
        }
        if(failure.get() != null) {
            throw failure.get();
        }
        // Sequences are in callback order; the list is empty if the importer delivered nothing.
        return sequences;
    }

    public SequenceAlignmentDocument importFastaAlignment(File fastaFile, SequenceDocument.Alphabet alphabet, ProgressListener importProgressListener) throws IOException, DocumentImportException {
        FastaImporter importer = new FastaImporter(alphabet, ImportUtilities.ImportDocumentType.Alignment);
        final AtomicReference<SequenceAlignmentDocument> alignmentReference = new AtomicReference<SequenceAlignmentDocument>(null);
        final CancelableProgressListener cancelableProgressListener = new CancelableProgressListener(importProgressListener);
        final AtomicReference<DocumentImportException> failure = new AtomicReference<DocumentImportException>();
        importer.importDocuments(fastaFile, new DocumentFileImporter.ImportCallback(){
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                // At most one alignment is expected; a second delivery raises
                // IllegalStateException from inside the callback.
                if(alignmentReference.get() != null) {
                    throw new IllegalStateException("Already have an alignment");
                }
                SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) document;
                try {
                    ProgressReporter.ImportResult result = defaultImporter.validate(null, alignmentDocument, false);
                    alignmentReference.set((SequenceAlignmentDocument)result.getSequence());
                }
                catch (DocumentImportException e) {
                    failure.compareAndSet(null, e);
                    if(e instanceof DocumentImportException.Canceled) {
                        cancelableProgressListener.cancel();
                    }
                }
                return null;
            }

            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                // Unwraps the annotated document and reuses the plain-document path, including the
                // single-alignment check.
                return addDocument(document.getDocumentOrCrash());
            }
        }, cancelableProgressListener);
        if(cancelableProgressListener.isCanceled()) {
            throw new IOException("Cancelled");
        }
        if(failure.get() != null) {
            throw failure.get();
        }
        // Null if the importer never called back, since a failed validation would have thrown
        // above.
        return alignmentReference.get();
    }

    public List<AnnotatedPluginDocument> importDocuments(File file, DocumentFileImporter importer, ImportUtilities.ActionWhenInvalid invalidAction, ProgressListener importProgressListener) throws IOException, DocumentImportException {
        // No stored XML options and no annotation import.
        return importDocuments(file, importer, null, invalidAction, importProgressListener, false);
    }

    /**
     * Imports the file, optionally applying previously stored import options given as XML.
     */
    public static List<AnnotatedPluginDocument> importDocuments(File file, DocumentFileImporter importer, Element xmlImportOptions, ImportUtilities.ActionWhenInvalid invalidAction, final ProgressListener importProgressListener, boolean importAllAnnotations) throws IOException, DocumentImportException {
        final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        final ProgressReporter reporter = new ProgressReporter(new ProgressReporter.ImporterOptions(true, invalidAction));
        // Progress is split into two subtasks weighted 0.1 and 0.9: reading options takes the
        // first tenth, the import itself the rest.
        final CompositeProgressListener compositeProgressListener = new CompositeProgressListener(importProgressListener, 0.1, 0.9);
        compositeProgressListener.beginSubtask();
        // getOptions may return null, in which case any stored XML options are ignored.
        Options importOptions = importer.getOptions(Collections.singletonList(file), compositeProgressListener);
        if(xmlImportOptions != null && importOptions != null) {
            importOptions.valuesFromXML(xmlImportOptions);
        }
        compositeProgressListener.beginSubtask();
        // Wrapped after the second beginSubtask so the importer's progress maps onto the 0.9
        // share.
        final CancelableProgressListener cancelableProgressListener = new CancelableProgressListener(compositeProgressListener);

        final AtomicReference<DocumentImportException> failure = new AtomicReference<DocumentImportException>();
        DocumentFileImporter.ImportCallback callback = new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                return addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));
            }

            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                ProgressReporter.ImportResult result;
                try {
                    result = reporter.validateDocument(document);
                } catch (DocumentImportException e) {
                    // Only the first error is kept and thrown once the import ends. A cancellation
                    // stops the import, and the caller then sees IOException("Cancelled").
                    failure.compareAndSet(null, e);
                    if(e instanceof DocumentImportException.Canceled) {
                        cancelableProgressListener.cancel();
                    }
                    return null;
                }
                // SKIPPED results are dropped silently and never count as failures.
                if(result == ProgressReporter.ImportResult.SKIPPED) {
                    return null;
                }
                if(result.isSuccessful()) {
                    documents.add(result.getDocument());
                }
                else {
                    // A failed validation is stored as an error but does not stop the import;
                    // later documents are still collected, yet the method throws at the end and
                    // that list is never returned.
                    failure.compareAndSet(null, new DocumentImportException(result.getErrorMessage()));
                }
                return null;
            }
        };
        // The annotation route is taken only when the flag is set and the importer is an
        // AnnotationImporter; otherwise the ordinary importDocuments call runs.
        if(importAllAnnotations && importer instanceof AnnotationImporter) {
            AnnotationImporter annotationImporter = (AnnotationImporter)importer;
            AnnotationSourceHandler sourceHandler = new AnnotationSourceHandler(false, true) {
                protected void configureSourceOptions(ProgressListener progressListener, SourceOptions sourceOptions) throws DocumentImportException.Canceled {
                    // Keeps the current source type but sets its file to null.
                    sourceOptions.setSource(sourceOptions.sourceType, (File)null);
                }

                protected boolean shouldContinue(String name, int row, int col, ProgressListener progressListener) throws DocumentImportException.Canceled {
                    // Answers false to every shouldContinue query.
                    return false;
                }
            };
            // Passes the single file and an empty list of extra files.
            annotationImporter.importAnnotations(importOptions, callback, cancelableProgressListener, Collections.singletonList(file), Collections.<File>emptyList(), sourceHandler);
        }
        else {
            importer.importDocuments(importOptions, file, callback, cancelableProgressListener);
        }
        if(cancelableProgressListener.isCanceled()) {
            throw new IOException("Cancelled");
        }
        DocumentImportException error = failure.get();
        if(error != null) {
            throw error;
        }
        return documents;
    }

    public void importDocuments(final File file, final DocumentFileImporter.ImportCallback callback, final ImportUtilities.ActionWhenInvalid invalidAction, final ImportUtilities.ImportDocumentType importDocumentType, final SequenceDocument.Alphabet alphabet, final ProgressListener progressListener) throws IOException, DocumentImportException {
        if(file == null) {
            // Fails fast, before any reporter or listener is built.
            throw new NullPointerException("File to import is null");
        }
        final ProgressReporter reporter = new ProgressReporter(new ProgressReporter.ImporterOptions(true, invalidAction));
        final CancelableProgressListener cancelableProgressListener = new CancelableProgressListener(progressListener);
        final AtomicReference<DocumentImportException> failure = new AtomicReference<DocumentImportException>();
        FileImportManager.importFileWithCallback(file, new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                return addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));
            }

            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                ProgressReporter.ImportResult result;
                try {
                    result = reporter.validateDocument(document);
                    if(result != ProgressReporter.ImportResult.SKIPPED) {
                        // Validated documents are forwarded to the caller's callback rather than
                        // collected here, and that callback's return value is ignored.
                        callback.addDocument(result.getDocument());
                    }
                } catch (DocumentImportException e) {
                    // The import stops; a validation error is thrown once it returns, a
                    // cancellation is reported as IOException.
                    failure.compareAndSet(null, e);
                    // Unlike the other methods, any validation error cancels the import, not just
                    // a Canceled one.
                    cancelableProgressListener.cancel();
                }
                return null;
            }
        },  importDocumentType, alphabet, cancelableProgressListener);
        // The order is reversed here because every error also sets the cancel flag: a real error
        // is thrown first, while a Canceled exception falls through to the IOException below.
        if(failure.get() != null && !(failure.get() instanceof DocumentImportException.Canceled)) {
            throw failure.get();
        }
        if(cancelableProgressListener.isCanceled()) {
            throw new IOException("Cancelled");
        }
    }

    public static void setImplementation() {
        ImportUtilities.setImplementation(new ImportUtilitiesImplementation());
    }

    /**
     * Forwards progress and messages to the wrapped listener and adds a local cancel flag that
     * callbacks can set.
     */
    private static class CancelableProgressListener extends ProgressListener{

        private final ProgressListener delegate;
        private boolean cancelRequested = false;

        CancelableProgressListener(ProgressListener progressListener) {
            this.delegate = progressListener;
        }

        @Override
        protected void _setProgress(double fractionComplete) {
            delegate.setProgress(fractionComplete);
        }

        @Override
        protected void _setIndeterminateProgress() {
            delegate.setIndeterminateProgress();
        }

        @Override
        protected void _setMessage(String message) {
            delegate.setMessage(message);
        }

        public void cancel() {
            cancelRequested = true;
        }

        @Override
        public boolean isCanceled() {
            // True once either the wrapped listener reports cancellation or cancel() has been
            // called here; the flag is never cleared.
            return delegate.isCanceled() || cancelRequested;
        }
    }
}
