package com.nordedex.geneious.publicapi.documents;

/** A plugin document whose name can be changed. */
public interface Renamable {
    void setName(String name);
}
