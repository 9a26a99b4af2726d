/*
 * Wraps residue text as an immutable CharSequence. Its XML form is a root element holding the
 * text, and reading back goes through the static factory because the instance method always
 * throws.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;

import org.jdom.Element;

/** Residues that write themselves to XML as text. */
public final class SequenceCharSequence implements CharSequence, XMLSerializable {
    private final String residues;

    public SequenceCharSequence(CharSequence residues) {
        // Keeps the toString() result, so a StringBuilder passed in can change later without
        // affecting this object.
        this.residues = residues.toString();
    }

    public static SequenceCharSequence fromXml(Element element) {
        return new SequenceCharSequence(element.getText());
    }

    public Element toXML() {
        return new Element(XMLSerializable.ROOT_ELEMENT_NAME).setText(residues);
    }

    /** Immutable: read with {@link #fromXml(Element)}. */
    public void fromXML(Element element) {
        throw new UnsupportedOperationException("SequenceCharSequence is read with fromXml");
    }

    public int length() {
        return residues.length();
    }

    public char charAt(int index) {
        return residues.charAt(index);
    }

    public CharSequence subSequence(int start, int end) {
        // Returns a piece of the underlying String, not a SequenceCharSequence.
        return residues.subSequence(start, end);
    }

    @Override
    public String toString() {
        return residues;
    }

    @Override
    public boolean equals(Object o) {
        // Only another SequenceCharSequence can be equal; a String with the same text is not.
        return o instanceof SequenceCharSequence && residues.equals(((SequenceCharSequence) o).residues);
    }

    @Override
    public int hashCode() {
        return residues.hashCode();
    }
}
