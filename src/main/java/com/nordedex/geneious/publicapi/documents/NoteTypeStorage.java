/*
 * Keeps a single process-wide registry of note types, created lazily as a database-backed
 * implementation, and copies each type into the databases that documents are saved to. Callers
 * inside the package use getOrCreateNoteTypeStorage, while getNoteTypeStorage returns null until
 * something installs the storage. The implementation keeps the types in a concurrent map and the
 * known database roots in a list guarded by that list's own lock. Its methods copy the list under
 * the lock and then call the databases outside it, so slow database calls never hold the lock.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.NoteType;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Holds the note types, keyed by code. The installed storage (setImplementation) keeps a copy of
 * every type used by a saved document in the hidden folder "noteTypes" of that document's
 * database, so the types come back on the next run (reloadNoteTypes reads the writable roots).
 */
public abstract class NoteTypeStorage {
    private static volatile NoteTypeStorage storage;

    /**
     * Does not create the storage, so it returns null before the first getOrCreateNoteTypeStorage
     * or setImplementation call.
     */
    public static NoteTypeStorage getNoteTypeStorage() {
        return storage;
    }

    static NoteTypeStorage getOrCreateNoteTypeStorage() {
        if (storage == null) {
            setImplementation();
        }
        return storage;
    }

    /**
     * Synchronized and rechecking null, so concurrent first callers install exactly one storage
     * and an installed storage is never replaced.
     */
    public static synchronized void setImplementation() {
        if (storage == null) {
            storage = new DatabaseNoteTypeStorage();
        }
    }

    public abstract NoteType getNoteType(String code);

    public abstract List<DocumentNoteType> getAllNoteTypes();

    public abstract void setNoteType(NoteType noteType);

    /** Stores the types of the document's notes with the database the document was saved to. */
    public abstract void documentSavedOrCopiedTo(AnnotatedPluginDocument document, WritableDatabaseService databaseRoot) throws DatabaseServiceException;

    /** Reads the types stored in the databases seen so far. */
    public abstract void reloadNoteTypes();

    public abstract boolean isStoredInConnectedNonLocalDatbase(NoteType noteType);

    public abstract void shutdown();

    static final String HIDDEN_FOLDER_NAME = "noteTypes";

    private static final class DatabaseNoteTypeStorage extends NoteTypeStorage {
        /**
         * Keyed by type code, so registering a type with an existing code replaces the earlier
         * one.
         */
        private final Map<String, NoteType> types = new ConcurrentHashMap<String, NoteType>();
        /**
         * Every database root seen so far; all access synchronizes on this list.
         */
        private final List<WritableDatabaseService> roots = new ArrayList<WritableDatabaseService>();

        public NoteType getNoteType(String code) {
            return types.get(code);
        }

        public List<DocumentNoteType> getAllNoteTypes() {
            return new ArrayList<DocumentNoteType>(types.values());
        }

        public void setNoteType(NoteType noteType) {
            types.put(noteType.getCode(), noteType);
            List<WritableDatabaseService> rootsCopy;
            synchronized (roots) {
                rootsCopy = new ArrayList<WritableDatabaseService>(roots);
            }
            // Writes the type to each known root; a failure at one root is logged and the
            // remaining roots are still tried.
            for (WritableDatabaseService root : rootsCopy) {
                try {
                    store(root, noteType);
                } catch (DatabaseServiceException e) {
                    unnamed.DebugLog.warn("Could not store note type " + noteType.getCode() + ": " + e);
                }
            }
        }

        public void documentSavedOrCopiedTo(AnnotatedPluginDocument document, WritableDatabaseService databaseRoot) throws DatabaseServiceException {
            // Without a database there is nothing to record.
            if (databaseRoot == null) {
                return;
            }
            synchronized (roots) {
                if (!roots.contains(databaseRoot)) {
                    roots.add(databaseRoot);
                }
            }
            for (DocumentNote note : document.getDocumentNotes(false).getAllNotes()) {
                // Only types registered here are stored, and a note whose type code is unknown is
                // skipped; unlike in setNoteType, a storage failure is thrown to the caller.
                NoteType type = types.get(note.getNoteTypeCode());
                if (type != null) {
                    store(databaseRoot, type);
                }
            }
        }

        private void store(WritableDatabaseService root, NoteType type) throws DatabaseServiceException {
            root.getHiddenFolder(HIDDEN_FOLDER_NAME, true).addHiddenElement(com.nordedex.core.documents.Note.encodeFileName(type.getCode()), type.toXML(), ProgressListener.EMPTY);
        }

        public void reloadNoteTypes() {
            List<WritableDatabaseService> rootsCopy;
            synchronized (roots) {
                // Adds the writable roots connected now, so types saved to them in an earlier run
                // are found.
                for (WritableDatabaseService root : PluginUtilities.getWritableDatabaseServiceRoots()) {
                    if (!roots.contains(root)) {
                        roots.add(root);
                    }
                }
                rootsCopy = new ArrayList<WritableDatabaseService>(roots);
            }
            for (WritableDatabaseService root : rootsCopy) {
                try {
                    WritableDatabaseService folder = root.getHiddenFolder(HIDDEN_FOLDER_NAME, true);
                    for (String name : folder.getHiddenElementNames()) {
                        try {
                            Element element = folder.getHiddenElement(name, ProgressListener.EMPTY);
                            if (element == null) continue;
                            NoteType type = new NoteType();
                            type.fromXML(element);
                            NoteType existing = types.get(type.getCode());
                            // Keeps the newer copy by modified date, and on a tie the type already
                            // held wins: with a held date of 100, a stored 100 keeps the held
                            // type, while a stored 150 replaces it.
                            if (existing == null || existing.getModifiedDate() < type.getModifiedDate()) {
                                types.put(type.getCode(), type);
                            }
                        } catch (Exception e) {
                            unnamed.DebugLog.warn("Could not read note type " + name + ": " + e);
                        }
                    }
                } catch (Exception e) {
                    unnamed.DebugLog.warn("Could not read note types: " + e);
                }
            }
        }

        public boolean isStoredInConnectedNonLocalDatbase(NoteType noteType) {
            List<WritableDatabaseService> rootsCopy;
            synchronized (roots) {
                rootsCopy = new ArrayList<WritableDatabaseService>(roots);
            }
            for (WritableDatabaseService root : rootsCopy) {
                // Only non-local roots count. The first one holding an element for the type's
                // encoded code returns true, and a read error counts as not found.
                if (!root.isLocal()) {
                    try {
                        WritableDatabaseService folder = root.getHiddenFolder(HIDDEN_FOLDER_NAME, false);
                        if (folder != null && folder.getHiddenElement(com.nordedex.core.documents.Note.encodeFileName(noteType.getCode()), ProgressListener.EMPTY) != null) {
                            return true;
                        }
                    } catch (Exception e) {
                        unnamed.DebugLog.warn("Could not read note type " + noteType.getCode() + ": " + e);
                    }
                }
            }
            return false;
        }

        public void shutdown() {
            synchronized (roots) {
                // Forgets the roots but keeps the loaded types and leaves this storage installed.
                roots.clear();
            }
        }
    }
}
