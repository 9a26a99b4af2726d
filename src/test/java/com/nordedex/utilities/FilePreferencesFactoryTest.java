package com.nordedex.utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.prefs.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FilePreferencesFactoryTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File dataLocation;

    @Before
    public void setUp() throws Exception {
        dataLocation = temp.newFolder("data");
        System.setProperty("dataLocation", dataLocation.getPath());
        System.setProperty("settingsLocation", temp.newFolder("settings").getPath());
        GeneiousDirectories.reload();
        FilePreferencesFactory.setAllowPreferenceReading(false);
        FilePreferencesFactory.setAllowPreferenceWriting(false);
    }

    @After
    public void tearDown() {
        System.clearProperty("dataLocation");
        System.clearProperty("settingsLocation");
        FilePreferencesFactory.setAllowPreferenceReading(false);
        FilePreferencesFactory.setAllowPreferenceWriting(false);
        GeneiousDirectories.reload();
    }

    @Test
    public void userPreferencesAreWrittenToTheDataLocationOnlyOnceAllowedAndReadBack() throws Exception {
        Preferences node = new FilePreferencesFactory().userRoot().node("com/nordedex/test");
        node.put("colour", "red");
        node.node("child").putInt("size", 3);
        node.flush();
        File file = new File(dataLocation, FilePreferencesFactory.USER_PREFERENCES_FILE_NAME);
        assertFalse("nothing may be written before the data location is locked", file.exists());

        FilePreferencesFactory.setAllowPreferenceReading(true);
        FilePreferencesFactory.setAllowPreferenceWriting(true);
        assertTrue(file.isFile());
        node.remove("colour");
        node.put("shape", "round");
        node.flush();

        GeneiousDirectories.reload();
        assertTrue(FilePreferencesFactory.isSuccessfullyFoundAndLoadedFromExistingUserRootPreferencesFile());
        Preferences reread = new FilePreferencesFactory().userRoot().node("com/nordedex/test");
        assertNull(reread.get("colour", null));
        assertEquals("round", reread.get("shape", null));
        assertEquals(3, reread.node("child").getInt("size", 0));
    }

    @Test
    public void computerSettingsAreWrittenAtOnceOutsideTheDataLocation() {
        FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(FilePreferencesFactoryTest.class).put("window", "10,20");
        File settings = new File(System.getProperty("settingsLocation"), "settings.xml");
        assertTrue(settings.isFile());
        assertFalse(new File(dataLocation, FilePreferencesFactory.USER_PREFERENCES_FILE_NAME).exists());
    }
}
