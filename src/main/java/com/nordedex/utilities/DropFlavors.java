package com.nordedex.utilities;

import java.awt.datatransfer.DataFlavor;

/**
 * Flavors of content dropped from other programs.
 */
public class DropFlavors {
    /** A list of file URIs, one a line, as file managers on Linux drop them; null if the flavor can't be made. */
    public static final DataFlavor uriListFlavor = create("text/uri-list;class=java.lang.String");
    /** A single URL, as browsers drop them. */
    public static final DataFlavor urlFlavor = create("application/x-java-url;class=java.net.URL");

    private static DataFlavor create(String mimeType) {
        try {
            return new DataFlavor(mimeType);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
