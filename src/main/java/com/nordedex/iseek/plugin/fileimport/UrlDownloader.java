package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

/**
 * Downloads the resource of a URL into a temporary file named like the resource, so the importer
 * can be chosen by its extension.
 */
class UrlDownloader {
    private String sourceName;

    /**
     * @return the downloaded file
     * @throws IOException if the URL cannot be read or the server answers with an error status
     */
    File download(URL url) throws IOException {
        sourceName = url.toString();
        URLConnection connection = url.openConnection();
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            int status = http.getResponseCode();
            if (status >= 400) {
                throw new IOException("The server answered " + status + " " + http.getResponseMessage() + " for " + url);
            }
        }
        File file = FileUtilities.createTempFile(getFileName(url, connection), true);
        InputStream in = connection.getInputStream();
        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            try {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * The name from a Content-Disposition header, else the last part of the URL path, else
     * "download".
     */
    private static String getFileName(URL url, URLConnection connection) throws IOException {
        String disposition = connection.getHeaderField("Content-Disposition");
        if (disposition != null) {
            int index = disposition.indexOf("filename=");
            if (index >= 0) {
                String name = disposition.substring(index + "filename=".length()).replace("\"", "").trim();
                int end = name.indexOf(';');
                name = end >= 0 ? name.substring(0, end) : name;
                if (!name.isEmpty()) {
                    return new File(name).getName();
                }
            }
        }
        String path = url.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        name = URLDecoder.decode(name, "UTF-8");
        return name.isEmpty() ? "download" : name;
    }

    /**
     * @return the URL last downloaded, or null before any download
     */
    String getSourceName() {
        return sourceName;
    }
}
