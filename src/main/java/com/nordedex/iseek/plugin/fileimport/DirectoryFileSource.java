/*
 * Supplies a chooser result holding the non-hidden, non-directory entries directly inside one
 * directory, plus the default importer index fixed at construction.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.utilities.FileChooser;

import java.io.File;
import java.io.FileFilter;

final class DirectoryFileSource implements FileChooser.FileChooserResult {
    final File directory;
    final int importerIndex;

    DirectoryFileSource(File directory, int importerIndex) {
        this.directory = directory;
        this.importerIndex = importerIndex;
    }

    public File[] getFiles() {
        // Nested files are not returned; listFiles gives null when the directory can't be read.
        return directory.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return !pathname.getName().startsWith(".") && !pathname.isDirectory();
            }
        });
    }

    public int getDefaultImporterIndex() {
        return importerIndex;
    }
}
