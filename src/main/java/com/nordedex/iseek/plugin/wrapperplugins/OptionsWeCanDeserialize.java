/*
 * Exposes the Options constructors that rebuild options from a saved XML element or create them
 * for a wrapper plugin class and option id.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import org.jdom.Element;

class OptionsWeCanDeserialize extends Options {
    OptionsWeCanDeserialize(Element element) throws XMLSerializationException {
        super(element);
    }

    public OptionsWeCanDeserialize(Class<WrapperPluginData> wrapperPluginClass, String optionId) {
        super(wrapperPluginClass, optionId);
    }
}
