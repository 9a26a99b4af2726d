package com.nordedex.utilities;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/**
 * What dragged or copied content holds.
 */
public class TransferUtilities {

    /** True when the content is a list of files (in Java's flavor or as a list of file URIs). */
    public static boolean isFileList(Transferable transferable) {
        return transferable != null && (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                || (DropFlavors.uriListFlavor != null && transferable.isDataFlavorSupported(DropFlavors.uriListFlavor)));
    }

    /** True when the content can be imported: files, or a URL. */
    public static boolean isSupported(Transferable transferable) {
        return isFileList(transferable) || (transferable != null && transferable.isDataFlavorSupported(DropFlavors.urlFlavor));
    }
}
