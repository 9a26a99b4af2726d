package com.nordedex.geneious.publicapi.implementations;

/**
 * Keeps the original text of imported files, so a document can show the file it came from.
 * setImplementation installs the one instance.
 */
public class ImportedFileOriginalTextImplementation {
    private static ImportedFileOriginalTextImplementation instance;

    private ImportedFileOriginalTextImplementation() {
    }

    public static synchronized void setImplementation() {
        if (instance == null) {
            instance = new ImportedFileOriginalTextImplementation();
        }
    }
}
