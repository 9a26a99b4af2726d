/*
 * Exports all preferences to an XML file the user picks, doing the whole job in the constructor:
 * creating an instance shows a file chooser filtered to ".xml" and, when a file is chosen, passes
 * its path to PreferenceUtils.exportPreferences.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.utilities.FileChooser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.PreferenceUtils;

public class PreferencesExporter {

    public PreferencesExporter() {
         List<FileChooser.ExtensionFileFilter> fileFilters = new ArrayList<FileChooser.ExtensionFileFilter>();
        fileFilters.add(new FileChooser.ExtensionFileFilter() {
                    @Override
                    public String getDescription() {
                        return FileChooser.describeFileType(ProductInfo.getProductName() + " preferences", new String[]{getExtension()});
                    }

                    public boolean accept(File dir, String name) {
                        // Matches by suffix only and is case-sensitive, so "prefs.XML" is not
                        // accepted.
                        return name.endsWith(getExtension());
                    }

                    @Override
                    public String getExtension() {
                        return ".xml";
                    }
                });

        FileChooser.FileChooserResult result = FileChooser.showFileChooser(fileFilters, true, "", "Export", "Select Export Location", null);
        // With a null result nothing is exported; otherwise only the first returned file is used.
        if(result != null) {
            File exportFile = result.getFiles()[0];
            PreferenceUtils.exportPreferences(exportFile.getPath());
        }
    }
}
