package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.Geneious;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * An object that writes itself to XML and reads itself back, through an empty constructor and
 * fromXML, or a constructor taking the Element.
 */
public interface XMLSerializable {
    /** An element of this name is renamed by XMLSerializer and tagged with a type attribute. */
    String ROOT_ELEMENT_NAME = "XMLSerialisableRootElement";

    Element toXML();

    void fromXML(Element element) throws XMLSerializationException;

    enum VersionSupportType {
        OldestVersionSerializableTo, FormatLastExtended, FormatLastChanged
    }

    /** An object that can also write the format of an older major version. */
    interface OldVersionCompatible extends XMLSerializable {
        Geneious.MajorVersion getVersionSupport(VersionSupportType versionSupportType);

        Element toXML(Geneious.MajorVersion version, ProgressListener progressListener);
    }
}
