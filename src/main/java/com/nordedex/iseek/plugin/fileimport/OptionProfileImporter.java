/*
 * Makes options profiles importable like a file type. A file is offered to this importer by the
 * options-profile extension, or by content starting with "<OptionsWrapper>". Importing loads the
 * file as an options profile and then throws Canceled, so no documents are ever passed to the
 * callback.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.publicapi.components.PublicApiComponentsAccessor;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * A file importer that imports an options profile instead of documents
 */
public class OptionProfileImporter extends DocumentFileImporter {

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{PublicApiComponentsAccessor.getOptionsProfileExtension()};
    }

    @Override
    public String getFileTypeDescription() {
        return "Geneious options profile";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstCharsOfFile) {
        // Only an exact prefix matches; leading whitespace before the tag gives REJECT_FILE.
        if (firstCharsOfFile.startsWith("<OptionsWrapper>")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }

        return AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback annotatableDocumentCallback, ProgressListener progress) throws IOException, DocumentImportException {
        PublicApiComponentsAccessor.importOptionsProfile(file);
        // The profile is already loaded here; throwing Canceled ends the import without producing
        // documents.
        throw new DocumentImportException.Canceled();
    }
}
