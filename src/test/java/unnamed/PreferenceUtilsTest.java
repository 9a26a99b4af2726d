/*
 * Checks that exported preferences survive a restore of defaults and come back on import.
 * useTheProgramsPreferenceStore runs once, before any preferences are used, to make
 * FilePreferencesFactory the backend with reading and writing enabled. The test saves proxy
 * settings in a temporary data folder, exports them, restores the defaults, then imports the
 * export. directConnection resets the live proxy after each test so no other test goes through it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.nordedex.iseek.standard.preferences.GeneralPreferences;
import com.nordedex.iseek.standard.preferences.PreferenceSynchronizer;
import com.nordedex.iseek.standard.preferences.ProxySettings;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.GeneiousDirectories;

public class PreferenceUtilsTest {

    /** The program's own preference store (in the data location), so restoring defaults touches no one else's. */
    @BeforeClass
    public static void useTheProgramsPreferenceStore() {
        // The JDK picks its preferences factory once, at the first Preferences use in the JVM, so
        // this property must be set before any test touches preferences.
        System.setProperty("java.util.prefs.PreferencesFactory", FilePreferencesFactory.class.getName());
        FilePreferencesFactory.setAllowPreferenceReading(true);
        FilePreferencesFactory.setAllowPreferenceWriting(true);
    }

    @After
    public void directConnection() {
        PreferenceSynchronizer.applyProxy(null, null, 0);
    }

    /** Exported preferences come back on import; restoring the defaults in between keeps the data location. */
    @Test
    public void exportRestoreDefaultsAndImport() throws Exception {
        File data = Files.createTempDirectory("prefsData").toFile();
        GeneiousDirectories.setDataDirectory(data);
        ProxySettings settings = GeneralPreferences.loadGeneralPreferences();
        settings.setProxyUrl(ProxySettings.HTTP_PROXY);
        settings.setSocksHost("proxy.test");
        settings.setHttpHost("3128");
        GeneralPreferences.saveSettingsFrom(GeneralPreferences.loadGeneralPreferences(), settings);
        File exported = new File(data, "exported.xml");
        // The export is written into the data folder, which restoreDefaults must leave in place.
        PreferenceUtils.exportPreferences(exported.getPath());

        PreferenceUtils.restoreDefaults();
        assertEquals(data, GeneiousDirectories.getDataDirectory());
        // After the restore, the proxy setting is back to a direct connection, so the checks after
        // import can only pass if the import brought the values back.
        assertEquals(ProxySettings.DIRECT_CONNECTION, GeneralPreferences.loadGeneralPreferences().getProxyUrl());

        // The three proxy values saved before the export must all come back exactly as saved.
        PreferenceUtils.importPreferences(exported, true);
        ProxySettings imported = GeneralPreferences.loadGeneralPreferences();
        assertEquals(ProxySettings.HTTP_PROXY, imported.getProxyUrl());
        assertEquals("proxy.test", imported.getSocksHost());
        assertEquals("3128", imported.getHttpHost());
    }
}
