/*
 * Wraps a byte count as a Number whose ordering, equality and hash all come from the long value.
 * It round-trips through XML as the value's decimal text and displays through
 * StringUtilities.bytesToString.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import org.jdom.Element;

/**
 * A number of bytes as a document field value: it sorts as a number and shows as a size (e.g. "1.5 KB").
 */
public final class LongDisplayedAsBytes extends Number implements Comparable<LongDisplayedAsBytes>, XMLSerializable {
    /**
     * Not final, because fromXML assigns it after construction.
     */
    private long value;

    public LongDisplayedAsBytes(long value) {
        this.value = value;
    }

    /**
     * Long.parseLong throws NumberFormatException if the trimmed element text is not a whole
     * number.
     */
    public LongDisplayedAsBytes(Element element) {
        fromXML(element);
    }

    public long longValue() {
        return value;
    }

    public int intValue() {
        // The cast truncates, so counts above Integer.MAX_VALUE wrap to wrong or negative ints.
        return (int) value;
    }

    public float floatValue() {
        // A float keeps only 24 bits of mantissa, so large counts come back rounded.
        return value;
    }

    public double doubleValue() {
        return value;
    }

    public int compareTo(LongDisplayedAsBytes other) {
        return Long.compare(value, other.value);
    }

    public Element toXML() {
        return new Element(ROOT_ELEMENT_NAME).setText(Long.toString(value));
    }

    public void fromXML(Element element) {
        value = Long.parseLong(element.getTextTrim());
    }

    public boolean equals(Object o) {
        return o instanceof LongDisplayedAsBytes && ((LongDisplayedAsBytes) o).value == value;
    }

    public int hashCode() {
        return Long.hashCode(value);
    }

    public String toString() {
        return StringUtilities.bytesToString(value);
    }
}
