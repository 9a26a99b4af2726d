package com.nordedex.geneious.publicapi.utilities.xml;

import org.jdom.input.SAXBuilder;

/**
 * A JDOM SAXBuilder that neither validates nor fetches external DTDs, so documents parse quickly and offline.
 */
public class FastSaxBuilder extends SAXBuilder {
    public FastSaxBuilder() {
        super(false);
        setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
}
