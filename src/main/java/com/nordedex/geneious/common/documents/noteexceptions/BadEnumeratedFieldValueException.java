package com.nordedex.geneious.common.documents.noteexceptions;

import com.nordedex.geneious.publicapi.documents.DocumentNoteField;

import java.util.Arrays;

/** A note value that is not one of its enumerated field's values. */
public class BadEnumeratedFieldValueException extends IllegalArgumentException {
    public BadEnumeratedFieldValueException(DocumentNoteField field, Object value) {
        super("'" + value + "' is not a value of field " + field.getName() + "; allowed: " + Arrays.toString(field.getEnumerationValues()));
    }
}
