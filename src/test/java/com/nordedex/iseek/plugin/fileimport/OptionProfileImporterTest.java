/*
 * Imports an options profile file through FileImportManager with OptionProfileImporter registered,
 * expects the import to end as cancelled instead of yielding documents, and checks that the file
 * then sits in the optionProfiles directory. The data directory is a fresh temporary folder, so
 * the check cannot pass on a profile left by another run.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.publicapi.components.PublicApiComponentsAccessor;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.HeadlessOperationUtilities;
import com.nordedex.utilities.GeneiousDirectories;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jebl.util.ProgressListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * An options profile file imported through the file import framework is kept as a profile, and
 * no documents are imported.
 */
public class OptionProfileImporterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void profileIsKeptAndTheImportEndsAsCancelled() throws Exception {
        System.setProperty("java.awt.headless", "true");
        HeadlessOperationUtilities.setStateOfHeadlessModeForGeneious(new String[0]);
        GeneiousDirectories.setDataDirectory(folder.newFolder("data"));
        OptionProfileImporter importer = new OptionProfileImporter();
        FileImportManager.registerImporter(importer);
        try {
            // The extension comes from PublicApiComponentsAccessor, so the file is named as
            // profiles are.
            File profile = folder.newFile("fast." + PublicApiComponentsAccessor.getOptionsProfileExtension());
            // An OptionsWrapper document with an options class, the profile name Fast and one
            // value.
            Files.write(profile.toPath(), ("<OptionsWrapper><optionsClass>some.Options</optionsClass><profileName>Fast</profileName>"
                    + "<values><speed>high</speed></values></OptionsWrapper>").getBytes(StandardCharsets.UTF_8));
            try {
                FileImportManager.importFileToDocuments(profile, ProgressListener.EMPTY);
                fail("an options profile yields no documents");
            } catch (DocumentImportException.Canceled expected) {
            }
            assertTrue(new File(GeneiousDirectories.getDirectory("optionProfiles"), profile.getName()).exists());
        } finally {
            FileImportManager.unregisterImporter(importer);
        }
    }
}
