/*
 * Reads dropped files or a URL from a drag-and-drop Transferable, trying the richer flavor first
 * and then a text fallback. getFiles prefers the Java file list and otherwise parses a text URI
 * list into File objects. getUrl prefers a URL flavor and otherwise parses plain text as a URL.
 * Every read goes through getData, which turns transfer errors into null, so callers must treat
 * null as "nothing usable".
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.utilities.DropFlavors;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.InvalidDnDOperationException;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

@SuppressWarnings("unchecked")
public class DropDataReader {
    private final Transferable transferable;

    DropDataReader(Transferable transferable) {
        this.transferable = transferable;
    }

    /**
     * Prints the stack trace and returns null when the flavor is unsupported, the data is no
     * longer available, or the drag operation does not allow access.
     */
    Object getData(final DataFlavor flavor) {
        try {
            return transferable.getTransferData(flavor);
        } catch (UnsupportedFlavorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidDnDOperationException e) {
            e.printStackTrace();
        }

        return null;
    }

    public List<File> getFiles() {
        if(transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            return (List<File>) getData(DataFlavor.javaFileListFlavor);
        } else if(DropFlavors.uriListFlavor != null && transferable.isDataFlavorSupported(DropFlavors.uriListFlavor)) {
            final String content = (String) getData(DropFlavors.uriListFlavor);
            // A null string from getData gives null, not an empty list.
            return content == null ? null : parseUriList(content);
        } else {
            return null;
        }
    }

    private static List<File> parseUriList(final String content) {
        final List<File> files = new ArrayList<File>();
        final StringTokenizer tokenizer = new StringTokenizer(content, "\r\n");
        while (tokenizer.hasMoreTokens()) {
            final String line = tokenizer.nextToken();
            if (line.startsWith("#")) {
                continue;
            }
            try {
                final URI uri = new URI(line);
                files.add(new File(uri));
            } catch (URISyntaxException e) {
                return null;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return files;
    }

    public URL getUrl() {
        if(transferable.isDataFlavorSupported(DropFlavors.urlFlavor)) {
            return (URL) getData(DropFlavors.urlFlavor);
        } else if(transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            String uri = (String) getData(DataFlavor.stringFlavor);
            if (uri != null) {
                try {
                    // Trimming drops whitespace or a newline dragged along with the text; text
                    // that does not form a URL gives null.
                    return new URL(uri.trim());
                } catch (MalformedURLException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
