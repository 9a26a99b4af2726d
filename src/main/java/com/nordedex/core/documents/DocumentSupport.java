/*
 * Installs the document model's serializer, utilities and note-type storage once; the synchronized
 * initialize checks a static flag, so later calls return at once.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;

/** Makes sure the document model's services are installed (safe to call more than once). */
public class DocumentSupport {
    private static boolean initialized;

    private DocumentSupport() {
    }

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        XMLSerializerImplementation.setImplementation();
        DocumentUtilitiesImplementation.setImplementation();
        // An existing note-type storage is kept; one is only installed when none is present.
        if (NoteTypeStorage.getNoteTypeStorage() == null) {
            NoteTypeStorage.setImplementation();
        }
        initialized = true;
    }
}
