/*
 * Supplies the actions offered on a writable database folder: getActions builds six folder actions
 * bound to one WritableDatabaseService, plus a seventh, a bulk test-document generator, in
 * development builds only. Each action's actionDone gathers input through dialogs on the calling
 * thread. Slow work such as export, deletion, colour changes, bulk creation and marking documents
 * read then runs on a new thread, or in a DelayDialog task whose UI updates are posted back with
 * invokeLater. Several actions call checkEnabled from their constructor so that the database root,
 * or a folder whose properties cannot change, shows them disabled. DeleteFolderAction is not in
 * the getActions list; its static canDeleteFolder and deleteFolder can be called directly. The
 * shared validateFolderName returns true for a rejected name after it has already shown the
 * reason, so callers treat true as "stop".
 */
package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.components.DelayDialog;
import com.nordedex.components.ServiceTreeComboBox;
import com.nordedex.core.documents.DocumentOperations;
import com.nordedex.core.services.ServicePanelManager;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.common.operations.OperationManagerListeners;
import com.nordedex.geneious.common.privateapi.FolderPermissions;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DocumentExportSupport;
import com.nordedex.iseek.application.GeneiousFileExporter;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.DeletedItemsManager;
import com.nordedex.iseek.application.ExportSettings;
import com.nordedex.utilities.FileChooser;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.DebugLog;

/**
 * Holds no state; the private constructor means instances come only from setImplemtation, which
 * hands one to the provider.
 */
public class WritableDatabaseServiceActions implements WritableDatabaseServiceActionsProvider.Implementation {

    private WritableDatabaseServiceActions() {}

    @Override
    public List<GeneiousAction> getActions(WritableDatabaseService service) {
        // This list order is the order returned to the caller; menu placement itself comes from
        // the position value each action passes to its options.
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(new NewFolderAction(service));
        actions.add(new MoveFolderAction(service));
        actions.add(new RenameFolderAction(service));
        actions.add(new SetColorAction(service));
        actions.add(new ExportFolderAction(service));
        actions.add(new MarkContentsUnreadFolderAction(service));

        // The bulk generator is added only when ProductInfo reports a development build, so
        // release menus never show it.
        if(ProductInfo.isDevelopmentBuild()) {
            actions.add(new CreateLotsOfDocuments(service));
        }

        return actions;
    }

    /**
     * Registers a new instance as the provider's implementation; this is the only path to the
     * private constructor.
     */
    public static void setImplemtation() {
        WritableDatabaseServiceActionsProvider.setImplementation(new WritableDatabaseServiceActions());
    }

    /**
     * Fills the folder with many generated or duplicated documents. Its options set how many
     * documents, the sequence size, the annotations, the tracks and the list membership.
     */
    public static class CreateLotsOfDocuments extends NordedexAction {
        private WritableDatabaseService service;

        public CreateLotsOfDocuments(WritableDatabaseService service) {
            super(new GeneiousActionOptions("Create lots of documents (dev only)").setInPopupMenu(true));
            this.service = service;
        }

        @Override
        public void actionDone(ActionEvent e) {
            // The options are rebuilt on each invocation; their ranges bound the input, for
            // example 1 to 99999999 documents, and 0 to 100 plain annotations and 0 to 100
            // annotations per track.
            final Options options = new Options(getClass());
            final Options.IntegerOption nDocumentsOption = options.addIntegerOption("numDocs", "Number of documents", 1, 1, 99999999);
            options.addLabel("If the folder contains a single document it will be duplicated. Otherwise a new document will be created");
            final Options.IntegerOption sequenceLengthOption = options.addIntegerOption("sequenceLength", "Sequence Length", 1000000, 1, Integer.MAX_VALUE);
            final Options.IntegerOption annotationCountOption = options.addIntegerOption("annotationCount", "Annotation Count", 0, 0, 100);
            annotationCountOption.setUnits("Max 100. Use 'Annotate & Predict->Create random annotations' for lots of and more realistic annotations");
            final Options.IntegerOption sequenceListCountOption = options.addIntegerOption("numSeqs", "Number of sequences in sequence list", 1, 1, 99999999);
            final Options.IntegerOption numberOfTracksOption = options.addIntegerOption("numberOfTracks", "Number of tracks", 0, 0, 99999999);
            final Options.IntegerOption annotationsPerTrackOption = options.addIntegerOption("annotationsPerTrack", "Annotations per track", 100, 0, 100);
            annotationsPerTrackOption.setUnits("Max 100. Use 'Annotate & Predict->Create random annotations' for lots of and more realistic annotations");
            final Options.BooleanOption identicalSequence = options.addBooleanOption("createIdenticalSequences", "Make all sequences identical (improves performance)", false);

            // Everything below runs only when the user confirms the dialog; cancelling creates
            // nothing.
            if(Dialogs.showOptionsDialog(options, "Create lots of documents", true)) {
                final int nDocuments = nDocumentsOption.getValue();
                final ProgressFrame progressFrame = new ProgressFrame("Creating lots of documents", "");
                // One subtask per requested document, so the progress bar advances by 1/nDocuments
                // for each document added.
                final CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressFrame, nDocuments);
                // The folder's current contents decide below whether an existing document is
                // cloned or new ones are generated.
                final List<AnnotatedPluginDocument> docsInFolder = service.retrieve("");

                // A fixed seed of 0 makes every run produce the same bases, annotation positions
                // and qualifiers.
                final Random random = new Random(0);
                final AnnotatedPluginDocument docToDuplicate;
                // Exactly one document in the folder means it is duplicated. Zero, or two or more,
                // means a document is generated from the options instead.
                if(docsInFolder.size() == 1) {
                    docToDuplicate = DocumentUtilities.duplicateDocument(docsInFolder.get(0), false);
                } else {
                    docToDuplicate = createDocument(sequenceLengthOption, annotationCountOption, sequenceListCountOption, numberOfTracksOption, annotationsPerTrackOption, random);
                }
                // The base name is captured once because the loop renames the same object each
                // time. Without it, names would pile up, as in "Doc 1 2" instead of "Doc 2".
                final String baseName = docToDuplicate.getName();
                Runnable runnable = new Runnable() {
                    public void run() {
                        long time = DebugLog.timestamp();
                        for (int i = 0; i < nDocuments; i++) {
                            // The subtask starts before the cancel check, so pressing cancel stops
                            // the loop before the next document is added rather than mid-add.
                            compositeProgressListener.beginSubtask("Creating document " + (i + 1) + " of " + nDocuments);
                            if(compositeProgressListener.isCanceled()) {
                                break;
                            }
                            AnnotatedPluginDocument toAdd = docToDuplicate;
                            // A fresh random document is generated per iteration only when the
                            // folder was empty and identical sequences were not requested.
                            // Iteration 0 always uses the document built above. If the folder held
                            // two or more documents, that single generated document is renamed and
                            // added every time.
                            if(i > 0 && !identicalSequence.getValue() && docsInFolder.size() == 0) {
                                toAdd = createDocument(sequenceLengthOption, annotationCountOption, sequenceListCountOption, numberOfTracksOption, annotationsPerTrackOption, random);
                            }
                            // Numbering is 1-based: with base name "Doc" and three documents, the
                            // names are "Doc 1", "Doc 2" and "Doc 3".
                            toAdd.setName(baseName + " " + (i + 1));

                            try {
                                // The same object may be passed here on every iteration, renamed
                                // between calls.
                                service.addDocumentCopy(toAdd, compositeProgressListener);
                            } catch (DatabaseServiceException e) {
                                // The first failure is reported and ends the loop, so later
                                // documents are not attempted.
                                ErrorLogger.reportError("Failed to create documents", e);
                                break;
                            }
                        }
                        // Reached after normal completion, cancellation or a reported failure, so
                        // the progress frame is closed in all three cases.
                        DebugLog.logElapsed(time, 0, "Create " + nDocuments + " documents");
                        progressFrame.setComplete();
                    }
                };
                // A separate thread keeps the event thread that ran the dialog free while possibly
                // millions of bases are generated and stored.
                Thread thread = new Thread(runnable);
                thread.setPriority(Thread.NORM_PRIORITY);
                thread.start();
            }
        }

        /**
         * Builds one random nucleotide sequence of the chosen length with random plain annotations
         * and optional annotated tracks. It returns that sequence wrapped as a document, or as a
         * sequence list when more than one member is asked for.
         */
        private AnnotatedPluginDocument createDocument(Options.IntegerOption sequenceLengthOption, Options.IntegerOption annotationCountOption, Options.IntegerOption sequenceListCountOption, Options.IntegerOption numberOfTracksOption, Options.IntegerOption annotationsPerTrackOption, Random random) {
            final int length = sequenceLengthOption.getValue();
            byte[] bytes = new byte[length];
            // Each byte is the ASCII code of one of A, G, C or T, picked uniformly by the seeded
            // generator.
            char[] bases = new char[]{'A', 'G', 'C', 'T'};
            for (int j = 0; j < length; j++) {
                bytes[j] = (byte)bases[random.nextInt(4)];
            }
            CharSequence charSequence = new ByteBackedCharSequence(bytes);
            charSequence = SequenceBuilder.createCompactCharSequence(charSequence);
            DefaultNucleotideSequence document = new DefaultNucleotideSequence("Doc", null, charSequence, null);
            int annotationCount = annotationCountOption.getValue();
            for (int j = 0; j < annotationCount; j++) {
                // annoLength lies in [0, min(10000, len) - 1] and annoPos in [0, len - annoLength
                // - 1], so every interval ends inside the sequence. For len 1, both draws use
                // nextInt(1), giving the interval 0 to 0.
                int annoLength = random.nextInt(Math.min(10000, charSequence.length()));
                int annoPos = random.nextInt(charSequence.length()-annoLength);
                document.addSequenceAnnotation(new SequenceAnnotation("Anno " + (j + 1), "TestAnnotation", new SequenceAnnotationInterval[] {
                        new SequenceAnnotationInterval(annoPos, annoPos+annoLength)
                }));
            }

            int numberOfTracks = numberOfTracksOption.getValue();
            int annosForTracks = annotationsPerTrackOption.getValue();

            for(int i = 0; i < numberOfTracks; i++) {
                // Each track gets its own annotation list, and annotation names restart at "Anno
                // 1" in every track.
                SequenceTrack sequenceTrack = new SequenceTrack("track " + (i + 1));
                List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
                for (int j = 0; j < annosForTracks; j++) {
                    int annoLength = random.nextInt(Math.min(10000, charSequence.length()));
                    int annoPos = random.nextInt(charSequence.length() - annoLength);
                    SequenceAnnotation annotation = new SequenceAnnotation("Anno " + (j + 1), "TestAnnotation", new SequenceAnnotationInterval[]{
                            new SequenceAnnotationInterval(annoPos, annoPos + annoLength, SequenceAnnotationInterval.Direction.none)
                    });

                    // Subtraction runs before the string append, so with len 1000 and annoPos 300
                    // the qualifier is "-200": values below the midpoint are negative and values
                    // above it are positive.
                    annotation.addQualifier("Heatmap Value",  annoPos - charSequence.length() / 2 + "");

                    // Clamped to at least 1 so sequences shorter than 50 bases do not divide by
                    // zero in the two qualifiers below.
                    int div = Math.max(1, charSequence.length() / 50);
                    annotation.addQualifier("All Positive Value",  "" + (charSequence.length() - annoPos) / div + 50);
                    annotation.addQualifier("All Negative Value","-" +  (charSequence.length() - annoPos) / div + 50 + "");

                    // This is the midpoint offset scaled by the length, roughly -0.5 to 0.5. With
                    // len 1000 and annoPos 300 it is (300 - 500) / 1000 = -0.2.
                    annotation.addQualifier("signedPValue",   ((double)annoPos - charSequence.length() / 2) / charSequence.length() + "");

                    // A two-valued text qualifier gives tracks a categorical field alongside the
                    // numeric ones.
                    annotation.addQualifier("Evenness",  annoPos % 2 == 0 ? "Even" : "Odd");

                    annotations.add(annotation);
                }
                sequenceTrack.setAnnotations(annotations);
                document.getTrackManager(false).addTrack(sequenceTrack);
            }


            final int listCount = sequenceListCountOption.getValue();
            AnnotatedPluginDocument docToAdd;
            // The list holds the original plus listCount - 1 copies. With listCount 3, the members
            // are "Doc", "Doc 1" and "Doc 2". Each copy passes through cloneAndFlushFileDataToDisk
            // before joining the list.
            if(listCount > 1) {
                List<NucleotideSequenceDocument> listMembers = new ArrayList<NucleotideSequenceDocument>();
                listMembers.add(document);
                for (int i = 1; i < listCount; i++) {
                    DefaultSequenceDocument duplicate = document.createCopy();
                    duplicate.setName("Doc " + i);
                    listMembers.add((NucleotideSequenceDocument)XMLSerializerImplementation.cloneAndFlushFileDataToDisk(duplicate));
                }
                docToAdd = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forNucleotideSequences(listMembers));
            } else {
                // A list count of 1 skips the list wrapper entirely, and only the single sequence
                // is wrapped.
                docToAdd = DocumentUtilities.createAnnotatedPluginDocument(document);
            }
            return docToAdd;
        }

    }



    /**
     * Exports a folder and all of its subfolders to one .geneious file. The file is chosen on the
     * calling thread; the document search, the export options dialog and the export itself then
     * run on a background thread.
     */
    public static class ExportFolderAction extends NordedexAction {

        private static final String THING_IN_PROGRESS_NAME = "Export Folder";
        private WritableDatabaseService service;

        public ExportFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Export Folder...", "Export folder and subfolders", null, null, GeneiousActionOptions.MainMenu.Export, true, false, null, false, 0.47));
            this.service = service;
        }

        @Override
        public void actionDone(ActionEvent e) {
            // A null result means the save chooser was cancelled, so no thread is started.
            final File exportFile = DocumentExportSupport.chooseSaveFile("Export", "Export Folder", service.getFolderName(), ".geneious", "Geneious (*.geneious)");
            if (exportFile == null) {
                return;
            }

            Thread thread = new Thread("export document folder") {
                @Override
                public void run() {
                    // A null result covers cancellation and a failed search. Returning here skips
                    // operationStarted, so the start and finish notifications are sent only for
                    // exports that actually begin.
                    final ExportSettings settings = getLocalDatabaseExporterOptions();
                    if(settings == null) {
                        return;
                    }
                    OperationManagerListeners.operationStarted(THING_IN_PROGRESS_NAME);

                    // The finally block below completes this frame and sends operationFinished
                    // even if exportToFile throws, keeping the two notifications paired.
                    ProgressFrame exportProgressFrame = new ProgressFrame(THING_IN_PROGRESS_NAME, "");
                    try {
                        FileChooser.Exporter exporter = new FileChooser.Exporter() {
                            // Returns true on success. A DatabaseServiceException is reported as a
                            // warning and turned into false instead of being thrown out of the
                            // exporter.
                            public boolean exportify(File chosenFile) {
                                try {
                                    // The folder export reports to its own progress frame,
                                    // separate from the outer frame that is owned by exportToFile.
                                    ProgressFrame folderProgressFrame = new ProgressFrame("Exporting folder", "Exporting folder");
                                    DocumentExportSupport.exportFolder(chosenFile, service, folderProgressFrame, settings);
                                    return true;
                                } catch (DatabaseServiceException e) {
                                    ErrorLogger.reportError(e, false, "Failed to Export Documents", Dialogs.DialogIcon.WARNING);
                                    return false;
                                }
                            }
                        };
                        FileChooser.exportToFile(exporter, exportFile, exportProgressFrame, false);
                    } finally {
                        exportProgressFrame.setComplete();
                        OperationManagerListeners.operationFinished(THING_IN_PROGRESS_NAME);
                    }
                }
            };
            thread.setPriority(Thread.NORM_PRIORITY);
            thread.start();
        }

        /**
         * Collects the URNs of every document in the folder tree, then asks for export options
         * when there are any. It returns null if the user cancels at either stage or the search
         * fails.
         */
        private ExportSettings getLocalDatabaseExporterOptions() {
            Set<URN> docs = new LinkedHashSet<URN>();
            ProgressFrame progressFrame = new ProgressFrame("Finding Documents to Export", "");
            try {
                getAllDocumentUrnsInFolderAndSubFolders(docs, service, progressFrame);
            } catch (DatabaseServiceException e ) {
                // An exception raised after the user cancelled is treated as the cancel itself, so
                // no error dialog is shown.
                if (progressFrame.isCanceled()) {
                    return null;
                }
                Dialogs.showMessageDialog("Can't export - " + e.getMessage(), "Can't export", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
                progressFrame.setComplete();
                return null;
            }
            progressFrame.setComplete();
            // The recursive search returns early on cancel without throwing, so cancellation must
            // be checked again after it completes normally.
            if (progressFrame.isCanceled()) {
                return null;
            }
            ExportSettings settings = new ExportSettings();

            // When no options object is produced, the default ExportSettings are returned without
            // showing a dialog.
            final GeneiousFileExporter.ExportOptions exportOptions = GeneiousFileExporter.createExportOptions(docs);
            if (exportOptions != null) {
                final AtomicBoolean cancelled = new AtomicBoolean(false);
                // The options dialog is shown through invokeNowOrWait, which blocks this worker
                // thread until the dialog closes. The AtomicBoolean carries the cancel result out
                // of the Runnable.
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        if(!Dialogs.showOptionsDialog(exportOptions, "Export Folder", true, null)) {
                            cancelled.set(true);
                        }
                    }
                });
                if (cancelled.get()) {
                    return null;
                }
                // Records the export version the user picked together with the running major
                // version.
                settings.setSupportedVersions(exportOptions.getExportVersion(), Geneious.getMajorVersion());
            }
            return settings;
        }

        /**
         * Walks the service tree depth-first, adding document URNs to docs. The LinkedHashSet
         * keeps first-seen order and drops a URN seen twice. Only DatabaseService nodes contribute
         * documents, but every node's children are searched.
         */
        private void getAllDocumentUrnsInFolderAndSubFolders(Set<URN> docs, GeneiousService searchService, ProgressListener progressListener) throws DatabaseServiceException {
            List<GeneiousService> allGeneiousServices = searchService.getChildServices();
            // Progress is split into one share for this node's own documents plus one per child.
            // With two children, each of the three shares is a third of the parent's range.
            CompositeProgressListener composite = new CompositeProgressListener(progressListener, allGeneiousServices.size() + 1);
            if (searchService instanceof DatabaseService) {
                DatabaseService service = (DatabaseService)searchService;
                final String searchMessage = "Searching in " + searchService.getName();
                composite.setMessage(searchMessage);
                // Prefixes each message from the retrieve with this folder's search text, for
                // example "Searching in Samples: " followed by the inner message.
                ProgressListener childListener = new ProgressListener.Wrapper(composite) {
                    @Override
                    protected void _setMessage(String message) {
                        super._setMessage(searchMessage + ": " + message);
                    }
                };
                List<AnnotatedPluginDocument> foundDocs = service.retrieve(Query.Factory.createBrowseQuery(), childListener);
                // On cancel the method returns with docs only partly filled; callers must check
                // isCanceled rather than trust the set.
                if (composite.isCanceled()) {
                    return;
                }
                for(AnnotatedPluginDocument doc : foundDocs) {
                    docs.add(doc.getURN());
                }
                // A writable folder's view document is exported too, when it has one.
                if (service instanceof WritableDatabaseService) {
                    AnnotatedPluginDocument descriptionDocument = ((WritableDatabaseService)service).getFolderViewDocument();
                    if (descriptionDocument != null) {
                        docs.add(descriptionDocument.getURN());
                    }
                }
            }
            for (GeneiousService child : allGeneiousServices) {
                // The next share begins before the cancel check and the recursive call, so a
                // cancel stops the walk before the next child is searched.
                composite.beginNextSubtask();
                if (composite.isCanceled()) {
                    return;
                }
                getAllDocumentUrnsInFolderAndSubFolders(docs, child, composite);
            }
        }


    }


    /**
     * Creates a child folder under the bound folder, proposing a unique default name first.
     */
    public static class NewFolderAction extends NordedexAction {

        public static final String NAME = "New Folder...";
        private WritableDatabaseService service;

        public NewFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions(NAME, "Create a new local folder", StandardIcons.folder.getIcons(), null, GeneiousActionOptions.MainMenu.File, true, false, null, false, 0.41));
            this.service = service;
        }

        @Override
        public void actionDone(ActionEvent e) {
            // A null result means the dialog was cancelled or the name was rejected, and the
            // rejection has already been shown.
            final String folderName = askUserForNewFolderName(service, null);
            if (folderName == null) {
                return;
            }

            DelayDialog.executeTask(null, "Creating Folder", new Runnable() {
                public void run() {
                    // The name is checked against existing children first; if one exists, a
                    // warning that the user can switch off is shown instead of creating anything.
                    final GeneiousService newChild = service.getChildService(folderName);
                    if (newChild == null) {
                        try {
                            service.createChildFolder(folderName);
                            // After creation, the parent is expanded and the new child, looked up
                            // again by name, is shown in bold. This is posted to the event thread
                            // because it touches the service tree.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    ((ISeekFrame)GuiUtilities.getMainFrame()).getServiceTree().expandService(service);
                                    ((ISeekFrame)GuiUtilities.getMainFrame()).getServiceTree().boldifyService(service.getChildService(folderName));
                                }
                            });
                        } catch (final DatabaseServiceException e1) {
                            // Besides the stack trace, the user sees the exception message in a
                            // dialog posted to the event thread.
                            e1.printStackTrace();
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    Dialogs.showMessageDialog("can't create folder: " + e1.getMessage());
                                }
                            });
                        }
                    } else {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                Dialogs.showOkDialogWithDontShowAgain(null, "warn_folder_exists_on_create", "Folder " + folderName + " already exists", "Folder already exists");
                            }
                        });
                    }
                }
            });

        }

        /**
         * Helper method for many classes that want to ask the user for a new folder name.
         * Inspects the existing folder names to help pick a default new folder name that is not a duplicate
         * @param service The WritableDatabaseService interrogate for folder names
         * @param parent The parent dialog to use when launching the Dialogs.showTextFieldDialog
         * @return The new folder name or null if the user has cancelled
         */
        public static String askUserForNewFolderName(WritableDatabaseService service, Dialog parent) {
            // Only writable child folders count as taken, and the comparison is case-sensitive.
            // "New Folder" is exactly 10 characters, so substring(0, 10) strips any earlier
            // suffix. If "New Folder" and "New Folder 1" exist, the proposal moves to "New Folder
            // 1", then to "New Folder 2".
            String proposed = "New Folder";
            List<GeneiousService> childServices = service.getChildServices();

            if (childServices != null) {
                List<String> childDbServiceNames = new ArrayList<String>();
                for (GeneiousService child : childServices) {
                    if (child instanceof WritableDatabaseService) {
                        childDbServiceNames.add(((WritableDatabaseService)child).getFolderName());
                    }
                }
            
                int count = 1;
                while (childDbServiceNames.contains(proposed)) {
                    proposed = proposed.substring(0, 10) + " " + count++;
                }
            }

            // The entered text is validated without trimming, and validateFolderName shows the
            // reason before null is returned.
            String newFolder = Dialogs.showTextFieldDialog("New Folder Name:", proposed, "Create New Folder", parent);
            //return folder name if it passes validation, null otherwise
            return newFolder != null && !validateFolderName(newFolder) ? newFolder : null;
        }
    }

    /**
     * Removes the bound folder through its writable parent on a background thread, after an
     * optional confirmation.
     */
    public static class DeleteFolderAction extends NordedexAction {

        public static final String NAME = "Delete Folder";

        private WritableDatabaseService service;

        public DeleteFolderAction(WritableDatabaseService service) {
            // The position comes from a static method because super must be called before any
            // instance member is available.
            super(new NordedexActionOptions(NAME, "Delete this local folder", null, null, GeneiousActionOptions.MainMenu.File, true, false, null, false, getMenuPosition()));
            this.service = service;
            checkEnabled();
        }

        public void actionDone(ActionEvent e) {
            deleteFolder(service);
        }

        public void checkEnabled() {
            setEnabled(canDeleteFolder(service));
        }

        /**
         * False when the parent is missing or not writable, as for a database root. Otherwise the
         * parent decides by the folder's name.
         */
        public static boolean canDeleteFolder(WritableDatabaseService service) {
            WritableDatabaseService parent = getParent(service);
            return parent != null && parent.canRemoveChildFolder(service.getFolderName());
        }
        
        public static void deleteFolder(final WritableDatabaseService folder) {

            // Checked again here because deleteFolder is public and can be called without the
            // action's enabled state being checked.
            if (!canDeleteFolder(folder)) {
                Dialogs.showMessageDialog("Can't delete folder " + folder.getFolderName());
                return;
            }

            boolean permitted = true;

            // No prompt appears when FolderPermissions.canDelete returns true. Otherwise the user
            // must choose Yes in a warning dialog whose default button is No.
            if (!FolderPermissions.canDelete(folder)) {
                // The double-brace form is an anonymous subclass whose initializer sets the
                // default button before the dialog is shown.
                permitted = Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.YES_NO, "Confirm delete?", null, Dialogs.DialogIcon.WARNING) {{
                    setDefaultButton(Dialogs.NO);
                }},"Are you sure you want to delete the folder " + folder.getFolderName() + "?\n\n<b>All contents of this folder will be lost and cannot be recovered.</b>") == Dialogs.YES;
            }
            if (permitted) {
                Thread thread = new Thread("Delete Folder") {
                    @Override
                    public void run() {
                        ProgressFrame progressFrame = new ProgressFrame("Delete Folder", "Deleting Folder", GuiUtilities.getMainFrame());
                        progressFrame.setIndeterminateProgress();
                        try {
                            // The parent is looked up again on the worker thread. If it is gone,
                            // only a warning is logged, and the finally block still closes the
                            // progress frame.
                            WritableDatabaseService parent = getParent(folder);
                            if (parent == null) {
                                DebugLog.warn("Can't find parent folder of " + folder.getName());
                                return;
                            }
                            // The parent removes the child by folder name and reports progress to
                            // the indeterminate frame.
                            parent.removeChildFolder(folder.getFolderName(), progressFrame);
                        } catch (DatabaseServiceException e1) {
                            Dialogs.showMessageDialog("Can't delete folder: " + e1.getMessage());
                        } finally {
                            progressFrame.setComplete();
                        }
                    }
                };
                thread.setPriority(Thread.NORM_PRIORITY);
                thread.start();
            }
        }

        /**
         * Returns null when there is no parent service or the parent is not writable, which makes
         * canDeleteFolder false.
         */
        private static WritableDatabaseService getParent(WritableDatabaseService folder) {
            GeneiousService parentService = folder.getParentService();
            if(parentService instanceof WritableDatabaseService) {
                return (WritableDatabaseService) parentService;
            }
            return null;
        }

        /**
         * A fixed value that places this item among the other folder actions; the others use
         * positions from 0.41 to 0.47.
         */
        public static double getMenuPosition() {
            return 0.43;
        }
    }

    /**
     * Moves the bound folder under another writable folder chosen from the whole database tree.
     */
    public static class MoveFolderAction extends NordedexAction {
        private WritableDatabaseService service;

        public MoveFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Move Folder...", "Move this folder to another folder", null, null, GeneiousActionOptions.MainMenu.File, true, false, null, false, 0.45));
            this.service = service;
            checkEnabled();
        }

        public void actionDone(ActionEvent e) {
            // The picker starts at the database root, and the filter admits only writable folders
            // that service.canMoveTo accepts.
            GeneiousService[] servicesToDisplay = new GeneiousService[]{service.getDatabaseRoot()};
            ServiceTreeComboBox.Filter filter = new ServiceTreeComboBox.Filter(){
                public boolean isTrue(GeneiousService object) {
                    if (!(object instanceof WritableDatabaseService)) {
                        return false;
                    }
                    WritableDatabaseService dbService = (WritableDatabaseService) object;
                    return service.canMoveTo(dbService);
                }
            };
            ServiceTreeComboBox serviceTreeComboBox = new ServiceTreeComboBox(servicesToDisplay, filter, null, true);
            if (Dialogs.showInputDialog("Select folder to move to:", "Move Folder", null, new JComponent[]{serviceTreeComboBox})) {
                // The cast relies on the filter admitting only WritableDatabaseService nodes.
                WritableDatabaseService destination = (WritableDatabaseService)serviceTreeComboBox.getSelectedService();
                try {
                    // A child with the same folder name in the destination stops the move with a
                    // message before anything changes.
                    if (destination.getChildService(service.getFolderName()) != null) {
                        Dialogs.showMessageDialog("Cannot move to folder " + destination.getFolderName() + " because it already contains a folder named " + service.getFolderName());
                        return;
                    }
                    // Read before moveTo so that it identifies where the folder lived before the
                    // move.
                    String sourceParentId = service.getParentService().getUniqueID();
                    service.moveTo(destination);
                    // When the destination is the trash, the moved folder is looked up there by
                    // name, and its former parent is recorded for later restoring.
                    if (destination.getUniqueID().equals(DeletedItemsManager.getTrashServiceId())) {
                        DeletedItemsManager.recordOriginalLocation(destination.getChildService(service.getFolderName()), sourceParentId);
                    }
                } catch (DatabaseServiceException e1) {
                    ErrorLogger.reportError("Failed to move folder", e1);
                }
            }
        }

        public void checkEnabled() {
            // Disabled for the database root itself, compared by identity, and for folders that do
            // not allow property changes.
            setEnabled(service.getDatabaseRoot() != service && service.allowChangingFolderProperties());
        }
    }

    /**
     * Renames the bound folder after checking the name's characters and its siblings' names, then
     * selects the renamed folder.
     */
    public static class RenameFolderAction extends NordedexAction {
        private WritableDatabaseService service;

        public RenameFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Rename Folder...", "Rename this local folder", null, null, GeneiousActionOptions.MainMenu.File, true, false, null, false, 0.44));
            this.service = service;
            checkEnabled();
        }

        public void actionDone(ActionEvent e) {
            // The current name is prefilled. A null result means the dialog was cancelled;
            // otherwise the text is trimmed before it is validated.
            String name = (String) JOptionPane.showInputDialog(GuiUtilities.getMainFrame(), "New folder name:", "Rename Folder", JOptionPane.PLAIN_MESSAGE, null, null, service.getFolderName());
            if (name == null) return;
            name = name.trim();

            //validate for illegal characters
            if (validateFolderName(name)) {
                return;
            }

            final GeneiousService parent = service.getParentService();

            // Sibling names are compared ignoring case, and the folder itself is skipped. Renaming
            // "abc" to "ABC" is allowed, but choosing a name a sibling already has in another case
            // is refused.
            for (GeneiousService s : parent.getChildServices()) {
                if (s instanceof WritableDatabaseService) {
                    WritableDatabaseService db = (WritableDatabaseService)s;
                    if (s != service && db.getFolderName().equalsIgnoreCase(name)) {
                        Dialogs.showMessageDialog("Could not rename folder because the name already exists", "Rename Failed", null, Dialogs.DialogIcon.INFORMATION);
                        return;
                    }
                }
            }
            try {
                // The name is copied into a final local so the Runnable below can use it.
                final String finalName = name;
                service.renameFolder(finalName);
                // The renamed folder is found later among the parent's children by tree label or
                // name, and the last match wins. It is then selected through the panel manager by
                // its unique ID.
                ThreadUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        WritableDatabaseService renamedService = null;
                        for (GeneiousService s : parent.getChildServices()) {
                            if (finalName.equals(s.getServiceTreeLabel(false, false)) ||finalName.equals(s.getName())) {
                                renamedService = (WritableDatabaseService) s;
                            }
                        }
                        assert renamedService != null;
                        ServicePanelManager.getInstance().setSelectedServices(java.util.Collections.singletonList(ServicePanelManager.getServiceById(renamedService.getUniqueID())), null, false);
                    }
                });
            } catch (DatabaseServiceException e1) {
                ErrorLogger.reportError("Failed to rename folder", e1);
            }
        }

        public void checkEnabled() {
            setEnabled(service.getDatabaseRoot() != service && service.allowChangingFolderProperties());
        }

    }

    /**
     * Returns true when the name is rejected, after showing why. FileUtilities.isFileNameAllowed
     * gives null for an allowed name, and an empty name replaces any such message with "Folder
     * name cannot be empty".
     */
    private static boolean validateFolderName(String name) {
        String message = FileUtilities.isFileNameAllowed(name);
        if (name.equals("")) {
            message = "Folder name cannot be empty";
        }
        if (message != null) {
            Dialogs.showMessageDialog(message, "Invalid Name", null, Dialogs.DialogIcon.INFORMATION);
            return true;
        }
        return false;
    }

    /**
     * Changes the folder's colour through a chooser; picking the chooser's clear option removes
     * the colour.
     */
    public static class SetColorAction extends NordedexAction {
        private WritableDatabaseService service;

        public SetColorAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Set Folder Color...", "Change the color for this folder", IconUtilities.getIcons("colorPalette_16.png"), null, GeneiousActionOptions.MainMenu.File, true, false, null, true, 0.441));
            this.service = service;
            checkEnabled();
        }

        public void actionDone(ActionEvent e) {
            // The chooser opens on the current colour. A null result means the user cancelled and
            // nothing happens.
            final Color color = GuiUtilities.getUserSelectedColor(service.getColor(false), null, "Choose Color", true);
            if (color != null) {
                new Thread("setColor on database") {
                    public void run() {
                        // The CLEAR marker is compared by identity and mapped to null, which
                        // removes the colour. The update runs off the calling thread.
                        service.setColor(color == GuiUtilities.CLEAR ? null : color);
                    }
                }.start();
            }
        }

        public void checkEnabled() {
            // Always enabled, unlike the other folder actions.
            setEnabled(true);
        }
    }

    /**
     * Marks every unread document returned by the folder's retrieve as read, with progress shown
     * and a Stop button.
     */
    public static class MarkContentsUnreadFolderAction extends NordedexAction {
        private WritableDatabaseService service;

        public MarkContentsUnreadFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Mark All as Read", "Mark all documents in this folder and any subfolders as read", null, null, GeneiousActionOptions.MainMenu.NotPresent, true, false, null, false, 0.46));
            this.service = service;
        }

        @Override
        public void actionDone(ActionEvent e) {
            final ProgressFrame progressFrame = new ProgressFrame("Marking documents read", "Marking documents as read...");
            progressFrame.setCancelButtonLabel("Stop");
            Thread thread = new Thread("Marking contents of " + service.getFolderName() + " as read") {
                @Override
                public void run() {
                    progressFrame.setMessage("Collecting unread documents");
                    progressFrame.setIndeterminateProgress();
                    // The frame shows indeterminate progress while the unread documents are
                    // collected, then switches to one subtask per document.
                    List<AnnotatedPluginDocument> unreadDocuments = getUnreadDocuments();
                    if(unreadDocuments.size() > 0) {
                        progressFrame.setMessage("Marking " + unreadDocuments.size() + " documents as read...");
                        String lastMarkedName = null;
                        int failures = 0;
                        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressFrame, unreadDocuments.size());
                        for (AnnotatedPluginDocument document : unreadDocuments) {
                            compositeProgress.beginSubtask();
                            // A false result counts as a failure, and the name kept is always that
                            // of the most recent failing document.
                            boolean wasSuccess = document.setUnread(false);
                            if (!wasSuccess) {
                                lastMarkedName = document.getName();
                                failures++;
                            }
                            // A true result from setComplete ends the loop, leaving the remaining
                            // documents unread.
                            if(compositeProgress.setComplete()) {
                                break;
                            }
                        }
                        if (failures > 0) {
                            String message;
                            // A single failure names the document; more give a count. Three
                            // failures give "Failed to mark 3 documents as read."
                            if (failures == 1) {
                                message = "Could not mark " + lastMarkedName + " as read";
                            } else {
                                message = "Failed to mark " + failures + " documents as read.";
                            }
                            Dialogs.showMessageDialog(message, failures > 1 ? "Some documents" : "Document could not be marked read", null, Dialogs.DialogIcon.INFORMATION);
                        }
                    } else {
                        // The frame is completed before the message, so the progress window closes
                        // before the notice appears.
                        progressFrame.setComplete();
                        Dialogs.showMessageDialog("No unread documents found in " + service.getFolderName(), "No unread documents", null, Dialogs.DialogIcon.INFORMATION);
                    }
                }
            };
            thread.setPriority(Thread.NORM_PRIORITY);
            thread.start();
        }

        /**
         * Filters the folder's retrieved documents by isUnread, keeping their retrieval order.
         */
        private List<AnnotatedPluginDocument> getUnreadDocuments() {
            List<AnnotatedPluginDocument> unread = new ArrayList<AnnotatedPluginDocument>();
            List<AnnotatedPluginDocument> all = service.retrieve("");
            for (AnnotatedPluginDocument document : all) {
                if (document.isUnread()) {
                    unread.add(document);
                }
            }
            return unread;
        }
    }

    /**
     * Delegates straight to DocumentOperations.markDeleting with the same document and flag.
     */
    public void setPossiblyDeletingDocument(AnnotatedPluginDocument document, boolean possiblyDeleting) {
        DocumentOperations.markDeleting(document, possiblyDeleting);
    }
}
