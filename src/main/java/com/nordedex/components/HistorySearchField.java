/*
 * Stores each field's search history as one newline-separated string in a preferences node shared
 * by all these fields, under the field's own key. Typing in the focused field schedules
 * showMatches, which fills a popup with up to ten earlier searches starting with the text,
 * ignoring case. Picking one sets the text and fires the field's action as if Enter were pressed.
 * paintComponent draws the placeholder over an empty unfocused field.
 */
package com.nordedex.components;

import javax.swing.*;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import java.awt.*;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * A search text field that remembers the searches made (saveDictionaryWord) in the preferences under
 * its history key, and while typing offers the earlier searches that start with the text in a popup.
 * A grey placeholder shows while the field is empty.
 */
public class HistorySearchField extends JTextField {
    private static final int MAX_HISTORY = 50;
    private static final String NODE = "HistorySearchField";

    private final String historyKey;
    private final String placeholder;
    private final JPopupMenu popup = new JPopupMenu();
    private boolean popupEnabled = true;
    /**
     * True while a popup item writes the text, so that write does not open the popup again.
     */
    private boolean settingFromPopup;

    public HistorySearchField(String historyKey, String placeholder) {
        super(20);
        this.historyKey = historyKey;
        this.placeholder = placeholder;
        popup.setFocusable(false);
        getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { textChanged(); }
            public void removeUpdate(DocumentEvent e) { textChanged(); }
            public void changedUpdate(DocumentEvent e) { }
        });
    }

    private static Preferences getPrefs() {
        return Preferences.userNodeForPackage(HistorySearchField.class).node(NODE);
    }

    /** The earlier searches, most recent first. */
    public List<String> getHistory() {
        List<String> history = new ArrayList<String>();
        // Empty segments, such as the one after the trailing newline, are skipped; a missing key
        // gives an empty list.
        String stored = getPrefs().get(historyKey, "");
        for (String word : stored.split("\n")) {
            if (!word.isEmpty()) {
                history.add(word);
            }
        }
        return history;
    }

    /** Remembers word as the most recent search. */
    public void saveDictionaryWord(String word) {
        String text = word == null ? "" : word.trim();
        if (text.isEmpty()) {
            return;
        }
        // The new word goes in first and the old history after it, so an earlier copy of the word
        // is dropped: history b, a plus saving a gives a, b.
        LinkedHashSet<String> words = new LinkedHashSet<String>();
        // Newlines separate entries, so a word may not contain one.
        words.add(text.replace("\n", " "));
        words.addAll(getHistory());
        StringBuilder stored = new StringBuilder();
        int count = 0;
        for (String w : words) {
            // count reaches MAX_HISTORY before the 51st word is appended, so at most 50 words are
            // kept and the oldest fall off.
            if (count++ == MAX_HISTORY) {
                break;
            }
            stored.append(w).append('\n');
        }
        getPrefs().put(historyKey, stored.toString());
    }

    /** Forgets the search history of every search field. */
    public static void clearHistory() {
        try {
            // Clears every key in the shared node, and so the history of every field at once.
            getPrefs().clear();
        } catch (BackingStoreException e) {
            throw new IllegalStateException("Could not clear the search history", e);
        }
    }

    public void setPopupEnabled(boolean enabled) {
        this.popupEnabled = enabled;
        if (!enabled) {
            popup.setVisible(false);
        }
    }

    /** Enables or disables the field; tooltip explains why (or describes the field). */
    public void setEnabled(boolean enabled, String tooltip) {
        setEnabled(enabled);
        setToolTipText(tooltip);
    }

    private void textChanged() {
        // Only typing by the user in a visible, focused field opens the popup; text set from code
        // while unfocused does not.
        if (settingFromPopup || !popupEnabled || !isShowing() || !hasFocus()) {
            return;
        }
        // Runs after the document change has been fully handled.
        SwingUtilities.invokeLater(this::showMatches);
    }

    private void showMatches() {
        popup.setVisible(false);
        popup.removeAll();
        String text = getText();
        if (text.isEmpty()) {
            return;
        }
        int shown = 0;
        for (final String word : getHistory()) {
            // Hides the exact text itself, and stops adding after ten matches.
            if (word.toLowerCase().startsWith(text.toLowerCase()) && !word.equals(text) && shown < 10) {
                JMenuItem item = new JMenuItem(word);
                item.addActionListener(e -> {
                    settingFromPopup = true;
                    try {
                        setText(word);
                    } finally {
                        settingFromPopup = false;
                    }
                    postActionEvent();
                });
                popup.add(item);
                shown++;
            }
        }
        if (shown > 0) {
            popup.show(this, 0, getHeight());
            // Focus returns to the field so the user can go on typing while the popup shows.
            requestFocusInWindow();
        }
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Drawn only when empty and unfocused, so it disappears as soon as the user clicks in.
        if (getText().isEmpty() && placeholder != null && !hasFocus()) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(Color.GRAY);
            Insets insets = getInsets();
            FontMetrics fm = g2.getFontMetrics();
            g2.drawString(placeholder, insets.left + 2, insets.top + fm.getAscent());
            g2.dispose();
        }
    }
}
