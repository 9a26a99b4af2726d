package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Writes a plugin document that can't write an older format itself: the document's current XML is
 * kept as it is under this wrapper's class, so an older program keeps it unchanged (as it does a
 * document from a future version) instead of misreading it.
 */
public class OldVersionWrapper implements PluginDocument, XMLSerializable.OldVersionCompatible {
    private Element element;
    private String name;

    public OldVersionWrapper() {
    }

    private OldVersionWrapper(PluginDocument document) {
        this.element = document.toXML();
        this.name = document.getName();
    }

    public static XMLSerializable.OldVersionCompatible wrapForOldVersion(PluginDocument document) {
        return new OldVersionWrapper(document);
    }

    /**
     * The oldest version a document of this class can be written for: wrapped documents can be
     * written for any version, so the recorded version stands.
     */
    public static Geneious.MajorVersion adjustForDocumentClass(Geneious.MajorVersion oldestVersion, Class documentClass) {
        return oldestVersion;
    }

    public Geneious.MajorVersion getVersionSupport(VersionSupportType versionSupportType) {
        return Geneious.getMajorVersion();
    }

    public Element toXML(Geneious.MajorVersion version, ProgressListener progressListener) {
        return toXML();
    }

    public Element toXML() {
        return element == null ? null : (Element) element.clone();
    }

    public void fromXML(Element element) throws XMLSerializationException {
        this.element = element;
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public Object getFieldValue(String fieldCodeName) {
        return null;
    }

    public String getName() {
        return name;
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return new Date();
    }

    public String getDescription() {
        return "A document written for an older version";
    }

    public String toHTML() {
        return null;
    }
}
