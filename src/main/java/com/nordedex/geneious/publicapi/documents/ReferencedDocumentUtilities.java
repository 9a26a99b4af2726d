package com.nordedex.geneious.publicapi.documents;


import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;
import org.jdom.filter.Filter;

/**
 * Finds the documents a plugin document's XML refers to: every element holding a URN (written
 * with class or type "urn"). An element inside one marked weakReference="true" is a weak
 * reference (the document may go missing), any other a strong one.
 */
public class ReferencedDocumentUtilities {
    private ReferencedDocumentUtilities() {
    }

    /**
     * @param ownUrn the document's own URN, which is not a reference, or null
     * @param weak true for the weak references, false for the strong ones
     * @return the URN strings in document order, each once
     */
    public static List<String> getReferencedDocuments(String ownUrn, Element pluginDocumentXml, boolean weak) {
        Set<String> found = new LinkedHashSet<String>();
        if (pluginDocumentXml == null) {
            return new ArrayList<String>();
        }
        Iterator it = pluginDocumentXml.getDescendants(new Filter() {
            public boolean matches(Object o) {
                if (!(o instanceof Element)) return false;
                Element e = (Element) o;
                String c = e.getAttributeValue("class") != null ? e.getAttributeValue("class") : e.getAttributeValue("type");
                return "urn".equals(c) || URN.class.getName().equals(c);
            }
        });
        while (it.hasNext()) {
            Element e = (Element) it.next();
            String text = e.getTextTrim();
            if (text.isEmpty() || text.equals(ownUrn) || isWeak(e) != weak) {
                continue;
            }
            if (text.endsWith(".summary")) {
                continue;
            }
            found.add(text);
        }
        return new ArrayList<String>(found);
    }

    private static boolean isWeak(Element element) {
        for (Element e = element; e != null; e = e.getParentElement()) {
            if ("true".equals(e.getAttributeValue("weakReference"))) {
                return true;
            }
        }
        return false;
    }
}
