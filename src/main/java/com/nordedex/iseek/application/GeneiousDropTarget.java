/*
 * Drop target that, depending on the drag types given to the constructor, accepts in-app document
 * lists and/or file lists. Document lists go to the supplied importer; file lists go to
 * DropImportHandler. One listener decides acceptance on each drag enter, drag over and action
 * change, and performs the import on drop. After each drop that completes without an exception,
 * the drop-complete listeners are notified.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.DocumentImporter;
import com.nordedex.core.documents.DocumentListTransferable;
import com.nordedex.iseek.plugin.fileimport.DropImportHandler;
import com.nordedex.utilities.TransferUtilities;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.TooManyListenersException;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * A drop target that accepts DocumentListTransferable objects and/or
 * files depending on the drag types passed to the constructor.
 * Dropped files are handed to DropImportHandler.
 *
 * @see DropImportHandler
 */
public class GeneiousDropTarget  extends DropTarget {

    /**
     * Any combination may be passed to the constructor; passing none makes the target reject every
     * drag.
     */
    public static enum DragTypes {
        GPLUGIN_FILES,
        GENEIOUS_FILES,
        INTERNAL_DOCUMENTS
    }
                           
    public GeneiousDropTarget(Component component, DocumentImporter importer, DragTypes... dragTypes) throws HeadlessException {
        // The superclass gets no listener, leaving room for the single listener added below.
        super(component, DnDConstants.ACTION_COPY, null);
        List<DragTypes> dragTypesList = Arrays.asList(dragTypes);
        final boolean acceptsDocuments = dragTypesList.contains(DragTypes.INTERNAL_DOCUMENTS);
        final boolean acceptsPluginFiles = dragTypesList.contains(DragTypes.GPLUGIN_FILES);
        final boolean acceptsGeneiousFiles = dragTypesList.contains(DragTypes.GENEIOUS_FILES);
        // Accepting internal documents needs an importer, because drop calls
        // importer.importDocuments without a null check.
        if (acceptsDocuments && importer == null) {
            throw new IllegalArgumentException("The component must be a DocumentImporter if it is to accept AnnotatedDocuments");
        }

        final boolean acceptsFiles = acceptsPluginFiles || acceptsGeneiousFiles;

        try {
            addDropTargetListener(new DropTargetListener() {
                private void handleDragEvent(DropTargetDragEvent dropTargetEvent) {
                    // Document lists are checked before file lists, so a transfer offering both
                    // flavors is treated as documents when documents are accepted.
                    if (dropTargetEvent.isDataFlavorSupported(DocumentListTransferable.annotatedDocumentFlavor) && acceptsDocuments) {
                        DocumentListTransferable selection = getDocumentListSelection(dropTargetEvent);
                        // documents dragged from this same component are rejected
                        if (selection.getComponent() == component) {
                            dropTargetEvent.rejectDrag();
                        } else {
                            // Document drags keep the user's chosen drop action, while file drags
                            // are forced to copy.
                            dropTargetEvent.acceptDrag(dropTargetEvent.getDropAction());
                        }
                    }
                    else if(TransferUtilities.isFileList(dropTargetEvent.getTransferable()) && acceptsFiles) {
                        dropTargetEvent.acceptDrag(DnDConstants.ACTION_COPY);
                    }
                    else {
                        // Also reached when a flavor is present but this target was not configured
                        // to accept it.
                        dropTargetEvent.rejectDrag();
                    }
                }

                public void dragEnter(DropTargetDragEvent dropTargetEvent) {
                    handleDragEvent(dropTargetEvent);
                }

                public void dragOver(DropTargetDragEvent dropTargetEvent) {
                    handleDragEvent(dropTargetEvent);
                }

                public void dropActionChanged(DropTargetDragEvent dropTargetEvent) {
                    handleDragEvent(dropTargetEvent);
                }

                public void dragExit(DropTargetEvent dropTargetEvent) {

                }

                public void drop(DropTargetDropEvent dropTargetEvent) {
                    // Uses the same flavor precedence as handleDragEvent, so a drop is handled the
                    // same way its drag was accepted.
                    if (dropTargetEvent.isDataFlavorSupported(DocumentListTransferable.annotatedDocumentFlavor) && acceptsDocuments) {
                        DocumentListTransferable selection;
                        try {
                            // Read failures are rethrown unchecked, which aborts the drop before
                            // any import and before the listeners run.
                            selection = (DocumentListTransferable) dropTargetEvent.getTransferable().getTransferData(DocumentListTransferable.annotatedDocumentFlavor);
                        } catch (UnsupportedFlavorException e) {
                            throw new RuntimeException(e);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        importer.importDocuments(selection, DocumentImporter.DuplicateNamePolicy.promptAndReplace);
                    }
                    else if(TransferUtilities.isFileList(dropTargetEvent.getTransferable()) && acceptsFiles) {
                        DropImportHandler.handleDrop(dropTargetEvent, null, acceptsGeneiousFiles, acceptsPluginFiles);
                    }

                    // Runs even for drops that matched neither branch and imported nothing.
                    dropCompleteListeners.objectChanged();
                }
            });
        } catch (TooManyListenersException e) {
            // Only thrown if a listener is already registered, which the null passed to the
            // superclass rules out.
            throw new RuntimeException(e);
        }

    }

    /**
     * Reads the dragged list during a drag so the caller can compare its source component; read
     * failures become unchecked exceptions.
     */
    private static DocumentListTransferable getDocumentListSelection(DropTargetDragEvent dropTargetEvent) {
        try {
            return (DocumentListTransferable)dropTargetEvent.getTransferable().getTransferData(DocumentListTransferable.annotatedDocumentFlavor);
        } catch (UnsupportedFlavorException e1) {
            throw new RuntimeException(e1);
        } catch (IOException e1) {
            throw new RuntimeException(e1);
        }
    }

    /**
     * Notified through objectChanged after each drop, without any event details.
     */
    private final SimpleListenerManager dropCompleteListeners = new SimpleListenerManager();
    public void addDropCompleteListener(SimpleListener listener) {
        dropCompleteListeners.add(listener);
    }

    public void removeDropCompleteListener(SimpleListener listener) {
        dropCompleteListeners.remove(listener);
    }
}
