/*
 * Drives InternalAlignmentOperation with a stub aligner that records the sequences handed to it
 * and either pads them with trailing gaps or returns a fixed answer. inputs builds one nucleotide
 * document per string, named s0, s1 and so on. The tests check that the aligner sees the inputs
 * ungapped and in order, that its padded strings come back as one alignment document keeping the
 * input names, and that residues outside the aligner's supported characters, or a result whose
 * residues differ from the input, end in a DocumentOperationException.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * An aligner (a wrapper aligner goes through here) gets the ungapped inputs in order and its gapped
 * strings become one alignment; its alphabet limits and a broken result are refused.
 */
public class InternalAlignmentOperationTest {

    /**
     * Pads every sequence at its end to the longest length, or returns what it is told to.
     */
    private static AlignmentOperation aligner(final List<CharSequence> seen, final List<CharSequence> answer) {
        return new AlignmentOperation() {
            public String getName() {
                return "Padder";
            }

            public double getTabPosition() {
                return 0;
            }

            public boolean supportsAlphabet(SequenceDocument.Alphabet alphabet) {
                return true;
            }

            // seen is filled before the answer is chosen, so a test can tell whether the operation
            // reached the aligner at all.
            public List<CharSequence> align(SequenceDocument.Alphabet alphabet, List<CharSequence> sequences, Options options, ProgressListener progressListener) {
                seen.addAll(sequences);
                if (answer != null) {
                    return answer;
                }
                // Finds the longest input; with ACGT and ACG that is 4, so ACG becomes ACG- and
                // ACGT stays as it is.
                int length = 0;
                for (CharSequence sequence : sequences) {
                    length = Math.max(length, sequence.length());
                }
                List<CharSequence> aligned = new ArrayList<CharSequence>();
                for (CharSequence sequence : sequences) {
                    StringBuilder padded = new StringBuilder(sequence);
                    while (padded.length() < length) {
                        padded.append('-');
                    }
                    aligned.add(padded);
                }
                return aligned;
            }

            // The operation checks the inputs against these characters; X is not among them, which
            // the refusal test relies on.
            public String getSupportedCharacters(SequenceDocument.Alphabet alphabet) {
                return "ACGTN-";
            }

            public boolean isProOnly() {
                return true;
            }
        };
    }

    private static AnnotatedPluginDocument[] inputs(String... residues) {
        AnnotatedPluginDocument[] documents = new AnnotatedPluginDocument[residues.length];
        for (int i = 0; i < residues.length; i++) {
            documents[i] = new AnnotatedDocumentImplementation(new DefaultNucleotideSequence("s" + i, residues[i]));
        }
        return documents;
    }

    @Test
    public void theAlignerGetsUngappedInputsAndItsResultBecomesOneAlignment() throws DocumentOperationException {
        List<CharSequence> seen = new ArrayList<CharSequence>();
        // The gap in AC-GT is stripped before the aligner runs, so it is handed ACGT and ACG; the
        // false and the 0 are passed as given.
        List<AnnotatedPluginDocument> result = new InternalAlignmentOperation(aligner(seen, null), SequenceDocument.Alphabet.NUCLEOTIDE, false, 0)
                .performOperation(inputs("AC-GT", "ACG"), ProgressListener.EMPTY, null);

        assertEquals(Arrays.asList("ACGT", "ACG"), toStrings(seen));
        assertEquals(1, result.size());
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) result.get(0).getDocument();
        assertEquals(2, alignment.getNumberOfSequences());
        // Index 1 is the second input, s1, padded by the aligner to the length of the longer
        // sequence.
        assertEquals("s1", alignment.getSequences().get(1).getName());
        assertEquals("ACG-", alignment.getSequences().get(1).getSequenceString());
    }

    @Test
    public void unsupportedResiduesAndChangedResultsAreRefused() {
        List<CharSequence> seen = new ArrayList<CharSequence>();
        try {
            // ACXT fails the character check, so seen stays empty: the refusal comes before align
            // is called.
            new InternalAlignmentOperation(aligner(seen, null), SequenceDocument.Alphabet.NUCLEOTIDE, false, 0)
                    .performOperation(inputs("ACGT", "ACXT"), ProgressListener.EMPTY, null);
            fail("X is not a residue the aligner takes");
        } catch (DocumentOperationException expected) {
            assertTrue(seen.isEmpty());
        }
        try {
            // The fixed answer keeps both lengths, but its second row read without gaps is ACA
            // while the input was ACT, so the operation must reject it even though the aligner
            // returned normally.
            new InternalAlignmentOperation(aligner(seen, Arrays.<CharSequence>asList("ACGT", "AC-A")), SequenceDocument.Alphabet.NUCLEOTIDE, false, 0)
                    .performOperation(inputs("ACGT", "ACT"), ProgressListener.EMPTY, null);
            fail("the aligner changed a residue");
        } catch (DocumentOperationException expected) {
            assertTrue(expected.getMessage().contains("changed the residues"));
        }
    }

    /**
     * CharSequence promises no content equality, so the recorded values are turned into Strings
     * before they are compared with a list of Strings.
     */
    private static List<String> toStrings(List<CharSequence> sequences) {
        List<String> strings = new ArrayList<String>();
        for (CharSequence sequence : sequences) {
            strings.add(sequence.toString());
        }
        return strings;
    }
}
