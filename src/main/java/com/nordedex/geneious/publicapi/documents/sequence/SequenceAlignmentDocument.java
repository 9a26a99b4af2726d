package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.List;

import jebl.evolution.alignments.Alignment;
import jebl.evolution.sequences.SequenceType;

/**
 * Aligned sequences (gaps written '-'). A row may stand for another document (its referenced
 * document), and a contig has a reference row.
 */
public interface SequenceAlignmentDocument extends PluginDocument {
    int getNumberOfSequences();

    SequenceDocument getSequence(int index);

    List<SequenceDocument> getSequences();

    SequenceType getSequenceType();

    /** @return the document row index stands for, or null */
    AnnotatedPluginDocument getReferencedDocument(int index);

    void setReferencedDocument(int index, AnnotatedPluginDocument document);

    boolean isContig();

    /** @return the reference row of a contig, or -1 */
    int getContigReferenceSequenceIndex();

    boolean isFreeEndGapAlignment();

    boolean canSetAnnotations();

    boolean canSetAnnotationsOnConsensus();

    List<SequenceAnnotation> getAnnotationsOnConsensus();

    void setAnnotationsOnConsensus(List<SequenceAnnotation> annotations);

    /** @param applyToReferencedDocument also change the document the row stands for */
    void setAnnotations(int index, List<SequenceAnnotation> annotations, boolean applyToReferencedDocument);

    void updateSequence(int index, CharSequence residues, List<SequenceAnnotation> annotations, NucleotideGraph graph, boolean applyToReferencedDocument);

    /** @param removeGaps leave gaps out of the sequences */
    Alignment asJeblAlignment(boolean removeGaps);
}
