/*
 * Presents a list of annotated documents as a Swing table: each row is a document and each visible
 * column is a document field. Columns are built once, at construction, from an optional sort
 * field, a supplied collection of fields and then each document's own displayable fields. Whether
 * each column is shown is read from Java Preferences, in a per-table node when the table is
 * locked. Cell reads go first to an optional field store and then to the document. Cell edits
 * either change a note field on the document or set a document field, optionally through a
 * partially writable database service, then save the document and notify listeners.
 */
package com.nordedex.iseek.doctable;

import ca.odell.glazedlists.GlazedLists;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentFieldStore;
import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.Note;
import com.nordedex.core.documents.NoteType;
import com.nordedex.core.documents.DisplayableFieldRegistry;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.PartiallyWritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;

import java.awt.Component;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import unnamed.DebugLog;
import unnamed.StringComparison;

public class DocumentTableModel extends AbstractTableModel {
    private List<AnnotatedPluginDocument> documents;
    /**
     * Keyed by visible column index, not by field code; entries are added only in addField, when
     * the field comes from a note on a real document, and isAnnotationColumn simply tests for a
     * key here.
     */
    private Map<Integer, NoteType> annotationDefinitions = new HashMap<Integer, NoteType>();
    private Map<Integer, Field> annotationFields = new HashMap<Integer, Field>();

    /**
     * When the table is locked, visibility flags go to a child node named by uniqueId, so this
     * table's column choices are kept apart from the shared package-level node that unlocked
     * tables use.
     */
    private Preferences getPrefs() {
        Preferences prefs = Preferences.userNodeForPackage(DocumentTableModel.class);
        if(columnLocked) {
            prefs = prefs.node(uniqueId);
        }
        return prefs;
    }

    public static final String KEY_ICON = "IconColumn"; //this is the key used in the preferences and the code of Field

    private DocumentFieldStore propertiesProvider;

    /**
     * Static, so it is shared by every instance; only unlocked models increment it, and each model
     * compares it against the value it captured when it was created.
     */
    private static int stateChangeCount = 0;

    private int lastStateChange = stateChangeCount;

    private boolean columnLocked;
    private final String uniqueId;
    private boolean editable;
    private boolean isDeletedItemsFolder;

    private PartiallyWritableDatabaseService partiallyWritableService;
    /**
     * Preference keys are a field code plus this suffix; a stored true means the column is hidden.
     */
    private static final String HIDDEN_BY_CODE = ".hiddenByCode";

    /**
     * A single shared instance, so isEditableColumn can recognise the icon column by reference
     * comparison.
     */
    private static final Field ICON_FIELD = new Field("Icon", "", KEY_ICON, DocumentIcon.class);
    private ArrayList<Field> visibleColumnFields = new ArrayList<Field>();
    private ArrayList<Field> allColumnFields = new ArrayList<Field>();

    /**
     * Holds every column code added so far; addField uses it to reject duplicates and
     * getFieldsOnDocument uses it to skip codes that are already columns.
     */
    private Set<String> allColumnFieldCodes = new HashSet<String>();

    public AnnotatedPluginDocument getDocument(int rowIndex) {
        return documents.get(rowIndex);
    }

    public int getRowCount() {
        return documents.size();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        return getColumnValue(getDocument(rowIndex), columnIndex);
    }

    /**
     * @param documents                 document list
     * @param mostCommonFields          fields to add as columns
     * @param isTableLocked             is the state of this table locked.
     *                                  If locked then changes to the column state will not be saved as the default column state
     * @param uniqueID                  if the column state is locked, a unique name for saving the state to
     */
    public DocumentTableModel(List<AnnotatedPluginDocument> documents, Collection<DocumentField> mostCommonFields, DocumentField initialSortOrder,
                              DocumentFieldStore propertiesProvider, boolean isTableLocked, String uniqueID, PartiallyWritableDatabaseService partiallyWritableService,
                              boolean editable, boolean isDeletedItemsFolder) {
        this.documents = documents;
        this.columnLocked = isTableLocked;
        this.uniqueId = uniqueID;
        this.partiallyWritableService = partiallyWritableService;
        this.propertiesProvider = propertiesProvider;
        this.editable = editable;
        this.isDeletedItemsFolder = isDeletedItemsFolder;
        createCommonFields(documents, mostCommonFields, initialSortOrder);
    }

    public void setDocuments(List<AnnotatedPluginDocument> documents) {
        this.documents = documents;
    }

    public ArrayList<Field> getAllColumns() {
        return allColumnFields;
    }

    public List<Field> getVisibleColumns() {
        return visibleColumnFields;
    }

    public int getColumnCount() {
        return visibleColumnFields.size();
    }

    public String getColumnName(int iCol) {
        return visibleColumnFields.get(iCol).getName();
    }

    /**
     * Matches on display name rather than code and returns the first match, or -1 when no visible
     * column has that name.
     */
    public int getColumnIndex(String colName) {
        List<Field> fields = getVisibleColumns();
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equals(colName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only the stored preference changes here; visibleColumnFields is untouched, so the change
     * shows only in a model built afterwards. Removing the legacy name-based key matters because
     * addField gives that key priority over the code-based one.
     */
    public void setColumnVisible(String colCode, String colName, boolean visible) {

        DebugLog.debug("set column visible =" + colCode + "=" + visible);

        if (!columnLocked) {
            stateChangeCount++;
        }

        getPrefs().putBoolean(colCode + HIDDEN_BY_CODE, !visible);
        getPrefs().remove(colName + ".hidden");
    }

    public String getColumnName(String columnCode) {
        for (Field field : visibleColumnFields) {
            if (field.getCode().equals(columnCode)) {
                return field.getName();
            }
        }
        return null;
    }

    /**
     * Visibility is decided before the duplicate check. A legacy "<name>.hidden" key wins if it
     * exists; otherwise "<code>.hiddenByCode" is read. The default is the inverse of
     * visible-by-default, so a field that is visible by default and has no stored keys reads false
     * and is shown. Every accepted field goes into allColumnFields, but only visible ones become
     * columns.
     */
    private void addField(Field field, AnnotatedPluginDocument doc, boolean forceShow) {

        String code = field.getCode();
        String name = field.getName();
        boolean visible;

        if (getPrefs().get(name + ".hidden", null) != null) {
            visible = !getPrefs().getBoolean(name + ".hidden", !field.isVisibleByDefault());
        }
        else {
            visible = !getPrefs().getBoolean(code + HIDDEN_BY_CODE, !field.isVisibleByDefault());
        }
        // A repeated code throws in non-release builds and is silently ignored in release builds.
        // Since callers exclude codes that are already present, this check only trips on a code
        // repeated within one input list.
        if (!allColumnFieldCodes.add(field.getCode())) {
            if (!ProductInfo.isRelease()) {
                throw new IllegalStateException("Document " + doc.getName() + " has duplicate displayable field for " + field + ". All fields:" + doc.getExtendedDisplayableFields());
            }
            return;
        }
        allColumnFields.add(field);


        DebugLog.debug(code + " get visible (" + name + ") =" + visible);

        if (!visible) return;

        visibleColumnFields.add(field);

        // Note-backed fields are recorded against the index they were just appended at, which is
        // why they must be registered only after being added to visibleColumnFields.
        if (forceShow && doc != null) {
            annotationDefinitions.put(visibleColumnFields.indexOf(field), AnnotatedDocumentImplementation.getNoteTypeForCode(code));
            annotationFields.put(visibleColumnFields.indexOf(field), AnnotatedDocumentImplementation.getNoteField(code));
        }
    }

    /**
     * Requires the document to be an AnnotatedDocumentImplementation, because of the cast below.
     * Fields already present are excluded, so each document can only contribute codes that no
     * earlier document or supplied field has added.
     */
    private void addFields(AnnotatedPluginDocument doc) {
        if (doc == null) {
            assert false : "Cannot update fields for null document";
            return;
        }
        List<Field> allFields = getFieldsOnDocument(doc, allColumnFieldCodes);
        if (allFields.isEmpty()) {
            return;
        }
        List<Field> fieldsFromNotes = ((AnnotatedDocumentImplementation)doc).getFieldsFromNotes();
        for (Field field : allFields) {
            addField(field, doc, fieldsFromNotes.contains(field));
        }
    }

    /**
     * The icon field is listed first unless it is already a column. A field is included when it is
     * a standard field (other than notes) or its value on this document is neither null nor an
     * empty string. The deleted-items original-location field is dropped outside the deleted-items
     * folder.
     */
    private List<Field> getFieldsOnDocument(AnnotatedPluginDocument doc, Set<String> excludeCodes) {
        List<DocumentField> fieldsList = doc.getExtendedDisplayableFields();
        List<Field> fields = new ArrayList<Field>();
        if (!excludeCodes.contains(ICON_FIELD.getCode())) {
            fields.add(ICON_FIELD);
        }
        for (DocumentField documentField : fieldsList) {
            if (excludeCodes.contains(documentField.getCode())) {
                continue;
            }
            if(!isDeletedItemsFolder && documentField.getCode().equals(DocumentField.DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD.getCode())) {
                continue;
            }
            Object value = doc.getFieldValue(documentField);
            if (showFieldEvenIfEmpty(documentField) || (value != null && !value.equals(""))) {
                fields.add(new Field(documentField));
            }
        }
        return fields;
    }

    /**
     * Filled with every standard field code except the notes field. These columns appear even when
     * a document has no value for them.
     */
    private static Set<String> fieldsToShowEvenIfEmpty = new HashSet<String>();

    static {
        for (DocumentField f : DocumentField.ALL_STANDARD_FIELDS) {
            String code = f.getCode();
            if (!code.equals(DocumentField.NOTES.getCode())) {
                fieldsToShowEvenIfEmpty.add(code);
            }
        }
    }

    private static boolean showFieldEvenIfEmpty(DocumentField field) {
        return fieldsToShowEvenIfEmpty.contains(field.getCode());
    }


    /**
     * The order sets the column order: the sort field comes first, so it is column 0 if visible,
     * then the supplied fields without repeating it, then fields found on the documents. Supplied
     * fields are added with no document, so they are never registered as annotation columns, even
     * when their code belongs to a note.
     */
    private void createCommonFields(List<AnnotatedPluginDocument> documents, Collection<DocumentField> columns, DocumentField initialSortOrder) {
        if (initialSortOrder != null) {
            addField(new Field(initialSortOrder), null, false);
        }
        for (DocumentField field : columns) {
            if (field.equals(initialSortOrder)) {
                continue;
            }
            addField(new Field(field), null, false);
        }
        for (AnnotatedPluginDocument doc : documents) {
            addFields(doc);
        }

        DebugLog.debug("created " + visibleColumnFields.size() + " common fields");
    }

    /**
     * Returns a tooltip-style hint only when the description is non-empty and differs from the
     * name; otherwise returns null.
     */
    public String getColumnHint(int iCol) {
        Field f = visibleColumnFields.get(iCol);
        String desc = f.getDescription();
        String name = f.getName();
        if (desc != null && desc.length() > 0 && !desc.equals(name)) {
            return desc;
        }
        return null;
    }

    public Class getColumnClass(int columnIndex) {
        return visibleColumnFields.get(columnIndex).getType();
    }


    /**
     * The icon column builds a new DocumentIcon on every call. A non-null value from the field
     * store overrides the document's own value. String values in annotation columns are passed
     * through Note.unescapeValue before display.
     */
    public Object getColumnValue(AnnotatedPluginDocument doc, int columnIndex) {

        if (doc == null) return null;

        String code = visibleColumnFields.get(columnIndex).getCode();

        if (code.equals(KEY_ICON)) {
            return new DocumentIcon(doc.getDocumentIcons(), doc);
        }

        if (propertiesProvider != null) {
            Object val = propertiesProvider.getDocumentFieldValue(doc, code);
            if (val != null) return val;
        }

        Object vl = ((AnnotatedDocumentImplementation)doc).getFieldValueInternal(code);
        if (vl != null && isAnnotationColumn(columnIndex) && getColumnClass(columnIndex) == String.class) {
            vl = Note.unescapeValue(vl.toString());
        }
        return vl;
    }

    public boolean isAnnotationColumn(int columnIndex) {
        return annotationDefinitions.keySet().contains(columnIndex);
    }

    public boolean isEditableColumn(int columnIndex) {
        // A field flagged never-editable is refused here; any other column except the icon column
        // counts as editable, before isCellEditable applies its service and per-document checks.
        if (columnIndex == -1) return false; //this can happen if we accidentally click outside the bounds of the table

        Field f = visibleColumnFields.get(columnIndex);
        if (f == ICON_FIELD) {
            return false;
        }

        if (f.asDocumentField().isNeverEditable()) {
            return false;
        }

        return true;
    }

    public NoteType getAnnotaionDefinitionAt(int annotationColumnIndex) {
        return annotationDefinitions.get(annotationColumnIndex);
    }
    public Field getAnnotationDefinitionFieldAt(int columnIndex) {
        return annotationFields.get(columnIndex);
    }

    public Field getColumnFieldAt(int columnIndex) {
        return visibleColumnFields.get(columnIndex);
    }

    /**
     * Assumes the header's column model lists columns in the same order as visibleColumnFields and
     * has at least as many of them. The icon and unread columns cannot be resized. The icon header
     * keeps the default renderer's look but shows a blank label.
     */
    public void setDefaultColumnState(final JTableHeader h) {
        for (int i = 0; i < visibleColumnFields.size(); i++) {
            TableColumn column = h.getColumnModel().getColumn(i);
            String code = visibleColumnFields.get(i).getCode();
            column.setResizable(!code.equals(KEY_ICON) && !code.equals(DocumentField.UNREAD_FIELD.getCode()));

            if (code.equals(KEY_ICON)) {
                column.setHeaderRenderer(new TableCellRenderer() {
                    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                        Component comp = h.getDefaultRenderer().getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                        if (comp instanceof JLabel) {
                            ((JLabel) comp).setText(" ");
                        }
                        return comp;
                    }
                });
            }
            // Unlisted codes fall back to DEFAULT_COLUMN_WIDTH; for example, the name column gets
            // 150 and any custom field gets 85.
            Integer defWidth = DEFAULT_COLUMN_WIDTHS.get(code);
            if (defWidth == null) {
                defWidth = DEFAULT_COLUMN_WIDTH;
            }
            column.setWidth(defWidth);
            column.setPreferredWidth(defWidth);
        }
    }

    public static final int DEFAULT_COLUMN_WIDTH = 85;
    public final static Map<String, Integer> DEFAULT_COLUMN_WIDTHS = new HashMap<String, Integer>();

    static {
        DEFAULT_COLUMN_WIDTHS.put(KEY_ICON, 36);
        DEFAULT_COLUMN_WIDTHS.put(DocumentField.NAME_FIELD.getCode(), 150);
        DEFAULT_COLUMN_WIDTHS.put(DocumentField.DESCRIPTION_FIELD.getCode(), 250);
        DEFAULT_COLUMN_WIDTHS.put(DocumentField.UNREAD_FIELD.getCode(), 24);
    }


    /**
     * The document argument is ignored; editability here depends only on the column.
     */
    public boolean isEditable(AnnotatedPluginDocument doc, int columnIndex) {
        return isEditableColumn(columnIndex);
    }

    private SimpleListenerManager columnValueChangedListeners = new SimpleListenerManager();

    public void addColumnValueChangedListener(SimpleListener listener) {
        columnValueChangedListeners.add(listener);
    }

    public void removeColumnValueChangedListener(SimpleListener listener) {
        columnValueChangedListeners.remove(listener);
    }

    /**
     * Returns the edited document on success, and null when nothing was changed or the edit was
     * refused or cancelled. No change is made when the old value is null and the new value is null
     * or empty, or when both are non-empty and equal. For example, old "abc" with new "abc"
     * returns null, while old "abc" with new "" goes on to clear the value.
     */
    public AnnotatedPluginDocument setColumnValue(AnnotatedPluginDocument doc, Object newValue, int columnIndex) {

        AnnotatedDocumentImplementation annotatedDoc = (AnnotatedDocumentImplementation)doc;

        Object oldValue = getColumnValue(annotatedDoc, columnIndex);

        // Decide whether to leave it unchanged, without update of modified date.
        boolean currentValueIsNull = (oldValue == null);
        boolean newValueIsEmpty = (newValue == null || newValue.equals(""));
        if ((currentValueIsNull && newValueIsEmpty) ||
                (!currentValueIsNull && !newValueIsEmpty && newValue.equals(oldValue)))
        {
            return null;
        }

        Field fieldEdited = getColumnFieldAt(columnIndex);

        boolean fieldSearchable = false;
        // The read-only warning below applies only to fields registered as displayable for this
        // document's class.
        List<Field> fields = DisplayableFieldRegistry.getDisplayableFields(annotatedDoc.getDocumentClass());

        for (Field field : fields) {
            if (field.getCode().equals(fieldEdited.getCode())) {
                fieldSearchable = true;
                break;
            }
        }

        // The warning is shown only when a value already exists. A null dialog result, like the
        // change button, lets the edit continue; any other answer cancels it.
        if (!fieldEdited.isValueEditable() && fieldSearchable && !currentValueIsNull) {

            final String dontShowKey = "changeReadOnlyField";
            final String changeButton = "Change It";
            String message = "This value is read-only because it has been provided by a database or operation.\n\nAre you sure you want to change it?";
            Object changeProvidedField =
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[] {changeButton, "Cancel"},
                    "Change Read-Only Value?", null, Dialogs.DialogIcon.WARNING), message, dontShowKey,
                    "Don't show this again");

            if (changeProvidedField != null && !changeButton.equals(changeProvidedField)) {
                return null;
            }
        }

        if (isAnnotationColumn(columnIndex)) { //the user is changing an annotation value not an actual DocumentField

            boolean success = true;
            NoteType annotationFieldType = getAnnotaionDefinitionAt(columnIndex);

            if(annotationFieldType == null) {
                Dialogs.showMessageDialog("This value cannot be modified because the note type that defines it cannot be found.", "Cannot Edit Note", null, Dialogs.DialogIcon.INFORMATION);
                return null;
            }
            Field noteField = AnnotatedDocumentImplementation.getNoteField(fieldEdited.getCode());

            // Constraints are checked only for non-empty values, so clearing a note field always
            // gets past this check.
            if(noteField != null && !newValueIsEmpty) {
                if(!noteField.conformsToConstraints(newValue)) {
                    Dialogs.showMessageDialog("The following constraints don't hold for '" + noteField.getName() + "':\n\n" + Constraint.constraintsToString(noteField.getConstraints()), "Invalid Input", null, Dialogs.DialogIcon.INFORMATION);
                    return null;
                }
            }

            // If the document already carries this note field, it is updated in place. Otherwise a
            // new note of the type is created, and its field code is taken by stripping the type
            // code and a dot from the column code; for example, column "sample.count" under type
            // "sample" sets field "count".
            if(currentValueIsNull) {    //the note exists but not the field
                boolean foundNoteField = false;
                for (Field field : annotatedDoc.getFieldsFromNotes()) {
                    if (field.getCode().equals(fieldEdited.getCode())) {
                        success = updateAnnotationField(annotatedDoc, field.getCode(), newValue);
                        foundNoteField = true;
                        break;
                    }
                }
                if(!foundNoteField) {
                    assert fieldEdited.getCode().startsWith(annotationFieldType.getCode() + ".");
                    String codeExcludingNodeType = fieldEdited.getCode().substring(annotationFieldType.getCode().length() + 1);
                    Note note = new Note(annotationFieldType);
                    note.setFieldValue(codeExcludingNodeType, newValue);
                    //create the note and set the value
                    AnnotatedPluginDocument.DocumentNotes docNotes = annotatedDoc.getDocumentNotes(true);
                    docNotes.setNote(note);
                    docNotes.saveNotes();
                    success = true;
                }
            }
            else if(newValueIsEmpty) { //newValue is null, we need to delete the field (maybe the note too if it has no fields left)
                for (Field field : annotatedDoc.getFieldsFromNotes()) {
                    if (field.getCode().equals(fieldEdited.getCode())) {
                        success = updateAnnotationField(annotatedDoc, field.getCode(), null);
                        break;
                    }
                }
            } else {
                success = updateAnnotationField(annotatedDoc, fieldEdited.getCode(), newValue);
            }

            // A false result from updateAnnotationField, which happens when the note rejects the
            // value, surfaces here as an exception rather than a dialog.
            if(!success) {
                throw new IllegalStateException("Failed to set Note Value even though we checked the constraints");
            }
        } else {
            // The service is asked first. If it throws, a message is shown and null is returned
            // before the local document is touched, so the local copy and the database stay
            // consistent. Empty input is stored as null on both sides.
            if (partiallyWritableService != null) {
                try {
                    partiallyWritableService.editDocumentField(annotatedDoc, new DocumentFieldAndValue(fieldEdited.asDocumentField(), newValueIsEmpty ? null : newValue));
                } catch (DatabaseServiceException e) {
                    Dialogs.showMessageDialog(e.getMessage(), "Could not edit " + fieldEdited.getName(), null, Dialogs.DialogIcon.INFORMATION);
                    return null;
                }
            }
            annotatedDoc.setFieldValue(fieldEdited.asDocumentField(), newValueIsEmpty ? null : newValue);
            // The modified-date field is saved with save(false); every other field uses the
            // no-argument save().
            if(fieldEdited.getCode().equals(PluginDocument.MODIFIED_DATE_FIELD.getCode())) {
                annotatedDoc.save(false);
            }
            else {
                annotatedDoc.save();
            }
        }

        // Listeners are notified only on paths that reached this point, never on the early null
        // returns.
        columnValueChangedListeners.fire();

        return annotatedDoc;
    }

    /**
     * Requires the document to already have a note of the field's type, since the note is used
     * without a null check. When every field of the type ends up null, the whole note is removed
     * instead of being stored back. Notes are saved before the document itself is saved.
     */
    public boolean updateAnnotationField(AnnotatedPluginDocument annotatedDoc, String fieldToUpdateCode, Object newValue) {

        Field f = AnnotatedDocumentImplementation.getNoteField(fieldToUpdateCode);
        NoteType type = AnnotatedDocumentImplementation.getNoteTypeForCode(fieldToUpdateCode);

        AnnotatedPluginDocument.DocumentNotes docNotes = annotatedDoc.getDocumentNotes(true);
        DocumentNote note = docNotes.getNote(type.getCode());

        boolean didSet = note.setFieldValue(f.getCode(), newValue);

        if (!didSet) return false;

        //delete the note if no fields have been set
        boolean allNotesMissing = true;
        for (DocumentNoteField field : type.getFields()) {
            Object fieldValue = note.getFieldValue(field.getCode());
                if (fieldValue != null) {
                allNotesMissing = false;
                break;
            }
        }
        if (allNotesMissing) {
            docNotes.removeNote(type.getCode());
        }
        else {
            docNotes.setNote(note);
        }
        docNotes.saveNotes();
        annotatedDoc.save();

        return true;
    }

    /**
     * Orders nulls after all non-null values, so an ascending sort of [null, 2, 1] gives [1, 2,
     * null]. Values must be Comparable, because of the cast in compare.
     */
    private Comparator nullHighestComparator = new Comparator() {
        public int compareNullsHighest(Comparable a, Comparable b) {
            if (a != null && b != null) return a.compareTo(b);
            else if (a == null && b == null) return 0; //null a, null b
            else if (a == null && b != null) return 1; //null a, b high
            else return -1; // a high, null b
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareNullsHighest((Comparable)o1, (Comparable)o2);
        }
    };

    /**
     * The comparator is chosen by the column class. Strings use the case-insensitive collator,
     * EValue columns use the null-last comparator, and other Comparable types use natural
     * ordering. Anything else is compared by toString, with null treated as the empty string.
     */
    public Comparator getColumnComparator(int columnIndex) {
        Class type = getColumnClass(columnIndex);
        if (type == String.class) {
            return stringColumnComparator;
        }
        else if (type == EValue.class) {
            return nullHighestComparator;
        }

        if (Comparable.class.isAssignableFrom(type)) {
            return GlazedLists.comparableComparator();
        }

        return toStringComparator;
    }

    private static Collator defaultCollator;
    static {
        defaultCollator = Collator.getInstance();
        // SECONDARY strength ignores case differences but still separates accented from unaccented
        // letters.
        defaultCollator.setStrength(Collator.SECONDARY); // Case insensitive
    }
    private static Comparator<Object> toStringComparator;
    static Comparator<String> stringColumnComparator;

    static {
        toStringComparator = new Comparator<Object>() { //use toString()
            public int compare(Object o1, Object o2) {
                String a = o1 == null ? "" : o1.toString();
                String b = o2 == null ? "" : o2.toString();
                return StringComparison.compareStrings(a, b);
            }
        };
        stringColumnComparator = StringComparison.fromCollator(defaultCollator);
    }

    /**
     * Stores, for every column known to the model, whether it is currently hidden, as a
     * "true"/"false" string under saved/<saveName>.
     */
    public void saveColumnState(String saveName) {
        Preferences prefs = Preferences.userNodeForPackage(DocumentTableModel.class).node("saved").node(saveName);
        for(Field field : allColumnFields) {
            prefs.put(field.getCode() + HIDDEN_BY_CODE, "" + !getVisibleColumns().contains(field));
        }
    }

    /**
     * Writes into the node named by uniqueId whether or not this table is locked. Every known
     * column is marked hidden first, so a column missing from the saved state stays hidden. If no
     * saved key reads false, the name and icon columns are forced visible so the table is not left
     * without columns. The visible columns of this model are not rebuilt.
     */
    public void loadColumnState(String saveName) {
        Preferences prefs = Preferences.userNodeForPackage(DocumentTableModel.class).node("saved").node(saveName);
        Preferences columnState = Preferences.userNodeForPackage(DocumentTableModel.class).node(uniqueId);
        for(Field field : allColumnFields) {
            columnState.put(field.getCode() + HIDDEN_BY_CODE, Boolean.TRUE.toString());
        }
        boolean atLeastOneColumnVisible = false;
        try {
            for(String key : prefs.keys()) {
                if(key.contains(HIDDEN_BY_CODE)) {
                    String val = prefs.get(key, null);
                    columnState.put(key, val);
                    if(val != null && val.toLowerCase().equals(Boolean.FALSE.toString())) {
                        atLeastOneColumnVisible = true;
                    }
                }
            }
        } catch (BackingStoreException e) {
            ErrorLogger.log(e);
        }
        if(!atLeastOneColumnVisible) {
            DebugLog.warn("Column state with no columns loaded (probably from pre-6.1.6)");
            columnState.put(DocumentField.NAME_FIELD.getCode() + HIDDEN_BY_CODE, "false");
            columnState.put(DocumentTableModel.KEY_ICON + HIDDEN_BY_CODE, "false");
        }
    }

    /**
     * Acts only when the table was locked and still is. The table's node is cleared and refilled
     * with every hidden-by-code key from the shared package node; every other combination does
     * nothing.
     */
    public static void setColumnLocked(String uniqueID, boolean wasLocked, boolean isLocked) {
        if(wasLocked && isLocked) {
            //copy default state to tablespecific state
            Preferences defaults = Preferences.userNodeForPackage(DocumentTableModel.class);
            Preferences tableSpecific = defaults.node(uniqueID);
            try {
                tableSpecific.clear();
                for(String key : defaults.keys()) {
                    if(key.contains(HIDDEN_BY_CODE)) {
                        tableSpecific.put(key, defaults.get(key, null));
                    }
                }
            } catch (BackingStoreException e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * A locked table never reports a change; an unlocked one reports true once any unlocked model
     * has changed a column since this model was created.
     */
    public boolean hasChanged() {
        if (columnLocked) return false;
        return lastStateChange != stateChangeCount;
    }

    /**
     * Checks run in this order: invalid index, then no service and not editable, then the icon
     * column, then the service's per-document permission (which also refuses a missing document),
     * and finally the column-level rules.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        if(columnIndex < 0) {
            return false;
        }
        if(partiallyWritableService == null && !editable) {
            return false;
        }
        Field columnFieldAt = getColumnFieldAt(columnIndex);
        if(columnFieldAt.getCode().equals(KEY_ICON)) {
            return false;
        }
        if(partiallyWritableService != null) {
            AnnotatedPluginDocument doc = getDocument(rowIndex);
            if(doc == null || !partiallyWritableService.canEditDocumentField(doc, columnFieldAt.asDocumentField())) {
                return false;
            }
        }
        return isEditableColumn(columnIndex);
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        setColumnValue(getDocument(rowIndex), value, columnIndex);
    }
}
