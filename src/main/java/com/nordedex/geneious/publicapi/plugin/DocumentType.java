/*
 * Answers whether something is a sequence, a sequence list or an alignment by handing it, with the
 * wanted interface, to one private test that accepts an annotated document, a document class or a
 * plain object.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;

/**
 * Tells the kinds of sequence document apart, for a plugin document or an annotated one (by its document class,
 * without loading it).
 */
public final class DocumentType {

    private DocumentType() {
    }

    public static boolean isSequence(Object document) {
        return is(document, SequenceDocument.class);
    }

    public static boolean isSequenceList(Object document) {
        return is(document, SequenceListDocument.class);
    }

    public static boolean isAlignment(Object document) {
        return is(document, SequenceAlignmentDocument.class);
    }

    private static boolean is(Object document, Class type) {
        if (document instanceof AnnotatedPluginDocument) {
            // An annotated document is judged by its document class, so it need not be loaded; a
            // Class is checked as a subtype, and anything else by an instance test, which gives
            // false for null.
            return type.isAssignableFrom(((AnnotatedPluginDocument) document).getDocumentClass());
        }
        if (document instanceof Class) {
            return type.isAssignableFrom((Class) document);
        }
        return type.isInstance(document);
    }
}
