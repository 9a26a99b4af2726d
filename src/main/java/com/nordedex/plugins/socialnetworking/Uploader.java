package com.nordedex.plugins.socialnetworking;

import jebl.util.ProgressListener;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Puts a screenshot on an image host so a share message can link to it. {@link #toString()} is the name shown
 * in the share dialog's choice of hosts.
 */
interface Uploader {
    /**
     * @return the web address of the uploaded image
     */
    String uploadImage(BufferedImage image, ProgressListener progress) throws IOException;
}
