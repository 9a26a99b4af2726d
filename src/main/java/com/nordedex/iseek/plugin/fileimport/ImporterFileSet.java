package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;

import unnamed.LoggerFactory;

// A group of files to import with one importer
class ImporterFileSet {

    private static final Logger LOG = LoggerFactory.getLogger();

    final List<File> files;
    final DocumentFileImporter importer;
    final File primaryFile;

    /**
     * A single file is its own primary file.
     */
    ImporterFileSet(DocumentFileImporter importer, File file) {
        this.importer = importer;
        this.primaryFile = file;
        this.files = Collections.singletonList(file);
    }

    /**
     * The list is kept as given; the primary file is the one the importer named.
     */
    ImporterFileSet(DocumentFileImporter importer, List<File> files, File primaryFile) {
        this.files = files;
        this.importer = importer;
        this.primaryFile = primaryFile;
    }

    /**
     * Logs the importer id and the file extensions of this import as XML
     */
    void logImportXml() {
        Element root = new Element("root");
        root.setAttribute("fileImporterUniqueId", importer.getUniqueId());
        Element primaryFileExtensionElement = new Element("primaryFileExtension");
        primaryFileExtensionElement.addContent(getExtension(primaryFile.getName()));
        root.addContent(primaryFileExtensionElement);
        for (File file : files) {
            Element fileExtElement = new Element("fileExtension");
            fileExtElement.addContent(getExtension(file.getName()));
            root.addContent(fileExtElement);
        }
        LOG.info("fileImportXml=" + StringUtilities.formatElement(root));
    }

    /**
     * @param fileName a file name
     * @return the portion of the file name after the last '.' character, or an empty string if no '.' present
     */
    static String getExtension(String fileName) {
        // Uses the last dot: "a.tar.gz" gives "gz", ".bashrc" gives "bashrc" and "name." gives an
        // empty string.
        int blitIdx = fileName.lastIndexOf(".");
        if (blitIdx == -1) {
            return "";
        }
        return fileName.substring(blitIdx + 1, fileName.length());
    }
}
