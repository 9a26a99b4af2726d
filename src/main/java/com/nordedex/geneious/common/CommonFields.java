package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.DocumentField;

/** Fields shared by all documents. */
public class CommonFields {
    private CommonFields() {
    }

    /** The size of a document's data: the same field as DocumentFieldSync.SIZE_FIELD. */
    public static final DocumentField DATA_SIZE = DocumentFieldSync.SIZE_FIELD;
}
