package com.nordedex.geneious.publicapi.documents;

import java.io.IOException;

import jebl.util.ProgressListener;

import org.jdom.Element;

/** Supplies an element on demand, for example by reading it from disk. */
public interface ElementProvider {
    Element getElement(ProgressListener progress) throws IOException;
}
