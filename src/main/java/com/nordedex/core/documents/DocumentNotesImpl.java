package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;

import java.util.ArrayList;
import java.util.List;

/**
 * The notes of one annotated document. It works on the document's own note list, so changes
 * show at once; saveNotes saves the document so they are kept.
 */
public class DocumentNotesImpl implements AnnotatedPluginDocument.DocumentNotes {
    private final List<Note> notes;
    private final boolean editable;
    private final AnnotatedDocumentImplementation document;

    /**
     * @param notes the document's note list, changed in place
     * @param editable false when the list may be the shared empty list, which can't be changed
     */
    public DocumentNotesImpl(List<Note> notes, boolean editable, AnnotatedDocumentImplementation document) {
        this.notes = notes;
        this.editable = editable;
        this.document = document;
    }

    public List<DocumentNote> getAllNotes() {
        synchronized (notes) {
            return new ArrayList<DocumentNote>(notes);
        }
    }

    public DocumentNote getNote(String noteTypeCode) {
        synchronized (notes) {
            for (Note note : notes) {
                if (note.getNoteTypeCode().equals(noteTypeCode)) {
                    return note;
                }
            }
        }
        return null;
    }

    public void setNote(DocumentNote note) {
        checkEditable();
        synchronized (notes) {
            removeNoteInternal(note.getNoteTypeCode());
            notes.add((Note) note);
        }
    }

    public void removeNote(String noteTypeCode) {
        checkEditable();
        synchronized (notes) {
            removeNoteInternal(noteTypeCode);
        }
    }

    private void removeNoteInternal(String noteTypeCode) {
        for (int i = notes.size() - 1; i >= 0; i--) {
            if (notes.get(i).getNoteTypeCode().equals(noteTypeCode)) {
                notes.remove(i);
            }
        }
    }

    private void checkEditable() {
        if (!editable) {
            throw new IllegalStateException("notes were fetched with forceLocalCreation false and can't be changed");
        }
    }

    public void saveNotes() {
        document.save();
    }
}
