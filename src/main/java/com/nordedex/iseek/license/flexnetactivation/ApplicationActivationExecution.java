/*
 * Runs the appactutil tool under the "activation" name through ToolExecution, adding two
 * behaviours. After commands that may change trusted storage, it clears the cached license source,
 * even when the tool fails. It also supplies the proxy the tool should use, taken from the JVM's
 * proxy selector and the saved proxy credentials.
 */
package com.nordedex.iseek.license.flexnetactivation;

import com.nordedex.activation.OutputHandler;
import com.nordedex.activation.ToolExecution;
import com.nordedex.activation.ProxyConfig;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.license.LicenseFeatures;
import com.nordedex.iseek.standard.preferences.GeneralPreferences;
import com.nordedex.iseek.standard.preferences.ProxySettings;

import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

import unnamed.DebugLog;

public class ApplicationActivationExecution extends ToolExecution {
    /**
     * True for commands that change trusted storage; only then is the cached license source
     * cleared.
     */
    private final boolean mayWriteToTrustedStorage;

    protected ApplicationActivationExecution(boolean mayWriteToTrustedStorage) {
        super("activation", "appactutil");
        this.mayWriteToTrustedStorage = mayWriteToTrustedStorage;
    }

    @Override
    public void execute(String[] additionalArgs, boolean reloadLicenses, OutputHandler contentsHandler) throws DocumentOperationException {
        try {
            super.execute(additionalArgs, reloadLicenses, contentsHandler);
        } finally {
            DebugLog.debug("Clearing license source at end of activation");
            if (mayWriteToTrustedStorage) {
                // clear the cached license source
                LicenseFeatures.clearLicenseSource();
            }
        }
    }

    /**
     * Asks the JVM's default ProxySelector which proxy applies to a fixed licensing URL. Host and
     * port (the port as a string) are passed on, with credentials from general preferences if any
     * are saved.
     */
    protected ProxyConfig getProxy() {
        ProxySettings proxySettings = GeneralPreferences.loadGeneralPreferences();

        ProxySelector proxySelector = ProxySelector.getDefault();
        List<Proxy> selected = proxySelector.select(URI.create("http://www.licensing.example"));
        ProxyConfig proxy;
        // On Windows, with no proxy listed, or with a direct connection (Proxy.NO_PROXY has a null
        // address), an empty ProxyConfig is used.
        if(SystemUtilities.isWindows() || selected.size() == 0 || !(selected.get(0).address() instanceof InetSocketAddress)) {
            proxy = new ProxyConfig();
        } else {
            InetSocketAddress inetSocketAddress = (InetSocketAddress)selected.get(0).address();
            proxy = new ProxyConfig(inetSocketAddress.getHostName(), inetSocketAddress.getPort() + "");


            PasswordAuthentication credentials = proxySettings.getCredentials();
            if(credentials != null) {
                proxy.setCredentials(credentials.getUserName(), String.valueOf(credentials.getPassword()));
            }
        }
        return proxy;
    }
}
