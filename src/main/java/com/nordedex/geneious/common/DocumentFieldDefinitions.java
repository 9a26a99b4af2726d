package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.List;

/** The fields every document of a class gets, beyond those the class itself lists. */
public class DocumentFieldDefinitions {
    private DocumentFieldDefinitions() {
    }

    public static List<DocumentField> getFieldsForDocumentClass(Class<? extends PluginDocument> documentClass) {
        return FieldLists.getFieldsOf(documentClass);
    }
}
