package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.Field;

import java.util.List;

import org.virion.jam.util.SimpleListener;

/**
 * One field of a note type: a view of a {@link Field}. Create with the static factories.
 */
public final class DocumentNoteField {
    private final Field field;

    private DocumentNoteField(Field field) {
        this.field = field;
    }

    /** The note-field view of a field; used by {@link Field#asDocumentNoteField()}. */
    public static DocumentNoteField forField(Field field) {
        return new DocumentNoteField(field);
    }

    /**
     * @param constraints Constraint objects the values must meet
     * @param defaultVisibleInTable whether the field shows as a column by default
     */
    public static DocumentNoteField createTextNoteField(String name, String description, String code, List<? extends Object> constraints, boolean defaultVisibleInTable) {
        Field field = new Field(name, description, code, String.class, defaultVisibleInTable, true);
        field.setConstraints(constraints.toArray(new Constraint[constraints.size()]));
        return new DocumentNoteField(field);
    }

    public String getName() {
        return field.getName();
    }

    public String getDescription() {
        return field.getDescription();
    }

    public String getCode() {
        return field.getCode();
    }

    public Class getValueType() {
        return field.getType();
    }

    public boolean isDefaultVisibleInTable() {
        return field.isVisibleByDefault();
    }

    public boolean isEnumeratedField() {
        return field.isEnumeratedType();
    }

    /** @return the allowed values of an enumerated field (empty for others) */
    public String[] getEnumerationValues() {
        return field.getValueSet();
    }

    public List<Constraint> getConstraints() {
        return field.getConstraints();
    }

    public void addChangeListener(SimpleListener listener) {
        field.addChangeListener(listener);
    }

    public void removeChangeListener(SimpleListener listener) {
        field.removeChangeListener(listener);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentNoteField && field.equals(((DocumentNoteField) o).field);
    }

    @Override
    public int hashCode() {
        return field.hashCode();
    }

    @Override
    public String toString() {
        return field.getName();
    }
}
