/*
 * Keeps a list of document URNs and saves it with the document as XML. toXML adds a "references"
 * element, with one child per URN, to the element the superclass builds. fromXML first restores
 * the superclass state and then rebuilds the list from those children. The name gives only how
 * many URNs are held.
 */
package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * A hidden document that refers to other documents (those an operation is running on), so that
 * they count as referenced (strongly) while it exists.
 */
public class ReferenceDocument extends AbstractPluginDocument {
    private final List<URN> references = new ArrayList<URN>();

    public ReferenceDocument() {
    }

    /**
     * Copies the entries into this document's own list, so later changes to the caller's list
     * leave it alone; a null list fails in addAll.
     */
    public ReferenceDocument(List<URN> references) {
        this.references.addAll(references);
    }

    public String getName() {
        // For example, three URNs give "References to 3 documents".
        return "References to " + references.size() + " documents";
    }

    public String getDescription() {
        return "";
    }

    public String toHTML() {
        return null;
    }

    @Override
    public Element toXML() {
        Element root = super.toXML();
        Element list = new Element("references");
        for (URN urn : references) {
            list.addContent(urn.toXML("reference"));
        }
        root.addContent(list);
        return root;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        // Clearing first keeps a second read from stacking entries on old ones; without a
        // "references" child the list stays empty.
        references.clear();
        Element list = element.getChild("references");
        if (list != null) {
            for (Object o : list.getChildren()) {
                try {
                    references.add(URN.fromXML((Element) o));
                } catch (MalformedURNException e) {
                    // One malformed URN stops the whole read, but the URNs read before it stay in
                    // the list.
                    throw new XMLSerializationException(e.getMessage(), e);
                }
            }
        }
    }
}
