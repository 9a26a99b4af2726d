package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;

/**
 * A field a service can search, with the conditions it supports on it.
 */
public class QueryField {

    public final DocumentField field;
    public final Condition[] conditions;

    public QueryField(DocumentField field, Condition[] conditions) {
        this.field = field;
        this.conditions = conditions;
    }
}
