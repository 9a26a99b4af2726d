/*
 * Checks that FilePreferencesFactory leaves a user preferences file alone when it can't parse it.
 * A file whose properties element is never closed is written to a temporary data folder, then a
 * value is put and flushed, and the file must still hold exactly the original text.
 */
package com.nordedex.utilities;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import org.junit.Test;

public class FilePreferencesFactoryTest {

    /** A preferences file that can't be read (here cut short) keeps its values when a preference is then changed and saved. */
    @Test
    public void anUnreadablePreferencesFileIsNotOverwritten() throws Exception {
        File data = Files.createTempDirectory("prefsData").toFile();
        File file = new File(data, FilePreferencesFactory.USER_PREFERENCES_FILE_NAME);
        // The properties element is never closed, which is what makes this XML unreadable.
        String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<properties>\n<entry key=\"/com/example//kept\">yes</entry>\n";
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        GeneiousDirectories.setDataDirectory(data);
        // Reading and writing are both enabled through static switches, so only the unreadable
        // content can explain why the file stays untouched.
        FilePreferencesFactory.setAllowPreferenceReading(true);
        FilePreferencesFactory.setAllowPreferenceWriting(true);

        Preferences node = new FilePreferencesFactory().userRoot().node("/com/example");
        node.put("changed", "now");
        node.flush();

        assertEquals(content, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
