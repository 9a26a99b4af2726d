package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.Date;
import java.util.List;

/**
 * A nucleotide sequence that may carry chromatogram data. The chromatogram values themselves
 * are kept by the graph given with setSequenceAndAnnotationsAndGraph.
 */
public class DefaultNucleotideGraphSequence extends DefaultNucleotideSequence implements NucleotideGraphSequenceDocument {
    private NucleotideGraph graph;

    public DefaultNucleotideGraphSequence() {
    }

    public DefaultNucleotideGraphSequence(String name, String description, CharSequence sequence, Date creationDate) {
        super(name, description, sequence, creationDate);
    }

    public void setSequenceAndAnnotationsAndGraph(CharSequence sequence, List<SequenceAnnotation> annotations, NucleotideGraph graph) {
        setSequenceAndAnnotations(sequence, annotations);
        this.graph = graph;
    }

    public boolean hasChromatogramValues(int nucleotide) {
        return graph != null && graph.hasChromatogramValues(nucleotide);
    }
}
