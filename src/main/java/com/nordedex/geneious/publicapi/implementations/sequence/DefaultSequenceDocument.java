/*
 * Keeps a sequence's name, description, residues, topology and annotations in fields, and puts
 * sequence length and topology ahead of the inherited displayable fields. An optional track
 * manager is created on demand and kept with the document. toXML writes the fields and any tracks
 * as child elements, fromXML reads them back and rebuilds the tracks, and createCopy clones the
 * document through that XML.
 */
package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * A sequence held in memory: name, description, residues, topology, annotations and any extra
 * fields. Written to XML with the residues as text.
 */
public abstract class DefaultSequenceDocument extends AbstractPluginDocument implements EditableSequenceDocument, Renamable, SequenceTrack.Manager.Provider {
    private String name = "";
    private String description = "";
    private String sequence = "";
    private boolean circular;
    private final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
    private SequenceTrack.Manager trackManager;

    protected DefaultSequenceDocument() {
    }

    protected DefaultSequenceDocument(String name, String description, CharSequence sequence, Date creationDate) {
        // Nulls become empty strings, so the getters return non-null values after construction;
        // setName and setDescription don't apply this rule.
        this.name = name == null ? "" : name;
        this.description = description == null ? "" : description;
        // The residues are kept as a String, so later edits to a mutable CharSequence passed in
        // are not seen.
        this.sequence = sequence == null ? "" : sequence.toString();
        // A null date leaves the creation date to the superclass.
        if (creationDate != null) {
            setCreationDate(creationDate);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public CharSequence getCharSequence() {
        return sequence;
    }

    public String getSequenceString() {
        return sequence;
    }

    public int getSequenceLength() {
        return sequence.length();
    }

    public boolean isCircular() {
        return circular;
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
    }

    public List<SequenceAnnotation> getSequenceAnnotations() {
        // Callers get a read-only view that still reflects later setAnnotations and
        // addSequenceAnnotation calls.
        return Collections.unmodifiableList(annotations);
    }

    public void setAnnotations(List<SequenceAnnotation> annotations) {
        this.annotations.clear();
        // The elements are copied into this document's own list, so later changes to the caller's
        // list don't reach it.
        this.annotations.addAll(annotations);
    }

    /** Replaces the residues and the annotations. */
    public void setSequenceAndAnnotations(CharSequence sequence, List<SequenceAnnotation> annotations) {
        // Throws NullPointerException on a null sequence, unlike the constructor.
        this.sequence = sequence.toString();
        setAnnotations(annotations);
    }

    /**
     * Synchronized so that threads asking with createIfMissing true all get the same manager; with
     * false it returns null until one exists.
     */
    public synchronized SequenceTrack.Manager getTrackManager(boolean createIfMissing) {
        if (trackManager == null && createIfMissing) {
            trackManager = new SequenceTrack.Manager();
        }
        return trackManager;
    }

    public void addSequenceAnnotation(SequenceAnnotation annotation) {
        annotations.add(annotation);
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        // Copies the superclass list so it can be changed, then puts length at index 0 and
        // topology at index 1.
        List<DocumentField> fields = new ArrayList<DocumentField>(super.getDisplayableFields());
        fields.add(0, DocumentField.SEQUENCE_LENGTH);
        fields.add(1, DocumentField.TOPOLOGY_FIELD);
        return fields;
    }

    @Override
    public Object getFieldValue(String code) {
        if (DocumentField.SEQUENCE_LENGTH.getCode().equals(code)) {
            return getSequenceLength();
        } else if (DocumentField.TOPOLOGY_FIELD.getCode().equals(code)) {
            return circular ? "circular" : "linear";
        }
        return super.getFieldValue(code);
    }

    public String toHTML() {
        return "<h2>" + name + "</h2><p>" + description + "</p><pre>" + sequence + "</pre>";
    }

    @Override
    public Element toXML() {
        Element root = super.toXML();
        root.addContent(new Element("name").setText(name));
        root.addContent(new Element("description").setText(description));
        root.addContent(new Element("charSequence").setText(sequence));
        root.addContent(new Element("circular").setText(Boolean.toString(circular)));
        // Only a non-null result is added, so the annotations element can be absent from the XML.
        Element annotationsElement = XMLSerializerImplementation.listToXML(com.nordedex.geneious.publicapi.plugin.Geneious.getMajorVersion(),
                "annotations", "annotation", annotations);
        if (annotationsElement != null) {
            root.addContent(annotationsElement);
        }
        // Tracks are written only once a manager exists; fromXML makes a manager again only when
        // at least one track is read.
        if (trackManager != null) {
            Element tracks = XMLSerializerImplementation.listToXML(com.nordedex.geneious.publicapi.plugin.Geneious.getMajorVersion(),
                    "tracks", "track", trackManager.getTracks());
            if (tracks != null) {
                root.addContent(tracks);
            }
        }
        return root;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        name = text(element, "name");
        description = text(element, "description");
        sequence = text(element, "charSequence");
        // A missing circular element gives null, which parseBoolean reads as false.
        circular = Boolean.parseBoolean(element.getChildText("circular"));
        annotations.clear();
        annotations.addAll(XMLSerializerImplementation.listFromXML(element.getChild("annotations"), SequenceAnnotation.class));
        // The manager is reset first so that tracks held before the read are not kept;
        // getTrackManager(true) in the loop creates a new one for the first track read.
        trackManager = null;
        for (SequenceTrack track : XMLSerializerImplementation.listFromXML(element.getChild("tracks"), SequenceTrack.class)) {
            getTrackManager(true).addTrack(track);
        }
    }

    /**
     * Returns "" for a missing child, keeping the text fields non-null after a read.
     */
    private static String text(Element element, String child) {
        String text = element.getChildText(child);
        return text == null ? "" : text;
    }

    /** A copy of this sequence, made through its XML. */
    public DefaultSequenceDocument createCopy() {
        return XMLSerializerImplementation.cloneAndFlushFileDataToDisk(this);
    }
}
