/*
 * Builds the search-index map for one annotated document: its type, its displayable field values,
 * its HTML text reduced to plain text, any extra search content, and the names and annotation text
 * of sequences in sequences, lists and alignments. Every value goes through convertValue, which
 * keeps, coerces, ignores or rejects it by comparing its class with the field's value type.
 * Accepted values collect in an IndexBuffer grouped by field. Cancellation and low memory abort
 * indexing with an IOException at several checkpoints. Two preference limits decide when sequence
 * names in large lists and in contigs are indexed.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.common.documents.DocumentTypeRegistry;
import com.nordedex.utilities.TextUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

import unnamed.DebugLog;

/**
 * Indexes documents for searching.
 */
public class DocumentIndexer {
    /**
     * Holds the plain text of the document's HTML view. Being String-typed, all of its text is
     * gathered into one StringIndexValue by IndexBuffer.
     */
    public static final DocumentField contentField = DocumentField.createStringField(
            "Content", "text contents of a document", "content");
    /**
     * Receives every indexed annotation name, type and visible qualifier name and value from all
     * sequences of the document, merged into one string value.
     */
    public static final DocumentField sequenceAnnotationsField = DocumentField.createStringField(
            "Sequence Annotations", "sequence annotation text", "sequenceAnnotations");

    /**
     * With onlyIndexSearchInformationAboutTheDocument true, only the type and field values are
     * indexed and the document itself is never loaded. The returned map keeps insertion order:
     * non-string fields first, then string fields.
     */
    static Map<DocumentField, List<Object>> indexDocument(AnnotatedPluginDocument annotatedDocument, boolean onlyIndexSearchInformationAboutTheDocument, Cancelable cancelable) throws IOException {
        // A document with exactly this name makes indexing fail with IllegalStateException before
        // anything is added.
        if("documentThatWillMakeTheIndexerCrash".equals(annotatedDocument.getName())) {
            throw new IllegalStateException("documentThatWillMakeTheIndexerCrash");
        }
        IndexBuffer buffer = new IndexBuffer();
        addIndexValue(buffer, DocumentTypeRegistry.getDocumentTypeField(), DocumentTypeRegistry.getDocumentTypeValue(annotatedDocument), annotatedDocument);

        for (DocumentField field : annotatedDocument.getExtendedDisplayableFields()) {
            String code = field.getCode();
            // Requires the AnnotatedDocumentImplementation type, because values are read through
            // its internal getter by field code. Fields whose value is null add nothing to the
            // index.
            Object fieldValue = ((AnnotatedDocumentImplementation) annotatedDocument).getFieldValueInternal(code);
            if(fieldValue == null) {
                continue;
            }
            
            addIndexValue(buffer, field, fieldValue, annotatedDocument);
        }

        if (!onlyIndexSearchInformationAboutTheDocument) {
            // Loads the full document, with cancellation passed through a progress listener built
            // from the Cancelable. The memory check follows the load because loading itself can
            // use much of the heap.
            PluginDocument pluginDocument = annotatedDocument.getDocumentOrThrow(false, ProgressListener.forCancelable(cancelable), IOException.class);
            if(SystemUtilities.isAvailableMemoryTooLow()) {
                throw new IOException("Not enough available memory to index document");
            }
            String contentText = pluginDocument.toHTML();
            if (contentText == null) {
                contentText = "";
            }
            // Only a trace message; documents with more than 70000 characters of HTML are still
            // indexed in full.
            if (contentText.length() > 70000) {
                DebugLog.trace("document class " + annotatedDocument.getDocumentClass() + " returned toHTML() with length " + contentText.length());
            }

            long start = System.currentTimeMillis();
            int length1 = contentText.length();
            // An OutOfMemoryError while stripping tags is turned into an IOException, so callers
            // see an ordinary indexing failure instead of an Error.
            try {
                contentText = TextUtilities.stripHtml(contentText);
            } catch (OutOfMemoryError e) {
                throw new IOException("Not enough available memory to index document HTML of length " + contentText.length() + " for " + annotatedDocument.getDocumentClass());
            }
            long duration = System.currentTimeMillis() - start;
            // Only conversions that take more than 100 ms are logged, together with the lengths
            // before and after stripping.
            if (duration > 100L) {
                DebugLog.debug("took " + duration + " to convert html to text " + length1 + "," + contentText.length() +
                        ". but if another thread is running at the same time, this can take a while.");
            }
            addIndexValue(buffer, contentField, contentText, annotatedDocument);
            if (pluginDocument instanceof AdditionalSearchContent) {
                for (AdditionalSearchContent.Result textResult : ((AdditionalSearchContent) pluginDocument).getSearchContent()) {
                    DocumentField searchField = textResult.searchField;
                    // Search results without their own field are indexed under DocumentField.ALL.
                    if(searchField == null) {
                        searchField = DocumentField.ALL;
                    }
                    addIndexValue(buffer, searchField, textResult.text, annotatedDocument);
                    if(cancelable.isCanceled()) {
                        throw new IOException("Canceled");
                    }
                }
            }
            // These type checks do not exclude one another, so a document that matches several of
            // them is indexed by each matching branch.
            if (DocumentType.isSequence(pluginDocument)) {
                addSequence((SequenceDocument) pluginDocument, buffer, annotatedDocument, true, cancelable);
            }
            if (DocumentType.isSequenceList(pluginDocument)) {
                SequenceListDocument sequenceContainer = (SequenceListDocument) pluginDocument;
                List<NucleotideSequenceDocument> nucleotideSequences = sequenceContainer.getNucleotideSequences();
                // Each list is checked against the limit separately. With the default limit of
                // 10000, a list of 10000 nucleotide sequences has its names indexed and one of
                // 10001 does not, though annotations may still be.
                addSequenceList(nucleotideSequences, buffer, annotatedDocument, isWithinSequenceListLimit(nucleotideSequences.size()), cancelable);
                List<AminoAcidSequenceDocument> aminoAcidSequences = sequenceContainer.getAminoAcidSequences();
                addSequenceList(aminoAcidSequences, buffer, annotatedDocument, isWithinSequenceListLimit(aminoAcidSequences.size()), cancelable);
            }
            if(DocumentType.isAlignment(pluginDocument)) {
                addAlignment(annotatedDocument, buffer, (SequenceAlignmentDocument) pluginDocument, cancelable);
            }
            if(pluginDocument instanceof SequenceAlignmentListDocument) {
                for (SequenceAlignmentDocument alignment : ((SequenceAlignmentListDocument) pluginDocument).getAlignments()) {
                    addAlignment(annotatedDocument, buffer, alignment, cancelable);
                }
            }

        }
        if(cancelable.isCanceled()) {
            throw new IOException("Canceled");
        }
        if(SystemUtilities.isAvailableMemoryTooLow()) {
            throw new IOException("Not enough available memory to index document");
        }
        // Non-string values are copied as they are. Each StringIndexValue must be finished before
        // it is stored as its field's list.
        Map<DocumentField, List<Object>> result = new LinkedHashMap<DocumentField, List<Object>>();
        result.putAll(buffer.listValues);
        for (Map.Entry<DocumentField, StringIndexValue> entry : buffer.stringValues.entrySet()) {
            if(cancelable.isCanceled()) {
                throw new IOException("Canceled");
            }
            StringIndexValue value = entry.getValue();
            value.finish();
            result.put(entry.getKey(), value);
        }
        return result;
    }

    private static void addAlignment(AnnotatedPluginDocument annotatedDocument, IndexBuffer buffer, SequenceAlignmentDocument alignment, Cancelable cancelable) throws IOException {
        // For a contig under the default contig limit of 0, this is false, so only the reference
        // sequence's name is indexed. Annotations of every sequence still go through addSequence.
        boolean shouldIndexNames = shouldIndexAlignmentNames(alignment);
        SequenceListOnDisk.AlignmentData alignmentDataForSequencesNotInMemory = null;
        if(alignment instanceof DefaultAlignmentDocument) {
            alignmentDataForSequencesNotInMemory = ((DefaultAlignmentDocument) alignment).getAlignmentDataForSequencesNotInMemory();
        }
        // When sequences are held on disk, the reference sequence is added with its name, and the
        // rest go through addSequenceList, which may skip them entirely.
        if (alignmentDataForSequencesNotInMemory != null) {
            int contigReferenceSequenceIndex = alignment.getContigReferenceSequenceIndex();
            if(contigReferenceSequenceIndex >= 0) {
                addSequence(alignment.getSequence(contigReferenceSequenceIndex), buffer, annotatedDocument, true, cancelable);
            }
            addSequenceList(alignmentDataForSequencesNotInMemory.getSequences(), buffer, annotatedDocument, shouldIndexNames, cancelable);
        } else {
            for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
                // The contig reference sequence keeps its name even when other names are excluded.
                addSequence(alignment.getSequence(i), buffer, annotatedDocument, shouldIndexNames || alignment.getContigReferenceSequenceIndex() == i, cancelable);
            }
        }
    }

    private static void addSequenceList(List<? extends SequenceDocument> sequences, IndexBuffer result, AnnotatedPluginDocument annotatedDocument, boolean shouldIndexNames, Cancelable cancelable) throws IOException {
        // When names are not wanted and the sequences carry only trimmed annotations, addSequence
        // would add nothing from them, so the whole list is skipped without visiting each
        // sequence.
        if(shouldIndexNames || hasNonTrimmedAnnotations(sequences)) {
            for (SequenceDocument sequence : sequences) {
                addSequence(sequence, result, annotatedDocument, shouldIndexNames, cancelable);
            }
        }
    }

    private static boolean hasNonTrimmedAnnotations(List<? extends SequenceDocument> sequences) {
        // Only lists that supply a summary can be checked cheaply. Any other list is assumed to
        // have annotations worth indexing.
        if(sequences instanceof SequenceListSummary.Provider) {
            SequenceListSummary.Provider sequenceSummaryProvider = (SequenceListSummary.Provider)sequences;
            // Total annotations above the trimmed count means at least one non-trimmed annotation.
            // For example, 5 annotations of which 5 are trimmed gives false, while 6 with 5
            // trimmed gives true.
            return sequenceSummaryProvider.getSummary().getNumberOfAnnotations() > sequenceSummaryProvider.getSummary().getNumberOfAnnotationsOfType("trimmed");
        } else {
            return true;
        }
    }

    private static boolean shouldIndexAlignmentNames(SequenceAlignmentDocument alignment) {
        // Alignments that are not contigs always have their names indexed; contigs do only within
        // the contig limit.
        return !alignment.isContig() || isWithinContigLimit(alignment.getNumberOfSequences());
    }

    private static void addSequence(SequenceDocument sequence, IndexBuffer result, AnnotatedPluginDocument annotatedDocument, boolean includeName, Cancelable cancelable) throws IOException {
        if (includeName) {
            String name = sequence.getName();
            if (name != null) {
                addIndexValue(result, DocumentField.NAME_FIELD, name, annotatedDocument);
            }
        }

        int i = 0;
        for (SequenceAnnotation sequenceAnnotation : SequenceUtilities.getSequenceAndTrackAnnotations(sequence)) {
            // Cancellation is checked on the 1st, 257th, 513th and each later 256th annotation,
            // which keeps the check cheap on sequences with very many annotations.
            if(i++ % 256 == 0 && cancelable.isCanceled()) {
                throw new IOException("Canceled");
            }
            // Trimmed and Polymorphism annotations, compared ignoring case, add nothing to the
            // index.
            if ("trimmed".equalsIgnoreCase(sequenceAnnotation.getType())) {
                continue;
            }
            if ("Polymorphism".equalsIgnoreCase(sequenceAnnotation.getType())) {
                continue;
            }
            addIndexValue(result, sequenceAnnotationsField, sequenceAnnotation.getName(), annotatedDocument);
            addIndexValue(result, sequenceAnnotationsField, sequenceAnnotation.getType(), annotatedDocument);
            for (SequenceAnnotationQualifier qualifier : sequenceAnnotation.getQualifiers()) {
                // Hidden qualifiers are left out of the index along with their names.
                if (qualifier.isHidden()) {
                    continue;
                }
                addIndexValue(result, sequenceAnnotationsField, qualifier.getName(), annotatedDocument);
                addIndexValue(result, sequenceAnnotationsField, qualifier.getValue(), annotatedDocument);
            }
        }
    }

    /**
     * Shared by all documents for as long as the class is loaded, so only the first value with
     * ERROR starts a reporting thread.
     */
    private static boolean errorReported = false;

    private static void addIndexValue(IndexBuffer buffer, DocumentField field, Object fieldValue, final AnnotatedPluginDocument document) throws IOException {
        IndexValue indexValue = convertValue(field, fieldValue);
        // IGNORE only arises for a non-null value, so calling getClass on it here cannot meet
        // null.
        if (indexValue.getWhatToDo() == IndexValue.WhatToDo.IGNORE) {
            Class fieldValueType = field.getValueType();
            DebugLog.warning("Skipping invalid index value on document " + document.getName() + "(" + document.getURN() + ")" + "\nField Type: " + fieldValueType + "\nActual value class: " + fieldValue.getClass());
            return;
        }
        if (indexValue.getWhatToDo() == IndexValue.WhatToDo.ERROR) {
            // only the first invalid document is reported
            if (errorReported) {
                return;
            }
            errorReported = true;
            // The exception is thrown on a new thread, so indexing of this document carries on
            // normally. The failure surfaces through that thread's uncaught-exception handling
            // instead.
            new Thread("Throw invalid document exception") {
                @Override
                public void run() {
                    DatabaseService database = document.getDatabase();
                    String message = "An invalid document has been encountered and it cannot be indexed:\n"
                            + "Name: " + document.getName() + "\n"
                            + "Folder: " + (database == null ? "none" : database.getFullPath()) + "\n"
                            + "URN: " + document.getURN() + "\n\n"
                            + "Details: " + "Field: " + field + "\n"
                            + "Actual value class: " + fieldValue.getClass();
                    throw new RuntimeException(message);
                }
            }.start();
            return;
        }
        // Stores the value under the field returned by convertValue, which may differ from the
        // field passed in, as with the coordinate fields.
        buffer.add(indexValue.getField(), indexValue.getValue());

    }

    private static boolean testMode = false;

    /**
     * Turns on the number-to-string and string-to-number conversions outside a distribution. It is
     * refused unless a test is running.
     */
    public static void enableTestMode() {
        if(!TestGeneious.isRunningTest()) {
            throw new IllegalStateException("Should only be called in tests");
        }
        testMode = true;
    }

    /**
     * A null value, or one whose class fits the field's value type, is returned unchanged with
     * USE. Only mismatched values reach the conversion branches, in the order shown.
     */
    public static IndexValue convertValue(DocumentField field, Object fieldValue) {
        IndexValue.WhatToDo whatToDo = IndexValue.WhatToDo.USE;

        // Integer coordinate fields of collecting events are indexed as Double fields
        if ("biocode_collecting_event.DecimalLongitude".equals(field.getCode()) && field.getValueType() == Integer.class) {
            // The field keeps its code but becomes Double-typed. An Integer value such as 45 then
            // fails the type check and is converted to 45.0 by the coordinate branch below.
            field = new DocumentField("Longitude", "", "biocode_collecting_event.DecimalLongitude", Double.class, false, false);
        } else if ("biocode_collecting_event.DecimalLatitude".equals(field.getCode()) && field.getValueType() == Integer.class) {
            field = new DocumentField("Latitude", "", "biocode_collecting_event.DecimalLatitude", Double.class, false, false);
        }


        if (fieldValue != null && !field.getValueType().isAssignableFrom(fieldValue.getClass())) {
            // Without test mode or a distribution run, the number and string conversions below
            // never apply, and such mismatches end as ERROR unless the code starts with MYSQLFIMS.
            boolean convertFieldValues = testMode || PrivateApiUtilities.isRunningFromADistribution();
            // A String in an Author field is skipped with a warning. The reverse case is converted
            // with toString.
            if (Author.class.equals(field.getValueType()) && String.class.equals(fieldValue.getClass())) {
                whatToDo = IndexValue.WhatToDo.IGNORE;
            } else if (String.class.equals(field.getValueType()) && Author.class.equals(fieldValue.getClass())) {
                fieldValue = fieldValue.toString();
            } else if (("biocode_collecting_event.DecimalLongitude".equals(field.getCode()) || "biocode_collecting_event.DecimalLatitude".equals(field.getCode()))
                    && (fieldValue instanceof Integer) && field.getValueType() == Double.class) {
                fieldValue = ((Integer) fieldValue).doubleValue();
            } else if ("submitted".equals(field.getCode()) && fieldValue instanceof Boolean && field.getValueType() == String.class) {
                // For this field code, a Boolean value in a String field is indexed as Yes or No.
                fieldValue = (Boolean) fieldValue ? "Yes" : "No";
            } else if (convertFieldValues && field.getValueType() == String.class && fieldValue instanceof Number) {
                fieldValue = fieldValue.toString();
            } else if (convertFieldValues && Number.class.isAssignableFrom(field.getValueType()) && fieldValue instanceof String) {
                try {
                    // A value such as 12.5 for an Integer-typed field throws NumberFormatException
                    // and turns into ERROR.
                    fieldValue = parseNumber(field.getValueType(), (String) fieldValue);
                } catch (NumberFormatException e) {
                    DebugLog.warning("Failed to convert " + fieldValue + " to Number");
                    whatToDo = IndexValue.WhatToDo.ERROR;
                }
            } else if(field.getCode().startsWith("MYSQLFIMS")) {
                whatToDo = IndexValue.WhatToDo.IGNORE;
            } else {
                whatToDo = IndexValue.WhatToDo.ERROR;
            }
        }
        return new IndexValue(whatToDo, field, fieldValue);
    }

    /**
     * Float, Double and Long are parsed to their own types. Any other number type, Short for
     * example, is parsed to an Integer.
     */
    private static Object parseNumber(Class valueClass, String value) {
        if(valueClass == Float.class) {
            return Float.valueOf(value);
        }
        if(valueClass == Double.class) {
            return Double.valueOf(value);
        }
        if(valueClass == Long.class) {
            return Long.valueOf(value);
        }
        return Integer.valueOf(value);
    }


    /**
     * Carries the decision from convertValue together with the field and value to index, either of
     * which may have been replaced during conversion.
     */
    static class IndexValue {
        private final WhatToDo whatToDo;
        private final DocumentField field;
        private final Object value;

        enum WhatToDo {
            IGNORE, USE, ERROR
        }

        public IndexValue(WhatToDo whatToDo, DocumentField field, Object value) {
            this.whatToDo = whatToDo;
            this.field = field;
            this.value = value;
        }

        public WhatToDo getWhatToDo() {
            return whatToDo;
        }

        public DocumentField getField() {
            return field;
        }

        public Object getValue() {
            return value;
        }
    }

    /**
     * Groups values by field in insertion order. String-typed fields append text to one
     * StringIndexValue, and all other fields collect their values in a list.
     */
    private static class IndexBuffer {
        Map<DocumentField, List<Object>> listValues = new LinkedHashMap<DocumentField, List<Object>>();
        Map<DocumentField, StringIndexValue> stringValues = new LinkedHashMap<DocumentField, StringIndexValue>();

        public void add(DocumentField field, Object value) throws IOException {
            if(String.class.isAssignableFrom(field.getValueType())) {
                StringIndexValue indexValue = stringValues.get(field);
                if(indexValue == null) {
                    indexValue = new StringIndexValue();
                    stringValues.put(field, indexValue);
                }
                // Value classes that pass the check in convertValue are added through toString. A
                // null value would fail here.
                indexValue.addText(value.toString());
            } else {
                List<Object> objects = listValues.get(field);
                if(objects == null) {
                    objects = new ArrayList<Object>();
                    listValues.put(field, objects);
                }
                objects.add(value);
            }
        }
    }
    private static boolean isWithinSequenceListLimit(int numberOfSequences) {
        // The limit is inclusive and falls back to 10000 when the preference is not set.
        int limit = UserEditablePreferences.getIntSettingIfNotPresent("DocumentSearching.indexNamesInSequenceListsLimit", 10000);
        return numberOfSequences <= limit;
    }
    private static boolean isWithinContigLimit(int numberOfSequences) {
        // With the fallback of 0, only a contig with no sequences passes, so contig names are
        // excluded unless the preference raises the limit.
        int limit = UserEditablePreferences.getIntSettingIfNotPresent("DocumentSearching.indexNamesInContigsLimit", 0);
        return numberOfSequences <= limit;
    }

}
