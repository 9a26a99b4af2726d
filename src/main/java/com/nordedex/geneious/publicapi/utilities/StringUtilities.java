package com.nordedex.geneious.publicapi.utilities;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

/**
 * String helpers: joining, number and byte formatting, XML to and from text, reading text.
 */
public class StringUtilities {

    /** The string values of the items with the separator between them. */
    public static String join(String separator, Iterable<?> items) {
        StringBuilder builder = new StringBuilder();
        for (Iterator<?> it = items.iterator(); it.hasNext(); ) {
            builder.append(it.next());
            if (it.hasNext()) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    public static String join(String separator, Object[] items) {
        return join(separator, Arrays.asList(items));
    }

    /** The number with thousands separators, e.g. 1234567 gives "1,234,567". */
    public static String commaFormat(long number) {
        return NumberFormat.getIntegerInstance(Locale.US).format(number);
    }

    /** A size in bytes for people to read, e.g. 1536 gives "1.5 KB". */
    public static String bytesToString(long bytes) {
        if (bytes < 1024) {
            return bytes + (bytes == 1 ? " byte" : " bytes");
        }
        String[] units = {"KB", "MB", "GB", "TB", "PB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, value < 10 ? "%.1f %s" : "%.0f %s", value, units[unit]);
    }

    /**
     * Shortens the text to at most maxLength characters; with addEllipsis the last three of those are "...".
     */
    public static String trimToLength(String text, int maxLength, boolean addEllipsis) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        if (addEllipsis && maxLength > 3) {
            return text.substring(0, maxLength - 3) + "...";
        }
        return text.substring(0, maxLength);
    }

    /** The element as indented XML text. */
    public static String formatElement(Element element) {
        return new XMLOutputter(Format.getPrettyFormat()).outputString(element);
    }

    /** Parses XML text and returns its root element, detached from its document. */
    public static Element parseElement(String xml) throws JDOMException {
        try {
            return (Element) new SAXBuilder(false).build(new StringReader(xml)).getRootElement().detach();
        } catch (IOException e) {
            throw new JDOMException("Could not read XML", e);
        }
    }

    /** Reads the whole stream as UTF-8 text; closes it afterwards when asked to. */
    public static String getTextFromInputStream(InputStream in, boolean close) throws IOException {
        return getTextFromReader(new InputStreamReader(in, StandardCharsets.UTF_8), close);
    }

    public static String getTextFromReader(Reader reader, boolean close) throws IOException {
        try {
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[8192];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, n);
            }
            return builder.toString();
        } finally {
            if (close) {
                GeneralUtilities.attemptClose(reader);
            }
        }
    }

    public static String formatStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
