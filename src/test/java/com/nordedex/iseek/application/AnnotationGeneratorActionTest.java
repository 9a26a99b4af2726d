/*
 * Tests AnnotationGeneratorAction, which runs one SequenceAnnotationGenerator over several
 * alignments and saves the results onto each document. SiteMarker counts its runs and returns one
 * result per sequence of the first document it gets, so a refused run leaves the count at 0 and a
 * full run over two alignments leaves it at 2. The save test works in a fresh child folder of the
 * local database and reads the stored alignments back to count annotations per sequence.
 */
package com.nordedex.iseek.application;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.nordedex.geneious.publicapi.components.DialogCloser;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import jebl.util.ProgressListener;

/**
 * The bulk run: an annotation generator run on several alignments at once saves its results on
 * each. A licensed-only generator (as every wrapper Sequence Annotator is) is refused without a licence.
 */
public class AnnotationGeneratorActionTest {

    /** Marks residues 1-2 of every sequence it is given; counts its runs. */
    private static class SiteMarker extends SequenceAnnotationGenerator {
        /**
         * Counts generate calls; it is atomic so that an increment made on another thread is seen
         * by the test.
         */
        final AtomicInteger runs = new AtomicInteger();

        public GeneiousActionOptions getActionOptions() {
            // setProOnly(true) marks the generator as licensed-only, which is what the refusal
            // test depends on.
            return new GeneiousActionOptions("Mark Sites").setProOnly(true);
        }

        public String getHelp() {
            return "";
        }

        public DocumentSelectionSignature[] getSelectionSignatures() {
            return new DocumentSelectionSignature[0];
        }

        /**
         * Only the first document is read, cast to an alignment, and one result is produced per
         * sequence in sequence order. With two alignments of two sequences each, there are two
         * runs returning two results apiece.
         */
        public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SelectionRange range, ProgressListener progress, Options options) throws DocumentOperationException {
            runs.incrementAndGet();
            List<AnnotationGeneratorResult> results = new ArrayList<AnnotationGeneratorResult>();
            for (int i = 0; i < ((SequenceAlignmentDocument) documents[0].getDocument()).getNumberOfSequences(); i++) {
                AnnotationGeneratorResult result = new AnnotationGeneratorResult();
                // The interval 1 to 2 covers the first two residues of each sequence.
                result.addAnnotationToAdd(new SequenceAnnotation("site", "misc_feature", new SequenceAnnotationInterval(1, 2)));
                results.add(result);
            }
            return results;
        }
    }

    /**
     * Two four-base nucleotide sequences named after the alignment, for example a1 and a2.
     */
    private static AnnotatedPluginDocument alignment(String name) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument(name, Arrays.asList(
                new DefaultNucleotideSequence(name + "1", "", "ACGT", new Date()),
                new DefaultNucleotideSequence(name + "2", "", "ACGA", new Date()))));
    }

    @Test
    public void withoutALicenceTheBulkRunIsRefused() {
        SiteMarker generator = new SiteMarker();
        try (DialogCloser dialogs = new DialogCloser(false)) {
            // A null event is enough; the count of 0 afterwards shows that generate was never
            // called.
            new AnnotationGeneratorAction(generator).getAction().actionPerformed(null);
        }
        assertEquals(0, generator.runs.get());
    }

    @Test
    public void theBulkRunSavesTheResultsOnEachAlignment() throws Exception {
        StartedServices.start();
        // A folder name made unique with nanoTime keeps this run's documents apart from those of
        // other runs.
        WritableDatabaseService folder = ISeekServices.getLocalDatabaseService().createChildFolder("Bulk " + System.nanoTime());
        List<AnnotatedPluginDocument> documents = Arrays.asList(folder.addDocumentCopy(alignment("a"), ProgressListener.EMPTY),
                folder.addDocumentCopy(alignment("b"), ProgressListener.EMPTY));
        SiteMarker generator = new SiteMarker();
        // Past the licence check and the "can't be undone" question: what the run does on its thread.
        assertEquals(2, new AnnotationGeneratorAction(generator).generateAndSaveResults(documents, documents, null, false, ProgressListener.EMPTY, true));
        // The returned 2 and the two runs both match the two alignments: one generate call each.
        assertEquals(2, generator.runs.get());
        // Reading the folder back checks what was stored, not the documents held in memory.
        List<AnnotatedPluginDocument> reloaded = folder.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
        assertEquals(2, reloaded.size());
        for (AnnotatedPluginDocument saved : reloaded) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) saved.getDocument();
            for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
                // Each sequence holds exactly one site annotation, so each result reached its
                // sequence and was saved only once.
                List<SequenceAnnotation> annotations = ((SequenceDocument) alignment.getSequence(i)).getSequenceAnnotations();
                assertEquals(saved.getName() + " sequence " + i, 1, annotations.size());
            }
        }
    }
}
