package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A database whose documents and folders can be changed. Each folder is itself a
 * WritableDatabaseService; its child folders are its child services.
 */
public abstract class WritableDatabaseService extends DatabaseService {

    /**
     * @return the folder's own name (the root's is the database name)
     */
    public abstract String getFolderName();

    /**
     * @return the root folder of the database this folder belongs to
     */
    public abstract WritableDatabaseService getDatabaseRoot();

    /**
     * @return the child folder with this name, or null
     */
    public abstract WritableDatabaseService getChildService(String folderName);

    public abstract WritableDatabaseService createChildFolder(String folderName) throws DatabaseServiceException;

    public abstract void removeChildFolder(String folderName, ProgressListener progressListener) throws DatabaseServiceException;

    public void removeChildFolder(String folderName) throws DatabaseServiceException {
        removeChildFolder(folderName, ProgressListener.EMPTY);
    }

    /**
     * @return true if the child folder exists and may be removed
     */
    public abstract boolean canRemoveChildFolder(String folderName);

    /**
     * @return true once this folder has been removed, or replaced by a renamed or moved folder
     */
    public abstract boolean isDeleted();

    public abstract void renameFolder(String newName) throws DatabaseServiceException;

    /**
     * @return true if this folder can be moved into <code>newParent</code>: same database, not into itself or below it
     */
    public abstract boolean canMoveTo(WritableDatabaseService newParent);

    public abstract void moveTo(WritableDatabaseService newParent) throws DatabaseServiceException;

    /**
     * @param includeInherited if true, a folder without a colour of its own takes its parent's
     * @return the folder's colour, or null
     */
    public abstract Color getColor(boolean includeInherited);

    /**
     * @throws IllegalStateException if the folder's properties may not be changed or the colour cannot be stored
     */
    public abstract void setColor(Color color);

    public abstract void setAllowChangingFolderProperties(boolean allow);

    /**
     * @return false if the folder may not be renamed, moved, recoloured or removed
     */
    public abstract boolean allowChangingFolderProperties();

    /**
     * A hidden folder holds data the program keeps for itself. It is not shown in the service tree.
     *
     * @param create if true, the folder is created when missing; otherwise null is returned
     */
    public abstract WritableDatabaseService getHiddenFolder(String name, boolean create) throws DatabaseServiceException;

    public abstract void addHiddenElement(String name, Element element, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * @return the element stored under <code>name</code> in this folder, or null
     */
    public abstract Element getHiddenElement(String name, ProgressListener progressListener) throws DatabaseServiceException;

    public abstract void removeHiddenElement(String name) throws DatabaseServiceException;

    /**
     * Stores the element under a new name made from the element's own name.
     *
     * @return the name it is stored under
     */
    public String addHiddenElement(Element element, ProgressListener progressListener) throws DatabaseServiceException {
        Set<String> names = new HashSet<String>(Arrays.asList(getHiddenElementNames()));
        int i = 1;
        while (names.contains(element.getName() + "_" + i)) {
            i++;
        }
        String name = element.getName() + "_" + i;
        addHiddenElement(name, element, progressListener);
        return name;
    }

    /**
     * Replaces the element stored under <code>name</code>.
     */
    public void updateHiddenElement(String name, Element element, ProgressListener progressListener) throws DatabaseServiceException {
        addHiddenElement(name, element, progressListener);
    }

    public abstract String[] getHiddenElementNames() throws DatabaseServiceException;

    /**
     * @param includeSubfolders if true, the documents of all child folders are counted too
     */
    public abstract int getDocumentCount(boolean includeSubfolders);

    public abstract boolean containsDocumentAnywhereWithinDatabase(URN urn);

    /**
     * @return the folder of this database that holds the document, or null
     */
    public abstract WritableDatabaseService getDocumentLocation(URN urn) throws DatabaseServiceException;

    /**
     * @return the document of this database with this URN, or null
     */
    public abstract AnnotatedPluginDocument getDocument(URN urn) throws DatabaseServiceException;

    /**
     * Stores a copy of <code>document</code> in this folder.
     *
     * @return the stored copy
     */
    public abstract AnnotatedPluginDocument addDocumentCopy(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException;

    public abstract AnnotatedPluginDocument addDocumentCopyWithProperties(AnnotatedPluginDocument document, ProgressListener progressListener, Map<String, Object> properties) throws DatabaseServiceException;

    /**
     * Moves a stored document from its folder into this one.
     *
     * @return the document in its new folder
     */
    public abstract AnnotatedPluginDocument moveDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException;

    public abstract void removeDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Writes the document's current state to this folder.
     */
    public abstract void saveDocument(AnnotatedPluginDocument document, boolean isCopy, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * @return the document that describes this folder in the folder view, or null
     */
    public abstract AnnotatedPluginDocument getFolderViewDocument() throws DatabaseServiceException;

    /**
     * @return the keys of the extra per-document XML this database holds
     */
    public abstract List<String> getAdditionalPerDocumentXmlKeys(boolean isDatabaseSave, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * @return the stored extra XML of <code>document</code> for those of <code>keys</code> that have some
     */
    public abstract Map<String, ElementProvider> getAdditionalPerDocumentXml(AnnotatedPluginDocument document, List<String> keys, boolean isProtected, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Stores extra XML of <code>document</code>; a null provider or element deletes its key.
     */
    public abstract void saveAdditionalPerDocumentXml(AnnotatedPluginDocument document, boolean isProtected, Map<String, ElementProvider> xml, ProgressListener progressListener) throws DatabaseServiceException;

    public abstract boolean isReadOnly();

    /**
     * @return true if the database is on this computer
     */
    public abstract boolean isLocal();

    public abstract void addOverlayIcons(Icons icons);

    public abstract void addAdditionalAction(GeneiousAction action);

    /**
     * @return the extra actions of this folder
     */
    public abstract List<GeneiousAction> getAdditionalActions();
}
