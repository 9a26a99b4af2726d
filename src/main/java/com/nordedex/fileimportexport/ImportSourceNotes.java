/*
 * Builds, detects and attaches a document note that records the file names and folder an imported
 * document came from. The note type is looked up and, if absent, registered on the first note
 * created. createSourceNote fills the note's two text fields and addSourceNote stores it on a
 * document and saves it, while hasSourceNote only looks.
 */
package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The "Imported From" note that records which file(s) an imported document came from.
 */
public class ImportSourceNotes {
    static final String NOTE_TYPE_CODE = "importedFrom";
    static final String FILE_NAMES_FIELD = "filename";
    static final String PATH_FIELD = "path";

    private ImportSourceNotes() {
    }

    /**
     * Registered on first use; an already registered type is reused.
     */
    private static synchronized DocumentNoteType getNoteType() {
        // Synchronized so two callers of this method can't both find no type and both register
        // one.
        DocumentNoteType noteType = DocumentNoteUtilities.getNoteType(NOTE_TYPE_CODE);
        if (noteType == null) {
            List<DocumentNoteField> fields = new ArrayList<DocumentNoteField>();
            fields.add(DocumentNoteField.createTextNoteField("File", "The names of the files the document was imported from", FILE_NAMES_FIELD, Collections.<Object>emptyList(), false));
            fields.add(DocumentNoteField.createTextNoteField("Path", "The folder the files were in", PATH_FIELD, Collections.<Object>emptyList(), false));
            noteType = DocumentNoteUtilities.createNewNoteType("Imported From", NOTE_TYPE_CODE, "The file(s) the document was imported from", fields, false);
            DocumentNoteUtilities.setNoteType(noteType);
        }
        return noteType;
    }

    /**
     * @param primaryFile the file read
     * @param files all files of the import set (may be null or empty for just primaryFile)
     */
    public static DocumentNote createSourceNote(File primaryFile, List<File> files) {
        // The primary file comes first, then the other files of the set except entries equal to
        // it. For example, primary a.fa with files [a.fa, b.qual] gives "a.fa, b.qual"; other
        // duplicates are kept.
        StringBuilder names = new StringBuilder(primaryFile.getName());
        if (files != null) {
            for (File file : files) {
                if (!file.equals(primaryFile)) {
                    names.append(", ").append(file.getName());
                }
            }
        }
        DocumentNote note = getNoteType().createDocumentNote();
        note.setFieldValue(FILE_NAMES_FIELD, names.toString());
        // Made absolute because a relative name such as "x.fa" has no parent of its own. The
        // folder is null only when the absolute file has no parent, and is then stored as an empty
        // path.
        File folder = primaryFile.getAbsoluteFile().getParentFile();
        note.setFieldValue(PATH_FIELD, folder == null ? "" : folder.getPath());
        return note;
    }

    public static boolean hasSourceNote(AnnotatedPluginDocument document) {
        // The notes may be null here, which counts as having no source note.
        AnnotatedPluginDocument.DocumentNotes notes = document.getDocumentNotes(false);
        return notes != null && notes.getNote(NOTE_TYPE_CODE) != null;
    }

    /**
     * Does nothing for a null note.
     */
    public static void addSourceNote(AnnotatedPluginDocument document, DocumentNote note) {
        if (note == null) {
            return;
        }
        // Asked with true, unlike hasSourceNote, and used without a null check. The note is set
        // and saveNotes is then called on the same notes object.
        AnnotatedPluginDocument.DocumentNotes notes = document.getDocumentNotes(true);
        notes.setNote(note);
        notes.saveNotes();
    }
}
