/*
 * Routes the file that a URL import passes to importFile through the double-click import path,
 * keeping the parsed URL on the loader.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.iseek.plugin.fileimport.FileImportManager;
import com.nordedex.iseek.plugin.fileimport.UrlImportThread;

import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.net.URL;

class UrlFileLoader extends UrlImportThread {
    final GeneiousUrlHandler.ParsedUrl parsedUrl;

    /**
     * The drop event and URL go to the superclass constructor, and only the parsed URL is stored
     * here.
     */
    UrlFileLoader(GeneiousUrlHandler.ParsedUrl parsedUrl, DropTargetDropEvent e, URL url) {
        super(e, url);
        this.parsedUrl = parsedUrl;
    }

    protected void importFile(File file) {
        FileImportManager.importOnDoubleClick(file);
    }
}
