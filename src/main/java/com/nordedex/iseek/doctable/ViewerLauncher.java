package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporterAndExternalViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.FileChooser;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Registry of external viewers shared across threads. Every access locks the list.
 */
public class ViewerLauncher {
    final static List<DocumentFileExporterAndExternalViewer> viewers = new ArrayList<DocumentFileExporterAndExternalViewer>();

    public static void registerViewer(DocumentFileExporterAndExternalViewer viewer) {
        synchronized(viewers) {
            viewers.add(viewer);
        }
    }

    /**
     * Returns the first registered viewer that accepts this single document, so registration order
     * sets priority. Returns null when none match.
     */
    public static DocumentFileExporterAndExternalViewer findViewer(AnnotatedPluginDocument doc) {
        synchronized(viewers) {
            for(DocumentFileExporterAndExternalViewer viewer : viewers) {
                if(DocumentSelectionSignature.matches(viewer.getSelectionSignatures(), Arrays.asList(doc))) {
                    return viewer;    
                }
            }
        }
        return null;
    }

    /**
     * Export the given document as a file and launch the external viewer
     * @param doc The document to view
     * @throws IOException An exception that occurs during saving or launching the viewer
     */
    public static void exportAndView(DocumentFileExporterAndExternalViewer exporter, PluginDocument doc) throws IOException {
        // The exported file is left in the temp directory for the viewer to open. The export
        // reports no progress.
        File tempFile = File.createTempFile(ProductInfo.getTempFilePrefix(), exporter.getDefaultExtension());
        exporter.export(tempFile, new PluginDocument[] { doc }, ProgressListener.EMPTY, null);
        openWithViewer(tempFile, exporter.viewerAppEnvironmentVariableName(), exporter.defaultLinuxViewers(),
                exporter.getFileTypeDescription());
    }

    /**
     * Open the given file with the associated PDF viewer
     * @param file The file to view
     * @throws IOException if the viewer cannot be launched
     */
    public static void openPdf(File file) throws IOException {
        // Only the first entry is launched, and only on Linux when PDFViewer is not set.
        String[] defaultPdfViewers = new String[] {"kpdf", "evince", "epdf", "xpdf"};
        String extension = FileChooser.describeFileType("PDF", new String[]{".pdf"});
        openWithViewer(file, "PDFViewer", defaultPdfViewers, extension);
    }

    /**
     * Opens the given file in the platform's viewer. On Linux the viewer named by the environment variable is used,
     * or the first of the default Linux viewers if the variable is not set.
     * @param file The file to view
     * @param environmentVariableName The environment variable containing the name of the selected viewer
     * @param defaultLinuxViewers Linux viewers whose first entry is used if the environment variable is not set
     * @param fileTypeName Text name of the file type
     * @throws IOException if the viewer cannot be launched
     */
    public static void openWithViewer(File file, String environmentVariableName, String[] defaultLinuxViewers,
                                String fileTypeName) throws IOException {
        String filePath = file.getAbsolutePath();

        String[] command = null;
        Utils.Platform platform = EdtUtilities.getPlatform();
        // On Linux, defaultLinuxViewers must have at least one entry when the environment variable
        // is unset or null.
        switch (platform) {
            case Linux: {
                //we assume that the command is a program on the path and that we can run the program with the file path as an argument.
                String viewerName = null;
                if(environmentVariableName != null) {
                    viewerName = System.getenv(environmentVariableName);
                }
                if(viewerName == null) {
                    viewerName = defaultLinuxViewers[0];
                }
                command = new String[] { viewerName, filePath };
                break;
            }
            case Windows: {
                //on windows we use cmd.exe start then the file path. e.g. cmd.exe start doc.pdf
                String windowsCmd = "cmd.exe";
                // "/c start" lets the shell open the file with its associated program.
                command = new String[] { windowsCmd, "/c", "start", "\"\"", filePath };
                // Cleared so the hint about the environment variable is only added on Linux, where
                // it is read.
                environmentVariableName = null;
                break;
            }
            case MacOS: {
                //"open" is a simple application that finds the correct application and opens the specified file in that
                //application.
                command = new String[] { "open", filePath };
                environmentVariableName = null;
                break;
            }
            // Nothing is launched and no error is reported.
            case Other:
                return;
            default:
                break;
        }

        try {
            // Does not wait for the viewer. Only a failure to start the process is reported.
            Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            if(environmentVariableName != null) {
                throw new IOException(e.getMessage()+"\nYou may need to set the environment variable '"+environmentVariableName+"'"
                    +" to the name of the correct viewer program for this file type.");
                }
                else {
                    throw e;
                }
        }
    }

}
