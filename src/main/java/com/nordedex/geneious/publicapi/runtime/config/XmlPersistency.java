package com.nordedex.geneious.publicapi.runtime.config;

import java.io.File;
import java.io.IOException;

/** Runtime configuration kept as files in one directory. */
public class XmlPersistency extends Persistency {
    private final File rootDirectory;

    /** @throws IOException if the directory doesn't exist and can't be made */
    public XmlPersistency(File rootDirectory) throws IOException {
        if (!rootDirectory.isDirectory() && !rootDirectory.mkdirs()) {
            throw new IOException("Could not create configuration directory " + rootDirectory);
        }
        this.rootDirectory = rootDirectory;
    }

    public File getRootDirectory() {
        return rootDirectory;
    }
}
