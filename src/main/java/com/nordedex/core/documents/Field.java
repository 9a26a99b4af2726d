/*
 * Holds one mutable field definition: its name, description, code, value type, visibility,
 * editability, enumeration values, occurrence counts and constraints. It can be built from a
 * DocumentField, a DocumentNoteField or another Field, and turned back into either form. The
 * setters for name, description, enumeration values and constraints store the value, then notify
 * every registered change listener. toXML and fromXML share one element layout, and equality and
 * hashing look only at the code.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * A mutable field definition: the one form behind both a document's displayable fields
 * ({@link DocumentField}) and a note type's fields ({@link DocumentNoteField}). Fields are equal
 * when their codes are equal.
 */
public class Field implements XMLSerializable {
    private String name = "";
    private String description = "";
    /**
     * Null only on an instance from the no-argument constructor before fromXML; such a Field
     * equals nothing, not even itself, and hashes to 0.
     */
    private String code;
    private Class type = String.class;
    private boolean visibleByDefault;
    private boolean valueEditable;
    private boolean enumeratedType;
    /**
     * Held as a private copy: setEnumeratedType and the copy constructor clone the array in, and
     * getValueSet clones it out.
     */
    private String[] valueSet;
    private int minimumOccurrences = 0;
    private int maximumOccurrences = 1;
    private List<Constraint> constraints = new ArrayList<Constraint>();
    /**
     * Copy-on-write, so fireChanged can iterate while a listener adds or removes listeners without
     * a ConcurrentModificationException.
     */
    private final List<SimpleListener> changeListeners = new CopyOnWriteArrayList<SimpleListener>();

    public Field() {
    }

    public Field(String name, String description, String code, Class type) {
        this(name, description, code, type, false, false);
    }

    public Field(String name, String description, String code, Class type, boolean visibleByDefault) {
        this(name, description, code, type, visibleByDefault, false);
    }

    /**
     * The code is the only required argument; for example new Field(null, null, "len",
     * Integer.class) gets the name "len" and an empty description.
     */
    public Field(String name, String description, String code, Class type, boolean visibleByDefault, boolean valueEditable) {
        if (code == null) {
            throw new IllegalArgumentException("code may not be null");
        }
        this.name = name == null ? code : name;
        this.description = description == null ? "" : description;
        this.code = code;
        this.type = type;
        this.visibleByDefault = visibleByDefault;
        this.valueEditable = valueEditable;
    }

    /** A field that may hold several values, between the given counts. */
    public Field(String name, String description, String code, Class type, int minimumOccurrences, int maximumOccurrences) {
        // The counts are stored as given after delegating; no listener can be registered yet, so
        // none is told.
        this(name, description, code, type, false, false);
        this.minimumOccurrences = minimumOccurrences;
        this.maximumOccurrences = maximumOccurrences;
    }

    public Field(DocumentField field) {
        this(field.getName(), field.getDescription(), field.getCode(), field.getValueType(), field.isDefaultVisible(), field.isEditable());
        if (field.isEnumeratedField()) {
            setEnumeratedType(true, field.getEnumerationValues());
        }
    }

    public Field(DocumentNoteField field) {
        // Note fields are always taken as editable, and the note field's constraints are copied
        // into this field's own list.
        this(field.getName(), field.getDescription(), field.getCode(), field.getValueType(), field.isDefaultVisibleInTable(), true);
        if (field.isEnumeratedField()) {
            setEnumeratedType(true, field.getEnumerationValues());
        }
        constraints.addAll(field.getConstraints());
    }

    /**
     * Copies the value set and the constraint list into new ones, but the Constraint objects
     * themselves are shared and change listeners are not carried over.
     */
    public Field(Field field) {
        this(field.name, field.description, field.code, field.type, field.visibleByDefault, field.valueEditable);
        this.enumeratedType = field.enumeratedType;
        this.valueSet = field.valueSet == null ? null : field.valueSet.clone();
        this.minimumOccurrences = field.minimumOccurrences;
        this.maximumOccurrences = field.maximumOccurrences;
        this.constraints.addAll(field.constraints);
    }

    public DocumentField asDocumentField() {
        // Enumeration values are passed only while enumeratedType is true, so a value set kept on
        // a non-enumerated field is dropped here.
        return new DocumentField(name, description, code, type, visibleByDefault, valueEditable, enumeratedType ? valueSet : null);
    }

    /** The note-field view of this field. Changes to this field show through it. */
    public DocumentNoteField asDocumentNoteField() {
        return DocumentNoteField.forField(this);
    }

    public static Set<String> getFieldCodes(Collection<Field> fields) {
        // LinkedHashSet keeps first-seen order and drops repeats: fields with codes a, b, a give
        // [a, b].
        Set<String> codes = new LinkedHashSet<String>();
        for (Field field : fields) {
            codes.add(field.getCode());
        }
        return codes;
    }

    /** @return true when the field is one every document has */
    public boolean isStandardField() {
        for (DocumentField standard : DocumentField.ALL_STANDARD_FIELDS) {
            if (standard.getCode().equals(code)) {
                return true;
            }
        }
        return false;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        fireChanged();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        fireChanged();
    }

    public String getCode() {
        return code;
    }

    public Class getType() {
        return type;
    }

    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    public boolean isValueEditable() {
        return valueEditable;
    }

    public boolean isEnumeratedType() {
        return enumeratedType;
    }

    public String[] getValueSet() {
        // A null set comes back as an empty array, so callers cannot tell no set from an empty
        // one.
        return valueSet == null ? new String[0] : valueSet.clone();
    }

    public void setEnumeratedType(boolean enumeratedType, String[] valueSet) {
        // Setting false keeps any given values, but toXML and asDocumentField ignore them until
        // the flag is true again.
        this.enumeratedType = enumeratedType;
        this.valueSet = valueSet == null ? null : valueSet.clone();
        fireChanged();
    }

    public List<Constraint> getConstraints() {
        // The read-only view wraps the current list; after setConstraints or fromXML replace it,
        // an earlier view still shows the old constraints.
        return Collections.unmodifiableList(constraints);
    }

    public void setConstraints(Constraint[] constraints) {
        this.constraints = new ArrayList<Constraint>(Arrays.asList(constraints));
        fireChanged();
    }

    /** @return true when the value meets every constraint (null always does) */
    public boolean conformsToConstraints(Object value) {
        if (value == null) {
            return true;
        }
        for (Constraint constraint : constraints) {
            if (!constraint.conformsToConstraint(value)) {
                return false;
            }
        }
        return true;
    }

    public void addChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(SimpleListener listener) {
        changeListeners.remove(listener);
    }

    private void fireChanged() {
        for (SimpleListener listener : changeListeners) {
            listener.objectChanged();
        }
    }

    public Element toXML() {
        Element root = new Element("field");
        root.setAttribute("code", code);
        // The class name is written in its compact form; fromXML expands it with getFullName
        // before loading the class.
        root.setAttribute("type", XMLSerializerImplementation.getCompactName(type.getName()));
        root.addContent(new Element("name").setText(name));
        root.addContent(new Element("description").setText(description));
        root.addContent(new Element("visible").setText(Boolean.toString(visibleByDefault)));
        root.addContent(new Element("editable").setText(Boolean.toString(valueEditable)));
        // Counts of 0 and 1 are left out: a field with 1 and 1 writes both attributes, one with 0
        // and 1 writes neither.
        if (minimumOccurrences != 0 || maximumOccurrences != 1) {
            root.setAttribute("minOccurs", Integer.toString(minimumOccurrences));
            root.setAttribute("maxOccurs", Integer.toString(maximumOccurrences));
        }
        // The enumeration is written only for an enumerated field with a value set, and fromXML
        // relies on its presence to restore enumeratedType.
        if (enumeratedType && valueSet != null) {
            Element values = new Element("enumeration");
            for (String value : valueSet) {
                values.addContent(new Element("value").setText(value));
            }
            root.addContent(values);
        }
        if (!constraints.isEmpty()) {
            Element constraintsElement = new Element("constraints");
            for (Constraint constraint : constraints) {
                constraintsElement.addContent(constraint.toXML());
            }
            root.addContent(constraintsElement);
        }
        return root;
    }

    /**
     * Overwrites the definition without notifying change listeners; a missing name falls back to
     * the code, a missing description to an empty string, and missing visible or editable to
     * false.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        // The code is replaced before the null check, so a failed read leaves this field with a
        // null code.
        code = element.getAttributeValue("code");
        if (code == null) {
            throw new XMLSerializationException("field has no code");
        }
        try {
            type = DisplayableFieldXml.forName(XMLSerializerImplementation.getFullName(element.getAttributeValue("type")));
        } catch (ClassNotFoundException e) {
            throw new XMLSerializationException("unknown field type " + element.getAttributeValue("type"), e);
        }
        name = element.getChildText("name") == null ? code : element.getChildText("name");
        description = element.getChildText("description") == null ? "" : element.getChildText("description");
        visibleByDefault = Boolean.parseBoolean(element.getChildText("visible"));
        valueEditable = Boolean.parseBoolean(element.getChildText("editable"));
        try {
            // Counts are read only when minOccurs is present, and then maxOccurs must be too;
            // without them the previous counts stay, 0 and 1 on a fresh Field.
            if (element.getAttributeValue("minOccurs") != null) {
                minimumOccurrences = Integer.parseInt(element.getAttributeValue("minOccurs"));
                maximumOccurrences = Integer.parseInt(element.getAttributeValue("maxOccurs"));
            }
        } catch (NumberFormatException e) {
            throw new XMLSerializationException("bad occurrence counts on field " + code, e);
        }
        Element values = element.getChild("enumeration");
        // An enumeration element with no value children still makes the field enumerated, with an
        // empty value set.
        enumeratedType = values != null;
        valueSet = null;
        if (values != null) {
            List<String> set = new ArrayList<String>();
            for (Object o : values.getChildren("value")) {
                set.add(((Element) o).getText());
            }
            valueSet = set.toArray(new String[set.size()]);
        }
        // Each child of constraints is read by Constraint.fromXML in document order into a fresh
        // list.
        constraints = new ArrayList<Constraint>();
        Element constraintsElement = element.getChild("constraints");
        if (constraintsElement != null) {
            for (Object o : constraintsElement.getChildren()) {
                constraints.add(Constraint.fromXML((Element) o));
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Only the code counts, so two fields with one code but different names or types are
        // equal.
        return o instanceof Field && code != null && code.equals(((Field) o).code);
    }

    @Override
    public int hashCode() {
        return code == null ? 0 : code.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
