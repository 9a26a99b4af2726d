/*
 * Reads the license agreement HTML from the resources folder and can write a plain-text copy, with
 * the tags stripped, beside it.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.utilities.TextUtilities;

import java.io.File;
import java.io.IOException;

/**
 * Loads the software license agreement and can export it as plain text.
 */
public class LicenseAgreement {

    static final String LICENSE_NAME = "GENEIOUS software license agreement for downloads";

    static File licenseFile() {
        return new File("resources", LICENSE_NAME + ".html");
    }

    static String loadLicenseText() {
        // This fallback text is kept if reading the file throws IOException, so callers always get
        // some HTML to show.
        String text = "<html>Failed to load license agreement, please see " +
                ProductInfo.supportLinks.getUrl(ProductInfo.supportLinks.getSupportPage()) + "</html>";
        File licenseFile = licenseFile();
        try {
            text = FileUtilities.getTextFromFile(licenseFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Writes the .txt next to the .html in resources, then exits the JVM with status 0 even when
     * the write failed, so it only suits a standalone run.
     */
    public static void exportLicenseText(String[] args) {
        File textFile = new File(licenseFile().getParent(), LICENSE_NAME + ".txt");
        String text = loadLicenseText();
        text = TextUtilities.stripHtml(text);
        try {
            FileUtilities.writeTextToFile(textFile, text);
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.exit(0);
    }
}
