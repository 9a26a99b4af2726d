package com.nordedex.core.documents;

/** The documents a search or browse found, with the state of the search. */
public interface SearchResults extends DocumentList, ListStatus {
}
