/*
 * Single callback through which something is asked to open a file given by name.
 */
package com.nordedex.iseek.application.launcherwrapper;

public interface FileOpenListener {
    public void openFile(String filename);
}
