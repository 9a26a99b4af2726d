package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.databaseservice.Query;

/**
 * A service panel that runs queries on its service.
 */
public interface SearchableServicePanel {

    void searchDatabase(Query query);
}
