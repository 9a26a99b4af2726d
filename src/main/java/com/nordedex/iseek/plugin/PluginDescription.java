package com.nordedex.iseek.plugin;

import com.nordedex.utilities.VersionUtilities;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jdom.Element;

/**
 * One plugin of the downloadable plugin list, with its downloadable versions. In the list XML a
 * plugin is a &lt;plugin&gt; element (attributes name, className, description, webPage, releaseDate
 * yyyy-MM-dd, categories, exciting, commercial, requiresPro, restricted) holding &lt;version&gt; elements
 * (attributes number, beta, url, minimumApiVersion and optional text: the version's notes).
 */
public class PluginDescription {

    /**
     * One version of the plugin that can be downloaded.
     */
    public static class DownloadablePlugin {
        private final PluginDescription pluginDescription;
        private final String version;
        private final boolean beta;
        private final URL downloadUrl;
        private final String minimumApiVersion;
        private final String notes;

        DownloadablePlugin(PluginDescription pluginDescription, String version, boolean beta, URL downloadUrl, String minimumApiVersion, String notes) {
            this.pluginDescription = pluginDescription;
            this.version = version;
            this.beta = beta;
            this.downloadUrl = downloadUrl;
            this.minimumApiVersion = minimumApiVersion;
            this.notes = notes;
        }

        public PluginDescription getPluginDescription() {
            return pluginDescription;
        }

        public String getVersion() {
            return version;
        }

        public boolean isBeta() {
            return beta;
        }

        public URL getDownloadUrl() {
            return downloadUrl;
        }

        public String getMinimumApiVersion() {
            return minimumApiVersion;
        }

        /**
         * @return true if the running program supports the version's plugin interface
         */
        public boolean isSupported() {
            return PluginDetailsText.isApiVersionSupported(minimumApiVersion);
        }

        /**
         * @return true if a plugin of this class with this version is registered
         */
        public boolean isInstalled() {
            for (PluginInfo info : PluginManager.getLoadablePlugins()) {
                if (info.getPlugin() != null && pluginDescription.getPluginClassName().equals(info.getPluginClassName())
                        && version.equals(info.getPlugin().getVersion())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * @return what the plugin does, for offering it as a new plugin
         */
        public String getDescription() {
            return pluginDescription.getDescription();
        }

        /**
         * @return what this version changes (its notes), or the plugin's description without notes
         */
        public String getUpdateDescription() {
            return notes == null || notes.length() == 0 ? pluginDescription.getDescription() : notes;
        }

        public String getInstallInfoHtml() {
            return "<html><b>" + pluginDescription.getName() + "</b> " + version + (beta ? " (beta)" : "") + "<br>" +
                    pluginDescription.getDescription() + "</html>";
        }

        public String getUpdateInfoHtml() {
            return "<html><b>" + pluginDescription.getName() + "</b> " + version + (beta ? " (beta)" : "") + "<br>" +
                    getUpdateDescription() + "</html>";
        }

        @Override
        public String toString() {
            return pluginDescription.getName() + " " + version;
        }
    }

    private String name;
    private String pluginClassName;
    private String description;
    private String webPageUrl;
    private Date releaseDate;
    private String categories;
    private boolean exciting;
    private boolean commercial;
    private boolean requiresPro;
    private boolean restricted;
    private final List<DownloadablePlugin> versions = new ArrayList<DownloadablePlugin>();

    private PluginDescription() {
    }

    /**
     * @return the plugin described by the element, or null if it is not a well formed &lt;plugin&gt; element
     */
    public static PluginDescription fromXml(Element element) {
        if (!"plugin".equals(element.getName()) || element.getAttributeValue("name") == null || element.getAttributeValue("className") == null) {
            return null;
        }
        PluginDescription plugin = new PluginDescription();
        plugin.name = element.getAttributeValue("name");
        plugin.pluginClassName = element.getAttributeValue("className");
        plugin.description = element.getAttributeValue("description", "");
        plugin.webPageUrl = element.getAttributeValue("webPage");
        plugin.categories = element.getAttributeValue("categories", "");
        plugin.exciting = Boolean.parseBoolean(element.getAttributeValue("exciting"));
        plugin.commercial = Boolean.parseBoolean(element.getAttributeValue("commercial"));
        plugin.requiresPro = Boolean.parseBoolean(element.getAttributeValue("requiresPro"));
        plugin.restricted = Boolean.parseBoolean(element.getAttributeValue("restricted"));
        try {
            String date = element.getAttributeValue("releaseDate");
            plugin.releaseDate = date == null ? new Date(0) : new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(date);
            for (Object o : element.getChildren("version")) {
                Element version = (Element) o;
                String number = version.getAttributeValue("number");
                String url = version.getAttributeValue("url");
                if (number == null || url == null) {
                    return null;
                }
                plugin.versions.add(new DownloadablePlugin(plugin, number, Boolean.parseBoolean(version.getAttributeValue("beta")),
                        new URL(url), version.getAttributeValue("minimumApiVersion"), version.getTextTrim()));
            }
        } catch (ParseException e) {
            return null;
        } catch (MalformedURLException e) {
            return null;
        }
        return plugin.versions.isEmpty() ? null : plugin;
    }

    /**
     * @param supportedOnly if true, only versions the running program supports count
     * @return true if some version can be downloaded
     */
    public boolean isAvailable(boolean supportedOnly) {
        return getDownloadablePlugin(true, !supportedOnly) != null;
    }

    /**
     * @param beta if true, the newest beta version when it is newer than the newest release; otherwise
     *             (and when there is no newer beta) the newest release version
     * @param includeUnsupported if true, versions needing a newer plugin interface count too
     * @return the version, or null if there is none
     */
    public DownloadablePlugin getDownloadablePlugin(boolean beta, boolean includeUnsupported) {
        DownloadablePlugin newestRelease = null;
        DownloadablePlugin newestBeta = null;
        for (DownloadablePlugin version : versions) {
            if (!includeUnsupported && !version.isSupported()) continue;
            if (version.isBeta()) {
                if (newestBeta == null || VersionUtilities.compareVersions(version.getVersion(), newestBeta.getVersion()) > 0) newestBeta = version;
            } else if (newestRelease == null || VersionUtilities.compareVersions(version.getVersion(), newestRelease.getVersion()) > 0) {
                newestRelease = version;
            }
        }
        if (beta && newestBeta != null && (newestRelease == null || VersionUtilities.compareVersions(newestBeta.getVersion(), newestRelease.getVersion()) > 0)) {
            return newestBeta;
        }
        return newestRelease;
    }

    public String getName() {
        return name;
    }

    public String getPluginClassName() {
        return pluginClassName;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return the page the plugin must be downloaded from with a browser, or null if it is downloaded directly
     */
    public String getWebPageUrl() {
        return webPageUrl;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public String getCategories() {
        return categories;
    }

    public boolean isExciting() {
        return exciting;
    }

    public boolean isCommercial() {
        return commercial;
    }

    public boolean requiresPro() {
        return requiresPro;
    }

    /**
     * @return true if the plugin can only be used with a purchased licence
     */
    public boolean isRestricted() {
        return restricted;
    }
}
