/*
 * Holds a sequence's name, description, residues, alphabet and creation date in final fields that
 * only the constructor sets. A null name or description becomes "", a null date becomes the time
 * of construction, and the residues are turned into a String. toXML writes those five values as
 * children of a ROOT_ELEMENT_NAME element. The instance fromXML always throws, so reading back
 * goes through the static immutableSequenceFromXML, which wraps any parse error in
 * XMLSerializationException. It reports no URN, no annotations and linear topology, and its only
 * displayable field is the sequence length.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * A sequence that can't be changed; SequenceUtilities makes an editable copy. Written to XML
 * with its alphabet and read back with {@link #immutableSequenceFromXML(Element)}.
 */
public class ImmutableSequence implements SequenceDocument {
    private final String name;
    private final String description;
    private final String residues;
    private final SequenceDocument.Alphabet alphabet;
    private final Date creationDate;

    public ImmutableSequence(String name, String description, CharSequence residues, SequenceDocument.Alphabet alphabet, Date creationDate) {
        this.name = name == null ? "" : name;
        this.description = description == null ? "" : description;
        // Converted to a String, so later changes to a mutable CharSequence such as a
        // StringBuilder are not seen.
        this.residues = residues.toString();
        this.alphabet = alphabet;
        this.creationDate = creationDate == null ? new Date() : creationDate;
    }

    public static ImmutableSequence immutableSequenceFromXML(Element element) throws XMLSerializationException {
        try {
            // A missing name or description becomes "" in the constructor, and missing residues
            // become "". A missing or unknown alphabet, or a missing or non-numeric date, throws a
            // RuntimeException from valueOf or parseLong, which is wrapped below.
            return new ImmutableSequence(element.getChildText("name"), element.getChildText("description"),
                    element.getChildText("charSequence") == null ? "" : element.getChildText("charSequence"),
                    SequenceDocument.Alphabet.valueOf(element.getChildText("alphabet")),
                    new Date(Long.parseLong(element.getChildText("creationDate"))));
        } catch (RuntimeException e) {
            throw new XMLSerializationException("bad immutable sequence: " + e.getMessage(), e);
        }
    }

    public SequenceDocument.Alphabet getAlphabet() {
        return alphabet;
    }

    public Element toXML() {
        // Root named ROOT_ELEMENT_NAME, which XMLSerializable documents as renamed by
        // XMLSerializer and tagged with a type attribute.
        Element root = new Element(XMLSerializable.ROOT_ELEMENT_NAME);
        root.addContent(new Element("name").setText(name));
        root.addContent(new Element("description").setText(description));
        root.addContent(new Element("charSequence").setText(residues));
        root.addContent(new Element("alphabet").setText(alphabet.name()));
        // Written as milliseconds, so Long.parseLong in immutableSequenceFromXML restores the
        // exact instant.
        root.addContent(new Element("creationDate").setText(Long.toString(creationDate.getTime())));
        return root;
    }

    /** Immutable: read with {@link #immutableSequenceFromXML(Element)}. */
    public void fromXML(Element element) {
        // The fields are final, so an instance can't be filled from XML after construction.
        throw new UnsupportedOperationException("ImmutableSequence is read with immutableSequenceFromXML");
    }

    public CharSequence getCharSequence() {
        return residues;
    }

    public String getSequenceString() {
        return residues;
    }

    public int getSequenceLength() {
        return residues.length();
    }

    public List<SequenceAnnotation> getSequenceAnnotations() {
        return Collections.emptyList();
    }

    public boolean isCircular() {
        return false;
    }

    public List<DocumentField> getDisplayableFields() {
        return Arrays.asList(DocumentField.SEQUENCE_LENGTH);
    }

    public Object getFieldValue(String fieldCodeName) {
        // Gives an Integer length for the SEQUENCE_LENGTH code and null for any other code.
        return DocumentField.SEQUENCE_LENGTH.getCode().equals(fieldCodeName) ? residues.length() : null;
    }

    public String getName() {
        return name;
    }

    public URN getURN() {
        // Always null; these sequences carry no identifier of their own.
        return null;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getDescription() {
        return description;
    }

    public String toHTML() {
        return "<pre>" + residues + "</pre>";
    }
}
