/*
 * Keeps the entries of one document's history in memory and mirrors them to the document's
 * additional XML under the key DocumentHistory. The constructor loads any stored entries. Adding
 * an entry changes only the in-memory list, and save rewrites the whole stored element from that
 * list. The list is guarded by this object's lock, so toXML and getHistoryEntries see a consistent
 * snapshot while other threads add entries.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

import unnamed.DebugLog;

/**
 * The history of one document, kept as the document's "DocumentHistory" additional XML (in its
 * database when it is stored in one, else in memory with the document).
 */
public class DocumentHistoryImplementation implements DocumentHistory {
    static final String KEY = "DocumentHistory";

    private final AnnotatedDocumentImplementation document;
    private final List<DocumentHistoryEntryImplementation> entries = new ArrayList<DocumentHistoryEntryImplementation>();

    /** Reads the history already stored for the document. */
    public DocumentHistoryImplementation(AnnotatedDocumentImplementation document) throws IOException {
        this.document = document;
        // Null means nothing is stored yet, which leaves the history empty.
        Element stored = document.getAdditionalXml(KEY, false);
        if (stored != null) {
            try {
                entries.addAll(fromXML(stored));
            } catch (XMLSerializationException e) {
                // A parse failure is rethrown as an IOException that keeps the cause, so the
                // caller never gets a partial history.
                throw new IOException("Document history of " + document.getName() + " could not be read: " + e.getMessage(), e);
            }
        }
    }

    public DocumentHistoryEntryImplementation createDocumentHistoryEntry() {
        return new DocumentHistoryEntryImplementation();
    }

    public synchronized void addHistoryEntry(DocumentHistoryEntryImplementation entry) {
        entries.add(entry);
    }

    public void addHistoryEntry(DocumentHistoryEntryImplementation entry, boolean saveNow) {
        addHistoryEntry(entry);
        if (saveNow) {
            save();
        }
    }

    public synchronized List<DocumentHistoryEntryImplementation> getHistoryEntries() {
        // Copies before wrapping, so the returned list does not change with later additions and
        // cannot be edited.
        return Collections.unmodifiableList(new ArrayList<DocumentHistoryEntryImplementation>(entries));
    }

    public void save() {
        try {
            // A failed write is only logged; the entries stay in memory and the next save writes
            // all of them again.
            document.setAdditionalXml(KEY, false, toXML());
        } catch (IOException e) {
            DebugLog.warn("Failed to save history of " + document.getName() + ": " + e.getMessage());
        }
    }

    public synchronized Element toXML() {
        Element root = new Element(KEY);
        for (DocumentHistoryEntryImplementation entry : entries) {
            root.addContent(entry.toXML());
        }
        return root;
    }

    public static List<DocumentHistoryEntryImplementation> fromXML(Element root) throws XMLSerializationException {
        List<DocumentHistoryEntryImplementation> list = new ArrayList<DocumentHistoryEntryImplementation>();
        // Children not named entry are ignored, and one bad entry fails the whole read.
        for (Object o : root.getChildren("entry")) {
            list.add(DocumentHistoryEntryImplementation.fromXML((Element) o));
        }
        return list;
    }
}
