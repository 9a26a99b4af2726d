package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import org.jdom.Element;

/**
 * Asks the child process to show its About window (macOS application menu).
 */
public class ShowAboutMessage extends Message {

    public ShowAboutMessage() {
    }

    /**
     * Used by XMLSerializer.classFromXML; the message has no content.
     */
    public ShowAboutMessage(Element xml) {
    }

    @Override
    public Element toXML() {
        return new Element("XMLSerialisableRootElement");
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
    }
}
