package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.databaseservice.Query;

/**
 * A service panel that runs queries on its service; the filter box narrows its documents.
 */
public interface SearchableServicePanel extends FilterableDocumentView {

    void searchDatabase(Query query);
}
