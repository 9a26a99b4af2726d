package com.nordedex.utilities;

import java.awt.datatransfer.DataFlavor;

/**
 * Flavors of documents moved between windows and copies of the program.
 */
public class TransferFlavors {
    /** Documents serialised as text by another copy of the program; null if the flavor can't be made. */
    public static final DataFlavor externalDocumentFlavor = create();

    private static DataFlavor create() {
        try {
            return new DataFlavor("application/x-nordedex-documents;class=java.lang.String");
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
