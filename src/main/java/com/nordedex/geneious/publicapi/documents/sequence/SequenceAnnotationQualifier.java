/*
 * An immutable name/value pair that is compared and hashed on both parts.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

/** A name/value pair on an annotation. Names starting with "_" are hidden from the user. */
public final class SequenceAnnotationQualifier {
    private final String name;
    private final String value;

    public SequenceAnnotationQualifier(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isHidden() {
        // The name must be non-null here and in equals and hashCode, which dereference it; equals
        // and hashCode also dereference the value.
        return name.startsWith("_");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SequenceAnnotationQualifier && name.equals(((SequenceAnnotationQualifier) o).name)
                && value.equals(((SequenceAnnotationQualifier) o).value);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + value.hashCode();
    }
}
