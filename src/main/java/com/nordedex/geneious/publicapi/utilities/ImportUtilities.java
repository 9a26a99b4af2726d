package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Public entry points for importing files. The work is done by the installed Implementation
 * (ImportUtilitiesImplementation.setImplementation()).
 */
public class ImportUtilities {

    /**
     * What kind of document an importer that can make several kinds (e.g. FASTA) creates.
     */
    public enum ImportDocumentType {
        /** Decide from the file, asking the user when it could be either. */
        AskUser,
        /** One sequence document per record. */
        Sequences,
        /** One alignment of all records. */
        Alignment
    }

    /**
     * What to do with a sequence holding characters that are not residues of its alphabet.
     */
    public enum ActionWhenInvalid {
        /** Replace each invalid character by the alphabet's unknown residue (N or X). */
        ReplaceInvalidBases,
        /** Fail the import, naming the sequence and the character. */
        ThrowException
    }

    public interface Implementation {
        List<SequenceDocument> importFastaSequences(File fastaFile, SequenceDocument.Alphabet alphabet, ProgressListener progressListener) throws IOException, DocumentImportException;

        SequenceAlignmentDocument importFastaAlignment(File fastaFile, SequenceDocument.Alphabet alphabet, ProgressListener progressListener) throws IOException, DocumentImportException;

        List<AnnotatedPluginDocument> importDocuments(File file, DocumentFileImporter importer, ActionWhenInvalid invalidAction, ProgressListener progressListener) throws IOException, DocumentImportException;

        void importDocuments(File file, DocumentFileImporter.ImportCallback callback, ActionWhenInvalid invalidAction, ImportDocumentType importDocumentType, SequenceDocument.Alphabet alphabet, ProgressListener progressListener) throws IOException, DocumentImportException;
    }

    private static Implementation implementation;

    public static void setImplementation(Implementation newImplementation) {
        implementation = newImplementation;
    }

    private static Implementation getImplementation() {
        if (implementation == null) {
            throw new IllegalStateException("ImportUtilities has no implementation installed");
        }
        return implementation;
    }

    public static List<SequenceDocument> importFastaSequences(File fastaFile, SequenceDocument.Alphabet alphabet, ProgressListener progressListener) throws IOException, DocumentImportException {
        return getImplementation().importFastaSequences(fastaFile, alphabet, progressListener);
    }

    public static SequenceAlignmentDocument importFastaAlignment(File fastaFile, SequenceDocument.Alphabet alphabet, ProgressListener progressListener) throws IOException, DocumentImportException {
        return getImplementation().importFastaAlignment(fastaFile, alphabet, progressListener);
    }

    public static List<AnnotatedPluginDocument> importDocuments(File file, DocumentFileImporter importer, ActionWhenInvalid invalidAction, ProgressListener progressListener) throws IOException, DocumentImportException {
        return getImplementation().importDocuments(file, importer, invalidAction, progressListener);
    }

    public static void importDocuments(File file, DocumentFileImporter.ImportCallback callback, ActionWhenInvalid invalidAction, ImportDocumentType importDocumentType, SequenceDocument.Alphabet alphabet, ProgressListener progressListener) throws IOException, DocumentImportException {
        getImplementation().importDocuments(file, callback, invalidAction, importDocumentType, alphabet, progressListener);
    }
}
