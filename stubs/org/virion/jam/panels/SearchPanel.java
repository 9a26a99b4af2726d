// Stand-in for SearchPanel of the JAM Swing library (org.virion.jam), which no registry serves:
// a small working replacement written from its callers in this project.
package org.virion.jam.panels;

import javax.swing.*;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import java.awt.*;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A search text field with an optional label and a clear button. Every change of the text tells the
 * listeners: searchStarted(text) while there is text, searchStopped() when it is empty.
 */
public class SearchPanel extends JPanel {
    private final JTextField searchText = new JTextField(12);
    private final List<SearchPanelListener> listeners = new CopyOnWriteArrayList<SearchPanelListener>();

    public SearchPanel(String label, Icon icon, boolean clearButton) {
        super(new BorderLayout(2, 0));
        setOpaque(false);
        if (label != null || icon != null) {
            add(new JLabel(label, icon, SwingConstants.LEFT), BorderLayout.WEST);
        }
        add(searchText, BorderLayout.CENTER);
        if (clearButton) {
            JButton clear = new JButton("x");
            clear.setMargin(new Insets(0, 2, 0, 2));
            clear.setFocusable(false);
            clear.setToolTipText("Clear");
            clear.addActionListener(e -> clearSearchText());
            add(clear, BorderLayout.EAST);
        }
        searchText.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { fireSearchTextChanged(); }
            public void removeUpdate(DocumentEvent e) { fireSearchTextChanged(); }
            public void changedUpdate(DocumentEvent e) { fireSearchTextChanged(); }
        });
        searchText.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    clearSearchText();
                }
            }
        });
    }

    public void addSearchPanelListener(SearchPanelListener listener) {
        listeners.add(listener);
    }

    public String getSearchText() {
        return searchText.getText();
    }

    public void setSearchText(String text) {
        searchText.setText(text);
    }

    public void clearSearchText() {
        searchText.setText("");
    }

    /** Tells the listeners about the current text again. */
    public void fireSearchTextChanged() {
        String text = searchText.getText();
        for (SearchPanelListener listener : listeners) {
            if (text.length() > 0) {
                listener.searchStarted(text);
            } else {
                listener.searchStopped();
            }
        }
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        searchText.setEnabled(enabled);
    }

    public void setToolTipText(String text) {
        super.setToolTipText(text);
        searchText.setToolTipText(text);
    }

    public boolean requestFocusInWindow() {
        return searchText.requestFocusInWindow();
    }
}
