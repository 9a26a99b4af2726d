/*
 * Holds the document lists, selection mode and columns for a Swing table of documents, while
 * subclasses supply the row count, the row selection, the refresh and the component itself. The
 * constructor and setDocuments store null-free copies of the given lists, and setDocuments then
 * calls refresh so the subclass can rebuild from the new list. Static helpers give any JTable
 * striped, grid-free rendering and find a button to act as the default.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public abstract class AbstractDocumentTable {

    /**
     * Set by the constructor and setDocuments to a fresh list without null entries.
     */
    List<AnnotatedPluginDocument> documents;

    List<AnnotatedPluginDocument> otherDocuments;
    boolean multiSelect;

    protected List<DocumentField> columns;

    /**
     * Preferred widths keyed by column name, shared by every table, with only these three entries
     * set here.
     */
    protected static Map<String, Integer> defaultColumnWidths = new HashMap<String, Integer>();

    static {
        defaultColumnWidths.put("meltingPoint", 50);
        defaultColumnWidths.put("percentGc", 50);
        defaultColumnWidths.put("hairpin", 50);
    }

    /**
     * Returns a new list and leaves the argument untouched, so a null list gives an empty list and
     * [a, null, b] gives [a, b].
     */
    public static <T> List<T> nonNullCopy(List<T> list) {
        List<T> result = new ArrayList<T>();
        if (list != null) {
            for (T doc : list) {
                if (doc != null) {
                    result.add(doc);
                }
            }
        }
        return result;
    }

    /**
     * Orders documents by lowercased name, so "beta" sorts before "Gamma" because "beta" is less
     * than "gamma".
     */
    final static Comparator<AnnotatedPluginDocument> nameComparator = new Comparator() {
        public int compare(Object obj1, Object obj2) {
            return compareNames( (AnnotatedPluginDocument)obj1, (AnnotatedPluginDocument)obj2);
        }

        public int compareNames(AnnotatedPluginDocument doc1, AnnotatedPluginDocument doc2) {
            return doc1.getName().toLowerCase().compareTo(doc2.getName().toLowerCase());
        }
    };

    public AbstractDocumentTable(List<AnnotatedPluginDocument> documents, List<AnnotatedPluginDocument> otherDocuments, boolean multiSelect, List<DocumentField> columns) {
        this.documents = nonNullCopy(documents);
        this.otherDocuments = nonNullCopy(otherDocuments);
        this.multiSelect = multiSelect;
        // Unlike the two document lists, the column list is kept as given, not copied.
        this.columns = columns;
    }


    public abstract int getCount();

    public abstract void setSelectedRow(int i);

    public abstract void refresh();

    public void setDocuments(List<AnnotatedPluginDocument> documents) {
        // The copy is stored before refresh so the subclass sees the new documents when it
        // rebuilds.
        this.documents = nonNullCopy(documents);
        refresh();
    }

    public abstract void setSelectionOption(final DocumentSelectionOption.FolderOrDocuments choice);

    public abstract DocumentSelectionOption.FolderOrDocuments getSelectionOption();

    public abstract JComponent createComponent();

    /**
     * The same renderer type is set for strings, numbers and dates so that every such column gets
     * the same row striping, and the grid is hidden because the stripes already separate the rows.
     */
    static void styleTable(JTable table) {
        table.setDefaultRenderer(String.class, new Renderer());
        table.setDefaultRenderer(Integer.class, new Renderer());
        table.setDefaultRenderer(Double.class, new Renderer());
        table.setDefaultRenderer(Number.class, new Renderer());
        table.setDefaultRenderer(Date.class, new Renderer());
        table.setShowGrid(false);
        table.setAutoCreateColumnsFromModel(true);
    }

    // Returns the root pane's default button if there is one, otherwise a new button.
    static JButton findDefaultButton(JComponent parent) {
        JButton button = null;
        JRootPane root = parent.getRootPane();
        if (root != null) {
            button = root.getDefaultButton();
        }
        if (button != null) {
            return button;
        }
        else {
            return new JButton();
        }
    }

    /**
     * Shows "-" for null or empty values and paints unselected rows in alternating colours, with
     * BG1 on even rows (0, 2, …) and BG2 on odd rows.
     */
    private static class Renderer extends DefaultTableCellRenderer {
        public final static Color BG1 = new Color(237, 243, 254);
        public final static Color BG2 = Color.WHITE;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object o, boolean selected, boolean hasFocus, int row, int col) {
            if (o == null || o.toString().length() == 0) {
                o = "-";
            }
            // The colours are set after the super call so they override whatever the default
            // renderer chose, and selected rows take the table's selection colours instead of a
            // stripe.
            Component comp = super.getTableCellRendererComponent(table, o, selected, hasFocus, row, col);
            if (selected) {
                comp.setBackground(table.getSelectionBackground());
                comp.setForeground(table.getSelectionForeground());
            } else {
                if (row % 2 == 0) {
                    comp.setBackground(BG1);
                } else {
                    comp.setBackground(BG2);
                }
                comp.setForeground(table.getForeground());
            }
            return comp;
        }
    }
}
