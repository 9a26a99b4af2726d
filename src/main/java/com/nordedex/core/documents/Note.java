/*
 * Holds a note's field values, keyed by field code, in a concurrent map and ties them to a note
 * type through its type code. Each use looks the type up by code through DocumentNoteUtilities and
 * falls back to the type given at construction, so a note with no resolvable type still renders
 * its name and fields from the stored codes. setFieldValue checks each value against the type's
 * field before storing it, and toHtml, getFields and getName each take a typed or a type-less
 * path. Serialization writes the encoded type code and the values, and fromXML reads them back in
 * either layout.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.documents.noteexceptions.BadEnumeratedFieldValueException;
import com.nordedex.geneious.common.documents.noteexceptions.IncorrectFieldValueTypeException;
import com.nordedex.geneious.common.documents.noteexceptions.NoSuchNoteFieldException;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.Verifier;

public class Note implements DocumentNote, XMLSerializable, XMLSerializable.OldVersionCompatible {

    /**
     * Set only by the typed constructor, and used only when no registered type matches
     * noteTypeCode.
     */
    private NoteType noteType = null;
    /**
     * ConcurrentHashMap accepts no null keys or values, so a null value is stored by removing its
     * entry.
     */
    private Map<String, Object> values = new ConcurrentHashMap<>();
    /**
     * Stays null after the no-arg constructor until fromXML sets it; getName and toXML read it.
     */
    private String noteTypeCode = null;

    public Note() {
    }

    /**
     * Keeps both the code, for later lookups, and the type itself as a fallback.
     */
    public Note(NoteType noteType) {
        this.noteTypeCode = noteType.getCode();
        this.noteType = noteType;
    }

    /**
     * Field codes use the same encoding as file names; the type-less paths decode a stored code
     * back into a display name.
     */
    public static String decodeFieldName(String fieldName) {
        return decodeFileName(fieldName);
    }

    public static String encodeFieldName(String fieldName) {
        return encodeFileName(fieldName);
    }

    /**
     * Builds an h3 heading with the note name, then one bold "name: value" line per field inside a
     * single paragraph. With no type, fields follow the stored map's iteration order and their
     * names come from the decoded codes. With a type, fields follow the type's order, and a field
     * with no value still appears with an empty value.
     */
    public String toHtml() {
        StringBuilder html = new StringBuilder();

        if (getNoteType() == null) {
            String name = escapeHtml(unescapeValue(getName()));
            html.append("<h3>").append(name).append("</h3><p>");
            for (String code : values.keySet()) {
                Object value = values.get(code);
                String fieldName = decodeFieldName(code);
                html.append(formatFieldHtml(fieldName, value));
            }
        } else {
            String name = escapeHtml(unescapeValue(getName()));
            html.append("<h3>" + name + "</h3><p>");

            for (DocumentNoteField field : getNoteType().getFields()) {
                String fieldName = field.getName();
                Object value = getFieldValue(field.getCode());
                html.append(formatFieldHtml(fieldName, value));
            }
        }
        html.append("</p>");
        return html.toString();
    }

    /**
     * Dates go through NoteValueUtilities.formatDate and URLs become links. Strings are unescaped
     * and then HTML-escaped, null gives an empty value, and other types use their toString. For
     * example, the value "a_02b" contains "_02", so a break follows the colon and the text "a\nb"
     * comes next.
     */
    private String formatFieldHtml(String fieldName, Object value) {
        fieldName = escapeHtml(fieldName);
        if (value instanceof Date) {
            return "<b>" + fieldName + "</b>: " + NoteValueUtilities.formatDate((Date) value) + "<br>";
        } else if (value instanceof URL) {
            String url = escapeHtmlAttribute(value.toString());
            return "<b>" + fieldName + "</b>: <a href=\"" + url + "\">" + url + "</a><br>";
        } else if (value instanceof String) {
            if (((String) value).contains("_02")) {   //if the field contains a newline (_02 means the code for newline)
                return "<b>" + fieldName + "</b>:<br>" + escapeHtml(unescapeValue("" + value)) +"<br>";
            }
            return "<b>" + fieldName + "</b>: " + escapeHtml(unescapeValue("" + value)) +"<br>";
        } else if (value == null) {
            return "<b>" + fieldName + "</b>: " + "<br>";
        } else {
            return "<b>" + fieldName + "</b>: " + escapeHtml("" + value) + "<br>";
        }
    }

    private static String escapeHtmlAttribute(String value) {
        // '&' must be replaced before escapeHtml runs. Otherwise the '&' in "&#060;" would be
        // escaped again into "&amp;#060;".
        return escapeHtml(value.replace("&", "&amp;")).replace("\"", "&quot;").replace("'", "&#039;");
    }

    public String toString() {
        return getName();
    }

    /**
     * Returns an empty string when no type resolves.
     */
    public String getDescription() {
        if (getNoteType() == null) {
            return "";
        }
        return getNoteType().getDescription();
    }

    /**
     * A type registered under the code takes precedence over the one held by this note.
     */
    private NoteType getNoteType() {
        NoteType type = (NoteType) DocumentNoteUtilities.getNoteType(noteTypeCode);
        if (type == null) type = noteType;
        return type;
    }

    /**
     * Checks run in this order: a type must resolve, the code must name one of its fields, and a
     * non-null value's class must equal the field's value type exactly, so a subclass is rejected.
     * An enumerated field then needs one of its listed values, and any other String field must
     * pass JDOM's character-data check so the value can be written to XML. If any constraint
     * rejects a non-null value, the method returns false and stores nothing. A null value skips
     * every check and clears the field.
     */
    public boolean setFieldValue(String code, Object value) {
        if (getNoteType() == null)
            throw new IllegalStateException("DocumentNoteType doesnt exist for this noteTypeCode, cannot edit");

        DocumentNoteField field = getNoteType().getField(code);
        if (field == null) {
            throw new NoSuchNoteFieldException(getName(), code);
        }
        if (value != null && field.getValueType() != value.getClass()) {
            throw new IncorrectFieldValueTypeException(field.getValueType(), value.getClass());
        }

        if (value != null) {
            if (field.isEnumeratedField()) {
                boolean badEnumValue = true;
                for (String s : field.getEnumerationValues()) {
                    if (s.equals(value)) {
                        badEnumValue = false;
                        break;
                    }
                }
                if (badEnumValue) {
                    throw new BadEnumeratedFieldValueException(field, value);
                }
            } else if (field.getValueType() == String.class) {
                String error = Verifier.checkCharacterData((String) value);
                if (error != null) {
                    throw new IllegalArgumentException("Bad field value: " + field.getName() + ", errorMessage=" + error);
                }
            }
        }
        // The raw cast retypes the field's constraint list as List<Constraint>.
        for (Constraint c : (List<Constraint>) (List) field.getConstraints()) {
            if (value != null && !c.conformsToConstraint(value)) {
                return false;
            }
        }
        if (value == null) {
            values.remove(code);
        } else {
            values.put(code, value);
        }
        return true;
    }

    /**
     * With no type, the name is the code up to its first '-'. For example, "Primer-12" gives
     * "Primer", and a code with no '-' is returned whole.
     */
    public String getName() {
        if(getNoteType() == null){
            if(noteTypeCode.contains("-")){
                return noteTypeCode.substring(0, noteTypeCode.indexOf("-"));
            }else{
                return noteTypeCode;
            }
        }
        return getNoteType().getName();
    }

    /**
     * Filled on the first type-less getFields call from the values present at that moment; later
     * calls return the same list.
     */
    private List<DocumentNoteField> cachedFields = null;

    public List<DocumentNoteField> getFields() {
        if (getNoteType() != null) {
            return getNoteType().getFields();
        }
        synchronized(this) {
            if (cachedFields == null) {
                cachedFields = new ArrayList<>();
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    // Each synthetic field takes its name from the decoded code, an empty
                    // description, the code itself, and the value's runtime class as its value
                    // type.
                    DocumentNoteField field = new Field(decodeFieldName(entry.getKey()),
                            "", entry.getKey(), entry.getValue().getClass()).asDocumentNoteField();
                    cachedFields.add(field);
                }
            }
            return cachedFields;
        }
    }

    public Object getFieldValue(String code) {
        return values.get(code);
    }


    public String getNoteTypeCode() {
        return noteTypeCode;
    }

    /**
     * '_' is replaced first so the underscores introduced for newline, tab, '<' and '>' are not
     * escaped again; for example, "a_b\n" becomes "a_01b_02".
     */
    public static String escapeValue(String value) {
        return value.replaceAll("_", "_01").replaceAll("\n", "_02").replaceAll("\t", "_03").replaceAll("<", "_04")
                .replaceAll(">", "_05");
    }

    /**
     * "_01" is undone last so that a restored '_' cannot join the following text into another
     * code. For example, escapeValue("_02") gives "_0102", which unescapes back to "_02" rather
     * than to a newline.
     */
    public static String unescapeValue(String value) {
        //don't ever reverse this order
        return value.replaceAll("_02", "\n").replaceAll("_03", "\t").replaceAll("_04", "<").
                replaceAll("_05", ">").replaceAll("_01", "_");
    }

    /**
     * Only '<' and '>' are replaced, as numeric references; '&' and quotes pass through unchanged.
     */
    public static String escapeHtml(String value) {
        return value.replaceAll("<", "&#060;").replaceAll(">", "&#062;");
    }

    /**
     * Starts at Version6_0 and raises it to the highest version any stored value needs, as
     * reported by NoteValueUtilities; an empty note gives Version6_0.
     */
    public Geneious.MajorVersion getVersionSupport(VersionSupportType versionSupportType) {
        Geneious.MajorVersion version = Geneious.MajorVersion.Version6_0;
        for (Object value : values.values()) {
            version = Geneious.MajorVersion.max(version, NoteValueUtilities.getVersionSupport(versionSupportType, value));
        }
        return version;
    }

    /**
     * Uses the running major version and reports no progress.
     */
    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    public Element toXML(Geneious.MajorVersion version, ProgressListener progressListener) {

        Element root = new Element("XMLSerialisableRootElement");
        // The type code is encoded so that fromXML can restore it with decodeFileName.
        root.setAttribute("code", encodeFileName(getNoteTypeCode()));
        NoteValueUtilities.writeMap(version, root, "fields", null, values, false);
        return root;
    }

    /**
     * An old-format root keeps its fields directly under the root, so a root with no "fields"
     * child is read that way. (The "type" attribute is on every note XMLSerializer writes, so it
     * doesn't mark the old format.) A missing code throws before the current values are cleared.
     */
    public void fromXML(Element root) throws XMLSerializationException {
        String codeString = root.getAttributeValue("code");
        if (codeString != null) {
            noteTypeCode = decodeFileName(codeString);
        } else {
            throw new XMLSerializationException("note type code not found");
        }

        // A root with no "fields" child is read as the old layout.
        Element nodeWithFields = root.getChild("fields");
        values.clear();
        if (nodeWithFields==null) {
            NoteValueUtilities.readMap(root, null, values);
        } else {
            NoteValueUtilities.readMap(nodeWithFields, null, values);
        }
    }

    /**
     * After PrivateApiUtilities.fileNameEncode runs, each listed punctuation character and the
     * space become '_' followed by a two-character code; for example, '?' becomes "_3F" and ' '
     * becomes "_20".
     */
    public static String encodeFileName(String originalName) {
        originalName = PrivateApiUtilities.fileNameEncode(originalName);
        originalName = originalName.replace("?", "_3F").replace("`", "_60").replace("!", "_69");
        originalName = originalName.replace("@", "_40").replace(";", "_3B").replace(",", "_2C");
        originalName = originalName.replace("(", "_98").replace(")", "_97");
        originalName = originalName.replace("{", "_7B").replace("}", "_7D");
        originalName = originalName.replace("[", "_5B").replace("]", "_5D");
        originalName = originalName.replace("|", "_7C").replace("<", "_3C").replace(">", "_3E");
        originalName = originalName.replace("\"", "_22").replace("'", "_96").replace("=", "_3D");
        originalName = originalName.replace(" ", "_20");
        originalName = originalName.replace("#", "_23").replace("*", "_99");
        originalName = originalName.replace("&", "_26").replace("^", "_5E").replace("$", "_24").replace("~", "_7E");
        return originalName;
    }

    /**
     * Reverses the table from encodeFileName, starting with "_20", then deletes every "_00" and
     * finishes with PrivateApiUtilities.fileNameDecode; for example, "x_3Dy" becomes "x=y" before
     * that final step.
     */
    public static String decodeFileName(String encodedName) {
        encodedName = encodedName.replace("_20", " ");
        encodedName = encodedName.replace("_3F", "?").replace("_69", "!").replace("_23", "#").replace("_26", "&");
        encodedName = encodedName.replace("_22", "\"").replace("_98", "(").replace("_97", ")");
        encodedName = encodedName.replace("_7B", "{").replace("_7C", "|").replace("_7D", "}");
        encodedName = encodedName.replace("_5B", "[").replace("_3B", ";").replace("_5D", "]");
        encodedName = encodedName.replace("_96", "'");
        encodedName = encodedName.replace("_2C", ",");
        encodedName = encodedName.replace("_3C", "<").replace("_3E", ">");
        encodedName = encodedName.replace("_99", "*").replace("_24", "$").replace("_5E", "^");
        encodedName = encodedName.replace("_3D", "=").replace("_40", "@").replace("_60", "`").replace("_7E", "~");
        encodedName = encodedName.replace("_00", "");

        return PrivateApiUtilities.fileNameDecode(encodedName);
    }
}
