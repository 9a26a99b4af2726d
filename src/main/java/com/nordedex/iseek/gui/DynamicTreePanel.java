package com.nordedex.iseek.gui;

import javax.swing.*;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import java.awt.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A scrollable tree whose nodes are added and removed while it shows. Children are kept in the order
 * of compareNodes. Listeners may refuse a change of the selection (e.g. while the panel of the
 * selected node has unsaved changes).
 */
public abstract class DynamicTreePanel extends JPanel {

    /** Asked before the selection changes; any false refuses the change. */
    public interface SelectionChangeListener {
        /** May the selection become paths? */
        boolean canChangeSelection(TreePath[] paths);

        /** May paths be added to the selection? */
        boolean canAddToSelection(TreePath[] paths);
    }

    protected final JTree tree;
    protected final DefaultTreeModel treeModel;
    protected final DefaultMutableTreeNode rootNode;
    private final List<SelectionChangeListener> selectionChangeListeners = new CopyOnWriteArrayList<SelectionChangeListener>();

    protected DynamicTreePanel(JTree tree, Object rootObject) {
        super(new BorderLayout());
        this.tree = tree;
        this.rootNode = new DefaultMutableTreeNode(rootObject);
        this.treeModel = new DefaultTreeModel(rootNode);
        tree.setModel(treeModel);
        tree.setSelectionModel(new DefaultTreeSelectionModel() {
            public void setSelectionPaths(TreePath[] paths) {
                if (mayChange(paths, false)) {
                    super.setSelectionPaths(paths);
                }
            }

            public void addSelectionPaths(TreePath[] paths) {
                if (mayChange(paths, true)) {
                    super.addSelectionPaths(paths);
                }
            }
        });
        tree.getSelectionModel().setSelectionMode(javax.swing.tree.TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tree.setShowsRootHandles(true);
        JScrollPane scrollPane = new JScrollPane(tree);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        add(scrollPane, BorderLayout.CENTER);
    }

    private boolean mayChange(TreePath[] paths, boolean adding) {
        for (SelectionChangeListener listener : selectionChangeListeners) {
            if (adding ? !listener.canAddToSelection(paths) : !listener.canChangeSelection(paths)) {
                return false;
            }
        }
        return true;
    }

    public void addAllowSelectionToChangeListener(SelectionChangeListener listener) {
        selectionChangeListeners.add(listener);
    }

    public JTree getTree() {
        return tree;
    }

    /** Orders sibling nodes: negative when node1 comes first. */
    abstract int compareNodes(TreeNode node1, TreeNode node2);

    /** Adds child under parent, among its siblings in compareNodes order; returns the new node. */
    public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent, Object child) {
        DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);
        int index = 0;
        while (index < parent.getChildCount() && compareNodes(parent.getChildAt(index), childNode) <= 0) {
            index++;
        }
        treeModel.insertNodeInto(childNode, parent, index);
        if (parent == rootNode) {
            // The root had no children when the model was set, so the tree left it collapsed; its
            // children must show even while the root itself is hidden.
            tree.expandPath(new TreePath(rootNode.getPath()));
        }
        return childNode;
    }

    /** Removes node (and the nodes below it) from the tree. */
    public void removeNode(DefaultMutableTreeNode node) {
        if (node.getParent() != null) {
            treeModel.removeNodeFromParent(node);
        }
    }
}
