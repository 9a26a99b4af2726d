/*
 * Extends the nucleotide document with an optional NucleotideGraph that answers which of the
 * nucleotide codes 0 to 3 have chromatogram values. The XML adds one chromatogramNucleotide
 * element per such code. Reading it back replaces the graph with one built only from that set of
 * codes.
 */
package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

/**
 * A nucleotide sequence that may carry chromatogram data. The chromatogram values themselves
 * are kept by the graph given with setSequenceAndAnnotationsAndGraph; the XML keeps which
 * nucleotides have values.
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
        // A null graph, as before any graph is set or after reading XML with no such elements,
        // means no nucleotide has values.
        return graph != null && graph.hasChromatogramValues(nucleotide);
    }

    @Override
    public Element toXML() {
        Element root = super.toXML();
        // Only codes 0 to 3 are checked, so values the graph reports for any other code are not
        // written.
        for (int nucleotide = 0; nucleotide < 4; nucleotide++) {
            if (hasChromatogramValues(nucleotide)) {
                root.addContent(new Element("chromatogramNucleotide").setText(Integer.toString(nucleotide)));
            }
        }
        return root;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        Set<Integer> nucleotides = new HashSet<Integer>();
        for (Object o : element.getChildren("chromatogramNucleotide")) {
            // Element text that isn't an integer makes Integer.valueOf throw NumberFormatException
            // rather than XMLSerializationException.
            nucleotides.add(Integer.valueOf(((Element) o).getTextTrim()));
        }
        // An empty set gives a null graph; otherwise the set's contains method serves as the
        // graph, so a stored code such as 2 answers true.
        graph = nucleotides.isEmpty() ? null : nucleotides::contains;
    }
}
