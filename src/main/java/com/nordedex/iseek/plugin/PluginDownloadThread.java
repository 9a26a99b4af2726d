/*
 * Downloads each requested plugin version to a temporary file on this background thread, then
 * installs the downloaded files, reporting progress through one composite listener split into a
 * subtask per download plus a final install share. Download failures, install failures and
 * successful installs go into three maps that are passed to EditorPage.showInstallResults on the
 * event dispatch thread, after which the listener is notified. Canceling during download stops
 * further downloads and skips both installation and the results dialog.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * A thread that downloads and installs plugins.
 */
final class PluginDownloadThread extends Thread {

    final List versions;
    final Component parent;
    final SimpleListener listener;

    PluginDownloadThread(String name, List versions, Component parent, SimpleListener listener) {
        super(name);
        this.versions = versions;
        this.parent = parent;
        this.listener = listener;
    }

    @Override
    public void run() {
        // One weight per download plus one for installing: with 4 versions each download gets 0.95
        // / 4 = 0.2375 and the last slot 0.05, summing to 1. downloadAndInstall rejects an empty
        // list, so the division always has a nonzero size when started from there.
        double[] weights = new double[versions.size() + 1];
        Arrays.fill(weights, 0.95 / versions.size());
        weights[weights.length - 1] = 0.05;
        String title = "Download and Install Plugin" + (versions.size() > 1 ? "s" : "");
        // show the progress frame.
        ProgressFrame progressFrame = new ProgressFrame(title, title);
        final CompositeProgressListener progressListener = new CompositeProgressListener(progressFrame, weights);
        final Map<PluginDescription.DownloadablePlugin, Exception> failedDownloads = new HashMap<PluginDescription.DownloadablePlugin, Exception>();
        final Map<PluginDescription.DownloadablePlugin, PluginInstaller.PluginErrorInfo> failedInstalls =
                new HashMap<PluginDescription.DownloadablePlugin, PluginInstaller.PluginErrorInfo>();
        final Map<PluginDescription.DownloadablePlugin, PluginInstaller.PluginErrorInfo> installed = new HashMap<PluginDescription.DownloadablePlugin, PluginInstaller.PluginErrorInfo>();
        boolean someRestartRequired = false;
        Map<PluginDescription.DownloadablePlugin, File> downloadedFiles = new HashMap<PluginDescription.DownloadablePlugin, File>();

        // first loop through the plugins to download and download them.
        for (Object v : versions) {
            PluginDescription.DownloadablePlugin version = (PluginDescription.DownloadablePlugin) v;
            progressListener.beginSubtask("You may continue using " + Geneious.getName() +
                    " while this is happening\nDownloading " + version.getPluginDescription().getName());
            try {
                File tempFile = EditorPage.downloadToTempFile(version.getDownloadUrl(), progressListener);
                downloadedFiles.put(version, tempFile);
            } catch (IOException e) {
                // An IOException that arrives after the user canceled is not recorded as a
                // failure; it ends the download loop instead.
                if (!progressListener.isCanceled()) {
                    failedDownloads.put(version, e);
                } else break;
            }
        }

        // loop through the downloaded plugins to install them.
        progressListener.beginNextSubtask("Installing plugin" + (versions.size() > 1 ? "s" : ""));
        // downloadedFiles holds only successful downloads, so failed ones never reach the
        // installer; after a cancel nothing is installed at all.
        if (!progressListener.isCanceled()) {
            for (Map.Entry<PluginDescription.DownloadablePlugin, File> e : downloadedFiles.entrySet()) {
                PluginInstaller.PluginErrorInfo groPluginErrorInfo = PluginInstaller.install(e.getValue());
                if (groPluginErrorInfo.success) {
                    installed.put(e.getKey(), groPluginErrorInfo);
                    // One plugin needing a restart is enough for the results dialog to ask for a
                    // restart.
                    someRestartRequired = someRestartRequired || groPluginErrorInfo.restartRequired;
                } else {
                    failedInstalls.put(e.getKey(), groPluginErrorInfo);
                }
            }
        }

        progressListener.setComplete();
        // Copied into a final local so the anonymous Runnable below can capture it.
        final boolean restartNeeded = someRestartRequired;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // After a cancel the dialog is skipped, but the listener is still told the
                // operation ended.
                if (!progressListener.isCanceled()) {
                    EditorPage.showInstallResults(failedDownloads, failedInstalls, installed, restartNeeded, versions, parent);
                }
                if (listener != null) {
                    listener.objectChanged();
                }
            }
        });
        // Undoes the in-memory markAnnounced(className) that downloadAndInstall made for each
        // direct download, whether or not it succeeded; this runs on this thread and can happen
        // before the Runnable above.
        for (Object o : versions) {
            EditorPage.unmarkAnnounced(((PluginDescription.DownloadablePlugin) o).getPluginDescription().getPluginClassName());
        }
    }
}
