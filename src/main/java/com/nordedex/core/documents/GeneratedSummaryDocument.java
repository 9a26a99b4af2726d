package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import org.jdom.Element;

/**
 * The plugin document of a summary made from a full document (createSummaryDocument): it keeps
 * only the class name of the full document; the fields stay with the annotated document.
 */
public class GeneratedSummaryDocument extends AbstractPluginDocument implements SummaryDocument {
    private String innermostClassName;

    public GeneratedSummaryDocument() {
    }

    public GeneratedSummaryDocument(String innermostClassName) {
        this.innermostClassName = innermostClassName;
    }

    public String getInnermostClassName() {
        return innermostClassName;
    }

    public String getName() {
        Object name = getFieldValue("cache_name");
        return name == null ? "" : name.toString();
    }

    public String getDescription() {
        return "Summary";
    }

    public String toHTML() {
        return null;
    }

    @Override
    public Element toXML() {
        Element root = super.toXML();
        root.setAttribute("innermostClass", innermostClassName == null ? "" : innermostClassName);
        return root;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        innermostClassName = element.getAttributeValue("innermostClass");
    }
}
