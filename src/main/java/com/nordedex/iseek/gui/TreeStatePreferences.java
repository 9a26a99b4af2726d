package com.nordedex.iseek.gui;

import javax.swing.*;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

/**
 * Keeps which nodes of a tree are expanded and selected in preferences. A node is identified by the
 * path of its user objects' strings from the root ("Local/Folder A/Sub"), so the state survives a
 * restart as long as the names do.
 */
public class TreeStatePreferences {
    private static final String EXPANDED = "expandedPaths";
    private static final String SELECTED = "selectedPaths";
    private static final String SEPARATOR = "\n";

    private TreeStatePreferences() {
    }

    static String pathKey(TreePath path) {
        StringBuilder key = new StringBuilder();
        Object[] nodes = path.getPath();
        for (int i = 0; i < nodes.length; i++) {
            Object node = nodes[i];
            Object value = node instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) node).getUserObject() : node;
            if (i > 0) {
                key.append('/');
            }
            key.append(value == null ? "" : value.toString().replace("/", "\\/"));
        }
        return key.toString();
    }

    private static Set<String> read(Preferences prefs, String key) {
        Set<String> result = new LinkedHashSet<String>();
        for (String value : prefs.get(key, "").split(SEPARATOR)) {
            if (!value.isEmpty()) {
                result.add(value);
            }
        }
        return result;
    }

    private static void write(Preferences prefs, String key, Set<String> values) {
        List<String> list = new ArrayList<String>(values);
        String joined = String.join(SEPARATOR, list);
        while (joined.length() > Preferences.MAX_VALUE_LENGTH) {
            list.remove(list.size() - 1);
            joined = String.join(SEPARATOR, list);
        }
        prefs.put(key, joined);
    }

    /** Saves the selected nodes. */
    public static void saveSelection(JTree tree, Preferences prefs) {
        Set<String> selected = new LinkedHashSet<String>();
        TreePath[] paths = tree.getSelectionPaths();
        if (paths != null) {
            for (TreePath path : paths) {
                selected.add(pathKey(path));
            }
        }
        write(prefs, SELECTED, selected);
    }

    /**
     * Saves the expanded nodes. Nodes remembered as expanded that are not in the tree now (not loaded
     * yet) stay remembered while the stored value has room; those in the tree are saved as they are.
     */
    public static void saveExpansion(JTree tree, Preferences prefs) {
        Set<String> expanded = new LinkedHashSet<String>();
        Set<String> present = new LinkedHashSet<String>();
        Object root = tree.getModel().getRoot();
        if (root instanceof TreeNode) {
            collect(tree, new TreePath(root), present, expanded);
        }
        for (String old : read(prefs, EXPANDED)) {
            if (!present.contains(old)) {
                expanded.add(old);
            }
        }
        write(prefs, EXPANDED, expanded);
    }

    private static void collect(JTree tree, TreePath path, Set<String> present, Set<String> expanded) {
        String key = pathKey(path);
        present.add(key);
        if (tree.isExpanded(path)) {
            expanded.add(key);
        }
        TreeNode node = (TreeNode) path.getLastPathComponent();
        for (Enumeration<? extends TreeNode> children = node.children(); children.hasMoreElements(); ) {
            collect(tree, path.pathByAddingChild(children.nextElement()), present, expanded);
        }
    }

    /**
     * Restores the state of node and the nodes below it: expands those remembered as expanded (and,
     * with expandNode, node itself, revealing its children), and with restoreSelection selects those remembered as
     * selected. With selectFirstIfNone, the first child of node is selected when nothing under it was.
     */
    public static void restore(JTree tree, Preferences prefs, DefaultMutableTreeNode node, boolean restoreSelection,
                               boolean selectFirstIfNone, boolean expandNode) {
        Set<String> expanded = read(prefs, EXPANDED);
        Set<String> selected = read(prefs, SELECTED);
        TreePath nodePath = new TreePath(node.getPath());
        if (expandNode) {
            tree.expandPath(nodePath);
        }
        List<TreePath> toSelect = new ArrayList<TreePath>();
        restore(tree, nodePath, expanded, selected, toSelect);
        if (restoreSelection && !toSelect.isEmpty()) {
            for (TreePath path : toSelect) {
                tree.addSelectionPath(path);
            }
        } else if (selectFirstIfNone && node.getChildCount() > 0 && tree.getSelectionCount() == 0) {
            tree.setSelectionPath(nodePath.pathByAddingChild(node.getChildAt(0)));
        }
    }

    private static void restore(JTree tree, TreePath path, Set<String> expanded, Set<String> selected, List<TreePath> toSelect) {
        String key = pathKey(path);
        if (expanded.contains(key)) {
            tree.expandPath(path);
        }
        if (selected.contains(key)) {
            toSelect.add(path);
        }
        TreeNode node = (TreeNode) path.getLastPathComponent();
        for (int i = 0; i < node.getChildCount(); i++) {
            restore(tree, path.pathByAddingChild(node.getChildAt(i)), expanded, selected, toSelect);
        }
    }
}
