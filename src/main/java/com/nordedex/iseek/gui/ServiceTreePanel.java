/*
 * Mirrors a hierarchy of ServiceEvents objects as a Swing tree and keeps it in step with later
 * changes. populateModel walks the hierarchy recursively, adding nodes only for visible services
 * and restoring saved expansion state. serviceListener reacts to children being added, removed or
 * moved and to status changes; serviceVisibilityChangedListener watches hidden services so they
 * can appear later. Listener work is deferred with ThreadUtilities.invokeLater before it touches
 * the model, and status repaints are batched through nodesChanged and lastNodeUpdate. The panel
 * also saves selection and expansion to user Preferences, bolds services listed in boldItems, and
 * shows popup menus built by MainMenuManager.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.services.ServiceChangeListener;
import com.nordedex.core.services.ServiceEvents;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DeletedItemsManager;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.ActionUiUtilities;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import unnamed.DebugLog;

/**
 * A panel that displays a tree of services, folders etc.
 */
public class ServiceTreePanel extends DynamicTreePanel {

    /**
     * Handed to getChildren for each populated object, and removed from a child again in
     * childRemoved and childMoved when its node is dropped.
     */
    final ServiceChangeListener serviceListener;
    /**
     * Attached only to children hidden from the tree, so a later visibility change can give them a
     * node.
     */
    final ServiceChangeListener serviceVisibilityChangedListener;
    private final MainMenuManager menuHelper;

    /**
     * Refreshes each queued node with one model.nodeChanged call, then records the flush time that
     * addNodeChanged uses to space out flushes, then empties the queue.
     */
    private Runnable applyChangedNodesNow = new Runnable() {
        public void run() {
            DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
            for (DefaultMutableTreeNode nodeChanged : nodesChanged) {
                model.nodeChanged(nodeChanged);
            }
            lastNodeUpdate = System.currentTimeMillis();
            nodesChanged.clear();
        }
    };
    /**
     * Starting at 0 makes the first queued change due at once, because the current time always
     * exceeds 0 + 1000.
     */
    private long lastNodeUpdate = 0L;
    /**
     * A set, so a node changed several times before a flush is refreshed only once.
     */
    private Set<DefaultMutableTreeNode> nodesChanged = new HashSet<DefaultMutableTreeNode>();
    /**
     * Unique ids of services drawn in bold. boldifyService adds ids and selecting the service
     * removes its id.
     */
    private Set<String> boldItems = new LinkedHashSet<String>();

    public ServiceTreePanel(final ServiceEvents rootEvents, MainMenuManager menuHelper, final boolean rootHidden) {
        super(new ServiceTree(), rootEvents);
        this.menuHelper = menuHelper;

        // Captured before it is replaced, so the wrapper below can delegate to it.
        final TreeCellRenderer defaultRenderer = tree.getCellRenderer();
        tree.setCellRenderer(new TreeCellRenderer() {

            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                Component component = defaultRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
                ServiceEvents service = getServiceWrapper((TreeNode) value);
                // Only labels for nodes holding ServiceEvents are altered. Any other component is
                // returned untouched.
                if(component instanceof JLabel && service != null) {
                    JLabel label = (JLabel)component;
                    if(boldItems.contains(service.getUniqueId())) {
                        // Already HTML text gets the bold tag inside its existing wrapper instead
                        // of a nested one, so "<html>Foo</html>" becomes
                        // "<html><b>Foo</b></html>".
                        if(label.getText().startsWith("<html>")) {
                            label.setText(label.getText().replace("<html>", "<html><b>").replace("</html>", "</b></html>"));
                        } else {
                            label.setText("<html><b>"+label.getText()+"</b></html>");
                        }

                    } else {
                        // For a service that is no longer bold, a leading bold wrapper is
                        // stripped, turning "<html><b>Foo</b></html>" back into
                        // "<html>Foo</html>".
                        if(label.getText().startsWith("<html><b>")) {
                            label.setText(label.getText().replace("<html><b>", "<html>").replace("</b></html>", "</html>"));
                        }
                    }
                }
                return component;
            }
        });

        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // Selection is persisted on every change, including changes made programmatically
                // by selectService.
                TreeStatePreferences.saveSelection(tree, getPrefs());
                ServiceEvents eventsSelected = getServiceWrapper((TreeNode)e.getPath().getLastPathComponent());
                if(eventsSelected != null) {
                    // Selecting a bolded service clears its highlight. The label loses the bold
                    // the next time the renderer runs.
                    boldItems.remove(eventsSelected.getUniqueId());
                }
            }
        });
        tree.addTreeExpansionListener(new TreeExpansionListener() {
            public void treeExpanded(TreeExpansionEvent event) {
                saveExpansionPreferences();
            }

            public void treeCollapsed(TreeExpansionEvent event) {
                saveExpansionPreferences();
            }
        });
        // Both press and release are checked because which of them reports isPopupTrigger differs
        // between platforms.
        MouseAdapter mouseAdapter = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                showPopupForEvent(e);
            }

            public void mouseReleased(MouseEvent e) {
                showPopupForEvent(e);
            }

            /**
             * A helper method that shows a Popup menu for the given event.
             * If a node exists where the event took place then the popup menu will be shown.
             * <p/>
             * This method will not do anything if the event isn't a popUpTrigger.
             *
             * @param e The event that possibly contains the information about where it occurred.
             */
            private void showPopupForEvent(MouseEvent e) {

                TreePath treePath = tree.getPathForLocation(e.getX(), e.getY());
                if (treePath == null) { //not a popup on a node in the tree.
                    return;
                }
                if (e.isPopupTrigger()) {
                    Object lastPathComponent = treePath.getLastPathComponent();
                    if (lastPathComponent instanceof DefaultMutableTreeNode) {
                        doPopup((DefaultMutableTreeNode) lastPathComponent, e.getX(), e.getY());
                    }
                }
            }
        };
        getTree().addMouseListener(mouseAdapter);

        // Each callback that edits the model defers that work with ThreadUtilities.invokeLater.
        // statusChanged only repaints, through nodeChangedLater.
        serviceListener = new ServiceChangeListener.ServiceChangeAdapter() {

            public void statusChanged(ServiceEvents object, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus status) {
                nodeChangedLater(object);
            }

            public void childAdded(final ServiceEvents parent, final ServiceEvents child) {
                // Hidden children get no node. Instead they get the visibility listener, so
                // visibilityChanged can add them later.
                if(!showServiceInServiceTree(child)) {
                    child.addListener(serviceVisibilityChangedListener);
                    return;
                }
                ThreadUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The parent's node is found by service identity. It is null when that
                        // node was already removed.
                        DefaultMutableTreeNode rootNode = getNode((DefaultMutableTreeNode)tree.getModel().getRoot(), parent);
                        if (rootNode == null) {
                            DebugLog.warning("An already removed service added its own child");
                            return;
                        }
                        int childCount = rootNode.getChildCount();
                        DefaultMutableTreeNode newNode = addObject(rootNode, child);
                        DebugLog.info("restore preferences for node " + rootNode + " count =" + childCount);
                        // Builds the new node's subtree and restores its saved expansion.
                        populateModel(newNode, child);
                        tree.repaint();
                    }
                });
            }

            public void childRemoved(ServiceEvents oldParent, final ServiceEvents child) {
                // Detached at once on the calling thread. Only the node removal is deferred.
                child.removeListener(serviceVisibilityChangedListener);
                ThreadUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Here the lookup is for the child's own node, which is then removed with
                        // its subtree.
                        DefaultMutableTreeNode rootNode = getNode((DefaultMutableTreeNode)tree.getModel().getRoot(), child);
                        if(rootNode == null){
                            // Hidden children never had a node, so a missing node only warrants a
                            // warning for a child that would be shown.
                            if(showServiceInServiceTree(child)) {
                                DebugLog.warning("An already removed service removed one of its children");
                            }
                            return;
                        }
                        removeNode(rootNode);
                        // The subtree is no longer displayed. A later populateModel hands the
                        // listener over again through getChildren.
                        child.removeListener(serviceListener);
                        tree.repaint();
                    }
                });
            }

            public void childMoved(final ServiceEvents oldParent, final ServiceEvents newChild) {
                ThreadUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The moved child's node is removed with its subtree and then rebuilt
                        // under the node found for the first argument.
                        final DefaultMutableTreeNode folderDisplayed = getNode((DefaultMutableTreeNode)tree.getModel().getRoot(), newChild);
                        final DefaultMutableTreeNode oldParentComponent = getNode((DefaultMutableTreeNode)tree.getModel().getRoot(), oldParent);
                        removeNode(folderDisplayed);
                        newChild.removeListener(serviceListener);
                        DefaultMutableTreeNode newNode = addObject(oldParentComponent, newChild);
                        populateModel(newNode, newChild);
                        tree.repaint();
                    }
                });
            }
        };

        serviceVisibilityChangedListener = new ServiceChangeListener.ServiceChangeAdapter() {
            // Replayed as a removal followed by an addition: childRemoved drops any existing node
            // and this listener, then childAdded either adds a node or, if the service is still
            // hidden, re-attaches this listener.
            public void visibilityChanged(ServiceEvents service) {
                serviceListener.childRemoved(service.getParent(), service);
                serviceListener.childAdded(service.getParent(), service);
            }
        };

        DebugLog.info("populate entire model");
        // Fills the whole tree below the root and restores saved expansion along the way.
        populateModel((DefaultMutableTreeNode)tree.getModel().getRoot(), rootEvents);
        // A non-positive row height makes JTree size each row from its renderer, which suits bold
        // or HTML labels.
        tree.setRowHeight(0);
        tree.setRootVisible(!rootHidden);

        // Shadows the field with its ServiceTree type, so the selection veto below can call
        // ServiceTree methods.
        final ServiceTree tree = (ServiceTree) getTree();
        // ServiceTree decides whether a selection may be replaced or extended.
        addAllowSelectionToChangeListener(new DynamicTreePanel.SelectionChangeListener() {

            public boolean canChangeSelection(TreePath[] selectedNodes) {
                return tree.allowSelectionToChange(selectedNodes);
            }

            public boolean canAddToSelection(TreePath[] nodesToBeAdded) {
                return tree.allowSelectionToAdd(nodesToBeAdded);
            }
        });

    }

    /**
     * Defers the search from the root to the thread run by ThreadUtilities.invokeLater, so callers
     * on any thread can report a status change.
     */
    private void nodeChangedLater(final ServiceEvents object){
        ThreadUtilities.invokeLater(new Runnable() {
            public void run() {
                final DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) ((DefaultTreeModel) tree.getModel()).getRoot();
                nodeChanged(rootNode, object);
            }
        });
    }

    private boolean isParentExpanded(DefaultMutableTreeNode node) {
        // The root, or a node whose parent is not a DefaultMutableTreeNode, counts as having an
        // expanded parent, so top-level nodes may always be restored expanded.
        if(node.getParent() == null || !(node.getParent() instanceof DefaultMutableTreeNode)) {
            return true;
        }
        DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)node.getParent();
        TreePath nodePath = new TreePath(parentNode.getPath());
        return tree.isExpanded(nodePath);
    }

    private ServiceEvents getServiceWrapper(TreeNode node) {
        if(node instanceof DefaultMutableTreeNode && ((DefaultMutableTreeNode)node).getUserObject() instanceof ServiceEvents) {
            return ((ServiceEvents)((DefaultMutableTreeNode)node).getUserObject());
        }
        return null;
    }

    private static Preferences getPrefs() {
        // A single preferences node per package, so every instance of this panel shares the same
        // saved state.
        return Preferences.userNodeForPackage(ServiceTreePanel.class);
    }

    /**
     * Must run on the event thread. It computes the wait so flushes come no sooner than one second
     * apart: with the last flush at 10000 ms and a change at 10300 ms the flush is scheduled in
     * 700 ms, and with a change at 11500 ms it is scheduled in 0 ms.
     */
    private void addNodeChanged(DefaultMutableTreeNode node) {
        EdtUtilities.assertEventDispatchThread();
        this.nodesChanged.add(node);
        long now = System.currentTimeMillis();
        long delayedUpdate = lastNodeUpdate + 1000L;
        if(now > delayedUpdate) {
            CallSoon.add(applyChangedNodesNow, 0, true);
        } else {
            CallSoon.add(applyChangedNodesNow, delayedUpdate - now, true);
        }
    }
    
    /**
     * Works depth first and returns true when this node or any descendant holds the object,
     * compared by identity. Every node on the path from a match up to the starting node is queued,
     * so ancestors repaint too. The scan never stops early, so multiple matches are all found.
     */
    final boolean nodeChanged(final DefaultMutableTreeNode node, final ServiceEvents object) {
        boolean updated = false;
        if(object == node.getUserObject()) {
            updated = true;
        }

        for (Enumeration e = node.children(); e.hasMoreElements();) {
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) e.nextElement();
            if(nodeChanged(childNode, object)) {
                updated = true;
            }
        }
        if(updated) {
            // Handed to the event thread because addNodeChanged asserts it.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    addNodeChanged(node);
                }
            });
        }
        
        return updated;
    }

    /**
     * Restore tree expansions and selections
     *
     * @param nodeToPopulate the top level node that should be restored at this point.
     * @param object          the object contained in the node, used to decide whether the node may be expanded.
     */
    public void restorePreferences(DefaultMutableTreeNode nodeToPopulate, ServiceEvents object) {
        EdtUtilities.assertEventDispatchThread();
        // By default a node's saved expansion is honoured only when its parent is expanded.
        boolean isExpandParentFolder = isParentExpanded(nodeToPopulate);

        //Writable database services are only expanded near the top of the tree and when they are not in the trash
        if (isExpandParentFolder && object.getService() instanceof WritableDatabaseService) {
            // A writable database service qualifies only within three levels of the hierarchy's
            // top: it is the root, its parent is the root, or its grandparent is the root. It must
            // also not be in the trash. The non-short-circuit & means isInTrash is always
            // evaluated.
            isExpandParentFolder=(object.getParent()==null || object.getParent().getParent() == null || object.getParent().getParent().getParent() == null) & !DeletedItemsManager.isInTrash(object.getService());
        }
        
        TreeStatePreferences.restore(tree, getPrefs(), nodeToPopulate, true, false, isExpandParentFolder);
    }

    public synchronized void saveExpansionPreferences() {
        // Runs on every expand or collapse, so the stored expansion always tracks the current
        // tree.
        EdtUtilities.assertEventDispatchThread();
        TreeStatePreferences.saveExpansion(tree, getPrefs());
    }

    public JTree getTree() {
        return tree;
    }

    /**
     * returns true if the given object should be included in the service tree.
     *
     * @param events the objects that may need to be added to the service tree.
     * @return true if and only if the object should be in the tree.
     */
    final boolean showServiceInServiceTree(ServiceEvents events) {
        return events.getService().showInServiceTree();
    }

    /**
     * Adds the children of the given parent to the tree.
     * <p/>
     * This does not add it self to the tree.
     */
    final void populateModel(DefaultMutableTreeNode nodeToPopulate, ServiceEvents events) {
        DebugLog.info("populate model for " + events.getName());
        EdtUtilities.assertEventDispatchThread();
        // serviceListener is passed in here and removed from children again in childRemoved and
        // childMoved.
        List<? extends ServiceEvents> children = events.getChildren(serviceListener);

        // Iteration holds the list's own lock, so it excludes code that modifies the list under
        // that same lock.
        synchronized (children) {
            boolean hasRestoredChild = false;
            for (ServiceEvents child : children) {
                // if the child is not to be displayed we skip over them here, but set up the visibility listener so that if they do become
                // visible, a node is added for them.
                if (!showServiceInServiceTree(child)) {
                    child.addListener(serviceVisibilityChangedListener);
                    continue;
                }
                DefaultMutableTreeNode newNode = addObject(nodeToPopulate, child);
                // Preferences are restored once, right after the first visible child exists, so
                // the node has a child to expand. Later children are added afterwards.
                if (!hasRestoredChild) {
                    hasRestoredChild = true;
                    restorePreferences(nodeToPopulate, events);
                }
                populateModel(newNode, child);
            }
            // With no visible children the node's state is still restored.
            if (!hasRestoredChild) {
                restorePreferences(nodeToPopulate, events);
            }

        }

        // The parent's expansion is restored again, since this node may only now have children
        // that make it expandable.
        if (nodeToPopulate.getParent() instanceof DefaultMutableTreeNode) {
            restorePreferences((DefaultMutableTreeNode) nodeToPopulate.getParent(), events.getParent());
        }
        // Queues this node and its matching ancestors for a batched repaint.
        nodeChanged(nodeToPopulate, events);
    }

    /**
     * Creates, populates and shows the popup menu.
     *
     * @param node the node that represents the object that we are performing a popup event over.
     */
    private void doPopup(DefaultMutableTreeNode node, int x, int y) {
        // Assumes every node's user object is a ServiceEvents.
        ServiceEvents userObject = (ServiceEvents) node.getUserObject();
        List actions = menuHelper.getPopupActions(userObject);
        // With no actions nothing is shown, instead of showing an empty menu.
        if (actions.size() == 0) {
            return;
        }
        ActionUiUtilities.createPopupMenu(GeneiousAction.getActionsInPopupMenuOrder(actions), 5).show(tree, x, y);
    }

    public ServiceEvents getSelectedService() {
        return ((ServiceTree) this.tree).getSelectedService();
    }

    public List<WritableDatabaseService> getExtraSelectedServices() {
        return ((ServiceTree) this.tree).getExtraSelectedServices();
    }

    private DefaultMutableTreeNode getNode(DefaultMutableTreeNode rootNode, final ServiceEvents newChild) {
        // Matches by the underlying service, not by the ServiceEvents wrapper.
        return getNode(rootNode, newChild.getService());
    }

    public boolean selectService(GeneiousService service) {
        ServiceTree tree = ((ServiceTree) this.tree);
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
        // A service hidden from the tree has no node, so selection fails and false is returned.
        DefaultMutableTreeNode nodeToSelect = getNode(rootNode, service);
        if (nodeToSelect == null) {
            return false;
        }
        TreePath path = new TreePath(nodeToSelect.getPath());
        tree.getSelectionModel().setSelectionPath(path);
        return true;
    }


    public boolean selectServices(List<GeneiousService> services) {
        // The first service replaces the current selection through selectService and the rest are
        // added to it. Services without a node are skipped. For [A, B, C] with B absent, A is
        // selected, C is added and true is returned.
        if(services.isEmpty()) {
            return false;
        }
        ServiceTree tree = ((ServiceTree) this.tree);
        GeneiousService first = services.get(0);
        if(!selectService(first)) {
            return false;
        }
        for(GeneiousService service : services) {
            // Compared by identity, so any entry that is the same object as the first is skipped.
            if(service == first) {
                continue;
            }
            DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
            DefaultMutableTreeNode nodeToSelect = getNode(rootNode, service);
            if (nodeToSelect == null) {
                continue;
            }
            TreePath path = new TreePath(nodeToSelect.getPath());
            tree.getSelectionModel().addSelectionPath(path);
        }
        return true;
    }

    public void expandService(GeneiousService selectService) {
        final GeneiousService service = selectService;
        // A background thread polls every 10 ms for up to 5000 ms until the node has children,
        // then expands it on the event thread. If no children arrive, it expands anyway after the
        // timeout.
        new Thread("Expand service") {
            public void run() {
                DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
                final DefaultMutableTreeNode nodeToSelect = getNode(rootNode, service);
                if (nodeToSelect == null) {
                    return;
                }
                long startTime = System.currentTimeMillis();
                while (nodeToSelect.getChildCount() == 0 && ((System.currentTimeMillis() - startTime) < 5000)) {
                    ThreadUtilities.sleep(10);
                }
                final TreePath path = new TreePath(nodeToSelect.getPath());

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        tree.expandPath(path);
                    }
                });
            }
        }.start();
    }

    private ServiceEvents getObject(TreeNode node) {
        if (node instanceof DefaultMutableTreeNode) {
            Object userObject = ((DefaultMutableTreeNode) node).getUserObject();
            if (userObject instanceof ServiceEvents) {
                return (ServiceEvents) userObject;
            }
        }
        return null;
    }

    /**
     * A pre-order search that returns the first node whose service is the given one, compared by
     * identity, or null when there is none. The cast requires every visited node to hold a
     * ServiceEvents.
     */
    private DefaultMutableTreeNode getNode(DefaultMutableTreeNode newParentWrapper, GeneiousService child) {
        Object object = newParentWrapper.getUserObject();
        GeneiousService childService = ((ServiceEvents) (object)).getService();
        if (childService == child) {
            return newParentWrapper;
        }
        for (Enumeration e = newParentWrapper.children(); e.hasMoreElements();) {
            DefaultMutableTreeNode child1 = (DefaultMutableTreeNode) e.nextElement();
            DefaultMutableTreeNode newChild = getNode(child1, child);
            if (newChild != null) {
                return newChild;
            }
        }
        return null;
    }

    @Override
    int compareNodes(TreeNode node1, TreeNode node2) {
        // Orders siblings by name. Both nodes must hold ServiceEvents for getObject to return
        // non-null.
        return getObject(node1).compareByName(getObject(node2));
    }

    public void boldifyService(GeneiousService service) {
        // A null service is ignored. Otherwise the id is recorded and the tree repainted so the
        // renderer applies the bold.
        if(service == null) {
            return;
        }
        boldItems.add(service.getUniqueID());
        tree.repaint();
    }
}
