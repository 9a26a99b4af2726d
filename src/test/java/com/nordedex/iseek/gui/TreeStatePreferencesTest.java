package com.nordedex.iseek.gui;

import java.util.prefs.Preferences;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * On a fresh data location the service tree opens "Local", showing "Deleted Items" below it.
 * Restoring a node the tree asks to expand reveals its children even when no state was saved.
 */
public class TreeStatePreferencesTest {

    @Test
    public void aNodeRestoredWithExpandShowsItsChildren() throws Exception {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Root");
        DefaultMutableTreeNode local = new DefaultMutableTreeNode("Local");
        DefaultMutableTreeNode other = new DefaultMutableTreeNode("Other");
        root.add(local);
        root.add(other);
        local.add(new DefaultMutableTreeNode("Deleted Items"));
        other.add(new DefaultMutableTreeNode("Child"));
        JTree tree = new JTree(new DefaultTreeModel(root));
        Preferences prefs = Preferences.userRoot().node("treeStatePreferencesTest");
        prefs.clear();

        TreeStatePreferences.restore(tree, prefs, local, true, false, true);
        TreeStatePreferences.restore(tree, prefs, other, true, false, false);

        assertTrue(tree.isExpanded(new TreePath(local.getPath())));
        assertFalse("a node not asked to expand and not saved as expanded stays closed", tree.isExpanded(new TreePath(other.getPath())));
        prefs.removeNode();
    }
}
