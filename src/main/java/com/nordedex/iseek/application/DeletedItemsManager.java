/*
 * Static hub for the Deleted Items (trash) folder. It holds the trash service set by
 * DeletedItemsInitializer, checks whether documents or folders may be moved there, and moves,
 * erases and restores them. A document keeps its origin in
 * DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD. A folder keeps it as a hidden XML element whose text
 * is the former parent's unique ID, with "/name" segments appended for nested sub-folders. The
 * move, erase and restore operations expect trashService to be set, and they either run on a new
 * worker thread or assert they are off the EDT, showing a ProgressFrame where one is created.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.EdtUtilities;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.KeyStroke;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

import unnamed.DebugLog;

import static com.nordedex.geneious.publicapi.documents.DocumentField.DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD;

public class DeletedItemsManager {

    public static final String DELETE_ACTION_ID = "deleteDocumentOrFolder";
    public static final String ERASE_ACTION_ID = "deleteDocumentOrFolderPermanently";
    public static final String RESTORE_ACTION_ID = "restoreFromDeletedItems";
    /**
     * macOS users see "Put Back from Deleted Items"; others see "Restore from Deleted Items".
     */
    public static final String RESTORE_MENU_LABEL = (SystemUtilities.isMac() ? "Put Back" : "Restore") + " from Deleted Items";
    /**
     * Shift+Delete at File menu position 0.48; confirmMoveToTrash quotes this same shortcut in its
     * message.
     */
    public static final GeneiousActionOptions ERASE_ACTION = new GeneiousActionOptions("Erase Document/Folder Permanently...")
            .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.SHIFT_MASK))
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.48);

    /**
     * Same preference key that DeletedItemsInitializer reads as a literal; removing it brings the
     * warning threshold back to its default.
     */
    private static final String NEXT_WARNING_COUNT_KEY = "nextTrashDocumentCountWarning";

    /**
     * Preferences live in the user node for this class's package, which DeletedItemsInitializer
     * shares because it is in the same package.
     */
    static Preferences getPreferences() {
        return Preferences.userNodeForPackage(DeletedItemsManager.class);
    }
    /**
     * Equals the 5000 default that DeletedItemsInitializer passes when reading the warning
     * preference.
     */
    private static final int TRASH_WARNING_THRESHOLD = 5000;

    private DeletedItemsManager() {
    }

    /**
     * Null until DeletedItemsInitializer or setTrashService assigns it; while null,
     * isNotTrashedDocuments and isNotTrashedService return true.
     */
    static WritableDatabaseService trashService = null;

    /**
     * Written by the initializer thread once its whole run succeeds; volatile so that write is
     * visible to other threads reading it.
     */
    static volatile boolean initialized = false;

    /**
     * Asynchronously initialises the Deleted Items folder.
     * <p/>
     * Once initialisation is complete a {@link com.nordedex.iseek.application.DeletedItemsListener} is registered on it.
     */
    public static void startInitialization() {
        // With EDT utilities disabled no initializer starts, so trashService stays null and
        // initialized stays false.
        if (EdtUtilities.isDisabled()) {
            return;
        }
        new DeletedItemsInitializer("Initialize DocumentAndFolderTracker").start();
    }

    @SuppressWarnings({"SameParameterValue"})
    static void setTrashService(WritableDatabaseService trashService) {
        DeletedItemsManager.trashService = trashService;
    }

    /**
     * Only the first document is examined, so the list is expected to share one location. An empty
     * list gives false. If the trash is unset, or the first document's URN is not found anywhere
     * in the trash's database, the result is true. Otherwise the result is whether its folder lies
     * inside the trash, so a document in an ordinary folder of the same database gives false.
     */
    public static boolean isNotTrashedDocuments(List<AnnotatedPluginDocument> documents) throws DatabaseServiceException {
        if (documents.size() == 0) {
            return false;
        }
        if (trashService == null) {
            return true;
        }
        if (!trashService.containsDocumentAnywhereWithinDatabase(documents.get(0).getURN())) {
            return true;
        }
        return isInTrash(documents.get(0).getDatabase());
    }

    /**
     * Determines if a service cannot be moved to "Deleted Items". This includes if the service <em>is</em> the
     * "Deleted Items" root folder or lies within it.
     *
     * @param service The service to check
     * @return true, if the service is or lies within the "Deleted Items" service, cannot be moved there, or belongs to
     *         another database root. Also will return true if the trash service is null.
     */
    public static boolean isNotTrashedService(GeneiousService service) {
        if (trashService == null) {
            return true;
        }
        if (isInTrash(service)) {
            return true;
        }

        // If the trash has no child with this folder's name, the answer is whether a plain move is
        // refused. If a same-named child exists, renaming will avoid the clash, so only a
        // different database root blocks the move.
        if (service instanceof WritableDatabaseService) {
            WritableDatabaseService dbService = (WritableDatabaseService) service;
            if (trashService.getChildService(dbService.getFolderName()) == null) {
                return !dbService.canMoveTo(trashService);
            }
            else {
                return dbService.getDatabaseRoot() != trashService.getDatabaseRoot();
            }

        }
        else {
            // Non-writable services count as not trashable, and with assertions enabled this case
            // fails loudly.
            assert false : "Calling delete for non-WritableDatabaseService";
            return true;
        }

    }

    /**
     * Walks up the parent chain comparing each service by identity with trashService. It is true
     * for the trash itself and anything nested at any depth, and false once a service with no
     * parent is reached.
     */
    public static boolean isInTrash(GeneiousService service) {
        if (service == trashService) {
            return true;
        }
        GeneiousService parent = service.getParentService();
        if (parent == null) {
            return false;
        }
        return isInTrash(parent);
    }


    /**
     * Displays a dialog informing the user about the move to deleted items feature and again asking whether the user wants to move to deleted items.
     * Also allows choosing a "Don't show again" option to avoid future dialogs.
     *
     * @param itemCount the number of items about to be moved
     * @param itemName The name of the item being moved. E.g. "folder" or "document"
     * @return True if the user still wants to move to Deleted Items. False if the move has been cancelled.
     */
    public static boolean confirmMoveToTrash(int itemCount, String itemName) {
        String delete = "Delete";
        // The "don't show again" preference key is built from the item name, e.g.
        // "movedocumentToDeletedItems", so documents and folders are remembered separately.
        String selectedOption = (String) Dialogs.showDialogWithRememberMyPreference(
                new Dialogs.DialogOptions(new String[] {delete, "Cancel"}, "Move to Deleted Items", null, Dialogs.DialogIcon.INFORMATION),
                "<html><b>" + (itemCount > 1 ? "These " + itemName + "s" : "This " + itemName) + " will be moved to Deleted Items.</b><br><br>" +
                        "Deleted " + itemName + "s can be recovered from the Deleted Items folder in the Sources panel to the left.<br>" +
                        "To delete " + itemName + "s permanently, use the \"Erase\" actions in the File menu or press " +
                        GuiUtilities.getStringForKeyStroke(ERASE_ACTION.getShortcut()) + ".",
                "move"+itemName+"ToDeletedItems", "Don't show this message again");

        // Only the "Delete" choice counts as confirmation; "Cancel" or closing the dialog returns
        // false.
        return delete.equals(selectedOption);
    }


    public static void moveDocumentsToTrash(List<AnnotatedPluginDocument> docs) {
        // Blocking database work, so this must not run on the event dispatch thread.
        EdtUtilities.assertNotEventDispatchThread();
        if (docs.size() == 0) return;

        ProgressFrame progressFrame = new ProgressFrame("Deleting Documents", "Deleting " + docs.size() + " documents", GuiUtilities.getMainFrame());

        try {
            progressFrame.setCancelButtonLabel("Stop");
            // One equal progress step per document.
            CompositeProgressListener progress = new CompositeProgressListener(progressFrame, docs.size());

            for (AnnotatedPluginDocument doc : docs) {
                // Stopping ends the loop before the next document; documents already moved stay in
                // Deleted Items.
                if (progress.isCanceled()) return;
                progress.beginSubtask();
                DatabaseService dbService = doc.getDatabase();
                // The origin is recorded and saved before the move so a restore can find it. A
                // document with no database is still moved, but without a record.
                if (dbService != null) {
                    doc.setFieldValue(DocumentField.DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD, dbService.getUniqueID());
                    doc.save();
                }
                trashService.moveDocument(doc, progress);
            }
        } catch (DatabaseServiceException e) {
            ErrorLogger.logError("Failed to move document to Deleted Items", e);
        } finally {
            progressFrame.setComplete();
        }
    }

    /**
     * Erases the documents for good from the databases that hold them. Must run off the EDT.
     */
    public static void eraseDocuments(List<AnnotatedPluginDocument> docs) throws DatabaseServiceException {
        EdtUtilities.assertNotEventDispatchThread();
        for (AnnotatedPluginDocument doc : docs) {
            DatabaseService database = doc.getDatabase();
            // Documents whose database is missing or read-only are skipped silently. A removal
            // failure propagates and stops the loop, so later documents are not erased.
            if (database instanceof WritableDatabaseService) {
                ((WritableDatabaseService) database).removeDocument(doc, ProgressListener.EMPTY);
            }
        }
    }

    /**
     * Moves the given <code>folders</code> to deleted items, renaming any whose names would conflict with folders
     * already there or with each other.
     *
     * @param folders the folders to move
     */
    public static void renameConflictingFolders(List<WritableDatabaseService> folders) {
        // Names already chosen in this batch are tracked, so two folders both called "Data" become
        // "Data" and, for example, "Data 2". A folder needing no rename has no map entry, so get()
        // yields null and moveFolderToTrash keeps its name. Each move runs on its own thread, so
        // this returns before the moves finish.
        Set<String> plannedNames = new HashSet<String>();
        Map<WritableDatabaseService,String> conflictingFolders = new HashMap<WritableDatabaseService,String>();
        for (WritableDatabaseService top : folders) {
            String plannedName = uniqueFolderName(top, trashService, plannedNames);
            if(!top.getFolderName().equals(plannedName)) {
                conflictingFolders.put(top, plannedName);
            }
            plannedNames.add(plannedName);
            moveFolderToTrash(top, conflictingFolders.get(top));
        }

    }

    /**
     * Moves a folder to "Deleted Items"
     *
     * @param folder           The folder to move
     * @param originalLocation The name to rename the folder to before moving it. May be null to keep its current name.
     */
    public static void moveFolderToTrash(final WritableDatabaseService folder, final String originalLocation) {
        // Root-level folders are ignored without error.
        if (folder.getParentService() == null) {
            return;
        }
        // Callers must check isNotTrashedService first, since a folder it rejects makes this
        // throw.
        if (isNotTrashedService(folder)) {
            throw new IllegalStateException("This folder cannot be moved to Deleted Items");
        }
        new Thread("Move folder to deleted items") {
            public void run() {
                WritableDatabaseService folderToDelete = folder;
                try {
                    GeneiousService parent = folderToDelete.getParentService();
                    if (parent == null) {
                        DebugLog.log("folder to delete has no parent. Probably already deleted " + folderToDelete.getName());
                        return;
                    }

                    // The parameter here is the new folder name to use, not a location. After
                    // renaming, the folder is polled in its parent every 100 ms until it is
                    // visible under that name, and only then moved.
                    if (originalLocation != null && !originalLocation.equals(folderToDelete.getFolderName())) {
                        folderToDelete.renameFolder(originalLocation);

                        //wait until the renamed folder can be found under its new name
                        folderToDelete = null;
                        // Assumes the parent is writable; any other parent type would throw
                        // ClassCastException in this thread.
                        WritableDatabaseService newParent = (WritableDatabaseService) parent;
                        while (folderToDelete == null) {
                            folderToDelete = newParent.getChildService(originalLocation);
                            ThreadUtilities.sleep(100);
                        }
                    }

                    // Shadows the parameter. From here on it holds the parent's unique ID, which
                    // is what gets recorded.
                    String originalLocation = parent.getUniqueID();
                    folderToDelete.moveTo(trashService);
                    // The moved folder is looked up in the trash by name; if it cannot be found,
                    // no original location is recorded.
                    WritableDatabaseService newFolder = trashService.getChildService(folderToDelete.getFolderName());
                    if (newFolder == null) return;
                    recordOriginalLocation(newFolder, originalLocation);
                } catch (DatabaseServiceException e) {
                    ErrorLogger.logError("Failed to move folder to Deleted Items", e);
                }
            }
        }.start();
    }



    /**
     *  Finds a folder name based on that of <code>toMove</code> that will not
     *  conflict with another folder in <code>newParent</code>, nor any sibling
     *  plans specified by <code>plannedSiblings</code>
     * @param toMove the the folder intended to be relocated
     * @param newParent the folder where <code>toMove</code> is intended to go
     * @param plannedSiblings the names of other folders intended to be relocated to <code>newParent</code>.  May be <code>null</code>.
     * @return name the name for the folder that will not conflict
     */
    private static String uniqueFolderName(WritableDatabaseService toMove, WritableDatabaseService newParent, Set<String> plannedSiblings) {
        // Keeps the current name unless newParent already has it or it is planned for a sibling.
        // Otherwise it tries "name 2", "name 3", and so on, also skipping names used in the old
        // parent, because the rename happens there before the move. Example: moving "Data" into a
        // trash that has "Data", from a parent holding "Data 2", rejects "Data 2" and returns
        // "Data 3".
        String name = toMove.getFolderName();
        if (plannedSiblings == null) {
            plannedSiblings = new HashSet<String>();
        }
        if (newParent.getChildService(name) != null || plannedSiblings.contains(name)) {
            int counter = 2;
            // Requires toMove to have a writable parent; the cast and lookups below depend on it.
            WritableDatabaseService oldParent = (WritableDatabaseService) toMove.getParentService();
            while (newParent.getChildService(name) != null || oldParent.getChildService(name) != null || plannedSiblings.contains(name)) {
                name = toMove.getFolderName() + " " + (counter++);
            }
        }
        return name;
    }

    /**
     * Passes no planned siblings, so only folders that already exist are considered for conflicts.
     */
    private static WritableDatabaseService renameToAvoidConflict(WritableDatabaseService folder, WritableDatabaseService trashService) {
        return renameFolderUniquely(folder, trashService, null);
    }

    /**
     * Renames the folder in place within its current parent, then polls every 100 ms until the
     * parent lists it under the new name, and returns that new instance. If the rename fails, the
     * error is logged and the original folder object is returned unchanged.
     */
    private static WritableDatabaseService renameFolderUniquely(WritableDatabaseService folder, WritableDatabaseService newParent, Set<String> plannedSiblings) {
        EdtUtilities.assertNotEventDispatchThread();
        WritableDatabaseService folderToReturn = folder;
        String name = uniqueFolderName(folder, newParent, plannedSiblings);
        WritableDatabaseService oldParent = (WritableDatabaseService) folder.getParentService();
        try {
            folder.renameFolder(name);
            folderToReturn = null;
            while (folderToReturn == null) {
                folderToReturn = oldParent.getChildService(name);
                ThreadUtilities.sleep(100);
            }
        } catch (DatabaseServiceException e) {
            ErrorLogger.logError("Failed to rename folder to \"" + name + "\"", e);
            e.printStackTrace();
        }
        return folderToReturn;
    }

    /**
     * Stores the location as the text of a hidden element keyed by the field code, then recurses
     * into writable sub-folders with the parent's name appended. Moving folder A from parent "P"
     * gives A "P", its child B "P/A", and B's child C "P/A/B". A document inside C restored
     * without its own field therefore resolves to "P/A/B/C".
     */
    public static void recordOriginalLocation(WritableDatabaseService folder, String location) throws DatabaseServiceException {
        Element e = new Element(DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD.getCode());
        e.addContent(location);
        folder.addHiddenElement(DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD.getCode(), e, ProgressListener.EMPTY);

        for (GeneiousService child : folder.getChildServices()) {
            if (child instanceof WritableDatabaseService) {
                recordOriginalLocation((WritableDatabaseService)child, location + "/" + folder.getFolderName());
            }
        }
    }

    public static void eraseAllTrashedItems() {
        // Does nothing when the trash is not yet set.
        if(trashService == null) return;
        new Thread("Erase all deleted items") {
            @Override
            public void run() {
                String message = "<html><b>Are you sure you want to erase all documents in Deleted Items?</b>\n\n" +
                        "The documents cannot be recovered once erased.</html>";
                String eraseAllLabel = "Erase All";
                // The confirmation runs on the worker thread; any answer other than "Erase All"
                // abandons the erase.
                if (!eraseAllLabel.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{eraseAllLabel, "Cancel"}, "Confirm Erase", null, Dialogs.DialogIcon.WARNING), message))) {
                    return;
                }
                ProgressFrame progressFrame = new ProgressFrame("Erase All Deleted Items", "Erasing deleted items", GuiUtilities.getMainFrame());
                progressFrame.setCancelButtonLabel("Stop");
                // Retrieving takes the first 10% of the bar and erasing the remaining 90%.
                final CompositeProgressListener progressListener = new CompositeProgressListener(progressFrame, new double[]{0.1, 0.9});
                try {
                    progressListener.beginSubtask();
                    progressListener.setIndeterminateProgress();
                    List<AnnotatedPluginDocument> deletedDocuments = new ArrayList<AnnotatedPluginDocument>(trashService.retrieve(Query.Factory.createBrowseQuery(), progressListener));
                    List<GeneiousService> childServices = trashService.getChildServices();
                    // An empty trash returns straight away and leaves the warning threshold
                    // unchanged; the finally block still closes the frame.
                    if (deletedDocuments.isEmpty() && childServices.isEmpty()) {
                        return;
                    }
                    // Each document weighs 1 and each sub-folder weighs its document count
                    // including nested ones, with a floor of 0.1 so an empty folder still gets a
                    // step. Three documents plus folders holding 20 and 0 documents give {1, 1, 1,
                    // 20, 0.1}.
                    double[] allWeights = new double[deletedDocuments.size() + childServices.size()];
                    Arrays.fill(allWeights, 0, deletedDocuments.size(), 1.0);
                    int i = deletedDocuments.size();
                    for (GeneiousService childService : childServices) {
                        int count = ((WritableDatabaseService) childService).getDocumentCount(true);
                        allWeights[i++] = Math.max(0.1, count);
                    }
                    progressListener.beginSubtask("Erasing");
                    CompositeProgressListener deletionProgress = new CompositeProgressListener(progressListener, allWeights);
                    for (AnnotatedPluginDocument deletedDocument : deletedDocuments) {
                        if (deletionProgress.isCanceled()) {
                            return;
                        }
                        deletionProgress.beginSubtask();
                        trashService.removeDocument(deletedDocument, deletionProgress);
                    }

                    for (GeneiousService service : childServices) {
                        deletionProgress.beginSubtask();
                        if (deletionProgress.isCanceled()) {
                            return;
                        }
                        trashService.removeChildFolder(((WritableDatabaseService)service).getFolderName(), deletionProgress);
                    }
                    // Reached only after every item is erased without a stop, so the next size
                    // warning falls back to the default threshold.
                    getPreferences().remove(NEXT_WARNING_COUNT_KEY);
                } catch (DatabaseServiceException e3) {
                    ErrorLogger.logError("Failed to erase all deleted items", e3);
                } finally {
                    progressFrame.setComplete();
                }
            }
        }.start();
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public static void restoreDocuments(final List<AnnotatedPluginDocument> docs) {
        new Thread("Move to original location"){
            @Override
            public void run() {
                ProgressFrame progressFrame = new ProgressFrame("Restore Deleted Items", "Restoring deleted items", GuiUtilities.getMainFrame());
                progressFrame.setCancelButtonLabel("Stop");
                CompositeProgressListener progress = new CompositeProgressListener(progressFrame, docs.size());
                List<AnnotatedPluginDocument> unrecordedDocuments = new ArrayList<AnnotatedPluginDocument>();
                List<AnnotatedPluginDocument> missingFolderDocuments = new ArrayList<AnnotatedPluginDocument>();
                try {
                    for (AnnotatedPluginDocument doc : docs) {
                        progress.beginSubtask();
                        Object originalLocationField = doc.getFieldValue(DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD);
                        if(originalLocationField == null) {
                            DatabaseService databaseService = doc.getDatabase();
                            if(databaseService != null && databaseService instanceof WritableDatabaseService) {
                                WritableDatabaseService db = (WritableDatabaseService)databaseService;
                                originalLocationField = getOriginalLocation(db);
                                if(originalLocationField != null){
                                    originalLocationField += "/" + db.getFolderName();
                                }
                            }
                            if(originalLocationField == null) {
                                unrecordedDocuments.add(doc);
                                continue;
                            }
                        }
                        GeneiousService service = PluginUtilities.getGeneiousService(originalLocationField.toString());
                        if(service == null) {
                            missingFolderDocuments.add(doc);
                            continue;
                        }
                        if(service instanceof WritableDatabaseService) {
                            WritableDatabaseService writable = (WritableDatabaseService)service;
                            writable.moveDocument(doc, progress);
                            // The record is cleared once the document is back, so it no longer
                            // carries a stale origin.
                            doc.setFieldValue(DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD, null);
                            doc.save();
                        }
                        else {
                            assert false : "Documents original location is not a WritableDatabaseService";
                            missingFolderDocuments.add(doc);
                        }
                    }
                } catch (DatabaseServiceException e4) {
                    ErrorLogger.logError("Failed to restore documents from Deleted Items", e4);
                } finally{
                    progressFrame.setComplete();
                }
                String message = "";
                if(!missingFolderDocuments.isEmpty()) {
                    message += "Could not restore " + missingFolderDocuments.size() + " documents from Deleted Items because the folders they came " +
                            "from cannot be found. The folders may have been deleted or renamed.\n\n";
                }
                if(!unrecordedDocuments.isEmpty()) {
                    message += "Could not restore "+unrecordedDocuments.size() + " documents from Deleted Items because their original location was not " +
                            "recorded. The documents may have been moved to Deleted Items without using the Delete function.";
                }
                if(message.length() > 0) {
                    Dialogs.showMessageDialog(message, "Restore Failed", null, Dialogs.DialogIcon.INFORMATION);
                }
            }
        }.start();

    }

    /**
     * Moves the specified folder from Deleted Items back to its original location
     *
     * @param folderToMove the folder to restore
     */
    public static void restoreFolder(final WritableDatabaseService folderToMove) {

        new Thread("Move folder to original location"){
            @Override
            public void run() {
                WritableDatabaseService trashedFolder = folderToMove;
                String originalLocation = getOriginalLocation(trashedFolder);
                if(originalLocation == null) {
                    Dialogs.showMessageDialog("Could not restore \"" + folderToMove.getFolderName() + "\" from Deleted Items because its original location was not " +
                        "recorded. You can restore the data instead by dragging it out of Deleted Items.");
                    return;
                }
                GeneiousService originalLocationService = PluginUtilities.getGeneiousService(originalLocation);

                if(originalLocationService == null) {
                    String createFolder = "Create Folder(s)";
                    if(!createFolder.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{createFolder,"Cancel"}, "Original Folder Not Found"),
                            "Could not restore \"" + folderToMove.getFolderName() + "\" from Deleted Items because its original location could not " +
                                    "be found. The folder it came from may have been deleted or renamed.\n\nOriginal location: " +
                                    originalLocation.replace("LocalDocuments", "Local")))) {
                        return;
                    }
                    if (!createNewFoldersForOriginalLocation(originalLocation)) {
                        return;
                    }
                    originalLocationService = PluginUtilities.getGeneiousService(originalLocation);
                    if (originalLocationService == null) {
                        // Thrown on the worker thread if the recreated path still cannot be
                        // resolved.
                        throw new IllegalStateException("originalService is still null after creating it");
                    }
                }

                // Assumes the original location resolves to a writable service; another type would
                // throw ClassCastException here.
                WritableDatabaseService originalDatabaseService = (WritableDatabaseService) originalLocationService;
                if(originalDatabaseService.getChildService(folderToMove.getFolderName()) != null) {
                    String rename = "Rename Folder";
                    if(!rename.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{rename , "Cancel"}, "Folder Already Exists", null, Dialogs.DialogIcon.INFORMATION),
                            "The folder \"" + folderToMove.getFolderName() + "\" already exists in the original location."))) {
                        return;
                    }
                    // The rename happens inside Deleted Items, choosing a name that is unique in
                    // the destination and in Deleted Items itself.
                    trashedFolder = renameToAvoidConflict(folderToMove, originalDatabaseService);
                }
                try {
                    trashedFolder.moveTo(originalDatabaseService);
                    // The moved folder is found in its destination by name, so its location
                    // records can be cleared there.
                    clearOriginalLocation(originalDatabaseService.getChildService(trashedFolder.getFolderName()));
                } catch (DatabaseServiceException e) {
                    ErrorLogger.logError("Failed to move \"" + trashedFolder.getFolderName() + "\" to original location", e);
                }
            }
        }.start();
    }

    /**
     * Removes the hidden field indicating an items original location and
     * clears the hidden field from child folders as well.
     */
    private static void clearOriginalLocation(WritableDatabaseService folderToClear) throws DatabaseServiceException {
        // Every sub-folder is cast to WritableDatabaseService and cleared recursively, at any
        // depth.
        folderToClear.removeHiddenElement(DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD.getCode());

        for (GeneiousService child : folderToClear.getChildServices()) {
            clearOriginalLocation((WritableDatabaseService)child);
        }
    }

    /**
     * Creates any missing folders along the given location path.
     *
     * @return false if a folder could not be created
     */
    private static boolean createNewFoldersForOriginalLocation(String originalLocation) {
        // The first segment is a service unique ID and the rest are folder names. For "X/A/B" it
        // resolves X, then creates A if missing and B if missing, walking into existing folders
        // otherwise. It stops at the first folder it fails to create.
        String[] folderNames = originalLocation.split("/");
        WritableDatabaseService parent = (WritableDatabaseService) PluginUtilities.getGeneiousService(folderNames[0]);
        for(int i = 1, folderNamesLength = folderNames.length; i < folderNamesLength; i++) {
            String folderName = folderNames[i];
            if(parent.getChildService(folderName) == null) {
                try {
                    parent = parent.createChildFolder(folderName);
                } catch (DatabaseServiceException e) {
                    ErrorLogger.logError("Failed to create folder \"" + folderName +"\"", e);
                    return false;
                }
            }
            else {
                parent = parent.getChildService(folderName);
            }
        }
        return true;
    }

    /**
     * Returns null both when the element is absent and when reading it fails, so callers treat the
     * two cases alike.
     */
    private static String getOriginalLocation(WritableDatabaseService folderToMove) {
        Element originalLocationElement = null;
        try {
            originalLocationElement = folderToMove.getHiddenElement(DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD.getCode(), ProgressListener.EMPTY);
        } catch (DatabaseServiceException e) {
            //swallow it, as returning null from here is acceptable.
        }
        return originalLocationElement != null ? originalLocationElement.getText() : null;
    }

    /**
     * Null until the Deleted Items folder has been set up.
     */
    public static String getTrashServiceId() {
        if (trashService == null) return null;
        return trashService.getUniqueID();
    }
}
