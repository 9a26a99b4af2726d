/*
 * Wraps a plugin document in a record that keeps its name, fields, notes, references and version
 * data in maps, so the record can be listed, searched and saved without loading the document.
 * Records are built from a live document through initializeFromDocument, or from stored XML
 * through loadFromXml, which leaves the plugin XML to an ElementProvider. Loading goes through
 * getElementForLoad, which picks the first available XML source, then runs fromXML on a proxy
 * instance that is cached weakly. Saves pass from saveDocumentNow through saveAndNotifyListeners
 * and saveInBackground to saveToPersistentStorage. Reference index lists point into one list of
 * record strings, and the maps are guarded by a private lock.
 */
package com.nordedex.core.documents;

import ca.odell.glazedlists.TextFilterable;

import com.nordedex.components.DelayDialog;
import com.nordedex.components.ProgressTask;
import com.nordedex.core.services.SourceLookup;
import com.nordedex.geneious.common.DocumentFieldSync;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.documents.DocumentTypeRegistry;
import com.nordedex.geneious.common.documents.SaveConfirmations;
import com.nordedex.geneious.common.privateapi.PrivateDocumentGuard;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.CoreDocumentUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryFieldImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentListener;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.ReferencedDocumentUtilities;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializableWithProgress;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GarbageCollectionNotifier;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.UtilitiesAccessor;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.ExceptionRules;
import com.nordedex.utilities.GeneiousDirectories;
import com.nordedex.utilities.LongDisplayedAsBytes;
import com.nordedex.utilities.MapReference;
import com.nordedex.utilities.MemoryEfficientHashMap;
import com.nordedex.utilities.VersionUtilities;
import com.nordedex.utilities.XmlUtilities;

import java.awt.Color;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import unnamed.DebugLog;

/**
 * The class is final, while checkPluginDocumentClass requires wrapped document classes to be
 * non-final so a proxy subclass can be made for them. TextFilterable support gives list filters
 * the string form of every extended displayable field. Comparable orders records by their
 * pretty-printed XML.
 */
@SuppressWarnings("unchecked")
public final class AnnotatedDocumentImplementation extends AnnotatedPluginDocument implements TextFilterable, XMLSerializable.OldVersionCompatible, Comparable {

    static final String FORMAT_VERSION = "6.0";

    /**
     * When true, each provider load in getElementForLoad fails with a DocumentLoadException with
     * probability testFailureRate; at the default 0.1, roughly one load in ten fails.
     */
    static boolean simulateLoadFailures = false;
    static double testFailureRate = 0.1;
    /**
     * Matched against getName() in getElementForLoad, and honored only while a test run is
     * detected.
     */
    static String testFailureDocumentName = null;  // name of a document that fails to load while running tests

    /**
     * Key of the hidden field holding the summary of this document.
     */
    public static final String SUMMARY_KEY = "summarykey";

    /**
     * Older XML may carry annotations as a hidden field under this code; loadFromXml moves that
     * list into notes and removes the field, so it is not kept in hiddenFieldValues.
     */
    private static final String ANNOTATIONS_KEY = "annotations";
    /**
     * Name of the child element that holds the notes list; loadFromXml reads it and buildXml
     * writes it.
     */
    private static final String NOTES_KEY = "notes";

    /**
     * Name of the child element that holds hidden fields; updateHiddenFieldXml and replaceUrnInXml
     * edit values inside it directly.
     */
    private static final String HIDDEN_FIELDS_KEY = "hiddenFields";


    private static final String CACHE_SUMMARY_KEY = "cache_summary_selected";
    /**
     * The URN is stored as a URN object when set in memory but as a String after reading XML, so
     * getURN accepts both.
     */
    private static final String CACHE_URN_KEY = "cache_urn";
    /**
     * Holds the wrapped document's own URN string, or an empty string when it has none; written by
     * initializeFromDocument.
     */
    public static final String CACHE_PLUGIN_DOCUMENT_URN_KEY = "cache_plugin_document_urn";

    /**
     * Hidden field holding the list of ReferencedDocumentRecord strings. The strong, weak,
     * descendant and parent keys below store Integer positions into this list, not URNs.
     */
    public static final String REFERENCED_DOCUMENTS_KEY = "referenced_documents";
    private static final String STRONG_REFERENCES_KEY = "strong_referenced_documents";
    private static final String WEAK_REFERENCES_KEY = "weak_referenced_documents";
    /**
     * Indices of records that are descendant operation records; addDescendantOperationRecord also
     * lists each one under the weak key.
     */
    private static final String DESCENDANT_RECORDS_KEY = "descendant_operation_record_documents";
    /**
     * A single Integer index, not a list, pointing at the parent record; setParentOperationRecord
     * also lists it under the strong key.
     */
    private static final String PARENT_RECORD_KEY = "parent_operation_record_document";

    /**
     * Values set through the public setters are stored as hidden fields under this prefix plus the
     * field code, so they win over values copied from the wrapped document. For example,
     * setName("X") stores "X" under override_ plus the name code, and getName returns it ahead of
     * the copied name.
     */
    private static final String OVERRIDE_PREFIX = "override_";

    /**
     * May hold the DummyDocument or DocumentFromFutureVersion placeholder when loadFromXml can't
     * use the stored class; documentClassName keeps the name read from XML either way.
     */
    private Class<? extends PluginDocument> documentClass;
    private String documentClassName;

    /**
     * Cached string values longer than this are cut to their first 500 characters. The same limit
     * is passed to DocumentFieldSync when field values are gathered.
     */
    private static final int MAX_STRING_LENGTH = 500;

    /**
     * Raised and lowered by adjustInUseCount with no lower bound; isInUse treats any positive
     * count as in use.
     */
    private int inUseCount;

    /**
     * Strongly referenced documents found outside the local repository, gathered by
     * updateReferences; holding them in this list keeps them reachable while this record exists.
     */
    private List<AnnotatedPluginDocument> dependentDocuments = null;

    /**
     * Hidden field recording the class name wrapped by a generated summary;
     * getInnermostDocumentClass reads it for icons and displayable fields.
     */
    private static final String INNERMOST_CLASS_NAME_KEY = "INNERMOST_CLASS_NAME";

    /**
     * The revision number of the annotable document.
     */
    private int revisionNumber = 0;

    /**
     * The revision number of the PluginDocument.
     */
    private int internalRevisionNumber = 0;

    /**
     * The XML this document was loaded from or last saved as.
     */
    //synchronized on lock
    private Element storedXml = null;
    /**
     * Attribute recording the version string of the application that wrote the XML;
     * getOriginalGeneiousVersion reads it, and fixReferenceIndices compares that version with
     * 6.0.0.
     */
    public static final String GENEIOUS_VERSION_ATTR = "geneiousVersion";
    /**
     * Attribute holding the lowest major version able to read the XML. loadFromXml marks the
     * record as from a future version when this value is above the running version or can't be
     * parsed.
     */
    public static final String GENEIOUS_VERSION_MINIMUM_ATTR = "geneiousVersionMinimum";

    //synchronized on lock
    private DocumentHistoryImplementation documentHistory;

    /**
     * Set when serializing the wrapped document during initialization fails. getElementForLoad
     * then throws for every load, applyFieldChanges and updateReferences skip the XML, and
     * getDocumentOrThrow words its message as "Cannot save".
     */
    private XMLSerializationException serializationError;

    /**
     * The plugin document this document was created from, if any.
     */
    private PluginDocument sourceDocument = null;
    /**
    * The XML form of the plugin document this document represents, if held in memory.
    */
    private Element pluginDocumentXml;

    /**
     * Weak handle on the last plugin XML element read through the provider or produced by an
     * unsaved edit, so a repeat load can reuse it until it is collected.
     */
    private WeakReference<Element> cachedElement = null;
    /**
     * Weak cache of the loaded document, read and written only under the instance monitor through
     * cacheDocument, and cleared by clearCachedDocuments.
     */
    private WeakReference<PluginDocument> cachedDocument = null;

    /**
     * Loads the plugin document XML when it isn't held in memory.
     */
    private ElementProvider elementProvider;

    /**
     * Strongly held document that getInMemoryDocument returns first: the generated summary, or the
     * document this record was created from. It is dropped when references or the original XML are
     * rewritten.
     */
    private PluginDocument summaryDocument = null;
    /**
     * Weak handle on the last plain instance built by deserializeDocument, used by
     * getInMemoryDocument when summaryDocument is null.
     */
    private WeakReference<PluginDocument> weakDocument = null;

    /**
     * Message of the XMLSerializationException thrown when the originalElement child is missing;
     * it is public so callers can recognize that case.
     */
    public static final String ORIGINAL_ELEMENT_MISSING = "original element does not exist";

    /**
     * Set when loadFromXml needs a resave but no database is attached yet; setDatabase runs the
     * save once a writable database arrives and then clears the flag.
     */
    private boolean needsDatabaseSave = false;

    /**
     * Field whose code is CACHE_SUMMARY_KEY; getExtendedDisplayableFields lists it only when an
     * override summary is present.
     */
    public static final Field SUMMARY_FIELD = new Field("Summary", "A brief summary of this document (this field is no longer used on new documents)",
            CACHE_SUMMARY_KEY, String.class, false, true);

    /**
     * Counts each document stored into the weak cache by cacheDocument. It is static, so it sums
     * over all records.
     */
    static int documentWriteCount = 0;

    /**
     * Class names already timed once; loadDocumentWithProgress logs the first fromXML of each
     * class against a higher threshold.
     */
    private static Set<String> timedClassNames = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Type descriptions passed to DisplayableFieldXml when reading and writing hidden fields, so
     * the unread flag is read back as a Boolean and the annotations field as Note values.
     */
    private static final List<Field> standardFields = new ArrayList<Field>();
    static {
        standardFields.add(new Field("Unread", "The document has never been read", DocumentField.UNREAD_FIELD.getCode(), Boolean.class, false));
        standardFields.add(new Field("Annotations", "The document's annotations", ANNOTATIONS_KEY, Note.class, 0, Integer.MAX_VALUE));
    }

    //synchronized on lock
    private List<Field> displayableFields = new ArrayList<Field>();

    /**
     * Internal lock object used instead of synchronizing on this document.
     */
    private final Object lock = new Object();

    /**
     * Scheduled through CallSoon when someone sets a topology value on an alignment, which
     * setDocumentFieldInternal refuses.
     */
    private static Runnable topologyNotEditableAction = new Runnable() {
        @Override
        public void run() {
            Dialogs.showMessageDialog("Sorry, topology isn't editable on alignments");
        }
    };
    /**
     * Scheduled through CallSoon when saveAndNotifyListeners drops a change to a future-version or
     * dummy record.
     */
    private static final Runnable unsavedChangesAction = new Runnable() {
        @Override
        public void run() {
            Dialogs.showMessageDialog("You cannot make changes to documents created or modified in newer versions of " +
                    "Geneious than you are using or documents that require plugins you do not have installed. The " +
                    "changes you have made have not been saved!");
        }
    };
    /**
     * validated and validationError cache the last confirmDocumentValid result. validateBeforeSave
     * resets validated so each full save checks again, and loadFromXml sets it after loading.
     */
    private boolean validated = false;
    private String validationError = null;

    /**
     * The last time the permission dialog was shown.  It is shown at most once a second.
     */
    private static long lastPermissionDialogTime = 0;

    /**
     * Listeners are held weakly, so a listener that nothing else references stops receiving
     * documentChanged calls once it is collected.
     */
    private WeakReferenceList<DocumentListener> documentListeners = new WeakReferenceList<DocumentListener>();
    /**
     * Values copied from the wrapped document's displayable fields, keyed by field code;
     * setFieldValueInternalCache truncates strings on the way in.
     */
    private Map<String, Object> fieldValues = new MemoryEfficientHashMap();
    /**
     * Name, dates, URN, overrides, reference lists and other metadata keyed by code; writes go
     * through setFieldValueInternal under the lock.
     */
    private Map<String, Object> hiddenFieldValues = new MemoryEfficientHashMap();
    /**
     * Starts as the shared immutable empty list. Code that adds a note first compares the field by
     * identity with Collections.emptyList() and swaps in an ArrayList.
     */
    private List<Note> notes = Collections.emptyList();

    public AnnotatedDocumentImplementation() {
    }

    /**
     * Builds a record from stored annotated XML after checking the class. className falls back to
     * the XML class attribute, is normalized and loaded, and must name a PluginDocument with a
     * public no-argument constructor; otherwise a RuntimeException or ClassNotFoundException is
     * thrown. The provider is required because the plugin XML is fetched from it lazily.
     */
    static AnnotatedDocumentImplementation createFromElement(Element xml, String className,
            ElementProvider pluginDocumentElementProvider, URN urn) throws XMLSerializationException, ClassNotFoundException {
        if(pluginDocumentElementProvider == null) {
            throw new NullPointerException("pluginDocumentElementProvider must not be null");
        }
        if (className == null) {
            className = xml.getAttributeValue("class");
        }
        if (className == null) {
            throw new ClassNotFoundException("null className");
        }
        className = DisplayableFieldXml.normalizeClassName(className);
        Class clazz = DisplayableFieldXml.loadDocumentClass(className);
        if (!(PluginDocument.class.isAssignableFrom(clazz))) {
            throw new RuntimeException("class " + className + " must be a PluginDocument");
        }
        try {
            // A missing public constructor surfaces as NoSuchMethodException, which the catch
            // below turns into the same message.
            if (clazz.getConstructor() == null) {
                throw new RuntimeException("Class " + className + " must have a public empty constructor");
            }
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Class " + className + " must have a public empty constructor");
        }
        return new AnnotatedDocumentImplementation(clazz, xml, pluginDocumentElementProvider, urn);
    }

    /**
     * Reloads from the stored XML if the document class has become loadable or unloadable.
     */
    public void reconcileDocumentClass() {
        // Any cached instance was built from the old class, so it is dropped before a possible
        // reload.
        clearCachedDocuments();
        if(elementProvider != null && storedXml != null) {
            // True when the record currently wraps a real class rather than the DummyDocument
            // placeholder.
            boolean wrappedDocument = !(DummyDocument.class.equals(documentClass));
            // Reloads only when loadability has changed. For example, a record loaded as
            // DummyDocument whose class can now be found gives true on the left and false on the
            // right, so loadFromXml rebuilds it with the real class; the reverse happens when the
            // class disappears.
            if(isClassLoadable(documentClassName) != wrappedDocument) {
                try {
                    loadFromXml(storedXml, elementProvider, null);
                } catch (XMLSerializationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Reports whether DisplayableFieldXml can find the class, treating ClassNotFoundException as
     * not loadable.
     */
    private static boolean isClassLoadable(String className) {
        try {
            return DisplayableFieldXml.findDocumentClass(className) != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Used by createFromElement. documentClass is set before loadFromXml, which then replaces it
     * with the class named in the XML or with a placeholder.
     */
    private AnnotatedDocumentImplementation(Class<? extends PluginDocument> documentClass, Element xml,
            ElementProvider pluginDocumentElementProvider, URN urn) throws XMLSerializationException {
        this();
        this.documentClass = documentClass;
        documentClassName = documentClass.getName();
        loadFromXml(xml, pluginDocumentElementProvider, urn);
    }

    /**
     * Builds the record for a generated summary: the summary's own XML becomes the in-memory
     * plugin XML, no provider is used, and summaryUrn is the URN requested for it. The innermost
     * class name is stored after loading because loadFromXml clears the hidden fields first.
     */
    private AnnotatedDocumentImplementation(Element xml, GeneratedSummaryDocument generatedDocument, URN summaryUrn) throws XMLSerializationException {
        this();
        pluginDocumentXml = generatedDocument.toXML();
        summaryDocument = generatedDocument;
        documentClass = GeneratedSummaryDocument.class;
        documentClassName = documentClass.getName();
        loadFromXml(xml, (ElementProvider) null, summaryUrn);
        setHiddenFieldInternal(INNERMOST_CLASS_NAME_KEY, generatedDocument.getInnermostClassName());
    }

    /**
     * Creates a new annotated document for the given plugin document.
     *
     * @param pluginDocument is the document being used to initialize this annotable-document object. It represents
     *                       a new object.
     */
    public AnnotatedDocumentImplementation(PluginDocument pluginDocument) {
        this();
        pluginDocument = copyIfImmutable(pluginDocument);
        this.sourceDocument = pluginDocument;
        // Initializes with event-thread steps enabled, so the document type is validated and an
        // initial history entry is made when history is on. Any cancellation is rethrown as a
        // RuntimeException by initializeFrom.
        initializeFrom(pluginDocument, true, true);
    }

    /**
     * Same as the single-argument constructor, but the caller can cancel serialization and field
     * copying, which surfaces as DocumentOperationException.Canceled.
     */
    public AnnotatedDocumentImplementation(PluginDocument pluginDocument, ProgressListener progress) throws DocumentOperationException.Canceled {
        this();
        pluginDocument = copyIfImmutable(pluginDocument);
        this.sourceDocument = pluginDocument;
        initializeFromDocument(pluginDocument, true, true, progress);
    }

    /**
    * Immutable sequences are replaced by editable copies.
    */
    private static PluginDocument copyIfImmutable(PluginDocument pluginDocument) {
        return pluginDocument instanceof ImmutableSequence ? SequenceUtilities.createSequenceCopyEditable((ImmutableSequence) pluginDocument) : pluginDocument;
    }

    /**
     * Rejects documents with a null name, documents that are both a sequence and a sequence list,
     * and sequences that are neither amino acid nor nucleotide. It runs only when
     * initializeFromDocument is called with isEDT set.
     */
    private void validateDocumentType(PluginDocument pluginDocument) {
        if (pluginDocument.getName() == null) {
            throw new RuntimeException(pluginDocument.getClass().getName() + ".getName() should not be null");
        }

        //sequence document requires more
        if (DocumentType.isSequence(pluginDocument)) {
            if(DocumentType.isSequenceList(pluginDocument)) {
                throw new IllegalArgumentException("PluginDocuments may not be both " +
                        SequenceDocument.class.getSimpleName() + "s and " +
                        SequenceListDocument.class.getSimpleName() + "s");
            }
            if(!(pluginDocument instanceof AminoAcidSequenceDocument) &&
                    !(pluginDocument instanceof NucleotideSequenceDocument)) {
                throw new IllegalArgumentException("SequenceDocuments must be either " + AminoAcidSequenceDocument.class.getSimpleName() + " or " + NucleotideSequenceDocument.class.getSimpleName() + ".");
            }
        }
    }

    /**
     * Wraps initializeFromDocument with an empty progress listener; a cancellation, if one occurs,
     * is rethrown as a RuntimeException so callers need not declare it.
     */
    private void initializeFrom(PluginDocument pluginDocument, boolean shouldAssignValues, boolean isEDT) {
        try {
            initializeFromDocument(pluginDocument, shouldAssignValues, isEDT, ProgressListener.EMPTY);
        } catch (DocumentOperationException.Canceled canceled) {
            throw new RuntimeException(canceled);
        }
    }

    /**
     * Copies state from a plugin document into the maps. With shouldAssignValues, the class, the
     * in-memory document, the plugin XML and a fresh URN come from the document; without it, as in
     * saveDocumentNow, only fields, references, dates, name, description and versions are
     * refreshed. isEDT turns on type validation and the initial history entry. Progress is split
     * into two halves: serialization, then field gathering.
     */
    private void initializeFromDocument(PluginDocument pluginDocument, boolean shouldAssignValues, boolean isEDT, ProgressListener progress) throws DocumentOperationException.Canceled {
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 2);
        if (pluginDocument == null) {
            throw new RuntimeException("document can not be null");
        }

        // Generated summaries keep their own XML and skip field copying, references and URN
        // assignment; only the history entry is created.
        if (pluginDocument instanceof GeneratedSummaryDocument) { //summaries are special
            documentClass = GeneratedSummaryDocument.class;
            documentClassName = documentClass.getName();
            summaryDocument = pluginDocument;
            pluginDocumentXml = pluginDocument.toXML();
            if (isEDT && EdtUtilities.isHistoryEnabled()) {
                assert documentHistory == null;
                try {
                    documentHistory = new DocumentHistoryImplementation(this);
                    DocumentHistoryEntryImplementation historyEntry = documentHistory.createDocumentHistoryEntry();
                    historyEntry.addField(DocumentHistoryEntryFieldImplementation.AUTOGENERATED_ENTRY_FIELD);
                    documentHistory.addHistoryEntry(historyEntry, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        if (isEDT) {
            validateDocumentType(pluginDocument);
        }

        if (shouldAssignValues) {
            documentClass = unwrapDynamicClass(pluginDocument);
            documentClassName = documentClass.getName();
            checkPluginDocumentClass(documentClass);
            this.summaryDocument = pluginDocument;
            try {
                // A serialization failure is recorded rather than thrown, so the record stays
                // usable for its fields while any later load reports the stored error.
                pluginDocumentXml = XMLSerializerImplementation.invokeToXMLOnPluginDocument(
                        Geneious.getMajorVersion(), pluginDocument, compositeProgress);
            } catch (XMLSerializationException e) {
                serializationError = e;
            }
            if(compositeProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            compositeProgress.beginNextSubtask();
        }

        // A document may name its own type override. Otherwise, a nucleotide graph sequence with
        // no chromatogram values at index 0 is overridden to a plain nucleotide sequence. The
        // result is stored as a hidden field, and null removes the field.
        Object overrideDocumentType = pluginDocument.getFieldValue("overrideDocumentType");
        if(overrideDocumentType == null && pluginDocument instanceof NucleotideGraphSequenceDocument) {
            if(!((NucleotideGraphSequenceDocument)pluginDocument).hasChromatogramValues(0)) {
                overrideDocumentType = NucleotideSequenceDocument.class.getName();
            }
        }
        setHiddenFieldInternal("overrideDocumentType", overrideDocumentType);
        // copyDisplayableFields resets the field list and cache from the document's displayable
        // fields; applyFieldChanges then adds the values that DocumentFieldSync reports.
        copyDisplayableFields(pluginDocument);
        applyFieldChanges(pluginDocument, compositeProgress, false);

        if(progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        // In lightweight mode no displayable fields are kept; otherwise the document's fields are
        // merged with those registered for its class. The list is built outside the lock and
        // swapped in under it.
        List<Field> displayableFields = ProductInfo.isLightweightMode() ? new ArrayList<Field>() : new ArrayList<Field>(DisplayableFieldRegistry.mergeDisplayableFields(documentClass, getDisplayableFieldsCopy()));
        synchronized (lock) {
            this.displayableFields = displayableFields;
        }

        // A new local URN is generated on every call but applied only when shouldAssignValues is
        // set, so a refresh keeps the record's URN.
        URN urn = URN.generateUniqueLocalURN();
        if(shouldAssignValues) {
            setUrn(urn);
        }

        URN pluginDocumentUrn = pluginDocument.getURN();
        updateReferences(pluginDocumentUrn);

        //first time we try to read the creation date
        Date creationDate = pluginDocument.getCreationDate();
        if (creationDate == null && shouldAssignValues) {
            //with a new document it is now
            creationDate = new Date();
        }
        if (creationDate != null) {
            setHiddenFieldValue(DocumentField.CREATED_FIELD, creationDate);
        }
        // A modified date is filled in only for writable records that lack one. It uses the
        // creation date when known, so a new editable record starts with a date.
        if(!isReadOnly() && getFieldValue(PluginDocument.MODIFIED_DATE_FIELD) == null) {
            setDocumentFieldInternal(PluginDocument.MODIFIED_DATE_FIELD, creationDate != null ? creationDate : new Date(), false, false);
        }
        setHiddenFieldValue(DocumentField.NAME_FIELD, pluginDocument.getName());
        // Documents that declare version support contribute their three version strings, and if
        // their format is newer than this application, FormatLastExtended is lowered to the
        // running major version. Other documents get the running major version for all three.
        if (pluginDocument instanceof XMLSerializable.OldVersionCompatible) {
            XMLSerializable.OldVersionCompatible versionHolder = (XMLSerializable.OldVersionCompatible) pluginDocument;
            for (XMLSerializable.VersionSupportType type : XMLSerializable.VersionSupportType.values()) {
                setVersionSupportString(type, versionHolder.getVersionSupport(type).toString());
            }
            if(isFormatNewerThanApp()) {
                setVersionSupportString(XMLSerializable.VersionSupportType.FormatLastExtended,
                        Geneious.getMajorVersion().toString());
            }
        } else {
            for (XMLSerializable.VersionSupportType type : XMLSerializable.VersionSupportType.values()) {
                setVersionSupportString(type, Geneious.getMajorVersion().toString());
            }
        }

        String description = pluginDocument.getDescription();
        // A missing description is stored as an empty string rather than removed.
        if (description == null) {
            description = "";
        }
        setHiddenFieldValue(DocumentField.DESCRIPTION_FIELD, description);
        // Stores the URN string, or an empty string when there is none, so the hidden field is
        // present after initialization.
        if(pluginDocumentUrn != null) {
            setHiddenFieldInternal(CACHE_PLUGIN_DOCUMENT_URN_KEY, pluginDocumentUrn.toString());
        } else {
            setHiddenFieldInternal(CACHE_PLUGIN_DOCUMENT_URN_KEY, "");
        }

        // Adds registered fields for any stored code that has no entry in displayableFields.
        ensureFieldsRegistered();
        // The history entry is made only with isEDT set and history enabled; the assertion checks
        // that no history exists yet.
        if (isEDT && EdtUtilities.isHistoryEnabled()) {
            assert documentHistory == null;
            try {
                documentHistory = new DocumentHistoryImplementation(this);
                DocumentHistoryEntryImplementation historyEntry = documentHistory.createDocumentHistoryEntry();
                historyEntry.addField(DocumentHistoryEntryFieldImplementation.AUTOGENERATED_ENTRY_FIELD);
                documentHistory.addHistoryEntry(historyEntry, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds displayableFields and fieldValues from the document's displayable fields.
     * DocumentIndexer.convertValue decides per value: IGNORE skips it with a warning, ERROR is
     * reported through DocumentFieldSync but the converted value is still stored, and other
     * results are stored. The field returned by the conversion, not the original one, is what gets
     * listed.
     */
    private void copyDisplayableFields(PluginDocument pluginDocument) {
        displayableFields = new ArrayList<Field>();

        List<DocumentField> displayableFields = pluginDocument.getDisplayableFields();
        // A document with no displayable fields leaves both the list and the cache empty.
        if(displayableFields == null) {
            return;
        }
        for (DocumentField field : displayableFields) {
            Object value = pluginDocument.getFieldValue(field.getCode());
            DocumentIndexer.IndexValue indexValue = DocumentIndexer.convertValue(field, value);
            if(indexValue.getWhatToDo() == DocumentIndexer.IndexValue.WhatToDo.IGNORE) {
                DebugLog.warn("Skipping copy of field value on document " + pluginDocument.getName() + "\nField Type: " + field.getValueType()+"\nActual value class: " + value.getClass());
                continue;
            }
            if(indexValue.getWhatToDo() == DocumentIndexer.IndexValue.WhatToDo.ERROR) {
                DocumentFieldSync.reportBadFieldValue(value, field, pluginDocument);
            }
            DocumentField documentField = indexValue.getField();
            synchronized (lock) {
                this.displayableFields.add(new Field(documentField));
            }
            setFieldValueInternalCache(documentField.getCode(), indexValue.getValue());
        }
    }

    /**
     * Rebuilds all reference fields from a fresh scan of the plugin XML. Descendant and parent
     * records are read first, because the fields are reset below, and are re-added at the end, so
     * their records come after the scanned ones. Strong references are collected before weak ones,
     * which fixes the shared numbering, and dependent documents come from the strong scan only.
     */
    private void updateReferences(URN pluginDocumentUrn) {
        String pluginDocumentUrnString = pluginDocumentUrn == null ? null : pluginDocumentUrn.toString();
        List<URN> descendents = getDescendantOperationRecords();
        URN parentOperationRecord = getParentOperationRecord();
        // After a serialization failure there is no XML to scan, so both lists are empty.
        List<String> strongReferencedDocumentStrings = serializationError != null ? Collections.<String>emptyList() :
                ReferencedDocumentUtilities.getReferencedDocuments(pluginDocumentUrnString, getPluginDocumentXmlForSave(), false);
        List<String> weakReferencedDocumentStrings = serializationError != null ? Collections.<String>emptyList() :
                ReferencedDocumentUtilities.getReferencedDocuments(pluginDocumentUrnString, getPluginDocumentXmlForSave(), true);

        LinkedHashSet<String> referencedDocumentsAsStrings = new LinkedHashSet<String>();
        List<AnnotatedPluginDocument> referencedActualDocuments = new ArrayList<AnnotatedPluginDocument>();
        // Example: strong ["A","B"] and weak ["C"] give records [A,B,C], strong indices [0,1] and
        // weak indices [2]. A weak entry whose record string equals a strong one gets no weak
        // index.
        List<Integer> strongReferencedDocumentIndices = collectReferenceIndices(strongReferencedDocumentStrings, referencedDocumentsAsStrings, referencedActualDocuments, false);
        List<Integer> weakReferencedDocumentIndices = collectReferenceIndices(weakReferencedDocumentStrings, referencedDocumentsAsStrings, null, true);
        addDependentDocuments(referencedActualDocuments);
        synchronized(lock) {
            // Empty lists are stored as null, which removes the field instead of saving an empty
            // list.
            setHiddenFieldInternal(REFERENCED_DOCUMENTS_KEY, referencedDocumentsAsStrings.isEmpty() ?
                    null : new ArrayList<String>(referencedDocumentsAsStrings));
            setHiddenFieldInternal(WEAK_REFERENCES_KEY, weakReferencedDocumentIndices.isEmpty() ? null : weakReferencedDocumentIndices);
            setHiddenFieldInternal(STRONG_REFERENCES_KEY, strongReferencedDocumentIndices.isEmpty() ?
                    null : strongReferencedDocumentIndices);

            // Cleared so that the re-adds below append fresh records instead of pointing at old
            // indices.
            setHiddenFieldInternal(DESCENDANT_RECORDS_KEY, null);
            setHiddenFieldInternal(PARENT_RECORD_KEY, null);

            for (URN descendent : descendents) {
                addDescendantOperationRecord(descendent);
            }
            if(parentOperationRecord != null) {
                setParentOperationRecord(parentOperationRecord);
            }
        }
    }

    /**
     * Turns URN strings into record strings and returns their positions in the shared ordered set.
     * A URN resolves through the weak-reference lookup when weak is set and through
     * DocumentUtilities otherwise; unresolved URNs and malformed strings are skipped. Each record
     * pairs the URN with the resolved document's current revision, so one URN at two revisions
     * makes two records. Non-local resolved documents go into referencedActualDocuments when that
     * list is given.
     */
    private List<Integer> collectReferenceIndices(List<String> referencedDocumentStrings, 
            LinkedHashSet<String> referencedDocumentsAsStrings, List<AnnotatedPluginDocument> referencedActualDocuments, boolean weak) {
        List<Integer> indices = new ArrayList<Integer>();
        for (String referencedDocumentString : referencedDocumentStrings) {
            try {
                URN referencedUrn = new URN(referencedDocumentString);
                AnnotatedPluginDocument referencedActualDocument;
                if(weak) {
                    referencedActualDocument = CoreDocumentUtilities.getDocumentByURNFromWeakReference(referencedUrn);
                } else {
                    referencedActualDocument = DocumentUtilities.getDocumentByURN(referencedUrn);
                }

                if(referencedActualDocument != null) {
                    int revisionNumber = referencedActualDocument.getRevisionNumber();
                    String documentStringToAdd = new ReferencedDocumentRecord(referencedUrn, revisionNumber).toString();
                    if(!referencedDocumentsAsStrings.contains(documentStringToAdd)) {
                        // The set's size before adding is the index the new entry takes, since
                        // LinkedHashSet keeps insertion order.
                        int nextIndex = referencedDocumentsAsStrings.size();
                        referencedDocumentsAsStrings.add(documentStringToAdd);
                        indices.add(nextIndex);
                        if(referencedActualDocuments != null && !referencedActualDocument.isInLocalRepository()) {
                            referencedActualDocuments.add(referencedActualDocument);
                        }
                    }
                }
            } catch (MalformedURNException e) {
                e.printStackTrace();
            }
        }
        return indices;
    }

    /**
     * Enforces the rules for a wrapped document class: a package-qualified name; not local,
     * anonymous or final; and instantiable through a public no-argument constructor.
     */
    private static void checkPluginDocumentClass(Class<? extends PluginDocument> documentClass) {
        String className = documentClass.getName();
        if (className.indexOf(".") < 0) {
            throw new RuntimeException("Class " + className + " is not a valid document class name. It should be a fully qualified name, for example com.nordedex.SomeDocumentClass");
        }
        if (documentClass.isLocalClass()) {
            throw new RuntimeException("Class " + className + " is a local class. PluginDocuments must be public stand-alone classes declared in their own file");
        }
        if (documentClass.isAnonymousClass()) {
            throw new RuntimeException("Class " + className + " is an anonymous class. PluginDocuments must be public stand-alone classes declared in their own file");
        }
        if (Modifier.isFinal(documentClass.getModifiers())) {
            throw new RuntimeException("Class " + className + " is a final class. PluginDocuments must be non-final classes so that Geneious can sub-class them for the purpose of overriding the getName() implementation.");
        }
        try {
            // This probe instance is discarded; only the exceptions it may raise matter.
            documentClass.newInstance();
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Class " + className + " must be public and must have a public empty constructor", e);
        } catch (InstantiationException e) {
            throw new RuntimeException("Class " + className + " must have a public empty constructor. " + (documentClass.isMemberClass() ? "This is probably because this is an inner class. Declare it static instead." : ""), e);
        }
    }

    /**
     * Classes whose name starts with DynGeneratedClass_ are replaced by their superclass when that
     * superclass is a PluginDocument, so the stored class name is the declared document class.
     */
    private Class<? extends PluginDocument> unwrapDynamicClass(PluginDocument doc) {

        Class<? extends PluginDocument> actualClass = doc.getClass();
        if(actualClass.getName().startsWith("DynGeneratedClass_")) {
            Class superClass = actualClass.getSuperclass();
            if(PluginDocument.class.isAssignableFrom(superClass)) {
                //noinspection unchecked
                actualClass = (Class<? extends PluginDocument>) superClass;
            }
        }
        return actualClass;
    }

    /**
     * @return strings as they are originally represented.  mutable.
     */
    private List<String> getReferencedDocumentStrings() {
        // Returns the live stored list, so callers such as indexOfReferencedUrn change the field
        // by editing it. A missing field yields an immutable empty list instead.
        List<String> toReturn = (List<String>) getHiddenFieldInternal(REFERENCED_DOCUMENTS_KEY);
        if(toReturn == null) {
            return Collections.emptyList();
        }
        return toReturn;
    }

    @Override
    public Set<URN> getReferencedDocuments() {
        // Returns URNs in record order with duplicates merged, so two records for one URN at
        // different revisions give one entry.
        List<ReferencedDocumentRecord> records = getReferencedDocumentRecords();
        if(records.isEmpty()) {
            return Collections.emptySet();
        }
        Set<URN> toReturn = new LinkedHashSet<URN>();
        for (ReferencedDocumentRecord record : records) {
            toReturn.add(record.getUrn());
        }
        return toReturn;
    }

    @Override
    public Set<URN> getStronglyReferencedDocuments() {
        return getUrnSet(STRONG_REFERENCES_KEY);
    }

    public List<ReferencedDocumentRecord> getStrongReferenceRecords() {
        return getReferenceRecords(STRONG_REFERENCES_KEY);
    }

    @Override
    public Set<URN> getWeaklyReferencedDocuments() {
        return getUrnSet(WEAK_REFERENCES_KEY);
    }

    /**
     * Parses every stored string into a new record object; edits to the returned list don't change
     * the stored field.
     */
    public List<ReferencedDocumentRecord> getReferencedDocumentRecords() {
        List<String> referencedDocumentsAsStrings = getReferencedDocumentStrings();
        if(referencedDocumentsAsStrings.isEmpty()) {
            return Collections.emptyList();
        }
        List<ReferencedDocumentRecord> toReturn = new ArrayList<ReferencedDocumentRecord>();
        for (String referencedDocument : referencedDocumentsAsStrings) {
            toReturn.add(new ReferencedDocumentRecord(referencedDocument));
        }
        return toReturn;
    }

    /**
     * Rewrites referenced URNs through the map. Each record whose URN is a key gets the mapped URN
     * and keeps its revision, and other records are kept, so the count and all index lists stay
     * valid. The plugin XML is passed to translateUrns, and the cached and in-memory documents are
     * dropped so the next load reads the translated XML.
     */
    public void changeReferencedDocumentURNs(Map<URN, URN> oldUrnToNewUrn) {
        // An empty map changes nothing.
        if(oldUrnToNewUrn.size() == 0) {
            return;
        }
        Set<URN> newUrns = new HashSet<URN>(getReferencedDocuments());
        newUrns.removeAll(oldUrnToNewUrn.keySet());
        newUrns.addAll(oldUrnToNewUrn.values());
        
        List<ReferencedDocumentRecord> newRecords = new ArrayList<ReferencedDocumentRecord>();
        for (ReferencedDocumentRecord oldRecord : getReferencedDocumentRecords()) {
            URN newUrn = oldUrnToNewUrn.get(oldRecord.getUrn());
            if(newUrn != null) {
                newRecords.add(new ReferencedDocumentRecord(newUrn, oldRecord.getRevisionNumber()));
            } else {
                newRecords.add(oldRecord);
            }
        }
        setReferencedDocumentRecords(newRecords);

        //update the XML
        XMLSerializerImplementation.translateUrns(getPluginDocumentXmlForSave(), oldUrnToNewUrn);
        clearCachedDocuments();
        summaryDocument = null;
    }

    /**
     * Appends to the dependent list, creating it on first use; an empty argument leaves the field
     * as it was, possibly null.
     */
    public void addDependentDocuments(List<AnnotatedPluginDocument> derivedDocuments) {
        if(derivedDocuments.isEmpty()) {
            return;
        }
        if (dependentDocuments == null) {
            dependentDocuments = new ArrayList<AnnotatedPluginDocument>();
        }
        dependentDocuments.addAll(derivedDocuments);
    }

    /**
     * Replaces the record strings one for one. The count must match the current list because the
     * strong, weak, descendant and parent indices point into it. An empty list removes the field,
     * and fixReferenceIndices then checks the indices against the new list.
     */
    public void setReferencedDocumentRecords(List<ReferencedDocumentRecord> records) {
        if(records.size() != getReferencedDocumentStrings().size()) {
            throw new IllegalArgumentException("Can't change number of referenced documents from " + getReferencedDocumentStrings().size() + " to " + records.size() + " on " +
                    getName() + " was=" + getReferencedDocuments() + " now=" + records);
        }
        List<String> toSetAsList;
        if(records.isEmpty()) {
            toSetAsList = null;
        } else {
            toSetAsList = new ArrayList<String>();
            for (ReferencedDocumentRecord record : records) {
                toSetAsList.add(record.toString());
            }
        }
        setHiddenFieldInternal(REFERENCED_DOCUMENTS_KEY, toSetAsList);
        fixReferenceIndices(false);
    }

    /**
     * Applies or removes the field values that DocumentFieldSync extracts from a document. With
     * delete false, each field is added to displayableFields and cached, and its hidden values are
     * set. With delete true, as replaceDocument uses it, the same fields and hidden values are
     * removed. For non-standard fields any user override is dropped in both modes, so the
     * document's value shows afterwards.
     */
    private void applyFieldChanges(PluginDocument document, ProgressListener progress, boolean delete) {
        // With a recorded serialization error, no field data is read at all.
        if(serializationError != null) {
            return;
        }
        List<DocumentFieldAndValue> fieldAndValues =
                DocumentFieldSync.getFieldAndValues(this, document, MAX_STRING_LENGTH, getPluginDocumentXmlForSave(), progress);
        for (DocumentFieldAndValue fieldAndValue : fieldAndValues) {
            // Keep track of the displayable fields used by this document's PluginDocument.
            synchronized (lock) {
                if (delete) {
                    displayableFields.remove(new Field(fieldAndValue.getField()));
                } else {
                    displayableFields.add(new Field(fieldAndValue.getField()));
                }
            }

            if(!DocumentFieldSync.isStandardField(fieldAndValue.getField())) {
                hiddenFieldValues.remove(OVERRIDE_PREFIX + fieldAndValue.getField().getCode());
            }

            if (delete) {
                fieldValues.remove(fieldAndValue.getField().getCode());
            } else {
                setFieldValueInternalCache(fieldAndValue.getField().getCode(), fieldAndValue.getValue());
            }
        }
        for (DocumentFieldAndValue field : DocumentFieldSync.getHiddenFieldValues(document)) {
            if (delete) {
                hiddenFieldValues.remove(field.getField().getCode());
            } else {
                setHiddenFieldValue(field.getField(), field.getValue());
            }
        }
    }

    public void assignNewUrn() {
        setUrn(URN.generateUniqueLocalURN());
    }

    /**
     * Stores the URN and fires DocumentEvents.documentUpdated; setHiddenFieldInternal on its own
     * doesn't notify anyone.
     */
    public void setUrn(URN urn) {
        setHiddenFieldInternal(CACHE_URN_KEY, urn);
        DocumentEvents.documentUpdated(this);
    }

    /**
     * @return the creation date of this document, or null if none is set.
     */
    public Date getCreationDate() {
        return getCreatedDate();
    }

    /**
     * Called after loading when the URN is missing; the message names the document class.
     */
    private void failWith(String s) throws RuntimeException {
        throw new RuntimeException(s + " for " + documentClass.getName());
    }

    /**
     * @return All the fields registered by this document.
     */
    @Override
    public List<DocumentField> getExtendedDisplayableFields() {
        // Builds the field list in a fixed order: name, summary if set, unread if set,
        // description, created and URN; then the remaining displayable fields; then fields derived
        // from notes.
        List<DocumentField> fields = new ArrayList<DocumentField>();
        fields.add(DocumentField.NAME_FIELD);
        if(getSummary() != null) {
            fields.add(SUMMARY_FIELD.asDocumentField());
        }
        if(isUnread()) {
            fields.add(DocumentField.UNREAD_FIELD);
        }
        fields.add(DocumentField.DESCRIPTION_FIELD);
        fields.add(DocumentField.CREATED_FIELD);
        fields.add(DocumentField.URN_FIELD);

        //we want name to sort to the top of the fields
        List<DocumentField> standardFields = new ArrayList<DocumentField>(getDisplayableFields());
        // Removing the fixed fields first keeps them from appearing twice.
        standardFields.removeAll(fields);
        fields.addAll(standardFields);
        
        for (Field field : getFieldsFromNotes()) {
            DocumentField docField = field.asDocumentField();
            fields.add(docField);
        }

        return fields;
    }

    /**
     * This method and the next differ only in the flag passed to DocumentIndexer.indexDocument and
     * in whether the caller supplies progress.
     */
    public Map<DocumentField, List<Object>> getSearchableFieldsAndValues(ProgressListener progress) throws IOException {
        return DocumentIndexer.indexDocument(this, false, progress);
    }

    public Map<DocumentField, List<Object>> getSearchableFieldsAndValuesForAnnotatedDocumentOnly() throws IOException {
        return DocumentIndexer.indexDocument(this, true, ProgressListener.EMPTY);
    }

    /**
     * Creates one Field per note field, coded as the note type code plus "." plus the field code.
     * The name gets the note type name in parentheses unless the two match ignoring case, so field
     * "Sequence" in type "Primer" becomes "Sequence (Primer)". Table visibility follows the note
     * type, and enumerations and constraints are copied.
     */
    public List<Field> getFieldsFromNotes() {
        List<Field> toReturn = new ArrayList<Field>();
        // false means notes aren't created just for this read.
        DocumentNotes notes = getDocumentNotes(false);
        for (DocumentNote note : notes.getAllNotes()) {
            NoteType noteType = NoteTypeStorage.getNoteTypeStorage().getNoteType(note.getNoteTypeCode());
            boolean visibleInTable = noteType != null && noteType.isDefaultVisibleInTable();
            for (DocumentNoteField dnf : note.getFields()) {
                String code = note.getNoteTypeCode() + "." + dnf.getCode();
                String name = dnf.getName();
                if (noteType != null && !name.equalsIgnoreCase(noteType.getName())) {
                    name += " ("+noteType.getName()+")";
                }
                Field f = new Field(name, dnf.getDescription(), code, dnf.getValueType(), visibleInTable, true);
                if (dnf.isEnumeratedField()) {
                    f.setEnumeratedType(true, dnf.getEnumerationValues());
                }
                f.setConstraints(dnf.getConstraints().toArray(new Constraint[dnf.getConstraints().size()]));
                toReturn.add(f);
            }
        }
        return toReturn;
    }

    /**
     * Finds the note field for a combined code. The note type comes from getNoteTypeForCode; then
     * the leading segment is stripped one dot at a time until the type knows the remainder, so
     * "T.a.b" tries "a.b" and then "b". Returns null when the type is unknown or no suffix
     * matches.
     */
    public static Field getNoteField(String fieldCode) {
        NoteType noteType = getNoteTypeForCode(fieldCode);
        DocumentNoteField baseField = null;
        if(noteType == null) {
            return null;
        }
        while(baseField == null) {
            if(!fieldCode.contains(".")) {
                return null;
            }
            fieldCode = fieldCode.substring(fieldCode.indexOf(".") + 1, fieldCode.length());
            baseField = noteType.getField(fieldCode);
        }
        return new Field(baseField);
    }

    /**
     * Searches note types by dropping the last segment each time: "T.a.b" tries "T.a" and then
     * "T", returning the first match, or null once no dot remains. The full code itself is not
     * looked up.
     */
    public static NoteType getNoteTypeForCode(String fieldCode) {
        NoteType noteType = null;
        while(noteType == null && fieldCode.contains(".")) {
            fieldCode = fieldCode.substring(0, fieldCode.lastIndexOf("."));
            noteType = (NoteType) DocumentNoteUtilities.getNoteType(fieldCode);
        }
        return noteType;
    }

    /**
     * Scans notes whose type code, followed by a dot, prefixes the code, and returns the first
     * note's value for the exactly matching field. The caller treats null as not found and moves
     * on to other sources.
     */
    private Object getNoteFieldValue(String fieldCode) {
        synchronized (lock) {
            for (Note note : notes) {
                String noteTypeCode = note.getNoteTypeCode();
                if(!fieldCode.startsWith(noteTypeCode + ".")) {
                    continue;
                }
                for (DocumentNoteField field : note.getFields()) {
                    if(fieldCode.equals(noteTypeCode + "." + field.getCode())) {
                        return note.getFieldValue(field.getCode());
                    }
                }
            }
            return null;
        }
    }

    /**
     * Sets the value on the first note whose combined code matches. If none matches, a new note of
     * that type is created with the value and appended; setDocumentFieldInternal checks that the
     * code names a note type before calling.
     */
    private void setNoteFieldValue(String fieldCode, Object value) {
        synchronized (lock) {
            for (Note note : notes) {
                String noteTypeCode = note.getNoteTypeCode();
                if(!fieldCode.startsWith(noteTypeCode + ".")) {
                    continue;
                }
                for (DocumentNoteField field : note.getFields()) {
                    if(fieldCode.equals(noteTypeCode + "." + field.getCode())) {
                        note.setFieldValue(field.getCode(), value);
                        return;
                    }
                }
            }
            DocumentNote note = getNoteTypeForCode(fieldCode).createDocumentNote();
            note.setFieldValue(getNoteField(fieldCode).getCode(), value);
            // The identity test detects the shared empty list, which can't be added to.
            if(notes == (List)Collections.emptyList()) {
                notes = new ArrayList<Note>();
            }
            notes.add((Note)note);
        }
    }

    /**
     * @return the class of the original document of this document. Check to
     * see if this PluginDocument is unknown by calling {@link #isFromFutureVersion()}
     */
    @Override
    public Class<? extends PluginDocument> getDocumentClass() {
        return documentClass;
    }

    /**
     * @return If document class is a generated summary, then will return the class of the innermost document
     */
    public Class<? extends PluginDocument> getInnermostDocumentClass() {
        // For generated summaries, the wrapped class is read from the stored class name. A missing
        // name or an unknown class falls back to PluginDocument, so callers still get a class.
        if(GeneratedSummaryDocument.class.isAssignableFrom(getDocumentClass())) {
            String innerClassName = (String) getHiddenFieldInternal(INNERMOST_CLASS_NAME_KEY);
            if(innerClassName == null) {
                DebugLog.error("inner class name is null. Should only happen when collaborating with older version of Geneious.");
                return PluginDocument.class;
            }
            try {
                return DisplayableFieldXml.loadDocumentClass(innerClassName);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return PluginDocument.class;
            }
        } else {
            return getDocumentClass();
        }
    }

    public PluginDocument loadDocument(ProgressListener progress) throws DocumentLoadException {
        return loadPluginDocument(progress);
    }

    /**
     * Reads the color field as a string. "#ff0000" is decoded as hex 0xff0000 (red); any other
     * string is parsed as a decimal RGB integer. Non-string values and unparsable strings give
     * null.
     */
    public Color getColor() {
        Object colorValue = getFieldValue(DocumentField.COLOR);
        if (colorValue instanceof String) {
            String colorString = (String)colorValue;
            try {
                if (colorString.startsWith("#")) {
                    return Color.decode("0x"+colorString.substring(1));
                }
                return new Color(Integer.parseInt(colorString));
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Writes a color as "#" plus hex digits: for opaque red, getRGB is 0xffff0000, toHexString
     * gives "ffff0000", and dropping the first two characters (the alpha byte) leaves "#ff0000".
     * Null clears the field. saveAndNotify then stores the record without a plugin update, so
     * neither revision number changes, but a writable database is written and listeners are told.
     */
    public void setColor(Color color) {
        String colorString;
        if (color == null) {
            colorString = null;
        } else {
            String hex = Integer.toHexString(color.getRGB());
            colorString = "#" + hex.substring(2, hex.length());
        }
        setFieldValue(DocumentField.COLOR, colorString);
        saveAndNotify(false, true, false);
    }

    @Override
    public PluginDocument getDocument() throws DocumentOperationException {
        return getDocumentOrThrow(DocumentOperationException.class);
    }

    @Override
    public PluginDocument getDocumentOrNull() {
        try {
            // Passing the private type means the only exception caught here is the one
            // getDocumentOrThrow builds for a failed load.
            return getDocumentOrThrow(MySpecialException.class);
        } catch (MySpecialException e) {
            return null;
        }
    }

    @Override
    public PluginDocument getDocumentOrCrash() throws RuntimeException {
        return getDocumentOrThrow(GetDocumentOrCrashException.class);
    }

    @Override
    public <T extends Exception> PluginDocument getDocumentOrThrow(Class<T> exceptionToThrowType) throws T {
        return getDocumentOrThrow(true, ProgressListener.EMPTY, exceptionToThrowType);
    }

    /**
     * @param reportFailure whether a load failure is reported
     * @param exceptionToThrowType specifies the type of exception thrown on failure to load
     * @param progressListener for monitoring or canceling the load
     * @return the loaded PluginDocument
     * @throws T On any failure to load the document
     */
    @Override
    public <T extends Exception> PluginDocument getDocumentOrThrow(boolean reportFailure, ProgressListener progressListener, Class<T> exceptionToThrowType) throws T {
        // Access is checked first through PrivateDocumentGuard. Any exception type other than
        // RuntimeDocumentOperationException must be supported by ExceptionRules; otherwise
        // ExceptionRules.create is called with it, and a RuntimeException follows.
        PrivateDocumentGuard.checkAccess();
        if(RuntimeDocumentOperationException.class != exceptionToThrowType && !ExceptionRules.isSupported(exceptionToThrowType)) {
            ExceptionRules.create(exceptionToThrowType, "", new Throwable());
            throw new RuntimeException("Shouldn't happen");
        }
        PluginDocument toReturn;
        try {
            toReturn = loadPluginDocument(progressListener);
        } catch (DocumentLoadException e) {
            // A failure is reported only for records in the local repository, when reporting was
            // asked for and the load wasn't cancelled; cancelled or remote loads fail quietly.
            if (isInLocalRepository() && reportFailure && !progressListener.isCanceled()) {
                e.printStackTrace();
                reportLoadFailure(e);
            }
            // The message begins "Cannot save" when serializing the wrapped document failed
            // earlier and "Cannot load" otherwise, followed by the cause's message if it has one.
            String preamble;
            preamble = "Cannot ";
            if (serializationError != null) {
                preamble += "save";
            } else {
                preamble += "load";
            }
            String message = preamble + " document: " + (e.getMessage() != null ? e.getMessage() : "");
            // RuntimeDocumentOperationException is built directly around a
            // DocumentOperationException instead of going through ExceptionRules.
            if(RuntimeDocumentOperationException.class == exceptionToThrowType) {
                throw new RuntimeDocumentOperationException(new DocumentOperationException(message, e));
            }
            throw ExceptionRules.create(exceptionToThrowType, message, e);
        }
        return toReturn;
    }

    private PluginDocument loadPluginDocument(ProgressListener progress) throws DocumentLoadException {
        PluginDocument toReturn;
        toReturn = loadDocumentWithProgress(progress);
        return toReturn;
    }

    /**
     * @return the document from the cache, from memory, or loaded, in that order
     */
    public <T extends Exception> PluginDocument getCachedOrLoadedDocument(boolean reportFailure, ProgressListener progressListener, Class<T> exceptionToThrowType) throws T{
        // Checks the weak cache first, then the strong summary or the weak deserialized instance,
        // and only then loads, so a document already in memory is returned without reading XML.
        PluginDocument toReturn = cacheDocument(null);
        if(toReturn != null) {
            return toReturn;
        }
        toReturn = getInMemoryDocument();
        if(toReturn != null) {
            return toReturn;
        }
        return getDocumentOrThrow(reportFailure, progressListener, exceptionToThrowType);
    }

    /**
     * Prefers the strongly held document, then the weakly held deserialized one; returns null when
     * neither is available.
     */
    private PluginDocument getInMemoryDocument() {
        if(summaryDocument != null) {
            return summaryDocument;
        }
        if(weakDocument != null) {
           PluginDocument doc = weakDocument.get();
            if(doc != null) {
                return doc;
            }
        }
        return null;
    }

    /**
     * Used by upgradeOriginalDocument. Returns an in-memory instance if there is one, otherwise a
     * plain instance deserialized from the plugin XML; deserialization errors are printed and give
     * null.
     */
    private PluginDocument loadDocumentFromXml() {
        PluginDocument document = getInMemoryDocument();
        if (document != null) {
            return document;
        }
        Element pluginDocumentXml = getPluginDocumentXmlForSave();
        try {
            return deserializeDocument(pluginDocumentXml);
        } catch (XMLSerializationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates a plain instance of documentClass, not a proxy, runs fromXML with timing, and keeps
     * the instance as weakDocument. A null element gives null, and instantiation failures become
     * RuntimeException.
     */
    private PluginDocument deserializeDocument(Element pluginDocumentXml) throws XMLSerializationException {
        if (pluginDocumentXml != null) {
            try {
                PluginDocument document = documentClass.newInstance();
                long timer = DebugLog.startTimer();
                document.fromXML(pluginDocumentXml);
                DebugLog.logElapsed(timer, 100, "fromXML for " +documentClass.getName());
                weakDocument = new WeakReference<PluginDocument>(document);
                return document;
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * Clears the cached plugin document and element references.
     */
    public synchronized void clearCachedDocuments() {
        // Drops the weak document and element caches. The strong summaryDocument,
        // pluginDocumentXml and sourceDocument are not touched here.
        synchronized (this) {
            if (cachedDocument != null) {
                cachedDocument.clear();
                cachedDocument = null;
            }
        }
        if(weakDocument != null) {
            weakDocument.clear();
            weakDocument = null;
        }
        if(cachedElement != null) {
            cachedElement.clear();
            cachedElement = null;
        }
    }

    /**
     * Acts as a lookup when doc is null and as a store otherwise. A live cached document wins, so
     * a caller storing a freshly loaded document gets the earlier one back if another thread
     * cached first. When a strong source or plugin XML is held, the stored document becomes the
     * strong source, the plugin XML is dropped, and storedXml is replaced by a copy without its
     * originalElement child.
     */
    public PluginDocument cacheDocument(PluginDocument doc) {
        synchronized (this) {
            if (cachedDocument != null) {
                PluginDocument cachedDoc = cachedDocument.get();
                if (cachedDoc != null) {
                    return cachedDoc;
                }
            }

            if (doc != null) {
                documentWriteCount++;
                cachedDocument = new WeakReference<PluginDocument>(doc);
                if (sourceDocument != null || pluginDocumentXml != null) {
                    sourceDocument = doc;

                    if (storedXml != null && storedXml.getChild("originalElement") != null) {
                        storedXml = cloneWithoutChild(storedXml, "originalElement");
                    }
                    pluginDocumentXml = null;
                }
            }
            return doc;
        }
    }

    /**
     * Copies the element's name, namespace and cloned attributes, and clones every content item
     * except child elements with the excluded name; the given element is left unchanged.
     */
    private static Element cloneWithoutChild(Element storedXml, String excludeChildName) {
        Element newElement = new Element(storedXml.getName(), storedXml.getNamespace());

        for (Object a : storedXml.getAttributes()) {
            if(!(a instanceof Attribute)) {
                // getAttributes returns a raw list, and anything that isn't an Attribute is
                // treated as an invalid state.
                throw new IllegalStateException();
            }
            newElement.setAttribute((Attribute) (((Attribute)a).clone()));
        }
        for (Object o : storedXml.getContent()) {
            if(o instanceof Element) {
                Element eToCheck = (Element) o;
                if(eToCheck.getName().equals(excludeChildName)) {
                    continue;
                }
            }
            newElement.addContent((Content)((Content) o).clone());
        }
        return newElement;
    }

    /**
     * One of the methods handed to DocumentProxyFactory in loadDocumentWithProgress; it returns
     * this record.
     */
    public AnnotatedPluginDocument getAnnotatedPluginDocument() {
        return this;
    }

    /**
     * Loads the wrapped document. It checks the cache, reads the plugin XML through
     * getElementForLoad in the first half of progress, and checks the cache again in case of a
     * concurrent load. It then builds an instance, fills it with fromXML in the second half, and
     * stores it with cacheDocument. A null element yields null.
     */
    private PluginDocument loadDocumentWithProgress(ProgressListener progress) throws DocumentLoadException {
        PluginDocument toReturn = cacheDocument(null);
        if(toReturn != null) {
            return toReturn;
        }

        CompositeProgressListener docLoadingListener = new CompositeProgressListener(progress, 2);
        Element pluginDocumentXml = getElementForLoad(docLoadingListener);

        docLoadingListener.beginNextSubtask();
        toReturn = cacheDocument(null); //again, to prevent race conditions
        if(toReturn != null) {
            return toReturn;
        }

        if (pluginDocumentXml != null) {
            try {
                // These Method objects of this class are passed to DocumentProxyFactory together
                // with this record: getName always, setName for Renamable classes, getDescription
                // for sequences, and getAnnotatedPluginDocument.
                List<Method> overridenMethods = new ArrayList<Method>();
                try {
                    overridenMethods.add(getClass().getMethod("getName"));
                    if (Renamable.class.isAssignableFrom(documentClass)) {
                        overridenMethods.add(getClass().getMethod("setName", String.class));
                    }
                    if (SequenceDocument.class.isAssignableFrom(documentClass)) {
                        overridenMethods.add(getClass().getMethod("getDescription"));
                    }

                    overridenMethods.add(getClass().getMethod("getAnnotatedPluginDocument"));
                } catch (NoSuchMethodException e) {
                    throw new RuntimeException(e);
                }

                PluginDocument document;
                // Lightweight mode uses a plain instance, so the record link check below applies
                // only to proxies.
                if(ProductInfo.isLightweightMode()) {
                    try {
                        document = documentClass.newInstance();
                    } catch (InstantiationException e) {
                        throw new DocumentLoadException(e);
                    } catch (IllegalAccessException e) {
                        throw new DocumentLoadException(e);
                    }
                } else {
                    document = (PluginDocument) DocumentProxyFactory.create(documentClass,
                            overridenMethods.toArray(new Method[overridenMethods.size()]), this);
                    // Confirms that DocumentUtilities maps the proxy back to this record; a
                    // mismatch is a RuntimeException.
                    if(DocumentUtilities.getAnnotatedPluginDocumentThatContains(document) != this) {
                        throw new RuntimeException("getAnnotatedPluginDocumentThatContains didn't work!");
                    }
                }

                // Refuses to parse when SystemUtilities reports available memory below 20, the
                // same check that getElementForLoad makes with a megabyte count. The check comes
                // after the instance exists and before fromXML.
                if(SystemUtilities.isAvailableMemoryLessThan(20)) {
                    throw new DocumentLoadException("out of memory");
                }
                long startTime = DebugLog.startTimer();
                invokeFromXml(document, pluginDocumentXml, docLoadingListener);
                // Set.add returns true only the first time a class name is added, so each class's
                // first fromXML is logged with a threshold of 500 and later ones with 100.
                DebugLog.logElapsed(startTime, timedClassNames.add(documentClass.getName()) ? 500 : 100, "fromXML for " +documentClass.getName());
                toReturn = cacheDocument(document);
            } catch (XMLSerializationException e) {
                // XML errors become load failures carrying a friendlier message from ErrorLogger.
                throw new DocumentLoadException(ErrorLogger.friendlyMessage(e.getMessage()), e);
            }
        }
        return toReturn;
    }
    
    /**
     * Walks up from clazz to the nearest class that declares fromXML itself. If that class
     * declares the (Element, ProgressListener) form, the method is made accessible and returned.
     * If it declares only the one-argument form, null is returned so the caller uses plain
     * fromXML, even when a superclass has the progress form. Null also results when no class
     * declares either.
     */
    private static Method findFromXmlMethod(Class clazz) {
        while(clazz != null) {
            try {
                Method toReturn = clazz.getDeclaredMethod("fromXML", new Class[] {Element.class, ProgressListener.class});
                toReturn.setAccessible(true);
                return toReturn;
            } catch (NoSuchMethodException e) {
                try {
                    clazz.getDeclaredMethod("fromXML", new Class[] {Element.class});
                    //there is a one parameter fromXML, so let it fall through.
                    return null;
                } catch (NoSuchMethodException e1) {
                    clazz = clazz.getSuperclass();
                }
            }
        }
        return null;
    }

    /**
     * Uses the progress-aware fromXML only for XMLSerializableWithProgress documents whose nearest
     * declaration takes a listener; otherwise calls fromXML(Element). Reflection wraps thrown
     * exceptions, so an XMLSerializationException directly inside, or one level inside a
     * RuntimeException, is unwrapped and rethrown; anything else becomes a RuntimeException.
     */
    private static void invokeFromXml(PluginDocument document, Element pluginDocumentXml, ProgressListener progress) throws XMLSerializationException {
        if(document instanceof XMLSerializableWithProgress) {
            Method fromXmlWithProgress = findFromXmlMethod(document.getClass());
            if(fromXmlWithProgress != null) {
                try {
                    fromXmlWithProgress.invoke(document, pluginDocumentXml, progress);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
                    if(e.getCause() instanceof RuntimeException && e.getCause().getCause() instanceof XMLSerializationException) {
                        throw (XMLSerializationException)e.getCause().getCause();
                    } else if(e.getCause() instanceof XMLSerializationException) {
                        throw (XMLSerializationException)e.getCause();
                    }
                    throw new RuntimeException(e);
                }
                return;
            }
        }
        try {
            document.fromXML(pluginDocumentXml);
        } catch (UnsupportedOperationException e) {
            throw new RuntimeException("PluginDocuments cannot throw an " + UnsupportedOperationException.class.getSimpleName() + " from fromXML(), the " +
                    "constructor form of deserialization is not supported for PluginDocuments. Class=" + document.getClass());
        } catch (RuntimeException e) {
            // A RuntimeException wrapping an XMLSerializationException is unwrapped, so callers
            // see the checked serialization error.
            if (e.getCause() instanceof XMLSerializationException) {
                throw (XMLSerializationException) e.getCause();
            } else {
                throw e;
            }
        }
    }

    /**
     * @return The Icons for this document.
     */
    @Override
    public Icons getIcons() {
        // Starts from the registry icon for this record. Generated summaries switch to the icon of
        // their innermost class. Those summaries and SummaryDocument classes get a grayed-out
        // copy; other records get the icon unchanged.
        Icons baseIcon = DocumentTypeRegistry.forDocument(this).documentIcon;
        Class documentClass = getDocumentClass();
        boolean needsSummaryIcon = false;
        if (GeneratedSummaryDocument.class.isAssignableFrom(documentClass)) {
            documentClass = getInnermostDocumentClass();
            needsSummaryIcon = true;
            baseIcon = DocumentTypeRegistry.forClass(documentClass).documentIcon;
        }
        if (!SummaryDocument.class.isAssignableFrom(documentClass) && !needsSummaryIcon) {
            return baseIcon;
        }

        return IconUtilities.createGrayedOutIcons(baseIcon, 1, 0.5f);
    }


    /**
     * @return the URN of this document as a string.
     */
    public String getUrnString() {
        URN urn = getURN();
        assert urn != null;
        return urn.toString();
    }

    /**
     * An override set through setFieldValue wins; otherwise the creation date stored during
     * initialization or loading is returned, which may be null.
     */
    public Date getCreatedDate() {
        Date date = (Date) getHiddenFieldInternal(OVERRIDE_PREFIX + DocumentField.CREATED_FIELD.getCode());
        if(date == null) {
            date = (Date) getHiddenFieldInternal(DocumentField.CREATED_FIELD.getCode());
        }
        return date;
    }

    @Override
    public URN getURN() {
        // A String here came from XML and is parsed on each call; a malformed value becomes an
        // IllegalStateException naming the document.
        Object urn = getHiddenFieldInternal(CACHE_URN_KEY);
        if (urn == null) {
            throw new IllegalStateException("No URN on document "+getName());
        }
        if (urn instanceof URN) {
            return (URN) urn;
        }
        try {
            return new URN((String) urn);
        } catch (MalformedURNException e) {
            throw new IllegalStateException("Bad URN on document "+getName()+" ["+urn+"]", e);
        }
    }

    /**
     * Only an override summary is returned; no summary is derived from the wrapped document.
     */
    public String getSummary() {
        String summary = (String) getHiddenFieldInternal(OVERRIDE_PREFIX + AnnotatedDocumentImplementation.SUMMARY_KEY);
        if (summary != null) {
            return summary;
        }
        return null; 
    }

    @Override
    public boolean isUnread() {
        // A missing flag reads as false.
        Boolean b = (Boolean) getHiddenFieldInternal(DocumentField.UNREAD_FIELD.getCode());
        return b != null && b.booleanValue();
    }

    /**
     * @return true if the unread field changed as a result of calling this method
     */
    @Override
    public boolean setUnread(boolean unread) {
        // Compares first, so an unchanged flag causes no save. The last argument becomes the
        // revision increment flag of saveAndNotify: for a writable record whose format isn't
        // newer, the change is written to storage; otherwise listeners are only notified.
        if(isUnread() == unread) {
            return false;
        }
        setFieldValueInternal(DocumentField.UNREAD_FIELD.getCode(), unread, true, false, !isReadOnly() && !isFormatNewerThanApp());
        return true;
    }
    
    /**
     * Read-only only when the database is a WritableDatabaseService that reports read-only;
     * records in other databases, or in none, count as writable.
     */
    private boolean isDatabaseReadOnly() {
        return (database instanceof WritableDatabaseService && ((WritableDatabaseService)database).isReadOnly());
    }

    /**
     * Resolves a field by code. Name, created, URN, summary and unread use their own getters. For
     * other codes the order is: user override, matching note field, cached value from the wrapped
     * document, then the plain hidden field. So an override set with setFieldValue hides the
     * copied value until it is removed.
     */
    public Object getFieldValueInternal(String fieldCode) {
        if(fieldCode.equals(DocumentField.CREATED_FIELD.getCode())) {
            return getCreatedDate();
        } else if(fieldCode.equals(DocumentField.NAME_FIELD.getCode())) {
            return getName();
        } else if(fieldCode.equals(DocumentField.URN_FIELD.getCode())) {
            return getUrnString();
        } else if(fieldCode.equals(CACHE_SUMMARY_KEY) || fieldCode.equals(SUMMARY_FIELD.getCode())) {
            return getSummary();
        } else if(fieldCode.equals(DocumentField.UNREAD_FIELD.getCode())) {
            return isUnread();
        } else {
            synchronized (lock) {
                Object override = getHiddenFieldInternal(OVERRIDE_PREFIX + fieldCode);
                if (override != null) {
                    return override;
                }

                Object fromNotes = getNoteFieldValue(fieldCode);
                if(fromNotes != null) {
                    return fromNotes;
                }

                Object toReturn = fieldValues.get(fieldCode);
                if (toReturn != null) {
                    return toReturn;
                }
                return getHiddenFieldInternal(fieldCode);
            }
        }
    }

    /**
     * Reads a hidden field under the lock. For sequence lists and alignments, a missing
     * nucleotide, protein or total sequence count reads as 0 instead of null.
     */
    private Object getHiddenFieldInternal(String fieldCode) {
        synchronized (lock) {
            Object toReturn = hiddenFieldValues.get(fieldCode);
            //if not found and is a sequence list, return 0
            if (toReturn == null &&
                    hasSequenceCounts() &&
                    (DocumentField.NUCLEOTIDE_SEQUENCE_COUNT.getCode().equals(fieldCode)
                            || DocumentField.PROTEIN_SEQUENCE_COUNT.getCode().equals(fieldCode)
                            || DocumentField.SEQUENCE_COUNT.getCode().equals(fieldCode))
                    ) {
                return 0;
            }
            return toReturn;
        }
    }

    private boolean hasSequenceCounts() {
        Class documentClass = getDocumentClass();
        return SequenceListDocument.class.isAssignableFrom(documentClass) || SequenceAlignmentDocument.class.isAssignableFrom(documentClass);
    }

    /**
     * Caches a field value, truncating long strings.
     */
    @SuppressWarnings({"unchecked"})
    private void setFieldValueInternalCache(String code, Object value) {
        // Example: a 600-character string is stored as its first 500 characters. A null value
        // removes the entry.
        if (value instanceof String) {
            String valueString = (String) value;
            if (valueString.length() > MAX_STRING_LENGTH) {
                value = valueString.substring(0, MAX_STRING_LENGTH);
            }
        }
        synchronized (lock) {
            if (value == null) {
                fieldValues.remove(code);
            } else {
                fieldValues.put(code, value);
            }
        }
    }

    public String getStringFieldValue(String code) {
        return (String) getFieldValue(code);
    }

    /**
     * Package-visible access to the private lock for classes in the same package.
     */
    Object getLock() {
        return lock;
    }

    /**
     * @param save Perform a save if true.
     */
    private void setFieldValueInternal(String code, Object value, boolean save, boolean editorThread, boolean generateEntry) {
        // Writes a hidden field directly, where null removes it. The URN field can't be set this
        // way: headless runs ignore the call and others get IllegalArgumentException. With save
        // set, saveAndNotify follows, using generateEntry as its revision increment flag and
        // editorThread as its plugin update flag.
        if(DocumentField.URN_FIELD.getCode().equals(code)) {
            if (ProductInfo.isHeadless()) {
                return;
            }
            throw new IllegalArgumentException("Shouldn't be able to set URN field");
        }
        synchronized (lock) {
            if (value == null) {
                hiddenFieldValues.remove(code);
            } else {
                hiddenFieldValues.put(code, value);
            }
        }
        if(save) {
            saveAndNotify(false, generateEntry, editorThread);
        }
    }

    /**
     * Hidden-field write with no save, notification or permission check; used throughout for
     * internal bookkeeping.
     */
    private void setHiddenFieldInternal(String code, Object value) {
        setFieldValueInternal(code, value, false, false, false);
    }

    /**
     * Rejects a value whose class isn't assignable to the field's value type; for example, a
     * String for a Date field throws IllegalArgumentException. Null clears the field.
     */
    @Override
    public void setHiddenFieldValue(DocumentField field, Object value) {
        if(value != null && !field.getValueType().isAssignableFrom(value.getClass())) {
            throw new IllegalArgumentException("Type of field does not match class of value");
        }
        setHiddenFieldInternal(field.getCode(), value);

    }

    /**
     * Stores the summary as an override; null removes it.
     */
    public void setSummary(String value) {
        setHiddenFieldInternal(OVERRIDE_PREFIX + AnnotatedDocumentImplementation.SUMMARY_KEY, value);
    }

    /**
     * Writes only the override, with no save or notification; getName returns it ahead of the
     * copied name.
     */
    @Override
    public void setName(String value) {
        setHiddenFieldInternal(OVERRIDE_PREFIX + DocumentField.NAME_FIELD.getCode(), value);
    }

    private void removeFieldOverride(String overrideCode) {
        synchronized (lock) {
            hiddenFieldValues.remove(overrideCode);
        }
    }

    @Override
    public String toString() {
        // Pretty-prints the record's XML form from DisplayableFieldXml. compareTo relies on this,
        // so ordering compares serialized text.
        Element xmlForm = DisplayableFieldXml.toXmlElement(this);
        Document doc = new Document(xmlForm);
        XMLOutputter outputter = new XMLOutputter();
        outputter.setFormat(Format.getPrettyFormat());
        return outputter.outputString(doc);
    }

    @SuppressWarnings({"NullableProblems"})
    public final void getFilterStrings(List toFillIn) {
        for (DocumentField field : getExtendedDisplayableFields()) {
            Object value = getFieldValueInternal(field.getCode());
            if (value == null) {
                continue;
            }
            toFillIn.add(value.toString());
        }
    }

    private Object asObject() {
        return this;
    }

    /**
     * Goes through setDocumentFieldInternal without saving and with checkPermissionFirst false. A
     * read-only record therefore shows its warning, and a newer-format record asks for
     * confirmation, before anything changes.
     */
    @Override
    public void setFieldValue(DocumentField field, Object value) {
        setDocumentFieldInternal(field, value, false, false);
    }

    /**
     * Applies one field edit and optionally saves. Permission is confirmed first and the URN field
     * is refused. Topology edits go to the loaded editable sequence when available, while
     * alignments get a message instead. Unread is stored directly, and note-field codes go into
     * notes. Any other field is registered if new, added to displayableFields and stored as an
     * override; null removes the override.
     */
    private void setDocumentFieldInternal(DocumentField field, Object value, boolean shouldSave, boolean checkPermissionFirst) {
        if(!confirmSaveAllowed(checkPermissionFirst)) {
            return;
        }
        if (DocumentField.URN_FIELD.equals(field)) {
            if (ProductInfo.isHeadless()) {
                return;
            }
            throw new IllegalArgumentException("Shouldn't be able to set URN field");
        }
        // For editable sequences, the circular flag is set on the loaded document itself and both
        // possible override keys are removed, so the document's own value is read back after
        // saveDocument.
        if (value != null && field.equals(DocumentField.TOPOLOGY_FIELD)) {
            if (EditableSequenceDocument.class.isAssignableFrom(getDocumentClass())) {
                PluginDocument actualDocument = getDocumentOrNull();
                if(actualDocument != null) {
                    ((EditableSequenceDocument) actualDocument).setCircular("circular".equals(value));
                    removeFieldOverride(DocumentField.TOPOLOGY_FIELD.getCode());
                    removeFieldOverride(OVERRIDE_PREFIX + DocumentField.TOPOLOGY_FIELD.getCode());
                    saveDocument();
                    return;
                }
            }
            // Alignments that aren't sequences can't take a topology, so the dialog is scheduled
            // and the edit is dropped.
            if (!SequenceDocument.class.isAssignableFrom(getDocumentClass()) && SequenceAlignmentDocument.class.isAssignableFrom(getDocumentClass())) {
                CallSoon.add(topologyNotEditableAction, 100, true);
                return;
            }
        }
        // Unread is not stored as an override: null counts as false, and an unchanged value
        // returns at once.
        if(field.getCode().equals(DocumentField.UNREAD_FIELD.getCode())) {
            boolean otherBool = value != null && (Boolean)value;
            if(isUnread() == otherBool) {
                return;
            }
            setFieldValueInternal(DocumentField.UNREAD_FIELD.getCode(), otherBool, shouldSave, false, !isReadOnly() && !isFormatNewerThanApp());
            return;
        }
        else if (getNoteTypeForCode(field.getCode()) != null) {
            setNoteFieldValue(field.getCode(), value);
        } else {
            Field fieldToAdd = new Field(field);
            synchronized (lock) {
                if (!displayableFields.contains(fieldToAdd)) {
                    if (DisplayableFieldRegistry.getFieldByCode(field.getCode()) == null) {
                        DisplayableFieldRegistry.registerField(new Field(field));
                    }
                    displayableFields.add(fieldToAdd);
                }
            }

            String overrideCode = OVERRIDE_PREFIX + field.getCode();

            // A null name or description becomes an empty string, so it replaces the copied value
            // instead of removing the override.
            if ((value == null) && (field.getCode().equals(DocumentField.DESCRIPTION_FIELD.getCode()) || field.getCode().equals(DocumentField.NAME_FIELD.getCode()))) {
                value = "";
            }
            if (value == null) {
                removeFieldOverride(overrideCode);
            } else {
                setHiddenFieldInternal(overrideCode, value);
            }
        }
        // Saves and notifies with both the revision increment and the plugin update set.
        if (shouldSave) {
            saveAndNotify(false, true, true);
        }
    }

    @Override
    public void addWeakReferenceDocumentListener(DocumentListener listener) {
        documentListeners.add(listener);
    }

    @Override
    public void removeWeakReferenceDocumentListener(DocumentListener listener) {
        documentListeners.remove(listener);
    }

    /**
     * Shorthand in which updatePluginDocument also serves as the history entry flag, with empty
     * progress and no prior permission check, so newer formats prompt.
     */
    private void saveAndNotify(boolean save, boolean incrementRevisionNumber, boolean updatePluginDocument) {
        saveAndNotifyListeners(save, incrementRevisionNumber, updatePluginDocument, updatePluginDocument, ProgressListener.EMPTY, false);
    }

    /**
     * Returns false when permission is refused, the record is a future-version or dummy record,
     * storage fails or progress is cancelled. Only with incrementRevisionNumber is anything
     * stored: the plugin revision rises when updatePluginDocument is set, the internal revision
     * rises when save is set, and saveInBackground writes. Listeners are notified afterwards in
     * either case; with the flag off, this method only notifies.
     */
    private boolean saveAndNotifyListeners(boolean save, boolean incrementRevisionNumber, boolean updatePluginDocument, boolean generateHistoryEntry,
            ProgressListener progressListener, boolean checkPermissionFirst) {
        if(incrementRevisionNumber && !confirmSaveAllowed(checkPermissionFirst)) {
            return false;
        }

        //never save changes to future version or dummy documents
        if (incrementRevisionNumber) {
            // Changes are refused before any counter moves, and the user is told after a delay.
            if(isFutureOrDummy()) {
                CallSoon.add(unsavedChangesAction, 250, true);
                return false;
            }

            // Validation runs only for full saves; problems are shown in a dialog without stopping
            // the save.
            if(save) {
                validateBeforeSave();
            }

            if(updatePluginDocument) {
                revisionNumber++;
            } else {
                DebugLog.info("Not incrementing revision number for "+getName()+" when saving");
            }

            if (save) {
                internalRevisionNumber++;
            }

            if(!saveInBackground(save, generateHistoryEntry, progressListener, checkPermissionFirst)) {
                return false;
            }
            if(progressListener.isCanceled()) {
                return false;
            }
        }
        // Each listener from toList is called with updatePluginDocument as the content-change
        // flag.
        for (DocumentListener listener : documentListeners.toList()) {
            listener.documentChanged(this, updatePluginDocument);
        }
        return true;
    }

    /**
     * Clears the cached result so validation reruns against the current document. An invalid
     * document produces a dialog posted to the event thread, and the save continues.
     */
    private void validateBeforeSave() {
        validated = false;
        String validation = confirmDocumentValid();
        if (validation != null) {
            final String errorText = "The document called '"+getName()+"' is invalid. Please report this bug to us by selecting 'Report Bug' from the help menu " +
                    "and tick the option to attach the document to your bug report. Please also describe what you did to cause the error. Error message: "+validation;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    Dialogs.showMessageDialog(errorText, "Invalid Document");
                }
            });
        }
    }

    /**
     * If the document is valid, returns null. Otherwise, an error message is returned.
     * @return null if document valid, an error message otherwise.
     */
    @Override
    public String confirmDocumentValid() {
        // Returns the cached result once computed. Otherwise it takes the document from cache,
        // memory or a load without reporting failures, validates it through DocumentFieldSync and
        // caches the result. A load failure is returned as a message and is not cached.
        try {
            if(validated) {
                return validationError;
            }
            PluginDocument doc = getCachedOrLoadedDocument(false, ProgressListener.EMPTY, DocumentOperationException.class);
            validated = true;
            validationError = DocumentFieldSync.validateDocument(doc);
            return validationError;
        } catch (DocumentOperationException e) {
            return "Can't load document :" + e.getMessage();
        }
    }

    /**
     * @return true if the document was written from a future build or its class is unavailable
     */
    private boolean isFutureOrDummy() {
        return isFromFutureVersion() || isDummy();
    }

    /**
     * True only when loadFromXml substituted DocumentFromFutureVersion because of the minimum
     * version attribute.
     */
    public boolean isFromFutureVersion() {
        return documentClass == DocumentFromFutureVersion.class;
    }

    private boolean isDummy() {
        return documentClass == DummyDocument.class;
    }

    /**
     * Runs the storage write through DelayDialog.executeTask. After a successful write, a "Saved"
     * history entry is added when one was requested, history is enabled and the record is in a
     * writable database; any existing history is then saved. The AtomicBoolean carries the write
     * result out of the task and stays false if the task never set it.
     */
    private boolean saveInBackground(final boolean save, final boolean generateEntry, final ProgressListener progressListener, final boolean checkPermission) {
        final AtomicBoolean returnValue = new AtomicBoolean(false);
        DelayDialog.executeTask(null, "Saving ...", new Runnable() {
            @Override
            public void run() {
                returnValue.set(saveToPersistentStorage(save, checkPermission, progressListener));
                if (!returnValue.get()) {
                    return;
                }
                if (generateEntry && EdtUtilities.isHistoryEnabled()) {
                    if (isStoredInWritableDatabase()) {
                        try {
                            DocumentHistoryEntryImplementation historyEntry =
                                    new DocumentHistoryEntryImplementation("Saved");
                            historyEntry.addField(DocumentHistoryEntryFieldImplementation.AUTOGENERATED_ENTRY_FIELD);
                            getDocumentHistory().addHistoryEntry(historyEntry);
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (!ProductInfo.isHeadless()) {
                                Dialogs.showMessageDialog("Failed to load history for adding auto-generated entry for document save");
                            }
                        }
                    }
                }
                // History is saved whenever it exists, even when no entry was added.
                if(documentHistory != null) {
                    documentHistory.save();
                }
            }
        });
        return returnValue.get();
    }

    /**
     * Writes the record to a WritableDatabaseService after the permission check, first registering
     * its note types with that database root; the negation of save is passed to saveDocument.
     * Records outside a writable database aren't written but still count as succeeded. On success,
     * storedXml is replaced by the current XML without plugin content; a cancellation returns
     * false and leaves storedXml alone.
     */
    private boolean saveToPersistentStorage(boolean save, boolean checkPermission, ProgressListener progressListener) {
        if(isFutureOrDummy()) {
            throw new IllegalStateException("Should not have called saveToPersistentStorage on future version documents");
        }
        boolean failed = false;
        if (database instanceof WritableDatabaseService) {
            WritableDatabaseService writableDatabaseService = (WritableDatabaseService) database;
            try {
                if(!confirmSaveAllowed(checkPermission)) {
                    failed = true;
                    //bail!
                } else {
                    NoteTypeStorage.getNoteTypeStorage().documentSavedOrCopiedTo(this, writableDatabaseService.getDatabaseRoot());
                    if(progressListener.isCanceled()) {
                        return false;
                    }
                    writableDatabaseService.saveDocument(this, !save, progressListener);
                    if(progressListener.isCanceled()) {
                        return false;
                    }
                }
            }
            catch (DatabaseServiceException e) {
                // Errors are logged unless the user cancelled or the database is gone; during
                // tests they are also printed.
                failed = true;
                if (!progressListener.isCanceled() && database != null) {
                    if(TestGeneious.isRunningTest()) {
                        DebugLog.error("Failed to save document: "+e.getMessage());
                        e.printStackTrace();
                    }
                    ErrorLogger.logError("Failed to save document", e);
                }
            }
        }
        if (!failed) {
            storedXml = toXMLExcludingInternalPluginDocument();
        }
        return !failed;
    }

    /**
     * Checks whether changes to this document may be saved, prompting the user if needed.
     *
     * @param checkPermmisionFirst If false and the document format is newer than this application, the user is asked to confirm
     * @return false if the document is read only or the user declined, true otherwise
     */
    private boolean confirmSaveAllowed(boolean checkPermmisionFirst) {
        if (isReadOnly()) {
            showReadOnlyWarning();
            return false;
        }
        // With checkPermmisionFirst true, newer formats are allowed here without a prompt.
        if(!checkPermmisionFirst && isFormatNewerThanApp()) {
            return SaveConfirmations.confirm("continue saving changes");
        }
        return true;
    }

    /**
     * Test-only switch for SaveConfirmations.promptOnSave; outside a test run it throws
     * IllegalStateException.
     */
    static void setSaveAllowedForTests(boolean saveAllowed) {
        if (!TestGeneious.isRunningTest()) {
            throw new IllegalStateException("This method should only be called during tests");
        }
        SaveConfirmations.promptOnSave = saveAllowed;

    }

    /**
     * No dialog is shown during tests. The time is recorded again after the dialog call, so the
     * one-second gap counts from when that call returned.
     */
    private void showReadOnlyWarning() {
        if (TestGeneious.isRunningTest()) {
            // no dialog while running tests
            return;
        }
        String message = "Can't save document '" + getName() + "'. You don't have permission to modify documents in folder '" + (getDatabase() != null ? getDatabase().getFullPath() : "Unknown") + "'.";
        if (SystemUtilities.milliTime() > lastPermissionDialogTime+1000) {
            lastPermissionDialogTime = SystemUtilities.milliTime();
            Dialogs.showMessageDialog(message);
            lastPermissionDialogTime = SystemUtilities.milliTime();
        }
    }

    /**
     * Appending a letter changes getVersionString from "1.3-11" to "1.3-11a", so records later
     * loaded with the old version attribute count as needing a resave in loadFromXml.
     */
    public static void appendBuildSuffix() {
        buildSuffix += "a";
    }

    @Override
    public int getRevisionNumber() {
        return revisionNumber;
    }

    /**
     * Counts full saves; buildXml writes it as the pluginDocumentRevisionNumber attribute only
     * when it is above zero.
     */
    public int getInternalPluginDocumentRevisionNumber() {
        return internalRevisionNumber;
    }

    /**
     * Records the source through SourceLookup; the record itself keeps no field for it.
     */
    public void setSourceService(DatabaseService service) {
        SourceLookup.setSource(this, service);
    }

    /**
     * Compared with the stored version attribute on every load; a mismatch marks a record that
     * isn't a placeholder for upgrade and resave.
     */
    public static String getVersionString() {
        return "1.3-"+buildSuffix;
    }

    /*
     * Builds the XML of this document without the plugin document XML.
     */
    public final Element toXmlWithoutInternal(boolean forceFull) {
        // Uses the running major version and keeps the stored class name.
        return buildXml(Geneious.getMajorVersion(), forceFull, null);
    }

    /**
     * Updates the copy of this document's XML to reflect the value in the current document for the given hiddenField.
     *
     * @param pluginDocXml The plugin document XML that should be updated.
     * @param key code of the XML element for the field that is to be updated.
     */
    private void updateHiddenField(Element pluginDocXml, String key) {
        // Copies the current hidden value of key into the given XML.
        updateHiddenFieldXml(pluginDocXml, key, getHiddenFieldInternal(key));
    }

    /**
     * Edits a hidden field in existing XML. A null value removes the child, and a non-null value
     * replaces the child only when one already exists, so a field absent from the XML stays
     * absent. Nothing happens when the XML has no hidden-fields element.
     */
    public static void updateHiddenFieldXml(Element pluginDocXml, String key, Object value) {
        Element hiddenFieldsElement = pluginDocXml.getChild(HIDDEN_FIELDS_KEY);
        if(hiddenFieldsElement != null) {
            if (value == null) {
                hiddenFieldsElement.removeChild(key);                
            } else if(hiddenFieldsElement.getChild(key) != null) {
                hiddenFieldsElement.removeChild(key);
                hiddenFieldsElement.addContent(DisplayableFieldXml.toFieldElement(Geneious.getMajorVersion(), key, null, value, false));
            }
        }
    }

    /**
     * Maps each support type to its string field, reading null as version 6.0; any other type
     * throws IllegalArgumentException.
     */
    private String getVersionSupportString(XMLSerializable.VersionSupportType versionSupportType) {
        String toReturn;
        if(versionSupportType == XMLSerializable.VersionSupportType.OldestVersionSerializableTo) {
            toReturn = oldestVersionSerializableTo;
        } else if (versionSupportType == XMLSerializable.VersionSupportType.FormatLastExtended) {
            toReturn = formatLastExtended;
        } else if (versionSupportType == XMLSerializable.VersionSupportType.FormatLastChanged) {
            toReturn = formatLastChanged;
        } else {
            throw new IllegalArgumentException("Invalid versionSupportType="+versionSupportType);
        }
        if(toReturn == null) {
            toReturn = Geneious.MajorVersion.Version6_0.toString();
        }
        return toReturn;
    }

    private void setVersionSupportString(XMLSerializable.VersionSupportType versionSupportType, String value) {
        if(versionSupportType == XMLSerializable.VersionSupportType.OldestVersionSerializableTo) {
            oldestVersionSerializableTo = value;
        } else if (versionSupportType == XMLSerializable.VersionSupportType.FormatLastExtended) {
            formatLastExtended = value;
        } else if (versionSupportType == XMLSerializable.VersionSupportType.FormatLastChanged) {
            formatLastChanged = value;
        } else {
            throw new IllegalArgumentException("Invalid versionSupportType="+versionSupportType);
        }
    }

    /**
     * Attribute names under which buildXml writes, and loadFromXml reads, the three version
     * strings.
     */
    private static String getVersionAttributeName(XMLSerializable.VersionSupportType versionSupportType) {
        if(versionSupportType == XMLSerializable.VersionSupportType.OldestVersionSerializableTo) {
            return "PluginDocument_OldestVersionSerializableTo";
        } else if (versionSupportType == XMLSerializable.VersionSupportType.FormatLastExtended) {
            return "PluginDocument_FormatLastExtended";
        } else if (versionSupportType == XMLSerializable.VersionSupportType.FormatLastChanged) {
            return "PluginDocument_FormatLastChanged";
        } else {
            throw new IllegalArgumentException("Invalid versionSupportType="+versionSupportType);
        }
    }

    /**
     * Takes the highest of three versions: a floor of 6.0, the version DisplayableFieldXml
     * computes from the stored fields, notes and non-standard fields, and the explicit string. For
     * OldestVersionSerializableTo, OldVersionWrapper first adjusts the explicit value for the
     * document class. If the explicit value resolves to null, the running major version is
     * returned instead.
     */
    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionSupportType) {
        Geneious.MajorVersion adjustedVersion = Geneious.MajorVersion.Version6_0;

        synchronized (lock) {
            adjustedVersion = Geneious.MajorVersion.max(new Geneious.MajorVersion[]{adjustedVersion, DisplayableFieldXml.computeVersionSupport(versionSupportType,
                    hiddenFieldValues, fieldValues, notes, getNonStandardDisplayableFields())});
        }

        Geneious.MajorVersion explicitlySet = Geneious.MajorVersion.forVersion(getVersionSupportString(versionSupportType));
        if(versionSupportType == XMLSerializable.VersionSupportType.OldestVersionSerializableTo) {
            explicitlySet = OldVersionWrapper.adjustForDocumentClass(explicitlySet, getDocumentClass());
        }
        if(explicitlySet != null) {
            return Geneious.MajorVersion.max(new Geneious.MajorVersion[]{adjustedVersion, explicitlySet});
        } else {
            return Geneious.getMajorVersion();
        }
    }

    /**
     * Serializes with the plugin content included, wrapping the checked error in a
     * RuntimeException.
     */
    @Override
    public Element toXML(Geneious.MajorVersion version, ProgressListener progressListener) {
        try {
            return toXMLForVersion(version, progressListener, false);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the annotated XML without plugin content. Future-version and dummy records return a
     * copy of the stored XML with only the reference fields refreshed and the class optionally
     * replaced. Other records get a fresh "document" element with class, version, revision and
     * version-support attributes, plus hidden fields, cached fields, notes and, with forceFull,
     * the non-standard displayable fields.
     */
    private Element buildXml(Geneious.MajorVersion version, boolean forceFull, String overrideDocumentClass) {
        if(isFutureOrDummy()) {
            Element rootElement = (Element) storedXml.clone();
            if(overrideDocumentClass != null) {
                setClassAttribute(rootElement, overrideDocumentClass);
            }
            // still update references to reflect changes made since loading
            synchronized (this.lock) {
                // Only fields already present in the stored XML are updated, since
                // updateHiddenFieldXml doesn't add new ones.
                updateHiddenField(rootElement, REFERENCED_DOCUMENTS_KEY);
                updateHiddenField(rootElement, STRONG_REFERENCES_KEY);
                updateHiddenField(rootElement, WEAK_REFERENCES_KEY);
                updateHiddenField(rootElement, DESCENDANT_RECORDS_KEY);
                updateHiddenField(rootElement, PARENT_RECORD_KEY);
            }
            fixReferenceIndices(false);
            return rootElement;
        }
        // Indices are checked before writing, so invalid references throw instead of being
        // serialized.
        fixReferenceIndices(false);

        String documentClassName = overrideDocumentClass == null ? documentClass.getName() : overrideDocumentClass;

        Element rootElement = new Element("document");
        if (documentClass != null) {
            setClassAttribute(rootElement, documentClassName);
            rootElement.setAttribute("version", getVersionString());
            rootElement.setAttribute("revisionNumber", "" + getRevisionNumber());
            if (getInternalPluginDocumentRevisionNumber() > 0) {
                rootElement.setAttribute("pluginDocumentRevisionNumber", "" + getInternalPluginDocumentRevisionNumber());
            }
            rootElement.setAttribute(GENEIOUS_VERSION_ATTR, ProductInfo.getVersion());
            // The minimum version written is the lower of the FormatLastChanged support and the
            // requested version, so XML written for an older version doesn't ask for a newer one.
            String minimumVersion = Geneious.MajorVersion.min(new Geneious.MajorVersion[]{getVersionSupport(XMLSerializable.VersionSupportType.FormatLastChanged), version}).toString();
            rootElement.setAttribute(GENEIOUS_VERSION_MINIMUM_ATTR, minimumVersion);
        } else {
            assert false : "old-style document not supported";
            setClassAttribute(rootElement, getClass().getName());
        }
        synchronized (lock) {
            // Hidden fields are written using standardFields for typing; cached fields are written
            // with no type list.
            Element hiddenFields = DisplayableFieldXml.toFieldsElement(version, HIDDEN_FIELDS_KEY, standardFields, hiddenFieldValues, false);
            if(hiddenFields != null) {
                rootElement.addContent(hiddenFields);
            }
            Element dynamicFields = DisplayableFieldXml.toFieldsElement(version, "fields", (List<Field>)null, fieldValues, false);
            if (dynamicFields != null) {
                rootElement.addContent(dynamicFields);
            }
            List<Note> backwardsCompatibleNotes = notes;
            Element notesElement = XMLSerializerImplementation.listToXML(version, NOTES_KEY, "note", backwardsCompatibleNotes);
            if(notesElement != null) {
                rootElement.addContent(notesElement);
            }
            if(forceFull) {
                List<Field> nonStandardFields = getNonStandardDisplayableFields();
                if(!nonStandardFields.isEmpty()) {
                    Element displayableFieldsElement = DisplayableFieldXml.toDisplayableFieldsElement(version, "displayableFields", nonStandardFields);
                    if (displayableFieldsElement != null) {
                        rootElement.addContent(displayableFieldsElement);
                    }
                }
            }
            for(XMLSerializable.VersionSupportType versionSupportType : XMLSerializable.VersionSupportType.values()) {
                String versionToWrite = getVersionSupportString(versionSupportType);
                rootElement.setAttribute(getVersionAttributeName(versionSupportType), versionToWrite);
            }
        }
        return rootElement;
    }

    private void setClassAttribute(Element rootElement, String documentClassName) {
        rootElement.setAttribute("class", documentClassName);
    }

    /**
     * Lists the displayable fields that aren't standard and currently have a value through
     * getFieldValue, so overrides and notes count too. Used for version support and for full XML.
     */
    List<Field> getNonStandardDisplayableFields() {
        List<Field> nonStandardFields = new ArrayList<Field>();
        if(displayableFields != null) {
            for(Field field : displayableFields) {
                if(!field.isStandardField() && getFieldValue(field.getCode()) != null) {
                    nonStandardFields.add(field);
                }
            }
        }
        return nonStandardFields;
    }

    public String getOriginalGeneiousVersion() {
        // With no stored XML, meaning nothing has been loaded or saved yet, the running version is
        // reported. A stored record without the attribute reports a fixed default, which
        // fixReferenceIndices treats as older than 6.0.0.
        if(storedXml == null) {
            return ProductInfo.getVersion();
        }
        String version = storedXml.getAttributeValue(GENEIOUS_VERSION_ATTR);

        if (version == null || version.length() == 0) {
            version = "3.5.2";
        }

        return version;
    }

    /**
     * Replaces the record's state from annotated XML under the lock, in this order: version gate,
     * class, resave check, revision numbers, notes, version strings, hidden fields, cached fields,
     * displayable fields, field registration, reference checks with an optional upgrade, then URN
     * handling. The resave itself runs after the lock is released. Throws
     * XMLSerializationException when the class attribute is missing.
     */
    private void loadFromXml(Element rootElement, ElementProvider elementProvider, URN urnIfSummary) throws XMLSerializationException {
        boolean requiresResave;

        synchronized (lock) {
            this.elementProvider = elementProvider;

            //first check to see if the document requires a newer version of Geneious
            boolean requiresNewerVersion = false;
            String minimumVersion = rootElement.getAttributeValue(GENEIOUS_VERSION_MINIMUM_ATTR);
            // An unparsable minimum version is treated as newer than this application.
            if(minimumVersion != null && minimumVersion.length() > 0) {
                Geneious.MajorVersion version = Geneious.MajorVersion.forVersion(minimumVersion);
                requiresNewerVersion = version == null || version.compareTo(Geneious.getMajorVersion()) > 0;
            }
            // storedXml keeps the given element itself; for summaries it is cloned below before
            // the URN is rewritten.
            storedXml = rootElement;
            String tempClass = rootElement.getAttributeValue("class");
            if(tempClass == null) {
                throw new XMLSerializationException("Document appears to be invalid. No class attribute found");
            }
            documentClassName = DisplayableFieldXml.normalizeClassName(tempClass);
            // normalizeClassName may return null, in which case the record becomes a dummy.
            if (documentClassName == null) {
                documentClassName = DummyDocument.class.getName();
            }
            if(requiresNewerVersion) {
                documentClass = DocumentFromFutureVersion.class;
            } else {
                try {
                    documentClass = DisplayableFieldXml.loadDocumentClass(documentClassName);
                } catch (ClassNotFoundException e) {
                    // The synchronized set's add returns true once per name, so the first miss is
                    // logged as an error and repeats only as info.
                    if(unknownClassNamesReported.add(documentClassName)) {
                        DebugLog.error("Can't find class "+documentClassName);
                    } else {
                        DebugLog.info("Can't find class " +documentClassName);
                    }
                    documentClass = DummyDocument.class;
                }
            }
            

            String versionString = rootElement.getAttributeValue("version");
            // Placeholder records are not resaved; other records need a resave when their version
            // attribute is missing or differs from getVersionString.
            requiresResave = !isFutureOrDummy() && (versionString == null || !versionString.equals(AnnotatedDocumentImplementation.getVersionString()));

            String revisionNumberString = rootElement.getAttributeValue("revisionNumber");
            // An unparsable revision attribute is printed and the previous value is kept.
            if (revisionNumberString != null) {
                try {
                    revisionNumber = Integer.parseInt(revisionNumberString);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            String pluginDocumentRevisionNumberString = rootElement.getAttributeValue("pluginDocumentRevisionNumber");
            if(pluginDocumentRevisionNumberString != null) {
                try {
                    internalRevisionNumber = Integer.parseInt(pluginDocumentRevisionNumberString);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else {
                // Without the attribute, the internal revision restarts at 0, unlike
                // revisionNumber, which keeps its old value when the attribute is absent.
                internalRevisionNumber = 0;
            }

            notes = Collections.emptyList();
            Element notesElement = rootElement.getChild(NOTES_KEY);
            try {
                // Notes that fail to load are logged and the record keeps an empty notes list, so
                // the rest of the record still loads.
                notes = XMLSerializerImplementation.listFromXML(notesElement, Note.class);
                if(notes.isEmpty()) {
                    notes = Collections.emptyList();
                }
            } catch (XMLSerializationException e) {
                e.printStackTrace();
                ErrorLogger.logError("failed to load notes", e);
            }

            for (XMLSerializable.VersionSupportType versionSupportType : XMLSerializable.VersionSupportType.values()) {
                setVersionSupportString(versionSupportType, rootElement.getAttributeValue(getVersionAttributeName(versionSupportType)));
            }
            // A summary whose format is newer than this application has FormatLastExtended lowered
            // to the running version.
            if(urnIfSummary != null && isFormatNewerThanApp()) {
                setVersionSupportString(XMLSerializable.VersionSupportType.FormatLastExtended, Geneious.getMajorVersion().toString());
            }

            hiddenFieldValues.clear();
            Element hiddenFieldElement = rootElement.getChild(HIDDEN_FIELDS_KEY);
            if (hiddenFieldElement != null) {
                DisplayableFieldXml.readFields(hiddenFieldElement, standardFields, hiddenFieldValues);
                //annotations stored as a hidden field are moved to the notes
                Object extractedAnotations = hiddenFieldValues.get(ANNOTATIONS_KEY);
                if (extractedAnotations != null) {
                    notes = (List<Note>) extractedAnotations;
                    if(notes.isEmpty()) {
                        notes = Collections.emptyList();
                    }
                    hiddenFieldValues.remove(ANNOTATIONS_KEY);
                }
            }

            fieldValues.clear();
            Element fieldDataElement = rootElement.getChild("fields");
            if (fieldDataElement != null) {
                DisplayableFieldXml.readFields(fieldDataElement, null, fieldValues);
                if (documentClass != null) {
                    // Name and created values are dropped from the cached map because they live in
                    // hidden fields.
                    fieldValues.remove("name");
                    fieldValues.remove("created");
                }
            }

            displayableFields.clear();
            Element displayableFieldsElement = rootElement.getChild("displayableFields");
            if (displayableFieldsElement != null) {
                displayableFields = DisplayableFieldXml.readDisplayableFields(displayableFieldsElement);
                if (documentClass != null) {
                    List<Field> fieldsFoundInThisCollection = new ArrayList<Field>();
                    for (Field displayableField : displayableFields) {
                        if(displayableField.getCode().equals("name") || displayableField.getCode().equals("created")) {
                            fieldsFoundInThisCollection.add(displayableField);
                        }
                    }
                    displayableFields.removeAll(fieldsFoundInThisCollection);
                }
            }
            // Summaries merge the registry fields of their innermost class; other records merge
            // those of their own class.
            if (documentClass.equals(GeneratedSummaryDocument.class)) {
                displayableFields = new ArrayList<Field>(DisplayableFieldRegistry.mergeDisplayableFields(getInnermostDocumentClass(), displayableFields));
            } else {
                displayableFields = new ArrayList<Field>(DisplayableFieldRegistry.mergeDisplayableFields(documentClass, displayableFields));
            }

            ensureFieldsRegistered();

            // A wrapped AbstractPluginDocument already in memory is refreshed with the loaded
            // cached values.
            if(summaryDocument instanceof AbstractPluginDocument) {
                AbstractPluginDocument doc = (AbstractPluginDocument) summaryDocument;
                for (String fieldCode : fieldValues.keySet()) {
                    doc.setFieldValue(fieldCode, fieldValues.get(fieldCode));
                }
            }
            if (getURN() == null) {
                failWith("after loading document, cached URN is null");
            }

            // This first check may clear bad indices of pre-6.0 records in headless runs.
            // validateReferenceIndices then fills in strong indices for records that have neither
            // list.
            fixReferenceIndices(true);
            validateReferenceIndices();
            // An outdated record is rebuilt from its own plugin XML, keeping its URN.
            if(requiresResave) {
                upgradeOriginalDocument();
            }

            if (urnIfSummary != null) { //the summaryDocument requires a special URN
                URN actualUrn = urnIfSummary;
                // If the stored URN ends in ".summary" but the requested one doesn't, a new URN is
                // derived from the stored one by appending ".summary", repeating while another
                // document holds it: stored "X.summary" tries "X.summary.summary", then
                // "X.summary.summary.summary".
                if(getUrnString().endsWith(".summary") && !urnIfSummary.toString().endsWith(".summary")) {
                    actualUrn = getSummaryUrn(getURN());
                    while(DocumentUtilities.getDocumentByURN(actualUrn) != null) {
                        actualUrn = getSummaryUrn(actualUrn);
                    }
                }
                setUrn(actualUrn);
                // Cloned so that the URN rewrite doesn't change the caller's element.
                this.storedXml = (Element) this.storedXml.clone();
                replaceUrnInXml(this.storedXml, actualUrn);
            }
            else {
                // Non-summary loads fire a document update here; for summaries, setUrn does it.
                DocumentEvents.documentUpdated(this);
            }
            // Any history object belonged to the old state; the next getDocumentHistory call
            // creates a new one.
            documentHistory = null;
        }

        // Without a database, the resave waits for setDatabase.
        if (requiresResave) {
            if (database == null) {
                needsDatabaseSave = true;
            } else {
                saveInBackground(false, false, ProgressListener.EMPTY, false);
            }
        }
        validated = true;
        // This second check runs after the lock is released, again allowing old-version clearing,
        // and covers changes made by the resave.
        fixReferenceIndices(true);
    }

    /**
     * Compares the FormatLastExtended string with the running major version; a missing string
     * counts as 6.0.
     */
    public boolean isFormatNewerThanApp() {
        String formatLastExtended = getVersionSupportString(XMLSerializable.VersionSupportType.FormatLastExtended);
        return VersionUtilities.compareVersions(formatLastExtended, Geneious.getMajorVersion().toString()) > 0;
    }

    /**
     * For old records that have references but neither a strong nor a weak list, every record is
     * made strong, so three records give strong indices [0,1,2]. The assertion then requires the
     * strong and weak counts to add up to the record count.
     */
    private void validateReferenceIndices() {
        List<String> referencedDocumentsAsStrings = (List<String>) getHiddenFieldInternal(REFERENCED_DOCUMENTS_KEY);
        if(referencedDocumentsAsStrings == null || referencedDocumentsAsStrings.isEmpty()) {
            return;
        }

        List<Integer> strong = (List<Integer>) getHiddenFieldInternal(AnnotatedDocumentImplementation.STRONG_REFERENCES_KEY);
        List<Integer> weak = (List<Integer>) getHiddenFieldInternal(AnnotatedDocumentImplementation.WEAK_REFERENCES_KEY);

        if(strong == null && weak == null) { // Old doc without weak and strong
            strong = new ArrayList<Integer>();
            for(int i = 0; i < referencedDocumentsAsStrings.size(); i++) {
                strong.add(i);
            }
            setHiddenFieldInternal(AnnotatedDocumentImplementation.STRONG_REFERENCES_KEY, strong);
        }


        int strongSize = strong != null ? strong.size() : 0;
        int weakSize = weak != null ? weak.size() : 0;
        assert strongSize + weakSize == referencedDocumentsAsStrings.size();
    }

    /**
     * Rebuilds the maps from a freshly loaded copy of the wrapped document without event-thread
     * steps, then restores the URN because initializeFrom assigns a new one. The in-memory summary
     * and plugin XML are then dropped, so later loads go through the provider or the caches.
     */
    public void upgradeOriginalDocument() {
        PluginDocument document = loadDocumentFromXml();
        if (document != null) {
            Object existingUrn = getHiddenFieldInternal(CACHE_URN_KEY);
            initializeFrom(document, true, false);
            setHiddenFieldInternal(CACHE_URN_KEY, existingUrn);
        } else {
            DebugLog.error("failed to load OriginalDocument for " + getUrnString() + " when updating version");
        }
        summaryDocument = null;
        pluginDocumentXml = null;
    }

    /**
     * Returns the plugin XML, or null after reporting the load failure instead of throwing.
     */
    private Element getPluginDocumentXmlForSave() {
        try {
            return getElementForLoad(ProgressListener.EMPTY);
        } catch (DocumentLoadException e) {
            reportLoadFailure(e);
            return null;
        }
    }

    private void reportLoadFailure(DocumentLoadException e) {
        // Failures while the database is shutting down are only logged; other failures are shown
        // together with the location description.
        if (database != null && database.hasShutdownOrStartedShuttingDown()) {
            DebugLog.error("Ignoring failure to load document " + this.getName() + " because database is shutting down");
        }
        else {
            ErrorLogger.logErrorDetails("Failed to load document contents of " + this.getName(),
                    e, null, getLocationDescription(), Dialogs.DialogIcon.INFORMATION, false);
        }
    }

    /**
     * Returns a location line only when both temporary location fields hold strings;
     * getTemporaryFieldValue puts their prefixes back.
     */
    private String getLocationDescription() {
        Object localLocation = getTemporaryFieldValue("annotatedDocumentLocation");
        Object remoteLocation = getTemporaryFieldValue("pluginDocumentLocation");
        if(remoteLocation instanceof String && localLocation instanceof String) {
            return "Document Location: " + localLocation + " and " + remoteLocation;
        }
        return null;
    }

    /**
     * Falls back to freshly built XML when nothing has been loaded or saved yet.
     */
    public Element getStoredXml() {
        if (storedXml != null) {
            return storedXml;
        }
        return toXMLExcludingInternalPluginDocument();
    }

    /**
     * Turns load failures into an IOException with the cause attached.
     */
    @Override
    public Element getPluginDocumentXml(ProgressListener progress) throws IOException {
        try {
            return getElementForLoad(progress);
        } catch (DocumentLoadException e) {
            IOException toReturn = new IOException(e.getMessage());
            toReturn.initCause(e);
            throw toReturn;
        }
    }                                                  

    /**
     * Takes the plugin XML from the first available source. A recorded serialization error throws;
     * otherwise it uses the unsaved XML of a save in progress, the in-memory plugin XML, a fresh
     * serialization of the source document, the weakly cached element, and finally the element
     * provider. The provider path checks memory first, applies the test failure hooks, and caches
     * its result weakly.
     */
    private Element getElementForLoad(ProgressListener progress) throws DocumentLoadException {
        if (serializationError != null) {
            throw new DocumentLoadException(serializationError);
        }
        if(unsavedXml != null) {
            return unsavedXml;
        } else if (pluginDocumentXml != null) {
            return pluginDocumentXml;
        } else if(sourceDocument != null) {
            try {
                return XMLSerializerImplementation.invokeToXMLOnPluginDocument(
                        Geneious.getMajorVersion(), sourceDocument, ProgressListener.EMPTY);
            } catch (XMLSerializationException e) {
                throw new DocumentLoadException(e);
            }
        }
        if(cachedElement != null) {
            Element cachedCopy = cachedElement.get();
            if(cachedCopy != null) {
                return cachedCopy;
            }
        }
        if(elementProvider == null) {
            throw new RuntimeException("Element provider should not be null!");
        }

        // Converts the byte estimate to whole megabytes, rounded up: 15,000,000 bytes is 14.3 MB,
        // so 15 is needed, plus the low-memory threshold, and above 10 a debug line is logged.
        long mbNeeded = (long) Math.ceil(getDocumentSizeEstimate() / 1048576.0);
        if (mbNeeded > 10) {
            DebugLog.debug("We require at least " + mbNeeded + " MB to load document " + getName() + " into memory.");
        }
        if(SystemUtilities.isAvailableMemoryLessThan(mbNeeded + UtilitiesAccessor.getAvailableMemoryTooLowThreshold())) {
            throw new DocumentLoadException("Insufficient free memory to load document. Required memory = " + mbNeeded + " MB. " + ErrorLogger.SUPPORT_TEXT);
        }

        long start = SystemUtilities.milliTime();
        Element toReturn;
        try {
            toReturn = elementProvider.getElement(progress);
        } catch (IOException e) {
            throw new DocumentLoadException(e);
        }
        // Memory is checked again after reading, so a read that leaves memory too low fails.
        if (SystemUtilities.isAvailableMemoryTooLow()) {
            throw new DocumentLoadException("out of memory");
        }
        if (simulateLoadFailures && Math.random() < testFailureRate) {
            throw new DocumentLoadException("test failure");
        }
        if (testFailureDocumentName != null && getName().equals(testFailureDocumentName) && TestGeneious.isRunningTest()) {
            throw new DocumentLoadException("test failure (failed by name))");
        }

        long elapsed = SystemUtilities.milliTime() - start;
        // Reads slower than one second are logged as warnings.
        if(elapsed > 1000) {
            DebugLog.warn("Took " + elapsed + " milliseconds to load original document");
        }
        cachedElement = new WeakReference<Element>(toReturn);
        return toReturn;
    }

    /**
     * @return The size in bytes of this document, as recorded in its fields.
     */
    public long getDocumentSizeEstimate() {
        // Prefers the recorded byte size and otherwise falls back to getSize, which gives 0 when
        // no size is recorded.
        Object byteSizeObject = getHiddenFieldInternal(DocumentFieldSync.BYTE_SIZE_FIELD.getCode());
        if(byteSizeObject instanceof LongDisplayedAsBytes) {
            return ((LongDisplayedAsBytes)byteSizeObject).longValue();
        }
        return getSize();
    }

    @Override
    public String getName() {
        // The override name wins over the name copied at initialization; the result is null if
        // neither is set.
        Object name = getHiddenFieldInternal(OVERRIDE_PREFIX + DocumentField.NAME_FIELD.getCode());
        if (name != null) {
            return name.toString();
        }
        name = getHiddenFieldInternal(DocumentField.NAME_FIELD.getCode());
        if (name != null) {
            return name.toString();
        }
        return null;
    }

    public String getDescription() {
        // Goes through getFieldValue, so an override description wins.
        return (String) getFieldValue(DocumentField.DESCRIPTION_FIELD);        
    }

    public boolean isInUse() {
        return inUseCount > 0;
    }

    /**
     * Notifies listeners without storing anything, since the increment flag is false.
     */
    public void adjustInUseCount(boolean increase) {
        inUseCount += increase ? 1 : -1;
        saveAndNotify(false, false, false);
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        List<DocumentField> list;
        synchronized(lock) {
            // Return documentFields for all fields that also have representation in the DocumentField type system
            list = new ArrayList<DocumentField>(displayableFields.size());
            // Fields with no DocumentField form are left out.
            for (Field field : displayableFields) {
                DocumentField docField = field.asDocumentField();
                if(docField != null) {
                    list.add(docField);
                }
            }
        }
        return list;
    }

    /**
     * @return A (thread safe) copy of the displayable fields.
     */
    private List<Field> getDisplayableFieldsCopy() {
        synchronized(lock) {
            return new ArrayList<Field>(displayableFields);
        }
    }

    @Override
    public int compareTo(Object other) {
        // Compares the XML text of both objects, so each comparison serializes both.
        return toString().compareTo(other.toString());
    }

    @Override
    public Object getFieldValue(String code) {
        return getFieldValueInternal(code);
    }

    @Override
    public Object getFieldValue(DocumentField field) {
        return getFieldValueInternal(field.getCode());
    }

    @Override
    public DocumentNotes getDocumentNotes(boolean forceLocalCreation) {
        // forceLocalCreation replaces the shared empty list, so the returned notes object can add
        // to it; without it, DocumentNotesImpl gets the current list, which may be immutable.
        if (forceLocalCreation) {
            if (notes == (List)Collections.emptyList()) {
                notes = new ArrayList<Note>();
            }
        }
        return new DocumentNotesImpl(notes, forceLocalCreation, this);
    }

    @Override
    public DocumentHistory getDocumentHistory() throws IOException {
        // The history is created outside the monitor and installed only if still absent, so
        // concurrent callers share whichever one was installed first.
        DocumentHistoryImplementation newDocumentHistory = documentHistory;
        if(newDocumentHistory == null) {
            newDocumentHistory = new DocumentHistoryImplementation(this);
        }
        synchronized (this) {
            if (documentHistory == null) {
                documentHistory = newDocumentHistory;
            }
        }
        return documentHistory;
    }

    /**
     * Builds the annotated XML and appends the plugin content inside an originalElement wrapper.
     * For the running major version, the current plugin XML is used. For an older version, the
     * loaded document serializes itself when it supports that version; otherwise an
     * OldVersionWrapper does, and the class and version attributes are rewritten to the wrapper's.
     * The plugin element is cloned because a JDOM element can have only one parent.
     */
    public Element toXMLForVersion(Geneious.MajorVersion version, ProgressListener progressListener, boolean forceFullContent) throws XMLSerializationException {
        // Starts null so buildXml keeps the stored class; it is set only when a wrapper is used.
        String documentClass = null;
        Element rootElement = buildXml(version, forceFullContent, documentClass);
        Element rootToAddInto = null;

        if (version == Geneious.getMajorVersion()) {
            try {
                rootToAddInto = getElementForLoad(progressListener);
            } catch (DocumentLoadException e) {
                throw new XMLSerializationException(e.getMessage(), e);
            }
        } else {
            PluginDocument actualDocument = getDocumentOrThrow(XMLSerializationException.class);
            if (actualDocument instanceof XMLSerializable.OldVersionCompatible && ((XMLSerializable.OldVersionCompatible) actualDocument).getVersionSupport(XMLSerializable.VersionSupportType.OldestVersionSerializableTo).compareTo(version) <= 0) {
                rootToAddInto = ((XMLSerializable.OldVersionCompatible)actualDocument).toXML(version, progressListener);
            } else {
                //we need to use a wrapper
                XMLSerializable.OldVersionCompatible wrapper = OldVersionWrapper.wrapForOldVersion(actualDocument);
                rootToAddInto = wrapper.toXML(version, progressListener);

                //if we wrapped, we also need to override the document class
                documentClass = wrapper.getClass().getName();
                setClassAttribute(rootElement, documentClass);
                for(XMLSerializable.VersionSupportType oldVersionSupport : XMLSerializable.VersionSupportType.values()) {
                    String versionString = wrapper.getVersionSupport(oldVersionSupport).toString();
                    rootElement.setAttribute(getVersionAttributeName(oldVersionSupport), versionString);
                }
            }
        }
        Element cloneElement = (Element) rootToAddInto.clone();
        Element wrapper = new Element(ORIGINAL_ELEMENT_KEY);
        wrapper.addContent(cloneElement);
        rootElement.addContent(wrapper);
        return rootElement;
    }

    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    public Element toXMLExcludingInternalPluginDocument(Geneious.MajorVersion version) {
        return buildXml(version, false, null);
    }

    /**
     * Appends ".summary" to the URN string; a result that doesn't parse becomes a
     * RuntimeException.
     */
    private static URN getSummaryUrn(URN parentUrn) {
        return parseUrn(parentUrn.toString() + ".summary");
    }

    /**
     * @return Returns a summary document for this document.
     */
    public AnnotatedDocumentImplementation createSummaryDocument() {
        // The summary record gets this record's full XML with its class attribute set to
        // GeneratedSummaryDocument, a GeneratedSummaryDocument for the original class, and this
        // record's URN plus ".summary".
        URN summaryUrn = getSummaryUrn(getURN());
        String className = documentClassName;
        GeneratedSummaryDocument summaryDocument = new GeneratedSummaryDocument(className);
        Element rootElement = buildXml(Geneious.getMajorVersion(), true, GeneratedSummaryDocument.class.getName());
        try {
            return new AnnotatedDocumentImplementation(rootElement, summaryDocument, summaryUrn);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Requires exactly one child element inside originalElement and returns it; a missing wrapper
     * throws with ORIGINAL_ELEMENT_MISSING.
     */
    private static Element getOriginalElementChild(Element rootElement) throws XMLSerializationException {

        Element originalElement = rootElement.getChild(ORIGINAL_ELEMENT_KEY);
        if(originalElement == null) {
            throw new XMLSerializationException(ORIGINAL_ELEMENT_MISSING);
        }
        List children  = originalElement.getChildren();
        if (children.size() != 1) {
            throw new XMLSerializationException("original element should have exactly 1 child");
        }
        Element pluginDocumentXml = (Element)children.get(0);
        return pluginDocumentXml;
    }

    @Override
    public void fromXML(Element rootElement) throws XMLSerializationException {
        loadFromXmlWithUrn(rootElement, null);
    }

    /**
     * pluginDocumentXml is set before loading because a resave inside loadFromXml reads it, and
     * set again afterwards because upgradeOriginalDocument clears it.
     */
    public void loadFromXmlWithUrn(Element rootElement, URN urn) throws XMLSerializationException {
        pluginDocumentXml = getOriginalElementChild(rootElement);
        loadFromXml(rootElement, (ElementProvider) null, urn);

        pluginDocumentXml = getOriginalElementChild(rootElement);
    }

    @Override
    public boolean isInLocalRepository() {
        return database instanceof WritableDatabaseService;
    }

    public boolean isStoredInWritableDatabase() {
       return isInLocalRepository();
    }

    /**
     * Attaching a writable database records that the record was there and runs any deferred
     * resave. Detaching after that removes the record from list caches and drops its additional
     * XML caches.
     */
    public void setDatabase(DatabaseService service) {
        database = service;
        if (database instanceof WritableDatabaseService) {
            wasInWritableDatabase = true;
            if (needsDatabaseSave) {
                needsDatabaseSave = false;
                saveInBackground(false, false, ProgressListener.EMPTY, false);
            }
        }

        if(database == null && wasInWritableDatabase) {
            DocumentListUtilities.removeFromCaches(this);
            clearAdditionalXmlCachesNow();
        }
    }

    public void additionalXmlChanged() {
        clearAdditionalXmlCachesNow();
    }

    private void clearAdditionalXmlCachesNow() {
        synchronized(additionalXmlLock) {
            additionalXmlCache = null;
            additionalXmlDatabaseCache = null;
        }
    }

    @Override
    public DatabaseService getDatabase() {
        return database;
    }

    public boolean wasInWritableDatabase() {
        return wasInWritableDatabase;
    }

    @Override
    public boolean isDeletedFromWritableDatabaseService() {       
        return !isInLocalRepository() && wasInWritableDatabase();
    }

    @Override
    public long getSize() {
        Object sizeField = getFieldValue(DocumentFieldSync.SIZE_FIELD);
        if(sizeField instanceof LongDisplayedAsBytes) {
            return ((LongDisplayedAsBytes)sizeField).longValue();
        }
        return 0;
    }

    @Override
    public void saveDocument() {
        if(PrivateDocumentGuard.isLocked(this)) {
            return;
        }
        DelayDialog.executeTask(null, "Saving...", new ProgressTask<Object>() {
            @Override
            public Object call(ProgressListener progress) {
                return saveDocument(ActiveLinkSaveBehaviour.PromptUser, progress);
            }
        }, false);
    }

    @Override
    public boolean saveDocument(ActiveLinkSaveBehaviour activeLinkSaveBehaviour, boolean showDialogOnFailure, ProgressListener progressListener) {
        return saveDocumentInBackground(activeLinkSaveBehaviour, showDialogOnFailure, false, progressListener);
    }

    boolean saveDocumentInBackground(final ActiveLinkSaveBehaviour activeLinkSaveBehaviour, final boolean showDialogOnFailure,
                                     final boolean checkPermission, final ProgressListener progressListener) {
        // The result reaches the caller through the AtomicBoolean, which stays false if the task
        // didn't set it.
        final AtomicBoolean returnValue = new AtomicBoolean(false);
        DelayDialog.executeTask(null, "Saving ...", new Runnable() {
            @Override
            public void run() {
                returnValue.set(saveDocumentNow(activeLinkSaveBehaviour, showDialogOnFailure, checkPermission, progressListener));
            }
        });
        return returnValue.get();
    }

    /**
     * Full save: permission check, optional modified date, load, re-serialization, holding the new
     * XML, deserializing it again to prove it loads and to refresh fields, storing with
     * notification, and finally saving linked documents. Progress is weighted 1, 1, 2 and 1, so
     * those phases take 20%, 20%, 40% and 20%.
     */
    private boolean saveDocumentNow(ActiveLinkSaveBehaviour activeLinkSaveBehaviour, boolean showDialogOnFailure,
                                    boolean checkPermission, ProgressListener progressListener) {
        DebugLog.info("Save document "+getName());
        if(!confirmSaveAllowed(checkPermission)) {
            return false; //bail
        }
        // The modified date is updated only when showDialogOnFailure is set.
        if (showDialogOnFailure) {
            setDocumentFieldInternal(PluginDocument.MODIFIED_DATE_FIELD, new Date(), false, checkPermission);
        }
        PluginDocument doc = getDocumentOrNull();
        if (doc == null) {
            Dialogs.showMessageDialog("Document " + getName() + " wasn't saved because it couldn't be loaded.");
            return false;
        }
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, new double[]{1.0, 1.0, 2.0, 1.0});
        Element newXml;
        try {
            newXml = XMLSerializerImplementation.invokeToXMLOnPluginDocument(Geneious.getMajorVersion(),
                    doc, progress);
            progress.beginNextSubtask();
            if(progress.isCanceled()) {
                return false;
            }
        } catch (XMLSerializationException e) {
            ErrorLogger.logError("Failed to save document", e);
            return false;
        }
        if(newXml == null) {
            throw new IllegalStateException("Document class="+doc.getClass()+" returned null from toXML()");
        }
        // Records loaded from a provider hold the new XML as unsavedXml, which getElementForLoad
        // returns ahead of other sources until the save ends; records holding plugin XML in memory
        // replace it.
        if (pluginDocumentXml == null) {
            unsavedXml = newXml;
            cachedElement = new WeakReference<Element>(unsavedXml);
        } else {
            pluginDocumentXml = newXml;
        }

        PluginDocument newVersion;
        try {
            // Reading the new XML back catches documents whose toXML output can't be loaded,
            // before anything is stored.
            newVersion = deserializeDocument(newXml);
        } catch (XMLSerializationException e) {
            e.printStackTrace();
            unsavedXml = null;
            cachedElement = null;
            // Ignorable messages are only logged. Other failures produce a detailed report that
            // includes the XML, or just its size when formatting runs out of memory.
            if(ErrorLogger.isIgnorableMessage(e.getMessage())) {
                ErrorLogger.logError("Failed to save document", e);
                return false;
            }
            String xml;
            try {
                xml = StringUtilities.formatElement(newXml);
            } catch(OutOfMemoryError e1) {
                xml = "Not enough free memory to show element of size " + XmlUtilities.getXmlStringSize(newXml,  new XMLOutputter(), ProgressListener.EMPTY, false);
            }
            String message = "Your document appears to be invalid; please use the Support button in the Geneious toolbar to contact us, " +
                    "including the information below, and we will do our best to fix the problem";
            ErrorLogger.logErrorDetails(message, e,
                    null, "class="+getDocumentClass()
                    +" xml="+xml, Dialogs.DialogIcon.INFORMATION, false);
            return false;
        }
        if(newVersion != null) {
            try {
                // A refresh only, with no new class, URN or history, taking fields from the
                // round-tripped instance.
                initializeFromDocument(newVersion, false, false, progress);
                if(progress.isCanceled()) {
                    return false;
                }
            } catch (DocumentOperationException.Canceled canceled) {
                return false;
            }
        }

        progress.beginNextSubtask();
        boolean saved = saveAndNotifyListeners(true, true, true, true, progress, checkPermission);
        // unsavedXml and the weak element are cleared whether or not the save succeeded, so later
        // loads use the regular sources.
        unsavedXml = null;
        if(cachedElement != null) {
            cachedElement.clear();
            cachedElement = null;
        }
        if (saved) {
            progress.beginNextSubtask();
            return DocumentListUtilities.saveLinkedDocuments(this, activeLinkSaveBehaviour, progress);
        }
        return saved;
    }

    @Override
    public void save() {
        save(true);
    }

    @Override
    public void save(boolean updateDate) {
        saveWithModifiedDate(updateDate, false);
    }

    /**
     * Saves this document.
     * @param updateDate  If true, sets the MODIFIED_DATE_FIELD to now before saving.
     * @param generateHistoryEntry Passed on as the permission check flag of the save.
     */
    void saveWithModifiedDate(boolean updateDate, boolean generateHistoryEntry) {
        // With updateDate, the date change itself triggers the save. Otherwise the record is
        // stored with a revision increment and a plugin update but no history entry.
        if (updateDate) {
            setDocumentFieldInternal(PluginDocument.MODIFIED_DATE_FIELD, new Date(), true, generateHistoryEntry);
        } else {
            saveAndNotifyListeners(false, true, true, false, ProgressListener.EMPTY, generateHistoryEntry);
        }
    }

    private boolean isLocationField(String code) {
        return "annotatedDocumentLocation".equals(code) || "pluginDocumentLocation".equals(code);
    }

    /**
     * For the two location fields, a value starting with the local database prefix or the data
     * directory has that prefix stripped and remembered: with prefix P, "P/x" is stored as "/x"
     * and read back as "P/x". Other strings must start with "unknown". A single prefix field
     * serves both location codes.
     */
    public void setTemporaryFieldValue(String code, Object value) {
        if(isLocationField(code) && value instanceof String) {
            String localPrefix = GeneiousDirectories.getLocalDatabaseDataPrefix();
            String fileDatabasePrefix = GeneiousDirectories.getDataDirectory().toString();
            if(value.toString().startsWith(localPrefix)) {
                temporaryLocationPrefix = localPrefix;
                value = new String(((String) value).substring(localPrefix.length()));
            } else if(value.toString().startsWith(fileDatabasePrefix)) {
                temporaryLocationPrefix = fileDatabasePrefix;
                value = new String(((String) value).substring(fileDatabasePrefix.length()));
            } else {
                assert value.toString().startsWith("unknown") : "value=" + value.toString() + " localDatabaseDataPrefix=" + localPrefix + " dataDirectory=" + fileDatabasePrefix;
            }
        }
        temporaryFields.put(code, value);
    }

    /**
     * Location strings get the remembered prefix back; other values are returned as stored.
     */
    public Object getTemporaryFieldValue(String code) {
        Object toReturn = temporaryFields.get(code);
        if(toReturn instanceof String && isLocationField(code)) {
            toReturn = temporaryLocationPrefix + toReturn.toString();
        }
        return toReturn;
    }

    /**
     * Reloads this record from changed remote annotated XML using its existing provider, after
     * dropping the additional XML and document caches. Listeners are then notified with
     * updatePluginDocument set; with the increment flag off, nothing is stored.
     */
    public void documentChanged(Element remote) {
        clearAdditionalXmlCachesNow();

        if(elementProvider == null) {
            throw new IllegalStateException("documentChanged may only be called on documents previously created using " +
                    "DocumentUtilities.createAnnotatedPluginDocument(Element, ElementProvider, boolean)");
        }
        clearCachedDocuments();

        //update the in memory (serialized form of this document)
        try {
            loadFromXml(remote, elementProvider, null);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }

        saveAndNotify(true, false, true);
    }

    /**
     * Copies state from a newer revision of the same document, passed as progressListener. Its
     * annotated XML is loaded with this record's URN as the summary URN argument, so the URN is
     * kept. Its plugin XML is then installed and the record saved with a revision increment.
     * Records with a provider hold that XML as unsavedXml only during the save; others keep it as
     * pluginDocumentXml.
     */
    public void copyFrom(AnnotatedPluginDocument progressListener) throws DocumentOperationException {
        if (progressListener.getRevisionNumber() <= getRevisionNumber()) {
            throw new IllegalArgumentException("Should be copying data from a later revision of this document "+progressListener.getRevisionNumber()+"/"+getRevisionNumber());
        }
        clearCachedDocuments();

        //update the in memory (serialized form of this document)
        try {
            loadFromXml(progressListener.toXMLExcludingInternalPluginDocument(), elementProvider, getURN());
            Element pluginXml = progressListener.getPluginDocumentXml(ProgressListener.EMPTY);
            if(elementProvider != null) {
                unsavedXml = pluginXml;
                saveAndNotify(true, true, true);
                unsavedXml = null;
            } else {
                pluginDocumentXml = pluginXml;
                saveAndNotify(true, true, true);
            }
        } catch (XMLSerializationException e) {
            throw new DocumentOperationException("Failed to load document", e);
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to load document", e);
        }
    }

    /**
     * Replaces the cached URN in the given XML, if present.
     *
     * @return the URN previously stored in the XML, or null if none could be read
     */
    public static URN replaceUrnInXml(Element rootElement, URN placeholderUrn) {
        // Rewrites the URN text inside the hidden fields when placeholderUrn is given, and returns
        // the previous URN. XML with no hidden fields or no URN child gives null, as does an
        // unparsable previous value.
        Element hiddenFieldsElement = rootElement.getChild(HIDDEN_FIELDS_KEY);
        if(hiddenFieldsElement == null) {
            return null;
        }
        Element urnElement = hiddenFieldsElement.getChild(CACHE_URN_KEY);
        if(urnElement == null) {
            return null;
        }
        String currentUrnString = urnElement.getText();
        if(placeholderUrn != null) {
            urnElement.setText(placeholderUrn.toString());
        }
        try {
            return new URN(currentUrnString);
        } catch (MalformedURNException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Guards both additional XML cache references and every use of their maps.
     */
    private final Object additionalXmlLock = new Object();
    /**
     * Two caches keyed by additional XML key, one for protected and one for unprotected entries,
     * chosen by the isProtectedXml or isDatabaseCache flag.
     */
    private Reference<Map<String /* key */, ElementProvider>> additionalXmlCache = null;
    private Reference<Map<String, ElementProvider>> additionalXmlDatabaseCache = null;
    /**
     * For records in a writable database, re-wraps each live cache map in a new reference of the
     * requested kind; references whose map is gone are left as they are.
     */
    public void refreshAdditionalXmlCaches(boolean addCacheFill) {
        if(isStoredInWritableDatabase()) {
            synchronized(additionalXmlLock) {
                if(additionalXmlCache != null) {
                    Map<String, ElementProvider> dict = additionalXmlCache.get();
                    if(dict != null) {
                        additionalXmlCache = createAdditionalXmlCacheReference(addCacheFill, dict);
                    }
                }
                if(additionalXmlDatabaseCache != null) {
                    Map<String, ElementProvider> dict = additionalXmlDatabaseCache.get();
                    if(dict!= null) {
                        additionalXmlDatabaseCache = createAdditionalXmlCacheReference(addCacheFill, dict);
                    }
                }
            }
        }
    }

    /**
     * addCacheFill picks a MapReference. Otherwise a SoftReference is used, and a
     * GarbageCollectionNotifier callback nulls whichever cache reference has lost its map.
     */
    private Reference<Map<String, ElementProvider>> createAdditionalXmlCacheReference(boolean addCacheFill, Map<String, ElementProvider> dict) {
        Reference<Map<String, ElementProvider>> reference = addCacheFill ? (Reference<Map<String, ElementProvider>>) new MapReference(dict) :
                new SoftReference<Map<String, ElementProvider>>(dict);
        if(!addCacheFill) {
            GarbageCollectionNotifier.add(dict, new Runnable() {
                @Override
                public void run() {
                    synchronized (additionalXmlLock) {
                        if (additionalXmlCache != null && additionalXmlCache.get() == null) {
                            additionalXmlCache = null;
                        }
                        if (additionalXmlDatabaseCache != null && additionalXmlDatabaseCache.get() == null) {
                            additionalXmlDatabaseCache = null;
                        }
                    }
                }
            });
        }
        return reference;
    }

    /**
     * Returns the selected map. When none exists and creation isn't requested, it returns an
     * immutable empty map; otherwise it installs a new map if the old one was collected or never
     * made. Callers in this class hold additionalXmlLock while using the result.
     */
    private Map<String /* key */, ElementProvider> getAdditionalXmlCache(boolean isDatabaseCache, boolean createIfRequired) {
        synchronized(additionalXmlLock) {
            Reference<Map<String /* key */, ElementProvider>> cache = isDatabaseCache ? additionalXmlDatabaseCache : additionalXmlCache;
            if(cache == null && !createIfRequired) {
                return Collections.emptyMap();
            }

            Map<String, ElementProvider> map = null;
            if(cache != null) {
                map = cache.get();
            }
            if(map == null) {
                map = new HashMap<String, ElementProvider>();

                //documents outside a writable database keep their additional xml strongly referenced
                Reference<Map<String /* key */, ElementProvider>> newReference = createAdditionalXmlCacheReference(!isStoredInWritableDatabase(), map);
                
                if(isDatabaseCache) {
                    additionalXmlDatabaseCache = newReference;
                } else {
                    additionalXmlCache = newReference;
                }
            }
            return map;
        }
    }

    /**
     * Provider that returns the same element every time; setAdditionalXml wraps single values in
     * it.
     */
    private static class FixedElementProvider implements ElementProvider {
        private Element toReturn;
        private FixedElementProvider(Element toReturn) {
            this.toReturn = toReturn;
        }

        @Override
        public Element getElement(ProgressListener progress) throws IOException {
            return toReturn;
        }
    }

    /**
     * Provider with a null element that, compared by identity, marks keys known to have no XML, so
     * later fetches don't ask the database for them again.
     */
    private static FixedElementProvider missingProviderMarker = new FixedElementProvider(null);

    /**
     * Writable-database records ask the database for the keys; others list the keys of the local
     * cache, or none when it doesn't exist.
     */
    @Override
    public List<String> getPotentialAdditionalXmlKeys(boolean isDatabaseSave) throws IOException {
        if(database != null && database instanceof WritableDatabaseService) {
            try {
                return ((WritableDatabaseService)database).getAdditionalPerDocumentXmlKeys(isDatabaseSave, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                throw new IOException(e.getMessage());
            }
        }
        ArrayList<String> keys;
        synchronized(additionalXmlLock) {
            Map<String, ElementProvider> cache =  getAdditionalXmlCache(isDatabaseSave, false);
            keys = new ArrayList<String>(cache.keySet());
        }
        return keys;
    }

    /**
     * Fetches one key; a missing key gives null.
     */
    public Element getAdditionalXml(String key, boolean isProtectedXml) throws IOException {
        Map<String, ElementProvider> result = getAdditionalXml(Collections.singletonList(key), isProtectedXml, ProgressListener.EMPTY);
        ElementProvider real = result.get(key);
         return real == null ? null : real.getElement(ProgressListener.EMPTY);

    }

    public Map<String /* key */, ElementProvider> getAdditionalXml(List<String> keys, boolean isProtectedXml,
                                       ProgressListener progressMonitor) throws IOException {
        return fetchAdditionalXml(keys, isProtectedXml, progressMonitor, true);
    }

    /**
     * Serves keys from the cache first, skipping those marked missing. For writable-database
     * records it then fetches the rest from the database, caches each returned provider, and marks
     * every key the database didn't return as missing. Progress is split evenly between the cache
     * pass and the fetch. With wrapForEdt, returned providers are wrapped by
     * ElementProviders.wrap, while the cache keeps them unwrapped.
     */
    public Map<String /* key */, ElementProvider> fetchAdditionalXml(List<String> keys, boolean isProtectedXml,
                                       ProgressListener progressMonitor, boolean wrapForEdt) throws IOException {
        CompositeProgressListener composite = new CompositeProgressListener(progressMonitor, 2);

        CompositeProgressListener subCompositeForCache = new CompositeProgressListener(composite, keys.size());
        Map<String, ElementProvider> result = new HashMap<String, ElementProvider>();
        Set<String> workingKeys = new HashSet<String>(keys);
        synchronized(additionalXmlLock) {
            for (String key : keys) {
                subCompositeForCache.beginSubtask();
                ElementProvider cachedProvider = getAdditionalXmlCache(isProtectedXml, false).get(key);
                if(cachedProvider != null) {
                    if(cachedProvider != missingProviderMarker) {
                        if(wrapForEdt) {
                            cachedProvider = ElementProviders.wrap(cachedProvider);
                        }
                        result.put(key, cachedProvider);
                    }
                    workingKeys.remove(key);          
                }
            }
        }

        composite.beginNextSubtask();
        
        if(isStoredInWritableDatabase()) {
            try {
                WritableDatabaseService writableDatabaseService = (WritableDatabaseService) database;
                if(!workingKeys.isEmpty()) {
                    // Database results are copied through ElementProviders.copyAll before they are
                    // cached.
                    Map<String, ? extends ElementProvider> remoteEntries = ElementProviders.copyAll(writableDatabaseService.getAdditionalPerDocumentXml(this, new ArrayList<String>(workingKeys), isProtectedXml, composite));
                    synchronized(additionalXmlLock) {
                        Map<String, ElementProvider> cache =  getAdditionalXmlCache(isProtectedXml, true);
                        for (Map.Entry<String, ? extends ElementProvider> entry : remoteEntries.entrySet()) {
                            cache.put(entry.getKey(), entry.getValue());
                            workingKeys.remove(entry.getKey());
                        }
                        for (String key : workingKeys) {
                            cache.put(key, missingProviderMarker);
                        }
                    }
                    for (Map.Entry<String, ? extends ElementProvider> entry : remoteEntries.entrySet()) {
                        ElementProvider provider = entry.getValue();
                        if(wrapForEdt) {
                            provider = ElementProviders.wrap(provider);
                        }
                        result.put(entry.getKey(), provider);
                    }
                }
            } catch (DatabaseServiceException e) {
                IOException toReturn = new IOException(e.getMessage());
                toReturn.initCause(e);
                throw toReturn;
            }
        }
        return result;
    }

    public void setAdditionalXml(String key, boolean isProtectedXml, Element value) throws IOException {
        // A null element removes the key.
        setAdditionalXml(Collections.singletonMap(key, value == null ? null : new FixedElementProvider(value)), isProtectedXml, ProgressListener.EMPTY);
    }

    public void setAdditionalXml(Map<String /* key */, ElementProvider> moreXml, boolean isProtectedXml, ProgressListener progressMonitor) throws IOException {
        saveAdditionalXmlInternal(true, moreXml, isProtectedXml, progressMonitor);
    }

    public void saveAdditionalXml(Map<String /* key */, ElementProvider> moreXml, boolean isProtectedXml, ProgressListener progressMonitor) throws IOException {
        saveAdditionalXmlInternal(false, moreXml, isProtectedXml, progressMonitor);
    }

    /**
     * Stores additional XML in the database for writable-database records, then in the local
     * cache, where null values remove keys. The DocumentHistory key can't be null, and its
     * provider is wrapped to check the root element name when read. wrapForDatabase chooses
     * ElementProviders.wrapAll, used by setAdditionalXml, over copyAll, used by saveAdditionalXml.
     */
    private void saveAdditionalXmlInternal(boolean wrapForDatabase, Map<String, ElementProvider> moreXml, boolean isProtectedXml, ProgressListener progressMonitor) throws IOException {
        if(moreXml.containsKey("DocumentHistory")) {
            ElementProvider elementProvider = moreXml.get("DocumentHistory");
            if(elementProvider == null) {
                throw new IllegalArgumentException("Key DocumentHistory is reserved for document history, cannot set to null");
            }
            // The map is copied before the entry is replaced, so the caller's map isn't changed.
            moreXml = new HashMap<String, ElementProvider>(moreXml);
            moreXml.put("DocumentHistory", wrapDocumentHistoryProvider(elementProvider));
        }
        Map<String, ElementProvider> myMoreXml;
        if(wrapForDatabase) {
            myMoreXml = ElementProviders.wrapAll(moreXml);
        } else {
            myMoreXml = ElementProviders.copyAll(moreXml);
        }
        if(isStoredInWritableDatabase()) {
            try {
                ((WritableDatabaseService)database).saveAdditionalPerDocumentXml(
                        this, isProtectedXml, myMoreXml, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                IOException ex = new IOException(e.getMessage());
                ex.initCause(e);
                throw ex;
            }
        }
        synchronized(additionalXmlLock) {
            //this is the local memory step
            Map<String, ElementProvider> cache =  getAdditionalXmlCache(isProtectedXml, true);
            for (Map.Entry<String, ElementProvider> entry : myMoreXml.entrySet()) {
                ElementProvider value = entry.getValue();
                if(value == null) {
                    cache.remove(entry.getKey());
                } else {
                    cache.put(entry.getKey(), value);
                }
            }
        }
    }

    /**
     * The check is lazy: the root name is tested when the element is read, not when it is set.
     */
    private ElementProvider wrapDocumentHistoryProvider(final ElementProvider elementProvider) {
        return new ElementProvider() {
            @Override
            public Element getElement(ProgressListener progress) throws IOException {
                Element toReturn = elementProvider.getElement(progress);
                if(!toReturn.getName().equals("DocumentHistory")) {
                    throw new IllegalArgumentException("Key DocumentHistory is reserved for document history");
                }
                return toReturn;
            }
        };
    }

    public Preferences getPreferences(boolean stateFull) throws IOException {
        throw new UnsupportedOperationException("not implemented yet");
    }

    /**
     * Linear scan of the reserved codes set up in the static block.
     */
    private static boolean isStandardFieldCode(String fieldCode) {
        for(String predefinedCode : reservedFieldCodes) {
            if(predefinedCode.equals(fieldCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs after the maps are filled, so any stored code without a displayable field entry picks
     * up its registered field.
     */
    private void ensureFieldsRegistered() {
        synchronized(lock) {
            for(String fieldCode : hiddenFieldValues.keySet()) {
                registerFieldIfNeeded(fieldCode);
            }
            for(String fieldCode : fieldValues.keySet()) {
                registerFieldIfNeeded(fieldCode);
            }
        }
    }

    /**
     * Reserved codes are skipped both before and after removing the override prefix, so override_
     * plus a reserved code isn't registered either. A code already in displayableFields, or
     * unknown to the registry, adds nothing.
     */
    private void registerFieldIfNeeded(String fieldCode) {
        if(isStandardFieldCode(fieldCode)) {
            return;
        }
        if(fieldCode.startsWith(OVERRIDE_PREFIX)) {
            fieldCode = fieldCode.substring(OVERRIDE_PREFIX.length());
        }
        if(isStandardFieldCode(fieldCode)) {
            return;
        }
        if(findDisplayableField(fieldCode) == null) {
            Field alreadyRegisteredField = DisplayableFieldRegistry.getFieldByCode(fieldCode);
            if(alreadyRegisteredField != null) {
                displayableFields.add(alreadyRegisteredField);
            }
        }
    }

    private Field findDisplayableField(String fieldCode) {
        synchronized (lock) {
            for (Field field : displayableFields) {
                if (field.getCode().equals(fieldCode)) {
                    return field;
                }
            }
            return null;
        }
    }

    /**
     * Removes the current document's field values, takes the new document as the source,
     * reinitializes without event-thread steps, and drops the caches. The old document is loaded
     * first, so a load failure throws before anything changes.
     */
    public void replaceDocument(PluginDocument pluginDocument) throws DocumentOperationException {    
        applyFieldChanges(getDocument(), ProgressListener.EMPTY, true);
        this.sourceDocument = pluginDocument;
        initializeFrom(pluginDocument, true, false);
        clearCachedDocuments();
    }

    /**
     * Appends a record for the descendant at revision 0 and lists its index under both the weak
     * and the descendant keys.
     */
    @Override
    public void addDescendantOperationRecord(URN descendant) {
        synchronized (lock) {
            int index = addReferencedRecord(new ReferencedDocumentRecord(descendant, 0));
            addReferenceIndex(WEAK_REFERENCES_KEY, index);
            addReferenceIndex(DESCENDANT_RECORDS_KEY, index);
        }
    }

    /**
     * Finds the first record with the URN, removes it from the stored list and returns its old
     * index, or -1 when absent. Callers must renumber the index lists afterwards.
     */
    private int indexOfReferencedUrn(URN urn) {
        List<String> a = getReferencedDocumentStrings();
        int size = a.size();
        for(int i = 0; i < size; i++) {
            String s = a.get(i);
            ReferencedDocumentRecord record = new ReferencedDocumentRecord(s);
            if(record.getUrn().equals(urn)) {
                a.remove(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns false when the URN isn't a descendant; otherwise removes its record.
     */
    public boolean removeDescendantOperationRecord(URN descendant) {
        if(!getDescendantOperationRecords().contains(descendant)) {
            return false;
        }
        removeReferencedUrn(descendant);
        return true;
    }

    /**
     * Removes the record and renumbers the lists: indices equal to the removed one are dropped and
     * larger ones shift down. Example: records [A,B,C] with strong [0,2]; removing B at index 1
     * gives records [A,C] and strong [0,1]. Lists left empty are stored as null, and the parent
     * index is dropped or shifted the same way.
     */
    private void removeReferencedUrn(URN urnToRemove) {
        synchronized(lock) {
            int index = indexOfReferencedUrn(urnToRemove);
            if(index < 0) {
                throw new IllegalStateException("Can't find " + urnToRemove + " but it was in getDescendantOperationRecords!");
            }

            for(String key : Arrays.asList(STRONG_REFERENCES_KEY, WEAK_REFERENCES_KEY, DESCENDANT_RECORDS_KEY)) {
                List<Integer> list = (List<Integer>)getHiddenFieldInternal(key);
                if(list != null && !list.isEmpty()) {
                    List<Integer> newList = new ArrayList<Integer>();
                    for(Integer oldIndex : list) {
                        if(oldIndex.intValue() == index) {
                            continue;
                        }
                        if(oldIndex.intValue() > index) {
                            oldIndex--;
                        }
                        newList.add(oldIndex);
                    }
                    if(newList.isEmpty()) {
                        newList = null;
                    }
                    setHiddenFieldInternal(key, newList);
                }
            }
            Integer currentParentIndex = (Integer)getFieldValue(PARENT_RECORD_KEY);
            if(currentParentIndex != null) {
                if(currentParentIndex.intValue() == index) {
                    currentParentIndex = null;
                } else if(currentParentIndex.intValue() > index) {
                    currentParentIndex--;
                }
                setHiddenFieldInternal(PARENT_RECORD_KEY, currentParentIndex);
            }
        }
        fixReferenceIndices(false);
    }

    /**
     * Check if any of the reference indices are out of bounds.<br>
     * If the document comes from an old version, all indices are cleared; otherwise an exception is thrown.
     * @param canFromOldVersion whether indices from an old version may be cleared
     */
    private void fixReferenceIndices(boolean canFromOldVersion) {
        // Clearing applies only in headless runs, when allowed and when the original version is
        // below 6.0.0. Otherwise any null, negative, or too-large index throws through
        // throwBadIndex. Checking stops at the first bad index.
        boolean fromOldVersion = ProductInfo.isHeadless() && canFromOldVersion &&
                VersionUtilities.compareVersions(getOriginalGeneiousVersion(), "6.0.0") < 0;
        synchronized(lock) {
            int numReferenced = getReferencedDocumentStrings().size();

            for(String key : Arrays.asList(STRONG_REFERENCES_KEY, WEAK_REFERENCES_KEY, DESCENDANT_RECORDS_KEY)) {
                List<Integer> list = (List<Integer>)getHiddenFieldInternal(key);
                if(list != null && !list.isEmpty()) {
                    for(Integer index : list) {
                        if(index == null || index.intValue() < 0 || index.intValue() >= numReferenced) {
                            if (fromOldVersion) {
                                clearReferenceIndices();
                            } else {
                                throwBadIndex(index);
                            }
                            return;
                        }
                    }
                }
            }
            Integer index = (Integer)getFieldValue(PARENT_RECORD_KEY);
            if (index != null && (index.intValue() < 0 || index.intValue() >= numReferenced)) {
                if (fromOldVersion) {
                    clearReferenceIndices();
                } else {
                    throwBadIndex(index);
                }
            }
        }
    }

    /**
     * Clears all reference index fields.
     */
    private void clearReferenceIndices() {
        for(String key : Arrays.asList(STRONG_REFERENCES_KEY, WEAK_REFERENCES_KEY, DESCENDANT_RECORDS_KEY, PARENT_RECORD_KEY)) {
            setHiddenFieldInternal(key, null);
        }
    }

    /**
     * A null parent removes the existing parent record, if any. Otherwise no parent may be set
     * yet: the record is appended at revision 0, its index is listed as strong, and that index is
     * stored as the parent.
     */
    @Override
    public void setParentOperationRecord(URN parent) {
        if(parent == null) {
            URN oldParent = getParentOperationRecord();
            if(oldParent != null) {
                removeReferencedUrn(oldParent);
            }
            return;
        }

        synchronized(lock) {
            Integer oldParentIndex = (Integer)getHiddenFieldInternal(PARENT_RECORD_KEY);
            if(oldParentIndex != null) {
                throw new IllegalStateException("parent already set");
            }
            int index = addReferencedRecord(new ReferencedDocumentRecord(parent, 0));
            addReferenceIndex(STRONG_REFERENCES_KEY, index);
            setHiddenFieldInternal(PARENT_RECORD_KEY, index);
        }
    }

    /**
     * Adds an index to the list of indices stored under the given key.
     *
     * @param keyOfIndices key of the index list
     * @param index the index to add
     */
    private void addReferenceIndex(String keyOfIndices, int index) {
        // The list from getHiddenFieldInternal is live, so adding to it updates the stored field;
        // when none exists, a new list is stored first.
        List<Integer> a = (List<Integer>) getHiddenFieldInternal(keyOfIndices);
        if(a == null) {
            a = new ArrayList<Integer>();
            setHiddenFieldInternal(keyOfIndices, a);
        }
        a.add(index);
    }

    /**
     * Returns the new record's index, which is the list size before appending: with two records
     * stored, the new one gets index 2.
     */
    private int addReferencedRecord(ReferencedDocumentRecord record) {
        List<String> list = (List<String>) getHiddenFieldInternal(REFERENCED_DOCUMENTS_KEY);
        if(list == null) {
            list = new ArrayList<String>();
            setHiddenFieldInternal(REFERENCED_DOCUMENTS_KEY, list);            
        }
        int oldSize = list.size();
        list.add(record.toString());
        return oldSize;
    }

    /**
     * @return The URNs of all the descendant operation records for this document.
     */
    @Override
    public List<URN> getDescendantOperationRecords() {
        return getUrnList(DESCENDANT_RECORDS_KEY);
    }

    /**
     * Returns an empty or singleton set for zero or one URN; otherwise an ordered set.
     */
    private Set<URN> getUrnSet(String key) {
        List<URN> toReturn = getUrnList(key);
        if(toReturn.isEmpty()) {
            return Collections.emptySet();
        }
        if(toReturn.size() == 1) {
            return Collections.singleton(toReturn.get(0));
        }
        return new LinkedHashSet<URN>(toReturn);
    }

    private List<URN> getUrnList(String key) {
        List<ReferencedDocumentRecord> metas = getReferenceRecords(key);
        if(metas == null || metas.isEmpty()) {
            return Collections.emptyList();
        }

        List<URN> urns = new ArrayList<URN>();
        for (ReferencedDocumentRecord meta : metas) {
            urns.add(meta.getUrn());
        }
        return urns;
    }

    /**
     * Resolves each index to its record under the lock; a null or too-large index throws through
     * throwBadIndex.
     */
    private List<ReferencedDocumentRecord> getReferenceRecords(String key) {
        synchronized(lock) {
            List<Integer> indices = (List<Integer>) getHiddenFieldInternal(key);
            if(indices == null) {
                return Collections.emptyList();
            }
            if(indices.isEmpty()) {
                return Collections.emptyList();
            }
            List<ReferencedDocumentRecord> toReturn = new ArrayList<ReferencedDocumentRecord>();
            List<String> all = getReferencedDocumentStrings();
            for (Integer index : indices) {
                if(index == null || index.intValue() >= all.size()) {
                    throwBadIndex(index);
                }
                toReturn.add(new ReferencedDocumentRecord(all.get(index.intValue())));
            }
            return toReturn;   
        }
    }

    /**
     * Throws IllegalStateException with the index, the record count, the record's name, URN and
     * class, and the describeReferences output.
     */
    private void throwBadIndex(Integer index) {
        throw new IllegalStateException(
                "Index was "+index + " but referencedDocumentsAsStrings.size()=" + getReferencedDocumentStrings().size() + "\n" +
                "name: " + getName() + " urn: "+getURN()+" class: "+getDocumentClass() + "\n" +
                describeReferences());
    }

    /**
     * Lists the raw records, each index list and the parent, plus the name and class of every
     * referenced URN that resolves in memory.
     */
    private String describeReferences() {
        StringBuilder errorText = new StringBuilder();
        errorText.append("Referenced urns: ").append(getReferencedDocumentStrings().toString()).append("\n");
        errorText.append("Strong referenced indices: ").append(getHiddenFieldInternal(STRONG_REFERENCES_KEY)).append("\n");
        errorText.append("Weak referenced indices: ").append(getHiddenFieldInternal(WEAK_REFERENCES_KEY)).append("\n");
        errorText.append("Parent record: ").append(getParentOperationRecord()).append("\n");
        errorText.append("Descendant records: ").append(getHiddenFieldInternal(DESCENDANT_RECORDS_KEY)).append("\n");
        errorText.append("ref docs:\n");
        for (URN urn : getReferencedDocuments()) {
            errorText.append(" urn: ").append(urn);
            AnnotatedPluginDocument apd = DocumentUtilities.getDocumentByURN(urn);
            if (apd != null) {
                errorText.append(" name: ").append(apd.getName()).append(" class=").append(apd.getDocumentClass());
            }
            errorText.append("\n");
        }
        return errorText.toString();
    }

    /**
     * Resolves the stored parent index to its record's URN; null when no parent is set.
     */
    @Override
    public URN getParentOperationRecord() {
        Integer toReturn = (Integer) getHiddenFieldInternal(PARENT_RECORD_KEY);
        if(toReturn == null) {
            return null;
        }
        List<String> s = getReferencedDocumentStrings();
        return new ReferencedDocumentRecord(s.get(toReturn.intValue())).getUrn();
    }

    private static URN parseUrn(String documentUrnString) {
        try {
            return new URN(documentUrnString);
        } catch (MalformedURNException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Read-only status comes only from the database.
     */
    @Override
    public boolean isReadOnly() {
        return isDatabaseReadOnly();
    }

    /**
     * @return a summary document for this document
     */
    public AnnotatedPluginDocument toSummaryDocument() {
        return createSummaryDocument();
    }

    static {
        // Codes that registerFieldIfNeeded never registers. This static block runs after the
        // earlier static fields and fills the array declared near the end of the class.
        reservedFieldCodes = new String[] {
                CACHE_PLUGIN_DOCUMENT_URN_KEY,
                CACHE_URN_KEY,
                DocumentField.DESCRIPTION_FIELD.getCode(),
                DocumentField.UNREAD_FIELD.getCode(),
                DocumentField.NAME_FIELD.getCode(),
                DocumentField.CREATED_FIELD.getCode(),
                DocumentField.PROTEIN_SEQUENCE_COUNT.getCode(),
                DocumentField.NUCLEOTIDE_SEQUENCE_COUNT.getCode()
            };
    }
    /**
     * Combined into getVersionString; appendBuildSuffix extends it.
     */
    static private String buildSuffix = "11";
    private String oldestVersionSerializableTo = null; //Version6_0 is implied.
    private String formatLastExtended = null; //Version6_0 is implied
    private String formatLastChanged = null; //Version6_0 is implied

    /**
     * Names of missing classes already logged once as errors.
     */
    private static Set<String> unknownClassNamesReported = Collections.synchronizedSet(new HashSet<String>());
    public static final String ORIGINAL_ELEMENT_KEY = "originalElement";
    private static String[] reservedFieldCodes;
    /**
     * Set once the record joins a writable database and not reset here, which lets
     * isDeletedFromWritableDatabaseService tell a removed record from one that was never stored.
     */
    private boolean wasInWritableDatabase = false;
    /**
     * Set by setDatabase; decides read-only status, where saves go, and where additional XML comes
     * from.
     */
    private DatabaseService database = null;
    /**
     * New plugin XML held during a save or copyFrom; getElementForLoad returns it ahead of every
     * other source except a recorded serialization error.
     */
    private Element unsavedXml = null;
    /**
     * Session-only values that are not written to XML; location fields are stored without their
     * prefix.
     */
    private Map<String, Object> temporaryFields = new MemoryEfficientHashMap();
    private String temporaryLocationPrefix = "";

    /**
     * Private checked exception used only by getDocumentOrNull.
     */
    private static class MySpecialException extends Exception {

        public MySpecialException(String message, Throwable cause) {
            super(message, cause);
        }
    }

}
