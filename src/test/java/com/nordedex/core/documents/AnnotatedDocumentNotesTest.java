package com.nordedex.core.documents;

import com.nordedex.geneious.common.documents.noteexceptions.BadEnumeratedFieldValueException;
import com.nordedex.geneious.common.documents.noteexceptions.IncorrectFieldValueTypeException;
import com.nordedex.geneious.common.documents.noteexceptions.NoSuchNoteFieldException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Create a document with name, description, field, colour and a note. */
public class AnnotatedDocumentNotesTest {
    static final DocumentField COUNTRY = DocumentField.createStringField("Country", "Where it was collected", "country", true, true);

    @BeforeClass
    public static void install() {
        NoteTypeStorage.setImplementation();
    }

    /** A note type "sampleInfo" with a free text, an integer (at most 100) and an enumerated field. */
    static DocumentNoteType defineNoteType() {
        Field depth = new Field("Depth", "Depth in metres", "depth", Integer.class, true, true);
        depth.setConstraints(new Constraint[]{new Constraint(Condition.LESS_THAN_OR_EQUAL_TO, 100)});
        Field habitat = new Field("Habitat", "Where it lives", "habitat", String.class, true, true);
        habitat.setEnumeratedType(true, new String[]{"marine", "freshwater"});
        DocumentNoteType type = DocumentNoteUtilities.createNewNoteType("Sample", "sampleInfo", "About the sample",
                Arrays.asList(DocumentNoteField.createTextNoteField("Collector", "Who collected it", "collector", Collections.emptyList(), true),
                        depth.asDocumentNoteField(), habitat.asDocumentNoteField()), true);
        DocumentNoteUtilities.setNoteType(type);
        return type;
    }

    @Test
    public void createDocumentWithNameFieldsColourAndNote() {
        DocumentNoteType type = defineNoteType();
        AnnotatedPluginDocument document = new AnnotatedDocumentImplementation(new DefaultNucleotideSequence("seq1", "ACGTACGT"));
        document.setName("Sample 1");
        document.setFieldValue(DocumentField.DESCRIPTION_FIELD, "first sample");
        document.setFieldValue(COUNTRY, "NZ");
        document.setColor(new Color(0x12, 0x34, 0x56));
        DocumentNote note = type.createDocumentNote();
        assertTrue(note.setFieldValue("collector", "Ann"));
        assertTrue(note.setFieldValue("depth", 40));
        assertTrue(note.setFieldValue("habitat", "marine"));
        AnnotatedPluginDocument.DocumentNotes notes = document.getDocumentNotes(true);
        notes.setNote(note);
        notes.saveNotes();

        assertEquals("Sample 1", document.getName());
        assertEquals("first sample", document.getFieldValue(DocumentField.DESCRIPTION_FIELD));
        assertEquals("NZ", document.getFieldValue(COUNTRY));
        assertEquals(new Color(0x12, 0x34, 0x56), document.getColor());
        assertEquals(8, document.getFieldValue(DocumentField.SEQUENCE_LENGTH));
        assertEquals(40, document.getFieldValue("sampleInfo.depth"));
        assertEquals("marine", document.getDocumentNotes(false).getNote("sampleInfo").getFieldValue("habitat"));
    }

    @Test
    public void badNoteValuesAreRefused() {
        DocumentNote note = defineNoteType().createDocumentNote();
        note.setFieldValue("depth", 10);
        try {
            note.setFieldValue("depth", "ten");
            fail("a String for an Integer field must be refused");
        } catch (IncorrectFieldValueTypeException expected) {
        }
        try {
            note.setFieldValue("depth", 10L);
            fail("the class must match exactly");
        } catch (IncorrectFieldValueTypeException expected) {
        }
        try {
            note.setFieldValue("habitat", "desert");
            fail("a value outside the enumeration must be refused");
        } catch (BadEnumeratedFieldValueException expected) {
        }
        try {
            note.setFieldValue("weight", 3);
            fail("an unknown field must be refused");
        } catch (NoSuchNoteFieldException expected) {
        }
        try {
            note.setFieldValue("collector", "bad\u0001char");
            fail("text XML can't hold must be refused");
        } catch (IllegalArgumentException expected) {
        }
        assertFalse("a value breaking a constraint is not set", note.setFieldValue("depth", 500));
        assertEquals(10, note.getFieldValue("depth"));
        assertTrue(note.setFieldValue("depth", null));
        assertNull(note.getFieldValue("depth"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void noteTypeCodeWithDotIsRefused() {
        DocumentNoteUtilities.createNewNoteType("Bad", "a.b", "", Collections.<DocumentNoteField>emptyList(), true);
    }

    @Test
    public void noteTypeSurvivesItsXml() throws Exception {
        NoteType type = (NoteType) defineNoteType();
        NoteType read = new NoteType();
        read.fromXML(type.toXML());
        assertEquals("sampleInfo", read.getCode());
        assertEquals(Arrays.asList("collector", "depth", "habitat"), Arrays.asList(read.getFields().get(0).getCode(), read.getFields().get(1).getCode(), read.getFields().get(2).getCode()));
        assertArrayEquals(new String[]{"marine", "freshwater"}, read.getField("habitat").getEnumerationValues());
        assertFalse(read.getField("depth").getConstraints().get(0).conformsToConstraint(101));
    }
}
