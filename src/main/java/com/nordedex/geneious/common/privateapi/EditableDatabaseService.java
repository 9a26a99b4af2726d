package com.nordedex.geneious.common.privateapi;

/**
 * Marks a database that is not writable as a whole but whose documents' fields (the table's columns) can be edited.
 */
public interface EditableDatabaseService {
}
