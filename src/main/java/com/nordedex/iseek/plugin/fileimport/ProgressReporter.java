package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks each imported document before it is stored: the residues of sequences (and of the
 * sequences of alignments) must belong to their alphabet. Invalid characters are replaced by the
 * unknown residue (N or X) or fail the import, as the options say. Empty sequences are skipped.
 */
public class ProgressReporter {

    private static final String NUCLEOTIDE_CHARACTERS = "ACGTURYKMSWBDHVN-";
    private static final String PROTEIN_CHARACTERS = "ACDEFGHIKLMNPQRSTVWYBZXJUO*-";

    /**
     * @param checkResidues false passes every document through unchecked
     */
    public static class ImporterOptions {
        final boolean checkResidues;
        final ImportUtilities.ActionWhenInvalid actionWhenInvalid;

        public ImporterOptions(boolean checkResidues, ImportUtilities.ActionWhenInvalid actionWhenInvalid) {
            this.checkResidues = checkResidues;
            this.actionWhenInvalid = actionWhenInvalid;
        }
    }

    /**
     * The outcome for one document: the document to store (maybe a corrected copy), SKIPPED, or a
     * failure with its message.
     */
    public static class ImportResult {
        public static final ImportResult SKIPPED = new ImportResult(null, null, true, null);

        private final PluginDocument sequence;
        private final AnnotatedPluginDocument document;
        private final boolean successful;
        private final String errorMessage;

        private ImportResult(PluginDocument sequence, AnnotatedPluginDocument document, boolean successful, String errorMessage) {
            this.sequence = sequence;
            this.document = document;
            this.successful = successful;
            this.errorMessage = errorMessage;
        }

        public boolean isSuccessful() {
            return successful;
        }

        /**
         * @return the checked plugin document (from validate), or null
         */
        public PluginDocument getSequence() {
            return sequence;
        }

        /**
         * @return the checked annotated document (from validateDocument), or null
         */
        public AnnotatedPluginDocument getDocument() {
            return document;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    private final ImporterOptions options;

    /**
     * @param options null checks residues and replaces invalid ones
     */
    public ProgressReporter(ImporterOptions options) {
        this.options = options != null ? options : new ImporterOptions(true, ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases);
    }

    /**
     * @param sourceName the file the document came from, named in error messages (may be null)
     * @param keepEmpty true stores an empty sequence instead of skipping it
     */
    public ImportResult validate(String sourceName, PluginDocument document, boolean keepEmpty) throws DocumentImportException {
        if (!options.checkResidues) {
            return new ImportResult(document, null, true, null);
        }
        if (document instanceof SequenceDocument) {
            SequenceDocument sequence = (SequenceDocument) document;
            if (sequence.getSequenceLength() == 0 && !keepEmpty) {
                return ImportResult.SKIPPED;
            }
            return new ImportResult(checkSequence(sourceName, sequence), null, true, null);
        }
        if (document instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document;
            List<SequenceDocument> checked = new ArrayList<SequenceDocument>();
            boolean changed = false;
            for (SequenceDocument sequence : alignment.getSequences()) {
                SequenceDocument checkedSequence = checkSequence(sourceName, sequence);
                changed |= checkedSequence != sequence;
                checked.add(checkedSequence);
            }
            PluginDocument result = changed ? new DefaultAlignmentDocument(alignment.getName(), checked) : alignment;
            return new ImportResult(result, null, true, null);
        }
        return new ImportResult(document, null, true, null);
    }

    /**
     * Checks the plugin document of a sequence or alignment; other documents pass unloaded.
     */
    public ImportResult validateDocument(AnnotatedPluginDocument document) throws DocumentImportException {
        Class<? extends PluginDocument> documentClass = document.getDocumentClass();
        if (!options.checkResidues || !(SequenceDocument.class.isAssignableFrom(documentClass) || SequenceAlignmentDocument.class.isAssignableFrom(documentClass))) {
            return new ImportResult(null, document, true, null);
        }
        PluginDocument pluginDocument = document.getDocumentOrNull();
        if (pluginDocument == null) {
            return new ImportResult(null, null, false, "Could not load " + document.getName());
        }
        ImportResult checked = validate(null, pluginDocument, false);
        if (checked == ImportResult.SKIPPED) {
            return checked;
        }
        AnnotatedPluginDocument result = checked.getSequence() == pluginDocument ? document : DocumentUtilities.createAnnotatedPluginDocument(checked.getSequence());
        return new ImportResult(null, result, true, null);
    }

    /**
     * @return the sequence itself when all its residues are valid, else a copy with replacements
     */
    private SequenceDocument checkSequence(String sourceName, SequenceDocument sequence) throws DocumentImportException {
        boolean nucleotide = sequence.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE;
        String allowed = nucleotide ? NUCLEOTIDE_CHARACTERS : PROTEIN_CHARACTERS;
        String residues = sequence.getSequenceString();
        StringBuilder replaced = null;
        for (int i = 0; i < residues.length(); i++) {
            char c = residues.charAt(i);
            if (allowed.indexOf(Character.toUpperCase(c)) >= 0) {
                continue;
            }
            if (options.actionWhenInvalid != ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases) {
                throw new DocumentImportException("Sequence " + sequence.getName() + (sourceName == null ? "" : " in " + sourceName)
                        + " contains the invalid character '" + c + "' at position " + (i + 1));
            }
            if (replaced == null) {
                replaced = new StringBuilder(residues);
            }
            replaced.setCharAt(i, nucleotide ? 'N' : 'X');
        }
        if (replaced == null) {
            return sequence;
        }
        String description = sequence.getDescription();
        DefaultSequenceDocument copy = nucleotide ? new DefaultNucleotideSequence(sequence.getName(), description, replaced.toString(), sequence.getCreationDate())
                : new DefaultAminoAcidSequence(sequence.getName(), description, replaced.toString(), sequence.getCreationDate());
        copy.setAnnotations(sequence.getSequenceAnnotations());
        return copy;
    }
}
