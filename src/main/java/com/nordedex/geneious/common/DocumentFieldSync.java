/*
 * Builds the field values recorded for a plugin document, and checks whether a document's class
 * and contents allow it to be stored. getFieldAndValues gathers the document's displayable fields,
 * skips null values, and logs through reportBadFieldValue any value whose class doesn't match its
 * field. It then appends the byte size of the document's XML. getHiddenFieldValues adds
 * nucleotide, protein and total sequence counts for sequence lists and alignments. The field
 * constants and the static methods hold no state, so they can be called in any order.
 */
package com.nordedex.geneious.common;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.utilities.LongDisplayedAsBytes;

import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

import unnamed.DebugLog;

/**
 * Copies a plugin document's field values into its annotated document, and checks that a plugin
 * document can be stored.
 */
public class DocumentFieldSync {
    /** The size in bytes of the plugin document's XML. */
    public static final DocumentField SIZE_FIELD = DocumentField.createCustomField("Size", "The size of the document's data", "documentSize", LongDisplayedAsBytes.class);
    /** A recorded byte size, kept hidden, that takes priority over SIZE_FIELD. */
    public static final DocumentField BYTE_SIZE_FIELD = DocumentField.createCustomField("Byte Size", "The recorded size of the document in bytes", "byteSize", LongDisplayedAsBytes.class);

    /**
     * The class only has static members and is never instantiated.
     */
    private DocumentFieldSync() {
    }

    /**
     * @return the values of the document's displayable fields (values of another class than the
     * field's are left out, strings are cut to maxStringLength), then SIZE_FIELD
     */
    public static List<DocumentFieldAndValue> getFieldAndValues(AnnotatedDocumentImplementation annotatedDocument, PluginDocument document,
                                                                int maxStringLength, Element pluginDocumentXml, ProgressListener progress) {
        List<DocumentFieldAndValue> result = new ArrayList<DocumentFieldAndValue>();
        List<DocumentField> fields = document.getDisplayableFields();
        // A null field list is treated as empty, so the result then holds at most the size entry.
        if (fields != null) {
            for (DocumentField field : fields) {
                Object value = document.getFieldValue(field.getCode());
                if (value == null) {
                    continue;
                }
                // A value of the wrong class is logged and left out rather than stored under a
                // field that declares another type.
                if (!field.getValueType().isInstance(value)) {
                    reportBadFieldValue(value, field, document);
                    continue;
                }
                // For example, with maxStringLength 100 a 150-character value keeps its first 100
                // characters; a negative maxStringLength would make substring throw.
                if (value instanceof String && ((String) value).length() > maxStringLength) {
                    value = ((String) value).substring(0, maxStringLength);
                }
                result.add(new DocumentFieldAndValue(field, value));
            }
        }
        // The size is the UTF-8 byte count of the XML as a default XMLOutputter prints it, so a
        // multibyte character counts for more than one byte; with no XML, no size entry is added.
        if (pluginDocumentXml != null) {
            long size = new XMLOutputter().outputString(pluginDocumentXml).getBytes(StandardCharsets.UTF_8).length;
            result.add(new DocumentFieldAndValue(SIZE_FIELD, new LongDisplayedAsBytes(size)));
        }
        return result;
    }

    /** @return the values kept hidden: the sequence counts of a sequence list */
    public static List<DocumentFieldAndValue> getHiddenFieldValues(PluginDocument document) {
        List<DocumentFieldAndValue> result = new ArrayList<DocumentFieldAndValue>();
        if (document instanceof SequenceListDocument) {
            SequenceListDocument list = (SequenceListDocument) document;
            // For a list, the counts are the sizes of its own nucleotide and amino-acid sequence
            // lists, and the total is their sum.
            int nucleotides = list.getNucleotideSequences().size();
            int proteins = list.getAminoAcidSequences().size();
            result.add(new DocumentFieldAndValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT, nucleotides));
            result.add(new DocumentFieldAndValue(DocumentField.PROTEIN_SEQUENCE_COUNT, proteins));
            result.add(new DocumentFieldAndValue(DocumentField.SEQUENCE_COUNT, nucleotides + proteins));
        } else if (document instanceof SequenceAlignmentDocument) { // alignment signatures read these counts too
            // For an alignment, each row is classified by type; a row that is neither kind adds to
            // no count, so the total can be smaller than the number of rows. Any other document
            // gets an empty list.
            int nucleotides = 0, proteins = 0;
            for (SequenceDocument sequence : ((SequenceAlignmentDocument) document).getSequences()) {
                nucleotides += sequence instanceof NucleotideSequenceDocument ? 1 : 0;
                proteins += sequence instanceof AminoAcidSequenceDocument ? 1 : 0;
            }
            result.add(new DocumentFieldAndValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT, nucleotides));
            result.add(new DocumentFieldAndValue(DocumentField.PROTEIN_SEQUENCE_COUNT, proteins));
            result.add(new DocumentFieldAndValue(DocumentField.SEQUENCE_COUNT, nucleotides + proteins));
        }
        return result;
    }

    public static boolean isStandardField(DocumentField field) {
        // Only codes are compared, so a custom field that reuses a standard field's code counts as
        // standard.
        for (DocumentField standard : DocumentField.ALL_STANDARD_FIELDS) {
            if (standard.getCode().equals(field.getCode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return null if the document can be stored, else why not: its class must be public,
     * non-final, not a non-static inner class and have a public no-argument constructor; it must
     * have a name; a sequence must be a nucleotide or an amino-acid sequence
     */
    public static String validateDocument(PluginDocument document) {
        if (document == null) {
            return "The document could not be loaded";
        }
        Class c = document.getClass();
        // The checks run in order and the first one that fails gives the message, so the class
        // rules are reported before a missing name.
        if (!Modifier.isPublic(c.getModifiers())) {
            return "Document class " + c.getName() + " must be public";
        }
        if (Modifier.isFinal(c.getModifiers())) {
            return "Document class " + c.getName() + " must not be final";
        }
        if (c.isMemberClass() && !Modifier.isStatic(c.getModifiers())) {
            return "Document class " + c.getName() + " must be static";
        }
        // getConstructor looks only for a public no-argument constructor; when there is none it
        // throws, and that gives the same message.
        try {
            if (!Modifier.isPublic(c.getConstructor().getModifiers())) {
                return "Document class " + c.getName() + " must have a public no-argument constructor";
            }
        } catch (NoSuchMethodException e) {
            return "Document class " + c.getName() + " must have a public no-argument constructor";
        }
        if (document.getName() == null) {
            return "Document of class " + c.getName() + " has no name";
        }
        // A sequence document that is neither a nucleotide nor an amino-acid sequence is refused,
        // even if every other check passes.
        if (document instanceof SequenceDocument && !(document instanceof NucleotideSequenceDocument) && !(document instanceof AminoAcidSequenceDocument)) {
            return "Sequence document " + c.getName() + " must be a nucleotide or an amino acid sequence";
        }
        return null;
    }

    public static void reportBadFieldValue(Object value, DocumentField field, PluginDocument document) {
        // Callers pass a non-null value, because its class name goes into the warning.
        DebugLog.warn("Document " + document.getName() + " (" + document.getClass().getName() + ") gave a " + value.getClass().getName()
                + " for field " + field.getCode() + ", which holds " + field.getValueType().getName());
    }
}
