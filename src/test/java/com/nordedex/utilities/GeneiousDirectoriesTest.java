package com.nordedex.utilities;

import com.nordedex.geneious.common.ProductInfo;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GeneiousDirectoriesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void tearDown() {
        System.clearProperty("dataLocation");
        System.clearProperty("settingsLocation");
        GeneiousDirectories.reload();
    }

    @Test
    public void dataLocationIsMarkedWithItsCreatingAndLastUsedVersion() throws Exception {
        System.setProperty("settingsLocation", temp.newFolder("settings").getPath());
        File data = new File(temp.getRoot(), "new data");
        assertFalse(GeneiousDirectories.isDataDirectory(data));

        assertTrue(GeneiousDirectories.initializeDirectories(data));
        assertEquals(data.getAbsoluteFile(), GeneiousDirectories.getDataDirectory());
        assertTrue(GeneiousDirectories.isDataDirectory(data));
        assertTrue(GeneiousDirectories.getTempDirectory().isDirectory());
        assertEquals(ProductInfo.getVersion(), GeneiousDirectories.getCreatingVersion());
        assertNull(GeneiousDirectories.getLastUsedVersion());

        GeneiousDirectories.savePreferences();
        assertEquals(ProductInfo.getVersion(), GeneiousDirectories.getLastUsedVersion());
    }

    @Test
    public void chosenLocationIsRememberedUnlessPinnedBySystemProperty() throws Exception {
        System.setProperty("settingsLocation", temp.newFolder("settings").getPath());
        File chosen = temp.newFolder("chosen");
        GeneiousDirectories.setDataDirectory(chosen);
        GeneiousDirectories.reload();
        assertEquals(chosen.getAbsoluteFile(), GeneiousDirectories.getDataDirectory());

        File pinned = temp.newFolder("pinned");
        System.setProperty("dataLocation", pinned.getPath());
        GeneiousDirectories.reload();
        assertEquals(pinned.getAbsoluteFile(), GeneiousDirectories.getDataDirectory());
    }
}
