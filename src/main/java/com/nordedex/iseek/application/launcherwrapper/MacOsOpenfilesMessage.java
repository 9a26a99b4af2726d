/*
 * Carries a list of file path names as a message. toXML writes them under a PathNames child of a
 * fixed root element, and the private Element constructor reads them back, while fromXML always
 * throws.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Carries the path names of files opened from macOS.
 */
public class MacOsOpenfilesMessage extends Message {

    public static final String PATH_NAMES_TAG = "PathNames";
    private List<String> pathNames;

    public MacOsOpenfilesMessage(List<String> pathNames) {
        // Copies the given list, so the caller's later changes do not reach the message.
        this.pathNames = new ArrayList<String>(pathNames);
    }

    private MacOsOpenfilesMessage(Element xml) {
        pathNames = XMLSerializer.stringListFromXml(xml.getChild(PATH_NAMES_TAG));
    }

    public List<String> getPathNames() {
        // Returns the internal list itself, not a copy.
        return pathNames;
    }

    @Override
    public Element toXML() {
        Element root = new Element("XMLSerialisableRootElement");
        root.addContent(XMLSerializer.stringListToXml(PATH_NAMES_TAG, pathNames));
        return root;
    }

    @Override
    public void fromXML(Element elem) throws XMLSerializationException {
        throw new UnsupportedOperationException("use constructor");
    }
}
