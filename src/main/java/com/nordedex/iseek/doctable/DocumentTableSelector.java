/*
 * Adapts FastTableSelector to a DocumentTablePanel's table: emptiness is judged by the filtered
 * document list, checking is allowed only when the viewers panel has no unsaved changes or clears
 * successfully, and the base class is notified on both row-selection and viewed-documents changes.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.components.FastTableSelector;

import java.awt.Color;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.virion.jam.util.SimpleListener;

class DocumentTableSelector extends FastTableSelector {

    private final DocumentTablePanel panel;

    DocumentTableSelector(DocumentTablePanel panel, JTable table, JScrollPane scrollerForTooltips) {
        super(table, scrollerForTooltips);
        this.panel = panel;
    }

    @Override
    protected boolean tableIsEmpty() {
        return panel.documentTable.getFilteredDocuments().isEmpty();
    }

    public boolean mayCheck() {
        // clear is attempted only when there are unsaved changes, and its result then decides
        // whether checking may proceed.
        return !panel.documentTable.getViewersPanel().hasUnsavedChanges() || panel.documentTable.getViewersPanel().clear();
    }

    @Override
    protected Color getDisabledColor() {
        throw new UnsupportedOperationException("Document table can't be disabled");
    }

    @Override
    protected void addListener(final SimpleListener changeListener) {
        // The same listener is registered twice, so it fires on row-selection changes and on
        // viewed-document list changes.
        panel.documentTable.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                changeListener.objectChanged();
            }
        });
        panel.documentTable.addViewedDocumentsChangedListener(changeListener);
    }
}
