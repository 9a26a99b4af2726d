/*
 * Saves proxy connection settings to a "generalPrefs" preferences node, reads them back into a
 * ProxySettings object, and applies them through PreferenceSynchronizer. Whether browser
 * connection settings are used is also kept as a VM option when the options file can be written,
 * and on load that option, if readable and true, overrides the stored connection method. Proxy
 * passwords go through PasswordHelper encryption when saved and decryption when loaded.
 * applyConnectionSettings turns the connection method into a java.net Proxy.Type, probing the
 * proxy and saving the result when the type must be detected.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation;
import com.nordedex.iseek.application.vmoptions.VmOptionsFileException;
import com.nordedex.iseek.application.vmoptions.VmOptionsFileWasMalformedException;
import com.nordedex.iseek.application.vmoptions.VmOptionsUtils;
import com.nordedex.utilities.PasswordHelper;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.prefs.Preferences;

import javax.annotation.Nullable;
import javax.swing.JDialog;

import unnamed.DebugLog;

public class GeneralPreferences {
    /**
     * Values are stored under these keys as follows: the HTTP host under PROXY_PORT_KEY, the SOCKS
     * host under PROXY_SERVER_KEY, the PAC URL under AUTO_CONFIG_FILE_KEY, and the
     * browser-settings, HTTP-proxy and proxy-auth flags under CHECK_NEW_VERSIONS_KEY,
     * CHECK_NEW_BETA_VERSIONS_KEY and FASTER_BLAST_KEY; loading reads each back through the same
     * key.
     */
    private static final String GENERAL_PREFS_NODE = "generalPrefs";
    private static final String PROXY_PORT_KEY = "proxyPort";
    private static final String PROXY_SERVER_KEY = "proxyServer";
    private static final String AUTO_CONFIG_FILE_KEY = "autoConfigFileLocation";
    private static final String CONNECTION_METHOD_KEY = "connectionMethod";
    private static final String CHECK_NEW_VERSIONS_KEY = "checkForNewVersions2";
    private static final String CHECK_NEW_BETA_VERSIONS_KEY = "checkForNewBetaVersions2";
    private static final String FASTER_BLAST_KEY = "fasterBlast";
    private static final String PROXY_USERNAME_KEY = "proxyUsername";
    private static final String PROXY_PASSWORD_KEY = "proxyPass";

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(GeneralPreferences.class);
    }

    public static void saveSettings(ProxySettings settings) {
        // With no old settings the connection method always counts as changed, so it is always
        // stored and the VM option written when possible.
        saveSettingsFrom(null, settings);
    }

    public static void saveSettingsFrom(@Nullable ProxySettings oldSettings, ProxySettings settings) {
        Preferences prefs = getPreferences().node(GENERAL_PREFS_NODE);

        String oldUrl = oldSettings != null ? oldSettings.getProxyUrl() : null;
        String newUrl = settings.getProxyUrl();
        // The connection method and VM option are written only when the method changed; newUrl
        // must not be null.
        if(!newUrl.equals(oldUrl)) {
            prefs.put(CONNECTION_METHOD_KEY, newUrl);

            if (VmOptionsConfigLocation.current.getCannotWriteReasonIfAny() == null) {
                // also store the setting in the VM options file, since it can be written
                try {
                    // The option is true only for "Use browser connection settings" and false for
                    // every other method.
                    VmOptionsUtils.setOption(VmOptionsUtils.useSystemProxiesCodec, newUrl.equals("Use browser connection settings"));
                }catch(VmOptionsFileException e) {
                    // On failure the user sees a dialog and the details are copied, while the
                    // preference written above stays stored.
                    VmOptionsUtils.SettingErrorReport errorReport = VmOptionsUtils.describeFailure(e, "change proxy settings");
                    errorReport.showDialog();
                    errorReport.copyDetails();
                }
            }
        }

        prefs.put(PROXY_PORT_KEY, settings.getHttpHost());

        PasswordAuthentication proxyAuth = settings.getCredentials();
        String proxyUsername = null;
        String proxyPassword = null;
        if(proxyAuth != null) {
            proxyUsername = proxyAuth.getUserName();
            // The password is stored, encrypted, only when bypass-local is set; otherwise its key
            // is removed and only the username remains.
            if (settings.isBypassLocal()) {
                proxyPassword = PasswordHelper.encrypt(new String(proxyAuth.getPassword()));
            }
        }

        if(proxyUsername != null) {
            prefs.put(PROXY_USERNAME_KEY, proxyUsername);
        } else {
            prefs.remove(PROXY_USERNAME_KEY);
        }

        if(proxyPassword != null) {
            prefs.put(PROXY_PASSWORD_KEY, proxyPassword);
        }   else {
            prefs.remove(PROXY_PASSWORD_KEY);
        }

        prefs.put(PROXY_SERVER_KEY, settings.getSocksHost());
        prefs.put(AUTO_CONFIG_FILE_KEY, settings.getPacUrl());
        prefs.putBoolean(CHECK_NEW_VERSIONS_KEY, settings.isBrowserSettingsEnabled());
        prefs.putBoolean(CHECK_NEW_BETA_VERSIONS_KEY, settings.isHttpProxyEnabled());
        prefs.putBoolean(FASTER_BLAST_KEY, settings.isProxyAuthEnabled());
        // Dropping the legacy "proxyType" key means the conversion in loadGeneralPreferences
        // applies only until the next save.
        prefs.remove("proxyType");
    }


    /**
     * Get Proxy Settings from Geneious Preferences.
     */
    public static synchronized ProxySettings loadGeneralPreferences() {
        DebugLog.log("getting general preferences from registry");
        Preferences prefs = getPreferences().node(GENERAL_PREFS_NODE);
        ProxySettings proxySettings = new ProxySettings();
        String connectionMethod = prefs.get(CONNECTION_METHOD_KEY, "Use direct connection");
        // The stored browser method is first folded into direct, so only the VM option below can
        // select browser settings; for example, a stored browser method with the option false
        // loads as direct.
        if(connectionMethod.equals("Use browser connection settings")) {
            // Treat this like Use direct connection; the VM option below decides
            // whether browser connection settings are used.
            connectionMethod = "Use direct connection";
        }
        String vmOptionError = VmOptionsConfigLocation.current.getCannotReadReasonIfAny();
        Boolean useBrowserSettingVmOption = null;
        if(vmOptionError == null) {
            try {
                useBrowserSettingVmOption = VmOptionsUtils.getOption(VmOptionsUtils.useSystemProxiesCodec);
            } catch (IOException e) {
                vmOptionError = e.getMessage();
            } catch (VmOptionsFileWasMalformedException e) {
                vmOptionError = e.getMessage();
            } catch (VmOptionsUtils.VmOptionWasMalformedException e) {
                vmOptionError = e.getMessage();
            }
        }
        if(vmOptionError != null) {
            DebugLog.warn("Could not read vm options: " + vmOptionError);
        }
        // A missing, unreadable or false option keeps the stored method.
        if(useBrowserSettingVmOption != null && useBrowserSettingVmOption) {
            // the VM option overrides the stored connection method
            connectionMethod = "Use browser connection settings";
        }
        proxySettings.setProxyUrl(connectionMethod);
        // Each getter on the new ProxySettings supplies the default when the key is absent.
        proxySettings.setHttpHost(prefs.get(PROXY_PORT_KEY, proxySettings.getHttpHost()));
        proxySettings.setSocksHost(prefs.get(PROXY_SERVER_KEY,proxySettings.getSocksHost()));
        proxySettings.setPacUrl(prefs.get(AUTO_CONFIG_FILE_KEY, proxySettings.getPacUrl()));

        String proxyUsername = prefs.get(PROXY_USERNAME_KEY, null);
        String proxyPassword = prefs.get(PROXY_PASSWORD_KEY, null);
        PasswordAuthentication proxyAuth;
        // A username with no stored password gets an empty password.
        if(proxyUsername != null) {
            char[] proxyPasswordChars;
            if(proxyPassword == null) {
                proxyPasswordChars = new char[0];
            }else {
                proxyPasswordChars = PasswordHelper.decrypt(proxyPassword).toCharArray();
            }
            proxyAuth = new PasswordAuthentication(proxyUsername, proxyPasswordChars);
        } else {
            proxyAuth = null;
        }
        proxySettings.setCredentials(proxyAuth);
        // True exactly when a non-empty password was loaded, matching save, which stores the
        // password only when bypass-local is set.
        proxySettings.setBypassLocal(proxyAuth != null && proxyAuth.getPassword() != null && proxyAuth.getPassword().length > 0);

        String proxyType = prefs.get("proxyType", null);
        // Converts the legacy "Use Proxy Server" method using the old proxyType value "http" or
        // "socks"; any other value leaves it unchanged.
        if(proxyType != null && proxySettings.getProxyUrl().equals("Use Proxy Server")) {
            if(proxyType.equals("http")) {
                proxySettings.setProxyUrl("Use HTTP Proxy Server");
            }else if(proxyType.equals("socks")) {
                proxySettings.setProxyUrl("Use SOCKS Proxy Server");
            }
        }
        proxySettings.setHttpProxyEnabled(prefs.getBoolean(CHECK_NEW_BETA_VERSIONS_KEY, false));
        proxySettings.setBrowserSettingsAllowed(prefs.getBoolean(CHECK_NEW_VERSIONS_KEY, true));
        proxySettings.setProxyAuthEnabled(prefs.getBoolean(FASTER_BLAST_KEY, false));
        return proxySettings;
    }

    public static boolean applyConnectionSettings(ProxySettings proxySettings, JDialog parentOptions) {
        // Credentials and bypass-local are pushed before the method is checked, so they apply even
        // with browser settings.
        PreferenceSynchronizer.setCredentials(proxySettings.getCredentials());
        PreferenceSynchronizer.setBypassLocal(proxySettings.isBypassLocal());
        String proxyUrl = proxySettings.getProxyUrl();
        // With browser connection settings no proxy is applied and the call returns true.
        if(!proxyUrl.equals("Use browser connection settings")) {
            Proxy.Type type = null;
            int port = 0;
            try {
                // A host string that is not a number leaves the port at 0.
                port = Integer.parseInt(proxySettings.getHttpHost());
            } catch (NumberFormatException ex) {
                //do nothing
            }
            String host = proxySettings.getSocksHost();
            if(proxyUrl.equals("Use auto config file")) {
                // For example "1080" selects SOCKS and "8080" selects HTTP; the choice replaces
                // the method in the settings object but is not saved here.
                if(proxySettings.getHttpHost().startsWith("1")) {
                    proxyUrl = "Use SOCKS Proxy Server";
                } else {
                    proxyUrl = "Use HTTP Proxy Server";
                }
                proxySettings.setProxyUrl(proxyUrl);
            }
            if(proxyUrl.equals("Use direct connection")) {
                type = Proxy.Type.DIRECT;
            }
            else if (proxyUrl.equals("Use Proxy Server - Autodetect Type")) {
                // A DIRECT detection result shows a message and returns false without applying any
                // proxy; an HTTP or SOCKS result replaces the method and is saved through
                // saveSettings.
                type = PreferenceSynchronizer.detectProxyType(host, port, parentOptions);
                switch(type) {
                    case HTTP:
                        proxyUrl = "Use HTTP Proxy Server";
                        break;
                    case SOCKS:
                        proxyUrl = "Use SOCKS Proxy Server";
                        break;
                    case DIRECT:
                        Dialogs.showMessageDialog("The specified connection settings are not valid. Check your default browser for the correct settings.\n\n If you dont have a connection and you wish to avoid getting this error message, change your connection type to \"Direct\"", "Invalid connection settings", parentOptions, Dialogs.DialogIcon.INFORMATION);
                        return false;
                }
                proxySettings.setProxyUrl(proxyUrl);
                GeneralPreferences.saveSettings(proxySettings);
            } else if (proxyUrl.equals("Use HTTP Proxy Server")) {
                type = Proxy.Type.HTTP;
            } else if(proxyUrl.equals("Use SOCKS Proxy Server")) {
                type = Proxy.Type.SOCKS;
            }
            PreferenceSynchronizer.applyProxy(type, host, port);
        }
        return true;
    }
}
