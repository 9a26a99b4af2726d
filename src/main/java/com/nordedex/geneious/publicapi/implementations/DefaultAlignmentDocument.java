/*
 * Holds an alignment in memory as a list of rows and a parallel list of URNs, where index i of
 * each list describes row i, so every add or clear touches both. Rows come in through the
 * constructor or fromXML, which convert other sequence documents with toDefault. Readers get rows,
 * consensus annotations and referenced documents by index, and asJeblAlignment takes a snapshot
 * for JEBL code. toXML and fromXML carry the rows, their URNs, the contig reference index, the
 * free-end-gap flag and the consensus annotations.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.evolution.alignments.Alignment;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * An alignment held in memory: gapped rows, each optionally standing for another document (by
 * URN), annotations on the consensus and an optional contig reference row.
 */
public class DefaultAlignmentDocument extends AbstractPluginDocument implements SequenceAlignmentDocument, Renamable, SequenceTrack.Manager.Provider {
    private String name = "";
    private final List<DefaultSequenceDocument> sequences = new ArrayList<DefaultSequenceDocument>();
    /**
     * One entry per row, null when the row stands for no other document; it is kept as a URN and
     * resolved again on each getReferencedDocument call.
     */
    private final List<URN> referencedDocuments = new ArrayList<URN>();
    private final List<SequenceAnnotation> annotationsOnConsensus = new ArrayList<SequenceAnnotation>();
    /**
     * -1 means not a contig; isContig treats any value of 0 or more as the index of the reference
     * row.
     */
    private int contigReferenceSequenceIndex = -1;
    /**
     * Set only by fromXML; a newly built alignment has false.
     */
    private boolean freeEndGaps;
    /**
     * Created lazily by getTrackManager.
     */
    private SequenceTrack.Manager trackManager;

    public DefaultAlignmentDocument() {
    }

    /** @param sequences the rows, all of one alphabet and one length (gaps as '-') */
    public DefaultAlignmentDocument(String name, List<? extends SequenceDocument> sequences) {
        this.name = name;
        // Stays -1 until the first row sets the expected length, so rows of length 10, 10 and 9
        // fail on the third. An empty list gives an alignment with no rows.
        int length = -1;
        for (SequenceDocument sequence : sequences) {
            if (length >= 0 && sequence.getSequenceLength() != length) {
                throw new IllegalArgumentException("Aligned sequences must have the same length");
            }
            length = sequence.getSequenceLength();
            this.sequences.add(toDefault(sequence));
            // Keeps referencedDocuments the same size as sequences.
            referencedDocuments.add(null);
        }
    }

    /**
     * Returns a DefaultSequenceDocument as it is, so the alignment shares that object with the
     * caller. Any other sequence is copied into an amino-acid or nucleotide default, chosen by
     * whether it is an AminoAcidSequenceDocument, together with its name, description, residues,
     * creation date and annotations.
     */
    private static DefaultSequenceDocument toDefault(SequenceDocument sequence) {
        if (sequence instanceof DefaultSequenceDocument) {
            return (DefaultSequenceDocument) sequence;
        }
        DefaultSequenceDocument copy = sequence instanceof AminoAcidSequenceDocument
                ? new DefaultAminoAcidSequence(sequence.getName(), sequence.getDescription(), sequence.getCharSequence(), sequence.getCreationDate())
                : new DefaultNucleotideSequence(sequence.getName(), sequence.getDescription(), sequence.getCharSequence(), sequence.getCreationDate());
        copy.setAnnotations(sequence.getSequenceAnnotations());
        return copy;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return sequences.size() + " aligned sequences";
    }

    public String toHTML() {
        StringBuilder html = new StringBuilder("<h2>").append(name).append("</h2><pre>");
        for (DefaultSequenceDocument sequence : sequences) {
            html.append(sequence.getName()).append('\t').append(sequence.getSequenceString()).append('\n');
        }
        return html.append("</pre>").toString();
    }

    public int getNumberOfSequences() {
        return sequences.size();
    }

    public SequenceDocument getSequence(int index) {
        return sequences.get(index);
    }

    public List<SequenceDocument> getSequences() {
        // Copies the rows into a new list, so later changes to the alignment's list do not show in
        // the result; the row objects themselves are shared.
        return Collections.unmodifiableList(new ArrayList<SequenceDocument>(sequences));
    }

    public SequenceType getSequenceType() {
        // Decided by the first row alone; an empty alignment reports NUCLEOTIDE.
        return !sequences.isEmpty() && sequences.get(0).getAlphabet() == SequenceDocument.Alphabet.PROTEIN ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
    }

    public AnnotatedPluginDocument getReferencedDocument(int index) {
        URN urn = referencedDocuments.get(index);
        return urn == null ? null : DocumentUtilities.getDocumentByURN(urn);
    }

    public void setReferencedDocument(int index, AnnotatedPluginDocument document) {
        // Stores only the document's URN; null clears the link for that row.
        referencedDocuments.set(index, document == null ? null : document.getURN());
    }

    public boolean isContig() {
        return contigReferenceSequenceIndex >= 0;
    }

    public int getContigReferenceSequenceIndex() {
        return contigReferenceSequenceIndex;
    }

    public void setContigReferenceSequenceIndex(int index) {
        contigReferenceSequenceIndex = index;
    }

    public boolean isFreeEndGapAlignment() {
        return freeEndGaps;
    }

    public boolean canSetAnnotations() {
        return true;
    }

    public boolean canSetAnnotationsOnConsensus() {
        return true;
    }

    public List<SequenceAnnotation> getAnnotationsOnConsensus() {
        return Collections.unmodifiableList(new ArrayList<SequenceAnnotation>(annotationsOnConsensus));
    }

    public void setAnnotationsOnConsensus(List<SequenceAnnotation> annotations) {
        annotationsOnConsensus.clear();
        annotationsOnConsensus.addAll(annotations);
    }

    public void setAnnotations(int index, List<SequenceAnnotation> annotations, boolean applyToReferencedDocument) {
        // Because a DefaultSequenceDocument passed to the constructor is kept as it is, the caller
        // that passed that row in also sees this change.
        sequences.get(index).setAnnotations(annotations);
    }

    public void updateSequence(int index, CharSequence residues, List<SequenceAnnotation> annotations, NucleotideGraph graph, boolean applyToReferencedDocument) {
        // Residues and annotations are replaced together in one call on the row object.
        sequences.get(index).setSequenceAndAnnotations(residues, annotations);
    }

    /** Sets a field value of one row. */
    public void setFieldValue(int index, DocumentField field, Object value, boolean applyToReferencedDocument) {
        sequences.get(index).setFieldValue(field, value);
    }

    /** @return null: every row is held in memory */
    public SequenceListOnDisk.AlignmentData getAlignmentDataForSequencesNotInMemory() {
        return null;
    }

    public synchronized SequenceTrack.Manager getTrackManager(boolean createIfMissing) {
        // Built on the first request with createIfMissing true; with false the result stays null
        // until then. The method is synchronized so that two callers cannot build two managers.
        if (trackManager == null && createIfMissing) {
            trackManager = new SequenceTrack.Manager();
        }
        return trackManager;
    }

    public Alignment asJeblAlignment(final boolean removeGaps) {
        final List<Sequence> jeblSequences = new ArrayList<Sequence>();
        final List<Taxon> taxa = new ArrayList<Taxon>();
        // The type, taxa and residue strings are captured now, so the returned Alignment does not
        // follow later updateSequence calls.
        final SequenceType type = getSequenceType();
        for (final DefaultSequenceDocument sequence : sequences) {
            final Taxon taxon = Taxon.getTaxon(sequence.getName());
            taxa.add(taxon);
            // With removeGaps every '-' is dropped, so "AC-G-T" becomes "ACGT" and rows may end up
            // with different lengths.
            final String residues = removeGaps ? sequence.getSequenceString().replace("-", "") : sequence.getSequenceString();
            jeblSequences.add(new Sequence() {
                public Taxon getTaxon() {
                    return taxon;
                }

                public SequenceType getSequenceType() {
                    return type;
                }

                public String getString() {
                    return residues;
                }
            });
        }
        return new Alignment() {
            public List<Sequence> getSequenceList() {
                return Collections.unmodifiableList(jeblSequences);
            }

            public List<Taxon> getTaxa() {
                return Collections.unmodifiableList(taxa);
            }
        };
    }

    @Override
    public Element toXML() {
        // Starts from the superclass element so that its content is kept alongside the alignment's
        // own.
        Element root = super.toXML();
        root.addContent(new Element("name").setText(name));
        root.setAttribute("contigReference", Integer.toString(contigReferenceSequenceIndex));
        root.setAttribute("freeEndGaps", Boolean.toString(freeEndGaps));
        Element rows = new Element("sequences");
        for (int i = 0; i < sequences.size(); i++) {
            // Each row is written by the generic class serializer under the tag "sequence". Its
            // URN, if any, goes on that element as a referencedDocument attribute, which fromXML
            // strips off again.
            Element row = XMLSerializerImplementation.classToXML(Geneious.getMajorVersion(), "sequence", sequences.get(i), ProgressListener.EMPTY);
            if (referencedDocuments.get(i) != null) {
                row.setAttribute("referencedDocument", referencedDocuments.get(i).toString());
            }
            rows.addContent(row);
        }
        root.addContent(rows);
        Element consensus = XMLSerializerImplementation.listToXML(Geneious.getMajorVersion(), "consensusAnnotations", "annotation", annotationsOnConsensus);
        // listToXML may return null, in which case no consensus element is written; fromXML then
        // passes the missing child to listFromXML.
        if (consensus != null) {
            root.addContent(consensus);
        }
        return root;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        name = element.getChildText("name") == null ? "" : element.getChildText("name");
        // A missing attribute parses as false.
        freeEndGaps = Boolean.parseBoolean(element.getAttributeValue("freeEndGaps"));
        sequences.clear();
        referencedDocuments.clear();
        try {
            // A missing or non-numeric contigReference throws NumberFormatException, and a missing
            // sequences child throws NullPointerException; the catch below turns both into
            // XMLSerializationException.
            contigReferenceSequenceIndex = Integer.parseInt(element.getAttributeValue("contigReference"));
            for (Object o : element.getChild("sequences").getChildren()) {
                Element row = (Element) o;
                String referenced = row.getAttributeValue("referencedDocument");
                // Works on a clone so the input element is left unchanged while the attribute
                // added by toXML is removed before the row goes to classFromXML.
                Element copy = (Element) row.clone();
                copy.removeAttribute("referencedDocument");
                // toDefault converts the deserialized document into a DefaultSequenceDocument if
                // it is not one already.
                sequences.add(toDefault(XMLSerializerImplementation.classFromXML(copy, SequenceDocument.class, ProgressListener.EMPTY)));
                // Added in step with the row so that the two lists stay aligned by index; a
                // malformed URN fails the whole read.
                referencedDocuments.add(referenced == null ? null : new URN(referenced));
            }
        } catch (MalformedURNException | NumberFormatException | NullPointerException e) {
            throw new XMLSerializationException("bad alignment XML: " + e.getMessage(), e);
        }
        annotationsOnConsensus.clear();
        annotationsOnConsensus.addAll(XMLSerializerImplementation.listFromXML(element.getChild("consensusAnnotations"), SequenceAnnotation.class));
    }
}
