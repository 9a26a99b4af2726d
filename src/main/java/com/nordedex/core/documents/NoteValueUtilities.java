package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/** Reads and writes the typed values of a note, and formats them for display. */
public class NoteValueUtilities {
    private NoteValueUtilities() {
    }

    public static String formatDate(Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /** Adds an element named name holding the values (see DisplayableFieldXml.toElement). */
    public static void writeMap(Geneious.MajorVersion version, Element parent, String name, List<Field> fields, Map<String, Object> values, boolean compact) {
        parent.addContent(DisplayableFieldXml.toElement(version, name, fields, values, compact));
    }

    /** Fills values from the children of element; values that can't be read are skipped. */
    public static void readMap(Element element, List<Field> fields, Map<String, Object> values) {
        DisplayableFieldXml.fillFieldsFromElement(element, fields, values);
    }

    /** @return the version needed to read the value as written */
    public static Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType type, Object value) {
        return DisplayableFieldXml.getOldVersionSupport(type, value);
    }
}
