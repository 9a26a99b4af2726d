package com.nordedex.iseek.standard.preferences;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A dialog with the content of {@link #getComponent()} above the buttons Restore Defaults, Cancel, Apply and OK.
 * OK calls {@link #okPressed()}, Apply calls {@link #cancelPressed()}, Restore Defaults calls {@link #restoreDefaults()}
 * and Cancel closes the dialog without saving.
 */
public abstract class PreferencesDialogBase {

    protected final Component owner;
    protected final String title;
    protected JDialog dialog;

    protected PreferencesDialogBase(Component owner, String title) {
        this.owner = owner;
        this.title = title;
    }

    public abstract void okPressed();

    /** The Apply button: saves without closing. */
    public abstract void cancelPressed();

    public abstract void restoreDefaults();

    public abstract Component getComponent();

    /** Builds the dialog. Call before {@link #showDialog()}. */
    public void initialize() {
        Window window = owner == null ? null : (owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner));
        if (window instanceof Frame) {
            dialog = new JDialog((Frame) window, title, true);
        } else if (window instanceof Dialog) {
            dialog = new JDialog((Dialog) window, title, true);
        } else {
            dialog = new JDialog((Frame) null, title, true);
        }
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JPanel buttons = new JPanel(new BorderLayout());
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        left.add(button("Restore Defaults", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                restoreDefaults();
            }
        }));
        right.add(button("Cancel", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        }));
        right.add(button("Apply", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelPressed();
            }
        }));
        JButton ok = button("OK", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okPressed();
            }
        });
        right.add(ok);
        buttons.add(left, BorderLayout.WEST);
        buttons.add(right, BorderLayout.EAST);

        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(getComponent(), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.getRootPane().setDefaultButton(ok);
        dialog.pack();
        dialog.setLocationRelativeTo(window);
    }

    /** Shows the dialog built by {@link #initialize()}; modal, so returns once it is closed. */
    public void showDialog() {
        dialog.setVisible(true);
    }

    /** Closes the dialog without saving. */
    protected void close() {
        if (dialog != null) {
            dialog.dispose();
        }
    }

    private static JButton button(String label, ActionListener listener) {
        JButton button = new JButton(label);
        button.addActionListener(listener);
        return button;
    }
}
