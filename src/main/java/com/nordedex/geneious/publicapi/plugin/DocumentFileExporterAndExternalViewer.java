package com.nordedex.geneious.publicapi.plugin;

/**
 * An exporter whose files are shown in an outside program (ViewerLauncher exports a document to a
 * temporary file and opens it there).
 */
public abstract class DocumentFileExporterAndExternalViewer extends DocumentFileExporter {

    /**
     * @return the environment variable that names the viewer program
     */
    public abstract String viewerAppEnvironmentVariableName();

    /**
     * @return the programs tried on Linux when the environment variable is not set
     */
    public abstract String[] defaultLinuxViewers();
}
