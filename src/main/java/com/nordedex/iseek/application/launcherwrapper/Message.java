/*
 * Turns any message into a single XML string: XMLSerializer.classToXML wraps the object in an
 * element named message, which is then written with compact formatting.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;

import java.io.IOException;
import java.io.StringWriter;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public abstract class Message implements XMLSerializable {

    public String serializeToString() throws IOException {
        StringWriter writer = new StringWriter();
        // Compact format trims whitespace and adds no indentation or line breaks.
        final XMLOutputter outputter = new XMLOutputter(Format.getCompactFormat());
        // classToXML tags the element with the message class, which the reader's classFromXML needs.
        final Element elem = XMLSerializer.classToXML("message", this);

        outputter.output(elem,writer);
        return writer.toString();
    }

}
