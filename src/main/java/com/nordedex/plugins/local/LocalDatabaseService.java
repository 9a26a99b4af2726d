/*
 * Implements a writable document database as a tree of folder services, each mapped onto one
 * directory. Each node loads its child folders, hidden folders and parsed documents from disk on
 * first use and keeps them in maps from then on. All nodes of one tree share the lock object
 * created with the root; map changes and most file work happen inside it, while listener
 * notifications are fired after it is released. Renaming or moving a folder renames its directory
 * and replaces its service with a new one that adopts the loaded state, while the old service is
 * marked deleted and refuses further writes.
 */
package com.nordedex.plugins.local;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DisplayableFieldXml;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActionsProvider;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.components.BigIconComboBox;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * One folder of the local database; the root folder is the database itself. Each folder is a
 * directory: its properties in "folder.xml", its documents (the document model's XML) in
 * "documents", its child folders in "folders", its hidden folders in "hidden", its hidden elements
 * in "hiddenElements". Extra per-document XML is kept under the root in "additionalXml".
 * All folders of one database share one lock.
 */
public class LocalDatabaseService extends WritableDatabaseService {

    /**
     * The root's unique id. Each folder's id extends its parent's with "/name", or "/hidden:name"
     * for a hidden folder, for example "LocalDocuments/Projects/hidden:cache".
     */
    static final String ROOT_ID = "LocalDocuments";
    static final String ROOT_NAME = "Local";
    /** The extended search option that makes a query include the documents of all subfolders. */
    public static final String INCLUDE_SUBFOLDERS = "includeSubfolders";
    /**
     * The basic search's type option: "text" (the default), or "nucleotide" / "protein" to find the
     * sequences of that kind whose residues contain the search text.
     */
    public static final String SEARCH_TYPE = "searchType";
    /**
     * The name of the hidden folder that getFolderViewDocument reads its document from.
     */
    private static final String FOLDER_VIEW_FOLDER = "folderViewDocument";

    /**
     * For the root this field points to the object itself, so root.directory and root.findFolderOf
     * work from any node.
     */
    private final LocalDatabaseService root;
    private final LocalDatabaseService parent;
    private final File directory;
    private final String folderName;
    private final String uniqueId;
    private final boolean hidden;
    /**
     * Shared by the whole tree, because moves and URN lookups touch several nodes in one step.
     */
    private final Object lock;

    private Color color;
    private volatile boolean allowChangingFolderProperties = true;
    /**
     * Null until loadChildren first runs; after that it is a TreeMap keyed by decoded folder name.
     */
    private Map<String, LocalDatabaseService> children;
    private Map<String, LocalDatabaseService> hiddenFolders;
    /**
     * Null means not loaded yet; findFolderOf then checks for the document file on disk instead of
     * parsing the folder's documents.
     */
    private Map<URN, AnnotatedPluginDocument> documents;
    /**
     * Set by initialize. Until then, createChildFolder and relocateChild do not announce new child
     * folders to a listener.
     */
    private boolean initialized = false;
    /**
     * Set by markDeleted for this folder and every loaded subfolder; ensureDirectory checks it
     * before creating anything on disk.
     */
    private volatile boolean deleted = false;
    private final List<GeneiousAction> additionalActions = new CopyOnWriteArrayList<GeneiousAction>();
    private final List<Icons> overlayIcons = new CopyOnWriteArrayList<Icons>();

    /**
     * Opens (creating it if needed) the database kept in <code>databaseDirectory</code>.
     */
    public static LocalDatabaseService createRoot(File databaseDirectory) {
        // Documents live in a "data" subdirectory of the given directory, and the root gets a
        // fresh lock that every descendant inherits through newChild.
        return new LocalDatabaseService(null, null, new File(databaseDirectory, "data"), ROOT_NAME, ROOT_ID, false, new Object());
    }

    private LocalDatabaseService(LocalDatabaseService root, LocalDatabaseService parent, File directory, String folderName,
                                 String uniqueId, boolean hidden, Object lock) {
        // A null root argument means this object is the root.
        this.root = root == null ? this : root;
        this.parent = parent;
        this.directory = directory;
        this.folderName = folderName;
        this.uniqueId = uniqueId;
        this.hidden = hidden;
        this.lock = lock;
        setParentService(parent);
        // Folder properties are read only when the directory already exists; a new folder gets its
        // directory, and its folder.xml, later from ensureDirectory.
        if (directory.isDirectory()) {
            readFolderProperties();
        }
    }

    private LocalDatabaseService newChild(File dir, String name, boolean hiddenFolder) {
        // The id nests under this folder's id; a hidden child "cache" of "LocalDocuments" gets
        // "LocalDocuments/hidden:cache".
        String id = uniqueId + (hiddenFolder ? "/hidden:" : "/") + name;
        return new LocalDatabaseService(root, this, dir, name, id, hiddenFolder, lock);
    }

    // ---- GeneiousService ----

    public String getUniqueID() {
        return uniqueId;
    }

    public String getName() {
        return folderName;
    }

    public String getDescription() {
        return parent == null ? "Documents stored on this computer" : "Folder " + getFullPath();
    }

    public String getHelp() {
        return "";
    }

    public Icons getIcons() {
        return null;
    }

    @Override
    public boolean showInServiceTree() {
        // Hidden folders exist on disk and can be searched for documents, but they do not appear
        // in the service tree.
        return !hidden;
    }

    @Override
    public String getFullPath() {
        // Joins names from the root down, for example "Local/Projects/Reads".
        return parent == null ? folderName : parent.getFullPath() + "/" + folderName;
    }

    /**
     * Reports the child folders to the service tree and becomes available.
     */
    protected void initialize(GeneiousServiceListener listener) {
        List<LocalDatabaseService> current;
        synchronized (lock) {
            // Only the root creates its own directory here; other folders either came from an
            // existing directory or were created by ensureDirectory.
            if (parent == null) {
                ensureDirectory();
            }
            // The children are copied while the lock is held and announced after it is released,
            // so listener code runs without holding the tree's lock.
            current = new ArrayList<LocalDatabaseService>(loadChildren().values());
            initialized = true;
        }
        for (LocalDatabaseService child : current) {
            listener.childServiceAdded(child);
        }
        listener.statusChanged(ServiceStatus.AVAILABLE);
    }

    @Override
    public List<GeneiousService> getChildServices() {
        synchronized (lock) {
            return new ArrayList<GeneiousService>(loadChildren().values());
        }
    }

    @Override
    protected void _shutdown() {
        synchronized (lock) {
            if (children != null) {
                // Only children that have already been loaded are shut down; folders never loaded
                // have no service object.
                for (LocalDatabaseService child : children.values()) child.shutdown();
            }
        }
    }

    // ---- folders ----

    public String getFolderName() {
        return folderName;
    }

    public WritableDatabaseService getDatabaseRoot() {
        return root;
    }

    public WritableDatabaseService getChildService(String name) {
        synchronized (lock) {
            return loadChildren().get(name);
        }
    }

    public WritableDatabaseService createChildFolder(String name) throws DatabaseServiceException {
        // The name is checked before the lock is taken; it must not be blank and must not contain
        // '/'.
        checkFolderName(name);
        LocalDatabaseService child;
        boolean fire;
        synchronized (lock) {
            // Loading the children first makes the duplicate check see folders already on disk.
            if (loadChildren().containsKey(name)) {
                throw new DatabaseServiceException("A folder named \"" + name + "\" already exists in " + getFullPath(), false);
            }
            ensureDirectory();
            File dir = new File(new File(directory, "folders"), encode(name));
            // The map compares names exactly, but on a file system that ignores case, the
            // directory for "reads" already exists when "Reads" does; this check catches that
            // case.
            if (dir.exists()) {
                throw new DatabaseServiceException("A folder whose name differs from \"" + name + "\" only in letter case already exists in " + getFullPath(), false);
            }
            child = newChild(dir, name, false);
            // Creates the child's directory and writes its folder.xml straight away.
            child.ensureDirectory();
            // children is non-null here because loadChildren ran above.
            children.put(name, child);
            fire = initialized;
        }
        // The listener is called outside the lock, and only if initialize has already reported
        // this folder's children.
        if (fire) getServiceListener().childServiceAdded(child);
        return child;
    }

    public void removeChildFolder(String name, ProgressListener progressListener) throws DatabaseServiceException {
        LocalDatabaseService child;
        synchronized (lock) {
            // Taking the child out of the map first means it is no longer returned by lookups
            // while its directory is removed.
            child = loadChildren().remove(name);
            if (child == null) {
                throw new DatabaseServiceException("There is no folder named \"" + name + "\" in " + getFullPath(), false);
            }
            // Detaches the documents of the whole subtree, so they no longer report the folder
            // being removed as their database.
            child.releaseDocuments();
            child.markDeleted();
            if (!deleteRecursively(child.directory)) {
                throw new DatabaseServiceException("Could not delete " + child.directory, false);
            }
        }
        getServiceListener().childServiceRemoved(child);
        child.shutdown();
    }

    public void renameFolder(String newName) throws DatabaseServiceException {
        // The root and hidden folders cannot be renamed.
        if (parent == null || hidden) {
            throw new DatabaseServiceException("The folder " + getFullPath() + " cannot be renamed", false);
        }
        checkAllowChangingProperties();
        checkFolderName(newName);
        // Renaming to the same name does nothing, but only after the checks, so a blank or invalid
        // name still throws.
        if (newName.equals(folderName)) return;
        // A rename is carried out as a move within the same parent.
        parent.relocateChild(this, parent, newName);
    }

    public boolean canRemoveChildFolder(String name) {
        LocalDatabaseService child;
        synchronized (lock) {
            child = loadChildren().get(name);
        }
        // Returns false for an unknown name, as well as for a folder whose properties are locked.
        return child != null && child.allowChangingFolderProperties;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Recurses only into subfolders that are already loaded; a subfolder never loaded has no
     * object to mark.
     */
    private void markDeleted() {
        deleted = true;
        if (children != null) {
            for (LocalDatabaseService child : children.values()) child.markDeleted();
        }
        if (hiddenFolders != null) {
            for (LocalDatabaseService child : hiddenFolders.values()) child.markDeleted();
        }
    }

    public boolean canMoveTo(WritableDatabaseService newParent) {
        // The root and hidden folders cannot move, and neither can a folder whose properties are
        // locked; the target must be a folder of this same kind.
        if (parent == null || hidden || !allowChangingFolderProperties || !(newParent instanceof LocalDatabaseService)) {
            return false;
        }
        LocalDatabaseService target = (LocalDatabaseService) newParent;
        // A folder of another database, a hidden folder, or the current parent (which would be a
        // move in place) is refused.
        if (target.root != root || target.hidden || target == parent) {
            return false;
        }
        // Walks up from the target; reaching this folder means the target lies inside it, and
        // moving there would put a directory inside itself.
        for (LocalDatabaseService p = target; p != null; p = p.parent) {
            if (p == this) return false;
        }
        return true;
    }

    public void moveTo(WritableDatabaseService newParent) throws DatabaseServiceException {
        if (!canMoveTo(newParent)) {
            throw new DatabaseServiceException("The folder " + getFullPath() + " cannot be moved to " + newParent.getName(), false);
        }
        // The call goes to the current parent because that parent owns the children-map entry that
        // must be removed.
        parent.relocateChild(this, (LocalDatabaseService) newParent, folderName);
    }

    /**
     * Moves or renames a child folder on disk. The folder gets a new service object (its unique id
     * changes); the documents already loaded move to it.
     */
    private void relocateChild(LocalDatabaseService child, LocalDatabaseService newParent, String newName) throws DatabaseServiceException {
        LocalDatabaseService moved;
        boolean fire;
        synchronized (lock) {
            if (newParent.loadChildren().containsKey(newName)) {
                throw new DatabaseServiceException("A folder named \"" + newName + "\" already exists in " + newParent.getFullPath(), false);
            }
            newParent.ensureDirectory();
            File foldersDir = new File(newParent.directory, "folders");
            // ensureDirectory creates only the new parent's own directory, not its "folders"
            // subdirectory.
            if (!foldersDir.isDirectory() && !foldersDir.mkdirs()) {
                throw new DatabaseServiceException("Could not create " + foldersDir, false);
            }
            File newDir = new File(foldersDir, encode(newName));
            // One directory rename carries the whole subtree, including document files and
            // subfolders, so nothing is copied.
            if (!child.directory.renameTo(newDir)) {
                throw new DatabaseServiceException("Could not move " + child.directory + " to " + newDir, false);
            }
            // The map changes only after the rename has succeeded, so a failed rename leaves the
            // tree as it was.
            loadChildren().remove(child.folderName);
            // A new object is needed because directory and uniqueId are final. The id now comes
            // from the new parent, for example moving "A" from "LocalDocuments/X" into
            // "LocalDocuments/Y" gives "LocalDocuments/Y/A".
            moved = newParent.newChild(newDir, newName, false);
            moved.color = child.color;
            moved.allowChangingFolderProperties = child.allowChangingFolderProperties;
            // Rewrites folder.xml so that it records the new name.
            moved.writeFolderProperties();
            // adopt runs before markDeleted, so the loaded documents are handed over and
            // re-pointed before the old subtree is flagged.
            moved.adopt(child);
            child.markDeleted();
            newParent.loadChildren().put(newName, moved);
            fire = newParent.initialized;
        }
        // The removal is reported through this old parent's listener; the new parent announces the
        // moved folder only if it has been initialised.
        getServiceListener().childServiceRemoved(child);
        if (fire) newParent.getServiceListener().childServiceAdded(moved);
    }

    /**
     * Takes over the loaded documents and folders of the service this folder replaces.
     */
    private void adopt(LocalDatabaseService old) {
        // The new folder shares the same map object, and each document is re-pointed at the new
        // folder as its database.
        if (old.documents != null) {
            documents = old.documents;
            for (AnnotatedPluginDocument document : documents.values()) {
                setDatabase(document, this);
            }
        }
        if (old.children != null) {
            for (Map.Entry<String, LocalDatabaseService> entry : old.children.entrySet()) {
                // The replacement subfolders are loaded fresh from the renamed directory and
                // matched by name, so each old subfolder's loaded documents pass to its
                // counterpart; names with no counterpart are skipped.
                LocalDatabaseService replacement = loadChildren().get(entry.getKey());
                if (replacement != null) replacement.adopt(entry.getValue());
            }
        }
        if (old.hiddenFolders != null) {
            for (Map.Entry<String, LocalDatabaseService> entry : old.hiddenFolders.entrySet()) {
                LocalDatabaseService replacement = loadHiddenFolders().get(entry.getKey());
                if (replacement != null) replacement.adopt(entry.getValue());
            }
        }
    }

    public Color getColor(boolean includeInherited) {
        // Without a colour of its own, a folder can inherit one. For example, a folder with none
        // under a parent set to red returns red when includeInherited is true, and null when it is
        // false.
        if (color != null || !includeInherited || parent == null) {
            return color;
        }
        return parent.getColor(true);
    }

    public void setColor(Color newColor) {
        try {
            // The DatabaseServiceException is rethrown unchecked because this method declares
            // none; in that case the listener is not called.
            checkAllowChangingProperties();
            synchronized (lock) {
                color = newColor;
                writeFolderProperties();
            }
        } catch (DatabaseServiceException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        getServiceListener().serviceTreeLabelChanged();
    }

    public void setAllowChangingFolderProperties(boolean allow) {
        allowChangingFolderProperties = allow;
    }

    public boolean allowChangingFolderProperties() {
        return allowChangingFolderProperties;
    }

    private void checkAllowChangingProperties() throws DatabaseServiceException {
        if (!allowChangingFolderProperties) {
            throw new DatabaseServiceException("The properties of folder " + getFullPath() + " cannot be changed", false);
        }
    }

    // ---- hidden folders and elements ----

    public WritableDatabaseService getHiddenFolder(String name, boolean create) throws DatabaseServiceException {
        // Hidden folder names follow the same rules as visible ones.
        checkFolderName(name);
        synchronized (lock) {
            LocalDatabaseService folder = loadHiddenFolders().get(name);
            // With create false, a missing folder gives null.
            if (folder == null && create) {
                ensureDirectory();
                // Hidden folders live under "hidden", and newChild gives them an id ending in
                // "/hidden:name".
                folder = newChild(new File(new File(directory, "hidden"), encode(name)), name, true);
                folder.ensureDirectory();
                hiddenFolders.put(name, folder);
            }
            return folder;
        }
    }

    public void addHiddenElement(String name, Element element, ProgressListener progressListener) throws DatabaseServiceException {
        synchronized (lock) {
            ensureDirectory();
            // The element is cloned because writeXml places it in a new Document, which needs an
            // element with no parent; the clone also leaves the caller's element unattached.
            writeXml(hiddenElementFile(name), (Element) element.clone());
        }
    }

    public Element getHiddenElement(String name, ProgressListener progressListener) throws DatabaseServiceException {
        synchronized (lock) {
            File file = hiddenElementFile(name);
            // A missing element gives null rather than an exception.
            return file.isFile() ? readXml(file) : null;
        }
    }

    public void removeHiddenElement(String name) throws DatabaseServiceException {
        synchronized (lock) {
            File file = hiddenElementFile(name);
            // A missing file is not an error; only a file that exists but cannot be deleted is.
            if (file.exists() && !file.delete()) {
                throw new DatabaseServiceException("Could not delete " + file, false);
            }
        }
    }

    public String[] getHiddenElementNames() throws DatabaseServiceException {
        synchronized (lock) {
            // The TreeSet returns the names sorted and without duplicates.
            Set<String> names = new TreeSet<String>();
            File[] files = new File(directory, "hiddenElements").listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(".xml")) {
                        // Strips the four characters of ".xml" and decodes the rest, reversing
                        // hiddenElementFile; leftover ".xml.tmp" files do not end in ".xml" and
                        // are skipped.
                        names.add(decode(file.getName().substring(0, file.getName().length() - 4)));
                    }
                }
            }
            return names.toArray(new String[0]);
        }
    }

    private File hiddenElementFile(String name) {
        return new File(new File(directory, "hiddenElements"), encode(name) + ".xml");
    }

    // ---- search ----

    @Override
    public QueryField[] getSearchFields() {
        // Text fields get the contains and equality conditions, while sequence length gets the
        // numeric comparisons.
        Condition[] text = {Condition.CONTAINS, Condition.NOT_CONTAINS, Condition.EQUAL, Condition.NOT_EQUAL};
        Condition[] number = {Condition.EQUAL, Condition.NOT_EQUAL, Condition.GREATER_THAN, Condition.LESS_THAN,
                Condition.GREATER_THAN_OR_EQUAL_TO, Condition.LESS_THAN_OR_EQUAL_TO};
        // The all-fields query supports only contains.
        return new QueryField[]{new QueryField(DocumentField.ALL, new Condition[]{Condition.CONTAINS}),
                new QueryField(DocumentField.NAME_FIELD, text), new QueryField(DocumentField.DESCRIPTION_FIELD, text),
                new QueryField(DocumentField.SEQUENCE_LENGTH, number)};
    }

    @Override
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean advanced) {
        // The basic search offers the SEARCH_TYPE option with a single "text" item, and the
        // advanced search offers no extra options.
        return advanced ? new ExtendedSearchOption[0]
                : new ExtendedSearchOption[]{new ExtendedSearchOption(SEARCH_TYPE, new BigIconComboBox.BigIconComboItem("Text", null, "text"))};
    }

    // ---- documents ----

    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        // Unsupported queries are refused before any folder is loaded.
        if (!LocalQueryMatcher.isSupported(query)) {
            throw new DatabaseServiceException("The local database cannot run this kind of search: " + query, false);
        }
        // Only a Boolean TRUE value includes subfolders; a missing or other value searches this
        // folder alone.
        boolean includeSubfolders = Boolean.TRUE.equals(query.getExtendedOptionValues().get(INCLUDE_SUBFOLDERS));
        List<AnnotatedPluginDocument> candidates = new ArrayList<AnnotatedPluginDocument>();
        // Candidates are gathered while the lock is held, but they are matched after it is
        // released, so a long search does not block other folder operations.
        synchronized (lock) {
            collectDocuments(includeSubfolders, candidates);
        }
        // A null exclusion array means nothing is skipped.
        Set<URN> skip = urnsToNotRetrieve == null ? Collections.<URN>emptySet() : new HashSet<URN>(Arrays.asList(urnsToNotRetrieve));
        for (AnnotatedPluginDocument document : candidates) {
            // Cancellation is checked before each document, so a cancelled search stops partway
            // through.
            if (callback.isCanceled()) return;
            if (!skip.contains(document.getURN()) && LocalQueryMatcher.matches(query, document)) {
                callback.add(document, Collections.<String, Object>emptyMap());
            }
        }
    }

    private void collectDocuments(boolean includeSubfolders, List<AnnotatedPluginDocument> result) throws DatabaseServiceException {
        // Loading from disk happens on first use. The recursion visits only visible child folders,
        // so documents in hidden folders are not searched or counted.
        result.addAll(loadDocuments().values());
        if (includeSubfolders) {
            for (LocalDatabaseService child : loadChildren().values()) {
                child.collectDocuments(true, result);
            }
        }
    }

    /**
     * Counts by collecting the documents, which loads every folder it visits; a load failure is
     * rethrown unchecked.
     */
    public int getDocumentCount(boolean includeSubfolders) {
        List<AnnotatedPluginDocument> all = new ArrayList<AnnotatedPluginDocument>();
        synchronized (lock) {
            try {
                collectDocuments(includeSubfolders, all);
            } catch (DatabaseServiceException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return all.size();
    }

    public boolean containsDocumentAnywhereWithinDatabase(URN urn) {
        synchronized (lock) {
            // The search starts from the root, so the answer covers the whole database whichever
            // folder is asked.
            return root.findFolderOf(urn) != null;
        }
    }

    public WritableDatabaseService getDocumentLocation(URN urn) {
        synchronized (lock) {
            return root.findFolderOf(urn);
        }
    }

    /**
     * @return the document with this URN anywhere in this database, or null
     */
    public AnnotatedPluginDocument getDocument(URN urn) throws DatabaseServiceException {
        synchronized (lock) {
            LocalDatabaseService folder = root.findFolderOf(urn);
            // The folder's documents are loaded only after a match is found, so an unloaded folder
            // is parsed only when it holds the URN.
            return folder == null ? null : folder.loadDocuments().get(urn);
        }
    }

    /**
     * @return the folder in this subtree (hidden folders included) whose documents include <code>urn</code>, or null
     */
    private LocalDatabaseService findFolderOf(URN urn) {
        // A loaded folder answers from its map; an unloaded one checks only for the document's
        // file, which avoids parsing every folder during a lookup.
        if (documents != null ? documents.containsKey(urn) : documentFile(urn).isFile()) {
            return this;
        }
        // Visible children are searched before hidden folders, and the first folder that holds the
        // URN is returned.
        List<LocalDatabaseService> folders = new ArrayList<LocalDatabaseService>(loadChildren().values());
        folders.addAll(loadHiddenFolders().values());
        for (LocalDatabaseService folder : folders) {
            LocalDatabaseService found = folder.findFolderOf(urn);
            if (found != null) return found;
        }
        return null;
    }

    public AnnotatedPluginDocument addDocumentCopy(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        return addDocumentCopyWithProperties(document, progressListener, null);
    }

    /**
     * Stores a copy. The copy keeps the document's URN unless the document is already stored in a
     * database or this database already holds that URN. Non-null properties are kept as hidden
     * text fields of the copy.
     */
    public AnnotatedPluginDocument addDocumentCopyWithProperties(AnnotatedPluginDocument document, ProgressListener progressListener,
                                                                 Map<String, Object> properties) throws DatabaseServiceException {
        // Listeners hear about the copy before anything is written.
        fireDocumentCopyAboutToBeAdded(document);
        // The XML is taken before the lock; a document of an unsupported type fails here, before
        // anything is stored.
        Element xml = toXml(document);
        AnnotatedPluginDocument copy;
        synchronized (lock) {
            // The URN is kept only for a document that belongs to no database and whose URN is not
            // yet in this tree. A document taken from another database, or one whose URN is
            // already stored here, gets a newly generated URN.
            boolean keepUrn = document.getURN() != null && document.getDatabase() == null && root.findFolderOf(document.getURN()) == null;
            URN urn = keepUrn ? document.getURN() : URN.generateUniqueLocalURN();
            copy = parse(xml, urn);
            if (properties != null) {
                for (Map.Entry<String, Object> property : properties.entrySet()) {
                    if (property.getValue() != null) {
                        // Each property key is used for all three arguments of the hidden text
                        // field, and its value is stored as a string through toString.
                        copy.setHiddenFieldValue(DocumentField.createStringField(property.getKey(), property.getKey(), property.getKey()), property.getValue().toString());
                    }
                }
            }
            // The file is written first; the copy is added to the map and attached to this folder
            // only if the write succeeded.
            writeDocument(copy);
            loadDocuments().put(urn, copy);
            setDatabase(copy, this);
        }
        // The history (for example the one an operation gave its result) goes with the copy.
        try {
            // The document already passed toXml's type check, so this cast holds.
            Element history = ((AnnotatedDocumentImplementation) document).getAdditionalXml("DocumentHistory", false);
            if (history != null) {
                ((AnnotatedDocumentImplementation) copy).setAdditionalXml("DocumentHistory", false, history);
            }
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Could not copy the history of " + document.getName(), false);
        }
        // Fired outside the lock, once the copy and its history are both in place.
        fireBrowsableContentsChanged();
        return copy;
    }

    public AnnotatedPluginDocument moveDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        DatabaseService origin = document.getDatabase();
        // A document that is already in this folder is returned unchanged.
        if (origin == this) {
            return document;
        }
        // Within the same tree, the same object moves and keeps its URN.
        if (origin instanceof LocalDatabaseService && ((LocalDatabaseService) origin).root == root) {
            LocalDatabaseService source = (LocalDatabaseService) origin;
            synchronized (lock) {
                // The new file is written before the old one is deleted, so a failure in between
                // leaves the document in both places rather than in neither.
                writeDocument(document);
                source.loadDocuments().remove(document.getURN());
                File oldFile = source.documentFile(document.getURN());
                if (oldFile.exists() && !oldFile.delete()) {
                    throw new DatabaseServiceException("Could not delete " + oldFile, false);
                }
                loadDocuments().put(document.getURN(), document);
                setDatabase(document, this);
            }
            source.fireBrowsableContentsChanged();
            fireBrowsableContentsChanged();
            fireDocumentMoved(document, source);
            return document;
        }
        // From another database, a copy is stored here, possibly under a new URN, and the original
        // is removed only if its database is writable.
        AnnotatedPluginDocument copy = addDocumentCopy(document, progressListener);
        if (origin instanceof WritableDatabaseService) {
            ((WritableDatabaseService) origin).removeDocument(document, progressListener);
        }
        // Listeners are told about the copy, which is the object the caller gets back.
        fireDocumentMoved(copy, origin);
        return copy;
    }

    public void removeDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        synchronized (lock) {
            loadDocuments().remove(document.getURN());
            File file = documentFile(document.getURN());
            if (file.exists() && !file.delete()) {
                throw new DatabaseServiceException("Could not delete " + file, false);
            }
            // Also deletes the document's extra XML, which is kept under the root rather than in
            // this folder.
            deleteRecursively(additionalXmlDirectory(document.getURN()));
            // The document is detached only if it currently belongs to this folder.
            if (document.getDatabase() == this) {
                setDatabase(document, null);
            }
        }
        fireBrowsableContentsChanged();
    }

    public void saveDocument(AnnotatedPluginDocument document, boolean isCopy, ProgressListener progressListener) throws DatabaseServiceException {
        Element xml = toXml(document);
        synchronized (lock) {
            ensureDirectory();
            // The document is stored under its own URN in this folder, and its database field is
            // left unchanged.
            writeXml(documentFile(document.getURN()), wrap(document.getURN(), xml));
            loadDocuments().put(document.getURN(), document);
        }
    }

    /**
     * @return the first document of the folder's hidden folder "folderViewDocument", or null
     */
    public AnnotatedPluginDocument getFolderViewDocument() throws DatabaseServiceException {
        synchronized (lock) {
            LocalDatabaseService folder = loadHiddenFolders().get(FOLDER_VIEW_FOLDER);
            if (folder == null || folder.loadDocuments().isEmpty()) return null;
            // Returns the first document in map order; for a folder loaded from disk, that is
            // file-name order, because loadDocuments sorts the files.
            return folder.loadDocuments().values().iterator().next();
        }
    }

    // ---- additional per-document XML ----

    /**
     * @return the keys of the extra XML stored for any document of this database
     */
    public List<String> getAdditionalPerDocumentXmlKeys(boolean isDatabaseSave, ProgressListener progressListener) throws DatabaseServiceException {
        Set<String> keys = new TreeSet<String>();
        // Reads the root's "additionalXml" directory whichever folder is asked, so the keys cover
        // the whole database.
        File[] documentDirs = new File(root.directory, "additionalXml").listFiles();
        if (documentDirs != null) {
            for (File documentDir : documentDirs) {
                // Keys from the "plain" and "protected" stores are merged into one sorted list.
                for (String kind : new String[]{"plain", "protected"}) {
                    File[] files = new File(documentDir, kind).listFiles();
                    if (files == null) continue;
                    for (File file : files) {
                        if (!file.getName().endsWith(".xml")) continue;
                        keys.add(decode(file.getName().substring(0, file.getName().length() - 4)));
                    }
                }
            }
        }
        return new ArrayList<String>(keys);
    }

    /**
     * @return a provider reading the stored XML for each of the keys that has some
     */
    public Map<String, ElementProvider> getAdditionalPerDocumentXml(AnnotatedPluginDocument document, List<String> keys, boolean isProtected,
                                                                    ProgressListener progressListener) throws DatabaseServiceException {
        // A LinkedHashMap keeps the caller's key order.
        Map<String, ElementProvider> result = new LinkedHashMap<String, ElementProvider>();
        File dir = new File(additionalXmlDirectory(document.getURN()), isProtected ? "protected" : "plain");
        for (String key : keys) {
            final File file = new File(dir, encode(key) + ".xml");
            // Keys with no stored file are left out of the result rather than mapped to null.
            if (file.isFile()) {
                result.put(key, new ElementProvider() {
                    // The file is read only when getElement is called, so a file deleted in the
                    // meantime fails at that point with an IOException.
                    public Element getElement(ProgressListener progress) throws IOException {
                        try {
                            return readXml(file);
                        } catch (DatabaseServiceException e) {
                            throw new IOException(e.getMessage(), e);
                        }
                    }
                });
            }
        }
        return result;
    }

    /**
     * Stores each key's XML; a null provider or element deletes the key.
     */
    public void saveAdditionalPerDocumentXml(AnnotatedPluginDocument document, boolean isProtected, Map<String, ElementProvider> xml,
                                             ProgressListener progressListener) throws DatabaseServiceException {
        File dir = new File(additionalXmlDirectory(document.getURN()), isProtected ? "protected" : "plain");
        for (Map.Entry<String, ElementProvider> entry : xml.entrySet()) {
            File file = new File(dir, encode(entry.getKey()) + ".xml");
            Element element;
            try {
                // The provider is read outside the lock, and the lock is taken separately for each
                // key.
                element = entry.getValue() == null ? null : entry.getValue().getElement(progressListener);
            } catch (IOException e) {
                throw new DatabaseServiceException(e, "Could not read the XML for " + entry.getKey(), false);
            }
            synchronized (lock) {
                if (element == null) {
                    if (file.exists() && !file.delete()) throw new DatabaseServiceException("Could not delete " + file, false);
                } else {
                    // The element is cloned so that writeXml can place it in a new Document
                    // without taking it from the provider.
                    writeXml(file, (Element) element.clone());
                }
            }
        }
    }

    private File additionalXmlDirectory(URN urn) {
        // The directory is keyed by the encoded URN under the root, so it does not depend on which
        // folder holds the document, and moving a document between folders leaves it in place.
        return new File(new File(root.directory, "additionalXml"), encode(urn.toString()));
    }

    // ---- status and actions ----

    public boolean isReadOnly() {
        return false;
    }

    public boolean isLocal() {
        return true;
    }

    public void addOverlayIcons(Icons icons) {
        overlayIcons.add(icons);
        // The listener is told so that the tree can redraw the folder's icons.
        getServiceListener().iconsChanged();
    }

    public void addAdditionalAction(GeneiousAction action) {
        additionalActions.add(action);
        fireActionsChanged();
    }

    public List<GeneiousAction> getAdditionalActions() {
        return new ArrayList<GeneiousAction>(additionalActions);
    }

    /**
     * @return the folder actions, then the actions added with {@link #addAdditionalAction}
     */
    @Override
    public List<GeneiousAction> getActionsEnabledWhenServiceSelected() {
        // The provider's folder actions come first, followed by any added actions, in the order
        // they were added.
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>(WritableDatabaseServiceActionsProvider.getActions(this));
        actions.addAll(additionalActions);
        return actions;
    }

    // ---- storage ----

    /**
     * Creates the folder's directory if it is missing. A deleted folder (also one replaced by a
     * renamed or moved copy) may no longer write to disk.
     */
    private void ensureDirectory() {
        // This guard stops a deleted, renamed or moved folder's old object from creating a new
        // directory.
        if (deleted) {
            throw new IllegalStateException("The folder " + getFullPath() + " has been deleted, renamed or moved");
        }
        if (!directory.isDirectory()) {
            if (!directory.mkdirs()) {
                throw new IllegalStateException("Could not create " + directory);
            }
            // A newly created directory gets its folder.xml straight away.
            writeFolderPropertiesQuietly();
        }
    }

    private Map<String, LocalDatabaseService> loadChildren() {
        if (children == null) {
            // Loaded once; after that, changes are made to the map directly, alongside the changes
            // on disk.
            children = loadFolders(new File(directory, "folders"), false);
        }
        return children;
    }

    private Map<String, LocalDatabaseService> loadHiddenFolders() {
        if (hiddenFolders == null) {
            hiddenFolders = loadFolders(new File(directory, "hidden"), true);
        }
        return hiddenFolders;
    }

    private Map<String, LocalDatabaseService> loadFolders(File foldersDir, boolean hiddenFolder) {
        // A TreeMap keeps folders sorted by decoded name; plain files in the directory are
        // skipped.
        Map<String, LocalDatabaseService> result = new TreeMap<String, LocalDatabaseService>();
        File[] dirs = foldersDir.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.isDirectory()) {
                    String name = decode(dir.getName());
                    result.put(name, newChild(dir, name, hiddenFolder));
                }
            }
        }
        return result;
    }

    private Map<URN, AnnotatedPluginDocument> loadDocuments() throws DatabaseServiceException {
        if (documents == null) {
            Map<URN, AnnotatedPluginDocument> loaded = new LinkedHashMap<URN, AnnotatedPluginDocument>();
            File[] files = new File(directory, "documents").listFiles();
            if (files != null) {
                // Sorting fixes the order, because listFiles guarantees none.
                Arrays.sort(files);
                for (File file : files) {
                    // Skips other files, such as a leftover ".xml.tmp".
                    if (!file.getName().endsWith(".xml")) continue;
                    Element stored = readXml(file);
                    URN urn;
                    try {
                        urn = new URN(stored.getAttributeValue("urn"));
                    } catch (MalformedURNException e) {
                        throw new DatabaseServiceException(e, "Bad document file " + file, false);
                    }
                    // The stored wrapper's first child is the document's XML; it is cloned to
                    // detach it from the wrapper.
                    AnnotatedPluginDocument document = parse((Element) ((Element) stored.getChildren().get(0)).clone(), urn);
                    setDatabase(document, this);
                    loaded.put(urn, document);
                }
            }
            // The map is assigned only after every file has parsed, so if one bad file throws,
            // documents stays null and the next call tries again.
            documents = loaded;
        }
        return documents;
    }

    /** Drops this folder's documents and those of its subfolders from their database. */
    private void releaseDocuments() {
        if (documents != null) {
            for (AnnotatedPluginDocument document : documents.values()) {
                // A document that another folder has meanwhile taken over is left alone.
                if (document.getDatabase() == this) setDatabase(document, null);
            }
        }
        if (children != null) {
            for (LocalDatabaseService child : children.values()) child.releaseDocuments();
        }
        if (hiddenFolders != null) {
            for (LocalDatabaseService child : hiddenFolders.values()) child.releaseDocuments();
        }
    }

    private File documentFile(URN urn) {
        return new File(new File(directory, "documents"), encode(urn.toString()) + ".xml");
    }

    private void writeDocument(AnnotatedPluginDocument document) throws DatabaseServiceException {
        ensureDirectory();
        writeXml(documentFile(document.getURN()), wrap(document.getURN(), toXml(document)));
    }

    private static Element wrap(URN urn, Element documentXml) {
        // The wrapper records the URN outside the document's own XML, so loadDocuments can read it
        // back before parsing.
        Element stored = new Element("storedDocument");
        stored.setAttribute("urn", urn.toString());
        stored.addContent(documentXml);
        return stored;
    }

    private static Element toXml(AnnotatedPluginDocument document) throws DatabaseServiceException {
        if (!(document instanceof AnnotatedDocumentImplementation)) {
            // Only documents of that one implementation type can be turned into XML here.
            throw new DatabaseServiceException("Cannot store documents of type " + document.getClass().getName(), false);
        }
        return ((AnnotatedDocumentImplementation) document).toXML();
    }

    private static AnnotatedPluginDocument parse(Element xml, URN urn) throws DatabaseServiceException {
        try {
            return DisplayableFieldXml.parseDocument(xml, null, urn);
        } catch (XMLSerializationException e) {
            throw new DatabaseServiceException(e, "Could not read document " + urn, false);
        }
    }

    private static void setDatabase(AnnotatedPluginDocument document, DatabaseService database) {
        // Documents of other implementation types are left unchanged.
        if (document instanceof AnnotatedDocumentImplementation) {
            ((AnnotatedDocumentImplementation) document).setDatabase(database);
        }
    }

    private void readFolderProperties() {
        File file = new File(directory, "folder.xml");
        // Without folder.xml, the colour stays null.
        if (!file.isFile()) return;
        try {
            Element properties = readXml(file);
            String colorText = properties.getAttributeValue("color");
            // Color.decode reads the "#rrggbb" text that writeFolderProperties writes.
            color = colorText == null ? null : Color.decode(colorText);
        } catch (DatabaseServiceException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private void writeFolderProperties() throws DatabaseServiceException {
        Element properties = new Element("folder");
        properties.setAttribute("name", folderName);
        if (color != null) {
            // The alpha channel is dropped; for example, Color(255, 128, 0) gives getRGB() &
            // 0xffffff = 0xff8000, which is written as "#ff8000".
            properties.setAttribute("color", String.format("#%06x", color.getRGB() & 0xffffff));
        }
        writeXml(new File(directory, "folder.xml"), properties);
    }

    private void writeFolderPropertiesQuietly() {
        try {
            writeFolderProperties();
        } catch (DatabaseServiceException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Writes to a temporary file first, then replaces the old file.
     */
    private static void writeXml(File file, Element element) throws DatabaseServiceException {
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new DatabaseServiceException("Could not create " + dir, false);
        }
        // Writing to a temporary file beside the target, for example "folder.xml.tmp", means the
        // old file is replaced only once the new content has been fully written.
        File temp = new File(dir, file.getName() + ".tmp");
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                new XMLOutputter(Format.getRawFormat()).output(new Document(element), out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Could not write " + file, false);
        }
        // The old file is deleted first because File.renameTo can fail when the target already
        // exists. Either a failed delete or a failed rename throws.
        if (file.exists() && !file.delete() || !temp.renameTo(file)) {
            throw new DatabaseServiceException("Could not replace " + file, false);
        }
    }

    private static Element readXml(File file) throws DatabaseServiceException {
        try {
            // The root is detached so that callers can add it to another document or parent.
            return new SAXBuilder().build(file).detachRootElement();
        } catch (JDOMException e) {
            throw new DatabaseServiceException(e, "Could not read " + file, false);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Could not read " + file, false);
        }
    }

    private static boolean deleteRecursively(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) deleteRecursively(f);
        }
        // Returns true when the file is gone, including when it never existed.
        return !file.exists() || file.delete();
    }

    private static void checkFolderName(String name) throws DatabaseServiceException {
        // Null, blank names and names containing '/' are refused.
        if (name == null || name.trim().length() == 0 || name.contains("/")) {
            throw new DatabaseServiceException("Folder names must not be empty or contain '/': \"" + name + "\"", false);
        }
    }

    /** A file name for any text: URL encoding, with a leading '.' escaped too. */
    static String encode(String name) {
        try {
            // For example, "My reads" becomes "My+reads" and "a/b" becomes "a%2Fb".
            String encoded = URLEncoder.encode(name, "UTF-8");
            // URLEncoder leaves '.' unchanged, so ".cache" would become a hidden file name and
            // ".." a parent reference; a leading dot is written as "%2E" instead, for example
            // ".cache" becomes "%2Ecache".
            return encoded.startsWith(".") ? "%2E" + encoded.substring(1) : encoded;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String decode(String fileName) {
        try {
            // Reverses encode; "%2E" becomes '.' again and '+' becomes a space.
            return URLDecoder.decode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
