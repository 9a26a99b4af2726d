/*
 * Checks how VersionsRunManager decides whether the version in the iseek.version property is newer
 * than every version recorded as run. The recorded runs live in a preferences node that is cleared
 * before and after each test. The property is cleared afterwards, so each test starts with no
 * recorded run.
 */
package com.nordedex.iseek.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.nordedex.utilities.FilePreferencesFactory;

public class VersionsRunManagerTest {

    private Preferences runs;

    @Before
    public void clearRecordedRuns() throws Exception {
        runs = FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(VersionsRunManager.class).node("versionsRun");
        runs.clear();
    }

    @After
    public void restore() throws Exception {
        runs.clear();
        System.clearProperty("iseek.version");
    }

    /** A run counts as new when its version is above every recorded run; the highest recorded version wins. */
    @Test
    public void newVersionRunComparesVersionsNotStrings() {
        System.setProperty("iseek.version", "6.0.9");
        assertTrue("first run ever", VersionsRunManager.isNewVersionRun());
        VersionsRunManager.markVersionRun();
        assertFalse(VersionsRunManager.isNewVersionRun());

        // Compared as text, 6.0.10 would sort below 6.0.9; compared part by part, its last part 10
        // exceeds 9.
        System.setProperty("iseek.version", "6.0.10");
        assertTrue("6.0.10 is newer than 6.0.9", VersionsRunManager.isNewVersionRun());
        VersionsRunManager.markVersionRun();

        System.setProperty("iseek.version", "6.0.9");
        // The higher record stays even while an older version runs.
        assertEquals("6.0.10", VersionsRunManager.getLastRunVersion());
        assertFalse("an older version is not a new run", VersionsRunManager.isNewVersionRun());
    }
}
