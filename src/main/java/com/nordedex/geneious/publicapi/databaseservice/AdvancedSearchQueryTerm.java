package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;

/**
 * A search on one field: the field's value must meet the condition with the given values.
 */
public interface AdvancedSearchQueryTerm extends Query {

    DocumentField getField();

    Condition getCondition();

    Object[] getValues();
}
