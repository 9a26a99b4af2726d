package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.ElementProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

/** Helpers for ElementProviders that hand out copies, so callers can't change shared XML. */
public class ElementProviders {
    private ElementProviders() {
    }

    /** @return a provider that gives a fresh copy of the wrapped provider's element each time */
    public static ElementProvider wrap(final ElementProvider provider) {
        if (provider == null) {
            return null;
        }
        return new ElementProvider() {
            public Element getElement(ProgressListener progress) throws IOException {
                Element element = provider.getElement(progress);
                return element == null ? null : (Element) element.clone();
            }
        };
    }

    public static Map<String, ElementProvider> wrapAll(Map<String, ? extends ElementProvider> providers) {
        Map<String, ElementProvider> result = new HashMap<String, ElementProvider>();
        for (Map.Entry<String, ? extends ElementProvider> entry : providers.entrySet()) {
            result.put(entry.getKey(), wrap(entry.getValue()));
        }
        return result;
    }

    /**
     * Reads every element now and keeps a private copy, so the result doesn't depend on the
     * original providers staying valid. A provider that fails gives an IOException on use.
     */
    public static Map<String, ElementProvider> copyAll(Map<String, ? extends ElementProvider> providers) {
        Map<String, ElementProvider> result = new HashMap<String, ElementProvider>();
        for (Map.Entry<String, ? extends ElementProvider> entry : providers.entrySet()) {
            ElementProvider provider = entry.getValue();
            if (provider == null) {
                result.put(entry.getKey(), null);
                continue;
            }
            Element copy = null;
            IOException caught = null;
            try {
                Element element = provider.getElement(ProgressListener.EMPTY);
                copy = element == null ? null : (Element) element.clone();
            } catch (IOException e) {
                caught = e;
            }
            final Element fixed = copy;
            final IOException failure = caught;
            result.put(entry.getKey(), new ElementProvider() {
                public Element getElement(ProgressListener progress) throws IOException {
                    if (failure != null) {
                        throw failure;
                    }
                    return fixed == null ? null : (Element) fixed.clone();
                }
            });
        }
        return result;
    }
}
