package com.nordedex.core.services;

import com.nordedex.core.documents.SearchQuery;

/**
 * A panel whose shown documents can be narrowed by the filter box.
 */
public interface Filterable {

    void filterBy(SearchQuery query);

    void clearFilter();
}
