/*
 * Keeps a document's displayable field definitions in a list and its values in a map keyed by
 * field code, and writes both to XML. Every access to the two collections locks the values map, so
 * the list and the map change together. Setting a value through a DocumentField registers that
 * field once, matched by code, and then stores the value by code. toXML writes values under
 * "fields", definitions under "displayableFields" and the creation time under "created". fromXML
 * reads those same children back, replacing whatever the document held.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.DisplayableFieldXml;
import com.nordedex.core.documents.Field;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * A plugin document that keeps its displayable fields and their values in a map, and writes them
 * to XML.
 */
public abstract class AbstractPluginDocument implements PluginDocument {
    /**
     * Matched by code when setFieldValue adds to it, but fromXML adds every definition it reads
     * without that check.
     */
    private final List<DocumentField> fields = new ArrayList<DocumentField>();
    /**
     * Insertion order keeps the XML output order stable. This map is also the lock for the field
     * list.
     */
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();
    /**
     * Defaults to construction time; fromXML replaces it only when a "created" child is present.
     */
    private Date creationDate = new Date();

    public List<DocumentField> getDisplayableFields() {
        synchronized (values) {
            // Hands back a copy so callers can iterate without holding the lock.
            return new ArrayList<DocumentField>(fields);
        }
    }

    public Object getFieldValue(String fieldCodeName) {
        synchronized (values) {
            return values.get(fieldCodeName);
        }
    }

    /** Sets a value by code; a null value removes it. */
    public void setFieldValue(String fieldCode, Object value) {
        synchronized (values) {
            // A null value removes only the value; the field definition stays in the list.
            if (value == null) {
                values.remove(fieldCode);
            } else {
                values.put(fieldCode, value);
            }
        }
    }

    /** Sets the value and adds the field to the displayable fields if it is new. */
    public void setFieldValue(DocumentField field, Object value) {
        synchronized (values) {
            boolean found = false;
            // Matching is by code, not by equals: if field A with code "len" is listed, setting
            // field B with code "len" keeps A in the list but stores B's value.
            for (DocumentField f : fields) {
                if (f.getCode().equals(field.getCode())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                fields.add(field);
            }
            // Re-enters the lock already held here, which Java monitors allow.
            setFieldValue(field.getCode(), value);
        }
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    protected void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Element toXML() {
        Element root = new Element(XMLSerializable.ROOT_ELEMENT_NAME);
        synchronized (values) {
            root.addContent(DisplayableFieldXml.toElement(Geneious.getMajorVersion(), "fields", (List) null, values, false));
            List<Field> fieldDefinitions = new ArrayList<Field>();
            for (DocumentField field : fields) {
                fieldDefinitions.add(new Field(field));
            }
            root.addContent(DisplayableFieldXml.toDisplayableFieldsElement(Geneious.getMajorVersion(), "displayableFields", fieldDefinitions));
        }
        // The date is written as epoch milliseconds, outside the lock.
        root.addContent(new Element("created").setText(Long.toString(creationDate.getTime())));
        return root;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        synchronized (values) {
            // Clearing first means a missing "fields" or "displayableFields" child leaves that
            // collection empty.
            fields.clear();
            values.clear();
            Element fieldsElement = element.getChild("fields");
            if (fieldsElement != null) {
                DisplayableFieldXml.fillFieldsFromElement(fieldsElement, null, values);
            }
            Element definitions = element.getChild("displayableFields");
            if (definitions != null) {
                for (Field field : DisplayableFieldXml.readDisplayableFields(definitions)) {
                    fields.add(field.asDocumentField());
                }
            }
        }
        String created = element.getChildText("created");
        if (created != null) {
            try {
                // On a bad number, fields and values have already been replaced before the
                // exception is thrown.
                creationDate = new Date(Long.parseLong(created.trim()));
            } catch (NumberFormatException e) {
                throw new XMLSerializationException("bad creation date " + created, e);
            }
        }
    }
}
