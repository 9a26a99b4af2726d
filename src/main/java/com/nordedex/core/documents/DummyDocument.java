/*
 * Stands in for a document that could not be loaded: it keeps the document's XML element and
 * reports a fixed name and description. Its URN comes from the element's
 * originalDocumentRepositoryID attribute when that parses, otherwise from a newly generated local
 * URN.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class DummyDocument implements PluginDocument {

    /**
     * Set by the one-argument constructor or by fromXML; getURN reads an attribute from it, so it
     * must be non-null before getURN is called.
     */
    private Element element;

    public DummyDocument(){
    }

    public DummyDocument(Element element){
        this.element = element;
    }

    public List<DocumentField> getDisplayableFields() {
        return new ArrayList<DocumentField>();
    }

    public Object getFieldValue(String fieldCode) {
        return null;
    }

    public String getName() {
        // Returns the four-letter string "null", not a null reference.
        return "null";
    }

    public URN getURN() {
        String urnString = element.getAttributeValue("originalDocumentRepositoryID");
        // Generated before the attribute is checked, so a missing attribute or a
        // MalformedURNException leaves this generated URN as the result.
        URN urn = URN.generateUniqueLocalURN();
        if(urnString != null) {
            try {
                urn = new URN(urnString);
            } catch (MalformedURNException e) {
                //do nothing
            }
        }
        return urn;
    }

    public Date getCreationDate() {
        return new Date();
    }

    public String getDescription() {
        return "This document could not be loaded.";
    }

    public String toHTML() {
        return null;
    }

    public Element toXML() {
        return element;
    }

    public void fromXML(Element e) throws XMLSerializationException {
        this.element = e;
    }
}
