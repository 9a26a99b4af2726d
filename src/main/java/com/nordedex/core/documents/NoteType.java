/*
 * Defines a note type: a name, a code, a description, two visibility flags, a modification time
 * and its fields kept in insertion order by code. Every setter and every field added or removed
 * updates modifiedDate, and so does any change a held field reports through the shared listener.
 * toXML writes a "NoteType" element with one child per property, the code encoded through
 * Note.encodeFileName, plus a "fields" child; fromXML reads the same layout and also accepts an
 * "isDeleted" marker. createDocumentNote makes a Note bound to this type.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.IllegalDataException;
import org.virion.jam.util.SimpleListener;

public class NoteType implements DocumentNoteType, XMLSerializable {
    private String name;

    private String code;
    private String description;

    /**
     * Leaves name, code and description null until fromXML fills them.
     */
    public NoteType() {
    }

    /**
     * Rejects a null code or one containing '.', since setName and setDescription reject nulls. It
     * then registers and listens to each field and stamps modifiedDate. Finally it runs toXML once
     * only as a check that every value can be written to XML. Any runtime failure there, such as
     * JDOM rejecting characters, is rethrown as IllegalArgumentException with the unwrapped cause.
     */
    public NoteType(String name, String description, String code, List<DocumentNoteField> fields) {
        if (code == null) {
            throw new IllegalArgumentException("Code may not be null!");
        }
        if (code.contains(".")) {
            throw new IllegalArgumentException("DocumentNoteType code cannot conatin '.' characters");
        }
        setName(name);
        setDescription(description);
        this.code = code;
        for (DocumentNoteField field : fields) {
            field.addChangeListener(changeListener);
            fieldsByCode.put(field.getCode(), field);
        }
        modifiedDate = System.currentTimeMillis();
        try {
            toXML();
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException(exception.getMessage(), ErrorLogger.unwrapCause(exception));
        }
    }

    /**
     * Replaces any field that has the same code. The old field stops being listened to unless it
     * is the same object as the new one, so setting the same instance again keeps its listener.
     */
    @Override
    public void setField(DocumentNoteField documentField) {
        if (documentField == null) {
            throw new IllegalArgumentException("field can not be null");
        }
        documentField.addChangeListener(changeListener);
        DocumentNoteField oldField = fieldsByCode.put(documentField.getCode(), documentField);
        if (oldField != null && oldField != documentField) {
            oldField.removeChangeListener(changeListener);
        }
        modifiedDate = System.currentTimeMillis();
    }

    /**
     * Updates modifiedDate even when no field had the code.
     */
    public void removeField(String code) {
        DocumentNoteField field = fieldsByCode.remove(code);
        if (field != null) {
            field.removeChangeListener(changeListener);
        }
        modifiedDate = System.currentTimeMillis();
    }

    public DocumentNote createDocumentNote() {
        // The note keeps this instance as its fallback type.
        return new Note(this);
    }

    public void setName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name can not be null");
        }
        this.name = name;
        modifiedDate = System.currentTimeMillis();
    }

    public void setDescription(String description) {
        if (description == null) {
            throw new IllegalArgumentException("description can not be null");
        }
        this.description = description;
        modifiedDate = System.currentTimeMillis();
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public DocumentNoteField getField(String code) {
        return fieldsByCode.get(code);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        modifiedDate = System.currentTimeMillis();
    }

    public boolean isDefaultVisibleInTable() {
        return defaultVisibleInTable;
    }

    public void setDefaultVisibleInTable(boolean defaultVisibleInTable) {
        this.defaultVisibleInTable = defaultVisibleInTable;
        modifiedDate = System.currentTimeMillis();
    }

    /**
     * Returns a new list in insertion order, so changing the list does not change the type.
     */
    public List<DocumentNoteField> getFields() {
        List<DocumentNoteField> fields = new ArrayList<DocumentNoteField>();
        fields.addAll(fieldsByCode.values());
        return fields;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }


    public boolean isStoredInConnectedNonLocalDatbase() {
        return NoteTypeStorage.getNoteTypeStorage().isStoredInConnectedNonLocalDatbase(this);
    }


    /**
     * Booleans and modifiedDate are written as text, and each field is wrapped in a Field for
     * serialization. JDOM's IllegalDataException, thrown for text XML cannot hold, is wrapped in
     * an XMLSerializationException inside a RuntimeException because this method declares no
     * checked exception; the constructor depends on that.
     */
    public Element toXML() {
        try {
            Element root = new Element("NoteType");
            Element element = new Element(NAME_TAG);
            element.setText(getName());
            root.addContent(element);
            element = new Element(CODE_TAG);
            element.setText(Note.encodeFileName(getCode()));
            root.addContent(element);
            element = new Element(DESCRIPTION_TAG);
            element.setText(getDescription());
            root.addContent(element);
            element = new Element(IS_VISIBLE_TAG);
            element.setText("" + isVisible());
            root.addContent(element);
            element = new Element(IS_DEFAULT_VISIBLE_IN_TABLE_TAG);
            element.setText("" + isDefaultVisibleInTable());
            root.addContent(element);
            element = new Element(MODIFIED_DATE_TAG);
            element.setText("" + modifiedDate);
            root.addContent(element);
            Element fieldsElement = new Element(FIELDS_TAG);
            for (DocumentNoteField field : getFields()) {
                fieldsElement.addContent(new Field(field).toXML());
            }
            root.addContent(fieldsElement);
            return root;
        } catch (IllegalDataException e) {
            throw new RuntimeException(new XMLSerializationException(e.getMessage(), e));
        }
    }


    /**
     * Expects the name, description, code and fields children to be present. Fields are added to
     * the existing map without clearing it, so a code already held is replaced and the others
     * remain. An "isDeleted" child forces visible to false whatever isVisible says. Otherwise
     * isVisible, isDefaultVisibleInTable and modifiedDate are read only when present, and each
     * keeps its current value when absent.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        Element nameElement = element.getChild(NAME_TAG);
        Element descriptionElement = element.getChild(DESCRIPTION_TAG);
        Element codeElement = element.getChild(CODE_TAG);
        Element isDeletedElement = element.getChild(IS_DELETED_TAG);
        Element isVisibleElement = element.getChild(IS_VISIBLE_TAG);
        Element isDefaultVisibleElement = element.getChild(IS_DEFAULT_VISIBLE_IN_TABLE_TAG);

        for (Object o : element.getChild(FIELDS_TAG).getChildren()) {
            Element fieldElement = (Element) o;
            Field field = new Field();
            field.fromXML(fieldElement);
            DocumentNoteField docNoteField = field.asDocumentNoteField();
            docNoteField.addChangeListener(changeListener);
            fieldsByCode.put(docNoteField.getCode(), docNoteField);
        }

        name = nameElement.getValue();
        description = descriptionElement.getValue();
        code = Note.decodeFileName(codeElement.getValue());
        if (isDeletedElement != null) {
            visible = false;
        } else {
            if (isVisibleElement != null) {
                visible = Boolean.parseBoolean(isVisibleElement.getText());
            }
        }
        if (isDefaultVisibleElement != null) {
            defaultVisibleInTable = Boolean.parseBoolean(isDefaultVisibleElement.getText());
        }
        String modifiedDateString = element.getChildText(MODIFIED_DATE_TAG);
        if (modifiedDateString != null) {
            modifiedDate = Long.parseLong(modifiedDateString);
        }
    }


    /**
     * Both visibility flags default to true.
     */
    private boolean visible = true;
    private boolean defaultVisibleInTable = true;
    /**
     * Milliseconds from System.currentTimeMillis, or 0 until first set.
     */
    private long modifiedDate = 0;
    /**
     * LinkedHashMap keeps insertion order, which getFields and toXML follow; replacing an existing
     * code keeps its original position.
     */
    private Map<String, DocumentNoteField> fieldsByCode = new LinkedHashMap<String, DocumentNoteField>();
    /**
     * A single listener is shared by every held field, so a change to any field stamps this type.
     */
    private final SimpleListener changeListener = new SimpleListener() {


        public void objectChanged() {
            modifiedDate = System.currentTimeMillis();
        }
    };
    private static final String NOTE_TYPE_TAG = "NoteType";
    private static final String NAME_TAG = "name";
    private static final String DESCRIPTION_TAG = "description";
    private static final String CODE_TAG = "code";
    private static final String IS_VISIBLE_TAG = "isVisible";
    private static final String IS_DEFAULT_VISIBLE_IN_TABLE_TAG = "isDefaultVisibleInTable";
    /**
     * Only read by fromXML; toXML never writes it.
     */
    private static final String IS_DELETED_TAG = "isDeleted";
    private static final String FIELDS_TAG = "fields";
    private static final String MODIFIED_DATE_TAG = "modifiedDate";


}
