/*
 * Exercises how DocumentSelectionSignature decides whether a list of documents fits an action: by
 * sequence alphabet and count, by assigning each document to the first matching atom, and by
 * alignment contents. It also covers generality comparison and XML round trips. Small helpers wrap
 * nucleotide and protein sequences in annotated documents so that each test builds its selection
 * inline.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class DocumentSelectionSignatureTest {

    /**
     * Wraps a four-base nucleotide sequence in an annotated document; the residues themselves
     * don't matter, only the alphabet does.
     */
    private static AnnotatedPluginDocument nucleotide(String name) {
        return new AnnotatedDocumentImplementation(new DefaultNucleotideSequence(name, "ACGT"));
    }

    private static AnnotatedPluginDocument protein(String name) {
        return new AnnotatedDocumentImplementation(new DefaultAminoAcidSequence(name, "MKV"));
    }

    @Test
    public void sequenceSignaturesCountSequencesOfTheirAlphabetOnly() {
        // Minimum 2, with Integer.MAX_VALUE as an open upper bound: one nucleotide falls short and
        // two fit.
        DocumentSelectionSignature twoOrMoreDna = DocumentSelectionSignature.forNucleotideSequences(2, Integer.MAX_VALUE);
        assertFalse(twoOrMoreDna.matches(Collections.singletonList(nucleotide("a"))));
        assertTrue(twoOrMoreDna.matches(Arrays.asList(nucleotide("a"), nucleotide("b"))));
        assertFalse("a protein spoils a nucleotide selection", twoOrMoreDna.matches(Arrays.asList(nucleotide("a"), protein("p"))));
        // With an array of signatures, a selection fits when any one of them matches. A single
        // protein fits forProteinSequences(1, 1) though not twoOrMoreDna, and an empty list fits
        // neither.
        DocumentSelectionSignature[] either = {DocumentSelectionSignature.forProteinSequences(1, 1), twoOrMoreDna};
        assertTrue(DocumentSelectionSignature.matches(either, Collections.singletonList(protein("p"))));
        assertFalse(DocumentSelectionSignature.matches(either, Collections.<AnnotatedPluginDocument>emptyList()));
        assertTrue("no signatures: the action does not work on documents", DocumentSelectionSignature.matches(new DocumentSelectionSignature[0], Arrays.asList(protein("p"))));
    }

    @Test
    public void eachDocumentFallsUnderTheFirstAtomOfItsClass() {
        // Atoms are tried in order. A nucleotide is also a PluginDocument, but it is counted
        // against the first atom only. So [a, p, q] gives the first atom 1 and the catch-all 2,
        // both within bounds, while the catch-all never absorbs an extra nucleotide.
        DocumentSelectionSignature signature = new DocumentSelectionSignature(new DocumentSelectionSignature.DocumentSelectionSignatureAtom[]{
                new DocumentSelectionSignature.DocumentSelectionSignatureAtom(NucleotideSequenceDocument.class, 1, 1),
                new DocumentSelectionSignature.DocumentSelectionSignatureAtom(PluginDocument.class, 0, Integer.MAX_VALUE)});
        assertTrue(signature.matches(Arrays.asList(nucleotide("a"), protein("p"), protein("q"))));
        assertFalse("the second nucleotide goes to the first atom, whose maximum is 1", signature.matches(Arrays.asList(nucleotide("a"), nucleotide("b"))));
        // A lone protein leaves the first atom at 0, below its minimum of 1.
        assertFalse(signature.matches(Collections.singletonList(protein("p"))));
    }

    @Test
    public void generalityAndXmlKeepTheBounds() throws Exception {
        // Any SequenceDocument from 1 upward covers a fixed pair of nucleotides, so anySequences
        // is more general than pair and not the other way round.
        DocumentSelectionSignature anySequences = new DocumentSelectionSignature(SequenceDocument.class, 1, Integer.MAX_VALUE);
        DocumentSelectionSignature pair = DocumentSelectionSignature.forNucleotideSequences(2, 2);
        assertTrue(DocumentSelectionSignature.isMoreGeneral(new DocumentSelectionSignature[]{anySequences}, new DocumentSelectionSignature[]{pair}));
        assertFalse(DocumentSelectionSignature.isMoreGeneral(new DocumentSelectionSignature[]{pair}, new DocumentSelectionSignature[]{anySequences}));

        // Each kind of signature is written to XML and read back; comparing the toString output
        // checks that bounds and types survive without relying on equals.
        List<DocumentSelectionSignature> signatures = Arrays.asList(pair, DocumentSelectionSignature.forProteinAlignment(3, 9), anySequences);
        for (DocumentSelectionSignature signature : signatures) {
            DocumentSelectionSignature read = new DocumentSelectionSignature(signature.toXML());
            assertEquals(signature.toString(), read.toString());
        }
        // The alignment signature's bounds 3 and 9 are read back through their own getters, and
        // its sequence type is kept.
        DocumentSelectionSignature alignment = new DocumentSelectionSignature(signatures.get(1).toXML());
        assertEquals(3, alignment.getSequencesInAlignmentMinimum());
        assertEquals(9, alignment.getSequencesInAlignmentMaximum());
        assertNotNull(alignment.getAlignmentSequenceType());
    }

    @Test
    public void alignmentSignaturesCountTheAlignedSequencesOfTheirAlphabet() {
        // One alignment holding two nucleotide sequences. A nucleotide alignment signature counts
        // those two, so minimum 2 fits and 3 does not, and a protein alignment signature rejects
        // the alignment for its alphabet.
        List<AnnotatedPluginDocument> alignment = Collections.<AnnotatedPluginDocument>singletonList(new AnnotatedDocumentImplementation(new DefaultAlignmentDocument("aln",
                Arrays.asList(new DefaultNucleotideSequence("a", "ACGT"), new DefaultNucleotideSequence("b", "ACGA")))));
        assertTrue(DocumentSelectionSignature.forNucleotideAlignment(2, Integer.MAX_VALUE).matches(alignment));
        assertFalse(DocumentSelectionSignature.forNucleotideAlignment(3, Integer.MAX_VALUE).matches(alignment));
        assertFalse(DocumentSelectionSignature.forProteinAlignment(2, Integer.MAX_VALUE).matches(alignment));
    }
}
