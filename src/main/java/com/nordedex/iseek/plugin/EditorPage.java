package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.GeneiousDirectories;
import com.nordedex.utilities.VersionUtilities;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.virion.jam.util.SimpleListener;

public class EditorPage {

    private static URL pluginListUrl;
    private static List<PluginInfo> installedPlugins;
    private static boolean matchByName = false;
    private static List<PluginDescription> cachedPlugins;
    private static long cacheTimestamp = -1;
    private static final FastSaxBuilder xmlBuilder = new FastSaxBuilder();

    private static final String PREF_CHECK_PLUGIN_UPDATES = "checkForPluginUpdates";
    private static final String PREF_CHECK_BETA_PLUGINS = "checkForBetaPlugins";
    private static final String PREF_CHECK_NEW_PLUGINS = "checkForNewPlugins";
    private static final String PREF_SET_ALL_ANNOUNCED = "setAllPluginsAlreadyAnnounced";

    private static Preferences preferences() {
        return Preferences.userNodeForPackage(EditorPage.class);
    }

    private static Preferences announcedPreferences() {
        return preferences().node("pluginsAlreadyAnnounced");
    }

    private static final Object lock = new Object();

    private static Set<String> announcedKeys = new HashSet<String>();

    static {
        try {
            pluginListUrl = new URL("http://desktop-links.example/assets/plugins/DownloadablePlugins.xml");
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    public static void markAnnounced(String key) {
        announcedKeys.add(key);
    }

    public static void unmarkAnnounced(String key) {
        announcedKeys.remove(key);
    }

    public static boolean isAnnounced(String key) {
        return announcedKeys.contains(key);
    }

    private static boolean loaded = false;

    public enum AnnouncementType {
        CHECK_FOR_EXCITING_ONLY("exciting", "note-worthy plugins as chosen by the Geneious team"),
        CHECK_FOR_ANY("any", null), CHECK_FOR_NONE("none", null);

        private final String niceName;
        private final String description;

        private AnnouncementType(String niceName, String description) {
            this.niceName = niceName;
            this.description = description;
        }

        @Override
        public String toString() {
            return niceName;
        }

        public String getDescription() {
            return description;
        }
    }

    public enum AlreadyAnnouncedPolicy {
        /**
         * Plugins that have been previously announced are not filtered out of the results.
         */
        INCLUDE_ALREADY_ANNOUNCED_VERSIONS,

        /**
         * Plugins that have been previously announced will be filtered out of the results regardless of the version number.
         */
        EXCLUDE_ALREADY_ANNOUNCED_PLUGINS_REGARDLESS_OF_VERSION_NUMBER,

        /**
         * Upgrades that have been previously announced will be filtered out of the results, but if the upgrade is to
         * a higher version, the plugin will not be filtered out.
         */
        EXCLUDE_ALREADY_ANNOUNCED_VERSIONS_WITH_THE_SAME_VERSION_NUMBER
    }


    public static void setPluginListUrl(URL url) {
        pluginListUrl = url;
        cachedPlugins = null; // clear the cache. The plugin list may have changed
    }

    public static void setInstalledPlugins(List<PluginInfo> plugins) {
        installedPlugins = plugins;
    }

    public static void setMatchByName(boolean matchByName) {
        EditorPage.matchByName = matchByName;
    }

    /**
     * Fetch the list of plugins available for download
     *
     * @param includeBetas    also include the beta version of each plugin
     * @param beta            passed on when picking the downloadable version of each plugin
     * @param alreadyAnnounce policy for filtering based on whether the plugin or plugin version has been previously announced
     * @return A list of plugins available for download
     * @throws IOException If there was an error while trying to fetch the plugin list
     */
    public static List<PluginDescription.DownloadablePlugin> fetchUpdates(boolean includeBetas, boolean beta, AlreadyAnnouncedPolicy alreadyAnnounce) throws IOException {
        synchronized (lock) {
            EdtUtilities.assertNotEventDispatchThread();
            List<PluginDescription.DownloadablePlugin> allUpdateVersions = new ArrayList<PluginDescription.DownloadablePlugin>();
            Preferences preferences = preferences();
            if (cachedPlugins == null || cacheTimestamp < System.currentTimeMillis() - 60 * 60 * 1000 || preferences.getBoolean(PREF_SET_ALL_ANNOUNCED, false)) {
                URLConnection urlConnection = pluginListUrl.openConnection();
                urlConnection.setUseCaches(false);
                String pluginListText = StringUtilities.getTextFromInputStream(urlConnection.getInputStream(), true);
                Element docElem;
                try {
                    docElem = xmlBuilder.build(new StringReader(pluginListText)).getRootElement();
                } catch (JDOMException e) {
                    File debugFile = GeneiousDirectories.getDataFile("failedPluginDownload.xml").getCanonicalFile();
                    try {
                        //noinspection ResultOfMethodCallIgnored
                        debugFile.createNewFile();
                        FileUtilities.writeTextToFile(debugFile, pluginListText);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    throw new IOException("Unexpected plugin list file. Make sure you are logged in to your institution network.<br>" +
                            "If problems persist, please use the Support button in the Geneious toolbar to contact us and send us the following file:<br>" +
                            debugFile.getAbsolutePath());
                }
                cachedPlugins = new ArrayList<PluginDescription>();
                cacheTimestamp = System.currentTimeMillis();
                for (Element e : (List<Element>) docElem.getChildren()) {
                    PluginDescription pd = PluginDescription.fromXml(e);
                    if (pd != null) {
                        if (pd.isAvailable(true)) {
                            cachedPlugins.add(pd);
                        }
                    }
                }
                if (preferences.getBoolean(PREF_SET_ALL_ANNOUNCED, false)) {
                    for (PluginDescription pd : cachedPlugins) {
                        markPluginVersionAnnounced(pd, true, true);
                        markPluginVersionAnnounced(pd, true, false);
                        markPluginVersionAnnounced(pd, false, true);
                        markPluginVersionAnnounced(pd, false, false);
                    }
                    preferences.putBoolean(PREF_SET_ALL_ANNOUNCED, false);
                }
            }
            for (PluginDescription description : cachedPlugins) {
                PluginDescription.DownloadablePlugin releaseVersion = description.getDownloadablePlugin(false, beta);
                if (releaseVersion != null && !isExcludedByPolicy(releaseVersion, alreadyAnnounce)) {
                    allUpdateVersions.add(releaseVersion);
                }
                if (includeBetas) {
                    PluginDescription.DownloadablePlugin betaVersion = description.getDownloadablePlugin(true, beta);
                    if (betaVersion != releaseVersion && !isExcludedByPolicy(betaVersion, alreadyAnnounce)) {
                        allUpdateVersions.add(betaVersion);
                    }
                }
            }
            return allUpdateVersions;
        }
    }

    private static void markPluginVersionAnnounced(PluginDescription plugin, boolean releaseVersion, boolean all) {
        PluginDescription.DownloadablePlugin downloadablePlugin = plugin.getDownloadablePlugin(releaseVersion, all);
        if (downloadablePlugin != null) {
            markAnnounced(downloadablePlugin);
        }
    }

    /**
     * Fetches all plugins that are available for download and not already installed
     *
     * @param includeBetas if the returned list should include beta plugins
     * @param announce     which plugins to return; none, only "exciting" plugins or any
     * @param beta         if plugins that were already announced should be returned
     * @return A list of plugins that are not currently installed
     * @throws IOException if there was an error fetching the plugin list.
     */
    public static List<PluginDescription.DownloadablePlugin> fetchNewPlugins(boolean includeBetas, AnnouncementType announce, boolean beta) throws IOException {
        if (announce == AnnouncementType.CHECK_FOR_NONE) {
            return Collections.emptyList();
        }
        List<PluginDescription.DownloadablePlugin> allPlugins = fetchUpdates(includeBetas, false,
                beta ? AlreadyAnnouncedPolicy.INCLUDE_ALREADY_ANNOUNCED_VERSIONS : AlreadyAnnouncedPolicy.EXCLUDE_ALREADY_ANNOUNCED_PLUGINS_REGARDLESS_OF_VERSION_NUMBER);

        Collection<PluginInfo> alreadyInstalledPlugins;
        if (installedPlugins == null) {
            alreadyInstalledPlugins = new ArrayList<PluginInfo>();
            alreadyInstalledPlugins.addAll(PluginManager.getLoadablePlugins());
            alreadyInstalledPlugins.addAll(PluginManager.getManageablePlugins());
        } else {
            alreadyInstalledPlugins = installedPlugins;
        }
        // a list of plugins that are not already installed.
        List<PluginDescription.DownloadablePlugin> unknownPlugins = new ArrayList<PluginDescription.DownloadablePlugin>();
        for (PluginDescription.DownloadablePlugin installablePlugin : allPlugins) {
            if (announce == AnnouncementType.CHECK_FOR_EXCITING_ONLY && !installablePlugin.getPluginDescription().isExciting()) {
                continue;
            }
            boolean isInstalled = false;
            for (PluginInfo installedPlugin : alreadyInstalledPlugins) {
                if (installedPlugin.getPluginClassName().equals(installablePlugin.getPluginDescription().getPluginClassName()) ||
                        (matchByName && installedPlugin.getPlugin().getName().equals(installablePlugin.getPluginDescription().getName()))) {
                    isInstalled = true;
                    break;
                }
            }
            if (!isInstalled && !installablePlugin.isInstalled()) {
                unknownPlugins.add(installablePlugin);
            }
        }
        return unknownPlugins;
    }

    /**
     * Fetch plugins that are newer than the installed one
     *
     * @param beta       if the list should include beta versions of plugins
     * @param announceMe if upgrades that were already announced should be returned
     * @return The list of available upgrades
     * @throws IOException If an error occurred fetching the plugin list
     */
    public static List<PluginDescription.DownloadablePlugin> fetchAvailableUpgrades(boolean beta, boolean announceMe) throws IOException {
        List<PluginDescription.DownloadablePlugin> allPlugins = fetchUpdates(beta, true,
                announceMe ? AlreadyAnnouncedPolicy.INCLUDE_ALREADY_ANNOUNCED_VERSIONS : AlreadyAnnouncedPolicy.EXCLUDE_ALREADY_ANNOUNCED_VERSIONS_WITH_THE_SAME_VERSION_NUMBER
        );

        Collection<PluginInfo> alreadyInstalledPlugins;
        if (installedPlugins == null) {
            alreadyInstalledPlugins = PluginManager.getManageablePlugins();
        } else {
            alreadyInstalledPlugins = installedPlugins;
        }
        List<PluginDescription.DownloadablePlugin> upgradesAvailable = new ArrayList<PluginDescription.DownloadablePlugin>();
        for (PluginDescription.DownloadablePlugin installablePlugin : allPlugins) {
            boolean isInstalled = false;
            String installedVersion = null;
            for (PluginInfo installedPlugin : alreadyInstalledPlugins) {
                if (installedPlugin.getPluginClassName().equals(installablePlugin.getPluginDescription().getPluginClassName()) ||
                        (matchByName && installedPlugin.getPlugin().getName().equals(installablePlugin.getPluginDescription().getName()))) {
                    // we've found a match for the installable plugin in the list of installed plugins. is the
                    // installed version older than the installable one?
                    isInstalled = true;
                    installedVersion = installedPlugin.getPlugin().getVersion();
                    break;
                }
            }
            if (isInstalled && VersionUtilities.compareVersions(installablePlugin.getVersion(), installedVersion) > 0) {
                upgradesAvailable.add(installablePlugin);
            }
        }
        return upgradesAvailable;
    }

    /**
     * Downloads and installs the plugins in versions. This method will return immediately. A dialog showing download
     * and install progress will be shown until this operation is complete. The dialog can be canceled to stop the
     * current download.
     *
     * @param versions           The collection of plugin versions
     * @param installListener    A listener object that will be notified when the plugin is installed or install fails.
     * @param parent             A component that will be the parent of any dialogs that may be shown about the download
     * @param alwaysDownloadDirect If true will download the plugin directly, even if it has a web page to be downloaded from
     */
    public static void downloadAndInstall(List<PluginDescription.DownloadablePlugin> versions, SimpleListener installListener, Component parent, boolean alwaysDownloadDirect) {
        if (versions.size() == 0) {
            throw new IllegalArgumentException("versions to download cannot be empty");
        }

        List<PluginDescription.DownloadablePlugin> directDownloadPlugins = new ArrayList<PluginDescription.DownloadablePlugin>();
        List<PluginDescription> browserDownloadPlugins = new ArrayList<PluginDescription>();
        for(PluginDescription.DownloadablePlugin plugin : versions) {
            if(plugin.getPluginDescription().getWebPageUrl() != null && !alwaysDownloadDirect) {
                browserDownloadPlugins.add(plugin.getPluginDescription());
            } else {
                markAnnounced(plugin.getPluginDescription().getPluginClassName());
                directDownloadPlugins.add(plugin);
            }
        }

        showBrowserDownloadDialog(browserDownloadPlugins, parent);

        if(directDownloadPlugins.size() == 0) {
            if(installListener != null) {
                installListener.objectChanged();
            }
            return;
        }

        final PluginDownloadThread downloadThread = new PluginDownloadThread("Download and install plugins", directDownloadPlugins, parent, installListener);
        downloadThread.start();
    }

    private static void showBrowserDownloadDialog(List<PluginDescription> browserDownloadPlugins, Component parent) {
        if(browserDownloadPlugins.size() == 1) {
            PluginDescription pluginToDownload = browserDownloadPlugins.get(0);
            String openBrowser = "Open Browser";
            String choice = Dialogs.showDialog(new Dialogs.DialogOptions(new String[] {openBrowser, "Cancel"}, "Proceed to Download", parent, Dialogs.DialogIcon.INFORMATION)
                , "<html><b>" + pluginToDownload.getName() + " must be downloaded using your web browser.</b><br><br>" +
                            "Once the plugin is downloaded, double-click or drag it in to Geneious to install.</html>");
            if(openBrowser.equals(choice)) {
                SystemUtilities.openUrl(pluginToDownload.getWebPageUrl(), parent);
            }
        }
        else if(browserDownloadPlugins.size() > 1) {
            StringBuilder message = new StringBuilder("<html><b>Some plugins must be downloaded using your web browser.</b><br><br>");
            for(PluginDescription plugin : browserDownloadPlugins) {
                message.append(plugin.getName()).append(" - <a href=\"").append(plugin.getWebPageUrl()).append("\">Download</a><br>");
            }
            message.append("<br>Once downloaded, double-click or drag plugins in to Geneious to install.</html>");
            Dialogs.showDialog(new Dialogs.DialogOptions(new String[] {"Close"}, "Download Plugins", parent, Dialogs.DialogIcon.INFORMATION), message.toString());
        }
    }

    /**
     * Shows the results of a plugin install/download as a dialog
     *
     * @param failedDownloads A map of the plugins that failed to download to the exceptions thrown.
     *                        If empty, there were no failed downloads. Must not be null.
     * @param failedInstalls  the install results to show for failed installs.
     *                        If empty, there were no failed installs. Must not be null.
     * @param installed       the install results to show for successful installs.
     *                        If empty, there were no successful installs. Must not be null.
     * @param restartRequired if <tt>true</tt> a message will be displayed saying that Geneious needs to be restarted
     *                        to use the new plugins
     * @param allVersions     plugin version that are to be downloaded/installed. If there is only one version, special
     *                        rendering for messages will be used. If more than one, the details are shown in a bordered group.
     * @param parent          the dialog's parent component
     */
    static void showInstallResults(Map<PluginDescription.DownloadablePlugin, Exception> failedDownloads, Map<PluginDescription.DownloadablePlugin, PluginInstaller.PluginErrorInfo> failedInstalls, Map<PluginDescription.DownloadablePlugin, PluginInstaller.PluginErrorInfo> installed, boolean restartRequired, List<PluginDescription.DownloadablePlugin> allVersions, Component parent) {
        EdtUtilities.assertEventDispatchThread();
        final OptionsPanel resultPanel = new OptionsPanel(true, true);
        JPanel buttonPanel = new GPanel();
        int failAll = failedDownloads.size() + failedInstalls.size();
        int successful = installed.size();
        if (allVersions.size() > 1) {
            String msg = "<html>";
            if (successful == 0) {
                msg += "All plugins failed to install.";
            } else if (failAll != 0) {
                msg += failAll + " plugins failed to install, " + successful + " were successfully installed.";
            } else {
                msg += "All plugins installed successfully.";
            }
            if (restartRequired) {
                msg += "<br>" + ProductInfo.getProductName() + " must be restarted before you can start using the plugins.";
            }
            msg += "</html>";
            resultPanel.addGap();
            resultPanel.addSpanningComponent(new JLabel(msg));
            resultPanel.addGap();

            resultPanel.beginBorderedGroup("Details", false);
        }
        for (final Map.Entry<PluginDescription.DownloadablePlugin, Exception> failure : failedDownloads.entrySet()) {
            String name = failure.getKey().getPluginDescription().getName();
            GButton button = new GButton(new AbstractAction("Details") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Dialogs.showMessageDialog(ErrorLogger.getErrorDetails(failure.getValue()), "Details", resultPanel, Dialogs.DialogIcon.INFORMATION);
                }
            });
            JComponent buttonLabel;
            if (allVersions.size() > 1) {
                buttonLabel = button;
            } else {
                buttonLabel = new JLabel();
                buttonPanel.add(button);
            }
            resultPanel.addComponentWithLabel("Failed to download " + name, buttonLabel, false);
        }
        for (final Map.Entry<PluginDescription.DownloadablePlugin, PluginInstaller.PluginErrorInfo> failedInstall : failedInstalls.entrySet()) {
            String name = failedInstall.getKey().getPluginDescription().getName();
            GButton button = new GButton(new AbstractAction("Details") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Dialogs.showMessageDialog(failedInstall.getValue().message + "<br><br>" + failedInstall.getValue().details, "Details", resultPanel, Dialogs.DialogIcon.INFORMATION);
                }
            });
            JComponent buttonLabel;
            if (allVersions.size() > 1) {
                buttonLabel = button;
            } else {
                buttonLabel = new JLabel();
                buttonPanel.add(button);
            }
            resultPanel.addComponentWithLabel("Failed to install " + name, buttonLabel, false);
        }
        for (final Map.Entry<PluginDescription.DownloadablePlugin, PluginInstaller.PluginErrorInfo> success : installed.entrySet()) {
            String name = success.getKey().getPluginDescription().getName();
            GButton button = new GButton(new AbstractAction("Plugin Notes") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    PluginInstaller.showNotes(success.getValue(), "", resultPanel);
                }
            });
            JComponent buttonLabel;
            if (success.getValue().notes != null && success.getValue().notes.length() > 0) {
                if (allVersions.size() > 1) {
                    buttonLabel = button;
                } else {
                    buttonLabel = new JLabel();
                    buttonPanel.add(button);
                }
            } else {
                buttonLabel = new JLabel();
            }
            resultPanel.addComponentWithLabel("Successfully installed " + name, buttonLabel, false);
        }
        if (allVersions.size() == 1) {
            if (successful == 1 && restartRequired) {
                String msg = "<html>" + ProductInfo.getProductName() + " must be restarted before you can start using the plugin.</html>";
                resultPanel.addGap();
                resultPanel.addSpanningComponent(new JLabel(msg));
            }
        } else {
            resultPanel.endBorderedGroup();
        }

        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Install Results", parent, Dialogs.DialogIcon.NO_ICON), resultPanel, buttonPanel);
    }

    /**
     * Download the given url to a temporary file
     *
     * @param url          The url to download
     * @param progressFrame The frame to report progress to
     * @return A file pointing to a temporary file with the contents of the URL
     * @throws IOException if something went wrong
     */
    static File downloadToTempFile(URL url, ProgressListener progressFrame) throws IOException {
        assert !EventQueue.isDispatchThread();
        URLConnection urlConnection = url.openConnection();
        urlConnection.setReadTimeout(10 * 1000); // timeout after 10 seconds of not receiving data
        int contentLength = urlConnection.getContentLength();
        if (contentLength == -1) {
            progressFrame.setIndeterminateProgress();
            contentLength = 0;
        } else {
            progressFrame.setMessage("Size: " + StringUtilities.bytesToString(contentLength));
        }
        InputStream inputStream = urlConnection.getInputStream();
        ProgressInputStream progressInputStream = new ProgressInputStream(progressFrame, inputStream, contentLength);
        if (urlConnection instanceof HttpURLConnection) {
            HttpURLConnection connection = (HttpURLConnection) urlConnection;
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                String text = StringUtilities.getTextFromInputStream(progressInputStream, true);
                if (!text.isEmpty()) {
                    throw new IOException(text);
                } else {
                    throw new IOException("Unable to download from " + url.toString() + ".  Server returned HTTP response code: " + code);
                }
            }
        }
        String prefix = "download";
        String suffix = "";
        String urlPath = url.getPath();

        int fileSeparatorIndex = urlPath.lastIndexOf('/');
        if (fileSeparatorIndex >= 0) {
            String fileNameAndExtensionFromUrl = urlPath.substring(fileSeparatorIndex + 1);
            prefix = fileNameAndExtensionFromUrl;

            int extensionIndex = fileNameAndExtensionFromUrl.lastIndexOf('.');

            if (extensionIndex >= 0) {
                suffix = fileNameAndExtensionFromUrl.substring(extensionIndex);
                prefix = fileNameAndExtensionFromUrl.substring(0, extensionIndex);
            }
        }
        File tempFile = FileUtilities.createTempFile(prefix, suffix, false);
        try {
            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
            try {
                int b = progressInputStream.read();
                while (b != -1) {
                    outputStream.write(b);
                    b = progressInputStream.read();
                }
            } finally {
                outputStream.close();
            }
        } finally {
            progressInputStream.close();
        }

        return tempFile;
    }

    /**
     * @return the type of new plugins to announce. That is, if the application should check for new plugins
     *         that can be downloaded and what type of plugins to check for.
     */
    public static AnnouncementType getAnnouncementType() {
        return AnnouncementType.valueOf(preferences().get(PREF_CHECK_NEW_PLUGINS, AnnouncementType.CHECK_FOR_EXCITING_ONLY.name()));
    }

    /**
     * @param type The type of new plugins there will be announcements for or that plugins should not be announced
     */
    public static void setAnnouncementType(AnnouncementType type) {
        preferences().put(PREF_CHECK_NEW_PLUGINS, type.name());
    }

    /**
     * @return whether there will be announcements for available plugin upgrades
     */
    public static boolean isCheckForPluginUpdates() {
        return preferences().getBoolean(PREF_CHECK_PLUGIN_UPDATES, true);
    }

    /**
     * @param check if there will be announcements for available plugin upgrades
     */
    public static void setCheckForPluginUpdates(boolean check) {
        preferences().putBoolean(PREF_CHECK_PLUGIN_UPDATES, check);
    }

    /**
     * @return whether there will be announcements for available beta/archived plugins
     */
    public static boolean isCheckForBetaPlugins() {
        return preferences().getBoolean(PREF_CHECK_BETA_PLUGINS, false);
    }

    /**
     * @param check whether there will be announcements for available beta/archived plugins
     */
    public static void setCheckForBetaPlugins(boolean check) {
        preferences().putBoolean(PREF_CHECK_BETA_PLUGINS, check);
    }

    public static void markAnnounced(PluginDescription.DownloadablePlugin plugin) {
        recordAnnouncement(plugin, true); // the announcement key for plugin class name and version
        recordAnnouncement(plugin, false); // the announcement key for just the plugin class name
    }

    private static void recordAnnouncement(PluginDescription.DownloadablePlugin plugin, boolean justPlugin) {
        Preferences announceHistory = announcedPreferences();
        announceHistory.putBoolean(announcementKey(plugin, justPlugin), true);
    }

    private static String announcementKey(PluginDescription.DownloadablePlugin plugin, boolean justPlugin) {
        String version = plugin.getVersion();
        String betaVersionFlag = plugin.isBeta() ? "B" : "";
        return plugin.getPluginDescription().getPluginClassName() + (justPlugin ? version + betaVersionFlag : "");
    }

    public static boolean isExcludedByPolicy(PluginDescription.DownloadablePlugin plugin, AlreadyAnnouncedPolicy policy) {
        Preferences getAnnounced = announcedPreferences();
        String pluginAndVersionKey = announcementKey(plugin, true);
        String pluginKey = announcementKey(plugin, false);
        switch (policy) {
            case INCLUDE_ALREADY_ANNOUNCED_VERSIONS:
                return false;
            case EXCLUDE_ALREADY_ANNOUNCED_PLUGINS_REGARDLESS_OF_VERSION_NUMBER:
                return getAnnounced.getBoolean(pluginAndVersionKey, false) || getAnnounced.getBoolean(pluginKey, false);
            case EXCLUDE_ALREADY_ANNOUNCED_VERSIONS_WITH_THE_SAME_VERSION_NUMBER:
                return getAnnounced.getBoolean(pluginAndVersionKey, false);
        }
        throw new IllegalArgumentException("Unrecognized AlreadyAnnouncedPolicy");
    }

    public static void setAllPluginsAnnounced() {
        preferences().putBoolean(PREF_SET_ALL_ANNOUNCED, true);
    }
}
