package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

public interface DocumentList extends List<AnnotatedPluginDocument>, DocumentFieldStore
{
    /**
     * Returns the document at the given index
     */
    public AnnotatedPluginDocument getDocument(int i);

    /**
     * Returns true if the document specified is in this list
     */
    public boolean containsDocument(AnnotatedPluginDocument doc);

    ReadWriteLock getReadWriteLock();

    Lock getReadBlockingLock();

    void addDocumentListener(DocumentListListener listener);

    void removeDocumentListener(DocumentListListener listener);

    PropertyProvider getPropertyProviderCopy();

    /** The field the list is sorted by at first; null for the document table's default. Live lists override. */
    default com.nordedex.geneious.publicapi.documents.DocumentField getDefaultSortingField() {
        return null;
    }

    /** The extra columns (search-result values) of the list; none unless a live list supplies them. */
    default List<com.nordedex.geneious.publicapi.documents.DocumentField> getSearchResultFields() {
        return new ArrayList<com.nordedex.geneious.publicapi.documents.DocumentField>();
    }

    /** Told when the default sorting field or the search-result fields change (live lists only). */
    default void addPropertyFieldsListener(org.virion.jam.util.SimpleListener listener) {
    }

    default void removePropertyFieldsListener(org.virion.jam.util.SimpleListener listener) {
    }

    public static final class DocumentListUtils{
        /**
         * A null list gives an empty array.
         */
        public static AnnotatedPluginDocument[] toArray(List<AnnotatedPluginDocument> documents){
            List<AnnotatedPluginDocument> docList = new ArrayList<AnnotatedPluginDocument>();
            if(documents != null){
                // The raw cast lets any list in, but iteration throws ClassCastException on the
                // first element that is not an AnnotatedDocumentImplementation.
                for(AnnotatedDocumentImplementation doc:(List<AnnotatedDocumentImplementation>)(List)documents){
                    docList.add(doc);
                }
            }
            return docList.toArray(new AnnotatedPluginDocument[docList.size()]);
        }

        public static Class<? extends PluginDocument>[] getDocumentClasses(List<AnnotatedPluginDocument> documents){
            List<Class<? extends PluginDocument>> classList = new ArrayList<Class<? extends PluginDocument>>();
            if(documents != null){
                for(AnnotatedPluginDocument doc:documents){
                    classList.add(doc.getDocumentClass());
                }
            }
            // The raw Class array is needed because Java cannot create an array of a generic type.
            return classList.toArray(new Class[classList.size()]);
        }

        /**
         * Returns a new list holding the same document references. A null list gives an empty
         * list.
         */
        public static List<AnnotatedPluginDocument> copyDocuments(DocumentList d) {
            List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
            if(d != null){
                // The read lock keeps writers out while iterating, so the copy is consistent. The
                // finally block releases it even if iteration throws.
                d.getReadWriteLock().readLock().lock();
                try {
                    for(AnnotatedPluginDocument doc : d) {
                        documents.add(doc);
                    }
                } finally {
                    d.getReadWriteLock().readLock().unlock();
                }
            }
            return documents;
        }
    }
}
