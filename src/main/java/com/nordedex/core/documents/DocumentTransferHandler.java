package com.nordedex.core.documents;

import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.common.privateapi.ClipboardDocumentTracker;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.utilities.TransferFlavors;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import unnamed.DebugLog;

/**
 * A Swing TransferHandler for transferring documents from one component to another, or from within a component.
 * <p/>
 * The component must implement {@link DocumentExporter} if it is exporting (dragging) documents
 * <p/>
 * The component must implement {@link DocumentImporter} if it is importing (dropping) documents
 *
 */
public class DocumentTransferHandler extends TransferHandler {

    public static final String TABLE_IS_LOCAL = "tableIsLocal";
    /**
     * Static and shared by every handler. importData runs it without a null check, so it must be
     * set before a non-document drop arrives.
     */
    private static Runnable importFromClipboardAction = null;

    /**
     * Called to create a Transferable for the component. The source and transfer actions for the Transferable
     * are provided by the respective methods on TransferHandler.
     *
     * @param comp the component holding the data to be transferred. This argument is provided to enable sharing of TransferHandlers by multiple components.
     * @return the representation of the data to be transferred, or null if the component is not a {@link DocumentExporter}
     * @see TransferHandler#getSourceActions
     */
    @Override
    protected Transferable createTransferable(JComponent comp) {
        if (comp instanceof DocumentExporter) {
            return ((DocumentExporter)comp).exportDocuments();
        }
        return null;
    }

    /**
     * Export the given list of documents as a drag gesture.
     *
     * @param comp   The component doing the exporting.
     * @param e      The initial MouseEvent that triggered this exporting.
     * @param action Suggested action. Should be COPY, MOVE, COPY_OR_MOVE or NONE.
     */
    @Override
    public void exportAsDrag(JComponent comp, InputEvent e, int action) {
        super.exportAsDrag(comp, e, action);
    }

    /**
     * Export the given list of documents to the clipboard.
     *
     * @param comp      The component doing the exporting.
     * @param clip      The clipboard to export to.
     * @param clipAction The suggested clipboard action. Should be COPY or MOVE.
     */
    @Override
    public void exportToClipboard(JComponent comp, Clipboard clip,
                                  int clipAction) throws IllegalStateException {
        // Only actions that the component allows and the caller asked for survive. For example,
        // MOVE on a non-local component gives NONE, and nothing reaches the clipboard.
        int action = getSourceActions(comp) & clipAction;
        if (action != TransferHandler.NONE) {
            Transferable t = createTransferable(comp);
            if (t != null) {
                DocumentListTransferable doclist;
                try {
                    doclist = (DocumentListTransferable)t.getTransferData(DocumentListTransferable.annotatedDocumentFlavor);
                    // An empty list leaves the clipboard as it was and returns without calling
                    // exportDone.
                    if (doclist.isEmpty()) {
                        return;
                    }
					// Cleared so that exportDone always records the move state for clipboard
					// exports.
					doclist.setSelectAfterTransfer(false);
                    // The tracker is told only about documents in the local repository.
                    if (doclist.isInLocalRepository()) {
                        ClipboardDocumentTracker.documentsCopied(doclist.getDocumentUrns());
                    }
                    // The list is passed as the ClipboardOwner, so it is notified when another
                    // owner replaces the contents.
                    clip.setContents(t, doclist);
                } catch (UnsupportedFlavorException e) {
                    // If the document flavor cannot be read, the data still goes on the clipboard
                    // but has no owner.
                    clip.setContents(t, null);
                } catch (IOException e) {
                    clip.setContents(t, null);
                }
                exportDone(comp, t, action);
                return;
            }
        }
        // Reached when no action is allowed or the component exports nothing. exportDone then
        // returns at once.
        exportDone(comp, null, TransferHandler.NONE);
    }

    /**
     * Returns the type of transfer actions supported by the source. Any bitwise-OR combination of <code>COPY</code>, <code>MOVE</code> and <code>LINK</code> is allowed.
     *
     * @param c the component holding the data to be transferred. This argument is provided to enable sharing of TransferHandlers by multiple components.
     * @return the bitwise-OR of the supported actions.
     * @see java.awt.dnd.DnDConstants
     */
    @Override
    public int getSourceActions(JComponent c) {
        //A component marked as local supports moving as well as copying, otherwise only copying is allowed
        DebugLog.debug("Drag component: " + c);
        // Any non-null value of the property marks the component as local. The value itself is
        // never read.
        if(c.getClientProperty(TABLE_IS_LOCAL) != null){
            return TransferHandler.MOVE | TransferHandler.COPY;
        }else{
            return TransferHandler.COPY;
        }
    }

    /**
     * Imports the contents of the given <code>Transferable</code> into the component.
     *
     * @param component The component into which the data should be imported.
     * @param t     The <code>Transferable</code> to import.
     * @return <code>true</code> if the data was inserted into the component, <code>false</code> otherwise.
     */
    @Override
    public boolean importData(JComponent component, Transferable t) {
        if (t != null) {
            if (component instanceof DocumentImporter) {
                DocumentListTransferable dragList = null;
                if (t.isDataFlavorSupported(DocumentListTransferable.annotatedDocumentFlavor)) {
                    try {
                        dragList = (DocumentListTransferable)t.getTransferData(DocumentListTransferable.annotatedDocumentFlavor);
                    } catch (UnsupportedFlavorException e) {
                        ErrorLogger.handleException(e);
                        return false;
                    } catch (IOException e) {
                        ErrorLogger.handleException(e);
                        return false;
                    }
                    DocumentImporter docImporter = (DocumentImporter)component;
                    DocumentImporter.DuplicateNamePolicy duplicateNamePolicy = DocumentImporter.DuplicateNamePolicy.promptAndReplace;
                    // A title equal to this importer's identifier means the drop is back onto its
                    // source component. getTitle must not be null.
                    if (dragList.getTitle().equals(docImporter.getUniqueIdentifier())) {
                        //If this is being dropped onto the same component then we want it to just give it a unique name rather than prompt the user and overwrite
                        duplicateNamePolicy = DocumentImporter.DuplicateNamePolicy.giveUniqueName;
                    }
                    docImporter.importDocuments(dragList, duplicateNamePolicy);
                    return true;
                }else{
                    // Strings, file lists and external documents accepted by canImport are handed
                    // to the clipboard action. The method returns false even after the action
                    // runs.
                    importFromClipboardAction.run();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Called on the drag source to indicate that the data transfer has completed.
     *
     * @param comp   The component that started the drag.
     * @param t      A copy of the Transferable that was transferred.
     * @param action The actual action that was performed.  Should be COPY, MOVE or NONE.
     */
    @Override
    protected void exportDone(JComponent comp, Transferable t, int action) {
        if (t == null) {
            return;
        }
        try {
            DocumentListTransferable doclist = (DocumentListTransferable)t.getTransferData(DocumentListTransferable.annotatedDocumentFlavor);
            // Moving is recorded only when selection after transfer is off.
            if (!doclist.isSelectAfterTransfer()) {
                doclist.setMoving((action & TransferHandler.MOVE) != 0);
            }
        } catch (UnsupportedFlavorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns <code>true</code> if one of the given transfer flavors is supported.
     *
     * @param comp   The component receiving the data.
     * @param flavors The datatypes of the Transferable that is considering being imported.
     */
    @Override
    public boolean canImport(JComponent comp, DataFlavor[] flavors) {
        DebugLog.debug("can import: " + comp);
        for (DataFlavor df : flavors) {
            if (DataFlavor.stringFlavor.equals(df)
                    || DataFlavor.javaFileListFlavor.equals(df)
                    || (TransferFlavors.externalDocumentFlavor != null && TransferFlavors.externalDocumentFlavor.equals(df))
                    || DocumentListTransferable.annotatedDocumentFlavor.equals(df)) {
                return true;
            }
        }
        return false;
    }

    public static void setImportFromClipboardAction(Runnable importFromClipboardAction) {
        DocumentTransferHandler.importFromClipboardAction = importFromClipboardAction;
    }


    static WritableDatabaseService getHiddenFolder(WritableDatabaseService root) throws DatabaseServiceException {
        // The hidden folder is found by a fixed name under the given root.
        return root.getHiddenFolder(HIDDEN_FOLDER_NAME, true);
    }

    private static final String HIDDEN_FOLDER_NAME = "copyAndPasteTemporaryReferenceDocuments";

    /**
     * Tells the tracker that the clipboard no longer holds these documents.
     */
    public static void documentLostOwnershipOfClipbaord(String[] urns) {
        ClipboardDocumentTracker.clipboardOwnershipLost(urns);
    }
}
