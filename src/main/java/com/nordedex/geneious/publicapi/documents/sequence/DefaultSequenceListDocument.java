/*
 * Keeps a named list of sequences split into a nucleotide list and an amino-acid list, keeping the
 * order within each type. The static factories fill one list or both; forBothSequenceTypes sorts a
 * mixed list with instanceof. Transforming builds a new document and leaves this one unchanged.
 * toXML writes every nucleotide sequence before every protein one, and fromXML sorts them again
 * through forBothSequenceTypes and replaceContents. A mixed input's interleaving is therefore lost
 * after a round trip, though each type keeps its order.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/** A list of nucleotide and/or protein sequences stored as one document. */
public class DefaultSequenceListDocument extends AbstractPluginDocument implements SequenceListDocument, Renamable {
    /**
     * Both default to "", and fromXML puts "" back for missing children, so only setName(null)
     * makes getName return null.
     */
    private String name = "";
    private String description = "";
    private final List<NucleotideSequenceDocument> nucleotideSequences = new ArrayList<NucleotideSequenceDocument>();
    private final List<AminoAcidSequenceDocument> aminoAcidSequences = new ArrayList<AminoAcidSequenceDocument>();

    public DefaultSequenceListDocument() {
    }

    /**
     * The references are copied into this document's own list, so later changes to the caller's
     * list have no effect.
     */
    public static DefaultSequenceListDocument forNucleotideSequences(List<? extends NucleotideSequenceDocument> sequences) {
        DefaultSequenceListDocument list = new DefaultSequenceListDocument();
        list.nucleotideSequences.addAll(sequences);
        return list;
    }

    public static DefaultSequenceListDocument forAminoAcidSequences(List<? extends AminoAcidSequenceDocument> sequences) {
        DefaultSequenceListDocument list = new DefaultSequenceListDocument();
        list.aminoAcidSequences.addAll(sequences);
        return list;
    }

    /** @throws IllegalArgumentException for a sequence that is neither nucleotide nor protein */
    public static DefaultSequenceListDocument forBothSequenceTypes(List<? extends SequenceDocument> sequences, ProgressListener progress) {
        DefaultSequenceListDocument list = new DefaultSequenceListDocument();
        for (SequenceDocument sequence : sequences) {
            // A sequence implementing both interfaces goes into the nucleotide list, because that
            // test comes first.
            if (sequence instanceof NucleotideSequenceDocument) {
                list.nucleotideSequences.add((NucleotideSequenceDocument) sequence);
            } else if (sequence instanceof AminoAcidSequenceDocument) {
                list.aminoAcidSequences.add((AminoAcidSequenceDocument) sequence);
            } else {
                throw new IllegalArgumentException("Not a nucleotide or protein sequence: " + sequence.getClass().getName());
            }
        }
        return list;
    }

    public List<NucleotideSequenceDocument> getNucleotideSequences() {
        return Collections.unmodifiableList(nucleotideSequences);
    }

    public List<AminoAcidSequenceDocument> getAminoAcidSequences() {
        return Collections.unmodifiableList(aminoAcidSequences);
    }

    /**
     * A new list whose sequences of the alphabet are transformed; the other sequences are kept.
     * @throws DocumentOperationException.Canceled if the progress listener cancels
     */
    public DefaultSequenceListDocument createNewDocumentByTransformingSequences(SequenceDocument.Alphabet alphabet, SequenceDocument.Transformer transformer,
                                                                                ProgressListener progress) throws DocumentOperationException {
        return createNewDocumentByTransformingSequences(alphabet, transformer, progress, true);
    }

    /** @param reportProgress tell the progress listener of each sequence */
    public DefaultSequenceListDocument createNewDocumentByTransformingSequences(SequenceDocument.Alphabet alphabet, SequenceDocument.Transformer transformer,
                                                                                ProgressListener progress, boolean reportProgress) throws DocumentOperationException {
        // Any alphabet other than NUCLEOTIDE selects the amino-acid list.
        List<? extends SequenceDocument> source = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? nucleotideSequences : aminoAcidSequences;
        // Asks for at least one subtask, so an empty source still gives a positive count.
        CompositeProgressListener composite = new CompositeProgressListener(progress, Math.max(1, source.size()));
        List<SequenceDocument> all = new ArrayList<SequenceDocument>();
        for (SequenceDocument sequence : source) {
            // With reportProgress false no subtasks are begun, but cancellation is still checked
            // on the outer listener.
            if (reportProgress) {
                composite.beginSubtask();
            }
            // Checked before each transform, so a cancel stops before the next sequence; an empty
            // source never checks.
            if (progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            all.add(transformer.transformSequence(sequence));
        }
        // The other type's sequences are appended unchanged. For example, with alphabet
        // NUCLEOTIDE, two nucleotides and one protein, all is [T(n1), T(n2), p1]. A transformed
        // result that is a protein sorts ahead of p1 in the amino-acid list, and one of neither
        // type throws IllegalArgumentException.
        all.addAll(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? aminoAcidSequences : nucleotideSequences);
        DefaultSequenceListDocument result = forBothSequenceTypes(all, progress);
        // Copied by hand because forBothSequenceTypes returns a document with empty name and
        // description.
        result.name = name;
        result.description = description;
        return result;
    }

    /** Takes the sequences of another list in place of this list's. */
    public void replaceContents(DefaultSequenceListDocument other) {
        // Only the sequence lists are replaced; name and description stay as they are.
        nucleotideSequences.clear();
        nucleotideSequences.addAll(other.nucleotideSequences);
        aminoAcidSequences.clear();
        aminoAcidSequences.addAll(other.aminoAcidSequences);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public String toHTML() {
        return "<h2>" + name + "</h2><p>" + (nucleotideSequences.size() + aminoAcidSequences.size()) + " sequences</p>";
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        // Adds to a new list, so the list returned by the base class is left unchanged.
        List<DocumentField> fields = new ArrayList<DocumentField>(super.getDisplayableFields());
        fields.add(DocumentField.SEQUENCE_COUNT);
        return fields;
    }

    @Override
    public Object getFieldValue(String code) {
        if (DocumentField.SEQUENCE_COUNT.getCode().equals(code)) {
            // The sum of both lists, as an Integer; any other code goes to the base class.
            return nucleotideSequences.size() + aminoAcidSequences.size();
        }
        return super.getFieldValue(code);
    }

    @Override
    public Element toXML() {
        Element root = super.toXML();
        root.addContent(new Element("name").setText(name));
        root.addContent(new Element("description").setText(description));
        Element list = new Element("sequences");
        for (SequenceDocument sequence : allSequences()) {
            // Each sequence is written as a "sequence" element in the current major version's
            // format; fromXML reads every child back with classFromXML, expecting a
            // SequenceDocument.
            list.addContent(XMLSerializerImplementation.classToXML(Geneious.getMajorVersion(), "sequence", sequence, ProgressListener.EMPTY));
        }
        root.addContent(list);
        return root;
    }

    private List<SequenceDocument> allSequences() {
        List<SequenceDocument> all = new ArrayList<SequenceDocument>(nucleotideSequences);
        all.addAll(aminoAcidSequences);
        return all;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        // getChildText is null for a missing child, which is replaced by "".
        name = element.getChildText("name") == null ? "" : element.getChildText("name");
        description = element.getChildText("description") == null ? "" : element.getChildText("description");
        // Cleared first, so a reused document keeps no old sequences; with no "sequences" child it
        // ends up empty.
        nucleotideSequences.clear();
        aminoAcidSequences.clear();
        Element list = element.getChild("sequences");
        if (list != null) {
            List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
            for (Object o : list.getChildren()) {
                sequences.add(XMLSerializerImplementation.classFromXML((Element) o, SequenceDocument.class, ProgressListener.EMPTY));
            }
            try {
                // A sequence of neither type makes forBothSequenceTypes throw
                // IllegalArgumentException, which is rethrown as a checked
                // XMLSerializationException.
                replaceContents(forBothSequenceTypes(sequences, ProgressListener.EMPTY));
            } catch (IllegalArgumentException e) {
                throw new XMLSerializationException(e.getMessage(), e);
            }
        }
    }
}
