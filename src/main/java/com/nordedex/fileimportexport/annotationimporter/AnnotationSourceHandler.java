package com.nordedex.fileimportexport.annotationimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import jebl.util.ProgressListener;

/**
 * Decides where the sequences of imported annotations come from and what happens when one is not
 * found.
 */
public abstract class AnnotationSourceHandler {
    protected final boolean askUser;
    protected final boolean createMissingSequences;

    /**
     * @param askUser true lets the handler ask the user about the sources
     * @param createMissingSequences true creates a sequence for annotations whose sequence is not found
     */
    protected AnnotationSourceHandler(boolean askUser, boolean createMissingSequences) {
        this.askUser = askUser;
        this.createMissingSequences = createMissingSequences;
    }

    /**
     * Chooses the source of the sequences before the annotations are read.
     */
    protected abstract void configureSourceOptions(ProgressListener progressListener, SourceOptions sourceOptions) throws DocumentImportException.Canceled;

    /**
     * Called when the sequence named at row/col of the annotation file is not found.
     * @return true to go on with the other annotations
     */
    protected abstract boolean shouldContinue(String name, int row, int col, ProgressListener progressListener) throws DocumentImportException.Canceled;
}
