/*
 * Tests PasteAction.reverseComplemented. A nucleotide sequence comes back reversed and
 * complemented, with its name marked; a protein is returned as the very same object.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** "Paste reverse complement": what a pasted sequence becomes. */
public class PasteActionTest {

    @Test
    public void nucleotideSequenceComesBackReverseComplementedAndMarkedReversed() {
        // Trace: "AACGTn-R" reversed is "R-nTGCAA"; complementing each symbol gives "Y-nACGTT",
        // with R becoming Y and the gap and lowercase n unchanged.
        SequenceDocument pasted = (SequenceDocument) PasteAction.reverseComplemented(new DefaultNucleotideSequence("read1", "AACGTn-R"));
        assertEquals("Y-nACGTT", pasted.getSequenceString());
        assertEquals("read1 (reversed)", pasted.getName());

        // Reversing again gives the original sequence and name back.
        SequenceDocument back = (SequenceDocument) PasteAction.reverseComplemented(pasted);
        // The suffix " (reversed)" is removed rather than added twice, so two pastes restore the
        // original name.
        assertEquals("AACGTn-R", back.getSequenceString());
        assertEquals("read1", back.getName());
    }

    @Test
    public void proteinsArePastedUnchanged() {
        PluginDocument protein = new DefaultAminoAcidSequence("p", "MKV");
        // assertSame checks for the same instance, not an equal copy.
        assertSame(protein, PasteAction.reverseComplemented(protein));
    }
}
