/*
 * Holds one history entry and converts it to and from a JDOM element. Callers fill it through
 * addField, setOptionsValues and setReferencedAnnotatedDocuments. toXML writes an "entry" element
 * holding the date in milliseconds, a description, one child per field and an optional copy of the
 * options element, and fromXML reverses this. The date is set when the entry is constructed, and
 * only fromXML replaces it.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

/** One history entry: when, a description and any number of named values. */
public class DocumentHistoryEntryImplementation {
    private Date date;
    private String description;
    private final List<DocumentHistoryEntryFieldImplementation> fields = new ArrayList<DocumentHistoryEntryFieldImplementation>();
    /**
     * Options element owned by this entry; null until setOptionsValues runs or fromXML finds an
     * options child.
     */
    private Element optionsValues;

    public DocumentHistoryEntryImplementation() {
        this("");
    }

    public DocumentHistoryEntryImplementation(String description) {
        this.description = description == null ? "" : description;
        this.date = new Date();
    }

    public String getDescription() {
        return description;
    }

    public void addField(DocumentHistoryEntryFieldImplementation field) {
        fields.add(field);
    }

    public void addField(String code, String name, String value) {
        fields.add(new DocumentHistoryEntryFieldImplementation(code, name, value));
    }

    public List<DocumentHistoryEntryFieldImplementation> getFields() {
        return Collections.unmodifiableList(fields);
    }

    /** Records the option values an operation ran with. */
    public void setOptionsValues(Options options) {
        // A later call replaces the values recorded by an earlier one.
        optionsValues = options.valuesToXML("options");
    }

    /** Records the documents (by name and URN) that went into the operation. */
    public void setReferencedAnnotatedDocuments(String label, List<AnnotatedPluginDocument> documents) {
        // Adds one field per document, each with code referencedDocument and the label as its
        // name; an empty list adds nothing.
        for (AnnotatedPluginDocument document : documents) {
            addField("referencedDocument", label, document.getName() + " " + document.getURN());
        }
    }

    Element toXML() {
        Element element = new Element("entry");
        element.setAttribute("date", Long.toString(date.getTime()));
        element.addContent(new Element("description").setText(description));
        for (DocumentHistoryEntryFieldImplementation field : fields) {
            element.addContent(field.toXML());
        }
        if (optionsValues != null) {
            // Adds a copy because a JDOM element can have only one parent; adding the held element
            // itself would attach it to the first output, and a second toXML call would fail.
            element.addContent((Element) optionsValues.clone());
        }
        return element;
    }

    static DocumentHistoryEntryImplementation fromXML(Element element) throws XMLSerializationException {
        // A missing description child gives null here, which the constructor turns into the empty
        // string.
        DocumentHistoryEntryImplementation entry = new DocumentHistoryEntryImplementation(element.getChildText("description"));
        try {
            // A missing or non-numeric date attribute makes parseLong throw, and that is reported
            // as an XMLSerializationException.
            entry.date = new Date(Long.parseLong(element.getAttributeValue("date")));
        } catch (NumberFormatException e) {
            throw new XMLSerializationException("bad history date", e);
        }
        for (Object o : element.getChildren("field")) {
            entry.fields.add(DocumentHistoryEntryFieldImplementation.fromXML((Element) o));
        }
        Element options = element.getChild("options");
        if (options != null) {
            entry.optionsValues = (Element) options.clone();
        }
        return entry;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DocumentHistoryEntryImplementation)) return false;
        DocumentHistoryEntryImplementation other = (DocumentHistoryEntryImplementation) o;
        // Options values are not compared, so entries that differ only in their recorded options
        // are equal.
        return date.equals(other.date) && description.equals(other.description) && fields.equals(other.fields);
    }

    @Override
    public int hashCode() {
        // Hashes only the date, which stays consistent with equals because equal entries share a
        // date.
        return date.hashCode();
    }

    @Override
    public String toString() {
        return date + " " + description + " " + fields;
    }
}
