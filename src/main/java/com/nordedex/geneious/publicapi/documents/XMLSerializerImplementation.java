/*
 * Converts XMLSerializable objects, lists, arrays, string maps and enums to and from JDOM
 * elements, and rewrites URNs inside already serialized trees. classToXML writes an object either
 * as its own root element, renamed and given a type attribute, or as a wrapper element with a
 * class attribute around the object's element. classFromXML reads both shapes, builds the common
 * sequence classes directly, and otherwise creates the object through reflective constructors that
 * are found once per class and cached. Both directions share the compact-name maps filled in the
 * static block. setImplementation installs these routines as XMLSerializer's class serializer, so
 * that XMLSerializer's calls route here once it has run.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.DisplayableFieldXml;
import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.Note;
import com.nordedex.core.documents.XMLConversionException;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.LongDisplayedAsBytes;
import com.google.common.collect.BiMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import jebl.util.ProgressListener;

import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.filter.ContentFilter;
import org.jdom.filter.Filter;

import unnamed.DebugLog;

/**
 * All members are static; the only shared state is the two name maps and the constructor cache.
 */
public class XMLSerializerImplementation {
    /**
     * Stores only the constant's name() as text, so reading it back means looking the constant up
     * by name; a null enum gives a null element rather than an empty one.
     */
    public static Element enumToXML(Geneious.MajorVersion version, String enumName, Enum e) {
        if (e == null) {
            return null;
        }
        Element elem = new Element(enumName);
        elem.setText(e.name());
        return elem;
    }


    /**
     * Filled once by the static block through register and only read afterwards; the two maps are
     * kept as inverses of each other.
     */
    private static Map<String, String> compactNameByFullName = new HashMap<String, String>();
    private static Map<String, String> fullNameByCompactName = new HashMap<String, String>();
    private static final String nucleotideSequenceName = "DefaultNucleotideSequence";
    private static final String aminoAcidSequenceName = "DefaultAminoAcidSequence";
    private static final String nucleotideGraphSequenceName = "DefaultNucleotideGraphSequence";
    private static final String sequenceCharSequenceName = "SequenceCharSequence";
    private static final String sequenceCharSequenceClassName = SequenceCharSequence.class.getName();
    private static final String immutableSequenceName = "ImmutableSequence";

    /**
     * Writes the pair into both maps so that getCompactName and getFullName undo each other for
     * every registered name.
     */
    private static void register(String compactName, String fullName) {
        fullNameByCompactName.put(compactName, fullName);
        compactNameByFullName.put(fullName, compactName);
    }

    static {
        // Short aliases keep type and class attributes small, e.g. an Integer value is written as
        // "int" rather than "java.lang.Integer".
        register("bytes", LongDisplayedAsBytes.class.getName());
        register("percent", Percentage.class.getName());
        register("int", Integer.class.getName());
        register("long", Long.class.getName());
        register("double", Double.class.getName());
        register("float", Float.class.getName());
        register("date", Date.class.getName());
        register("urn", URN.class.getName());
        register("url", URL.class.getName());
        register("boolean", Boolean.class.getName());
        register("note", Note.class.getName());

        // The sequence classes are registered under the same constants that classFromXML tests
        // first, so their written names always match the fast path on reading.
        register(nucleotideSequenceName, DefaultNucleotideSequence.class.getName());
        register(aminoAcidSequenceName, DefaultAminoAcidSequence.class.getName());
        register(nucleotideGraphSequenceName, DefaultNucleotideGraphSequence.class.getName());
    }

    /**
     * Names that are not registered pass through unchanged, e.g. "java.lang.String" stays as it
     * is, while Date's class name becomes "date"; a null input also returns null.
     */
    public static String getCompactName(String fullName) {
        String value = compactNameByFullName.get(fullName);
        if (value == null) {
            return fullName;
        }
        return value;
    }

    /**
     * Unknown names, including full class names, come back unchanged, so reading accepts both
     * compact and full names; a null input returns null, which the class-attribute branch of
     * classFromXML checks for.
     */
    public static String getFullName(String compactName) {
        String value = fullNameByCompactName.get(compactName);
        if (value == null) {
            return compactName;
        }
        return value;
    }

    /**
     * The presence of this attribute tells classFromXML that the element itself holds the data;
     * without it the element is a wrapper whose class attribute and first child are used instead.
     */
    public static String XCLASS_KEY = "type";

    //cache of Class to Constructors
    private static final WeakHashMap<Class, Constructors> constructorsCache = new WeakHashMap<Class, Constructors>();

    //matches elements whose class or type attribute names the URN class
    private static final Filter urnElementFilter = new Filter() {
        // Matches only Elements whose class attribute, or type attribute when class is absent,
        // equals URN's full class name or its registered alias "urn"; text and other content never
        // match.
        public boolean matches(Object o) {
            if (!(o instanceof Element)) {
                return false;
            }
            Element element = (Element) o;
            String className = element.getAttributeValue("class");
            if (className == null) {
                className = element.getAttributeValue("type");
            }
            String urnClassName = URN.class.getName();
            return className != null && (className.equals(urnClassName)
                    || className.equals(XMLSerializerImplementation.getCompactName(urnClassName)));
        }
    };

    //2 selects CDATA content
    private static final ContentFilter cdataFilter = new ContentFilter(2);

    /**
     * getDeclaredMethod looks only at methods declared on c itself, not inherited ones, which lets
     * invokeToXML find the nearest class that really declares toXML.
     */
    private static boolean hasDeclaredMethod(Class c, String methodName, Class ... params) {
        try {
            c.getDeclaredMethod(methodName, params);
            return true;
        } catch (NoSuchMethodException e) {}
        return false;
    }

    /**
     * Calls {@link #invokeToXML(com.nordedex.geneious.publicapi.plugin.Geneious.MajorVersion,XMLSerializable, jebl.util.ProgressListener)}
     * but will only throw checked XMLSerializationExceptions
     *
     * @param version the version to serialize for
     * @param document the document to convert
     * @param listener the progress listener
     * @return the xml representation of the document
     * @throws com.nordedex.geneious.publicapi.documents.XMLSerializationException if there is a problem with the XML representation
     */
    public static Element invokeToXMLOnPluginDocument(Geneious.MajorVersion version, PluginDocument document, ProgressListener listener) throws XMLSerializationException {
        // Unwraps an XMLSerializationException carried as the cause of a RuntimeException so the
        // caller receives the checked exception; any other runtime exception is rethrown
        // unchanged.
        try {
            return invokeToXML(version, document, listener);
        } catch (RuntimeException ex) {
            if(ex.getCause() instanceof XMLSerializationException) {
                throw ((XMLSerializationException)ex.getCause());
            }
            throw ex;
        }
    }

    /** @param version the version to serialize for */
    public static Element invokeToXML(Geneious.MajorVersion version, XMLSerializable object, ProgressListener listener) {
        // For any version other than the running major version, the object must implement
        // OldVersionCompatible; otherwise the cast fails with a ClassCastException.
        if (version != Geneious.getMajorVersion()) {
            return ((XMLSerializable.OldVersionCompatible)object).toXML(version, listener);
        }
        if (object instanceof XMLSerializableWithProgress) {
            XMLSerializableWithProgress progressAware = (XMLSerializableWithProgress) object;
            Class c = object.getClass();
            // Climbs from the runtime class to the nearest class that declares toXML(). The
            // progress overload is used only if that same class also declares
            // toXML(ProgressListener), so an inherited progress version never bypasses a subclass
            // that overrides just toXML().
            while (!hasDeclaredMethod(c, "toXML")) {
                c = c.getSuperclass();
            }
            boolean progressVersionOverridden = hasDeclaredMethod(c, "toXML", ProgressListener.class);
            if (progressVersionOverridden) {
                return progressAware.toXML(listener);
            }
        }
        // Reached by non-progress objects and by progress-aware ones whose nearest toXML() class
        // lacks the progress overload.
        return object.toXML();
    }

    /**
     * Output shapes: a root element named XMLSerialisableRootElement becomes <elementName
     * type="..."> itself; any other element is wrapped as <elementName class="..."> with the
     * returned element as its single child. For example, a DefaultNucleotideSequence that returns
     * the root name is written with type="DefaultNucleotideSequence".
     */
    public static Element classToXML(Geneious.MajorVersion version, String elementName, XMLSerializable element, ProgressListener listener) {
        if (element == null) {
            return null;
        }

        Element returnValue = invokeToXML(version, element, listener);

        // In JDOM an element that already has a parent cannot be added under another one, so a
        // copy is used and the object's own element stays where it is.
        if (returnValue.getParent() != null) {
            returnValue = (Element) returnValue.clone();
        }
        if (returnValue.getName().equals("XMLSerialisableRootElement")) {
            returnValue.setName(elementName);
            // The type attribute is reserved for the class name written just below, so an object
            // that sets it itself is rejected rather than silently overwritten.
            if (returnValue.getAttributeValue(XCLASS_KEY) != null) {
                throw new RuntimeException("classes that serialize with a name of XMLSerializable.ROOT_ELEMENT_NAME must not define a type attribute. " +
                            "This attribute name is reserved. See " +
                            "XMLSerializable documentation. class=" + element.getClass());
            }
            returnValue.setAttribute(XCLASS_KEY, getSerializedClassName(element));
            return returnValue;
        }

        // Wrapper form, read back by the no-type branch of classFromXML, which takes the class
        // from this attribute and the data from the first child.
        Element wrapper = new Element(elementName);
        wrapper.setAttribute("class", getSerializedClassName(element));
        wrapper.setContent(returnValue);
        return wrapper;
    }

    /**
     * Sequence types are written under fixed names so that readers use their dedicated factories;
     * every other class is written under its alias or its full name.
     */
    private static String getSerializedClassName(XMLSerializable element) {
        if(element instanceof ImmutableSequence) {
            return immutableSequenceName;
        } else if(element instanceof SequenceCharSequence) {
            return sequenceCharSequenceName;
        }
        return XMLSerializerImplementation.getCompactName(getRuntimeClassName(element));
    }

    /**
     * Generated class names are taken as the prefix, a real class name, an underscore and a
     * counter; the prefix and the final underscore part are stripped, e.g.
     * "DynGeneratedClass_a.B_7" becomes "a.B".
     */
    private static String getRuntimeClassName(XMLSerializable element) {
        String rawName = element.getClass().getName();
        if (rawName.startsWith("DynGeneratedClass_")) {
            String withoutIdentifier = rawName.substring("DynGeneratedClass_".length());
            String withoutCounter = withoutIdentifier.substring(0, withoutIdentifier.lastIndexOf("_"));
            return withoutCounter;
        }
        return rawName;
    }

    /**
     * objectClass is passed as the forced class, no progress is reported, and a conversion failure
     * is printed and returned as null.
     */
    public static XMLSerializable classFromXMLIgnoreException(Class objectClass, Element element) {
        try {
            return classFromXML(objectClass, element, ProgressListener.EMPTY);
        } catch (XMLSerializationException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A generated expectedClass is swapped for its superclass. The object's class is taken from
     * the XML itself (no fallback class), then it must equal or be assignable to expectedClass,
     * unless expectedClass is XMLSerializable itself, which accepts anything.
     */
    @SuppressWarnings({"unchecked"})
    public static <T extends XMLSerializable> T classFromXML(Element elem, Class<? extends T> expectedClass, ProgressListener progress) throws XMLSerializationException {
        if (expectedClass.getName().startsWith("DynGeneratedClass_")) {
            expectedClass = (Class<T>) expectedClass.getSuperclass();
        }
        XMLSerializable returnValue = classFromXML(null, elem, progress);
        if (expectedClass != XMLSerializable.class && expectedClass != returnValue.getClass() && !expectedClass.isAssignableFrom(returnValue.getClass())) {
            throw new XMLSerializationException("found a class =" + returnValue.getClass() + " but expected class =" + expectedClass.getName());
        }
        return (T) returnValue;
    }

    /**
     * Creates an Element containing the XML form of a List of XMLSerialiazables
     * @param list the List to convert to XML
     * @param listElementName the name of the element containing the list
     * @param itemElementName the name of the element containing the each XMLSerializable listItem
     */
    public static Element listToXML(Geneious.MajorVersion firstTimeSaved, String listElementName, String itemElementName, List<? extends XMLSerializable> list) {
        // A null or empty list gives null instead of an empty element; listFromXML turns null back
        // into an empty list, so an empty list survives the round trip.
        if(list == null || list.size() == 0) {
            return null;
        }
        Element listElement = new Element(listElementName);
        for(XMLSerializable element : list) {
            // Items are written with the given version and no progress reporting.
            listElement.addContent(classToXML(firstTimeSaved, itemElementName, element, ProgressListener.EMPTY));
        }
        return listElement;
    }

    /**
     * The reverse function from XMLSerializerImplementation#listToXML
     * @param listElement the element containing the list of XML
     * @param listType the class type of the elements in the list to return
     */
    public static <T extends XMLSerializable> List<T> listFromXML(Element listElement, Class<? extends T> listType) throws XMLSerializationException {
        List<T> list = new ArrayList<T>();
		// A missing list element reads as an empty list, matching what listToXML returns for an
		// empty list.
		if(listElement == null) {
			return list;
		}
        // Every child element is checked against listType, so one bad item makes the whole call
        // throw instead of skipping it.
        for(Object o : listElement.getChildren()) {
            if(o instanceof Element) {
                list.add(classFromXML((Element)o, listType, ProgressListener.EMPTY));
            }
        }
        return list;
    }

    /**
     * Clones an object using {@link XMLSerializer#clone(XMLSerializable)}, rethrowing any
     * XMLSerializationException as a RuntimeException.
     */
    public static <T extends XMLSerializable> T cloneAndFlushFileDataToDisk(T serializable) {
        try {
            return XMLSerializer.clone(serializable);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each field is null when the class does not declare that constructor; getConstructors makes
     * sure at least one field is set before it caches an entry.
     */
    private static class Constructors {
        Constructor emptyConstructor;
        Constructor elementConstructor;
        Constructor progressConstructor;
    }

    /**
     * Lookup and insertion happen under the cache's lock because WeakHashMap is not thread-safe,
     * and the weak keys let entries go once a class is no longer referenced. A non-static member
     * class is refused because its constructors take a hidden outer instance, so the signatures
     * looked up below would not match.
     */
    private static Constructors getConstructors(Class fallbackClass) throws XMLSerializationException {
        synchronized (constructorsCache) {
            Constructors constructors = constructorsCache.get(fallbackClass);
            if (constructors == null) {
                String className = fallbackClass.getName();
                if (!XMLSerializable.class.isAssignableFrom(fallbackClass)) {
                    throw new RuntimeException("class " + className + " is not XMLSerializable");
                }

                if (fallbackClass.isMemberClass() && !Modifier.isStatic(fallbackClass.getModifiers())) {
                    throw new RuntimeException("class " + className + "is a non-static member class.  " +
                            "You must make your class static");
                }

                constructors = new Constructors();
                try {
                    // setAccessible lets private and package-private constructors be used as well.
                    constructors.emptyConstructor = fallbackClass.getDeclaredConstructor();
                    constructors.emptyConstructor.setAccessible(true);
                } catch (NoSuchMethodException ignored) {
                }

                try {
                    constructors.elementConstructor = fallbackClass.getDeclaredConstructor(Element.class);
                    constructors.elementConstructor.setAccessible(true);
                } catch (NoSuchMethodException ignored) {
                }

                // For progress-aware classes the Element plus ProgressListener constructor is
                // required, not optional.
                if (XMLSerializableWithProgress.class.isAssignableFrom(fallbackClass)) {
                    try {
                        constructors.progressConstructor = fallbackClass.getDeclaredConstructor(Element.class, ProgressListener.class);
                        constructors.progressConstructor.setAccessible(true);
                    } catch (NoSuchMethodException e) {
                        throw new RuntimeException("XMLSerializableWithProgress class " + className + " must have a constructor that takes an Element and a ProgressListener as parameters.");
                    }
                }

                // Failed checks throw before the put, so an invalid class is never cached and is
                // checked again on every call.
                if (constructors.emptyConstructor == null && constructors.elementConstructor == null && constructors.progressConstructor == null) {
                    throw new RuntimeException("XMLSerializable class " + className + " must have either an empty constructor or "
                            + "a constructor that takes a single Element parameter."
                            + " Constructors found are: " + StringUtilities.join(", ", Arrays.asList(fallbackClass.getDeclaredConstructors())));
                }
                constructorsCache.put(fallbackClass, constructors);
            }
            return constructors;
        }
    }

    /** if fallbackClass is null then the class of the object will be found from the XML */
    public static XMLSerializable classFromXML(Class fallbackClass, Element element, ProgressListener progress) throws XMLSerializationException {
        // Stays null unless the empty constructor succeeds; that is how the later steps choose
        // between calling fromXML and using the element constructor.
        XMLSerializable serializable = null;

        if (element == null) {
            throw new XMLSerializationException("element is null");
        }

        String className;
        Element dataElement;

        // Mirrors classToXML: with a type attribute, the element is the data; without one, the
        // class attribute names the class and the first child element holds the data.
        String xClass = element.getAttributeValue(XCLASS_KEY);
        if (xClass != null) {
            //deal with the common sequence classes first
            if(nucleotideSequenceName.equals(xClass)) {
                serializable = new DefaultNucleotideSequence();
            } else if(nucleotideGraphSequenceName.equals(xClass)) {
                serializable = new DefaultNucleotideGraphSequence();
            } else if(aminoAcidSequenceName.equals(xClass)) {
                serializable = new DefaultAminoAcidSequence();
            }
            // Sequence types are built directly and filled from the whole element, without
            // reflection; fallbackClass is not consulted for them.
            if (serializable != null) {
                ((DefaultSequenceDocument) serializable).fromXML(element);
                return serializable;
            } else if(isImmutableSequenceName(xClass)) {
                // ImmutableSequence and SequenceCharSequence come from static factories;
                // SequenceCharSequence is recognised by either its short name or its full class
                // name.
                ImmutableSequence sequence = ImmutableSequence.immutableSequenceFromXML(element);
                return sequence;
            } else if(isSequenceCharSequenceName(xClass)) {
                SequenceCharSequence sequence = SequenceCharSequence.fromXml(element);
                return sequence;
            }

            // Any other type value is expanded from its alias, e.g. "percent" becomes Percentage's
            // class name.
            className = getFullName(xClass);
            dataElement = element;
        } else {
            //no type attribute - get class from the class attribute
            String elementClassName = element.getAttributeValue("class");
            // A missing class attribute gives getFullName(null), which returns null and is
            // reported here.
            className = getFullName(elementClassName);
            if (className == null) {
                DebugLog.d("Element class name is null:" + StringUtilities.formatElement(element));
                throw new XMLSerializationException("Element class name is null");
            }
            List children = element.getChildren();
            // The wrapper form needs its data in a first child element; an empty wrapper is
            // rejected.
            if (children.size() == 0 || !(children.get(0) instanceof Element)) {
                throw new XMLSerializationException("element has no children");
            }
            dataElement = (Element) children.get(0);
        }

        Class objectClass;
        try {
            // A non-null fallbackClass takes priority over the name in the XML, which is then used
            // only in error messages.
            if (fallbackClass != null) {
                objectClass = fallbackClass;
            } else {
                objectClass = DisplayableFieldXml.forName(className);
            }
        } catch (ClassNotFoundException nf) {
            throw new XMLSerializationException("class not found " + className);
        }
        // Throws RuntimeException, not XMLSerializationException, for a class that cannot be built
        // this way.
        Constructors constructors = getConstructors(objectClass);

        // Order of preference: the progress constructor, then the empty constructor plus fromXML,
        // then the Element constructor.
        if (constructors.progressConstructor != null) {
            try {
                return (XMLSerializable) constructors.progressConstructor.newInstance(dataElement, progress);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                // rethrowConstructorFailure throws on every path, so control never continues past
                // it.
                rethrowConstructorFailure(className, e);
            }
        }
        if (constructors.emptyConstructor != null) {
            try {
                serializable = (XMLSerializable) constructors.emptyConstructor.newInstance((Object[]) null);
            } catch (Exception ex) {
                // A failing empty constructor is tolerated only when an Element constructor
                // exists; serializable then stays null and that constructor is used below.
                if (constructors.elementConstructor == null) {
                    throw new RuntimeException("XMLSerializable class " + className + " threw an exception in its " +
                            "empty constructor and it does not implement the alternative system" +
                            " which is a constructor that takes a single element.", ex);
                }
            }
        }

        try {
            if (serializable != null) {
                try {
                    // fromXML may throw UnsupportedOperationException to signal that the class can
                    // only be built from an element; that falls through to the Element constructor
                    // when one exists.
                    serializable.fromXML(dataElement);
                    return serializable;
                } catch (UnsupportedOperationException uoe) {
                    if (constructors.elementConstructor == null) {
                        throw new RuntimeException("XMLSerializable class " + className + " threw an" +
                                " UnsupportedOperationException in fromXML. If it does this it must implement" +
                                " a constructor that takes a single Element as a parameter instead", uoe);
                    }					      //then pass to below code
                }
            }

            // Guaranteed by the steps above: if there is no empty constructor, the progress branch
            // has already returned or thrown unless an Element constructor exists, and both
            // failure cases of the empty-constructor path require one.
            assert constructors.elementConstructor != null;
            serializable = (XMLSerializable) constructors.elementConstructor.newInstance(dataElement);
            return serializable;

        } catch (InvocationTargetException e) {
            rethrowConstructorFailure(className, e);
            // Unreachable; present only because Java requires the catch block to end in a return
            // or a throw.
            throw new IllegalStateException("shouldn't get here since above method always throws something");
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unwraps in this order: a direct XMLSerializationException, one wrapped in a
     * RuntimeException, any other RuntimeException or Error as it is, and otherwise a new
     * XMLSerializationException naming the class. Every path throws.
     */
    private static void rethrowConstructorFailure(String className, InvocationTargetException e) throws XMLSerializationException {
        Throwable cause = e.getCause();
        if (cause instanceof XMLSerializationException) {
            throw (XMLSerializationException) cause;
        } else if (cause instanceof RuntimeException && (cause.getCause() instanceof XMLSerializationException)) {
            throw (XMLSerializationException) cause.getCause();
        } else if (cause instanceof RuntimeException) {
            throw ((RuntimeException) cause);
        } else if (cause instanceof Error) {
            throw ((Error) cause);
        }
        throw new XMLSerializationException("XML deserialization for " + className + " failed", e);
    }

    /**
     * Accepts both the short name that getSerializedClassName writes and the full class name.
     */
    public static boolean isSequenceCharSequenceName(String className) {
        return sequenceCharSequenceName.equals(className) || sequenceCharSequenceClassName.equals(className);
    }

    /**
     * Only the short name is recognised here.
     */
    public static boolean isImmutableSequenceName(String className) {
        return immutableSequenceName.equals(className);
    }

    /**
     * Each item becomes a child named "value", converted by DisplayableFieldXml with no field
     * description.
     */
    public static Element arrayToXML(Geneious.MajorVersion version, String name, Object[] array) {
        Element element = new Element(name);
        for (Object object : array) {
            element.addContent(DisplayableFieldXml.toElement(version, "value", null, object, false));
        }
        return element;
    }

    /**
     * Children that fail to convert or that convert to null are logged or skipped, so the result
     * can be shorter than the array written and later items move to earlier positions.
     */
    public static Object[] arrayFromXML(Element element) {
        List returnList = new ArrayList();
        for (Object child : element.getChildren()) {
            if (child instanceof Element) {
                Element childElement = (Element) child;
                try {
                    Object object = DisplayableFieldXml.fromElement(childElement, (Field) null);
                    if (object != null) {
                        returnList.add(object);
                    }
                } catch (XMLConversionException e) {
                    DebugLog.d("failed to convert field from xml: " + e);
                }
            }
        }
        return returnList.toArray();
    }

    /**
     * Each key becomes the child element's name, and mapFromXML reads the key back from that name.
     */
    public static Element mapToXML(Geneious.MajorVersion version, String name, Map<String, ?> map) {
        Element element = new Element(name);
        for (String key : map.keySet()) {
            Object value = map.get(key);
            element.addContent(DisplayableFieldXml.toElement(version, key, null, value, false));
        }
        return element;
    }

    /**
     * Null and unconvertible values are left out; if two children share a name, the later one
     * overwrites the earlier one.
     */
    public static Map<String, Object> mapFromXML(Element element) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Object child : element.getChildren()) {
            if (child instanceof Element) {
                Element childElement = (Element) child;
                try {
                    Object object = DisplayableFieldXml.fromElement(childElement, (Field) null);
                    if (object == null) continue;
                    map.put(childElement.getName(), object);
                } catch (XMLConversionException e) {
                    DebugLog.d("failed to convert field from xml: " + e);
                }
            }
        }
        return map;
    }

    /**
     * Writes a map of strings to xml, storing each key and value in a CDATA section
     */
    public static Element mapToXmlSafe(String rootElementName, Map<String, String> map) {
        // CDATA keeps keys and values as raw text, so markup-like strings survive without
        // escaping; translateUrns also rewrites URNs found inside these sections.
        Element root = new Element(rootElementName);
        for(Map.Entry<String, String> entry : map.entrySet()) {
            Element entryElement = new Element("entry");
            Element key = new Element("key");
            key.setContent(new CDATA(entry.getKey()));
            entryElement.addContent(key);
            Element value = new Element("value");
            value.setContent(new CDATA(entry.getValue()));
            entryElement.addContent(value);
            root.addContent(entryElement);
        }
        return root;
    }

    /**
     * Each child is read as an entry with key and value children; a repeated key keeps the last
     * value, and a null root gives an empty map.
     */
    public static Map<String, String> mapFromXmlSafe(Element root) {
        Map<String, String> map = new HashMap<String, String>();
        if(root == null) {
            return map;
        }
        for(Element e : (List<Element>)root.getChildren()) {
            map.put(
                e.getChild("key").getText(),
                e.getChild("value").getText()
            );
        }
        return map;
    }

    /**
     * Replaces all URNs in the Element and its descendents that are keys in urnMap with the
     * associated value from urnMap.
     *
     * Will also parse through CDATA text and translate urns between text that matches the patterns "class=\"urn\"&gt;" and "&lt;/"
     * and also "class=\"urn\">" and "</".  See {@link #mapToXmlSafe(String, java.util.Map)}
     *
     * @param element The Element containing the URNs to be translated.
     * @param urnMap A map containing the URN mappings
     */
    public static void translateUrns(Element element, Map<URN, URN> urnMap) {
        // Only URNs that are keys of urnMap change; all others stay as they are.
        translateUrnsInElement(element, urnMap, false);
    }

    /**
     * Replaces all URNs in the Element and its descendents that are keys in urnMap with the
     * associated value from urnMap.
     *
     * If a local URN is not in the urnMap's key set or value set, it will be added to the key set with a newly
     * generated local URN as the value.
     *
     * Will also parse through CDATA text and translate urns between text that matches the patterns "class=\"urn\"&gt;" and "&lt;/"
     * and also "class=\"urn\">" and "</".  See {@link #mapToXmlSafe(String, java.util.Map)}
     *
     * @param element The Element containing the URNs to be translated.
     * @param urnMap A map containing the URN mappings
     */
    public static void translateUrnsAssigningNewUrnsToUnknownUrns(Element element, BiMap<URN, URN> urnMap) {
        // Unknown local URNs are given new ones and added to urnMap, so the caller's map grows; a
        // BiMap is used so values can be checked quickly through containsValue.
        translateUrnsInElement(element, urnMap, true);
    }

    /**
     * With an empty map and no assignment nothing can change, so the tree is not walked. URN
     * elements are collected first because setText on them while iterating would change the live
     * descendant iterator.
     */
    private static void translateUrnsInElement(Element element, Map<URN, URN> urnMap, boolean assignNewUrnsToUnknownUrns) {
        if(element == null) {
            return;
        }
        boolean urnMapIsEmpty = urnMap.isEmpty();
        if(urnMapIsEmpty && !assignNewUrnsToUnknownUrns) {
            return;
        }
        Iterator it = element.getDescendants(urnElementFilter);
        List<Element> urnElements = new LinkedList<Element>();
        while(it.hasNext()) {
            urnElements.add((Element)it.next());
        }
        for(Element e : urnElements) {
            String value = e.getText();
            try {
                // Text that does not parse as a URN is printed and left unchanged.
                URN urnValue = new URN(value);
                e.setText(translateUrn(urnValue, urnMap, assignNewUrnsToUnknownUrns).toString());
            } catch (MalformedURNException e1) {
                e1.printStackTrace();
            }
        }

        // CDATA text is rewritten only through mapUrnsInText, which maps known keys but never
        // assigns new URNs, even when assignNewUrnsToUnknownUrns is true.
        Iterator textElements = element.getDescendants(cdataFilter);
        while(textElements.hasNext()) {
            CDATA text = (CDATA)textElements.next();
            String s = text.getText();
            if(s == null) continue;
            text.setText(mapUrnsInText(s, urnMap));
        }
    }

    /**
     * Looks for regions in text that match the patterns 'class="urn"&gt;(.+)&lt;/' or 'class="urn">(.+)</' whose regex
     * group matches can be converted into URNs then replaces such strings with urnMap.get(URN) where URN(group) returns
     * true for urnMap.containsKey(URN)
     *
     * @param text The text to replace URNs in
     * @param urnMap The map between old and new urns
     * @return The new(replaced) text
     */
    public static String mapUrnsInText(String text, Map<URN, URN> urnMap) {
        // The escaped form is processed first and the literal form second; each pass only replaces
        // text that lies between its own prefix and suffix.
        String ampPrefix = "class=\"urn\"&gt;";
        String ampSuffix = "&lt;/";
        text = replaceUrnsBetween(text, urnMap, ampPrefix, ampSuffix);

        ampPrefix = "class=\"urn\">";
        ampSuffix = "</";
        text = replaceUrnsBetween(text, urnMap, ampPrefix, ampSuffix);

        return text;
    }

    /**
     * For each prefix occurrence, takes the text up to the next suffix, parses it as a URN and
     * splices in the mapped URN. For example, with a map sending A to B, class="urn">A</ becomes
     * class="urn">B</. After a replacement the search resumes past the new URN and suffix; after a
     * miss or a parse failure it resumes right after the prefix.
     */
    private static String replaceUrnsBetween(String original, Map<URN, URN> urnMap, String startTagPattern,
                                             String ampSuffix) {
        String ampPrefix;
        ampPrefix = startTagPattern;
        int indexOfPrefix = 0;
        while((indexOfPrefix = original.indexOf(ampPrefix, indexOfPrefix)) >= 0) {
            // Neither prefix contains its own suffix, so searching from the prefix start finds the
            // suffix that closes this occurrence; when no suffix is left, scanning stops.
            int indexOfSuffix = original.indexOf(ampSuffix, indexOfPrefix);
            if(indexOfSuffix < 0) {
                break;
            }
            indexOfPrefix = indexOfPrefix + ampPrefix.length();
            String candidateURNString = original.substring(indexOfPrefix, indexOfSuffix);
            try {
                URN candidateURN = new URN(candidateURNString);
                URN newURN = urnMap.get(candidateURN);
                if(newURN == null) {
                    continue;
                }
                original = original.substring(0, indexOfPrefix) + newURN.toString() +
                        original.substring(indexOfSuffix);
                //reset the prefix index for next loop
                indexOfPrefix = indexOfPrefix + newURN.toString().length() + ampSuffix.length();
            } catch (MalformedURNException e) {
                //ignore
            }
        }
        return original;
    }

    /**
     * Public entry for translating a single URN, with the same rules as
     * translateUrnsAssigningNewUrnsToUnknownUrns.
     */
    public static URN translateUrnAssigningNewUrnsToUnknownUrns(URN urn, BiMap<URN, URN> urnMap) {
        return translateUrn(urn, urnMap, true);
    }

    /**
     * Keys of the map always win. When the flag is set, an unknown local URN that is already a
     * value is kept as the target of an earlier mapping; otherwise a new local URN is generated
     * and stored, so later occurrences of the same URN get the same replacement. Non-local unknown
     * URNs are returned unchanged.
     */
    private static URN translateUrn(URN urn, Map<URN, URN> urnMap, boolean isUniqueIdentifier) {
        if(urnMap.containsKey(urn)) {
            return urnMap.get(urn);
        } else if(isUniqueIdentifier && urn.isLocal()) {
            if(urnMap.containsValue(urn)) {
                return urn;
            }
            URN uniqueUrn = URN.generateUniqueLocalURN();
            urnMap.put(urn, uniqueUrn);
            return uniqueUrn;
        }
        return urn;
    }

    /**
     * Installs an anonymous ClassSerializer whose methods all delegate to this class or to
     * DisplayableFieldXml, passing a null field description.
     */
    public static void setImplementation() {
        XMLSerializer.setClassSerializer(new XMLSerializer.ClassSerializer() {
            public Element classToXML(Geneious.MajorVersion version, String elementName, XMLSerializable element, ProgressListener progress) {
                return XMLSerializerImplementation.classToXML(version, elementName, element, progress);
            }

            public <T extends XMLSerializable> T classFromXML(Element elem, Class<? extends T> expectedClass, ProgressListener progress) throws XMLSerializationException {
                return XMLSerializerImplementation.classFromXML(elem, expectedClass, progress);
            }

            public Element fieldValueToElement(Geneious.MajorVersion version, String name, Object fieldValue) {
                return DisplayableFieldXml.toElement(version, name, null, fieldValue, false);
            }

            // The (List) cast on null selects the toElement overload that takes a map of values;
            // compactOutput is passed through unchanged.
            public Element fieldValuesToElement(Geneious.MajorVersion version, String name, Map<String, Object> fieldValues, boolean compactOutput) {
                return DisplayableFieldXml.toElement(version, name, (List) null, fieldValues, compactOutput);
            }

            // A conversion failure is printed and reported as null, which callers cannot tell
            // apart from a null value.
            public Object getFieldValue(Element element) {
                try {
                    return DisplayableFieldXml.fromElement(element, (Field) null);
                } catch (XMLConversionException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            public void fieldsFromElement(Element element, Map<String, Object> valsToBeFilledOut) {
                DisplayableFieldXml.fillFieldsFromElement(element, null, valsToBeFilledOut);
            }

            public Class forName(String name) throws ClassNotFoundException {
                return DisplayableFieldXml.forName(name);
            }

            public Element pluginDocumentToXml(Geneious.MajorVersion version, PluginDocument document, ProgressListener progressListener) throws XMLSerializationException {
                return XMLSerializerImplementation.invokeToXMLOnPluginDocument(version, document, progressListener);
            }

            public Geneious.MajorVersion getFieldValueToElementOldVersionSupport(XMLSerializable.VersionSupportType type, Object... params) {
                return DisplayableFieldXml.getOldVersionSupport(type, params);
            }

            public void translateUrns(Element element, Map<URN, URN> urnMap) {
                XMLSerializerImplementation.translateUrns(element, urnMap);
            }
        });
    }
}
