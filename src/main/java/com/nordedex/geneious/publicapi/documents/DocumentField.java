/*
 * Describes the metadata of one document value and provides a shared set of standard fields. Every
 * constructor and factory ends in the seven-argument constructor, which rejects a null code or
 * value type and fills in defaults, so every instance has a non-null name, description, code and
 * type. Instances cannot change after construction, because the enumeration array is copied both
 * on the way in and on the way out. The static constants are built when the class initialises, in
 * declaration order, and ALL_STANDARD_FIELDS collects six of them into a read-only list.
 */
package com.nordedex.geneious.publicapi.documents;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Describes one value shown for a document: a name and description for the user, a code that
 * keys the value, the value's class, whether it is shown by default and whether the user may edit
 * it. Two fields are equal when all of these are equal; the code alone keys stored values.
 */
public class DocumentField {
    private final String name;
    private final String description;
    private final String code;
    private final Class valueType;
    private final boolean defaultVisible;
    private final boolean editable;
    /**
     * Null marks a non-enumerated field; otherwise it holds the allowed values in the caller's
     * order, and this array is never handed out itself.
     */
    private final String[] enumerationValues;

    /**
     * Builds a non-enumerated field by passing null for the enumeration values.
     */
    public DocumentField(String name, String description, String code, Class valueType, boolean defaultVisible, boolean editable) {
        this(name, description, code, valueType, defaultVisible, editable, null);
    }

    public DocumentField(String name, String description, String code, Class valueType, boolean defaultVisible, boolean editable, String[] enumerationValues) {
        // Code and type are required because equals and hashCode call methods on them without null
        // checks, while name and description get defaults instead.
        if (code == null) {
            throw new IllegalArgumentException("code may not be null");
        }
        if (valueType == null) {
            throw new IllegalArgumentException("valueType may not be null");
        }
        // A missing name becomes the code, e.g. a null name with code "urn" gives the name "urn",
        // which toString then returns.
        this.name = name == null ? code : name;
        this.description = description == null ? "" : description;
        this.code = code;
        this.valueType = valueType;
        this.defaultVisible = defaultVisible;
        this.editable = editable;
        // Copies the array so that later changes to the caller's array cannot alter this field.
        this.enumerationValues = enumerationValues == null ? null : enumerationValues.clone();
    }

    /**
     * Plain text field that is hidden by default and not editable.
     */
    public static DocumentField createStringField(String name, String description, String code) {
        return new DocumentField(name, description, code, String.class, false, false);
    }

    public static DocumentField createStringField(String name, String description, String code, boolean defaultVisible, boolean editable) {
        return new DocumentField(name, description, code, String.class, defaultVisible, editable);
    }

    public static DocumentField createCustomField(String name, String description, String code, Class valueType) {
        return new DocumentField(name, description, code, valueType, false, false);
    }

    /**
     * Enumerated fields always hold strings and take values as their allowed set; note that values
     * comes first here, unlike in the constructor.
     */
    public static DocumentField createEnumeratedField(String[] values, String name, String description, String code, boolean defaultVisible, boolean editable) {
        return new DocumentField(name, description, code, String.class, defaultVisible, editable, values);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    public Class getValueType() {
        return valueType;
    }

    public boolean isDefaultVisible() {
        return defaultVisible;
    }

    public boolean isEditable() {
        return editable;
    }

    /** @return true when this field sorts in reverse order by default (dates: newest first) */
    public boolean getReverseSort() {
        // Only an exact Date type counts; a field whose type is a subclass of Date does not sort
        // in reverse.
        return Date.class.equals(valueType);
    }

    /** @return true for a field the user may never edit, whatever the document (see CoreDocumentUtilities) */
    public boolean isNeverEditable() {
        // Decided by the code alone, so any two fields sharing a code give the same answer.
        return CoreDocumentUtilities.isFieldNeverEditable(code);
    }

    public boolean isEnumeratedField() {
        return enumerationValues != null;
    }

    /** @return the allowed values of an enumerated field, or null */
    public String[] getEnumerationValues() {
        // Returns a fresh copy on each call, so callers may change the result without affecting
        // this field.
        return enumerationValues == null ? null : enumerationValues.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DocumentField)) return false;
        DocumentField other = (DocumentField) o;
        // Compares every attribute; Arrays.equals treats two null enumeration arrays as equal and
        // compares non-null ones element by element, in order.
        return code.equals(other.code) && name.equals(other.name) && description.equals(other.description)
                && valueType.equals(other.valueType) && defaultVisible == other.defaultVisible && editable == other.editable
                && Arrays.equals(enumerationValues, other.enumerationValues);
    }

    @Override
    public int hashCode() {
        // Uses only the code, which stays consistent with equals because equal fields always share
        // a code; fields that differ only in name or visibility hash alike but are not equal.
        return code.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    /** Matches any field in a search. */
    public static final DocumentField ALL = createStringField("Any Field", "Any field", "*");
    /**
     * Static fields initialise in declaration order, so these constants must stay above
     * ALL_STANDARD_FIELDS, or the list would hold nulls. NAME_FIELD and DESCRIPTION_FIELD are the
     * only constants here that are both shown by default and editable.
     */
    public static final DocumentField NAME_FIELD = new DocumentField("Name", "The name of the document", "cache_name", String.class, true, true);
    public static final DocumentField DESCRIPTION_FIELD = new DocumentField("Description", "A description of the document", "description", String.class, true, true);
    public static final DocumentField URN_FIELD = new DocumentField("URN", "The unique identifier of the document", "urn", String.class, false, false);
    /**
     * Its Date type makes this the only standard constant for which getReverseSort returns true.
     */
    public static final DocumentField CREATED_FIELD = new DocumentField("Created", "The date the document was created", "cache_created", Date.class, false, true);
    public static final DocumentField UNREAD_FIELD = new DocumentField("Unread", "The document has never been read", "unread", Boolean.class, false, false);
    public static final DocumentField COLOR = new DocumentField("Color", "The document's colour", "color", String.class, false, false);
    public static final DocumentField NOTES = new DocumentField("Notes", "The document's notes", "notes", String.class, false, false);
    /**
     * Enumerated, with the two allowed values linear and circular.
     */
    public static final DocumentField TOPOLOGY_FIELD = createEnumeratedField(new String[]{"linear", "circular"}, "Topology", "Whether the sequence is linear or circular", "topology", false, true);
    public static final DocumentField SEQUENCE_LENGTH = new DocumentField("Sequence Length", "The number of residues in the sequence", "sequence_length", Integer.class, true, false);
    public static final DocumentField SEQUENCE_COUNT = new DocumentField("# Sequences", "The number of sequences", "sequenceCount", Integer.class, false, false);
    public static final DocumentField NUCLEOTIDE_SEQUENCE_COUNT = new DocumentField("# Nucleotide Sequences", "The number of nucleotide sequences", "nucleotideSequenceCount", Integer.class, false, false);
    public static final DocumentField PROTEIN_SEQUENCE_COUNT = new DocumentField("# Protein Sequences", "The number of protein sequences", "proteinSequenceCount", Integer.class, false, false);
    /**
     * Typed Long, unlike the other counts here, which are Integer.
     */
    public static final DocumentField NUCLEOTIDES_COUNT = new DocumentField("# Nucleotides", "The number of nucleotides", "nucleotidesCount", Long.class, false, false);
    public static final DocumentField MINIMUM_SEQUENCE_LENGTH = new DocumentField("Min Sequence Length", "The length of the shortest sequence", "minimumSequenceLength", Integer.class, false, false);
    public static final DocumentField MAXIMUM_SEQUENCE_LENGTH = new DocumentField("Max Sequence Length", "The length of the longest sequence", "maximumSequenceLength", Integer.class, false, false);
    public static final DocumentField CONSENSUS_SEQUENCE_LENGTH = new DocumentField("Consensus Length", "The length of the alignment's consensus", "consensusSequenceLength", Integer.class, false, false);
    public static final DocumentField REFERENCE_SEQUENCE_NAME = createStringField("Reference Sequence", "The name of the reference sequence", "referenceSequenceName", false, false);
    public static final DocumentField CONTIG_REFERENCE_SEQUENCE_INDEX = new DocumentField("Reference Index", "The index of a contig's reference sequence", "contigReferenceSequenceIndex", Integer.class, false, false);
    public static final DocumentField MOLECULE_TYPE_FIELD = createStringField("Molecule Type", "The type of molecule", "molType", false, true);
    public static final DocumentField SEQUENCE_TYPE = createStringField("Sequence Type", "Nucleotide or amino acid", "sequenceType", false, false);
    public static final DocumentField ALIGNMENT_METHOD_FIELD = createStringField("Alignment Method", "The method used to build the alignment", "alignmentMethod", false, false);
    public static final DocumentField TREE_BUILDER_METHOD_FIELD = createStringField("Tree Method", "The method used to build the tree", "treeBuilderMethod", false, false);
    public static final DocumentField GENETIC_CODE_FIELD = createStringField("Genetic Code", "The genetic code used to translate the sequence", "geneticCode", false, true);
    public static final DocumentField DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD = createStringField("Original Location", "The folder a deleted document came from", "deletedDocumentOriginalLocation", false, false);

    /** The fields every document has. */
    public static final List<DocumentField> ALL_STANDARD_FIELDS = Collections.unmodifiableList(Arrays.asList(
            NAME_FIELD, DESCRIPTION_FIELD, CREATED_FIELD, URN_FIELD, UNREAD_FIELD, NOTES));
}
