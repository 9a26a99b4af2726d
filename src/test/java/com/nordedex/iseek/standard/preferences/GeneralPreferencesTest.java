/*
 * Exercises the proxy preferences. loadGeneralPreferences hands out ProxySettings copies,
 * saveSettingsFrom takes the previous and the new copy and stores them, and
 * applyConnectionSettings pushes a copy into the JVM's HTTP proxy system properties. Each test
 * reads the result through a fresh load, so it sees only what was stored. The @After step removes
 * the stored node and clears the applied proxy, so no test depends on another's leftovers or on
 * their order.
 */
package com.nordedex.iseek.standard.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.PasswordAuthentication;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Test;

public class GeneralPreferencesTest {

    @After
    public void removeStoredSettings() throws Exception {
        // removeNode deletes the "generalPrefs" node together with everything stored under it.
        Preferences.userNodeForPackage(GeneralPreferences.class).node("generalPrefs").removeNode();
        // Null host and user with port 0 clear any proxy a test applied.
        PreferenceSynchronizer.applyProxy(null, null, 0);
    }

    /** OK stores every setting under its own name; a changed copy that is not saved (Cancel) leaves the stored one. */
    @Test
    public void savedSettingsAreKeptAndUnsavedChangesAreNot() {
        // Both copies come from the same store; both get the same proxy URL, and only the second
        // gets the other changes before the save.
        ProxySettings old = GeneralPreferences.loadGeneralPreferences();
        ProxySettings settings = GeneralPreferences.loadGeneralPreferences();
        settings.setProxyUrl(ProxySettings.HTTP_PROXY);
        old.setProxyUrl(ProxySettings.HTTP_PROXY);
        settings.setSocksHost("proxy.test");
        // As the last test's assertions show, the value given to setSocksHost becomes
        // http.proxyHost and the one given to setHttpHost becomes http.proxyPort.
        settings.setHttpHost("3128");
        settings.setBrowserSettingsAllowed(false);
        settings.setHttpProxyEnabled(true);
        settings.setProxyAuthEnabled(true);
        settings.setCredentials(new PasswordAuthentication("user", "secret".toCharArray()));
        settings.setBypassLocal(true);
        GeneralPreferences.saveSettingsFrom(old, settings);

        // A changed copy that is never passed to saveSettingsFrom must leave the stored values
        // alone, as the next load shows.
        ProxySettings unsaved = GeneralPreferences.loadGeneralPreferences();
        unsaved.setHttpHost("9999");
        unsaved.setBrowserSettingsAllowed(true);

        ProxySettings loaded = GeneralPreferences.loadGeneralPreferences();
        assertEquals("proxy.test", loaded.getSocksHost());
        assertEquals("3128", loaded.getHttpHost());
        assertFalse(loaded.isBrowserSettingsEnabled());
        assertTrue(loaded.isHttpProxyEnabled());
        assertTrue(loaded.isProxyAuthEnabled());
        assertEquals("user", loaded.getCredentials().getUserName());
        assertEquals("secret", new String(loaded.getCredentials().getPassword()));
        assertTrue(loaded.isBypassLocal());
    }

    /** Without "remember password" only the user name is stored. */
    @Test
    public void passwordIsStoredOnlyWhenRemembered() {
        ProxySettings settings = GeneralPreferences.loadGeneralPreferences();
        settings.setCredentials(new PasswordAuthentication("user", "secret".toCharArray()));
        settings.setBypassLocal(false);
        // The same object is passed as both the previous and the new settings.
        GeneralPreferences.saveSettingsFrom(settings, settings);

        ProxySettings loaded = GeneralPreferences.loadGeneralPreferences();
        assertEquals("user", loaded.getCredentials().getUserName());
        // Without remembering, the password reads back as an empty array rather than null.
        assertEquals(0, loaded.getCredentials().getPassword().length);
        assertFalse(loaded.isBypassLocal());
    }

    /** An HTTP proxy in the settings is what the program's downloads then use; direct connection removes it. */
    @Test
    public void httpProxySettingIsAppliedToDownloads() {
        ProxySettings settings = GeneralPreferences.loadGeneralPreferences();
        settings.setProxyUrl(ProxySettings.HTTP_PROXY);
        settings.setSocksHost("localhost");
        settings.setHttpHost("3128");
        // With the HTTP proxy chosen, "localhost" and "3128" end up in http.proxyHost and
        // http.proxyPort.
        assertTrue(GeneralPreferences.applyConnectionSettings(settings, null));
        assertEquals("localhost", System.getProperty("http.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));

        settings.setProxyUrl(ProxySettings.DIRECT_CONNECTION);
        assertTrue(GeneralPreferences.applyConnectionSettings(settings, null));
        // Switching to a direct connection removes the http.proxyHost property entirely.
        assertNull(System.getProperty("http.proxyHost"));
    }
}
