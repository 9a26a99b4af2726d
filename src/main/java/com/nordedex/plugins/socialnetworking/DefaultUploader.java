/*
 * Encodes a screenshot as PNG in memory, sends it as the body of an HTTP POST with a fixed length,
 * and returns the image's address that the host sends back as text. A non-2xx status or an empty
 * answer raises an IOException, and the connection is disconnected in every case.
 */
package com.nordedex.plugins.socialnetworking;

import jebl.util.ProgressListener;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Uploads the screenshot as a PNG (HTTP POST, body = the image) to the vendor's image host, which answers with the
 * image's web address as plain text. Connections go through the program's proxy settings.
 */
class DefaultUploader implements Uploader {

    static final String UPLOAD_URL = "http://share.vendor.example/images/upload";

    private final String uploadUrl;

    DefaultUploader() {
        this(UPLOAD_URL);
    }

    /**
     * Lets another upload address be used in place of UPLOAD_URL.
     */
    DefaultUploader(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String uploadImage(BufferedImage image, ProgressListener progress) throws IOException {
        // The image is encoded completely first, so that its byte count is known for the
        // fixed-length body below.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        progress.setMessage("Uploading screenshot");
        HttpURLConnection connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "image/png");
            // Sends Content-Length as the PNG's size and streams the body without the connection
            // buffering it again.
            connection.setFixedLengthStreamingMode(png.size());
            try (OutputStream out = connection.getOutputStream()) {
                png.writeTo(out);
            }
            int code = connection.getResponseCode();
            // Integer division keeps the status class: 200 and 201 give 2 and pass, 302 gives 3
            // and 404 gives 4, which both fail.
            if (code / 100 != 2) {
                throw new IOException("The image host refused the screenshot (HTTP " + code + " " + connection.getResponseMessage() + ")");
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // Reads the whole answer until the end of the stream.
                while ((n = in.read(buffer)) > 0) {
                    answer.write(buffer, 0, n);
                }
                // Decoded as UTF-8 and trimmed, so a trailing line break does not end up in the
                // returned address.
                String url = new String(answer.toByteArray(), StandardCharsets.UTF_8).trim();
                if (url.length() == 0) {
                    throw new IOException("The image host did not say where the screenshot is");
                }
                return url;
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public String toString() {
        return "Image host";
    }
}
