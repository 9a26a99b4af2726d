package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.common.DeveloperMode;

import java.net.PasswordAuthentication;

/**
 * Wraps the settings for the proxy connection.
 *
 */
public class ProxySettings {

    public String getConnectionMethod() {
        return connectionMethod;
    }

    public void setConnectionMethod(String connectionMethod) {
        this.connectionMethod = connectionMethod;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    /**
     * User-visible labels for the connection choices.
     */
    public static final String DIRECT_CONNECTION = "Use direct connection";
    public static final String BROWSER_SETTINGS = "Use browser connection settings";
    public static final String PROXY_SERVER = "Use Proxy Server";
    public static final String AUTODETECT_PROXY = "Use Proxy Server - Autodetect Type";
    public static final String HTTP_PROXY = "Use HTTP Proxy Server";
    public static final String SOCKS_PROXY = "Use SOCKS Proxy Server";
    public static final String AUTO_CONFIG_FILE = "Use auto config file";
    /**
     * Defaults: direct connection, with neither SOCKS nor autodetect.
     */
    protected boolean useAutoDetect = false;
    protected boolean useSocks = false;
    protected boolean useDirect = true;
    protected String proxyPort = "";
    protected String proxyHost = "";
    private String pacUrl = "";
    /**
     * The connection method label (one of the constants above). Starts null, while the host and PAC fields start as empty strings.
     */
    private String connectionMethod;

    /**
     * Whether to check for new versions; see {@link #isCheckForNewVersions()}.
     */
    private boolean checkForNewVersions = true;

    /**
     * Whether the version check also offers beta versions; see {@link #isCheckForBetaVersions()}.
     */
    private boolean checkForBetaVersions = false;

    /**
     * Whether BLAST searches use the faster settings.
     */
    private boolean fasterBlast;
    private PasswordAuthentication credentials;
    private boolean rememberPassword = false;

    /**
     * Developer mode turns this option on whatever checkForNewVersions says.
     */
    public boolean isCheckForNewVersions() {
        return DeveloperMode.isEnabled() || checkForNewVersions;
    }

    /**
     * Developer mode turns this option on whatever checkForBetaVersions says.
     */
    public boolean isCheckForBetaVersions() {
        return DeveloperMode.isEnabled() || checkForBetaVersions;
    }

    /**
     * No developer-mode override here, unlike the two checks above.
     */
    public boolean isFasterBlast() {
        return fasterBlast;
    }

    public void setCheckForNewVersions(boolean checkForNewVersions) {
        this.checkForNewVersions = checkForNewVersions;
    }

    public void setCheckForBetaVersions(boolean checkForBetaVersions) {
        this.checkForBetaVersions = checkForBetaVersions;
    }

    public void setFasterBlast(boolean fasterBlast) {
        this.fasterBlast = fasterBlast;
    }

    /**
     * Package-private, so instances are created only inside this package.
     */
    ProxySettings() {}

    public String getPacUrl() {
        return pacUrl;
    }

    public void setPacUrl(String pacUrl) {
        this.pacUrl = pacUrl;
    }

    /**
     * Null until credentials are set.
     */
    public PasswordAuthentication getCredentials() {
        return credentials;
    }

    public void setCredentials(PasswordAuthentication credentials) {
        this.credentials = credentials;
    }

    public boolean isRememberPassword() {
        return rememberPassword;
    }

    public void setRememberPassword(boolean rememberPassword) {
        this.rememberPassword = rememberPassword;
    }
}
