package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.License;

/**
 * An importer that needs a pro licence was used without one.
 */
public class ProOnlyException extends DocumentImportException {

    public ProOnlyException(DocumentFileImporter importer) {
        super(License.proOnlyName(importer.getFileTypeDescription()) + ": importing these files needs a licence.");
    }
}
