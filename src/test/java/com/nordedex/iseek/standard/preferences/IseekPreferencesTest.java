package com.nordedex.iseek.standard.preferences;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.prefs.Preferences;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.GeneiousDirectories;

public class IseekPreferencesTest {

    /** The program's own preference store (in a new data location), so the test touches no one else's. */
    @BeforeClass
    public static void useTheProgramsPreferenceStore() throws Exception {
        System.setProperty("java.util.prefs.PreferencesFactory", FilePreferencesFactory.class.getName());
        FilePreferencesFactory.setAllowPreferenceReading(true);
        FilePreferencesFactory.setAllowPreferenceWriting(true);
        GeneiousDirectories.setDataDirectory(Files.createTempDirectory("prefsData").toFile());
    }

    /** A destination choice stored under a name this version does not have loads as the default choice. */
    @Test
    public void anUnknownStoredDestinationLoadsAsTheDefault() {
        Preferences.userNodeForPackage(IseekPreferences.class).put("askWhereToPutDocs2", "AlwaysToNewFolder");
        assertEquals(IseekPreferences.GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk, IseekPreferences.getDestinationPolicy());
    }
}
