/*
 * Flattens the documents into one ordered sequence list, rejects too few sequences or residues
 * outside the aligner's supported set, then runs the aligner. The output is checked for
 * cancellation, and checkAligned confirms one equal-length gapped string per input with unchanged
 * residues. Only then are the strings wrapped as nucleotide or amino acid sequences in a single
 * new alignment document.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Runs an {@link AlignmentOperation} on documents: their sequences (gaps removed unless kept) are handed to the
 * aligner in input order, and the gapped strings it returns become one alignment whose sequences keep the input
 * names by position.
 */
public class InternalAlignmentOperation {
    private final AlignmentOperation operation;
    private final SequenceDocument.Alphabet alphabet;
    private final boolean keepExistingGaps;
    private final int minimumSequences;

    /**
     * @param keepExistingGaps whether gaps already in the inputs are passed on to the aligner
     * @param minimumSequences the fewest sequences the aligner may be given (at least 2 whatever is given)
     */
    public InternalAlignmentOperation(AlignmentOperation operation, SequenceDocument.Alphabet alphabet, boolean keepExistingGaps, int minimumSequences) {
        this.operation = operation;
        this.alphabet = alphabet;
        this.keepExistingGaps = keepExistingGaps;
        // For example, a minimum of 0 or 1 becomes 2, while 5 stays 5.
        this.minimumSequences = Math.max(2, minimumSequences);
    }

    /**
     * @return a list holding the one new alignment (not saved)
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        List<SequenceDocument> sequences = collectSequences(documents);
        // The count is taken after flattening, so one alignment document holding three sequences
        // passes a minimum of two.
        if (sequences.size() < minimumSequences) {
            throw new DocumentOperationException(operation.getName() + " needs at least " + minimumSequences + " sequences, but " + sequences.size() + " were given");
        }
        String supported = operation.getSupportedCharacters(alphabet);
        List<CharSequence> residues = new ArrayList<CharSequence>();
        for (SequenceDocument sequence : sequences) {
            String text = sequence.getSequenceString();
            if (!keepExistingGaps) {
                text = text.replace("-", "");
            }
            // A null set skips the check. Each residue is upper-cased before lookup, so lowercase
            // input matches an upper-case set; when gaps are kept, '-' itself must be in the set
            // or the first gap fails the sequence.
            if (supported != null) {
                for (char c : text.toCharArray()) {
                    if (supported.indexOf(Character.toUpperCase(c)) < 0) {
                        throw new DocumentOperationException(operation.getName() + " can't align sequence " + sequence.getName() + ": it holds the residue '" + c + "'");
                    }
                }
            }
            residues.add(text);
        }
        // The aligner gets an unmodifiable view, so it can't reorder or edit the inputs that
        // checkAligned and the name mapping later rely on by index.
        List<CharSequence> aligned = operation.align(alphabet, Collections.unmodifiableList(residues), options, progressListener);
        // Checked before validating, so a result cut short by cancellation is reported as a cancel
        // rather than as a count or residue mismatch.
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        // This must pass before the loop below, which indexes sequences by the aligned count; a
        // longer result would otherwise overrun the input list.
        checkAligned(residues, aligned);
        List<SequenceDocument> alignedSequences = new ArrayList<SequenceDocument>();
        for (int i = 0; i < aligned.size(); i++) {
            String name = sequences.get(i).getName();
            // Any alphabet other than NUCLEOTIDE yields amino acid sequences.
            alignedSequences.add(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE
                    ? new DefaultNucleotideSequence(name, aligned.get(i)) : new DefaultAminoAcidSequence(name, aligned.get(i)));
        }
        // For one input document named Genes the result is 'Genes alignment', even if it held
        // several sequences; for three documents giving five sequences it is the operation's name
        // plus ' alignment of 5 sequences'.
        String name = documents.length == 1 ? documents[0].getName() + " alignment" : operation.getName() + " alignment of " + aligned.size() + " sequences";
        DefaultAlignmentDocument alignment = new DefaultAlignmentDocument(name, alignedSequences);
        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(alignment));
    }

    /**
     * Keeps document order; a sequence list contributes its nucleotide sequences before its amino
     * acid ones, and any other document type aborts the whole operation.
     */
    private static List<SequenceDocument> collectSequences(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        for (AnnotatedPluginDocument document : documents) {
            PluginDocument pluginDocument = document.getDocument();
            if (pluginDocument instanceof SequenceDocument) {
                sequences.add((SequenceDocument) pluginDocument);
            } else if (pluginDocument instanceof SequenceAlignmentDocument) {
                sequences.addAll(((SequenceAlignmentDocument) pluginDocument).getSequences());
            } else if (pluginDocument instanceof SequenceListDocument) {
                sequences.addAll(((SequenceListDocument) pluginDocument).getNucleotideSequences());
                sequences.addAll(((SequenceListDocument) pluginDocument).getAminoAcidSequences());
            } else {
                throw new DocumentOperationException(document.getName() + " holds no sequences to align");
            }
        }
        return sequences;
    }

    /**
     * The aligner must return one string per input, all of one length, each its input with only gaps added.
     */
    static void checkAligned(List<CharSequence> inputs, List<CharSequence> aligned) throws DocumentOperationException {
        if (aligned == null || aligned.size() != inputs.size()) {
            throw new DocumentOperationException("The aligner returned " + (aligned == null ? 0 : aligned.size()) + " sequences for " + inputs.size() + " inputs");
        }
        // -1 means no length seen yet, so the first string sets the length all others must match.
        int length = -1;
        for (int i = 0; i < aligned.size(); i++) {
            String gapped = aligned.get(i).toString();
            if (length >= 0 && gapped.length() != length) {
                throw new DocumentOperationException("The aligned sequences are not all of one length");
            }
            length = gapped.length();
            // Case and '-' are ignored on both sides, so input 'ac-GT' and output 'A-CGT' both
            // reduce to ACGT and match; any added, dropped or changed residue fails.
            if (!gapped.replace("-", "").equalsIgnoreCase(inputs.get(i).toString().replace("-", ""))) {
                throw new DocumentOperationException("The aligner changed the residues of sequence " + (i + 1));
            }
        }
    }
}
