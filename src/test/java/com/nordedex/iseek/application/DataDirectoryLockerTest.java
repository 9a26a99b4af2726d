/*
 * Tests DataDirectoryLocker, which locks the data directory with a lock file inside it. A second
 * lock attempt is refused while the first holds, and release deletes the file so that the next
 * attempt succeeds. The @After release keeps a failed test from leaving the static lock held for
 * the next test.
 */
package com.nordedex.iseek.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.nordedex.utilities.GeneiousDirectories;

public class DataDirectoryLockerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void release() {
        DataDirectoryLocker.releaseDataDirectory();
    }

    /** While one start holds the data location a second is refused; quitting removes the lock file and frees it. */
    @Test
    public void secondStartIsRefusedUntilTheFirstReleases() throws Exception {
        File data = folder.newFolder("data");
        // Points the locker at a fresh temporary folder, so the test never locks a real data
        // location.
        GeneiousDirectories.setDataDirectory(data);

        assertEquals(DataDirectoryLocker.LockResult.success, DataDirectoryLocker.lockDataDirectory(false));
        File lockFile = new File(data, DataDirectoryLocker.LOCK_FILE_NAME);
        assertTrue(lockFile.exists());

        // Same process, same directory: the held lock makes this attempt report alreadyLocked
        // rather than success.
        assertEquals(DataDirectoryLocker.LockResult.alreadyLocked, DataDirectoryLocker.lockDataDirectory(false));

        DataDirectoryLocker.releaseDataDirectory();
        assertFalse("the lock file goes when the data location is released", lockFile.exists());
        assertEquals(DataDirectoryLocker.LockResult.success, DataDirectoryLocker.lockDataDirectory(false));
    }
}
