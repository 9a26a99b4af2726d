package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.List;

/**  Settings for an export */
public class ExportSettings {
    ImportResult source;
    boolean hideDetails;
    boolean quiet;

    /**
     * Messages added to this export.
     */
    private List<String> messages = new ArrayList<String>();
    /**
     * Exports are visible unless setVisible(false) is called.
     */
    boolean visible = true;
    String exportName = "export";

    // The range of supported Geneious versions; both null means no requirement.
    private Geneious.MajorVersion minimumVersion = null;
    private Geneious.MajorVersion maximumVersion = null;

    /**
     * Sets the range of supported Geneious versions.
     * Pass null, null to reset to no requirements
     * @param minimumVersionToSupport minimum Geneious version to support
     * @param maximumVersionToSupport maximum Geneious version to support
     */
    public void setSupportedVersions(Geneious.MajorVersion minimumVersionToSupport, Geneious.MajorVersion maximumVersionToSupport) {
        // Both null clears any earlier range.
        if(minimumVersionToSupport == null && maximumVersionToSupport == null) {
            minimumVersion = null;
            maximumVersion = null;
        } else if(minimumVersionToSupport == null || maximumVersionToSupport == null || minimumVersionToSupport.compareTo(maximumVersionToSupport) <= 0){
            minimumVersion = minimumVersionToSupport;
            maximumVersion = maximumVersionToSupport;
        } else {
            throw new IllegalArgumentException("minimumVersionToSupport=" + minimumVersionToSupport + " maximumVersionToSupport=" + maximumVersionToSupport);
        }
    }

    /**
     * Null means no lower bound has been set.
     */
    public Geneious.MajorVersion getMinimumVersion() {
        return minimumVersion;
    }

    /**
     * Null means no upper bound has been set.
     */
    public Geneious.MajorVersion getMaximumVersion() {
        return maximumVersion;
    }

    /**
     *  Set the source to be exported.
     */
    public void setSource(ImportResult source) {
        this.source = source;
    }

    /**
     * Indicate whether to hide details.
     */
    public void setHideDetails(boolean hideDetails) {
        this.hideDetails = hideDetails;
    }

    /**
     * Indicate whether to export quietly.
     */
    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    /**
     * Add a message to this export.
     */
    void addMessage(String message) {
        // Messages only build up; nothing here removes them.
        messages.add(message);
    }

    List<String> getMessages() {
        return messages;
    }

    /**
     * Set whether the export is visible (default true).
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Set the name of this export (default "export").
     */
    public void setExportName(String exportName) {
        this.exportName = exportName;
    }

}
