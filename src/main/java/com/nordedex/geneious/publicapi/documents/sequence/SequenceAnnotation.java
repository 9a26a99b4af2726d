/*
 * Holds an annotation's name, type, ordered intervals and ordered qualifiers, and writes them to
 * and reads them from a JDOM element. Intervals and qualifiers change only through the
 * constructor, addQualifier and fromXML, and the getters hand out read-only views of the live
 * lists. fromXML replaces the whole state, so calling it on an annotation already in use also
 * changes its hash code.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/** A named feature of a sequence: a type, the stretches it covers and its qualifiers. */
public class SequenceAnnotation implements XMLSerializable {
    private String name;
    private String type;
    private final List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
    private final List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();

    public SequenceAnnotation() {
    }

    public SequenceAnnotation(String name, String type, SequenceAnnotationInterval... intervals) {
        this.name = name;
        this.type = type;
        // Copies the varargs into the owned list; a call with no intervals gives an annotation
        // that covers nothing.
        this.intervals.addAll(Arrays.asList(intervals));
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public List<SequenceAnnotationInterval> getIntervals() {
        // A read-only view, not a snapshot, so it reflects later fromXML calls.
        return Collections.unmodifiableList(intervals);
    }

    public List<SequenceAnnotationQualifier> getQualifiers() {
        return Collections.unmodifiableList(qualifiers);
    }

    public void addQualifier(String qualifierName, String value) {
        // Appends; one qualifier name can be added more than once and every pair is kept.
        qualifiers.add(new SequenceAnnotationQualifier(qualifierName, value));
    }

    public Element toXML() {
        Element root = new Element(XMLSerializable.ROOT_ELEMENT_NAME);
        // A null name or type is written as empty text and comes back from fromXML as the empty
        // string.
        root.addContent(new Element("name").setText(name == null ? "" : name));
        root.addContent(new Element("type").setText(type == null ? "" : type));
        for (SequenceAnnotationInterval interval : intervals) {
            Element e = new Element("interval");
            e.setAttribute("min", Integer.toString(interval.getMinimumIndex()));
            e.setAttribute("max", Integer.toString(interval.getMaximumIndex()));
            // The enum constant's name, such as rightToLeft, which fromXML turns back into the
            // constant with valueOf.
            e.setAttribute("direction", interval.getDirection().name());
            root.addContent(e);
        }
        for (SequenceAnnotationQualifier qualifier : qualifiers) {
            Element e = new Element("qualifier");
            e.setAttribute("name", qualifier.getName());
            e.setText(qualifier.getValue());
            root.addContent(e);
        }
        return root;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        name = element.getChildText("name");
        type = element.getChildText("type");
        // Cleared first so that reading into a used annotation does not merge with its old
        // content.
        intervals.clear();
        qualifiers.clear();
        try {
            for (Object o : element.getChildren("interval")) {
                Element e = (Element) o;
                intervals.add(new SequenceAnnotationInterval(Integer.parseInt(e.getAttributeValue("min")),
                        Integer.parseInt(e.getAttributeValue("max")), SequenceAnnotationInterval.Direction.valueOf(e.getAttributeValue("direction"))));
            }
        } catch (RuntimeException e) {
            // Covers a missing or non-numeric min or max, an unknown direction name, and min
            // greater than max, which the interval constructor rejects; qualifiers read below are
            // not wrapped this way.
            throw new XMLSerializationException("bad annotation interval: " + e.getMessage(), e);
        }
        for (Object o : element.getChildren("qualifier")) {
            Element e = (Element) o;
            qualifiers.add(new SequenceAnnotationQualifier(e.getAttributeValue("name"), e.getText()));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SequenceAnnotation)) return false;
        SequenceAnnotation other = (SequenceAnnotation) o;
        // String.valueOf lets null names and types be compared without throwing. List comparison
        // is ordered, so the same intervals in a different order are not equal.
        return String.valueOf(name).equals(String.valueOf(other.name)) && String.valueOf(type).equals(String.valueOf(other.type))
                && intervals.equals(other.intervals) && qualifiers.equals(other.qualifiers);
    }

    @Override
    public int hashCode() {
        // Uses only the name, which every pair of equal annotations shares, so it stays consistent
        // with equals.
        return String.valueOf(name).hashCode();
    }
}
