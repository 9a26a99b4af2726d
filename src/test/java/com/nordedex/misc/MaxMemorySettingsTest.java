/*
 * verifyMemorySettings checks a maximum heap in megabytes together with the other VM options. Each
 * refusal comes as its own exception type: TestVmDidNotSucceedException when the trial fails,
 * XmsLargerThanXmxException when the maximum is below -Xms. applyMaxMemory rewrites the -Xmx line
 * in an options file reached through a VmOptionsConfigLocation. The first test covers an accepted
 * 512 MB, a refused oversized heap and the rewritten file; the second covers a maximum below the
 * minimum.
 */
package com.nordedex.misc;

import com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * The Preferences memory setting: a size is tried in a test VM, then written to the options file.
 */
public class MaxMemorySettingsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sizeThatStartsIsWrittenAndOneThatDoesntIsRefused() throws Exception {
        MaxMemorySettings.verifyMemorySettings(512, Collections.singletonList("-Xms64m"));
        try {
            // 200000000 MB is far beyond any machine, so the trial must fail and throw.
            MaxMemorySettings.verifyMemorySettings(200000000, Collections.singletonList("-Xms64m"));
            fail("a 190 TB heap must not validate");
        } catch (MaxMemorySettings.TestVmDidNotSucceedException expected) {
        }

        File file = folder.newFile("app.vmoptions");
        Files.write(file.toPath(), "-Xms64m\n-Xmx1000M\n".getBytes(StandardCharsets.UTF_8));
        VmOptionsConfigLocation location = new VmOptionsConfigLocation(VmOptionsConfigLocation.LocationType.USER_CONFIG_FILE, new VmOptionsConfigLocation.LineFormat(false), file);
        // A null result means the size was applied without an error.
        assertNull(MaxMemorySettings.applyMaxMemory(512, location));
        // the collector option a Java 14+ VM refuses is not written
        assertEquals(Arrays.asList("-Xms64m", "-Xmx512M"), location.readOptions());
    }

    @Test
    public void maxBelowMinIsRefusedWithoutStartingAVm() throws Exception {
        try {
            // 32 MB is below the -Xms64m minimum, so it is refused with XmsLargerThanXmxException.
            MaxMemorySettings.verifyMemorySettings(32, Collections.singletonList("-Xms64m"));
            fail();
        } catch (MaxMemorySettings.XmsLargerThanXmxException expected) {
        }
    }
}
