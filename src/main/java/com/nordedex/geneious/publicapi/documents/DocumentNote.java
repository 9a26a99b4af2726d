package com.nordedex.geneious.publicapi.documents;

import java.util.List;

/** A note on a document: values for the fields of a {@link DocumentNoteType}. */
public interface DocumentNote {
    String getName();

    String getDescription();

    String getNoteTypeCode();

    List<DocumentNoteField> getFields();

    Object getFieldValue(String code);

    /**
     * @return false, leaving the old value, when a constraint rejects the value
     * @throws RuntimeException for an unknown field, a value of the wrong class or a value outside
     * an enumerated field
     */
    boolean setFieldValue(String code, Object value);
}
