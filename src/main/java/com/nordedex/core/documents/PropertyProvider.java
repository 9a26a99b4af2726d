/*
 * Keeps per-document values in a map from each document's URN to a map of field code to value,
 * next to a list of displayable fields and one key field. Every read and write locks on the
 * instance. Each setter leaves its synchronized block before it calls fireChanged, so listeners
 * run without holding the lock and can read the new state back. Listeners sit in a copy-on-write
 * list, so adding or removing one during a notification does not disturb the loop.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.virion.jam.util.SimpleListener;

/**
 * A copy of a document list's per-document values (such as search-result columns), keyed by
 * URN and field code, with the fields they belong to. Changes go to the copy only.
 */
public class PropertyProvider implements DocumentFieldStore {
    /**
     * The inner maps belong to this provider: they are copied in or created here, and never handed
     * out directly.
     */
    private final Map<URN, Map<String, Object>> propertyMaps = new HashMap<URN, Map<String, Object>>();
    private List<DocumentField> fields;
    private DocumentField keyField;
    private final List<SimpleListener> listeners = new CopyOnWriteArrayList<SimpleListener>();

    /** An empty provider. */
    public PropertyProvider() {
        // The key field starts as null, so getNameField answers null until addDisplayableField
        // sets one.
        this(Collections.<URN, Map<String, Object>>emptyMap(), Collections.<DocumentField>emptyList(), null);
    }

    /** Copies the maps, so later changes to the list don't show here. */
    public PropertyProvider(Map<URN, Map<String, Object>> propertyMaps, List<DocumentField> fields, DocumentField keyField) {
        for (Map.Entry<URN, Map<String, Object>> entry : propertyMaps.entrySet()) {
            // Each inner map is copied, but the values are the same objects the caller holds.
            this.propertyMaps.put(entry.getKey(), new HashMap<String, Object>(entry.getValue()));
        }
        this.fields = new ArrayList<DocumentField>(fields);
        this.keyField = keyField;
    }

    public synchronized Object getDocumentFieldValue(AnnotatedPluginDocument doc, String fieldCode) {
        Map<String, Object> map = propertyMaps.get(doc.getURN());
        // A URN that was never set and a field code missing from its map both give null.
        return map == null ? null : map.get(fieldCode);
    }

    public synchronized Map<String, Object> getDocumentFieldValues(AnnotatedPluginDocument doc) {
        Map<String, Object> map = propertyMaps.get(doc.getURN());
        // A fresh copy, so callers may change it freely; an unknown URN gives the immutable empty
        // map.
        return map == null ? Collections.<String, Object>emptyMap() : new HashMap<String, Object>(map);
    }

    public void setDocumentFieldValue(AnnotatedPluginDocument doc, String fieldCode, Object newValue) {
        synchronized (this) {
            Map<String, Object> map = propertyMaps.get(doc.getURN());
            // The first write for a document creates its map, even when the write is a removal,
            // which leaves an empty map behind.
            if (map == null) {
                map = new HashMap<String, Object>();
                propertyMaps.put(doc.getURN(), map);
            }
            // Null removes the entry, so a later read gives null, just as for a field that was
            // never set.
            if (newValue == null) {
                map.remove(fieldCode);
            } else {
                map.put(fieldCode, newValue);
            }
        }
        // Fires on every call, even when the value did not change.
        fireChanged();
    }

    public void setDocumentFieldValues(AnnotatedPluginDocument doc, Map<String, Object> docFieldValues) {
        synchronized (this) {
            // Replaces the document's whole map, so fields absent from docFieldValues are dropped;
            // null values are stored as given, not removed.
            propertyMaps.put(doc.getURN(), new HashMap<String, Object>(docFieldValues));
        }
        fireChanged();
    }

    /** Replaces the fields and the key field, as DocumentList2 does. */
    public void addDisplayableField(List<DocumentField> displayableFieldsList, DocumentField displayableField) {
        synchronized (this) {
            fields = new ArrayList<DocumentField>(displayableFieldsList);
            keyField = displayableField;
        }
        fireChanged();
    }

    public synchronized List<DocumentField> getDisplayableFields() {
        // A view of the current list; addDisplayableField swaps in a new list, so a view taken
        // earlier keeps the old fields.
        return Collections.unmodifiableList(fields);
    }

    public synchronized DocumentField getNameField() {
        return keyField;
    }

    public void removeListener(SimpleListener l) {
        listeners.remove(l);
    }

    public void addListener(SimpleListener l) {
        listeners.add(l);
    }

    private void fireChanged() {
        for (SimpleListener listener : listeners) {
            listener.objectChanged();
        }
    }
}
