/*
 * Holds proxy connection settings as a plain mutable bean: HTTP and SOCKS host strings, a PAC URL,
 * a proxy URL, credentials, a local-bypass flag and flags for which connection options are
 * offered. The string constants are labels for the connection choices. isBrowserSettingsEnabled
 * and isHttpProxyEnabled also return true whenever DeveloperMode is enabled, whatever their stored
 * flag holds.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.common.DeveloperMode;

import java.net.PasswordAuthentication;

/**
 * Wraps the settings for the proxy connection.
 *
 */
public class ProxySettings {

    public String getProxyUrl() {
        return proxyUrl;
    }

    public void setProxyUrl(String proxyUrl) {
        this.proxyUrl = proxyUrl;
    }

    public String getHttpHost() {
        return httpHost;
    }

    public void setHttpHost(String httpHost) {
        this.httpHost = httpHost;
    }

    public String getSocksHost() {
        return socksHost;
    }

    public void setSocksHost(String socksHost) {
        this.socksHost = socksHost;
    }

    /**
     * Display labels for the connection choices.
     */
    public static final String DIRECT_CONNECTION = "Use direct connection";
    public static final String BROWSER_SETTINGS = "Use browser connection settings";
    public static final String PROXY_SERVER = "Use Proxy Server";
    public static final String AUTODETECT_PROXY = "Use Proxy Server - Autodetect Type";
    public static final String HTTP_PROXY = "Use HTTP Proxy Server";
    public static final String SOCKS_PROXY = "Use SOCKS Proxy Server";
    public static final String AUTO_CONFIG_FILE = "Use auto config file";
    /**
     * By default the settings describe a direct connection with neither autodetect nor SOCKS; the
     * host strings start empty, not null.
     */
    protected boolean useAutoDetect = false;
    protected boolean useSocks = false;
    protected boolean useDirect = true;
    protected String httpHost = "";
    protected String socksHost = "";
    private String pacUrl = "";
    /**
     * Unlike the other strings this starts as null.
     */
    private String proxyUrl;

    /**
     * Whether the option to use the system's proxy settings is allowed; see {@link #isBrowserSettingsEnabled()}.
     */
    private boolean browserSettingsAllowed = true;

    /**
     * Whether the option to use a HTTP proxy server the user specifies is allowed; see {@link #isHttpProxyEnabled()}.
     */
    private boolean httpProxyEnabled = false;

    /**
     * Whether the user may specify authentication credentials for HTTP proxies.
     */
    private boolean proxyAuthEnabled;
    /**
     * Null until setCredentials is called.
     */
    private PasswordAuthentication credentials;
    private boolean bypassLocal = false;

    public boolean isBrowserSettingsEnabled() {
        // Developer mode overrides the stored flag; e.g. with browserSettingsAllowed false this
        // still returns true while DeveloperMode is enabled.
        return DeveloperMode.isEnabled() || browserSettingsAllowed;
    }

    public boolean isHttpProxyEnabled() {
        return DeveloperMode.isEnabled() || httpProxyEnabled;
    }

    public boolean isProxyAuthEnabled() {
        // Unlike the two checks above, developer mode does not override this flag.
        return proxyAuthEnabled;
    }

    public void setBrowserSettingsAllowed(boolean browserSettingsAllowed) {
        this.browserSettingsAllowed = browserSettingsAllowed;
    }

    public void setHttpProxyEnabled(boolean httpProxyEnabled) {
        this.httpProxyEnabled = httpProxyEnabled;
    }

    public void setProxyAuthEnabled(boolean proxyAuthEnabled) {
        this.proxyAuthEnabled = proxyAuthEnabled;
    }

    /**
     * Package-private, so only code in this package can create instances.
     */
    ProxySettings() {}

    public String getPacUrl() {
        return pacUrl;
    }

    public void setPacUrl(String pacUrl) {
        this.pacUrl = pacUrl;
    }

    public PasswordAuthentication getCredentials() {
        return credentials;
    }

    public void setCredentials(PasswordAuthentication credentials) {
        this.credentials = credentials;
    }

    public boolean isBypassLocal() {
        return bypassLocal;
    }

    public void setBypassLocal(boolean bypassLocal) {
        this.bypassLocal = bypassLocal;
    }
}
