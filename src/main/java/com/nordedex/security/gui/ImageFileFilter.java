/*
 * Swing file-chooser filter that keeps directories visible for navigation and accepts files whose
 * name ends in a listed image extension.
 */
package com.nordedex.security.gui;

import java.awt.event.MouseAdapter;
import java.io.File;

import javax.swing.filechooser.FileFilter;

class ImageFileFilter extends FileFilter {
    String[] extensions = {".gif", ".jpg", ".jpeg", ".png"};
    final MouseAdapter m;

    ImageFileFilter(MouseAdapter m) {
        this.m = m;
    }

    public boolean accept(File f) {
        for (String s : extensions) {
            // Matching is case-insensitive: "Photo.JPG" becomes "photo.jpg" and passes.
            if (f.getName().toLowerCase().endsWith(s)) {
                return true;
            }
        }
        return f.isDirectory();
    }

    public String getDescription() {
        return "Image files (.png, .gif, .jpg)";
    }


}
