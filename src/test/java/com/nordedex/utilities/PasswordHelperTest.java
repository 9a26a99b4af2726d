package com.nordedex.utilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class PasswordHelperTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void storedPasswordIsNotPlainAndDecryptsOnlyWhenIntact() throws Exception {
        System.setProperty("settingsLocation", temp.newFolder("settings").getPath());
        try {
            String stored = PasswordHelper.encrypt("s3cret pass");
            assertNotEquals("s3cret pass", stored);
            assertEquals("s3cret pass", PasswordHelper.decrypt(stored));
            assertEquals("", PasswordHelper.decrypt(stored.substring(0, stored.length() - 4) + "AAAA"));
            assertEquals("", PasswordHelper.decrypt("not base64!"));
        } finally {
            System.clearProperty("settingsLocation");
        }
    }
}
