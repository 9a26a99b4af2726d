/*
 * Converts a wrapped sequence or alignment into a new wrapped default document with the same
 * content, keeping the wrapper's name. Each method returns its input unchanged when the inner
 * document is already of the default type. Otherwise it throws DocumentOperationException when the
 * content is of the wrong kind.
 */
package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

/** Turns documents into the program's default (editable) sequence and alignment documents. */
public class GeneiousDocumentConverter {
    private GeneiousDocumentConverter() {
    }

    /** @return a new document holding a DefaultSequenceDocument copy of the sequence, named as before */
    public static AnnotatedPluginDocument toDefaultSequence(AnnotatedPluginDocument document) throws DocumentOperationException {
        PluginDocument pluginDocument = document.getDocument();
        // The inner document is already in default form, so no copy is made and the caller gets
        // back the very same wrapper.
        if (pluginDocument instanceof DefaultSequenceDocument) {
            return document;
        }
        if (!(pluginDocument instanceof SequenceDocument)) {
            throw new DocumentOperationException(document.getName() + " is not a sequence");
        }
        SequenceDocument sequence = (SequenceDocument) pluginDocument;
        // Only the PROTEIN alphabet gives an amino-acid copy; any other alphabet gives a
        // nucleotide copy. The wrapper's name is used rather than the sequence's own.
        DefaultSequenceDocument copy = sequence.getAlphabet() == SequenceDocument.Alphabet.PROTEIN
                ? new DefaultAminoAcidSequence(document.getName(), sequence.getDescription(), sequence.getCharSequence(), sequence.getCreationDate())
                : new DefaultNucleotideSequence(document.getName(), sequence.getDescription(), sequence.getCharSequence(), sequence.getCreationDate());
        // Annotations and circularity are set after construction because the constructors take
        // only name, description, residues and date.
        copy.setAnnotations(sequence.getSequenceAnnotations());
        copy.setCircular(sequence.isCircular());
        return DocumentUtilities.createAnnotatedPluginDocument(copy);
    }

    /** @return a new document holding a DefaultAlignmentDocument copy of the alignment, named as before */
    public static AnnotatedPluginDocument toDefaultAlignment(AnnotatedPluginDocument document) throws DocumentOperationException {
        PluginDocument pluginDocument = document.getDocument();
        if (pluginDocument instanceof DefaultAlignmentDocument) {
            return document;
        }
        SequenceAlignmentDocument alignment;
        // A plain alignment is tried before the combined alignment-and-sequence document, whose
        // alignment part is taken out for copying.
        if (pluginDocument instanceof SequenceAlignmentDocument) {
            alignment = (SequenceAlignmentDocument) pluginDocument;
        } else if (pluginDocument instanceof CombinedAlignmentAndSequenceDocument) {
            alignment = ((CombinedAlignmentAndSequenceDocument) pluginDocument).getAlignmentDocument();
        } else {
            throw new DocumentOperationException(document.getName() + " is not an alignment");
        }
        // The cast needs the copy to be a DefaultAlignmentDocument, or a ClassCastException is
        // thrown; the copy's name is then reset to the wrapper's name.
        DefaultAlignmentDocument copy = (DefaultAlignmentDocument) AlignmentCopies.copyAlignment(alignment);
        copy.setName(document.getName());
        return DocumentUtilities.createAnnotatedPluginDocument(copy);
    }
}
