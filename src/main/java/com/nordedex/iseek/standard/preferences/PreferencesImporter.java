/*
 * Imports preferences entirely from the constructor: it opens a file chooser that offers a single
 * .xml filter, takes the first chosen file and passes it to PreferenceUtils.importPreferences, or
 * shows an error dialog when that file does not exist.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.utilities.FileChooser;
import com.nordedex.utilities.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.PreferenceUtils;

public class PreferencesImporter {
    public PreferencesImporter() {
        List<FileChooser.Filter> filters = new ArrayList<FileChooser.Filter>();
        filters.add(new FileChooser.Filter() {
            private static final String XML_EXTENSION = ".xml";
            public String getDescription() {
                return FileChooser.describeFileType(ProductInfo.getProductName()+" preferences", new String[]{XML_EXTENSION});
            }

            public boolean accept(File dir, String file ) {
                return file.endsWith(XML_EXTENSION);
            }
        });
        FileChooser.FileChooserResult result = FileChooser.showFileChooser(
                filters,
                0,
                false, false, FileUtils.FileSelectionType.FILES_ONLY, "Choose Files to Import", "Import", null);
        // A null result, such as when the chooser is cancelled, ends the import without any
        // message.
        if(result != null) {
            // Only the first selected file is imported.
            File file = result.getFiles()[0];
            if(file != null) {
                if(file.exists()) {
                    PreferenceUtils.importPreferences(file);
                }
                else
                    Dialogs.showMessageDialog("The specified file does not exist", "Error", null, Dialogs.DialogIcon.ERROR);
            }
        }
    }
}
