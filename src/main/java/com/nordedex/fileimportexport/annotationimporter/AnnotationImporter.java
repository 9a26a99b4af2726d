package com.nordedex.fileimportexport.annotationimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * An importer of annotation files (annotations placed on sequences named in the file). The
 * sequences are looked up by the source handler.
 */
public interface AnnotationImporter {

    /**
     * @param annotationFiles the annotation files to read
     * @param sequenceFiles files holding the sequences the annotations belong to (may be empty)
     */
    void importAnnotations(Options options, DocumentFileImporter.ImportCallback callback, ProgressListener progressListener,
                           List<File> annotationFiles, List<File> sequenceFiles, AnnotationSourceHandler sourceHandler) throws IOException, DocumentImportException;
}
