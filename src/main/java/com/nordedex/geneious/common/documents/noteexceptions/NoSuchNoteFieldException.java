package com.nordedex.geneious.common.documents.noteexceptions;

/** A note field code that the note's type doesn't have. */
public class NoSuchNoteFieldException extends IllegalArgumentException {
    public NoSuchNoteFieldException(String noteName, String fieldCode) {
        super("Note " + noteName + " has no field " + fieldCode);
    }
}
