package com.nordedex.geneious.publicapi.utilities;

import jebl.util.ProgressListener;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FileUtilitiesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void backupZipRestoresTheFolderWithHiddenFiles() throws Exception {
        File data = temp.newFolder("Data");
        FileUtilities.writeTextToFile(new File(data, "user_preferences.xml"), "prefs");
        new File(data, ".localDatabase/folder").mkdirs();
        FileUtilities.writeTextToFile(new File(data, ".localDatabase/folder/doc.xml"), "<doc/>");
        File zip = new File(temp.getRoot(), "data.backup.zip");

        FileUtilities.zipWithoutCompression(data, zip, true, ProgressListener.EMPTY);
        File restore = temp.newFolder("restore");
        FileUtilities.unzip(zip, restore, ProgressListener.EMPTY);

        assertEquals("prefs", FileUtilities.getTextFromFile(new File(restore, "Data/user_preferences.xml")));
        assertEquals("<doc/>", FileUtilities.getTextFromFile(new File(restore, "Data/.localDatabase/folder/doc.xml")));
    }

    @Test
    public void unzipRefusesEntriesOutsideTheDestination() throws Exception {
        File zip = new File(temp.getRoot(), "evil.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("../escaped.txt"));
        out.write(1);
        out.close();
        try {
            FileUtilities.unzip(zip, temp.newFolder("restore"), ProgressListener.EMPTY);
            fail();
        } catch (IOException expected) {
            assertFalse(new File(temp.getRoot(), "escaped.txt").exists());
        }
    }

    @Test
    public void copyDirectoryRefusesToOverwriteUnlessAskedAndDeleteRemovesAll() throws Exception {
        File source = temp.newFolder("source");
        FileUtilities.writeTextToFile(new File(source, "a.txt"), "new");
        File target = temp.newFolder("target");
        FileUtilities.writeTextToFile(new File(target, "a.txt"), "old");
        try {
            FileUtilities.copyDirectory(source, target, false, ProgressListener.EMPTY);
            fail();
        } catch (IOException expected) {
            assertEquals("old", FileUtilities.getTextFromFile(new File(target, "a.txt")));
        }
        FileUtilities.copyDirectory(source, target, true, ProgressListener.EMPTY);
        assertEquals("new", FileUtilities.getTextFromFile(new File(target, "a.txt")));

        assertTrue(FileUtilities.deleteDirectory(target, ProgressListener.EMPTY));
        assertFalse(target.exists());
    }

    @Test
    public void fileNamesAreCheckedAndMadeLegal() {
        assertNull(FileUtilities.isFileNameAllowed("My Folder"));
        assertNotNull(FileUtilities.isFileNameAllowed("a/b"));
        assertNotNull(FileUtilities.isFileNameAllowed(" "));
        assertEquals("a_b_c", FileUtilities.getLegalFileName("a:b?c", "_"));
        assertEquals("fasta", FileUtilities.getFileNameExtension(new File("x.seq.fasta")));
    }
}
