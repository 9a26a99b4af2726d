package com.nordedex.fileimportexport.annotationimporter;

import java.io.File;

/**
 * Where the sequences for imported annotations come from.
 */
public class SourceOptions {

    public enum SourceType {
        /** Sequences in the selected documents. */
        SelectedDocuments,
        /** Sequences read from a file. */
        File
    }

    public SourceType sourceType = SourceType.SelectedDocuments;
    public File sourceFile;

    /**
     * @param file the sequence file, or null for none
     */
    public void setSource(SourceType sourceType, File file) {
        this.sourceType = sourceType;
        this.sourceFile = file;
    }
}
