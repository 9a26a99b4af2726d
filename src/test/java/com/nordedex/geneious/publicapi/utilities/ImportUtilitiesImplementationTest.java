/*
 * Checks that a FASTA import containing a letter the nucleotide alphabet rejects fails with a
 * DocumentImportException whose message names both the sequence and the residue. The two
 * setImplementation calls install the utility implementations before the static ImportUtilities
 * call is made.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jebl.util.ProgressListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ImportUtilitiesImplementationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void anInvalidResidueFailsTheImportWithItsOwnMessage() throws Exception {
        DocumentUtilitiesImplementation.setImplementation();
        ImportUtilitiesImplementation.setImplementation();
        File file = folder.newFile("bad.fasta");
        // Only the second record holds a non-nucleotide letter, Q.
        Files.write(file.toPath(), ">s1\nACGT\n>s2\nACQT\n".getBytes(StandardCharsets.UTF_8));
        try {
            // ThrowException makes the invalid sequence end the import with an exception, which
            // the catch block expects.
            ImportUtilities.importDocuments(file, new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.Sequences),
                    ImportUtilities.ActionWhenInvalid.ThrowException, ProgressListener.EMPTY);
            fail("an invalid residue fails the import");
        } catch (DocumentImportException e) {
            // The message is passed as the assertion text, so a failure shows what was actually
            // reported.
            assertTrue(e.getMessage(), e.getMessage().contains("s2") && e.getMessage().contains("'Q'"));
        }
    }
}
