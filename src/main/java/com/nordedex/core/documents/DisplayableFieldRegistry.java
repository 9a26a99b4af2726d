package com.nordedex.core.documents;

import com.nordedex.geneious.common.DocumentFieldDefinitions;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.common.privateapi.PrivateDatabaseServices;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.utilities.GeneticCodeChangeNotifier;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

import unnamed.DebugLog;

/**
 * Maintains a registry of all document fields that are displayable anywhere in Geneious.
 */
public class DisplayableFieldRegistry {

    /**
     * Created during class initialization. The constructor reads saved fields from storage, so
     * both initialize() and reset() trigger that load.
     */
    private static DisplayableFieldRegistry instance = new DisplayableFieldRegistry();

    /**
     * Registers document fields for a document class.
     *
     * @param documentClass The document class that the fields pertain to
     * @param newFields     The new fields to be saved
     * @return The updated list of fields that are applicable for the specified document
     */
    public static synchronized List<Field> mergeDisplayableFields(Class<? extends PluginDocument> documentClass,
                                                                  List<Field> newFields) {
        instance.applyFieldUpdates(documentClass, newFields);
        return getDisplayableFields(documentClass);
    }


    /**
     * Removes fields from the specified document class.
     *
     * @param documentClass The document class for which the fields are to be removed
     * @param fieldCodes    The field codes of the displayable fields to remove
     */
    public static synchronized void removeFields(Class<? extends PluginDocument> documentClass, List<String> fieldCodes) {
        instance.removeFieldsByCode(documentClass, fieldCodes);
    }

    /**
     * Registers a global displayable field which will be displayable for any document type
     * @param field The field to register.
     */
    public static synchronized void registerField(Field field) {
        // Global fields are stored and persisted under DummyGeneralPluginDocument's class name.
        mergeDisplayableFields(DummyGeneralPluginDocument.class, Collections.singletonList(field));
    }

    /**
     * Returns a list of all standard and registered displayable fields.
     *
     * @return the standard fields, fields registered with {@link #registerField(Field)} and all registered (using {@link #mergeDisplayableFields(Class, java.util.List)}).
     */
    public static synchronized List<DocumentField> getAllFields() {
        // Standard fields come first, and a registered field equal to a standard one keeps the
        // standard field's position.
        LinkedHashSet<DocumentField> allFields = new LinkedHashSet<DocumentField>(DocumentField.ALL_STANDARD_FIELDS);

        for (Field field : instance.fieldsByCode.values()) {
            allFields.add(field.asDocumentField());
        }

        return new ArrayList<DocumentField>(allFields);
    }

    /**
     * Use to store fields that are global i.e. those that will be merged in for any document type
     */
    private static final class DummyGeneralPluginDocument extends AbstractPluginDocument {
        public String getName() {
            return null;
        }

        public String getDescription() {
            return null;
        }

        public String toHTML() {
            return null;
        }
    }


    /**
     * Returns a list of the default fields for the specified document class as well as any
     * fields registered with {@link #mergeDisplayableFields(Class, List)}
     *
     * @param documentClass the document class for which the fields are to be returned
     * @return an unmodifiable list of fields that can be displayed in full
     */
    public static synchronized List<Field> getDisplayableFields(Class<? extends PluginDocument> documentClass) {
        // This is an unmodifiable view of the live per-class list, so later merges and removals
        // show through it.
        return Collections.unmodifiableList(instance.loadDisplayableFields(documentClass));
    }

    public static synchronized List<Field> getUnmodifiableDefaultFields(Class<? extends PluginDocument> documentClass) {
        return Collections.unmodifiableList(instance.getCachedDefaultFields(documentClass));
    }

    public static synchronized Field getFieldByCode(String fieldCode) {
        return instance.lookupField(fieldCode);
    }

    private Map<String, List<Field>> displayedFieldsByClass = new HashMap<String, List<Field>>();
    private Map<String, List<Field>> defaultFieldsByClass = new HashMap<String, List<Field>>();
    private Map<String, Field> fieldsByCode = new HashMap<String, Field>();
    private Set<String> loadedClassNames = new HashSet<String>();

    static {
        // When the genetic code changes, the registered genetic code field gets the current
        // enumeration values. The lookup takes the registry lock; the update itself runs outside
        // it.
        GeneticCodeChangeNotifier.addListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                Field geneticCodeField = getFieldByCode(DocumentField.GENETIC_CODE_FIELD.getCode());
                if (geneticCodeField != null) {
                    geneticCodeField.setEnumeratedType(true, DocumentField.GENETIC_CODE_FIELD.getEnumerationValues());
                }
            }
        });
    }

    /**
     * Saved fields are loaded first and standard fields registered after. For a shared code,
     * getFieldByCode therefore returns the standard field, while the class's displayed list keeps
     * the saved one.
     */
    private DisplayableFieldRegistry() {
        loadFieldsFromHiddenFolder();

        for (DocumentField documentField : DocumentField.ALL_STANDARD_FIELDS) {
            fieldsByCode.put(documentField.getCode(), new Field(documentField));
        }
    }

    /**
     * Overrides of standard fields are dropped first. Storage is written only if the class list
     * changed. The new Field objects are registered by code in either case, replacing earlier ones
     * with the same code.
     */
    private void applyFieldUpdates(Class<? extends PluginDocument> documentClass, List<Field> newFields) {
        List<Field> filteredNewFields = filterOutOverrides(newFields);
        String className = documentClass.getName();
        List<Field> loadedFields = loadDisplayableFields(documentClass);
        boolean needToUpdate = mergeInto(filteredNewFields, loadedFields);
        if (needToUpdate) {
            DebugLog.info("saving displayable fields for " + className);
            persistFields(className);
        }
        registerFields(filteredNewFields);
    }

    /**
     * Removed fields stay registered by code, and the list is persisted even when nothing matched.
     */
    private void removeFieldsByCode(Class<? extends PluginDocument> documentClass, List<String> fieldCodes) {
        String className = documentClass.getName();
        List<Field> loadedFields = loadDisplayableFields(documentClass);
        Set<Field> fieldsToRemove = new HashSet<Field>();
        for (Field field : loadedFields) {
            if (fieldCodes.contains(field.getCode())) {
                fieldsToRemove.add(field);
            }
        }
        loadedFields.removeAll(fieldsToRemove);
        persistFields(className);
    }

    /**
     * Merges the Fields from the source into the destination. If a field is a new field it is always added to the list.
     * However, if a field with that code already exists but is not equal, the one already in the list will be replaced.
     *
     * @param source      the fields to add into the destination, overwriting any fields that already exist in the destination that have the same codes.
     * @param destination the destination into which the fields should be added.
     * @return true if the destination was modified
     */
    private boolean mergeInto(List<Field> source, List<Field> destination) {
        // Equal fields are left alone. A differing field with the same code replaces the first
        // match, and the replacement is appended at the end rather than in the old position. The
        // break right after remove stops iteration over the modified list.
        boolean modified = false;
        for (Field field : source) {
            if (!destination.contains(field)) {
                for (Field existingField : destination) {
                    if (existingField.getCode().equals(field.getCode())) {
                        destination.remove(existingField);
                        break;
                    }
                }
                destination.add(field);
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Returns the live, mutable list for the class. Defaults are merged at most once per class per
     * registry, including into lists loaded from storage. That merge is not persisted here.
     */
    private List<Field> loadDisplayableFields(Class<? extends PluginDocument> documentClass) {
        String className = documentClass.getName();
        List<Field> loadedFields = displayedFieldsByClass.get(className);
        if (loadedFields == null) {
            loadedFields = new ArrayList<Field>();
            displayedFieldsByClass.put(className, loadedFields);
            registerFields(loadedFields);
        }

        if (!loadedClassNames.contains(className)) {
            loadedClassNames.add(className);
            List<Field> defaultFields = getCachedDefaultFields(documentClass);
            mergeInto(defaultFields, loadedFields);
        }

        return loadedFields;
    }

    private List<Field> getCachedDefaultFields(Class<? extends PluginDocument> documentClass) {
        String className = documentClass.getName();
        List<Field> defaultFields = defaultFieldsByClass.get(className);
        if (defaultFields == null) {
            // Defaults are built once per class name and cached as unmodifiable.
            defaultFields = Collections.unmodifiableList(createDefaultFields(documentClass));

            defaultFieldsByClass.put(className, defaultFields);
        }
        return defaultFields;
    }

    /**
     * @param field The field to check
     * @return True if {@code field} is a custom field for a document type that has overridden one of the document fields
     *         with the same code
     */
    private static boolean isStandardFieldOverride(Field field) {
        // A field counts as an override only if it differs from the standard field. Modified date
        // is matched by name ignoring case; description and percent GC are matched by code. The
        // standard fields themselves pass.
        return ((field.getName().equalsIgnoreCase(PluginDocument.MODIFIED_DATE_FIELD.getName()) && !field.asDocumentField().equals(PluginDocument.MODIFIED_DATE_FIELD)) ||
                (field.getCode().equals(DocumentField.DESCRIPTION_FIELD.getCode()) && !field.asDocumentField().equals(DocumentField.DESCRIPTION_FIELD)) ||
                (field.getCode().equals(OligoSequenceDocument.PERCENT_GC_FIELD.getCode()) && !field.asDocumentField().equals(OligoSequenceDocument.PERCENT_GC_FIELD)));
    }


    private static List<Field> filterOutOverrides(List<Field> fields) {
        List<Field> filteredFields = new ArrayList<Field>();
        for (Field field : fields) {
            if (!isStandardFieldOverride(field)) {
                filteredFields.add(field);
            }
        }
        return filteredFields;
    }

    private static List<Field> createDefaultFields(Class<? extends PluginDocument> documentClass) {
        // Add default Fields
        List<Field> defaultFields = new ArrayList<Field>();
        try {
            // Needs a callable no-argument constructor. Any exception while creating the example
            // or reading its fields is swallowed, and only fields from DocumentFieldDefinitions
            // are used.
            PluginDocument example = documentClass.newInstance();
            List<DocumentField> displayableFields = example.getDisplayableFields();

            if (displayableFields != null) {
                //convert DocumentFields to Fields
                for (DocumentField displayableField : displayableFields) {
                    Field f = new Field(displayableField);
                    if (!isStandardFieldOverride(f)) {
                        defaultFields.add(f);
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // fields defined for the document class elsewhere
        List<DocumentField> dependentFields = DocumentFieldDefinitions.getFieldsForDocumentClass(documentClass);
        // These fields are added without the override filter.
        for (DocumentField field : dependentFields) {
            defaultFields.add(new Field(field));
        }
        return defaultFields;
    }

    private static WritableDatabaseService getPrivateService() {
        WritableDatabaseService savedFieldsService;

        savedFieldsService = PrivateDatabaseServices.getRootService();

        return savedFieldsService;
    }

    private static final String HIDDEN_FOLDER_NAME = "displayableFields";

    private static WritableDatabaseService getDisplayableFieldsFolder(WritableDatabaseService serviceRoot) throws DatabaseServiceException {
        WritableDatabaseService hiddenFolderService;

        if (serviceRoot != null) {
            hiddenFolderService = serviceRoot.getHiddenFolder(HIDDEN_FOLDER_NAME, true);
        } else {
            hiddenFolderService = null;
        }
        return hiddenFolderService;
    }

    private void persistFields(String className) {
        List<Field> fields = displayedFieldsByClass.get(className);
        // The XML is built now, on the calling thread, so it holds the list as it is at this call.
        // Only the write is deferred through ThreadUtilities.invokeLater.
        final Element se = DisplayableFieldXml.toXml(Geneious.getMajorVersion(), HIDDEN_FOLDER_NAME, fields);
        final String fClassName = className;
        ThreadUtilities.invokeLater(
                new Runnable() {
                    @Override
                    public void run() {
                        WritableDatabaseService savedFieldsService = getPrivateService();

                        try {
                            WritableDatabaseService hiddenFolderService = getDisplayableFieldsFolder(savedFieldsService);
                            // Without a root service or hidden folder, nothing is saved.
                            if (hiddenFolderService != null) {
                                hiddenFolderService.addHiddenElement(fClassName, se, ProgressListener.EMPTY);
                            }
                        } catch (DatabaseServiceException e) {
                            if(savedFieldsService != null && savedFieldsService.hasShutdownOrStartedShuttingDown()) {
                                // failures while the service is shutting down are ignored
                                return;
                            }
                            e.printStackTrace();
                            // In tests the failure is rethrown; otherwise it is only logged.
                            if (TestGeneious.isRunningTest()) {
                                throw new RuntimeException(e);
                            } else {
                                ErrorLogger.logError("Failed to save document field definitions", e);
                            }
                        }
                    }
                }
        );
    }

    private void loadFieldsFromHiddenFolder() {
        try {
            WritableDatabaseService savedFieldsService = getPrivateService();
            WritableDatabaseService hiddenFolderService = getDisplayableFieldsFolder(savedFieldsService);
            if (hiddenFolderService == null) {
                return;
            }

            // Each hidden element name is a document class name as written by persistFields.
            // Overrides saved earlier are filtered out on load.
            for (String hiddenElementName : hiddenFolderService.getHiddenElementNames()) {
                Element hiddenElement = hiddenFolderService.getHiddenElement(hiddenElementName, ProgressListener.EMPTY);
                List<Field> newFields = filterOutOverrides(DisplayableFieldXml.fromXml(hiddenElement));
                displayedFieldsByClass.put(hiddenElementName, newFields);
                registerFields(newFields);
            }
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
            // In tests this rethrows out of the constructor. Otherwise fields already loaded are
            // kept.
            if (TestGeneious.isRunningTest()) {
                throw new RuntimeException(e);
            } else {
                ErrorLogger.logError("Failed to load document field definitions", e);
            }
        }
    }

    private void registerFields(List<Field> fields) {
        for (Field field : fields) {
            fieldsByCode.put(field.getCode(), field);
        }
    }

    private Field lookupField(String fieldCode) {
        return fieldsByCode.get(fieldCode);
    }

    /**
     * Calling this causes the DisplayableFieldRegistry to be created, which loads the saved fields.
     */
    public static void initialize() {

    }

    public static void reset() {
        // Drops all caches, including the record of which classes had defaults merged, and reloads
        // saved fields. Lists returned earlier still refer to the old registry.
        instance = new DisplayableFieldRegistry();
    }
}
