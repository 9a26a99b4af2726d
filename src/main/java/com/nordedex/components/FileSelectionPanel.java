/*
 * Pairs a path text field with a button whose file chooser writes the chosen absolute path into
 * the field. Every edit to the field's text, typed or set, notifies the filename change listeners
 * through the field's document.
 */
package com.nordedex.components;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import javax.swing.*;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import java.awt.*;
import java.io.File;

/** A path text field with a button that opens a file chooser to pick the file or directory. */
public class FileSelectionPanel extends JPanel {
    private final JTextField field;
    private final JButton button;
    private final SimpleListenerManager filenameChangeListeners = new SimpleListenerManager();

    public FileSelectionPanel(String initialPath, final int fileSelectionMode) {
        super(new BorderLayout(5, 0));
        setOpaque(false);
        field = new JTextField(initialPath, 30);
        button = new JButton("Browse...");
        button.addActionListener(e -> {
            // The chooser opens at the path currently typed.
            JFileChooser chooser = new JFileChooser(getText());
            chooser.setFileSelectionMode(fileSelectionMode);
            if (chooser.showOpenDialog(FileSelectionPanel.this) == JFileChooser.APPROVE_OPTION) {
                // Goes through the field, so listeners also hear about paths picked in the
                // chooser.
                setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });
        // A setText that replaces existing text removes and then inserts, so listeners may be told
        // twice for one change and can see an empty field in between.
        field.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { filenameChangeListeners.fire(); }
            public void removeUpdate(DocumentEvent e) { filenameChangeListeners.fire(); }
            public void changedUpdate(DocumentEvent e) { filenameChangeListeners.fire(); }
        });
        add(field, BorderLayout.CENTER);
        add(button, BorderLayout.EAST);
    }

    /** A panel for choosing the data directory, starting at path. */
    public static FileSelectionPanel forDataDirectory(String path) {
        return new FileSelectionPanel(path, JFileChooser.DIRECTORIES_ONLY);
    }

    public String getText() {
        return field.getText();
    }

    public void setText(String text) {
        field.setText(text);
    }

    public File getFile() {
        return new File(getText());
    }

    public void setButtonText(String text) {
        button.setText(text);
    }

    public void addFilenameChangeListener(SimpleListener listener) {
        filenameChangeListeners.add(listener);
    }

    /**
     * A disabled panel does not disable its children, so the field and button are switched too.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        field.setEnabled(enabled);
        button.setEnabled(enabled);
    }
}
