package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import org.jdom.Element;

/**
 * Asks the child process to show its Preferences (macOS application menu).
 */
public class ShowPreferencesMessage extends Message {

    public ShowPreferencesMessage() {
    }

    /**
     * Used by XMLSerializer.classFromXML; the message has no content.
     */
    public ShowPreferencesMessage(Element xml) {
    }

    @Override
    public Element toXML() {
        return new Element("XMLSerialisableRootElement");
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
    }
}
