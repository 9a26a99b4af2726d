package com.nordedex.utilities;

import jebl.util.ProgressListener;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import java.io.IOException;
import java.io.Writer;

/**
 * XML helpers.
 */
public class XmlUtilities {

    /**
     * The number of characters the element's XML text would have, counted without building the text (so it works
     * for elements too large to hold as a string).
     *
     * @param prettyFormat count the indented form instead of the outputter's own format
     * @return the count, or -1 when it was cancelled
     */
    public static long getXmlStringSize(Element element, XMLOutputter outputter, final ProgressListener progressListener, boolean prettyFormat) {
        final long[] count = {0};
        Writer counter = new Writer() {
            public void write(char[] buffer, int offset, int length) throws IOException {
                count[0] += length;
                if (progressListener.isCanceled()) {
                    throw new IOException("canceled");
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        XMLOutputter out = prettyFormat ? new XMLOutputter(Format.getPrettyFormat()) : outputter;
        try {
            out.output(element, counter);
        } catch (IOException e) {
            return -1;
        }
        return count[0];
    }
}
