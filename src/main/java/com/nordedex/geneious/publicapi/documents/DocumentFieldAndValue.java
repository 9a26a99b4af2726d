/*
 * Holds one field and its value so they can be passed around together; toString shows them as the
 * field's code, an equals sign and the value, e.g. urn=abc.
 */
package com.nordedex.geneious.publicapi.documents;

/** A field paired with its value. */
public final class DocumentFieldAndValue {
    private final DocumentField field;
    private final Object value;

    public DocumentFieldAndValue(DocumentField field, Object value) {
        this.field = field;
        this.value = value;
    }

    public DocumentField getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return field.getCode() + "=" + value;
    }
}
