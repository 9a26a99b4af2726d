/*
 * Static front end for XML conversion that forwards most calls to one shared ClassSerializer kept
 * in a volatile field. The first call to get() runs
 * XMLSerializerImplementation.setImplementation() if nothing has been set yet, and
 * setClassSerializer can replace the serializer at any time. Overloads without a version pass
 * Geneious.getMajorVersion(), and those without a listener pass ProgressListener.EMPTY. clone
 * makes its copy by writing the object out and reading it back through the same serializer. The
 * string-list helpers build and read plain JDOM elements themselves and never touch the
 * serializer.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Static entry point for XML serialisation. The work is done by the installed
 * {@link ClassSerializer} (see XMLSerializerImplementation.setImplementation(), which is
 * installed on first use when nothing else has been).
 */
public class XMLSerializer {
    /**
     * volatile, so a serializer set on one thread is seen by calls on other threads.
     */
    private static volatile ClassSerializer classSerializer;

    /** The conversions XMLSerializer delegates. */
    public interface ClassSerializer {
        Element classToXML(Geneious.MajorVersion version, String elementName, XMLSerializable element, ProgressListener progress);

        <T extends XMLSerializable> T classFromXML(Element elem, Class<? extends T> expectedClass, ProgressListener progress) throws XMLSerializationException;

        Element fieldValueToElement(Geneious.MajorVersion version, String name, Object fieldValue);

        Element fieldValuesToElement(Geneious.MajorVersion version, String name, Map<String, Object> fieldValues, boolean compactOutput);

        Object getFieldValue(Element element);

        void fieldsFromElement(Element element, Map<String, Object> valsToBeFilledOut);

        Class forName(String name) throws ClassNotFoundException;

        Element pluginDocumentToXml(Geneious.MajorVersion version, PluginDocument document, ProgressListener progressListener) throws XMLSerializationException;

        Geneious.MajorVersion getFieldValueToElementOldVersionSupport(XMLSerializable.VersionSupportType type, Object... params);

        void translateUrns(Element element, Map<URN, URN> urnMap);
    }

    public static void setClassSerializer(ClassSerializer serializer) {
        classSerializer = serializer;
    }

    private static ClassSerializer get() {
        if (classSerializer == null) {
            // The field is read again after this call, so get() returns whatever serializer
            // setImplementation left installed.
            XMLSerializerImplementation.setImplementation();
        }
        return classSerializer;
    }

    /** @return the element, named elementName, that classFromXML reads back */
    public static Element classToXML(String elementName, XMLSerializable element) {
        return get().classToXML(Geneious.getMajorVersion(), elementName, element, ProgressListener.EMPTY);
    }

    public static Element classToXML(String elementName, XMLSerializable element, ProgressListener progress) {
        return get().classToXML(Geneious.getMajorVersion(), elementName, element, progress);
    }

    /** Reads an object whose class is named in the element. */
    public static XMLSerializable classFromXML(Element element) throws XMLSerializationException {
        return classFromXML(element, XMLSerializable.class);
    }

    /** @throws XMLSerializationException if the element holds an object that is not an expectedClass */
    public static <T extends XMLSerializable> T classFromXML(Element element, Class<? extends T> expectedClass) throws XMLSerializationException {
        return classFromXML(element, expectedClass, ProgressListener.EMPTY);
    }

    public static <T extends XMLSerializable> T classFromXML(Element element, Class<? extends T> expectedClass, ProgressListener progress) throws XMLSerializationException {
        return get().classFromXML(element, expectedClass, progress);
    }

    /** A copy made by writing the object to XML and reading it back. */
    @SuppressWarnings({"unchecked"})
    public static <T extends XMLSerializable> T clone(T object) throws XMLSerializationException {
        Element element = classToXML("clone", object);
        // The object's own runtime class is the expected class, so the read-back value must be of
        // that class or a subclass, which keeps the unchecked cast to T sound.
        return (T) classFromXML(element, object.getClass());
    }

    public static Element fieldValueToElement(String name, Object fieldValue) {
        return get().fieldValueToElement(Geneious.getMajorVersion(), name, fieldValue);
    }

    public static Object getFieldValue(Element element) {
        return get().getFieldValue(element);
    }

    public static Element stringListToXml(String elementName, List<String> strings) {
        // Each string becomes one <string> child in list order; stringListFromXml reads them back
        // in that order.
        Element root = new Element(elementName);
        for (String s : strings) {
            root.addContent(new Element("string").setText(s));
        }
        return root;
    }

    public static List<String> stringListFromXml(Element element) {
        List<String> strings = new ArrayList<String>();
        // A null element gives an empty list, so an absent child element reads as no strings.
        if (element == null) {
            return strings;
        }
        // Only children named "string" are read, and getText is untrimmed, so surrounding
        // whitespace survives the round trip.
        for (Object o : element.getChildren("string")) {
            strings.add(((Element) o).getText());
        }
        return strings;
    }
}
