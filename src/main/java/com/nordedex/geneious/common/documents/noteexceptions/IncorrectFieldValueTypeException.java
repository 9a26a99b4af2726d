package com.nordedex.geneious.common.documents.noteexceptions;

/** A note value whose class is not exactly the field's value type. */
public class IncorrectFieldValueTypeException extends IllegalArgumentException {
    public IncorrectFieldValueTypeException(Class expectedType, Class actualType) {
        super("Field value must be a " + expectedType.getName() + ", not a " + actualType.getName());
    }
}
