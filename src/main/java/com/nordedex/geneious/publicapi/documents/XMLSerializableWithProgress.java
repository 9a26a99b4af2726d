package com.nordedex.geneious.publicapi.documents;

import jebl.util.ProgressListener;

import org.jdom.Element;

/** Also needs a constructor taking (Element, ProgressListener). */
public interface XMLSerializableWithProgress extends XMLSerializable {
    Element toXML(ProgressListener progressListener);
}
