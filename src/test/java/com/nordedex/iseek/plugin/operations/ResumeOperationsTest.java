/*
 * Runs a two-half document operation through the operation registry to check quitting, shut-down
 * and resume. The first test starts the operation on its own thread and waits on a latch until the
 * first half has saved its resumable state. It then asks for shut-down confirmation, shuts
 * operations down, resumes from the local database, and polls the folder until the resumed half's
 * output appears. The second test builds a saved operation's XML by hand, appends a selection in
 * an older element layout, and checks that restoring gives each interval the index of its
 * sequence.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.publicapi.components.DialogCloser;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.application.StartedServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Quitting while an operation runs asks first; at shut-down a resumable operation is saved with its
 * database, and when the database is there again (the next start) it carries on from its saved state.
 */
public class ResumeOperationsTest {

    @BeforeClass
    public static void startServices() throws Exception {
        StartedServices.start();
    }

    /** Runs in two halves: the first saves its state and waits to be stopped; the resumed run finishes from the state. */
    static class TwoStepOperation extends DocumentOperation {
        /**
         * Counted down once by the first half, so the test thread knows the state is saved before
         * it asks to quit. Being static, it is shared by every instance, including the anonymous
         * subclass in the second test, and stays at zero once released.
         */
        static final CountDownLatch firstHalfRunning = new CountDownLatch(1);

        public GeneiousActionOptions getActionOptions() {
            return new GeneiousActionOptions("Two Steps");
        }

        public String getHelp() {
            return "";
        }

        public String getUniqueId() {
            return "ResumeOperationsTest.TwoSteps";
        }

        public DocumentSelectionSignature[] getSelectionSignatures() {
            return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, 1)};
        }

        public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progress, Options options,
                                     SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
            Element state = callback.getResumableState();
            if (state == null) {
                // The state is stored before the latch is released, so by the time the test shuts
                // operations down there is a step to save. The text "1" is what the resumed run
                // later puts into its result's name.
                callback.setResumableState(new Element("step").setText("1"));
                firstHalfRunning.countDown();
                // Polls every 20 ms until the progress listener reports cancellation. The loop has
                // no other exit but an interrupt, so the first half never adds a document.
                while (!progress.isCanceled()) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        // An interrupt ends the first half quietly, with no result and no
                        // exception.
                        return;
                    }
                }
                // A cancelled first half leaves by this exception rather than a normal return and
                // adds nothing, which is why the test still finds one document after shut-down.
                throw new DocumentOperationException.Canceled();
            }
            // The resumed half copies the input's residues into its result. With input ACGTTG and
            // state "1", it adds a sequence named "resumed from step 1" holding ACGTTG.
            String residues = ((SequenceDocument) documents[0].getDocument()).getSequenceString();
            callback.addDocument(new DefaultNucleotideSequence("resumed from step " + state.getText(), "", residues, new Date()), false, progress);
        }
    }

    /** Closes the dialogs shown while running, answering no; returns their titles. */
    private static List<String> closingDialogs(Runnable run) {
        // The closer is active only inside this try, and the titles are taken before it closes.
        try (DialogCloser dialogs = new DialogCloser(true)) {
            run.run();
            return dialogs.getTitles();
        }
    }

    @Test(timeout = 30000)
    public void quittingAsksAndAResumableOperationCarriesOnAfterwards() throws Exception {
        WritableDatabaseService local = ISeekServices.getLocalDatabaseService();
        // System.nanoTime makes the folder name unique, so the counts below see only this test's
        // documents in the shared local database.
        WritableDatabaseService folder = local.createChildFolder("Resume " + System.nanoTime());
        AnnotatedPluginDocument input = folder.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(
                new DefaultNucleotideSequence("input", "", "ACGTTG", new Date())), ProgressListener.EMPTY);
        TwoStepOperation operation = new TwoStepOperation();
        OperationRegistry.registerOperation(operation);
        final OperationManagerCallbackImplementation callback = new OperationManagerCallbackImplementation(folder, operation,
                Collections.singletonList(input), new Options(ResumeOperationsTest.class), null, null);
        // The operation runs on its own thread because its first half blocks until cancelled,
        // while the test thread has to stay free to ask about quitting and to shut down.
        Thread running = new Thread(() -> OperationRegistry.runOperation(callback));
        running.start();
        // Waits at most 10 s for the saved state. A false result fails the test here instead of
        // hanging it until the 30 s timeout.
        assertTrue(TwoStepOperation.firstHalfRunning.await(10, TimeUnit.SECONDS));

        final boolean[] quit = new boolean[1];
        // A one-element array lets the lambda hand back confirmShutdown's answer, because a local
        // captured by a lambda must be effectively final.
        List<String> titles = closingDialogs(() -> quit[0] = OperationRegistry.confirmShutdown());
        assertEquals(Collections.singletonList("Operations in progress"), titles);
        assertFalse("closing the question keeps the program running", quit[0]);

        // Shut-down while the first half polls must end the running thread within the 10 s join
        // below.
        OperationRegistry.shutDownOperations();
        running.join(10000);
        assertFalse(running.isAlive());
        assertTrue(folder.retrieve(com.nordedex.geneious.publicapi.databaseservice.Query.Factory.createBrowseQuery(), ProgressListener.EMPTY).size() == 1);

        // Resumes from the local database, the parent of the folder. The output is not there at
        // once, so the loop below polls for it.
        OperationRegistry.resumeFrom(local);
        List<AnnotatedPluginDocument> documents = Collections.emptyList();
        // Polls up to 200 times at 50 ms, about 10 s in all, and stops as soon as the folder holds
        // both the input and the resumed result.
        for (int i = 0; i < 200 && documents.size() < 2; i++) {
            Thread.sleep(50);
            documents = folder.retrieve(com.nordedex.geneious.publicapi.databaseservice.Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
        }
        assertEquals(2, documents.size());
        boolean resumed = false;
        for (AnnotatedPluginDocument document : documents) {
            // The result's name carries the saved step, so finding "resumed from step 1" shows the
            // run started from the saved state and not from scratch.
            resumed |= document.getName().equals("resumed from step 1");
        }
        assertTrue(resumed);
    }

    /** An operation saved with a selection in the older format is restored with it on the sequences it was run on. */
    @Test(timeout = 30000)
    public void aSelectionSavedInTheOlderFormatIsRestoredOnItsSequences() throws Exception {
        WritableDatabaseService folder = ISeekServices.getLocalDatabaseService().createChildFolder("Old selection " + System.nanoTime());
        List<AnnotatedPluginDocument> inputs = new ArrayList<AnnotatedPluginDocument>();
        for (String name : new String[]{"first", "second"}) {
            inputs.add(folder.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(
                    new DefaultNucleotideSequence(name, "", "ACGTTG", new Date())), ProgressListener.EMPTY));
        }
        // A distinct unique id registers this operation apart from the one the first test
        // registers.
        TwoStepOperation operation = new TwoStepOperation() {
            public String getUniqueId() {
                return "ResumeOperationsTest.OldSelection";
            }
        };
        OperationRegistry.registerOperation(operation);
        // toXML gives the saved form of a callback over the two inputs, and the older-format
        // selection is then added to it by hand.
        Element saved = new OperationManagerCallbackImplementation(folder, operation, inputs, new Options(ResumeOperationsTest.class), null, null).toXML();
        // The older layout has one selectionInterval per sequence. Each holds the interval 1..3
        // serialized under the name interval, plus the sequence's position in inputs as
        // sequenceIndex: 0 for first, 1 for second.
        Element oldSelection = new Element("SequenceSelection");
        for (int i = 0; i < inputs.size(); i++) {
            oldSelection.addContent(new Element("selectionInterval")
                    .addContent(XMLSerializer.classToXML("interval", new Interval(1, 3)))
                    .addContent(new Element("sequenceIndex").setText(Integer.toString(i))));
        }
        saved.addContent(oldSelection);

        // Restoring from the XML must map each older interval to its sequence, so the first
        // interval has index 0 and the second index 1.
        SequenceSelection selection = new OperationManagerCallbackImplementation(saved).getSelection();
        assertEquals(0, selection.getIntervals().get(0).getSequenceIndex().getSequenceIndex());
        assertEquals(1, selection.getIntervals().get(1).getSequenceIndex().getSequenceIndex());
    }
}
