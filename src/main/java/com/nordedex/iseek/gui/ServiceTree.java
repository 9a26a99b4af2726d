/*
 * Shows services as a tree of DefaultMutableTreeNode whose user objects are ServiceEvents, and
 * adds folder actions, clipboard paste, multi-selection rules and drag and drop to it. The
 * constructor installs a TransferHandler that exports selected writable folders as a
 * ServiceTransferable and makes the tree its own DropTargetListener: dragChanged picks accept,
 * reject, move or copy, and drop imports documents or files, moves folders, or copies them on
 * background threads. Selection goes through getSelectedService, which remembers the last service
 * selected alone as the primary one. dragOver and a mouse release toggle dragScrolling, which a
 * MouseDragScroller thread polls.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.documents.DocumentImporter;
import com.nordedex.core.documents.DocumentListTransferable;
import com.nordedex.core.documents.DocumentTransferHandler;
import com.nordedex.core.documents.ServiceCopier;
import com.nordedex.core.services.ServiceEvents;
import com.nordedex.geneious.common.privateapi.LocalClipboard;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.application.DeletedItemsManager;
import com.nordedex.iseek.doctable.PasteAction;
import com.nordedex.iseek.plugin.fileimport.DropImportHandler;
import com.nordedex.utilities.TransferUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import org.virion.jam.util.SimpleListener;

/**
 * Serves both as a DocumentImporter for pastes into the selected folder and as the listener for
 * its own DropTarget.
 */
public class ServiceTree extends JTree implements DocumentImporter, DropTargetListener {

    /**
     * Shared by the TransferHandler's importData and canImport and by the two special paste
     * actions, so every paste path uses the same document handler.
     */
    private final DocumentTransferHandler documentTransferHandler = new DocumentTransferHandler();

    /**
     * Kept as a field because the drag handlers call setDragDropNode on it to highlight the node
     * under the pointer.
     */
    private ServiceRenderer renderer;
    /**
     * Registered with LocalClipboard; on each clipboard change it refreshes the enabled state of
     * the two special paste actions.
     */
    private final SimpleListener clipboardListener;

    public ServiceTree() {
        this.renderer = new ServiceRenderer();
        // Leaf nodes get the same icon as collapsed nodes.
        renderer.setLeafIcon(renderer.getClosedIcon());
        setCellRenderer(renderer);

        // Needed for the tooltips that the renderer sets from each service's description to
        // appear.
        ToolTipManager.sharedInstance().registerComponent(this);

        setDragEnabled(true);
        setTransferHandler(new TransferHandler("folder") {
            public int getSourceActions(JComponent c) {
                return DnDConstants.ACTION_COPY_OR_MOVE;
            }

            // Returns null, so no drag starts, when the primary selection is missing or not
            // writable, when it or any other top-level selected folder has no parent service, or
            // when any of them sits under a different database root than the primary. A drag
            // therefore never carries a root folder or mixes databases.
            protected Transferable createTransferable(JComponent c) {
                ServiceEvents selectedEvents = getSelectedService();
                if (selectedEvents == null) {
                    return null;
                }
                GeneiousService service = selectedEvents.getService();
                if (service instanceof WritableDatabaseService) {
                    WritableDatabaseService databaseService = (WritableDatabaseService) service;
                    // true leaves out folders whose ancestor is also selected, so dragging a
                    // parent together with its child carries only the parent.
                    List<WritableDatabaseService> services = getSelectedWritableDatabaseServices(true);
                    for (WritableDatabaseService ds : services) {
                        if (ds.getParentService() == null) {
                            return null;
                        }
                        if (ds.getDatabaseRoot() != databaseService.getDatabaseRoot()) {
                            return null;
                        }
                    }
                    if (databaseService.getParentService() == null) {
                        return null;
                    }
                    return new ServiceTransferable(services);
                } else {
                    return null;
                }
            }

            public boolean importData(JComponent comp, Transferable t) {
                return documentTransferHandler.importData(comp, t);
            }

            // Documents can be pasted only when DocumentTransferHandler accepts the flavors and
            // the primary selection is writable, because importDocuments writes into that service.
            public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
                if (documentTransferHandler.canImport(comp, transferFlavors)) {
                    ServiceEvents selected = getSelectedService();
                    return selected != null && selected.getService() instanceof WritableDatabaseService;
                }
                return false;
            }
        });

        // The parent map holds the look-and-feel bindings; Shift+Delete is removed from it, and
        // the null check covers a focused map that has no parent.
        InputMap inputMap = getInputMap(JComponent.WHEN_FOCUSED).getParent();
        if (inputMap != null) {
            inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK));
        }

        ActionMap actionMap = getActionMap();
        // "delete" and "deleteDocumentOrFolder" both go to deleteAction, which takes the
        // trash-aware path; only the permanent entry bypasses it.
        actionMap.put("delete", deleteAction);
        actionMap.put("deleteDocumentOrFolder", deleteAction);
        actionMap.put("deleteDocumentOrFolderPermanently", deletePermanentlyAction);
        actionMap.put("restoreFromDeletedItems", restoreAction);
        actionMap.put("paste-from-clipboard", TransferHandler.getPasteAction());
        // Both special paste actions get documentTransferHandler and this tree, so their pastes
        // land in the selected folder through importDocuments.
        final PasteAction.PasteWithoutAnnotationsAction pasteWithoutAnnotations = new PasteAction.PasteWithoutAnnotationsAction(documentTransferHandler, this, TransferHandler.getPasteAction());
        final PasteAction.PasteReverseComplementAction pasteReverseComplement = new PasteAction.PasteReverseComplementAction(documentTransferHandler, this);
        actionMap.put("paste-without-annotations", pasteWithoutAnnotations);
        actionMap.put("paste-reverse-complement", pasteReverseComplement);
        clipboardListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                LocalClipboard.updatePasteActions(pasteWithoutAnnotations, pasteReverseComplement);
            }
        };
        // Called once before registration so the paste actions start in the correct enabled state
        // instead of waiting for the first clipboard change.
        clipboardListener.objectChanged();
        LocalClipboard.addClipboardListener(clipboardListener);

        // Delete needs a writable primary selection that canDeleteFolder accepts; restore also
        // needs it to be in the trash. isDeletable is tested first, so selectedService is never
        // null when isInTrash is reached.
        TreeSelectionListener selectionListener = new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                final ServiceEvents selectedService = getSelectedService();
                boolean
                        isDeletable = isDeletable(selectedService);
                deleteAction.setEnabled(isDeletable);
                deletePermanentlyAction.setEnabled(isDeletable);
                restoreAction.setEnabled(isDeletable && DeletedItemsManager.isInTrash(selectedService.getService()));
            }

        };
        // Called with null before registration to set the initial enabled state; the listener does
        // not read its event argument.
        selectionListener.valueChanged(null);
        addTreeSelectionListener(selectionListener);

        actionMap.get("paste-from-clipboard").setEnabled(false);

        // Set after setTransferHandler, so drag-and-drop events reach this class's
        // DropTargetListener methods; the TransferHandler still handles drag export and clipboard
        // paste.
        setDropTarget(new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this));


        // A mouse release stops any MouseDragScroller loop started by dragOver.
        addMouseListener(new MouseAdapter(){

            public void mouseReleased(MouseEvent e) {
                dragScrolling = false;
            }
        });

    }

    /**
     * Read by the MouseDragScroller thread on every pass. dragOver sets it when the pointer is
     * within 20 px of the top or bottom edge and clears it when the pointer is back inside; a
     * mouse release also clears it.
     */
    boolean dragScrolling = false;

    /**
     * A null or non-writable selection is not deletable; otherwise canDeleteFolder decides.
     */
    private static boolean isDeletable(ServiceEvents selectedService) {
        boolean isDeletable = selectedService != null && selectedService.getService() instanceof WritableDatabaseService;
        if(isDeletable){
            isDeletable = WritableDatabaseServiceActions.DeleteFolderAction.canDeleteFolder((WritableDatabaseService)selectedService.getService());
        }
        return isDeletable;
    }

    /**
     * When permanent is true every folder goes to toDelete. Otherwise only folders for which
     * isNotTrashedService is true do, and the rest are gathered for a single confirmMoveToTrash
     * prompt with their count. renameConflictingFolders runs on them only if the user confirms.
     */
    private static void deleteFolders(List<WritableDatabaseService> services, boolean permanent) {
        List<WritableDatabaseService> toDelete = new ArrayList<WritableDatabaseService>();
        List<WritableDatabaseService> notMovedToTrash = new ArrayList<WritableDatabaseService>();
        for (WritableDatabaseService service : services) {
            if(permanent || DeletedItemsManager.isNotTrashedService(service)) {
                toDelete.add((service));
            }
            else {
                notMovedToTrash.add(service);
            }
        }
        if(notMovedToTrash.size() > 0) {
            if(DeletedItemsManager.confirmMoveToTrash(notMovedToTrash.size(), "folder")) {
                DeletedItemsManager.renameConflictingFolders(notMovedToTrash);
            }
        }

        for (WritableDatabaseService service : toDelete) {
            // when deleting multiple folders they might be overlapping so we need to account for this
            if(WritableDatabaseServiceActions.DeleteFolderAction.canDeleteFolder(service)) {
                // Each folder is rechecked just before deletion, because removing an earlier
                // folder in this list can change whether a later one can still be deleted.
                WritableDatabaseServiceActions.DeleteFolderAction.deleteFolder(service);
            }
        }
    }

    /**
     * The selection listener sets its enabled state; it acts on the top-level selected folders
     * through the trash-aware path.
     */
    private GeneiousAction deleteAction = new GeneiousAction("Delete Folder") {
        public void actionPerformed(ActionEvent actionEvent) {
            deleteFolders(getSelectedWritableDatabaseServices(true), false);
        }
    };

    /**
     * Same selection as deleteAction, but permanent is true, so every folder goes directly to
     * deleteFolder.
     */
    private Action deletePermanentlyAction = new AbstractAction("Delete Folder Permanently...") {
        public void actionPerformed(ActionEvent actionEvent) {
            deleteFolders(getSelectedWritableDatabaseServices(true), true);
        }
    };


    /**
     * Restores only the primary selected service. The action is enabled only when that service is
     * writable and in the trash, so the cast holds whenever it is triggered in its enabled state.
     */
    private GeneiousAction restoreAction = new GeneiousAction(DeletedItemsManager.RESTORE_MENU_LABEL) {
        public void actionPerformed(ActionEvent actionEvent) {
            DeletedItemsManager.restoreFolder((WritableDatabaseService)getSelectedService().getService());
        }
    };

    /**
     * Targets the primary selected service: with no selection it does nothing, a non-writable
     * service gets a message, and otherwise the documents are copied in with the given
     * duplicate-name policy.
     */
    public void importDocuments(DocumentListTransferable documents, DuplicateNamePolicy duplicateNamePolicy) {
        ServiceEvents service = getSelectedService();
        if (service == null) {
            return;
        }
        GeneiousService geneiousService = service.getService();
        if (!(geneiousService instanceof WritableDatabaseService)) {
            Dialogs.showMessageDialog("You cannot move documents to this service.");
        } else {

            WritableDatabaseService databaseService = (WritableDatabaseService) geneiousService;
            documents.copyTo(databaseService, duplicateNamePolicy);
        }
    }

    /**
     * Unique ID of the primary selected service, or null when nothing is selected.
     */
    public String getUniqueIdentifier() {
        ServiceEvents service = getSelectedService();
        if (service == null) {
            return null;
        }
        return service.getService().getUniqueID();
    }

    /**
     * The service that was last selected on its own. When several paths are selected,
     * getSelectedService() returns this one if it is among them.
     */
    private ServiceEvents mostRecentServiceSelectedAlone = null;

    /**
     * With one path selected, that service is recorded as mostRecentServiceSelectedAlone and
     * returned. With several, the remembered service wins if it is still among them, and otherwise
     * the first path's service does. Example: select A alone, then add B and C, and the result
     * stays A; remove A from the selection and the first remaining path wins. Because of this
     * recording, even a read from the renderer can change the remembered service.
     */
    public ServiceEvents getSelectedService() {
        if (getSelectionPath() == null) {
            return null;
        }

        // Non-null here because the null check above confirmed there is a selection.
        TreePath[] treePaths = getSelectionPaths();
        if(treePaths.length == 1){
            ServiceEvents serviceForTreePath = getServiceForTreePath(treePaths[0]);
            mostRecentServiceSelectedAlone = serviceForTreePath;
            return serviceForTreePath;
        }

        for (TreePath treePath : treePaths) {
            ServiceEvents serviceForTreePath = getServiceForTreePath(treePath);
            if(serviceForTreePath == mostRecentServiceSelectedAlone){
                return serviceForTreePath;
            }
        }
        return getServiceForTreePath(treePaths[0]);
    }

    private ServiceEvents getServiceForTreePath(TreePath treePath) {
        if(treePath == null){
            return null;
        }
        // Returns the node's ServiceEvents, or null for a node with no user object.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();
        if(node == null){
            return null;
        }
        else{
            return (ServiceEvents) node.getUserObject();
        }
    }

    /**
     * Returns the primary selection first, then every other selected writable service. With
     * excludeChildren, a service is dropped if any service on its getParentService chain up to the
     * root is also selected; for example, selecting A and A's child B returns only A. The result
     * is empty when the primary selection is missing or not writable.
     */
    public List<WritableDatabaseService> getSelectedWritableDatabaseServices(boolean excludeChildren) {
        ServiceEvents service = getSelectedService();
        if(service == null || !(service.getService() instanceof WritableDatabaseService)){
            return Collections.emptyList();
        }else {
            List<WritableDatabaseService> allSelected = new ArrayList<WritableDatabaseService>();
            allSelected.add((WritableDatabaseService)service.getService());
            allSelected.addAll(getExtraSelectedServices());
            if(!excludeChildren){
                return allSelected;
            }
            else{
                List<WritableDatabaseService> notChildren = new ArrayList<WritableDatabaseService>();
                Set<GeneiousService> allSelect = new HashSet<GeneiousService>();
                allSelect.addAll(allSelected);
                for (WritableDatabaseService geneiousService : allSelected) {
                    // is one of its ancestors also selected?
                    boolean hasSelectedAncestor = false;
                    GeneiousService parent = geneiousService.getParentService();
                    while(parent != null){
                        if(allSelect.contains(parent)){
                            hasSelectedAncestor = true;
                        }
                        parent = parent.getParentService();
                    }
                    if(!hasSelectedAncestor){
                        notChildren.add(geneiousService);
                    }
                }
                return notChildren;
            }
        }
    }

    /**
     * @param suggestedNewSelection - an array of selections the user wants to select
     * @return true if at most one path is suggested or every suggested path is a writable database service
     */
    public boolean allowSelectionToChange(TreePath[] suggestedNewSelection) {
        // An empty or single-path selection is always allowed; a selection of several paths must
        // contain only writable services.
        if(suggestedNewSelection .length <= 1){
            return true;
        }
        for (TreePath treePath : suggestedNewSelection) {
            if(!(getServiceForPath(treePath) instanceof WritableDatabaseService)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param suggestedNewSelection - an array of selections the user wants to select
     * @return true if the suggested paths may be added to the current selection
     */
    public boolean allowSelectionToAdd(TreePath[] suggestedNewSelection) {
        TreePath[] currentSelection = getSelectionPaths();
        // Adding one path to an empty selection is always allowed; otherwise every path already
        // selected and every path being added must be a writable service.
        if((currentSelection == null || currentSelection.length == 0) && suggestedNewSelection.length <= 1){
            return true;
        }

        if (currentSelection != null) {
            for (TreePath treePath : currentSelection) {
                GeneiousService selectedService = getServiceForPath(treePath);
                if(!(selectedService instanceof WritableDatabaseService)){
                    return false;
                }
            }
        }

        for (TreePath treePath : suggestedNewSelection) {
            if(!(getServiceForPath(treePath) instanceof WritableDatabaseService)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Every selected writable service other than the primary one, compared by identity;
     * non-writable paths are skipped. It calls getSelectedService, so it also updates the
     * remembered primary service.
     */
    public List<WritableDatabaseService> getExtraSelectedServices() {
        ServiceEvents service = getSelectedService();
        if (service == null) {
            return Collections.emptyList();
        }
        List<WritableDatabaseService> extraSelected = new ArrayList<WritableDatabaseService>();
        // Safe to iterate because a non-null primary service means at least one path is selected.
        for (TreePath treePath : getSelectionPaths()) {
            GeneiousService selectedService = getServiceForPath(treePath);
            if(selectedService != service.getService() && selectedService instanceof WritableDatabaseService){
                    extraSelected.add((WritableDatabaseService)selectedService);
            }
        }
        return extraSelected;
    }

    /**
     * Lookup from path to service that returns null at each missing step; the selection rules use
     * it.
     */
    private static GeneiousService getServiceForPath(TreePath treePath) {
        if (treePath == null) {
            return null;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();
        if (node == null) {
            return null;
        }
        ServiceEvents userObject = (ServiceEvents) node.getUserObject();
        if (userObject == null) {
            return null;
        }
        return userObject.getService();
    }

    /**
     * Carries the dragged folder list inside this JVM. getTransferData returns the list whatever
     * flavor is asked for; isDataFlavorSupported matches only serviceFlavor.
     */
    private static class ServiceTransferable implements Transferable {

        public static final DataFlavor serviceFlavor = new DataFlavor(
                WritableDatabaseService.class, "WritableDatabaseService");
        private List<WritableDatabaseService> writableDatabaseService;

        public ServiceTransferable(List<WritableDatabaseService> writableDatabaseService) {
            this.writableDatabaseService = writableDatabaseService;
        }

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{serviceFlavor};
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return serviceFlavor.equals(flavor);
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            return writableDatabaseService;
        }
    }

    /**
     * Runs on every drag event: it finds the node under the pointer, decides accept or reject and
     * move or copy, and highlights the node through the renderer, clearing the highlight on
     * reject. The target must be writable, not read-only, and have a status other than
     * UNAVAILABLE.
     */
    public void dragChanged(DropTargetDragEvent dtde) {
        Point point = dtde.getLocation();

        TreePath treePath = getPathForLocation(point.x, point.y);
        DefaultMutableTreeNode node = null;
        if (treePath != null) {
            node = (DefaultMutableTreeNode) treePath.getLastPathComponent();
        }

        WritableDatabaseService databaseService = getDropOver(point);

        boolean requestMove = (dtde.getDropAction() & DnDConstants.ACTION_MOVE) != 0;

        if (databaseService != null && databaseService.getStatus(true) != GeneiousService.ServiceStatus.UNAVAILABLE) {
            // Folder drags move when a move is requested and every source canMoveTo the target.
            // Otherwise they are copied if all sources can move or any source comes from a
            // different database root. A drag within one root that cannot move is rejected; the
            // same folders dropped on another database would be copied.
            if (dtde.getCurrentDataFlavorsAsList().contains(ServiceTransferable.serviceFlavor)) {
                Transferable transferable = dtde.getTransferable();
                List<WritableDatabaseService> sourceServices = getSourceServices(transferable);

                boolean allCanMoveTo = allCanMoveTo(sourceServices, databaseService);

                if(requestMove && allCanMoveTo){
                    dtde.acceptDrag(DnDConstants.ACTION_MOVE);
                }
                else if(allCanMoveTo || !allHaveSameDatabaseRoot(sourceServices, databaseService)) {
                    dtde.acceptDrag(DnDConstants.ACTION_COPY);
                } else {
                    dtde.rejectDrag();
                    node = null;
                }
            } else {
                // Any other data (documents, files) is always accepted: as a move only when one is
                // requested and the documents share the target's database, and as a copy
                // otherwise.
                if (requestMove && isMoveDocumentsAllowed(dtde.getTransferable(), databaseService)) {
                    dtde.acceptDrag(DnDConstants.ACTION_MOVE);
                }
                else{
                    dtde.acceptDrag(DnDConstants.ACTION_COPY);
                }
            }
        } else {
            dtde.rejectDrag();
            node = null;
        }

        // The node was set to null on rejection, so an invalid target is never highlighted.
        renderer.setDragDropNode(node);
        repaint();
    }

    /**
     * Compares roots by unique ID, not by identity; an empty list gives true.
     */
    private static boolean allHaveSameDatabaseRoot(List<WritableDatabaseService> sourceServices, WritableDatabaseService destination){
        for (WritableDatabaseService sourceService : sourceServices) {
            if (!sourceService.getDatabaseRoot().getUniqueID().equals(destination.getDatabaseRoot().getUniqueID())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops at the first source that cannot move to the destination; an empty list gives true.
     */
    private static boolean allCanMoveTo(List<WritableDatabaseService> sourceServices, WritableDatabaseService destination){
        boolean allCanMoveTo = true;
        for (WritableDatabaseService sourceService : sourceServices) {
            if (!sourceService.canMoveTo(destination)) {
                allCanMoveTo = false;
                break;
            }
        }
        return allCanMoveTo;
    }

    /**
     * Unchecked cast of the list that ServiceTransferable supplies; a flavor or IO failure is
     * rethrown as an unchecked exception.
     */
    private static List<WritableDatabaseService> getSourceServices(Transferable transferable) {
        try {
            return (List<WritableDatabaseService>)transferable.getTransferData(ServiceTransferable.serviceFlavor);
        } catch (UnsupportedFlavorException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Entering, like a change of drop action below, re-runs dragChanged so the action and
     * highlight are re-evaluated.
     */
    public void dragEnter(DropTargetDragEvent dtde) {
        dragChanged(dtde);
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
        dragChanged(dtde);
    }

    public void dragOver(DropTargetDragEvent dtde) {

        int dragBorder = 20;
        // The inner band is the visible area minus 20 px at top and bottom, and x is fixed at 5 so
        // that only y is tested. Example: with visible y 100 and height 300, the band covers y 120
        // up to but not including 380, so a pointer at 110 or 385 starts scrolling. A new scroller
        // starts only while the flag is false.
        if(!new Rectangle(0, getVisibleRect().y + dragBorder, getVisibleRect().width, getVisibleRect().height - 2*dragBorder).contains(5, dtde.getLocation().y)) {
            if(!dragScrolling){
                dragScrolling = true;

                new MouseDragScroller(this, "Respond to service tree mouse drag").start();
            }

        }
        else{
            dragScrolling = false;
        }
        
        dragChanged(dtde);
    }

    /**
     * Clears only the highlight; dragScrolling is not reset here.
     */
    public void dragExit(DropTargetEvent dte) {
        renderer.setDragDropNode(null);
        repaint();
    }

    /**
     * Returns the writable, non-read-only service under the point, or null, for accepting and
     * performing drops.
     */
    private WritableDatabaseService getDropOver(Point point) {
        TreePath treePath = getPathForLocation(point.x, point.y);
        if (treePath == null) {
            return null;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();
        GeneiousService service = ((ServiceEvents) node.getUserObject()).getService();
        if (service instanceof WritableDatabaseService) {
            WritableDatabaseService databaseService = (WritableDatabaseService) service;
            if (!databaseService.isReadOnly()) {
                return databaseService;
            }
        }
        return null;
    }

    /**
     * Returns any service under the point, writable or not; file drops use it and pass a null
     * destination for non-writable services.
     */
    private ServiceEvents getServiceAt(Point point) {
        TreePath treePath = getPathForLocation(point.x, point.y);
        if (treePath == null) {
            return null;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();
        return (ServiceEvents) node.getUserObject();
    }

    /**
     * Document moves are allowed only for annotated document lists whose isSameDatabase check
     * against the destination passes; any other payload returns false.
     */
    private boolean isMoveDocumentsAllowed(Transferable transferable, WritableDatabaseService destination) {
        try {
            if (!transferable.isDataFlavorSupported(DocumentListTransferable.annotatedDocumentFlavor)) {
                return false;
            }
            DocumentListTransferable documentListTransferable = (DocumentListTransferable) transferable.getTransferData(DocumentListTransferable.annotatedDocumentFlavor);
            return documentListTransferable.isSameDatabase(destination);
        } catch (UnsupportedFlavorException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Payloads are tried in order (annotated documents, then file lists, then dragged folders);
     * anything else completes as a failed drop. The highlight is cleared first, and each branch
     * ends in a repaint.
     */
    public void drop(DropTargetDropEvent dtde) {
        Point point = dtde.getLocation();
        renderer.setDragDropNode(null);
        boolean requestMove = (dtde.getDropAction() & DnDConstants.ACTION_MOVE) != 0;
        if (dtde.isDataFlavorSupported(DocumentListTransferable.annotatedDocumentFlavor)) {
            WritableDatabaseService destination = getDropOver(point);
            if (destination == null) {
                repaint();
                return;
            }
            Transferable transferable = dtde.getTransferable();
            try {
                DocumentListTransferable documentListTransferable = (DocumentListTransferable) transferable.getTransferData(DocumentListTransferable.annotatedDocumentFlavor);
                // A requested move becomes a copy when the documents come from a different
                // database; name clashes use the promptAndReplace policy.
                documentListTransferable.setMoving(requestMove && isMoveDocumentsAllowed(transferable, destination));
                documentListTransferable.copyTo(destination, DocumentImporter.DuplicateNamePolicy.promptAndReplace);
                    dtde.dropComplete(true);
            } catch (UnsupportedFlavorException e) {
                dtde.dropComplete(false);
                assert false : "why is this happening!";
            } catch (IOException e) {
                dtde.dropComplete(false);
                assert false : "why is this happening!";
            }
        } else if (TransferUtilities.isFileList(dtde.getTransferable())) {
            WritableDatabaseService destination = null;
            ServiceEvents event = getServiceAt(point);
            if (event == null) {
                repaint();
                return;
            }
            if (event.getService() instanceof WritableDatabaseService) {
                destination = (WritableDatabaseService) event.getService();
            }
            // Files always go to DropImportHandler, even when the service under the pointer is not
            // writable and destination is still null.
            DropImportHandler.handleDrop(dtde, destination, true, true);
        } else if (dtde.isDataFlavorSupported(ServiceTransferable.serviceFlavor)) {
            WritableDatabaseService target = getDropOver(point);
            if (target == null) {
                repaint();
                return;
            }
            try {
                Transferable transferable = dtde.getTransferable();
                final List<WritableDatabaseService> services = (List<WritableDatabaseService>) transferable.getTransferData(ServiceTransferable.serviceFlavor);
                boolean allCanMoveTo = allCanMoveTo(services, target);
                // do the move if a move is requested and it is allowed
                if (requestMove && allCanMoveTo) {
                    // The move runs inside DelayDialog.executeTask. A DatabaseServiceException is
                    // carried out of the Runnable through this AtomicReference and rethrown after
                    // executeTask returns, so the catch below fails the drop and reports it.
                    final AtomicReference<DatabaseServiceException> error = new AtomicReference<DatabaseServiceException>();
                    DelayDialog.executeTask(null, "Moving Folder" + (services.size() > 1 ? "s" : ""), new Runnable(){
                        public void run() {
                            try {
                                for (WritableDatabaseService service : services) {
                                    GeneiousService parentService = service.getParentService();
                                    if(parentService == null){
                                        assert false : "Congratz! You managed to drag a root service. Now tell Alex how you pulled this off";
                                        return;
                                    }
                                    // The old parent's ID is captured before moveTo, because the
                                    // parent changes after the move. For drops onto the trash it
                                    // is recorded against the moved folder, which is found again
                                    // by name under the target.
                                    String parentId = parentService.getUniqueID();
                                    service.moveTo(target);
                                    if (target.getUniqueID().equals(DeletedItemsManager.getTrashServiceId())) {
                                        DeletedItemsManager.recordOriginalLocation(target.getChildService(service.getFolderName()), parentId);
                                    }
                                }
                            } catch (DatabaseServiceException e) {
                                error.set(e);
                            }
                        }
                    });
                    if(error.get() != null){
                        throw error.get();
                    }
                } else {
                    // do the copy if a copy is requested or a move was requested but disallowed
                    if(allCanMoveTo || !allHaveSameDatabaseRoot(services, target)) {
                        // Each copy runs on its own thread, so the drop is reported complete
                        // before the copying finishes.
                        for (final WritableDatabaseService service : services) {
                            copyFolder(service, target);
                        }
                    } else {
                        repaint();
                        return;  // The user cant move or copy these, so the drop is not completed.
                    }
                }
                dtde.dropComplete(true);
            } catch (UnsupportedFlavorException e) {
                dtde.dropComplete(false);
                ErrorLogger.reportError(e);
            } catch (IOException e) {
                dtde.dropComplete(false);
                ErrorLogger.reportError("Failed to move folder", e);
            } catch (DatabaseServiceException e) {
                dtde.dropComplete(false);
                ErrorLogger.reportError("Failed to move folder", e);
            }

        } else {
            dtde.dropComplete(false);
        }
        repaint();
    }

    /**
     * Runs on a new thread. If the destination already has a child with the same folder name it
     * shows a message and copies nothing. Otherwise it copies with a ProgressFrame that the
     * finally block always marks complete, and it reports an error only if the user did not
     * cancel.
     */
    private void copyFolder(final WritableDatabaseService original, final WritableDatabaseService destination) {
        Thread t = new Thread("Copy folder") {
            public void run() {
                String folderName = original.getFolderName();
                if (destination.getChildService(folderName) != null) {
                    Dialogs.showMessageDialog("<html><b>The destination folder already contains a folder called \"" + folderName + "\"</b><br><br>" +
                            "One of the folders must be renamed before copying.</html>");
                    return;
                }
                ProgressFrame progress = new ProgressFrame("Copy Folder", "Copying Folder \"" + folderName + "\"");
                try {
                    ServiceCopier.copy(original, destination, progress);
                } catch (DatabaseServiceException e) {
                    if (!progress.isCanceled()) {
                        ErrorLogger.reportError("Failed to copy folder", e);
                    }
                } finally {
                    progress.setComplete();
                }
            }
        };
        t.setPriority(Thread.NORM_PRIORITY);
        t.start();
    }

    /**
     * Builds context-menu actions for service plus additionalServices. The LinkedHashSet keeps the
     * primary first and drops duplicates, so the label reads "Delete Folders" only for two or more
     * distinct folders. The list is empty when the primary service is not deletable.
     */
    public static List<GeneiousAction> getPopupActions(final ServiceEvents service, final List<WritableDatabaseService> additionalServices) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        if (isDeletable(service)) {
            final Set<WritableDatabaseService> services = new LinkedHashSet<WritableDatabaseService>();
            services.add((WritableDatabaseService)service.getService());
            services.addAll(additionalServices);
            actions.add(new GeneiousAction("Delete Folder" + (services.size() > 1 ? "s" : "")) {
                public void actionPerformed(ActionEvent actionEvent) {
                    deleteFolders(new ArrayList<WritableDatabaseService>(services), false);
                }
            }.setInPopupMenu(true, WritableDatabaseServiceActions.DeleteFolderAction.getMenuPosition()));

            // Restore is offered only for the primary service, and only when it is in the trash.
            if(DeletedItemsManager.isInTrash(service.getService())) {
                actions.add(new GeneiousAction(DeletedItemsManager.RESTORE_MENU_LABEL) {
                    public void actionPerformed(ActionEvent actionEvent) {
                        DeletedItemsManager.restoreFolder((WritableDatabaseService)service.getService());
                    }
                }.setInPopupMenu(true));

            }

        }
        return actions;
    }

    /**
     * Draws each service with its tree label, colour, icon and tooltip, and shows the current drop
     * target as if it were selected.
     */
    static class ServiceRenderer extends DefaultTreeCellRenderer {
        private static final Color NON_FOCUSED_BACKGROUND = new Color(210, 210, 210);

        /**
         * Node under an accepted drag, drawn with selection styling; null when there is no drop
         * highlight.
         */
        private DefaultMutableTreeNode dragDropNode;

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // selected is forced true for the drag node so it gets the selection background, and
            // hasFocus is always false, so no focus border is drawn.
            super.getTreeCellRendererComponent(tree, value, dragDropNode == value || selected, expanded, leaf, row, false);
            if (value instanceof DefaultMutableTreeNode) {
                Object object = ((DefaultMutableTreeNode) value).getUserObject();

                // The selection background turns light gray when the tree lacks focus; the text is
                // black unless the row is selected in a focused tree.
                setBackgroundSelectionColor(tree.hasFocus() ? UIManager.getColor("Tree.selectionBackground") : NON_FOCUSED_BACKGROUND);
                setForeground(tree.hasFocus() && selected ? UIManager.getColor("Tree.selectionForeground") : Color.black);

                if (object instanceof ServiceEvents) {
                    ServiceEvents service = (ServiceEvents) object;
                    String label = service.getTreeLabel(expanded, true);
                    Color color = service.getColor();
                    if (selected) {

                        //check here should be ok,because .getSelectedService is very cheap
                        if (((ServiceTree)tree).getSelectedService() == service && !((ServiceTree)tree).getExtraSelectedServices().isEmpty()) {
                            // we want to underline to indicate that this is the last selected service
                            label = "<u>" + label + "</u>";
                        }
                    } else {
                        // Unselected rows: inactive services are shown in gray, and active ones in
                        // the service's colour when it has one.
                        if (!service.isActive()) {
                            label = "<font color=\"gray\">" + label + "</font>";
                        } else {
                            if (color != null) {
                                label = "<font color=\"" + formatColorAsHtml(color) + "\">" + label + "</font>";
                            }
                        }
                    }

                    // Any "<" in the label, whether from the markup above or from the label
                    // itself, switches the text to HTML rendering.
                    boolean containsHTML = label.contains("<");
                    if (containsHTML) {
                        setText("<html>" + label + "</html>");
                    } else {
                        setText(label);
                    }

                    Icons icons = service.getIcons();
                    if (icons != null) {
                        // A colour other than black tints the 16 px icon, which is cast to
                        // ImageIcon to get its image; a null or black colour keeps the icon
                        // unchanged.
                        if (color != null && !color.equals(Color.black)) {
                            setIcon(new ImageIcon(IconUtilities.getColoredImage(((ImageIcon) icons.getIcon16()).getImage(), color)));
                        } else {
                            setIcon(icons.getIcon16());
                        }
                    }
                    setToolTipText(service.getDescription());
                }
            }
            return this;
        }

        /**
         * Writes two lowercase hex digits per channel, zero-padded below 16, and ignores alpha;
         * for example, Color(10, 200, 255) gives "#0ac8ff".
         */
        public static String formatColorAsHtml(Color color) {
            String red = color.getRed() < 16 ? "0" + Integer.toHexString(color.getRed()) : Integer.toHexString(color.getRed());
            String green = color.getGreen() < 16 ? "0" + Integer.toHexString(color.getGreen()) : Integer.toHexString(color.getGreen());
            String blue = color.getBlue() < 16 ? "0" + Integer.toHexString(color.getBlue()) : Integer.toHexString(color.getBlue());
            return "#" + red + green + blue;
        }

        public void setDragDropNode(DefaultMutableTreeNode node) {
            this.dragDropNode = node;
        }

        /**
         * Expects a DefaultMutableTreeNode and returns its ServiceEvents user object.
         */
        protected ServiceEvents getService(Object userObject) {
            return (ServiceEvents) ((DefaultMutableTreeNode) userObject).getUserObject();
        }
    }



}
