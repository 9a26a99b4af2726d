/*
 * Saves annotated documents with XMLSerializerImplementation, loads them back and checks what
 * survives. That includes the URN, name, wrapped sequence, custom fields, notes, creation date,
 * and history kept in a local database. Further tests edit the saved XML: an older version
 * attribute, a minimum version set too high, or an unknown class. In the last two cases the
 * fallback document must write the original XML back out. save and load are the two halves most
 * tests share, and makeDocument builds the common document with two custom fields and one note.
 * The remaining tests cover typed value arrays, a chromatogram copy, operation record references
 * and refusals of bad input.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.DocumentFromFutureVersion;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DisplayableFieldXml;
import com.nordedex.core.documents.DummyDocument;
import com.nordedex.core.documents.XMLConversionException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.plugins.local.LocalDatabaseService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Save a document to XML and load it back. */
public class DocumentXmlRoundTripTest {
    /**
     * Custom fields addressed by their codes; the Integer and Date value classes let the tests
     * check that values come back with their types.
     */
    private static final DocumentField DEPTH = new DocumentField("Depth", "", "depthMetres", Integer.class, true, true);
    private static final DocumentField SAMPLED = new DocumentField("Sampled", "", "sampledOn", Date.class, true, true);

    @BeforeClass
    public static void install() {
        // Must run before makeDocument creates and registers note types.
        NoteTypeStorage.setImplementation();
    }

    private static AnnotatedPluginDocument makeDocument() {
        // Creates the Lab note type with code labInfo and one text field lab, then registers it;
        // its value is later read as "labInfo.lab".
        DocumentNoteType type = DocumentNoteUtilities.createNewNoteType("Lab", "labInfo", "", Collections.singletonList(
                DocumentNoteField.createTextNoteField("Lab", "", "lab", Collections.emptyList(), true)), true);
        DocumentNoteUtilities.setNoteType(type);
        // The sequence itself is named "seq"; after loading it is expected to show the annotated
        // name instead.
        AnnotatedPluginDocument document = new AnnotatedDocumentImplementation(new DefaultNucleotideSequence("seq", "GATTACA"));
        document.setName("My sequence");
        document.setFieldValue(DEPTH, 12);
        document.setFieldValue(SAMPLED, new Date(1000000L));
        DocumentNote note = type.createDocumentNote();
        // Contains <, > and &, so the round trip has to escape and unescape XML special
        // characters.
        note.setFieldValue("lab", "north <lab> & co");
        document.getDocumentNotes(true).setNote(note);
        return document;
    }

    private static Element save(AnnotatedPluginDocument document) {
        // The returned element has a child also named "document", which holds the class and
        // version attributes the other tests edit.
        return XMLSerializerImplementation.classToXML(Geneious.getMajorVersion(), "document", (XMLSerializable) document, ProgressListener.EMPTY);
    }

    private static AnnotatedPluginDocument load(Element element) throws XMLSerializationException {
        return (AnnotatedPluginDocument) XMLSerializerImplementation.classFromXML(element, XMLSerializable.class, ProgressListener.EMPTY);
    }

    @Test
    public void saveAndLoadGivesTheSameDocument() throws Exception {
        AnnotatedPluginDocument original = makeDocument();
        AnnotatedPluginDocument loaded = load(save(original));

        // The URN is kept, so the loaded document keeps the original's identity rather than
        // receiving a new one.
        assertEquals(original.getURN(), loaded.getURN());
        assertEquals("My sequence", loaded.getName());
        assertEquals(DefaultNucleotideSequence.class, loaded.getDocumentClass());
        SequenceDocument sequence = (SequenceDocument) loaded.getDocument();
        assertEquals("GATTACA", sequence.getSequenceString());
        assertEquals("the loaded plugin document shows the document's name", "My sequence", sequence.getName());
        // The loaded sequence must lead back to this very loaded wrapper, the same object and not
        // merely an equal one.
        assertSame(loaded, DocumentUtilities.getAnnotatedPluginDocumentThatContains(sequence));
        assertEquals(12, loaded.getFieldValue(DEPTH));
        assertEquals(new Date(1000000L), loaded.getFieldValue(SAMPLED));
        // A note value is read by the note type code and field code joined with a dot.
        assertEquals("north <lab> & co", loaded.getFieldValue("labInfo.lab"));
        assertEquals(original.getFieldValue(DocumentField.CREATED_FIELD), loaded.getFieldValue(DocumentField.CREATED_FIELD));
    }

    @Test
    public void documentSavedByAnOlderBuildKeepsItsUrn() throws Exception {
        AnnotatedPluginDocument original = makeDocument();
        Element xml = save(original);
        // Marks the XML as written by an older version; the URN and name must still survive.
        xml.getChild("document").setAttribute("version", "1.2-1");
        AnnotatedPluginDocument loaded = load(xml);
        assertEquals(original.getURN(), loaded.getURN());
        assertEquals("My sequence", loaded.getName());
    }

    @Test
    public void documentNeedingANewerVersionLoadsAsDocumentFromFutureVersion() throws Exception {
        Element xml = save(makeDocument());
        // A minimum version far above the running one makes loading fall back to
        // DocumentFromFutureVersion instead of building the sequence.
        xml.getChild("document").setAttribute("geneiousVersionMinimum", "99.0");
        AnnotatedPluginDocument loaded = load(xml);
        assertEquals(DocumentFromFutureVersion.class, loaded.getDocumentClass());
        assertTrue(((AnnotatedDocumentImplementation) loaded).isFromFutureVersion());
        assertEquals("My sequence", loaded.getName());
        // Saving the fallback again writes the stored XML back, so the original class name and
        // minimum version remain for a build that can read them.
        Element written = save(loaded).getChild("document");
        assertEquals("the XML is kept as it was", "99.0", written.getAttributeValue("geneiousVersionMinimum"));
        assertEquals(DefaultNucleotideSequence.class.getName(), written.getAttributeValue("class"));
    }

    @Test
    public void documentOfUnknownClassLoadsAsDummyKeepingItsXml() throws Exception {
        Element xml = save(makeDocument());
        // A class that cannot be loaded gives a DummyDocument. The name still comes from the
        // annotated wrapper, and saving again keeps the unknown class name.
        xml.getChild("document").setAttribute("class", "org.example.NoSuchDocument");
        AnnotatedPluginDocument loaded = load(xml);
        assertEquals(DummyDocument.class, loaded.getDocumentClass());
        assertEquals("My sequence", loaded.getName());
        Element written = save(loaded).getChild("document");
        assertEquals("org.example.NoSuchDocument", written.getAttributeValue("class"));
    }

    @Test
    public void historyStoredWithTheDocumentInADatabaseComesBackEqual() throws Exception {
        File directory = Files.createTempDirectory("history").toFile();
        // A fresh temporary directory makes the database start empty; the empty listener only
        // satisfies initializeService.
        LocalDatabaseService database = LocalDatabaseService.createRoot(directory);
        database.initializeService(new GeneiousServiceListener() {
        });
        AnnotatedPluginDocument stored = database.addDocumentCopy(makeDocument(), ProgressListener.EMPTY);
        DocumentHistory history = stored.getDocumentHistory();
        DocumentHistoryEntryImplementation entry = history.createDocumentHistoryEntry();
        entry.addField("description", "Operation:", "Trim ends");
        // The entry is added after the document was stored, so it has to be saved along with the
        // stored document to come back.
        history.addHistoryEntry(entry, true);
        // Shutting down and opening a second service on the same directory makes the lookup read
        // from disk; assertNotSame confirms a different object came back.
        database.shutdown();

        LocalDatabaseService reopened = LocalDatabaseService.createRoot(directory);
        reopened.initializeService(new GeneiousServiceListener() {
        });
        AnnotatedPluginDocument loaded = reopened.getDocument(stored.getURN());
        assertNotSame(stored, loaded);
        assertEquals(history.getHistoryEntries(), loaded.getDocumentHistory().getHistoryEntries());
    }

    @Test
    public void noteWhoseTypeCodeHasAnUnderscoreAndDigitsComesBack() throws Exception {
        // The code run_2024 mixes an underscore with digits, and the loaded note must still be
        // found under that exact code.
        DocumentNoteType type = DocumentNoteUtilities.createNewNoteType("Run 2024", "run_2024", "", Collections.singletonList(
                DocumentNoteField.createTextNoteField("Lab", "", "lab", Collections.emptyList(), true)), true);
        DocumentNoteUtilities.setNoteType(type);
        AnnotatedPluginDocument document = new AnnotatedDocumentImplementation(new DefaultNucleotideSequence("seq", "GATTACA"));
        DocumentNote note = type.createDocumentNote();
        note.setFieldValue("lab", "north");
        document.getDocumentNotes(true).setNote(note);
        AnnotatedPluginDocument loaded = load(save(document));
        DocumentNote loadedNote = loaded.getDocumentNotes(false).getNote("run_2024");
        assertNotNull(loadedNote);
        assertEquals("north", loadedNote.getFieldValue("lab"));
    }

    @Test
    public void fieldValuesKeepTheirTypes() throws Exception {
        // One value each of String, Integer, Long, Double, Boolean, Date, URN and List.
        // assertArrayEquals compares with equals, so reading 5 back as 5L would fail.
        Object[] values = {"text", 5, 6L, 2.5, true, new Date(42), new URN("urn:local:.:abc"), Arrays.asList("a", "b")};
        Object[] read = XMLSerializerImplementation.arrayFromXML(XMLSerializerImplementation.arrayToXML(Geneious.getMajorVersion(), "values", values));
        assertArrayEquals(values, read);
    }

    /** A copy of a sequence that was given chromatogram data has the same data. */
    @Test
    public void chromatogramDataIsKeptByACopy() throws Exception {
        DefaultNucleotideGraphSequence trace = new DefaultNucleotideGraphSequence("trace", "", "ACGT", new Date(0));
        // The predicate gives chromatogram values only to position 0, so the copy must have them
        // at 0 and not at 1.
        trace.setSequenceAndAnnotationsAndGraph("ACGT", Collections.emptyList(), nucleotide -> nucleotide == 0);
        DefaultNucleotideGraphSequence copy = (DefaultNucleotideGraphSequence) trace.createCopy();
        assertTrue(copy.hasChromatogramValues(0));
        assertFalse(copy.hasChromatogramValues(1));
    }

    /** The documents an operation record names as its inputs and outputs are found as its references. */
    @Test
    public void operationRecordReferencesItsInputsAndOutputs() throws Exception {
        // References must list the input URN before the output URN, as plain strings read from the
        // record's XML.
        Element xml = new OperationRecordDocument(Collections.singletonList(new URN("urn:local:.:in1")),
                Collections.singletonList(new URN("urn:local:.:out1")), "op", null, 0, null).toXML();
        assertEquals(Arrays.asList("urn:local:.:in1", "urn:local:.:out1"), ReferencedDocumentUtilities.getReferencedDocuments(null, xml, false));
    }

    /** A field value whose type names a class that is no value type (not Comparable) is refused, not built. */
    @Test(expected = XMLConversionException.class)
    public void fieldValueOfAClassThatIsNoValueTypeIsRefused() throws Exception {
        DisplayableFieldXml.fromElement(new Element("value").setAttribute("type", Thread.class.getName()).setText("worker"), null);
    }

    @Test(expected = MalformedURNException.class)
    public void malformedUrnIsRefused() throws Exception {
        // The string is checked in the constructor, so an ill-formed URN fails at creation rather
        // than when first used.
        new URN("not a urn");
    }
}
