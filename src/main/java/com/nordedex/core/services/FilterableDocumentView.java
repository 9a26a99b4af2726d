package com.nordedex.core.services;

/**
 * A document view that can be filtered.
 */
public interface FilterableDocumentView extends Filterable {
}
