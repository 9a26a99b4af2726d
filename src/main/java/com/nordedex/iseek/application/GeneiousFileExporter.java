/*
 * Exporter that writes documents in the application's native format to a file or to a stream; both
 * routes meet in exportDocuments, which hands them to DocumentExportSupport. getOptions collects
 * the documents' URNs and builds ExportOptions from the format version and the oldest serializable
 * version that DocumentExportSupport reports for them. ExportOptions can let the user choose
 * between a normal file and a larger backwards-compatible one.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.WindowHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

/**
 * Exports the passed documents to a file in Geneious format.
 */
public class GeneiousFileExporter extends DocumentFileExporter {
    @Override
    public boolean mayDiscardInformation() {
        return false;
    }

    @Override
    public String getFileTypeDescription() {
        return "Geneious Format";
    }

    @Override
    public String getDefaultExtension() {
        return ".geneious";
    }

    @Override
    public String getUniqueId() {
        return "geneious";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts any selection of one or more PluginDocuments, up to Integer.MAX_VALUE.
        DocumentSelectionSignature selectionSignature = new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE);
        return new DocumentSelectionSignature[]{selectionSignature};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments) {
        // On major version 6.0 no options are offered; exportDocuments then leaves ExportSettings
        // at its defaults.
        if(Geneious.getMajorVersion() == Geneious.MajorVersion.Version6_0) {
            return null;
        }
        Set<URN> documentUrns = new HashSet<URN>();
        for(AnnotatedPluginDocument document : annotatedDocuments) {
            documentUrns.add(document.getURN());
        }

        return createExportOptions(documentUrns);
    }

    public static ExportOptions createExportOptions(Set<URN> documentUrns) {
        // An empty set yields null, so callers must allow for having no options.
        if(documentUrns.isEmpty()) {
            return null;
        }

        Geneious.MajorVersion formatVersion = DocumentExportSupport.getVersionForType(XMLSerializable.VersionSupportType.FormatLastChanged, documentUrns);
        Geneious.MajorVersion oldestVersion = DocumentExportSupport.getVersionForType(XMLSerializable.VersionSupportType.OldestVersionSerializableTo, documentUrns);
        return new ExportOptions(formatVersion, oldestVersion);
    }

    /**
     * Options panel that may offer normal or maximum compatibility; getExportVersion turns the
     * choice into the version to write.
     */
    public static class ExportOptions extends Options {
        private final Geneious.MajorVersion formatVersion;
        private final Geneious.MajorVersion oldestVersion;
        private RadioOption<OptionValue> compatibilityOption;
        private String compatibilityValueName = "maximumCompatibility";

        private ExportOptions(Geneious.MajorVersion formatVersion, Geneious.MajorVersion oldestVersion) {
            this.formatVersion = formatVersion;
            this.oldestVersion = oldestVersion;

            // The choice is only offered when the format is newer than 6.0; otherwise only a label
            // is added and compatibilityOption stays null.
            if (formatVersion.compareTo(Geneious.MajorVersion.Version6_0) > 0) {
                // When the oldest version equals the format version, there is nothing older to
                // include, so 6.0 is shown as the lower bound and the maximum option is disabled
                // below.
                Geneious.MajorVersion lowestAvailableVersion = oldestVersion == formatVersion ? Geneious.MajorVersion.Version6_0 : oldestVersion;

                OptionValue normalCompatOption = new OptionValue("normal", "Compatible with Geneious " + formatVersion + " and later");
                String oldCompatDescription = "The file will contain the documents in both Geneious " + lowestAvailableVersion + " and " + formatVersion + " formats";
                // Example: if oldestVersion is earlier than formatVersion and this value is
                // chosen, getExportVersion returns oldestVersion and the file holds both formats.
                OptionValue maxCompatOption = new OptionValue(compatibilityValueName, "Compatible with Geneious " + lowestAvailableVersion + " and later (larger file size)", oldCompatDescription);

                maxCompatOption.setEnabled(oldestVersion != formatVersion);
                compatibilityOption = addRadioOption("compatibility", "", Arrays.asList(normalCompatOption, maxCompatOption), normalCompatOption, Alignment.VERTICAL_ALIGN);
            }
            else {
                addLabel("File will be compatible with Geneious " + formatVersion + " and later.");
            }
        }

        public Geneious.MajorVersion getExportVersion() {
            // Falls back to formatVersion when no choice was offered or normal is selected; only
            // the maximum-compatibility value yields oldestVersion.
            if(compatibilityOption == null || !compatibilityOption.getValue().getName().equals(compatibilityValueName)) {
                return formatVersion;
            }
            else {
                return oldestVersion;
            }
        }
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws IOException {
        // The cast assumes the options came from getOptions; null passes through unchanged.
        exportDocuments(file, null, annotatedDocuments, progressListener, (ExportOptions)options);
    }

    public void toOutputStream(OutputStream output, AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws IOException {
        exportDocuments(null, output, annotatedDocuments, progressListener, (ExportOptions)options);
    }

    private void exportDocuments(File file, OutputStream output, AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, ExportOptions options) throws IOException {
        EdtUtilities.assertNotEventDispatchThread();
        // Only file exports show the busy indicator; stream exports run without it.
        boolean isShowingProgress = file != null;

        // An empty array is reported as an IOException instead of producing an empty export.
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>(Arrays.asList(annotatedDocuments));
        if(documents.size() == 0) {
            throw new IOException("No documents selected");
        }
        ExportSettings exportSettings = new ExportSettings();
        if(options != null) {
            // Passes the chosen export version together with the running major version.
            exportSettings.setSupportedVersions(options.getExportVersion(), Geneious.getMajorVersion());
        }

        if (isShowingProgress) {
            WindowHelper.beginBusy();
        }
        try {
            DocumentExportSupport.export(file, output, documents, progressListener, exportSettings);
        } finally {
            if (isShowingProgress) {
                WindowHelper.endBusy();
            }
        }
    }
}
