/*
 * Backs FileUtilities with FileChooser, GeneiousDirectories and TalkbackClient; setImplementation
 * registers one instance with FileUtilities. Most methods forward directly, while the save dialog
 * builds an extension filter on the fly and reduces the chooser's result to a single file.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.common.talkback.client.TalkbackClient;
import com.nordedex.utilities.FileChooser;
import com.nordedex.utilities.GeneiousDirectories;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileUtilitiesImplementation implements FileUtilities.Implementation{

    public static void setImplementation() {
        FileUtilities.setImplementation(new FileUtilitiesImplementation());
    }

    @Override
    public File getUserSelectedFile(String parentDirectory, FilenameFilter filter, int flags){
        return FileChooser.selectFile(parentDirectory, filter, flags);
    }

    @Override
    public File getGeneiousUserDataDirectoryTempFolder() {
        return GeneiousDirectories.getTempDirectory();
    }

    @Override
    public File getUserSelectedSaveFile(String suggestionTitle, String suggestedName, String dialogTitle, final String fileExtension) {
        FileChooser.ExtensionFileFilter filter = new FileChooser.ExtensionFileFilter() {
            @Override
            public String getExtension() {
                return fileExtension;
            }

            @Override
            public String getDescription() {
                // The description drops one leading dot, so ".fasta" gives "fasta files" and "txt"
                // gives "txt files".
                return fileExtension.startsWith(".") ? (fileExtension.substring(1) + " files") : (fileExtension + " files");
            }

            public boolean accept(File dir, String name) {
                // Matches by suffix against the lowercased name, so "Reads.FASTA" is accepted for
                // ".fasta".
                return name.toLowerCase().endsWith(fileExtension);
            }
        };
        // With a null or empty extension the filter built above goes unused and the chooser gets
        // no filters.
        List<FileChooser.ExtensionFileFilter> filters = Collections.emptyList();
        if(fileExtension != null && !fileExtension.isEmpty()) {
            filters = Arrays.asList(filter);
        }
        FileChooser.FileChooserResult result = FileChooser.showFileChooser(filters, false, fileExtension, suggestionTitle, dialogTitle, suggestedName);
        // Only the first chosen file is returned; null comes back when the chooser gives no result
        // or an empty file array.
        if (result != null) {
            File[] files = result.getFiles();
            if (files.length > 0) {
                return files[0];
            }
        }
        return null;
    }

    @Override
    public void addMaskedError(String dataForEncode) {
        TalkbackClient.addMaskedError(dataForEncode);
    }
}
