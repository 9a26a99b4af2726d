/*
 * A half-open range of integers that is saved to XML with toXML, read back with fromXML and
 * iterated as each integer it holds. The XML constructor hands its work to fromXML, so both fields
 * come only from the children "min" and "maxExclusive".
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import org.jdom.Element;

/**
 * A range of integers from min (inclusive) to maxExclusive. Stored in XML as the children "min" and "maxExclusive".
 */
public class Interval implements Iterable<Integer>, XMLSerializable {
    private int min;
    private int maxExclusive;

    public Interval(int min, int maxExclusive) {
        this.min = min;
        this.maxExclusive = maxExclusive;
    }

    /**
     * Throws XMLSerializationException when either child is missing or is not an integer.
     */
    public Interval(Element element) throws XMLSerializationException {
        fromXML(element);
    }

    public Element toXML() {
        // ROOT_ELEMENT_NAME is not declared here, so it comes from the XMLSerializable interface.
        Element root = new Element(ROOT_ELEMENT_NAME);
        root.addContent(new Element("min").setText(Integer.toString(min)));
        root.addContent(new Element("maxExclusive").setText(Integer.toString(maxExclusive)));
        return root;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // getChildTextTrim gives null for an absent child and trims whitespace, so " 5 " parses as
        // 5.
        String minText = element.getChildTextTrim("min");
        String maxText = element.getChildTextTrim("maxExclusive");
        if (minText == null || maxText == null) {
            throw new XMLSerializationException("An interval needs min and maxExclusive");
        }
        try {
            min = Integer.parseInt(minText);
            // If this parse fails, min has already taken its new value.
            maxExclusive = Integer.parseInt(maxText);
        } catch (NumberFormatException e) {
            throw new XMLSerializationException("Invalid interval: " + e.getMessage(), e);
        }
    }

    public int getMin() {
        return min;
    }

    public int getMaxExclusive() {
        return maxExclusive;
    }

    public int getMaxInclusive() {
        // For [3, 7) this gives 6.
        return maxExclusive - 1;
    }

    public int getLength() {
        // For [3, 7) this gives 4, and equal bounds give 0.
        return maxExclusive - min;
    }

    public boolean equals(Object o) {
        return o instanceof Interval && ((Interval) o).min == min && ((Interval) o).maxExclusive == maxExclusive;
    }

    public int hashCode() {
        // Uses the same two fields as equals, so equal intervals hash alike.
        return 31 * min + maxExclusive;
    }

    public String toString() {
        return "[" + min + ", " + maxExclusive + ")";
    }

    /** Each integer from min up to maxExclusive, in order. */
    public java.util.Iterator<Integer> iterator() {
        // IntStream.range yields nothing when min is not below maxExclusive, so such an interval
        // iterates zero times.
        return java.util.stream.IntStream.range(min, maxExclusive).iterator();
    }
}
