package com.nordedex.iseek.plugin.fileimport;

import ca.weblite.objc.Proxy;

import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.iseek.plugin.DocumentSaver;
import com.nordedex.iseek.plugin.PluginInstaller;
import com.nordedex.iseek.plugin.ProOnlyException;
import com.nordedex.iseek.standard.preferences.IseekPreferences;
import com.nordedex.utilities.AutoreleasePool;
import com.nordedex.utilities.FileChooser;
import com.nordedex.utilities.FileChooser.FileChooserResult;
import com.google.common.collect.ListMultimap;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

import jebl.math.MachineAccuracy;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.util.SimpleListener;

import unnamed.DebugLog;
import unnamed.DeferredListenerManager;
import unnamed.ImportSettings;

/**
 * Entry point for importing files into the destination folders. All import state lives in static
 * fields shared by every caller.
 */
public final class FileImportManager {

    /**
     * Shared by all imports. importFileSet sets its default importer index before each run.
     */
    private static ImportManager importManager = new ImportManager();
    /**
     * Files double-clicked before startup finished. Non-null once the startup listener has been
     * registered.
     */
    private static List<File> pendingFiles;

    public static void registerImporter(DocumentFileImporter importer) {
        importManager.addImporter(importer);
    }

    /**
     * Guarded by the FileImportManager class lock. Once true, double-clicked files are handled at
     * once instead of being queued.
     */
    private static boolean initialised = false;

    private static final String dontAskImportKey = "dontAskImportAfterInitialised";

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(FileImportManager.class);
    }

    /**
     * Plugin files are installed rather than imported. Before startup they are queued and all
     * handled together once startup is complete.
     */
    public static void importOnDoubleClick(final File f) {
        synchronized(FileImportManager.class) {
            if (initialised) {
                if(f.getName().endsWith(".gplugin")){
                    PluginInstaller.install(f, null);
                }
                else {
                    // Imported on a new thread so the caller is not held while destination prompts
                    // and the import run.
                    new Thread("Import from double click") {
                        public void run() {
                            importFiles(Collections.singletonList(f));
                        }
                    }.start();
                }
            } else {
                // Only the first early file registers the startup listener. Later files are just
                // added to the list that listener will drain.
                if (pendingFiles == null) {
                    pendingFiles = new ArrayList<File>();
                    pendingFiles.add(f);

                    DeferredListenerManager.addStartupListener(new SimpleListener() {
                        public void objectChanged() {
                                List<File> docsToImport = new ArrayList<File>();
                                synchronized (FileImportManager.class) {
                                    // Stops the queued files being handled a second time if the
                                    // listener fires again.
                                    if (initialised) {
                                        return;
                                    }
                                    // Set while still holding the lock, so a concurrent double
                                    // click either lands in pendingFiles before the drain or is
                                    // handled directly. It is never lost.
                                    initialised = true;
                                    for(final File f : pendingFiles){
                                        if(f.getName().endsWith(".gplugin")){
                                            PluginInstaller.install(f, null);
                                        }
                                        else {
                                            docsToImport.add(f);
                                        }
                                    }
                                }
                                if(!docsToImport.isEmpty()){
                                    importFiles(docsToImport);
                                }
                        }
                    });
                } else {
                    pendingFiles.add(f);
                }
            }
        }
    }
    
    private final static Object folderLock = new Object(); // Serialises the destination folder prompts
    /**
     * Asks for a destination unless the user chose not to be asked again or there is no user
     * interface. In that case service stays null, and importAndSelect resolves the destination itself.
     */
    private static void importFiles(List<File> files) {
        // Used in the prompt. For example, one file shows "seqs.fa" and three files show "3
        // files".
        String description = files.size() == 1 ? files.get(0).getName() : (files.size() + " files") ;

        WritableDatabaseService service = null;

        Preferences preferences = getPreferences();

        // Without a user interface nobody can answer: the default destination is used.
        if(!preferences.getBoolean(dontAskImportKey, false) && !Geneious.isHeadless()) {
            AtomicBoolean dontAskAgain = new AtomicBoolean(false);
            // Several double-click threads can get here at once. The lock makes their folder
            // prompts appear one after another instead of together.
            synchronized(folderLock) {
                service = DocumentSaver.resolveDestination(true, null, "<html>Choose folder to import <b>" + description + "</b> to:</html>", dontAskAgain);
            }

            // The user cancelled the folder prompt, so nothing is imported.
            if(service == null) {
                return;
            }

            if(dontAskAgain.get()) {
                preferences.putBoolean(dontAskImportKey, true);
            }
        }
        importFilesInBackground(new FileChooser.FileChooserResult() {
                    public File[] getFiles() {
                        return files.toArray(new File[files.size()]);
                    }
                    public int getDefaultImporterIndex() {
                        return -1;
                    }
                }, service);
    }


    public static void importDirectoryInBackground(final File directory, final WritableDatabaseService service, final int importerIndex) {
        Runnable r = new Runnable() {
            public void run() {
                importDirectory(directory, service, importerIndex);
            }
        };

        new Thread(r, ".import directory").start();
    }

    /**
     * Strips the directory prefix and the following separator. For example, dir /a/b and file
     * /a/b/c/x.fa give "c/x.fa". Paths outside dir are returned in full.
     */
    private static String relativePath(File dir, File f) {
        String fp = f.getAbsolutePath();
        String rootPath = dir.getAbsolutePath();
        if(fp.startsWith(rootPath)) {                
            return fp.substring(rootPath.length() + 1);
        }
        else {
            return fp;
        }
    }

    /**
     * Called both before and after each import. Choices remembered during one import therefore
     * never carry over into the next.
     */
    private static void resetImportDialogPreferences() {
        Dialogs.resetDialogPreference("importCurrentSequencesAsAlignmentRatherThanAsSeparateSequences");
        FastaImporter.rememberedChoice = null;
    }

    private static void importDirectory(final File directory, WritableDatabaseService parentFolder, final int importerIndex) {
        long time = DebugLog.startTiming();

        final ProgressFrame progressFrame = new ProgressFrame("Importing Directory", "Importing directory");

        // Collects files whose format could not be decided. They are listed to the user once the
        // whole tree is done.
        List<File> toSkip = new ArrayList<File>();

        resetImportDialogPreferences();
        try {
            // Canceling ends the whole tree quietly. Other failures are reported, and the files
            // imported so far remain.
            importDirectoryRecursively(directory, parentFolder, importerIndex, progressFrame, toSkip);
        }
        catch(DocumentImportException.Canceled e) {
            progressFrame.cancel();
        } catch (DocumentImportException e) {
            ErrorLogger.showError(e, true);
        } catch (DatabaseServiceException e) {
            ErrorLogger.showError(e, true);
        } finally {
            resetImportDialogPreferences();
            progressFrame.setComplete();}

        // Runs after the progress frame is complete, on both the success and failure paths.
        ImportSettings.finishImport();

        DebugLog.logIfSlow(time, 1000, "ImportDirectory");
        if(!toSkip.isEmpty()) {
            StringBuilder builder =new StringBuilder("<html>The import format for these files is unknown or ambiguous.<br/>Use Import From File or Multiple Files to select an import format for each file.<br/><br/>");
            for (File file : toSkip) {
                builder.append("<br/>").append(relativePath(directory, file));
            }
            Dialogs.showMessageDialog(builder.toString(), "Import Directory skipped files");
        }
    }

    /**
     *
     * @param directory The directory to recursively import files from
     * @param parentFolder The DatabaseService to access the directory in
     * @param importerIndex The index of the DocumentFileImporter to use to import files, or -1
     * @param progressListener A ProgressListener to report the status of the import
     * @param toSkip Files that were not imported will be added to this list.
     * @throws DatabaseServiceException If there is an error with the destination folder
     * @throws DocumentImportException If there is an error reading a document
     */
    static void importDirectoryRecursively(final File directory, WritableDatabaseService parentFolder, final int importerIndex,
                                           ProgressListener progressListener, List<File> toSkip) throws DatabaseServiceException, DocumentImportException {
        // Mirrors the directory tree as nested child folders under the destination. Returns
        // without importing if no destination is chosen.
        if(parentFolder == null) {
            parentFolder = DocumentSaver.resolveDestination(false, null, null, null);
        }

        if(parentFolder != null) {
            parentFolder = parentFolder.createChildFolder(directory.getName());
        }
        if(parentFolder == null) {
            return;
        }

        // Hidden entries, meaning names starting with ".", are skipped. Regular files are left to
        // DirectoryFileSource.
        File[] subdirectories = directory.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return !pathname.getName().startsWith(".") && pathname.isDirectory();
            }
        });

        // listFiles returns null for a missing or unreadable directory, as opposed to an empty
        // array for an empty one.
        if(subdirectories == null) {
            throw new DocumentImportException("Could not find or could not read directory '" + directory.getAbsolutePath() + "'");
        }

        // Splits progress equally: one part per subdirectory plus a last part for this directory's
        // own files. For example, 3 subdirectories give four parts of 25% each.
        CompositeProgressListener progressBroadcaster = new CompositeProgressListener(progressListener, subdirectories.length + 1);
        for(File subdirectory : subdirectories) {
            progressBroadcaster.beginSubtask(subdirectory.getName());

            // Checked after beginSubtask so that a cancel stops the walk before the next subtree
            // starts.
            if(progressBroadcaster.isCanceled()) {
                return;
            }
            importDirectoryRecursively(subdirectory, parentFolder, importerIndex, progressBroadcaster, toSkip);
        }

        progressBroadcaster.beginSubtask(); // set subtask number to last subtask

        if(progressBroadcaster.isCanceled()) {
            return;
        }
        FileChooser.FileChooserResult directorySource = new DirectoryFileSource(directory, importerIndex);
        importAndSelect(directorySource, parentFolder, false, progressBroadcaster, ImportSettings.CreateSequenceListAction.AskUserOnce, ImportUtilities.ImportDocumentType.AskUser, true, toSkip);
    }

    public static void importFilesInBackground(final FileChooserResult chooserResult, final WritableDatabaseService service) {
        // A null result means the chooser was dismissed, so no thread is started.
        if (chooserResult != null) {
            Runnable r = new Runnable() {
                public void run() {
                    long time = DebugLog.startTiming();
                    importDocumentsToService(chooserResult, service, true);
                    DebugLog.logIfSlow(time, 1000, "Import");
                }
            };

            new Thread(r, ".import files").start();
        }
    }

    /**
     * @param chooserResult  The File(s) to import
     * @param service        The WritableDatabaseService to import to
     * @param selectAtImport iff true the imported documents are selected
     * @return The imported documents
     */
    public static List<AnnotatedPluginDocument> importDocumentsToService(final FileChooserResult chooserResult, final WritableDatabaseService service, final boolean selectAtImport) {
        resetImportDialogPreferences();
        try {
            return importAndSelect(chooserResult, service, selectAtImport, null, ImportSettings.CreateSequenceListAction.AskUser, ImportUtilities.ImportDocumentType.AskUser, false, null);
        } catch (DocumentImportException.Canceled canceled) {
            // A cancel is not an error here and yields no documents.
            return Collections.emptyList();
        } finally {
            resetImportDialogPreferences();
        }
    }

    private static List<AnnotatedPluginDocument> importAndSelect(final FileChooser.FileChooserResult chooserResult, WritableDatabaseService service, boolean selectAtStart, ProgressListener progressListener, ImportSettings.CreateSequenceListAction createSequenceList, ImportUtilities.ImportDocumentType documentType, boolean groupFiles, List<File> toSkip) throws DocumentImportException.Canceled {
        // Stop selecting the imported documents once focus comes to the main frame from another frame
        final AtomicBoolean selectAtImport = new AtomicBoolean(selectAtStart);
        // Focus reaching the main frame from another frame means the user has moved on. Imported
        // documents are then no longer selected.
        WindowFocusListener focusListener = new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
                if(e.getOppositeWindow() instanceof JFrame) {
                    selectAtImport.set(false);
                }
            }

            public void windowLostFocus(WindowEvent e) {
            }
        };
        if(GuiUtilities.getMainFrame() != null) {
            GuiUtilities.getMainFrame().addWindowFocusListener(focusListener);
        }

        // A null destination is resolved here, which may prompt the user. Canceling that prompt
        // imports nothing.
        if (service == null) {
            service = DocumentSaver.resolveDestination(false, null, null, null);
            if (service == null) {
                if(GuiUtilities.getMainFrame() != null) {
                    GuiUtilities.getMainFrame().removeWindowFocusListener(focusListener);
                }
                return Collections.emptyList();
            }
        }
        AbstractFrame mainFrame = GuiUtilities.getMainFrame();
        List<AnnotatedPluginDocument> imported = Collections.emptyList();
        try {
            // Counted before the import. New documents are marked unread only when the folder
            // already held some.
            int numImportedBeforeThisImport = service.getDocumentCount(false);

            try {
                imported = importFileSet(chooserResult, service, null, progressListener, createSequenceList, documentType, null, groupFiles, toSkip);
            } catch (RuntimeException e) {
                // Some failures arrive wrapped in a RuntimeException. These causes are unwrapped
                // so they are reported as import errors, not as unexpected crashes.
                Throwable cause = e.getCause();
                if (cause instanceof DocumentOperationException || cause instanceof XMLSerializationException || cause instanceof IOException) {
                    throw new DocumentImportException(cause.getMessage(), cause);
                } else {
                    throw e;
                }
            }

            // Selection is skipped when the preference is off or more than 100 documents were
            // imported.
            if (!IseekPreferences.isSelectGenerated() || imported.size() > 100) {
                selectAtImport.set(false);
            }
            if (selectAtImport.get()) {
                DatabaseService currentDatabase = null;
                List<URN> signalsToSelect = new ArrayList<URN>();
                for (AnnotatedPluginDocument doc : imported) {
                    // if we are tutorial, just select the tutorial doc
                    if (doc.getDocumentClass().getName().contains("TutorialPluginDocument")) {
                        // A tutorial document replaces any selection built so far and ends the
                        // loop.
                        signalsToSelect.clear();
                        signalsToSelect.add(doc.getURN());
                        break;
                    }
                    DatabaseService documentDatabase = doc.getDatabase();
                    if (documentDatabase == null) {
                        continue;
                    }
                    // When documents land in a different folder, the selection restarts. Only the
                    // last folder's documents end up selected.
                    if (currentDatabase != null && documentDatabase != currentDatabase) {
                        // Databases look different, but just have different sub-folders selected.
                        if(documentDatabase.getUniqueID().startsWith(currentDatabase.getUniqueID())){
                            continue;
                        }
                        // Documents went to another folder, so start the selection again from this one
                        signalsToSelect.clear();
                    }
                    currentDatabase = documentDatabase;
                    signalsToSelect.add(doc.getURN());
                }
                DocumentUtilities.selectDocuments(signalsToSelect);
            }
            // Only documents placed directly in the destination are marked. Those that went to
            // other folders are left as they are.
            if (!selectAtImport.get() && numImportedBeforeThisImport != 0) {
                List<AnnotatedPluginDocument> unread = new ArrayList<AnnotatedPluginDocument>();

                for (AnnotatedPluginDocument doc : imported) {
                    if(doc.getDatabase() == service) {
                        unread.add(doc);
                    }
                }
                markUnread(unread);
            }
        } catch (FileNotFoundException e) {
            Dialogs.showMessageDialog("Unable to open file: File not found", "Unable to open file", mainFrame, Dialogs.DialogIcon.ERROR);
        } catch (IOException e) {
            Dialogs.showMessageDialog("Unable to read file: " + e.getMessage(), "Unable to read file", mainFrame, Dialogs.DialogIcon.ERROR);
        }catch (DocumentImportException.Canceled e) {
            // Rethrown so that callers can tell a cancel apart from a failure, which is reported
            // here with a dialog.
            throw e;
        }catch (ProOnlyException e) {
            Dialogs.showMessageDialog(e.getMessage(), "Importer Not Available", mainFrame, Dialogs.DialogIcon.INFORMATION);
        }catch (DocumentImportException e) {
            ErrorLogger.showErrorWithTitle(e, true, "Unable to open file", Dialogs.DialogIcon.INFORMATION);
        } finally {
            if(GuiUtilities.getMainFrame() != null) {
                GuiUtilities.getMainFrame().removeWindowFocusListener(focusListener);
            }
        }
        return imported;
    }

    /**
     * Stops early if the progress frame is canceled. Documents already marked stay unread.
     */
    private static void markUnread(List<AnnotatedPluginDocument> docToMark) {
        ProgressFrame loadingFrame = new ProgressFrame("Marking documents unread", "Marking documents unread");
        for(int i = 0; i < docToMark.size(); i++) {
            docToMark.get(i).setUnread(true);
            if(loadingFrame.setProgress(((double)i)/docToMark.size())) {
                break;
            }
        }
        loadingFrame.setComplete();
    }

    static List<AnnotatedPluginDocument> importFileSet(FileChooserResult chooserResult, WritableDatabaseService service, DocumentFileImporter.ImportCallback customCallback, ProgressListener progress,
                                ImportSettings.CreateSequenceListAction createSequenceList, ImportUtilities.ImportDocumentType documentType, SequenceDocument.Alphabet alphabet) throws IOException, DocumentImportException {
        // Passes groupFiles as false and no skip list.
        return importFileSet(chooserResult, service, customCallback, progress, createSequenceList, documentType, alphabet, false, null);
    }

    /**
     * Imports a file or files into the specified destination service.
     *
     *
     * @param chooserResult The file(s) to import, and the index of the importer to use
     * @param service The service to import the documents into
     * @param customCallback A DocumentImportCallback to use (may be null), for recording information about imported files.
     * @param progress A ProgressListener to report the progress of the import to
     * @param createSequenceList   specifies whether or not to ask the user if sequence list creation on import is desired,
     * @param documentType The document type to import as
     * @param alphabet If this is specified it fixes the sequence alphabet type.
     * @return the imported documents
     * @throws IOException If there is a problem reading the file
     * @throws DocumentImportException If there is an error importing the file(s)
     */
    private static List<AnnotatedPluginDocument> importFileSet(final FileChooserResult chooserResult, final WritableDatabaseService service, DocumentFileImporter.ImportCallback customCallback, ProgressListener progress,
                                ImportSettings.CreateSequenceListAction createSequenceList, ImportUtilities.ImportDocumentType documentType, SequenceDocument.Alphabet alphabet, boolean groupFiles, List<File> toSkip) throws IOException, DocumentImportException {

        // Set on the shared manager, which groups the files in aggregateImport.
        importManager.setDefaultImporterIndex(chooserResult.getDefaultImporterIndex());
        
        if (progress == null) {
            //if there is no custom callback, display our own frame for progress reporting.
            progress = customCallback == null ? new ProgressFrame("Importing Files", "Importing files") : ProgressListener.EMPTY;
        }
        progress.setIndeterminateProgress();
        return aggregateImport(chooserResult, service, customCallback, progress, createSequenceList, documentType, alphabet, groupFiles, toSkip);
    }

    private static List<AnnotatedPluginDocument> aggregateImport(final FileChooserResult chooserResult, final WritableDatabaseService service, DocumentFileImporter.ImportCallback customCallback, ProgressListener progress, ImportSettings.CreateSequenceListAction createSequenceList, ImportUtilities.ImportDocumentType documentType, SequenceDocument.Alphabet alphabet, boolean groupFiles, List<File> toSkip) throws DocumentImportException {

        // Groups the files by the importer that will read them. Files with an unknown or ambiguous
        // format go into toSkip when a list is given.
        ListMultimap<DocumentFileImporter, ImporterFileSet> importers = importManager.groupFilesForImport(chooserResult, groupFiles, progress, toSkip);

        CompositeProgressListener compositeProgress = createProgressListener(progress, importers);
        // Null means there is nothing to read: no files, or all of them are empty. Progress has
        // already been set to complete.
        if(compositeProgress == null) {
            return java.util.Collections.emptyList();
        }
        Proxy nsAutoReleasePool = null;
        try {
            // The native autorelease pool is released in the finally block whether or not the
            // import succeeds.
            nsAutoReleasePool = AutoreleasePool.create();
            DocumentAggregatingImportCallback.ImportResult importResult = ImportCoordinator.importDocuments(service, createSequenceList, documentType, alphabet, groupFiles, customCallback, importers, compositeProgress);
            final List<File> filesToImportAgain = importResult.files;
            // Files the coordinator hands back are imported again with no default importer, under
            // a new subtask of the same progress. The results are added to this run's documents.
            if(!filesToImportAgain.isEmpty()) {
                compositeProgress.beginSubtask();
                importResult.addDocuments(aggregateImport(new FileChooser.FileChooserResult() {
                    public File[] getFiles() {
                        return filesToImportAgain.toArray(new File[filesToImportAgain.size()]);
                    }

                    public int getDefaultImporterIndex() {
                        return -1;
                    }
                }, service, customCallback, compositeProgress, createSequenceList, documentType, alphabet, groupFiles, toSkip));
            }
            return importResult.documents;
        } finally {
            compositeProgress.setComplete();
            if(progress instanceof ProgressFrame) {
                ((ProgressFrame)progress).setComplete();
            }
            AutoreleasePool.drain(nsAutoReleasePool);
        }
    }

    /**
     * Weights each importer's file set by the byte length of its primary file. When any set has
     * more than one file, a last entry is added with half the total read work. For example, sets
     * of 100 and 300 bytes, one holding two files, give weights 100, 300 and 200.
     */
    private static CompositeProgressListener createProgressListener(ProgressListener progress, ListMultimap<DocumentFileImporter, ImporterFileSet> importers) {
        boolean needWriteEntry = false;

        List<ImporterFileSet> importerFiles = new ArrayList<ImporterFileSet>(importers.values());
        for(int i = 0; i < importers.size(); i++) {
            needWriteEntry |= importerFiles.get(i).files.size() > 1;
        }

        double[] workPerWorker = new double[importers.size() + (needWriteEntry ? 1 : 0)];
        double totalSizeToRead = 0;
        for(int i = 0; i < importers.size(); i++) {
            workPerWorker[i] = importerFiles.get(i).primaryFile.length();
            totalSizeToRead += workPerWorker[i];
        }

        // A zero total would leave every weight at zero, so the import is treated as already
        // finished.
        if(MachineAccuracy.same(totalSizeToRead, 0)) {
            progress.setProgress(1);
            return null;
        }

        if(needWriteEntry) { // the extra last entry gets half of the total read work
            workPerWorker[workPerWorker.length - 1] = totalSizeToRead / 2;
        }
        return new CompositeProgressListener(progress, workPerWorker);
    }

    /**
     * Collects the documents an importer emits without saving them anywhere. Only the
     * AnnotatedPluginDocument overload may be called.
     */
    private static class DocumentFileImporterThatRecordsDocuments extends DocumentFileImporter.ImportCallback {
        final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();

        public List<AnnotatedPluginDocument> getDocuments() {
            return documents;
        }

        public AnnotatedPluginDocument addDocument(PluginDocument document) {
            throw new IllegalStateException("add PluginDocument shouldn't get called");
        }

        @Override
        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
            documents.add(document);
            return document;
        }
    }

    /**
     * Takes the specified file, determines an importer for it, and imports it.  The documents are not saved
     *
     * @param f The file to import
     * @param listener A ProgressListener to report progress to
     * @return The imported documents
     * @throws IOException If there are problems reading the supplied file
     * @throws DocumentImportException If there are problems importing the supplied file
     */
    public static List<AnnotatedPluginDocument> importFileToDocuments(final File f, ProgressListener listener) throws IOException, DocumentImportException {
        // No destination is passed, so the documents go only to this callback.
        DocumentFileImporterThatRecordsDocuments callback = new DocumentFileImporterThatRecordsDocuments();
        resetImportDialogPreferences();
        try {
            importFileSet(singleFileSource(f), null, callback, listener, ImportSettings.CreateSequenceListAction.CreateSequenceList, ImportUtilities.ImportDocumentType.AskUser, null);
        } finally{
            resetImportDialogPreferences();
        }
        return callback.getDocuments();
    }

    /**
     * Takes the specified file, determines an importer for it, and imports it into given destination.
     *
     *
     * @param destination The DatabaseService to import the file to
     * @param f The file to import
     * @param listener the listener to report progress to
     * @throws IOException If there are problems reading the supplied file
     * @throws DocumentImportException If there are problems importing the supplied file
     */
    public static List<AnnotatedPluginDocument> importFileToService(final File f, WritableDatabaseService destination, ProgressListener listener) throws IOException, DocumentImportException {
        resetImportDialogPreferences();
        try {
            return importFileSet(singleFileSource(f), destination, null, listener, ImportSettings.CreateSequenceListAction.CreateSequenceList, ImportUtilities.ImportDocumentType.AskUser, null);
        } finally{
            resetImportDialogPreferences();
        }
    }

    public static void unregisterImporter(DocumentFileImporter importer) {
        importManager.removeImporter(importer);
    }

    /**
     * -1 means no importer is fixed, so one is chosen for the file.
     */
    private static FileChooserResult singleFileSource(final File f) {
        return new FileChooserResult() {
            public File[] getFiles() {
                return new File[]{f};
            }
            public int getDefaultImporterIndex() {
                return -1;
            }
        };
    }

    /**
     * Imports a file to a callback - The method allows callers to determine what they would like to do with the documents output by the importer.
     *
     * @param importFile The file to import
     * @param customCallback A DocumentImportCallback to use for recording information about imported files.
     * @param documentType The document type to import as
     * @param alphabet If this is specified it fixes the sequence alphabet type.
     * @param progress progress frame
     * @throws IOException If there is a problem reading the file
     * @throws DocumentImportException  If there is an error importing the document
     * @return a new empty list
     */
    public static List<AnnotatedPluginDocument> importFileWithCallback(final File importFile, DocumentFileImporter.ImportCallback customCallback, ImportUtilities.ImportDocumentType documentType, SequenceDocument.Alphabet alphabet, ProgressListener progress) throws IOException, DocumentImportException {
        // Never filled. The documents are delivered only to customCallback, and callers get an
        // empty list back.
        List<AnnotatedPluginDocument> documents = new java.util.ArrayList<AnnotatedPluginDocument>();
        importFileSet(new FileChooserResult() {
            public File[] getFiles() {
                return new File[]{importFile};
            }

            public int getDefaultImporterIndex() {
                return -1;
            }
        }, null, customCallback, progress, ImportSettings.CreateSequenceListAction.CreateSequenceList, documentType, alphabet);
        return documents;
    }

    public static List<DocumentFileImporter> getRegisteredImporters() {
        return importManager.getImporters();
    }
}
