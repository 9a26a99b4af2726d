/*
 * Keeps an ordered list of annotated documents together with an index from each document's URN
 * string to the stored instance, so that no two entries share a URN. Per-document property maps,
 * keyed by URN, and a set of displayable fields with a key field are also held. Every mutation of
 * the list, index and property maps happens under the write side of one shared read-write lock.
 * Document listeners are notified after the lock is released, from a snapshot of the listener
 * vector. Added documents get a forwarding listener that relays their change events to the list's
 * own listeners.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentListener;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * A list of documents, guarded by a read-write lock, that notifies its listeners
 * when documents are added, removed or changed.
 */
public class DocumentList2 extends ArrayList<AnnotatedPluginDocument> implements DocumentList{
	
	/**
	 * Guards the inherited list contents, documentsByUrn and propertyMaps together; it is
	 * reentrant, so methods that already hold the write lock can call other locking methods.
	 */
	private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    /**
     * A separate plain lock handed out through getReadBlockingLock; no method in this class
     * acquires it itself.
     */
    private Lock readBlockingLock = new ReentrantLock();
	
	/**
	 * Maps the URN string to the document instance stored in the list, which lets remove find that
	 * exact instance even when it receives a different object with the same URN.
	 */
	private Map<String, AnnotatedPluginDocument> documentsByUrn = new HashMap<String, AnnotatedPluginDocument>();

    /**
     * Registered on each newly added document so that a change to that document reaches every
     * DocumentListListener of this list.
     */
    DocumentListener documentListener = new DocumentListener() {

        @Override
        public void documentChanged(AnnotatedPluginDocument document, boolean urnChanged) {
            for (DocumentListListener listener : getListeners()) {
                listener.documentChanged(document, urnChanged);
            }
        }
    };

    private final Vector<DocumentListListener> listeners = new Vector<DocumentListListener>();

    SimpleListenerManager listenerManager = new SimpleListenerManager();

    /**
     * Keyed by URN object, not by string; a document may have an entry here before it is in the
     * list, as addDocumentWithProperties shows.
     */
    private Map<URN, Map<String, Object>> propertyMaps = new HashMap<URN, Map<String, Object>>();
    private List<DocumentField> fields = Collections.emptyList();
    private DocumentField keyField;

    /**
	 * Create an empty document list
	 */
	public DocumentList2() {

	}

    @Override
    public PropertyProvider getPropertyProviderCopy() {
        getReadWriteLock().readLock().lock();
        try {
            return new PropertyProvider(propertyMaps, fields, keyField);
        } finally {
            getReadWriteLock().readLock().unlock();
        }
    }

    /**
	 * Create a document list containing a single document
	 * 
	 * @param doc The document to add
	 */
	public DocumentList2(AnnotatedPluginDocument doc) {
		this();
		
		// Adds the document through addDocuments; the result is ignored, so a rejected document
		// leaves the list empty.
		containsDocument(doc);
	}
	
	/**
	 * Create a document list containing a list of documents
	 * 
	 * @param docs The documents to add
	 */
	public DocumentList2(List<? extends AnnotatedPluginDocument> docs) {
		this();

		addDocuments(docs);
	}

	/**
	 * Create a document list containing an array of documents
	 * 
	 * @param docs The document to add
	 */
	public DocumentList2(AnnotatedPluginDocument... docs) {
		this();
		
		for (AnnotatedPluginDocument d : docs) {
			// Each document is added on its own, so a later document whose URN repeats an earlier
			// one is skipped while the others are still added.
			containsDocument(d);
		}
	}

	/**
	 * @return The ith document
	 */
	@Override
	public AnnotatedPluginDocument getDocument(int i) {
		return getDocumentAt(i);
	}
	
	/**
	 * @param d The document to add
	 * 
	 * @return Whether the document was added successfully
	 */
	@Override
	public boolean containsDocument(AnnotatedPluginDocument d) {
		// Wraps the single document in a one-element list so that the URN check, indexing and
		// notification all follow the same path as bulk adds.
		List<AnnotatedPluginDocument> docs = new LinkedList<AnnotatedPluginDocument>();
		docs.add(d);
		return addDocuments(docs);
	}

	@Override
	public void clear() {
		getReadWriteLock().writeLock().lock();
		try {
			super.clear();
			// The URN index is cleared with the list so that documents removed this way can be
			// added again; no removal events are fired here.
			documentsByUrn.clear();
		} finally {
			getReadWriteLock().writeLock().unlock();
		}
	}

	@Override
	public Lock getReadBlockingLock() {
		return readBlockingLock;
	}

	/**
	 * Removes the first occurrence of the specified document from this list
	 * and notifies the listeners of the removal.
	 * @param o the document to remove.
	 * @return true if the document was removed. False otherwise.
	 */
	@Override
	public boolean remove(Object o) {
		getReadWriteLock().writeLock().lock();

        boolean removed;
        try{

		    // Objects that are not documents skip the URN lookup and are passed directly to the
		    // superclass removal.
		    if(o instanceof AnnotatedPluginDocument){
                AnnotatedPluginDocument doc = ((AnnotatedPluginDocument)o);
                AnnotatedPluginDocument d = documentsByUrn.get(doc.getURN().toString());
                if(d == null){
                    // Returning inside the try still releases the write lock through finally; no
                    // listener is told of an unknown document.
                    return false;
                }
                // Replaces the argument with the stored instance, so the superclass removes that
                // exact entry and listeners receive it.
                o = d;
                setDocumentFieldValues(doc, null);
                documentsByUrn.remove(doc.getURN().toString());
            }
            // Listener dispatch below runs after the write lock is released, so a listener that
            // reads the list does not run while the write lock is held.
            removed = super.remove(o);

        }finally {
			getReadWriteLock().writeLock().unlock();
		}

        if(o instanceof AnnotatedPluginDocument){
            AnnotatedPluginDocument doc = (AnnotatedPluginDocument)o;
            for (DocumentListListener listener : getListeners()) {
                listener.documentRemoved(doc);
            }
        }
        return removed;
	}

    @Override
    public boolean removeAll(Collection c) {
        List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();

        getReadWriteLock().writeLock().lock();

        boolean removed;
        try{

            for(Object o : c){
                if(o instanceof AnnotatedPluginDocument){
                    AnnotatedPluginDocument doc = (AnnotatedPluginDocument)o;
                    // Only documents whose URN is indexed are collected; the rest of the
                    // collection is ignored and its members get no event.
                    AnnotatedPluginDocument d = documentsByUrn.get(doc.getURN().toString());
                    if(d != null){
                        docs.add(d);
                        // Property values are dropped for each matched document, keyed by the
                        // stored instance's URN.
                        setDocumentFieldValues(d, null);
                        documentsByUrn.remove(doc.getURN().toString());
                    }
                }
            }
            // Removes the stored instances rather than the caller's objects, which matters when
            // the two are different objects sharing a URN.
            removed = super.removeAll(docs);

        }finally {
			getReadWriteLock().writeLock().unlock();
		}

        for(AnnotatedPluginDocument doc : docs){
            for (DocumentListListener listener : getListeners()) {
                listener.documentRemoved(doc);
            }
        }
        return removed;
    }

    /**
     * Tries to add all the supplied documents but will only add those with unique URNs.
     *
     * @param docs the documents to add.
     * @return true if all documents could be added as in they all had unique URNs. False otherwise.
     */
    public boolean addDocuments(List<? extends AnnotatedPluginDocument> docs){

		boolean success = true;
		List<AnnotatedPluginDocument> added = new ArrayList<AnnotatedPluginDocument>();

		getReadWriteLock().writeLock().lock();

		try{

            for(AnnotatedPluginDocument doc : docs){
                String urnString = doc.getURN().toString();
                // Rejects a URN that is already indexed, including one added earlier in this same
                // batch; for example, adding [A, B] when an entry with A's URN exists adds only B
                // and returns false.
                if(urnString != null && documentsByUrn.containsKey(urnString)){
                    success = false;
                }else {

                    // The superclass add is used directly, because this class overrides add to
                    // come back into addDocuments.
                    if(super.add(doc)){ //returns true if the doc was added
                        added.add(doc);
                        if(urnString != null){
                            documentsByUrn.put(urnString, doc);
                        }
                    } else {
                        success = false;
                    }
                }
            }
            
		}finally{
			getReadWriteLock().writeLock().unlock();
		}


        // Listener registration and the added events happen outside the lock, in the order the
        // documents were accepted.
        for(AnnotatedPluginDocument doc : added){
            doc.addWeakReferenceDocumentListener(documentListener);
            fireDocumentAdded(doc);
        }

		return success;
	}

    private List<DocumentListListener> getListeners() {
        synchronized (listeners) {
            // Copying under the vector's monitor gives each dispatch a stable snapshot, so
            // listeners added or removed during a dispatch do not affect that loop.
            return new ArrayList<DocumentListListener>(listeners);
        }
    }

    private void fireDocumentAdded(AnnotatedPluginDocument document) {
        for (DocumentListListener listener : getListeners()) {
            listener.documentAdded(document);
        }
    }

    @Override
    public void addDocumentListener(DocumentListListener listener) {
		listeners.add(listener);
	}

    @Override
    public void removeDocumentListener(DocumentListListener listener) {
        listeners.remove(listener);
    }

    public boolean appendDocument(AnnotatedPluginDocument add) {
        return containsDocument(add);
    }

    @Override
    public boolean addAll(Collection docOrList) {
        List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();
        // Checks every element before anything is added, so one non-document element makes the
        // whole call fail with no document added.
        for(Object obj : docOrList) {
            if(obj instanceof AnnotatedPluginDocument) {
                docs.add((AnnotatedPluginDocument)obj);
            }
            else {
                throw new IllegalArgumentException("Can only add AnnotatedDocuments");
            }
        }
        return addDocuments(docs);
    }

    /**
	 * @return The ith document
	 */
	public AnnotatedPluginDocument getDocumentAt(int i) {
		getReadWriteLock().readLock().lock();
		try {
			return super.get(i);
		} finally {
			getReadWriteLock().readLock().unlock();
		}
	}

    @Override
    public int size() {
        // Read-locked so the size is consistent with concurrent writers using the shared lock.
        getReadWriteLock().readLock().lock();
        try {
            return super.size();
        } finally {
            getReadWriteLock().readLock().unlock();
        }
}


	@Override
	public ReadWriteLock getReadWriteLock() {
		return readWriteLock;
	}

    @Override
    public Object getDocumentFieldValue(AnnotatedPluginDocument d, String codeName) {
        getReadWriteLock().readLock().lock();
        try {
            // A document with no stored map yields null for every code name.
            Map<String, Object> map = propertyMaps.get(d.getURN());
            if(map == null) {
                return null;
            } else {
                return map.get(codeName);
            }
        } finally {
            getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public void setDocumentFieldValues(AnnotatedPluginDocument d, Map<String, Object> values) {
        getReadWriteLock().writeLock().lock();
        try {
            // A null or empty map deletes the entry, so getDocumentFieldValues never sees an empty
            // map produced by this method.
            if(values == null || values.isEmpty()) {
                propertyMaps.remove(d.getURN());
            } else {
                // Stores the caller's map itself, so later changes the caller makes to it show up
                // here.
                propertyMaps.put(d.getURN(), values);
            }
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
    }

    @Override
    public void addDisplayableField(List<DocumentField> docFields, DocumentField keyField) {
        getReadWriteLock().writeLock().lock();
        try {
            // The field list and key field are replaced together under the write lock, and the
            // simple listeners are fired only after it is released.
            this.fields = docFields;
            this.keyField = keyField;
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
        listenerManager.fire();

    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        return fields;
    }

    @Override
    public DocumentField getNameField() {
        return keyField;
    }

    @Override
    public void addListener(SimpleListener listener) {
        listenerManager.add(listener);
    }

    @Override
    public void removeListener(SimpleListener listener) {
        listenerManager.remove(listener);
    }

    @Override
    public Map<String, Object> getDocumentFieldValues(AnnotatedPluginDocument doc) {
        getReadWriteLock().readLock().lock();
        try {
            Map<String, Object> map = propertyMaps.get(doc.getURN());
            // An empty map, for example one that was built up through setDocumentFieldValue and
            // then emptied by the caller, is reported as null, the same as a missing entry.
            if(map != null && map.size() == 0) {
                return null;
            }
            // Returns the stored map itself, not a copy.
            return map;
        } finally {
            getReadWriteLock().readLock().unlock();
        }
    }

    public void addDocumentWithProperties(AnnotatedPluginDocument documentToImport, Map<String, Object> propertyMap) {
        // The write lock is held around both steps, so no reader sees the properties without the
        // document; containsDocument can reacquire the lock because it is reentrant.
        getReadWriteLock().writeLock().lock();
        try {
            if(propertyMap != null) {
                // A copy is stored, so later changes to the caller's map do not affect this list;
                // the entry is kept even if the document is then rejected as a duplicate.
                propertyMaps.put(documentToImport.getURN(), new HashMap<String, Object>(propertyMap));
            }
            containsDocument(documentToImport);
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
    }

    @Override
    public void setDocumentFieldValue(AnnotatedPluginDocument doc, String id, Object value) {
        getReadWriteLock().writeLock().lock();
        try {
            Map<String, Object> propertyMap = propertyMaps.get(doc.getURN());
            if(propertyMap == null) {
                // Creates the map on first use, so a single value can be set for a document that
                // has no stored properties yet.
                propertyMap = new HashMap<String, Object>();
                propertyMaps.put(doc.getURN(), propertyMap);
            }
            propertyMap.put(id, value);

            // Here the change listeners run while the write lock is still held, and urnChanged is
            // always false.
            for (DocumentListListener listener : getListeners()) {
                listener.documentChanged(doc, false);
            }

        } finally {
            getReadWriteLock().writeLock().unlock();
        }
    }

    @Override
    public boolean add(AnnotatedPluginDocument object) {
        // Routed through the URN check, so add returns false instead of adding a duplicate, unlike
        // a plain ArrayList.
        return appendDocument(object);
    }

    @Override
    public AnnotatedPluginDocument get(int i) {
        // Indexed reads go through the read lock via getDocumentAt.
        return getDocumentAt(i);
    }
}
