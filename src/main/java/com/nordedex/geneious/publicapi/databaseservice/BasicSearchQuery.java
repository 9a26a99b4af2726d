package com.nordedex.geneious.publicapi.databaseservice;

/**
 * A free-text search over all fields. An empty search text browses.
 */
public interface BasicSearchQuery extends Query {

    String getSearchText();
}
