package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.NoteType;

import java.util.List;

/** Static access to the note types held by {@link NoteTypeStorage}. */
public class DocumentNoteUtilities {
    private DocumentNoteUtilities() {
    }

    /** @return the registered type with this code, or null */
    public static DocumentNoteType getNoteType(String code) {
        NoteTypeStorage storage = NoteTypeStorage.getNoteTypeStorage();
        if (storage == null || code == null) {
            return null;
        }
        return storage.getNoteType(code);
    }

    public static List<DocumentNoteType> getAllNoteTypes() {
        return NoteTypeStorage.getOrCreateNoteTypeStorage().getAllNoteTypes();
    }

    /** Registers (or replaces) a note type so that notes of its code can be edited. */
    public static void setNoteType(DocumentNoteType noteType) {
        NoteTypeStorage.getOrCreateNoteTypeStorage().setNoteType((NoteType) noteType);
    }

    /**
     * Creates a note type; it is not registered until {@link #setNoteType(DocumentNoteType)}.
     * @throws IllegalArgumentException if the code contains '.'
     */
    public static DocumentNoteType createNewNoteType(String name, String code, String description, List<DocumentNoteField> fields, boolean visible) {
        NoteType type = new NoteType(name, description, code, fields);
        type.setVisible(visible);
        return type;
    }

    /** Adds (or replaces, by type code) the notes on the document and saves them. */
    public static void addNotesTo(AnnotatedPluginDocument document, List<DocumentNote> notes) {
        AnnotatedPluginDocument.DocumentNotes documentNotes = document.getDocumentNotes(true);
        for (DocumentNote note : notes) {
            documentNotes.setNote(note);
        }
        documentNotes.saveNotes();
    }
}
