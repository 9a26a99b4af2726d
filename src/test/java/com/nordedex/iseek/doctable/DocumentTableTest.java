package com.nordedex.iseek.doctable;

import com.nordedex.core.documents.DocumentList2;
import com.nordedex.core.documents.Field;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.geneious.publicapi.components.DialogCloser;
import com.nordedex.iseek.application.ApplicationController;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.swing.*;
import javax.swing.table.JTableHeader;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The document table's rules the table jobs rest on: sorting by a header click (and the reverse
 * direction kept when the table sorts again), type-to-filter, and a cell edit refusing a character
 * that documents cannot store. The table needs a display (run under Xvfb).
 */
public class DocumentTableTest {

    @BeforeClass
    public static void setUpClass() {
        DocumentUtilitiesImplementation.setImplementation();
        // The menus bind shortcuts on the main frame's root pane, reached once a selection change
        // loads the operation registry: an unshown frame serves.
        com.nordedex.geneious.publicapi.utilities.GuiUtilities.setMainFrame(new org.virion.jam.framework.AbstractFrame() {
            public JComponent getExportableComponent() { return null; }
        });
    }

    private static AnnotatedPluginDocument document(String name, String sequence) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, sequence));
    }

    private static <T> T onEdt(final Callable<T> callable) throws Exception {
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Exception> error = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(callable.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /** The names of the rows shown, in order, once the table shows expectedCount rows. */
    private static List<String> shownNames(final DocumentTable table, int expectedCount) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            List<String> names = onEdt(() -> {
                List<String> result = new ArrayList<String>();
                for (AnnotatedPluginDocument d : table.getFilteredDocuments()) {
                    result.add(d.getName());
                }
                return result;
            });
            if (names.size() == expectedCount) {
                Thread.sleep(300);
                return onEdt(() -> {
                    List<String> result = new ArrayList<String>();
                    for (AnnotatedPluginDocument d : table.getFilteredDocuments()) {
                        result.add(d.getName());
                    }
                    return result;
                });
            }
            Thread.sleep(50);
        }
        throw new AssertionError("table did not show " + expectedCount + " rows");
    }

    /** The main window's helper, which these tests do not need: it answers nothing and does nothing. */
    private static final MainFrameHelper NO_MAIN_FRAME = new MainFrameHelper() {
    };

    /** A table as a service panel makes it: inside its DocumentTablePanel, with the main menu's actions. */
    private static DocumentTable tableOf(final AnnotatedPluginDocument... documents) throws Exception {
        return onEdt(() -> {
            MainMenuManager menu = new MainMenuManager(NO_MAIN_FRAME, new ApplicationController.ControllerContext() {
                public void showHelp() { }
                public void hideHelp() { }
                public void showTutorial() { }
            });
            DocumentTable table = new DocumentTablePanel(menu, true, NO_MAIN_FRAME, "test" + System.nanoTime(), null).getDocumentTable();
            DocumentList2 list = new DocumentList2();
            list.addDocuments(Arrays.asList(documents));
            table.setDocumentList(list, false);
            return table;
        });
    }

    private static void clickHeader(final DocumentTable table, final String columnName) throws Exception {
        onEdt(() -> {
            int view = table.getColumnModel().getColumnIndex(columnName);
            JTableHeader header = table.getTableHeader();
            header.setSize(table.getColumnModel().getTotalColumnWidth(), 20);
            int x = header.getHeaderRect(view).x + 2;
            header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, 5, 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    @Test
    public void headerClickReversesTheSortAndTheReverseIsKept() throws Exception {
        final DocumentTable table = tableOf(document("beta", "ACGT"), document("alpha", "ACGTA"), document("gamma", "AC"));
        // The table sorts by name; its direction is whatever the stored column state says.
        List<String> before = shownNames(table, 3);
        List<String> ascending = Arrays.asList("alpha", "beta", "gamma");
        List<String> descending = Arrays.asList("gamma", "beta", "alpha");
        assertTrue(before.equals(ascending) || before.equals(descending));
        List<String> reversed = before.equals(ascending) ? descending : ascending;

        clickHeader(table, "Name");
        Thread.sleep(500);
        assertEquals(reversed, shownNames(table, 3));

        // A new pass (here after a filter is cleared) sorts again from the stored column state.
        onEdt(() -> {
            table.clearFilter();
            return null;
        });
        Thread.sleep(500);
        assertEquals(reversed, shownNames(table, 3));
    }

    @Test
    public void typeToFilterKeepsMatchingRowsOnlyAndClearingShowsAll() throws Exception {
        final DocumentTable table = tableOf(document("Seq one", "ACGT"), document("Seq two", "ACGTA"), document("Other", "AC"));
        shownNames(table, 3);
        onEdt(() -> {
            table.filterBy(SearchQuery.Factory.createQuery("SEQ", Collections.<String, Object>emptyMap()));
            return null;
        });
        List<String> filtered = shownNames(table, 2);
        assertTrue(filtered.containsAll(Arrays.asList("Seq one", "Seq two")));

        onEdt(() -> {
            table.filterBy(SearchQuery.Factory.createQuery("nothing matches this", Collections.<String, Object>emptyMap()));
            return null;
        });
        assertEquals(0, shownNames(table, 0).size());

        onEdt(() -> {
            table.clearFilter();
            return null;
        });
        assertEquals(3, shownNames(table, 3).size());
    }

    @Test
    public void editRefusesCharacterThatDocumentsCannotStore() throws Exception {
        final DocumentTable table = tableOf(document("original", "ACGT"));
        shownNames(table, 1);
        // The refusal is reported in a dialog, which is closed as soon as it shows.
        try (DialogCloser dialogs = new DialogCloser(false)) {
            String name = onEdt(() -> {
                int column = table.getColumnModel().getColumnIndex("Name");
                table.setValueAt("bad\u0001name", 0, column);
                return table.getFilteredDocuments().get(0).getName();
            });
            assertEquals("original", name);
        }
    }

    /** Commits the text or combo choice in the cell's editor, started as F2 starts it. */
    private static void editCell(final DocumentTable table, final String columnName, final Object input) throws Exception {
        onEdt(() -> {
            assertTrue(table.editCellAt(0, table.getColumnModel().getColumnIndex(columnName)));
            if (table.getEditorComponent() instanceof JComboBox) {
                ((JComboBox) table.getEditorComponent()).setSelectedItem(input);
            } else {
                ((JTextField) table.getEditorComponent()).setText((String) input);
            }
            if (table.isEditing()) {
                table.getCellEditor().stopCellEditing();
            }
            return null;
        });
    }

    @Test
    public void editingNumericAndBooleanNoteFieldsStoresTypedValues() throws Exception {
        DocumentNoteType type = DocumentNoteUtilities.createNewNoteType("Lab", "labTable", "", Arrays.asList(
                new Field("Weight", "", "weight", Double.class, true, true).asDocumentNoteField(),
                new Field("Checked", "", "checked", Boolean.class, true, true).asDocumentNoteField()), true);
        DocumentNoteUtilities.setNoteType(type);
        final AnnotatedPluginDocument doc = document("noted", "ACGT");
        DocumentNote note = type.createDocumentNote();
        note.setFieldValue("weight", 1.0);
        note.setFieldValue("checked", Boolean.TRUE);
        DocumentNoteUtilities.addNotesTo(doc, Collections.singletonList(note));
        final DocumentTable table = tableOf(doc);
        shownNames(table, 1);

        editCell(table, "Weight (Lab)", "2.5");
        editCell(table, "Checked (Lab)", Boolean.FALSE);
        assertEquals(2.5, doc.getFieldValue("labTable.weight"));
        assertEquals(Boolean.FALSE, doc.getFieldValue("labTable.checked"));
        // A number only begun ("-.") counts as empty and clears the field.
        editCell(table, "Weight (Lab)", "-.");
        assertEquals(null, doc.getFieldValue("labTable.weight"));
    }

    @Test
    public void draggingSelectedRowsStartsADragWithOneActionTheHandlerAllows() throws Exception {
        final DocumentTable table = tableOf(document("dragged", "ACGT"));
        shownNames(table, 1);
        final AtomicReference<Integer> dragAction = new AtomicReference<Integer>();
        onEdt(() -> {
            table.setTransferHandler(new TransferHandler() {
                public int getSourceActions(JComponent c) { return COPY_OR_MOVE; }
                public void exportAsDrag(JComponent comp, java.awt.event.InputEvent e, int action) { dragAction.set(action); }
            });
            table.setSize(400, 200);
            java.awt.Rectangle cell = table.getCellRect(0, 0, true);
            int y = cell.y + cell.height / 2;
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, 5, y, 1, false, MouseEvent.BUTTON1));
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, 40, y, 0, false, MouseEvent.BUTTON1));
            return null;
        });
        // TransferHandler.exportAsDrag drops anything but a single COPY, MOVE or LINK as no drag at all.
        assertEquals(Integer.valueOf(TransferHandler.MOVE), dragAction.get());
    }

    @Test
    public void deletingIsRefusedWhileASelectedDocumentDownloads() throws Exception {
        final AnnotatedPluginDocument downloading = document("downloading", "ACGT");
        final DocumentTable table = tableOf(downloading);
        shownNames(table, 1);
        try (DialogCloser dialogs = new DialogCloser(false)) {
            onEdt(() -> {
                table.setDocumentsBeingDownloaded(Collections.singletonList(downloading));
                table.selectAll();
                table.getActionMap().get("delete").actionPerformed(null);
                return null;
            });
            long end = System.currentTimeMillis() + 5000;
            while (dialogs.getTitles().isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertEquals(Collections.singletonList("Cannot Delete"), dialogs.getTitles());
            assertEquals(Collections.singletonList("downloading"), shownNames(table, 1));
        }
    }
}
