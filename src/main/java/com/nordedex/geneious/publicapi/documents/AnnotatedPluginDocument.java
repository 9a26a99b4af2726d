package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.Color;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A document as the program handles it: a {@link PluginDocument} together with its URN, name,
 * field values, notes, colour, history and the database it is stored in. The plugin document is
 * loaded from XML on demand. Create one with DocumentUtilities.createAnnotatedPluginDocument.
 */
public abstract class AnnotatedPluginDocument {

    /** What to do with documents linked to one being saved. */
    public enum ActiveLinkSaveBehaviour {
        PromptUser, SaveLinkedDocuments, DontSaveLinkedDocuments
    }

    /** The notes of one document. Changes are kept once saveNotes is called. */
    public interface DocumentNotes {
        List<DocumentNote> getAllNotes();

        /** @return the note of the given type code, or null */
        DocumentNote getNote(String noteTypeCode);

        /** Adds the note, replacing a note of the same type. */
        void setNote(DocumentNote note);

        void removeNote(String noteTypeCode);

        void saveNotes();
    }

    public abstract URN getURN();

    public abstract String getName();

    public abstract void setName(String name);

    public abstract Class<? extends PluginDocument> getDocumentClass();

    public abstract PluginDocument getDocument() throws DocumentOperationException;

    public abstract PluginDocument getDocumentOrNull();

    public abstract PluginDocument getDocumentOrCrash() throws RuntimeException;

    public abstract <T extends Exception> PluginDocument getDocumentOrThrow(Class<T> exceptionToThrowType) throws T;

    public abstract <T extends Exception> PluginDocument getDocumentOrThrow(boolean reportFailure, ProgressListener progressListener, Class<T> exceptionToThrowType) throws T;

    public abstract Object getFieldValue(String code);

    public abstract Object getFieldValue(DocumentField field);

    public abstract void setFieldValue(DocumentField field, Object value);

    public abstract void setHiddenFieldValue(DocumentField field, Object value);

    public abstract List<DocumentField> getDisplayableFields();

    public abstract List<DocumentField> getExtendedDisplayableFields();

    public abstract String getDescription();

    public abstract Color getColor();

    public abstract void setColor(Color color);

    public abstract boolean isUnread();

    /** @return true if the unread state changed */
    public abstract boolean setUnread(boolean unread);

    public abstract DocumentNotes getDocumentNotes(boolean forceLocalCreation);

    public abstract DocumentHistory getDocumentHistory() throws IOException;

    public abstract Icons getIcons();

    /** The same as {@link #getIcons()}. */
    public Icons a() {
        return getIcons();
    }

    /** The same as {@link #getIcons()}. */
    public Icons getDocumentIcons() {
        return getIcons();
    }

    public abstract int getRevisionNumber();

    public abstract long getSize();

    public abstract boolean isReadOnly();

    public abstract boolean isInLocalRepository();

    public abstract DatabaseService getDatabase();

    public abstract boolean isDeletedFromWritableDatabaseService();

    /** @return null if the document is valid, else the reason it is not */
    public abstract String confirmDocumentValid();

    public abstract void saveDocument();

    public abstract boolean saveDocument(ActiveLinkSaveBehaviour activeLinkSaveBehaviour, boolean showDialogOnFailure, ProgressListener progressListener);

    /** Saves, showing a dialog if the save fails. */
    public boolean saveDocument(ActiveLinkSaveBehaviour activeLinkSaveBehaviour, ProgressListener progressListener) {
        return saveDocument(activeLinkSaveBehaviour, true, progressListener);
    }

    public abstract void save();

    public abstract void save(boolean updateModifiedDate);

    public abstract void addWeakReferenceDocumentListener(DocumentListener listener);

    public abstract void removeWeakReferenceDocumentListener(DocumentListener listener);

    public abstract Set<URN> getReferencedDocuments();

    public abstract Set<URN> getStronglyReferencedDocuments();

    public abstract Set<URN> getWeaklyReferencedDocuments();

    public abstract Element getPluginDocumentXml(ProgressListener progress) throws IOException;

    public abstract Element toXMLExcludingInternalPluginDocument(Geneious.MajorVersion version);

    /** The document's XML for the running version, without the plugin document's XML. */
    public Element toXMLExcludingInternalPluginDocument() {
        return toXMLExcludingInternalPluginDocument(Geneious.getMajorVersion());
    }

    public abstract List<String> getPotentialAdditionalXmlKeys(boolean isDatabaseSave) throws IOException;

    public abstract void addDescendantOperationRecord(URN descendant);

    public abstract List<URN> getDescendantOperationRecords();

    public abstract void setParentOperationRecord(URN parent);

    public abstract URN getParentOperationRecord();

    @Override
    public String toString() {
        return getName();
    }
}
