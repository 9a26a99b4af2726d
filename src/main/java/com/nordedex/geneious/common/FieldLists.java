/*
 * Builds the list of program-computed document fields for a document class: a copy of the general
 * fields, then the sequence, sequence-list and alignment groups whose class tests pass, in that
 * order. Passing null takes every group, 16 fields in all (2 + 5 + 6 + 3).
 */
package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The fields the program itself computes for documents of a class. */
public class FieldLists {
    private static final List<DocumentField> GENERAL = Arrays.asList(PluginDocument.MODIFIED_DATE_FIELD, DocumentField.NOTES);
    private static final List<DocumentField> SEQUENCE = Arrays.asList(DocumentField.SEQUENCE_LENGTH, DocumentField.TOPOLOGY_FIELD,
            DocumentField.MOLECULE_TYPE_FIELD, DocumentField.SEQUENCE_TYPE, SequenceDocument.PERCENT_GC_FIELD);
    private static final List<DocumentField> SEQUENCE_LIST = Arrays.asList(DocumentField.SEQUENCE_COUNT, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT,
            DocumentField.PROTEIN_SEQUENCE_COUNT, DocumentField.NUCLEOTIDES_COUNT, DocumentField.MINIMUM_SEQUENCE_LENGTH, DocumentField.MAXIMUM_SEQUENCE_LENGTH);
    private static final List<DocumentField> ALIGNMENT = Arrays.asList(DocumentField.CONSENSUS_SEQUENCE_LENGTH, DocumentField.REFERENCE_SEQUENCE_NAME,
            DocumentField.ALIGNMENT_METHOD_FIELD);

    private FieldLists() {
    }

    /** @param documentClass the class, or null for the fields of every kind of document */
    public static List<DocumentField> getFieldsOf(Class documentClass) {
        // Copying into a new ArrayList gives each caller its own list that can grow; the
        // Arrays.asList constants are fixed-size and shared by all calls.
        List<DocumentField> fields = new ArrayList<DocumentField>(GENERAL);
        // isAssignableFrom accepts subclasses and implementations, so one class can pass several
        // tests and gain several groups.
        if (documentClass == null || SequenceDocument.class.isAssignableFrom(documentClass)) {
            fields.addAll(SEQUENCE);
        }
        // Alignment classes also get the sequence-list counts; e.g. a class implementing
        // SequenceAlignmentDocument but not SequenceDocument gets the general, sequence-list and
        // alignment fields, 11 in all.
        if (documentClass == null || SequenceListDocument.class.isAssignableFrom(documentClass) || SequenceAlignmentDocument.class.isAssignableFrom(documentClass)) {
            fields.addAll(SEQUENCE_LIST);
        }
        if (documentClass == null || SequenceAlignmentDocument.class.isAssignableFrom(documentClass)) {
            fields.addAll(ALIGNMENT);
        }
        return fields;
    }
}
