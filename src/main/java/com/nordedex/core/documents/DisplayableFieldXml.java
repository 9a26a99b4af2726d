package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.Verifier;

/**
 * The XML form of field values, field definitions and whole documents.
 * <p>
 * A value is one element: a String is its text; a number, boolean, date (milliseconds), URN or URL
 * has a type attribute with the compact class name ("int", "date", ...); a list has type "list"
 * and one child per item; an XMLSerializable is written by XMLSerializerImplementation.classToXML;
 * any other (Comparable) value is its toString() with the full class name as type, read back through a
 * String constructor or valueOf(String). A map of values is one element with one child per
 * value, named by the key (or "field" with a code attribute when the key is not an XML name).
 */
public class DisplayableFieldXml {
    private static final String NULL_TYPE = "null";
    private static final String LIST_TYPE = "list";

    private DisplayableFieldXml() {
    }

    // ---- documents ----

    /**
     * Reads a document written by AnnotatedPluginDocument's XML form. A document whose class
     * can't be loaded comes back holding a DummyDocument, one needing a newer version a
     * DocumentFromFutureVersion; both keep their XML unchanged.
     * @param elementProvider supplies the plugin document's XML; null reads it from the
     * "originalElement" child
     * @param urn a URN to give the document, or null to keep the one in the XML
     */
    public static AnnotatedPluginDocument parseDocument(final Element xml, ElementProvider elementProvider, URN urn) throws XMLSerializationException {
        if (elementProvider == null) {
            Element original = xml.getChild(AnnotatedDocumentImplementation.ORIGINAL_ELEMENT_KEY);
            if (original == null || original.getChildren().size() != 1) {
                throw new XMLSerializationException(AnnotatedDocumentImplementation.ORIGINAL_ELEMENT_MISSING);
            }
            final Element pluginXml = (Element) original.getChildren().get(0);
            elementProvider = new ElementProvider() {
                public Element getElement(ProgressListener progress) {
                    return (Element) pluginXml.clone();
                }
            };
        }
        String className = normalizeClassName(xml.getAttributeValue("class"));
        if (className == null) {
            throw new XMLSerializationException("Document appears to be invalid. No class attribute found");
        }
        try {
            findDocumentClass(className);
        } catch (ClassNotFoundException e) {
            // loadFromXml turns an unknown class into a DummyDocument
            className = DummyDocument.class.getName();
        }
        try {
            AnnotatedDocumentImplementation document = AnnotatedDocumentImplementation.createFromElement(xml, className, elementProvider, null);
            if (urn != null) {
                document.setUrn(urn);
            }
            return document;
        } catch (ClassNotFoundException e) {
            throw new XMLSerializationException("class not found " + className, e);
        }
    }

    /** The XML of a document (for display). */
    public static Element toXmlElement(AnnotatedDocumentImplementation document) {
        return document.toXML();
    }

    /** @return the class name with surrounding space removed, or null for an empty name */
    public static String normalizeClassName(String className) {
        if (className == null) {
            return null;
        }
        className = className.trim();
        return className.isEmpty() ? null : className;
    }

    /** @throws ClassNotFoundException if the class is missing or not a PluginDocument */
    public static Class<? extends PluginDocument> loadDocumentClass(String className) throws ClassNotFoundException {
        Class c = forName(className);
        if (!PluginDocument.class.isAssignableFrom(c)) {
            throw new ClassNotFoundException(className + " is not a PluginDocument");
        }
        return (Class<? extends PluginDocument>) c;
    }

    public static Class<? extends PluginDocument> findDocumentClass(String className) throws ClassNotFoundException {
        return loadDocumentClass(className);
    }

    public static Class forName(String className) throws ClassNotFoundException {
        if (className == null) {
            throw new ClassNotFoundException("null class name");
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            try {
                return Class.forName(className, false, loader);
            } catch (ClassNotFoundException ignored) {
            }
        }
        return Class.forName(className, false, DisplayableFieldXml.class.getClassLoader());
    }

    // ---- field definitions ----

    public static Element toXml(Geneious.MajorVersion version, String name, List<Field> fields) {
        Element root = new Element(name);
        for (Field field : fields) {
            root.addContent(field.toXML());
        }
        return root;
    }

    /** Field definitions that can't be read are left out (and logged). */
    public static List<Field> fromXml(Element element) {
        List<Field> fields = new ArrayList<Field>();
        for (Object o : element.getChildren()) {
            Field field = new Field();
            try {
                field.fromXML((Element) o);
                fields.add(field);
            } catch (XMLSerializationException e) {
                unnamed.DebugLog.warn("failed to read field definition: " + e.getMessage());
            }
        }
        return fields;
    }

    public static Element toDisplayableFieldsElement(Geneious.MajorVersion version, String name, List<Field> fields) {
        return toXml(version, name, fields);
    }

    public static List<Field> readDisplayableFields(Element element) {
        return fromXml(element);
    }

    // ---- values ----

    /** @return the element, or null when there are no values */
    public static Element toFieldsElement(Geneious.MajorVersion version, String name, List<Field> fields, Map<String, Object> values, boolean compact) {
        if (values == null || values.isEmpty()) {
            return null;
        }
        return toElement(version, name, fields, values, compact);
    }

    public static Element toElement(Geneious.MajorVersion version, String name, List fields, Map<String, ?> values, boolean compact) {
        Element root = new Element(name);
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            if (entry.getValue() != null) {
                root.addContent(toFieldElement(version, entry.getKey(), null, entry.getValue(), compact));
            }
        }
        return root;
    }

    public static Element toFieldElement(Geneious.MajorVersion version, String name, Field field, Object value, boolean compact) {
        return toElement(version, name, field, value, compact);
    }

    public static Element toElement(Geneious.MajorVersion version, String name, Field field, Object value, boolean compact) {
        Element element;
        if (value instanceof XMLSerializable) {
            String elementName = Verifier.checkElementName(name) == null ? name : "field";
            element = XMLSerializerImplementation.classToXML(version, elementName, (XMLSerializable) value, ProgressListener.EMPTY);
            if (!elementName.equals(name)) {
                element.setAttribute("code", name);
            }
            return element;
        }
        element = newElement(name);
        if (value == null) {
            element.setAttribute("type", NULL_TYPE);
        } else if (value instanceof String) {
            element.setText((String) value);
        } else if (value instanceof Date) {
            element.setAttribute("type", XMLSerializerImplementation.getCompactName(Date.class.getName()));
            element.setText(Long.toString(((Date) value).getTime()));
        } else if (value instanceof Collection) {
            element.setAttribute("type", LIST_TYPE);
            for (Object item : (Collection) value) {
                element.addContent(toElement(version, "item", null, item, compact));
            }
        } else {
            element.setAttribute("type", XMLSerializerImplementation.getCompactName(value.getClass().getName()));
            element.setText(value.toString());
        }
        return element;
    }

    private static Element newElement(String name) {
        if (Verifier.checkElementName(name) == null) {
            return new Element(name);
        }
        Element element = new Element("field");
        element.setAttribute("code", name);
        return element;
    }

    private static String getKey(Element element) {
        String code = element.getAttributeValue("code");
        return code != null && element.getName().equals("field") ? code : element.getName();
    }

    public static Object fromElement(Element element, Field field) throws XMLConversionException {
        String type = element.getAttributeValue("type");
        try {
            if (type == null) {
                if (element.getAttributeValue("class") != null) {
                    return XMLSerializerImplementation.classFromXML(null, element, ProgressListener.EMPTY);
                }
                return element.getText();
            }
            String text = element.getText();
            if (type.equals(NULL_TYPE)) {
                return null;
            } else if (type.equals(LIST_TYPE)) {
                List<Object> list = new ArrayList<Object>();
                for (Object o : element.getChildren()) {
                    list.add(fromElement((Element) o, null));
                }
                return list;
            }
            String className = XMLSerializerImplementation.getFullName(type);
            if (XMLSerializerImplementation.isImmutableSequenceName(type) || XMLSerializerImplementation.isSequenceCharSequenceName(type)) {
                return XMLSerializerImplementation.classFromXML(null, element, ProgressListener.EMPTY);
            }
            Class c = forName(className);
            if (XMLSerializable.class.isAssignableFrom(c)) {
                return XMLSerializerImplementation.classFromXML(null, element, ProgressListener.EMPTY);
            } else if (c == Date.class) {
                return new Date(Long.parseLong(text.trim()));
            } else if (c == URN.class) {
                return new URN(text.trim());
            } else if (c == URL.class) {
                return new URL(text.trim());
            } else if (c == String.class) {
                return text;
            } else if (c == Boolean.class) {
                return Boolean.valueOf(text.trim());
            } else if (!Comparable.class.isAssignableFrom(c)) {
                // field values are sorted and compared, so any other value type is Comparable
                throw new ClassNotFoundException(className + " is not a field value type");
            }
            try {
                Method valueOf = c.getMethod("valueOf", String.class);
                return valueOf.invoke(null, text.trim());
            } catch (NoSuchMethodException e) {
                return c.getConstructor(String.class).newInstance(text);
            }
        } catch (XMLSerializationException | ClassNotFoundException | MalformedURNException | MalformedURLException | NumberFormatException e) {
            throw new XMLConversionException("Could not read " + element.getName() + " of type " + type + ": " + e.getMessage(), e);
        } catch (ReflectiveOperationException e) {
            throw new XMLConversionException("Could not read " + element.getName() + " of type " + type + ": " + e, e);
        }
    }

    /** Reads every child of element into values; a child that can't be read is skipped. */
    public static void fillFieldsFromElement(Element element, List<Field> fields, Map<String, Object> values) {
        for (Object o : element.getChildren()) {
            Element child = (Element) o;
            try {
                Object value = fromElement(child, null);
                if (value != null) {
                    values.put(getKey(child), value);
                }
            } catch (XMLConversionException e) {
                unnamed.DebugLog.warn("failed to read field " + getKey(child) + ": " + e.getMessage());
            }
        }
    }

    public static void readFields(Element element, List<Field> fields, Map<String, Object> values) {
        fillFieldsFromElement(element, fields, values);
    }

    // ---- versions ----

    /** @return the version the values need; every value written here is readable by 6.0 */
    public static Geneious.MajorVersion getOldVersionSupport(XMLSerializable.VersionSupportType type, Object... params) {
        Geneious.MajorVersion version = Geneious.MajorVersion.Version6_0;
        for (Object param : params) {
            if (param instanceof XMLSerializable.OldVersionCompatible) {
                version = Geneious.MajorVersion.max(new Geneious.MajorVersion[]{version, ((XMLSerializable.OldVersionCompatible) param).getVersionSupport(type)});
            } else if (param instanceof Collection) {
                for (Object item : (Collection) param) {
                    version = Geneious.MajorVersion.max(new Geneious.MajorVersion[]{version, getOldVersionSupport(type, item)});
                }
            }
        }
        return version;
    }

    public static Geneious.MajorVersion computeVersionSupport(XMLSerializable.VersionSupportType type, Map<String, Object> hiddenFieldValues,
                                                              Map<String, Object> fieldValues, List<Note> notes, List<Field> fields) {
        return Geneious.MajorVersion.max(new Geneious.MajorVersion[]{
                getOldVersionSupport(type, hiddenFieldValues.values()),
                getOldVersionSupport(type, fieldValues.values()),
                getOldVersionSupport(type, notes)});
    }
}
