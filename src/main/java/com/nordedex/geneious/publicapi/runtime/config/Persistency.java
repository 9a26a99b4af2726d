package com.nordedex.geneious.publicapi.runtime.config;

import java.io.File;

/** Where the runtime configuration (VM options, environment variable files) is kept. */
public abstract class Persistency {
    public abstract File getRootDirectory();
}
