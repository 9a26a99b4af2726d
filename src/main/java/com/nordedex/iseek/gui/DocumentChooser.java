/*
 * Shows documents in a tree-table in which each document sits under nodes for its chain of
 * writable database folders, with one extra column per document field. rebuildTree turns the
 * document lists into a tree of DocumentNode objects, sorts it and notifies the listeners of the
 * TreeModel. That TreeModel and the RowModel feed the Outline built by createOutlinePane, which is
 * why the constructor must build the tree first. Every selection passes through
 * SelectionModelWrapper, which keeps either documents only or a single folder, and
 * getSelectionOption and setSelectionOption convert between rows and FolderOrDocuments. Expansion
 * state is saved to and restored from Java Preferences around each delayed rebuild started by
 * setDocuments.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.netbeans.swing.outline.DefaultOutlineModel;
import org.netbeans.swing.outline.Outline;
import org.netbeans.swing.outline.RenderDataProvider;
import org.netbeans.swing.outline.RowModel;

public class DocumentChooser extends AbstractDocumentTable {

    /**
     * Invisible root (setRootVisible(false)); the same instance is cleared and refilled on every
     * rebuild, so getRoot always returns one object.
     */
    private DocumentNode rootNode = new DocumentNode();

    /**
     * Column fields after the tree column; rebuildTree replaces this list, and with no preset
     * columns it recomputes it for each document, so the last document processed decides it. With
     * no documents it keeps its previous value.
     */
    private List<DocumentField> columnFields = new ArrayList<DocumentField>();
    /**
     * Cached scroll pane returned by createComponent.
     */
    private JComponent component;

    /**
     * Per-user preferences under this package's node; saveExpansion and restoreExpansion write
     * option-named subtrees here.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(DocumentChooser.class).node("DocumentChooser");

    /**
     * rebuildTree must run before createOutlinePane, because column widths are looked up through
     * columnFields.
     */
    public DocumentChooser(List<AnnotatedPluginDocument> allDocs, List<AnnotatedPluginDocument> searchDocs, boolean allowMultipleSelection, List<DocumentField> columns) {
        super(allDocs, searchDocs, allowMultipleSelection, columns);
        rebuildTree();
        component = createOutlinePane();
    }

    @Override
    public void setSelectionOption(DocumentSelectionOption.FolderOrDocuments selection) {
        outline.clearSelection();
        if(selection.getFolder() != null) {
            expandToDocuments(outline, selection, rootNode);
            int selRow = -1;
            for (int row = 0; row < outline.getRowCount(); row++) {
                if(selection.getFolder() == ((DocumentNode)outline.getValueAt(row, 0)).getFolder()) {
                    selRow = row;
                }
            }
            if(selRow >= 0) {
                // Goes through SelectionModelWrapper, so in single-selection mode a lone folder
                // row is cleared again at once.
                outline.getSelectionModel().setSelectionInterval(selRow, selRow);
            }
        } else {
            for (AnnotatedPluginDocument doc : selection.getDocuments()) {
                // Each document is wrapped as a one-document selection, because
                // DocumentNode.matches only matches single-document selections.
                expandToDocuments(outline, new DocumentSelectionOption.FolderOrDocuments(Collections.singletonList(doc)), rootNode);
                int selRow = -1;
                for (int row = 0; row < outline.getRowCount(); row++) {
                    if(doc == ((DocumentNode)outline.getValueAt(row, 0)).getDocument()) {
                        selRow = row;
                    }
                }
                if(selRow >= 0) {
                    // Adds to earlier rows rather than replacing them; the wrapper still prunes
                    // any folder row from the result.
                    outline.addRowSelectionInterval(selRow, selRow);
                }
            }
        }
    }

    @Override
    public synchronized void setDocuments(List<AnnotatedPluginDocument> searchDocuments) {
        saveExpansion("searchCacheUpdated");
        this.documents = nonNullCopy(searchDocuments);
        CallSoon.add(searchCacheRunnable, 300, true);

    }

    @Override
    public int getCount() {
        if(outline != null) {
            return outline.getRowCount();
        }
        return 0;
    }

    @Override
    public void setSelectedRow(int row) {
        if(outline != null) {
            outline.getSelectionModel().setSelectionInterval(row, row);
        }
    }

    @Override
    public JComponent createComponent() {
        if(component != null) {
            return component;
        }
        component = createOutlinePane();
        return component;
    }

    @Override
    public void refresh() {
        rebuildTree();
    }

    /**
     * RowModel column 0 is outline column 1, because the Outline supplies the tree column itself.
     * Folder and root nodes have no document and so show blank cells.
     */
    private RowModel rowModel = new RowModel() {
        public int getColumnCount() {
            return columnFields.size();
        }

        public Object getValueFor(Object node, int columnIndex) {
            AnnotatedPluginDocument doc = ((DocumentNode)node).getDocument();

            if (doc == null) {
                return null;
            }

            return doc.getFieldValue(columnFields.get(columnIndex).getCode());
        }

        @SuppressWarnings({"unchecked"})
        public Class getColumnClass(int columnIndex) {
           // Field value types come back as a raw Class, hence the unchecked suppression.
           return columnFields.get(columnIndex).getValueType();
        }

        public boolean isCellEditable(Object node, int columnIndex) {
            return false;
        }

        // Nothing is stored, since isCellEditable always returns false.
        public void setValueFor(Object node, int columnIndex, Object value) {
        }

        public String getColumnName(int column) {
            return columnFields.get(column).getName();
        }
    };

    /**
     * Listeners registered by the Outline's model; fireTreeChanged notifies them after each
     * rebuild.
     */
    private List<TreeModelListener> treeListeners = new ArrayList<TreeModelListener>();
    /**
     * Adapts DocumentNode to Swing's tree interface. childAt and getIndex assert that nodes are
     * sorted, so this model is only read after sortRecursively has run.
     */
    private TreeModel treeModel = new TreeModel() {


        @Override
        public Object getRoot() {
            return rootNode;
        }

        @Override
        public Object getChild(Object parent, int index) {
            return ((DocumentNode)parent).childAt(index);
        }

        @Override
        public int getChildCount(Object parent) {
            return ((DocumentNode)parent).getChildCount();
        }

        @Override
        public boolean isLeaf(Object node) {
            // Decided by child count, so an empty folder shows as a leaf even though
            // DocumentNode.getAllowsChildren says it may have children.
            return ((DocumentNode)node).getChildCount() == 0;
        }

        @Override
        public void valueForPathChanged(TreePath path, Object newValue) {
           // don't care
        }

        @Override
        public int getIndexOfChild(Object parent, Object child) {
            // DocumentNode does not override equals, so this is an identity lookup and returns -1
            // for a node of another tree.
            return ((DocumentNode)parent).getIndex(((DocumentNode)child));
        }

        @Override
        public void addTreeModelListener(TreeModelListener l) {
            treeListeners.add(l);
        }

        @Override
        public void removeTreeModelListener(TreeModelListener l) {
            treeListeners.remove(l);
        }
    };


    /**
     * Renders the tree column: the node's toString text in black on the default background.
     */
    private RenderDataProvider renderDataProvider = new RenderDataProvider() {
        public Color getBackground(Object o) {
            return null;
        }

        public String getDisplayName(Object o) {
            return o.toString();
        }

        public Color getForeground(Object o) {
            return Color.black;
        }

        public Icon getIcon(Object o) {
            AnnotatedPluginDocument doc = ((DocumentNode)o).getDocument();
            if(doc != null) {
                Icons icons = doc.a();
                // Documents without icons render with no icon.
                return icons == null ? null : icons.getIcon16();
            } else {
                // Folders and the root use a bundled folder icon whose file name depends on
                // whether the platform is a Mac.
                return IconUtilities.getIcons("folder16_"+ (SystemUtilities.isMac() ? "mac" : "win") + ".png").getIcon16();
            }
        }

        public String getTooltipText(Object o) {
            // Only document rows get a tooltip.
            return ((DocumentNode)o).getDocument() != null ? "This is a document" : null;
        }

        public boolean isHtmlDisplayName(Object o) {
            return false;
        }
    };
    private Outline outline;

    /**
     * Builds the whole tree from scratch each time. Documents in otherDocuments but not in
     * documents go directly under the root, and every document in documents is then hung under its
     * folder chain.
     */
    private void rebuildTree() {
        rootNode.clearChildren();
        if(otherDocuments != null) {
            List<AnnotatedPluginDocument> others = new ArrayList<AnnotatedPluginDocument>();
            for (AnnotatedPluginDocument otherDoc : otherDocuments) {
                if(!documents.contains(otherDoc)) {
                    others.add(otherDoc);
                }
            }
            for (AnnotatedPluginDocument other : others) {
                new DocumentNode(other).setParentNode(rootNode);
            }
        }
        for (AnnotatedPluginDocument doc : documents) {
            // Each document's database must be a WritableDatabaseService or null, or this cast
            // throws ClassCastException.
            WritableDatabaseService ancestor = (WritableDatabaseService)doc.getDatabase();
            DocumentNode childNode = new DocumentNode(doc);
            DocumentNode parentNode = null;
            // Walks up the folder chain, creating a node for each folder not yet in the tree,
            // until it finds an existing one. Example: a document in folder C, whose parent is B,
            // whose parent is A, with none yet present: C, B and A are created and linked
            // doc→C→B→A, then A is attached to the root below. A second document in C finds C at
            // once and stops.
            while(ancestor != null) {
                parentNode = findNode(ancestor.getUniqueID(), rootNode);
                if(parentNode != null) {
                    childNode.setParentNode(parentNode);
                    break;
                } else {
                    DocumentNode ancestorNode = new DocumentNode(ancestor);
                    childNode.setParentNode(ancestorNode);
                    childNode = ancestorNode;
                    // The climb continues only while the parent service exists and is itself
                    // writable; otherwise the topmost created node becomes a root child.
                    if(!(ancestor.getParentService() == null || !(ancestor.getParentService() instanceof WritableDatabaseService))) {
                        ancestor = (WritableDatabaseService)ancestor.getParentService();
                    } else {
                        ancestor = null;
                    }
                }
            }
            // Runs when no existing ancestor was found, including a document whose database is
            // null, which then sits directly under the root.
            if(childNode.getParentNode() == null) {
                childNode.setParentNode(rootNode);
            }

            if(columns != null) {
                columnFields = columns;
            } else {
                columnFields = new ArrayList<DocumentField>();
                for (DocumentField field : doc.getDisplayableFields()) {
                    if(!field.isDefaultVisible()) {
                        continue;
                    }
                    boolean contains = false;
                    for (DocumentField columnField : columnFields) {
                        if(columnField.getCode().equals(field.getCode())) {
                            contains = true;
                        }
                    }
                    if(!contains) {
                        columnFields.add(field);
                    }
                }
            }
        }
        // Sorting must finish before listeners read childAt, which asserts sorted; the change
        // event is fired only after that.
        sortRecursively(rootNode);
        ThreadUtilities.invokeNowOrWait(fireTreeChanged);
    }

    /**
     * Depth-first, so every node reached gets its children sorted and its sorted flag set.
     */
    private void sortRecursively(DocumentNode node) {
        node.sortChildren();
        for (DocumentNode childNode : node.children) {
            sortRecursively(childNode);
        }
    }

    /**
     * Reports the whole tree as restructured from the root, rather than listing individual
     * insertions.
     */
    private Runnable fireTreeChanged = new Runnable() {
        @Override
        public void run() {
            for (TreeModelListener listener : treeListeners) {
                listener.treeStructureChanged(new TreeModelEvent(rootNode, new TreePath(rootNode)));
            }
        }
    };

    /**
     * At folder nodes this prunes by unique ID: an exact match is returned, and a subtree is
     * skipped when the target ID does not start with that folder's ID. Example: searching for
     * "A12" continues below a folder "A1" but skips a folder "B". Root and document nodes have no
     * folder, so they are always descended into.
     */
    private DocumentNode findNode(String uniqueID, DocumentNode documentNode) {
        if(documentNode != null && documentNode.getFolder() != null) {
            if(uniqueID.equals(documentNode.uniqueId)) {
                return documentNode;
            } else if(!uniqueID.startsWith(documentNode.uniqueId)) {
                return null;
            }
        }
        if(documentNode != null) {
            for (Enumeration children1 = documentNode.children(); children1.hasMoreElements();) {
                DocumentNode childNode = (DocumentNode)children1.nextElement();
                DocumentNode node = findNode(uniqueID, childNode);
                if(node != null) {
                    return node;
                }

            }
        }
        return null;
    }

    /**
     * Depth-first pre-order search that returns the first node whose matches() accepts the
     * selection, or null.
     */
    public static DocumentNode findNodeFor(DocumentSelectionOption.FolderOrDocuments folder, DocumentNode startingNode) {
        if(startingNode.matches(folder)) {
            return startingNode;
        }
        for (Enumeration children1 = startingNode.children(); children1.hasMoreElements();) {
            DocumentNode childNode = (DocumentNode)children1.nextElement();
            DocumentNode node = findNodeFor(folder,childNode);
            if(node != null) {
                return node;
            }

        }
        return null;
    }

    /**
     * Builds a new Outline each call and stores it in the outline field, which every other method
     * reads.
     */
    private JScrollPane createOutlinePane() {
        outline = new Outline();
        DefaultOutlineModel model = (DefaultOutlineModel)DefaultOutlineModel.createOutlineModel(treeModel, rowModel);
        model.setNodesColumnLabel("Documents");
        outline.setModel(model);
        outline.setRenderDataProvider(renderDataProvider);
        outline.setRootVisible(false);
        if(multiSelect) {
            outline.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        } else {
            outline.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
        // The mode is set before wrapping because the wrapper delegates getSelectionMode and
        // setSelectionMode to the original model.
        outline.setSelectionModel(new SelectionModelWrapper(outline.getSelectionModel(), outline, multiSelect));


        styleTable(outline);

        // The tree column gets 200; field column i uses the stored default for columnFields[i-1]
        // or 100. Example: outline column 2 reads the width for columnFields.get(1).
        for (int i = 0; i < outline.getColumnCount(); i++) {
            Integer defaultWidth = i == 0 ? null : defaultColumnWidths.get(columnFields.get(i-1).getCode());
            outline.getColumnModel().getColumn(i).setPreferredWidth(i == 0 ? 200 : (defaultWidth == null ? 100 : defaultWidth));
        }
        addExpansionListeners();
        // Auto-resize is off so these preferred widths are kept and wide tables scroll
        // horizontally.
        outline.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);



        JScrollPane scrollPane = new JScrollPane(outline);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);


        // Clicks that reach the scroll pane itself, not the table, clear the selection.
        scrollPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                outline.clearSelection();
            }
        });


        outline.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click on a single document row presses the default button;
                // getSelectionOption reports a folder whenever a folder row is selected, so
                // folders never trigger it.
                if (e.getClickCount() == 2 && outline.getSelectedRowCount() == 1 && getSelectionOption().getFolder() == null) {
                    findDefaultButton(outline).doClick();
                }
            }
        });

        ListSelectionListener selListener = new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // The default button is enabled only while a row is selected.
                findDefaultButton(outline).setEnabled((outline.getSelectedRowCount() > 0));
            }
        };

        outline.getSelectionModel().addListSelectionListener(selListener);
        // Called once with no event so the button state is right before the first selection
        // change.
        selListener.valueChanged(null);

        return scrollPane;
    }

    /**
     * When a folder collapses, rows inside it disappear, so the selection taken just before the
     * collapse is filtered and reapplied. The AtomicReference is a mutable holder shared by the
     * two anonymous listeners.
     */
    private void addExpansionListeners() {
        final AtomicReference<DocumentSelectionOption.FolderOrDocuments> selectionBeforeCollapse = new AtomicReference<DocumentSelectionOption.FolderOrDocuments>(null);

        outline.getOutlineModel().getTreePathSupport().addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
                selectionBeforeCollapse.set(getSelectionOption());
            }
        });
        outline.getOutlineModel().getTreePathSupport().addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                if(selectionBeforeCollapse.get() != null) {
                    DocumentSelectionOption.FolderOrDocuments selection = selectionBeforeCollapse.get();
                    WritableDatabaseService path = ((DocumentNode)event.getPath().getLastPathComponent()).getFolder();
                    if(selection.getFolder() != null) {
                        // A selected folder is dropped when the collapsed folder is its parent or
                        // any ancestor of it.
                        if(isUnder(path, selection.getFolder().getParentService())) {
                            selection = DocumentSelectionOption.FolderOrDocuments.EMPTY;
                        }
                    } else {
                        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
                        for (AnnotatedPluginDocument doc : selection.getDocuments()) {
                            // Documents are kept only if the collapsed folder is neither their
                            // database nor an ancestor of it.
                            if(!isUnder(path, doc.getDatabase())) {
                                documents.add(doc);
                            }
                        }
                        selection = new DocumentSelectionOption.FolderOrDocuments(documents);
                    }
                    setSelectionOption(selection);
                }
            }
        });
    }

    /**
     * Walks up from parent, comparing each service to folder by identity; true when folder is
     * parent itself or one of its ancestors. Example: chain D→C→B gives isUnder(B, D) true after
     * two steps; reaching a null parent gives false.
     */
    private static boolean isUnder(WritableDatabaseService folder, GeneiousService parent) {
        if(parent == null) {
            return false;
        }
        if(parent == folder) {
            return true;
        }
        return isUnder(folder, parent.getParentService());
    }

    /**
     * Stores a tree of preference nodes mirroring the folder nodes, each holding an "expanded"
     * flag, under optionName/root.
     */
    public void saveExpansion(String optionName) {
        Preferences node = prefs.node(optionName);
        saveExpanded(node.node("root"), Collections.singletonList(rootNode));
    }

    /**
     * Nodes are keyed by folderName, so sibling folders with the same name share one preference
     * node. Only expanded nodes are descended into, so entries below a collapsed folder keep
     * whatever was stored before.
     */
    private void saveExpanded(Preferences node, List<DocumentNode> treePath) {
        boolean expanded = outline.isExpanded(new TreePath(treePath.toArray(new DocumentNode[treePath.size()])));
        node.putBoolean("expanded", expanded);
        if(expanded) {
            for (Enumeration children1 = treePath.get(treePath.size()-1).children(); children1.hasMoreElements();) {
                DocumentNode child = (DocumentNode)children1.nextElement();
                if(child.getFolder() != null) {
                    List<DocumentNode> path = new ArrayList<DocumentNode>(treePath);
                    path.add(child);
                    saveExpanded(node.node(child.folderName), path);
                }
            }
        }
    }
    
    /**
     * Runs after setDocuments has saved expansion under the same key, so the rebuilt tree reopens
     * the same folders.
     */
    Runnable searchCacheRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
            restoreExpansion("searchCacheUpdated");    
        }
    };

    /**
     * A root with no stored keys means nothing was saved yet, and a BackingStoreException is
     * treated the same way; in that case the path to the first document is expanded so something
     * is visible.
     */
    public void restoreExpansion(String optionName) {
        Preferences node = prefs.node(optionName);
        Preferences root = node.node("root");
        boolean expanded = false;
        try {
            expanded = root.keys().length > 0;
        } catch (BackingStoreException e) {
        }
        if(!expanded) {
            if(documents.size() > 0) {
                expandToDocuments(outline, new DocumentSelectionOption.FolderOrDocuments(Collections.singletonList(documents.get(0))), rootNode);
            }
        }
        restoreExpanded(root, Collections.singletonList(rootNode));
    }

    /**
     * A missing "expanded" key reads as false, which stops the descent, so folders new since the
     * save stay collapsed.
     */
    private void restoreExpanded(Preferences node, List<DocumentNode> treePath) {
        boolean expanded = node.getBoolean("expanded", false);
        if(expanded) {
            outline.expandPath(new TreePath(treePath.toArray(new DocumentNode[treePath.size()])));
            for (Enumeration childNodes = treePath.get(treePath.size() - 1).children(); childNodes.hasMoreElements();) {
                DocumentNode child = (DocumentNode)childNodes.nextElement();
                if(child.getFolder() != null) {
                    List<DocumentNode> path = new ArrayList<DocumentNode>(treePath);
                    path.add(child);
                    restoreExpanded(node.node(child.folderName), path);
                }
            }
        }
    }

    /**
     * Builds the path from the root down to the matched node's parent by prepending ancestors,
     * then expands it so the node itself becomes a visible row. For a root-level node the path is
     * just the root.
     */
    private static void expandToDocuments(Outline outline, DocumentSelectionOption.FolderOrDocuments selection, DocumentNode startNode) {
        if(selection == null) {
            return;
        }
        List<DocumentNode> path = new ArrayList<DocumentNode>();
        // here we build up the path to the leaf

        DocumentNode selectedDoc = findNodeFor(selection, startNode);
        if(selectedDoc != null && selectedDoc.getParentNode() != null) {
            for(DocumentNode node = selectedDoc.getParentNode();  node != null; node = node.getParentNode()) {
                path.add(0, node);
            }
            outline.expandPath(new TreePath(path.toArray()));
        }
    }

    @Override
    public DocumentSelectionOption.FolderOrDocuments getSelectionOption() {
        if(outline == null) {
            throw new IllegalStateException("You cannot get the selected documents before calling showChooserDialog()");
        }
        List<AnnotatedPluginDocument> selectedDocuments = new ArrayList<AnnotatedPluginDocument>();
        for (int row : outline.getSelectedRows()) {
            DocumentNode node = (DocumentNode)outline.getValueAt(row, 0);
            if(node.getFolder() != null) {
                return new DocumentSelectionOption.FolderOrDocuments(node.getFolder()); // for folder selections, we only allow one
            }
            selectedDocuments.add(node.getDocument());
        }
        return new DocumentSelectionOption.FolderOrDocuments(selectedDocuments);
    }

    /**
     * Three kinds of node: the root (neither document nor folder), a document node and a folder
     * node. Access to the child list is synchronized on the list, and sorted guards the
     * index-based reads through assertions.
     */
    private static class DocumentNode implements TreeNode {
        private DocumentNode parent;
        private final List<DocumentNode> children;
        private AnnotatedPluginDocument document;
        private WritableDatabaseService folder;
        /**
         * Lowercased document name, computed once, used as the document sort key.
         */
        private String sortName = null;
        /**
         * Folder-only ID that findNode matches and uses for prefix pruning.
         */
        private String uniqueId;
        /**
         * Folder-only name used for display, sorting and as the preference node name.
         */
        private String folderName;
        /**
         * Set by sortChildren and cleared by clearChildren; addChildNode asserts it is false, so
         * children may only be added before sorting.
         */
        private volatile boolean sorted = false;

        public DocumentNode() {
            this.children = new ArrayList<DocumentNode>();
        }

        public DocumentNode(AnnotatedPluginDocument doc) {
            if(doc == null) {
                throw new RuntimeException("Cannot create a node with a null document");
            }
            this.document = doc;
            this.sortName =  doc.getName().toLowerCase();
            this.children = new ArrayList<DocumentNode>();
        }

        public DocumentNode(WritableDatabaseService folder) {
            if(folder == null) {
                throw new RuntimeException("Cannot create a node with a null folder");
            }
            this.folder = folder;
            this.uniqueId = folder.getUniqueID();
            this.folderName = folder.getFolderName();
            this.children = new ArrayList<DocumentNode>();
        }

        @Override
        public String toString() {
            if(folder != null) {
                return folderName;
            } else if(document != null) {
                return document.getName();
            } else {
                return "Documents";
            }
        }

        /**
         * Orders folders before documents, folders by name ignoring case and documents by their
         * lowercased name. Only the sign of the returned values matters here. Example: a doc
         * "beta", a folder "Alpha" and a doc "alpha" sort as folder Alpha, then alpha, then beta.
         */
        private void sortChildren() {
            Collections.sort(this.children, new Comparator() {
                public int compareNodes(DocumentNode node1, DocumentNode node2) {
                    if(node1.folder != null && node2.folder == null) {
                        return Integer.MIN_VALUE;
                    } else if(node1.folder == null && node2.folder != null) {
                        return Integer.MAX_VALUE;
                    } else if(node1.folder != null && node2.folder != null) {
                        return node1.folderName.compareToIgnoreCase(node2.folderName);
                    } else if(node1.document != null && node2.document != null) {
                        return node1.sortName.compareTo(node2.sortName);
                    } else {
                        return node1.document == null ? Integer.MAX_VALUE : Integer.MIN_VALUE;
                    }
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareNodes((DocumentNode)o1, (DocumentNode)o2);
                }
            });
            this.sorted = true;
        }

        private void addChildNode(DocumentNode childNode) {
            assert !sorted;
            synchronized(children) {
                children.add(childNode);
            }
        }

        @Override
        public boolean getAllowsChildren() {
            // Root and folder nodes allow children; document nodes do not.
            return getDocument() == null;
        }

        @Override
        public boolean isLeaf() {
            return !getAllowsChildren();
        }

        private void removeChildNode(DocumentNode documentNode) {
            synchronized(children) {
                children.remove(documentNode);
            }
        }

        /**
         * Detaching from the old parent first keeps a node in only one child list. parentNode must
         * not be null.
         */
        public void setParentNode(DocumentNode parentNode) {
            if(parent != null) {
                parent.removeChildNode(this);
            }
            parentNode.addChildNode(this);
            this.parent = parentNode;
        }

        public AnnotatedPluginDocument getDocument() {
            return document;
        }

        public WritableDatabaseService getFolder() {
            return folder;
        }

        public DocumentNode getParentNode() {
            return parent;
        }

        @Override
        public Enumeration<DocumentNode> children() {
            synchronized(children) {
                return new Vector<DocumentNode>(children).elements();
            }
        }

        public DocumentNode childAt(int index) {
            assert sorted;
            synchronized(children) {
                return children.get(index);
            }
        }

        @Override
        public int getIndex(TreeNode childNode) {
            assert sorted;
            synchronized(children) {
                return children.indexOf(childNode);
            }
        }

        @Override
        public int getChildCount() {
            synchronized(children) {
                return children.size();
            }
        }

        public void clearChildren() {
            synchronized(children) {
                children.clear();
            }
            this.sorted = false;
        }

        /**
         * A document selection matches only when it holds exactly one document equal to this
         * node's document; otherwise the folder is compared, which fails for non-folder nodes.
         */
        public boolean matches(DocumentSelectionOption.FolderOrDocuments selection) {
            if(selection.getDocuments() != null) {
                return selection.getDocuments().size() == 1 && selection.getDocuments().get(0).equals(this.document);
            } else {
                return selection.getFolder().equals(folder);
            }
        }


        @Override
        public TreeNode getParent() {
            return getParentNode();
        }

        @Override
        public TreeNode getChildAt(int childIndex) {
            return childAt(childIndex);
        }
    }

    /**
     * Delegates to the Outline's original model, and after any change that can add rows it prunes
     * the selection to documents only or a single folder. In single-selection mode a lone folder
     * is cleared.
     */
    private static class SelectionModelWrapper implements ListSelectionModel {
        private ListSelectionModel delegate;
        private Outline outline;
        private boolean multiSelect;

        private SelectionModelWrapper(ListSelectionModel delegate, Outline outline, boolean multiSelect) {
            this.delegate = delegate;
            this.outline = outline;
            this.multiSelect = multiSelect;
        }

        /**
         * Identity scan of visible rows; returns -1 if the node is not currently shown.
         */
        public int rowOf(Object o) {
            for(int  i=0; i<outline.getRowCount(); i++) {
                if(outline.getValueAt(i, 0) == o) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Example: rows [2 folder, 5 doc, 7 folder]: 2 becomes firstFolder, 5 removes it, and 7 is
         * removed because a document was seen, leaving [5]. Rows [4 folder, 6 folder] keep 4 only.
         * Adjusting is turned on around the removals so listeners see one change.
         */
        private void restrictSelection() {
            int[] selected = outline.getSelectedRows();
            if(selected.length > 1) {
                int firstFolder = -1;
                boolean haveSeenDoc = false;
                delegate.setValueIsAdjusting(true);
                for (int row : selected) {
                    if(((DocumentNode)outline.getValueAt(row, 0)).getFolder() != null) {
                        if(haveSeenDoc || firstFolder != -1) {
                            delegate.removeSelectionInterval(row,row);
                        } else {
                            firstFolder = row;
                        }
                    } else {
                        haveSeenDoc = true;
                        if(firstFolder != -1) {
                            delegate.removeSelectionInterval(firstFolder, firstFolder);
                        }
                    }
                }
                delegate.setValueIsAdjusting(false);
            } else if(selected.length == 1 && !multiSelect) {
                if(((DocumentNode)outline.getValueAt(selected[0], 0)).folder != null) {
                    // Calls this wrapper's clearSelection, which simply delegates.
                    clearSelection();
                }
            }
        }

        @Override
        public void setSelectionInterval(int index0, int index1) {
            delegate.setSelectionInterval(index0,index1);
            restrictSelection();
        }

        @Override
        public void addSelectionInterval(int index0, int index1) {
            delegate.addSelectionInterval(index0,index1);
            restrictSelection();
        }

        @Override
        public void removeSelectionInterval(int index0, int index1) {
            // Removing rows from a valid selection cannot create a mixed one, so no restriction
            // runs here.
            delegate.removeSelectionInterval(index0,index1);
        }

        @Override
        public int getMinSelectionIndex() {
            return delegate.getMinSelectionIndex();
        }

        @Override
        public int getMaxSelectionIndex() {
            return delegate.getMaxSelectionIndex();
        }

        @Override
        public boolean isSelectedIndex(int index) {
            return delegate.isSelectedIndex(index);
        }

        @Override
        public int getAnchorSelectionIndex() {
            return delegate.getAnchorSelectionIndex();
        }

        @Override
        public void setAnchorSelectionIndex(int index) {
            delegate.setAnchorSelectionIndex(index);
            restrictSelection();
        }

        @Override
        public int getLeadSelectionIndex() {
            return delegate.getLeadSelectionIndex();
        }

        @Override
        public void setLeadSelectionIndex(int index) {
            delegate.setLeadSelectionIndex(index);
            restrictSelection();
        }

        @Override
        public void clearSelection() {
           delegate.clearSelection();
        }

        @Override
        public boolean isSelectionEmpty() {
            return delegate.isSelectionEmpty();
        }

        @Override
        public void insertIndexInterval(int index, int length, boolean before) {
            // Inserted rows can extend the selection, so restrictions are applied again.
            delegate.insertIndexInterval(index, length, before);
            restrictSelection();
        }

        @Override
        public void removeIndexInterval(int index0, int index1) {
            delegate.removeIndexInterval(index0, index1);    
        }

        @Override
        public void setValueIsAdjusting(boolean valueIsAdjusting) {
            delegate.setValueIsAdjusting(valueIsAdjusting);
        }

        @Override
        public boolean getValueIsAdjusting() {
            return delegate.getValueIsAdjusting();
        }

        @Override
        public void setSelectionMode(int selectionMode) {
            delegate.setSelectionMode(selectionMode);
        }

        @Override
        public int getSelectionMode() {
            return delegate.getSelectionMode();
        }

        @Override
        public void addListSelectionListener(ListSelectionListener x) {
            delegate.addListSelectionListener(x);
        }

        @Override
        public void removeListSelectionListener(ListSelectionListener x) {
            delegate.removeListSelectionListener(x);
        }
    }

}
