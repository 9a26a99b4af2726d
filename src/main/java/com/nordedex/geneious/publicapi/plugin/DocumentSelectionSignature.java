/*
 * Tests a list of selected documents against one of four kinds of rule, writes such rules to XML
 * and reads them back, and compares two rules for which accepts more. Kind picks the matching
 * path. DOCUMENTS counts documents per atom. The two sequence kinds count sequences, optionally
 * adding the indexed counts of sequence lists. ALIGNMENT checks the sequence count of a single
 * alignment. Sequence and alignment signatures still hold one atom for callers that read atoms,
 * but matching for them uses the signature's own minimum and maximum. All fields are final, and
 * getAtoms hands out a copy.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

/**
 * Describes which selections of documents something (an operation, viewer, exporter) accepts.
 * A plain signature is a list of atoms, each a document class with a minimum and maximum count;
 * a selection matches when each document falls under the first atom whose class it has and every
 * atom's count is within its bounds. Sequence signatures count nucleotide or protein sequences
 * (optionally also those inside sequence lists), alignment signatures accept one alignment of the
 * given sequence type with a bounded number of sequences.
 */
public class DocumentSelectionSignature {

    /**
     * Chooses which of matchesAtoms, matchesSequences or matchesAlignment runs, and which
     * attributes toXML writes.
     */
    private enum Kind { DOCUMENTS, NUCLEOTIDE_SEQUENCES, PROTEIN_SEQUENCES, ALIGNMENT }

    private final Kind kind;
    private final DocumentSelectionSignatureAtom[] atoms;
    /**
     * For the sequence kinds, these are bounds on the number of sequences; for ALIGNMENT, on the
     * sequences in the one alignment. They are 0 for DOCUMENTS, whose bounds live in the atoms.
     */
    private final int minimum;
    private final int maximum;
    private final boolean includeSequenceLists;
    /**
     * Set only for ALIGNMENT; null for every other kind.
     */
    private final SequenceType alignmentSequenceType;

    public DocumentSelectionSignature(Class documentClass, int minimum, int maximum) {
        // A one-atom plain signature; the atom constructor throws for negative or inverted bounds.
        this(new DocumentSelectionSignatureAtom[]{new DocumentSelectionSignatureAtom(documentClass, minimum, maximum)});
    }

    public DocumentSelectionSignature(DocumentSelectionSignatureAtom[] atoms) {
        // Copies the array, so later writes into the caller's array don't change this signature.
        this(Kind.DOCUMENTS, atoms.clone(), 0, 0, false, null);
    }

    public DocumentSelectionSignature(DocumentSelectionSignature other) {
        // Gives a new atom array holding the same atom objects, which have only final fields.
        this(other.kind, other.atoms.clone(), other.minimum, other.maximum, other.includeSequenceLists, other.alignmentSequenceType);
    }

    /**
     * Reads a signature written by {@link #toXML()}.
     */
    public DocumentSelectionSignature(Element element) throws XMLSerializationException {
        // A constructor can't return the object a factory builds, so the parsed signature is
        // copied field by field through the copy constructor.
        this(readSignature(element));
    }

    private static DocumentSelectionSignature readSignature(Element element) throws XMLSerializationException {
        try {
            Kind kind = Kind.valueOf(element.getAttributeValue("kind"));
            // Missing bounds read as 0.
            int minimum = Integer.parseInt(element.getAttributeValue("minimum", "0"));
            int maximum = Integer.parseInt(element.getAttributeValue("maximum", "0"));
            switch (kind) {
                case NUCLEOTIDE_SEQUENCES:
                    // A missing includeSequenceLists attribute parses as false.
                    return forNucleotideSequences(minimum, maximum, Boolean.parseBoolean(element.getAttributeValue("includeSequenceLists")));
                case PROTEIN_SEQUENCES:
                    return forProteinSequences(minimum, maximum, Boolean.parseBoolean(element.getAttributeValue("includeSequenceLists")));
                case ALIGNMENT:
                    // Any sequenceType other than "nucleotide", including a missing one, reads as
                    // a protein alignment.
                    return "nucleotide".equals(element.getAttributeValue("sequenceType"))
                            ? forNucleotideAlignment(minimum, maximum) : forProteinAlignment(minimum, maximum);
                default:
                    List<DocumentSelectionSignatureAtom> atoms = new ArrayList<DocumentSelectionSignatureAtom>();
                    for (Object o : element.getChildren("atom")) {
                        Element atom = (Element) o;
                        // The atom class is loaded by name. A missing atom bound makes parseInt
                        // throw a NumberFormatException, which is caught below along with a class
                        // that can't be found.
                        atoms.add(new DocumentSelectionSignatureAtom(Class.forName(atom.getAttributeValue("class")),
                                Integer.parseInt(atom.getAttributeValue("minimum")), Integer.parseInt(atom.getAttributeValue("maximum"))));
                    }
                    return new DocumentSelectionSignature(atoms.toArray(new DocumentSelectionSignatureAtom[atoms.size()]));
            }
        } catch (RuntimeException | ClassNotFoundException e) {
            // A missing or unknown kind (from valueOf), bad numbers and bounds rejected by the
            // atom constructor all end up as this one exception type.
            throw new XMLSerializationException("Bad selection signature: " + e.getMessage(), e);
        }
    }

    /**
     * @return the signature as an element "signature"
     */
    public Element toXML() {
        Element element = new Element("signature");
        // DOCUMENTS writes only atom children. The other kinds write their bounds and type flags
        // but no atoms, since readSignature rebuilds their single atom through the factories.
        element.setAttribute("kind", kind.name());
        if (kind == Kind.DOCUMENTS) {
            for (DocumentSelectionSignatureAtom atom : atoms) {
                element.addContent(new Element("atom").setAttribute("class", atom.getDocumentClass().getName())
                        .setAttribute("minimum", Integer.toString(atom.getMinimum()))
                        .setAttribute("maximum", Integer.toString(atom.getMaximum())));
            }
            return element;
        }
        element.setAttribute("minimum", Integer.toString(minimum));
        element.setAttribute("maximum", Integer.toString(maximum));
        if (kind == Kind.ALIGNMENT) {
            // The two words written here are the ones readSignature tests for.
            element.setAttribute("sequenceType", alignmentSequenceType == SequenceType.NUCLEOTIDE ? "nucleotide" : "protein");
        } else {
            element.setAttribute("includeSequenceLists", Boolean.toString(includeSequenceLists));
        }
        return element;
    }

    private DocumentSelectionSignature(Kind kind, DocumentSelectionSignatureAtom[] atoms, int minimum, int maximum, boolean includeSequenceLists, SequenceType alignmentSequenceType) {
        this.kind = kind;
        this.atoms = atoms;
        this.minimum = minimum;
        this.maximum = maximum;
        this.includeSequenceLists = includeSequenceLists;
        this.alignmentSequenceType = alignmentSequenceType;
    }

    public static DocumentSelectionSignature forNucleotideSequences(int minimum, int maximum) {
        return forNucleotideSequences(minimum, maximum, false);
    }

    /**
     * @param includeSequenceLists whether the sequences inside selected sequence lists count too
     */
    public static DocumentSelectionSignature forNucleotideSequences(int minimum, int maximum, boolean includeSequenceLists) {
        // The atom takes the same bounds as the sequences, so the atom constructor enforces 0 <=
        // minimum <= maximum for this kind.
        return new DocumentSelectionSignature(Kind.NUCLEOTIDE_SEQUENCES,
                new DocumentSelectionSignatureAtom[]{new DocumentSelectionSignatureAtom(NucleotideSequenceDocument.class, minimum, maximum)},
                minimum, maximum, includeSequenceLists, null);
    }

    public static DocumentSelectionSignature forProteinSequences(int minimum, int maximum) {
        return forProteinSequences(minimum, maximum, false);
    }

    public static DocumentSelectionSignature forProteinSequences(int minimum, int maximum, boolean includeSequenceLists) {
        return new DocumentSelectionSignature(Kind.PROTEIN_SEQUENCES,
                new DocumentSelectionSignatureAtom[]{new DocumentSelectionSignatureAtom(AminoAcidSequenceDocument.class, minimum, maximum)},
                minimum, maximum, includeSequenceLists, null);
    }

    public static DocumentSelectionSignature forNucleotideAlignment(int minimumSequences, int maximumSequences) {
        return forAlignment(SequenceType.NUCLEOTIDE, minimumSequences, maximumSequences);
    }

    public static DocumentSelectionSignature forProteinAlignment(int minimumSequences, int maximumSequences) {
        return forAlignment(SequenceType.AMINO_ACID, minimumSequences, maximumSequences);
    }

    private static DocumentSelectionSignature forAlignment(SequenceType type, int minimumSequences, int maximumSequences) {
        // The atom always asks for exactly one alignment document; the bounds on sequences inside
        // it are kept only in minimum and maximum.
        return new DocumentSelectionSignature(Kind.ALIGNMENT,
                new DocumentSelectionSignatureAtom[]{new DocumentSelectionSignatureAtom(SequenceAlignmentDocument.class, 1, 1)},
                minimumSequences, maximumSequences, false, type);
    }

    public DocumentSelectionSignatureAtom[] getAtoms() {
        return atoms.clone();
    }

    public boolean isNucleotideSequenceSignature() {
        return kind == Kind.NUCLEOTIDE_SEQUENCES;
    }

    /**
     * @return the sequence type of an alignment signature, null for any other signature
     */
    public SequenceType getAlignmentSequenceType() {
        return alignmentSequenceType;
    }

    public int getSequencesInAlignmentMinimum() {
        // These getters give 0 for a signature of another kind, so a 0 alone doesn't show which
        // kind it is.
        return kind == Kind.ALIGNMENT ? minimum : 0;
    }

    public int getSequencesInAlignmentMaximum() {
        return kind == Kind.ALIGNMENT ? maximum : 0;
    }

    public int getNucleotideSequenceMinimum() {
        return kind == Kind.NUCLEOTIDE_SEQUENCES ? minimum : 0;
    }

    public int getNucleotideSequenceMaximum() {
        return kind == Kind.NUCLEOTIDE_SEQUENCES ? maximum : 0;
    }

    public int getProteinSequenceMinimum() {
        return kind == Kind.PROTEIN_SEQUENCES ? minimum : 0;
    }

    public int getProteinSequenceMaximum() {
        return kind == Kind.PROTEIN_SEQUENCES ? maximum : 0;
    }

    /**
     * @return whether any of the signatures accepts the documents; no signatures at all accept any selection (the
     * user of them does not work on documents)
     */
    public static boolean matches(DocumentSelectionSignature[] signatures, List<? extends AnnotatedPluginDocument> documents) {
        // A null array matches nothing, while an empty array matches every selection, including an
        // empty one.
        if (signatures == null) {
            return false;
        }
        if (signatures.length == 0) {
            return true;
        }
        // Accepts as soon as any one signature matches; the order only affects how many are tried.
        for (DocumentSelectionSignature signature : signatures) {
            if (signature.matches(documents)) {
                return true;
            }
        }
        return false;
    }

    public boolean matches(List<? extends AnnotatedPluginDocument> documents) {
        switch (kind) {
            case NUCLEOTIDE_SEQUENCES:
                return matchesSequences(documents, NucleotideSequenceDocument.class, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
            case PROTEIN_SEQUENCES:
                return matchesSequences(documents, AminoAcidSequenceDocument.class, DocumentField.PROTEIN_SEQUENCE_COUNT);
            case ALIGNMENT:
                return matchesAlignment(documents);
            default:
                return matchesAtoms(documents);
        }
    }

    private boolean matchesAtoms(List<? extends AnnotatedPluginDocument> documents) {
        // Each document counts only toward the first atom whose class is its class or a supertype,
        // so atom order matters. With atoms [SequenceDocument 0-5, NucleotideSequenceDocument
        // 1-1], a nucleotide sequence goes to the first atom, the second stays at 0 and the
        // selection fails.
        int[] counts = new int[atoms.length];
        for (AnnotatedPluginDocument document : documents) {
            Class documentClass = document.getDocumentClass();
            int atomIndex = -1;
            for (int i = 0; i < atoms.length; i++) {
                if (atoms[i].getDocumentClass().isAssignableFrom(documentClass)) {
                    atomIndex = i;
                    break;
                }
            }
            if (atomIndex < 0) {
                // A document that no atom takes rejects the whole selection at once.
                return false;
            }
            counts[atomIndex]++;
        }
        // Counts are checked only after every document is placed, so atoms that no document
        // reached are still held to their minimum. An empty selection matches only when every atom
        // allows 0.
        for (int i = 0; i < atoms.length; i++) {
            if (counts[i] < atoms[i].getMinimum() || counts[i] > atoms[i].getMaximum()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every document must be a sequence of the class (or, when lists are included, a sequence list holding only
     * such sequences), and the number of sequences must be within the bounds.
     */
    private boolean matchesSequences(List<? extends AnnotatedPluginDocument> documents, Class sequenceClass, DocumentField countField) {
        // A long, so adding up int counts from many lists can't overflow.
        long count = 0;
        for (AnnotatedPluginDocument document : documents) {
            Class documentClass = document.getDocumentClass();
            if (sequenceClass.isAssignableFrom(documentClass)) {
                count++;
            } else if (includeSequenceLists && SequenceListDocument.class.isAssignableFrom(documentClass)) {
                int matching = sequenceCount(document, countField);
                int all = sequenceCount(document, DocumentField.SEQUENCE_COUNT);
                // A list is rejected when its typed count is missing (-1) or 0. When its total
                // count is known, it must equal the typed count. Example: 5 sequences of which 3
                // are nucleotide gives all=5 and matching=3, so a list with mixed types fails.
                // With no total, only the typed count is used.
                if (matching <= 0 || (all > 0 && all != matching)) {
                    return false;
                }
                count += matching;
            } else {
                return false;
            }
        }
        // Example: with bounds 2-4, one sequence plus a list of 2 gives a count of 3, which
        // matches.
        return count >= minimum && count <= maximum;
    }

    private boolean matchesAlignment(List<? extends AnnotatedPluginDocument> documents) {
        // Only a selection of exactly one document can match.
        if (documents.size() != 1) {
            return false;
        }
        AnnotatedPluginDocument document = documents.get(0);
        if (!SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
            return false;
        }
        DocumentField typeField = alignmentSequenceType == SequenceType.NUCLEOTIDE ? DocumentField.NUCLEOTIDE_SEQUENCE_COUNT : DocumentField.PROTEIN_SEQUENCE_COUNT;
        int sequences = sequenceCount(document, typeField);
        int all = sequenceCount(document, DocumentField.SEQUENCE_COUNT);
        // A typed count of -1 means the field has no number. In that case the decision comes from
        // the loaded alignment instead of the indexed fields.
        if (sequences < 0) {
            // fields not indexed: look at the alignment itself
            PluginDocument pluginDocument = document.getDocumentOrNull();
            // A result that is not an alignment, including null, rejects the selection.
            if (!(pluginDocument instanceof SequenceAlignmentDocument)) {
                return false;
            }
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) pluginDocument;
            List<SequenceDocument> alignedSequences = alignment.getSequences();
            Class wanted = alignmentSequenceType == SequenceType.NUCLEOTIDE ? NucleotideSequenceDocument.class : AminoAcidSequenceDocument.class;
            // Only the first sequence's type is tested. An empty alignment passes this check with
            // 0 sequences and then matches only if minimum is 0.
            if (!alignedSequences.isEmpty() && !wanted.isInstance(alignedSequences.get(0))) {
                return false;
            }
            sequences = alignedSequences.size();
        } else if (sequences == 0 || (all > 0 && all != sequences)) {
            return false;
        }
        return sequences >= minimum && sequences <= maximum;
    }

    /**
     * @return the document's value of an integer field, or -1 when it has none
     */
    private static int sequenceCount(AnnotatedPluginDocument document, DocumentField field) {
        Object value = document.getFieldValue(field);
        // A missing or non-numeric value gives -1. intValue truncates wider numbers.
        return value instanceof Number ? ((Number) value).intValue() : -1;
    }

    /**
     * @return whether every selection accepted by one of the specific signatures is accepted by one of the general ones
     */
    public static boolean isMoreGeneral(DocumentSelectionSignature[] general, DocumentSelectionSignature[] specific) {
        // Each specific signature needs at least one general signature that covers it. An empty
        // specific array returns true at once.
        for (DocumentSelectionSignature s : specific) {
            boolean covered = false;
            for (DocumentSelectionSignature g : general) {
                if (g.isMoreGeneralThan(s)) {
                    covered = true;
                    break;
                }
            }
            if (!covered) {
                return false;
            }
        }
        return true;
    }

    public boolean isMoreGeneralThan(DocumentSelectionSignature specific) {
        // Two signatures of the same non-plain kind compare as ranges: the general range must
        // contain the specific one, it must allow lists when the specific one does, and alignments
        // must share their type. Example: nucleotide 1-10 with lists covers nucleotide 2-5 without
        // lists.
        if (kind != Kind.DOCUMENTS && kind == specific.kind) {
            return minimum <= specific.minimum && maximum >= specific.maximum
                    && (includeSequenceLists || !specific.includeSequenceLists)
                    && (kind != Kind.ALIGNMENT || alignmentSequenceType == specific.alignmentSequenceType);
        }
        if (kind != Kind.DOCUMENTS) {
            // A sequence or alignment signature is never more general than one of a different kind
            // or than a plain signature.
            return false;
        }
        // each atom of the specific signature must fall under an atom here that allows its counts
        for (DocumentSelectionSignatureAtom specificAtom : specific.atoms) {
            DocumentSelectionSignatureAtom found = null;
            for (DocumentSelectionSignatureAtom atom : atoms) {
                // Uses the same first-supertype rule as matchesAtoms, so the atom found here is
                // the one a document of that class would be counted under.
                if (atom.getDocumentClass().isAssignableFrom(specificAtom.getDocumentClass())) {
                    found = atom;
                    break;
                }
            }
            if (found == null) {
                return false;
            }
            // Plain and alignment atoms carry their own document bounds, which are compared
            // directly.
            if (specific.kind == Kind.DOCUMENTS || specific.kind == Kind.ALIGNMENT) {
                if (found.getMinimum() > specificAtom.getMinimum() || found.getMaximum() < specificAtom.getMaximum()) {
                    return false;
                }
            } else {
                // a sequence signature counts sequences: as documents, minimum (at most one with lists) to maximum sequence documents
                if (found.getMinimum() > (specific.includeSequenceLists ? Math.min(1, specific.minimum) : specific.minimum) || found.getMaximum() < specific.maximum) {
                    return false;
                }
                // When lists count, the general atom's class must also take SequenceListDocument,
                // or a selected list would fall outside it.
                if (specific.includeSequenceLists && !found.getDocumentClass().isAssignableFrom(SequenceListDocument.class)) {
                    return false;
                }
            }
        }
        for (DocumentSelectionSignatureAtom atom : atoms) {
            // A general atom that requires documents (minimum > 0) must be reached by some
            // specific atom's class. Otherwise selections of the specific kind would leave it at 0
            // and fail its minimum.
            if (atom.getMinimum() > 0) {
                boolean used = false;
                for (DocumentSelectionSignatureAtom specificAtom : specific.atoms) {
                    if (atom.getDocumentClass().isAssignableFrom(specificAtom.getDocumentClass())) {
                        used = true;
                    }
                }
                if (!used) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public String toString() {
        switch (kind) {
            case NUCLEOTIDE_SEQUENCES:
                // Example: bounds 2 and 4 give "2-4 nucleotide sequences".
                return minimum + "-" + maximum + " nucleotide sequences";
            case PROTEIN_SEQUENCES:
                return minimum + "-" + maximum + " protein sequences";
            case ALIGNMENT:
                return "alignment of " + minimum + "-" + maximum + " " + alignmentSequenceType + " sequences";
            default:
                // A plain signature prints its atoms, e.g. "[NucleotideSequenceDocument 1-1]".
                return Arrays.toString(atoms);
        }
    }

    /**
     * One document class with the number of documents of it allowed in a selection.
     */
    public static class DocumentSelectionSignatureAtom {
        private final Class documentClass;
        private final int minimum;
        private final int maximum;

        public DocumentSelectionSignatureAtom(Class documentClass, int minimum, int maximum) {
            // Keeps 0 <= minimum <= maximum; for example, (2, 1) and (-1, 3) both throw. The class
            // is not checked.
            if (minimum < 0 || maximum < minimum) {
                throw new IllegalArgumentException("Bad bounds " + minimum + "-" + maximum);
            }
            this.documentClass = documentClass;
            this.minimum = minimum;
            this.maximum = maximum;
        }

        public Class getDocumentClass() {
            return documentClass;
        }

        public int getMinimum() {
            return minimum;
        }

        public int getMaximum() {
            return maximum;
        }

        @Override
        public String toString() {
            // For example, "NucleotideSequenceDocument 1-1", using the class's simple name.
            return documentClass.getSimpleName() + " " + minimum + "-" + maximum;
        }
    }
}
