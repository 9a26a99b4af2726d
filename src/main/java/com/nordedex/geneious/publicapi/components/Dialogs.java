package com.nordedex.geneious.publicapi.components;

import javax.swing.*;
import java.awt.*;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

/**
 * The program's modal dialogs: messages, questions with buttons, text and combo box input, option
 * panels, and "don't show again" / "remember my preference" variants whose choice is kept in the
 * preferences node "Dialogs" of this package. Buttons are Strings or DialogActions; the dialog returns
 * the button pressed. Closing the window (or Escape) presses the cancelling button, else the last one, and
 * returns it; an option dialog's close returns Cancel.
 * Without a display (headless), a message is written to standard error and a question is answered
 * with its cancelling button, so that nothing is ever confirmed unseen.
 * Any thread may call these methods; the dialog itself runs on the event dispatch thread.
 */
public class Dialogs {

    /** The icon shown beside a dialog's message. */
    public enum DialogIcon {
        INFORMATION(JOptionPane.INFORMATION_MESSAGE),
        WARNING(JOptionPane.WARNING_MESSAGE),
        ERROR(JOptionPane.ERROR_MESSAGE),
        QUESTION(JOptionPane.QUESTION_MESSAGE),
        NO_ICON(JOptionPane.PLAIN_MESSAGE);

        private final int optionPaneType;

        DialogIcon(int optionPaneType) {
            this.optionPaneType = optionPaneType;
        }

        public Icon getIcon() {
            switch (this) {
                case INFORMATION: return UIManager.getIcon("OptionPane.informationIcon");
                case WARNING: return UIManager.getIcon("OptionPane.warningIcon");
                case ERROR: return UIManager.getIcon("OptionPane.errorIcon");
                case QUESTION: return UIManager.getIcon("OptionPane.questionIcon");
                default: return null;
            }
        }
    }

    /**
     * A dialog button. Pressing it runs actionPerformed, which calls performed and closes the dialog
     * (with this button as the answer) when performed returns true; the plain action always lets it
     * close. Its enabled state and tooltip show on the button, also while the dialog is open.
     */
    public static class DialogAction extends javax.swing.AbstractAction {
        private final String name;
        private GDialog dialog;
        private Runnable closer;

        public DialogAction(String name) {
            super(name);
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public boolean performed(GDialog dialog) {
            return true;
        }

        public void actionPerformed(java.awt.event.ActionEvent e) {
            if (performed(dialog) && closer != null) {
                closer.run();
            }
        }

        /** Ties the action to the dialog now showing it; closer closes that dialog with this as the answer. */
        void attach(GDialog dialog, Runnable closer) {
            this.dialog = dialog;
            this.closer = closer;
        }

        public void setTooltip(String tooltip) {
            putValue(SHORT_DESCRIPTION, tooltip);
        }

        public String getTooltip() {
            return (String) getValue(SHORT_DESCRIPTION);
        }

        public String toString() {
            return name;
        }
    }

    public static final DialogAction OK = new DialogAction("OK");
    public static final DialogAction CANCEL = new DialogAction("Cancel");
    public static final DialogAction YES = new DialogAction("Yes");
    public static final DialogAction NO = new DialogAction("No");
    public static final DialogAction CONTINUE = new DialogAction("Continue");

    public static final DialogAction[] OK_ONLY = {OK};
    public static final DialogAction[] OK_CANCEL = {OK, CANCEL};
    public static final DialogAction[] YES_NO = {YES, NO};
    public static final DialogAction[] YES_NO_CANCEL = {YES, NO, CANCEL};

    /** What a dialog looks like: its buttons, title, parent, icon, size limits and modality. */
    public static class DialogOptions {
        private final Object[] buttons;
        private final String title;
        private final Component parent;
        private final DialogIcon icon;
        private Object defaultButton;
        private Object cancelButton;
        private int maxWidth = 500;
        private int maxHeight = 600;
        private boolean modal = true;
        private String moreOptionsText;
        private String fewerOptionsText;

        public DialogOptions(Object[] buttons, String title) {
            this(buttons, title, null);
        }

        public DialogOptions(Object[] buttons, String title, Component parent) {
            this(buttons, title, parent, DialogIcon.INFORMATION);
        }

        public DialogOptions(Object[] buttons, String title, Component parent, DialogIcon icon) {
            this.buttons = buttons == null ? OK_ONLY : buttons.clone();
            this.title = title;
            this.parent = parent;
            this.icon = icon == null ? DialogIcon.NO_ICON : icon;
            this.defaultButton = this.buttons.length > 0 ? this.buttons[0] : null;
        }

        public Object[] getButtons() {
            return buttons.clone();
        }

        public String getTitle() {
            return title;
        }

        public Component getParent() {
            return parent;
        }

        public DialogIcon getIcon() {
            return icon;
        }

        public void setDefaultButton(Object button) {
            this.defaultButton = button;
        }

        public Object getDefaultButton() {
            return defaultButton;
        }

        /** The button that closing the window stands for. */
        public void setCancelButton(Object button) {
            this.cancelButton = button;
        }

        /** The button set by setCancelButton, else CANCEL, NO or a "Cancel" string among the buttons, else null. */
        public Object getCancelButton() {
            if (cancelButton != null) {
                return cancelButton;
            }
            for (Object candidate : new Object[]{CANCEL, NO, "Cancel"}) {
                for (Object b : buttons) {
                    if (candidate.equals(b)) {
                        return b;
                    }
                }
            }
            return null;
        }

        public void setMaxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
        }

        public void setMaxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
        }

        public Dimension getMaxDimensions() {
            return new Dimension(maxWidth, maxHeight);
        }

        public void setModal(boolean modal) {
            this.modal = modal;
        }

        public boolean isModal() {
            return modal;
        }

        /** Texts of the button that shows and hides the details of showMoreOptionsDialog. */
        public void setMoreOptionsButtonText(String moreOptionsText, String fewerOptionsText) {
            this.moreOptionsText = moreOptionsText;
            this.fewerOptionsText = fewerOptionsText;
        }
    }

    /** The button pressed in showApplyToAllDialog and whether "apply to all" was ticked. */
    public static class Result {
        public final Object button;
        public final boolean applyToAll;

        public Result(Object button, boolean applyToAll) {
            this.button = button;
            this.applyToAll = applyToAll;
        }
    }

    private static volatile Component defaultDialogOwner;
    private static final List<Window> openModalDialogs = new ArrayList<Window>();

    /** The window that owns dialogs given no parent (the splash window at start, then the main window). */
    public static void setDefaultDialogOwner(Component owner) {
        defaultDialogOwner = owner;
    }

    /** The innermost modal dialog now showing, else the default owner's window. */
    public static Window getCurrentModalDialog() {
        synchronized (openModalDialogs) {
            for (int i = openModalDialogs.size() - 1; i >= 0; i--) {
                if (openModalDialogs.get(i).isShowing()) {
                    return openModalDialogs.get(i);
                }
            }
        }
        return defaultDialogOwner == null ? null : windowOf(defaultDialogOwner);
    }

    static Preferences getPreferences() {
        return Preferences.userNodeForPackage(Dialogs.class).node("Dialogs");
    }

    /** Forgets a "don't show again" or "remember my preference" choice. */
    public static void resetDialogPreference(String key) {
        getPreferences().remove(key);
        getPreferences().remove(key + ".choice");
    }

    public static void showMessageDialog(String message) {
        showMessageDialog(message, "Message");
    }

    public static void showMessageDialog(String message, String title) {
        showMessageDialog(message, title, null, DialogIcon.INFORMATION);
    }

    public static void showMessageDialog(String message, String title, Component parent, DialogIcon icon) {
        showDialog(new DialogOptions(OK_ONLY, title, parent, icon), message);
    }

    public static boolean showYesNoDialog(String message, String title, Component parent, DialogIcon icon) {
        return YES.equals(showDialog(new DialogOptions(YES_NO, title, parent, icon), message));
    }

    public static boolean showOkCancelDialog(Object message, String title, Component parent) {
        return showOkCancelDialog(message, title, parent, DialogIcon.QUESTION);
    }

    public static boolean showOkCancelDialog(Object message, String title, Component parent, DialogIcon icon) {
        return OK.equals(showDialog(new DialogOptions(OK_CANCEL, title, parent, icon), message));
    }

    public static boolean showContinueCancelDialog(String message, String title, Component parent, DialogIcon icon) {
        return CONTINUE.equals(showDialog(new DialogOptions(new DialogAction[]{CONTINUE, CANCEL}, title, parent, icon), message));
    }

    /** Shows the message and the extra components with OK and Cancel; true for OK. */
    public static boolean showInputDialog(String message, String title, Component parent, JComponent[] components) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setOpaque(false);
        if (message != null && message.length() > 0) {
            panel.add(new JLabel(message));
        }
        for (JComponent c : components) {
            c.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.add(c);
        }
        return OK.equals(showDialog(new DialogOptions(OK_CANCEL, title, parent, DialogIcon.QUESTION), panel));
    }

    /** A text field dialog; the text typed, or null when cancelled. */
    public static String showTextFieldDialog(String message, String initialValue, String title, Component parent) {
        JTextField field = new JTextField(initialValue, 25);
        JPanel panel = new JPanel(new BorderLayout(0, 5));
        panel.setOpaque(false);
        panel.add(new JLabel(message), BorderLayout.NORTH);
        panel.add(field, BorderLayout.CENTER);
        field.selectAll();
        if (!OK.equals(showDialog(new DialogOptions(OK_CANCEL, title, parent, DialogIcon.QUESTION), panel))) {
            return null;
        }
        return field.getText();
    }

    /** A combo box dialog; the value chosen, or null when cancelled. */
    public static <T> T showComboBoxDialog(String message, T[] values, T initialValue, String title, Component parent) {
        JComboBox<T> combo = new JComboBox<T>(values);
        combo.setSelectedItem(initialValue);
        JPanel panel = new JPanel(new BorderLayout(0, 5));
        panel.setOpaque(false);
        panel.add(new JLabel(message), BorderLayout.NORTH);
        panel.add(combo, BorderLayout.CENTER);
        if (!OK.equals(showDialog(new DialogOptions(OK_CANCEL, title, parent, DialogIcon.QUESTION), panel))) {
            return null;
        }
        @SuppressWarnings("unchecked") T selected = (T) combo.getSelectedItem();
        return selected;
    }

    /**
     * Shows options in an OK/Cancel dialog. Returns true for OK; the options keep the values entered.
     * extraButton, when given, is shown at the bottom left.
     */
    public static boolean showOptionsDialog(com.nordedex.geneious.publicapi.plugin.Options options, String title, boolean showCancel) {
        return showOptionsDialog(options, title, showCancel, null);
    }

    public static boolean showOptionsDialog(com.nordedex.geneious.publicapi.plugin.Options options, String title, boolean showCancel, JComponent extraButton) {
        JComponent panel = options.getPanel();
        DialogOptions dialogOptions = new DialogOptions(showCancel ? OK_CANCEL : OK_ONLY, title, null, DialogIcon.NO_ICON);
        dialogOptions.setCancelButton(CANCEL); // closing the window cancels, also when only OK is shown
        // OK is accepted only once the options verify as valid; otherwise the reason is shown and the options again.
        while (OK.equals(showDialog(dialogOptions, panel, extraButton))) {
            String invalid = options.verifyOptionsAreValid();
            if (invalid == null) {
                return true;
            }
            showMessageDialog(invalid, title, null, DialogIcon.WARNING);
        }
        return false;
    }

    /**
     * Shows message with the buttons of options and returns the button pressed, typed as the caller
     * expects (a String for String buttons, a DialogAction for DialogActions).
     */
    public static <T> T showDialog(DialogOptions options, Object message) {
        return showDialog(options, message, null);
    }

    /** Shows message (a String or a Component) with the buttons of options; footer goes at the bottom left. */
    @SuppressWarnings("unchecked")
    public static <T> T showDialog(final DialogOptions options, final Object message, final Component footer) {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println((options.getTitle() == null ? "" : options.getTitle() + ": ") + message);
            return (T) closeButton(options);
        }
        final AtomicReference<Object> result = new AtomicReference<Object>();
        runOnEdt(new Runnable() {
            public void run() {
                result.set(showDialogOnEdt(options, message, footer));
            }
        });
        return (T) result.get();
    }

    /** Shows message with a "details" button that shows and hides details below it. */
    public static <T> T showMoreOptionsDialog(DialogOptions options, Object message, Object details) {
        final JComponent detailsComponent = toComponent(details, options);
        detailsComponent.setVisible(false);
        final JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setOpaque(false);
        panel.add(toComponent(message, options), BorderLayout.CENTER);
        panel.add(detailsComponent, BorderLayout.SOUTH);
        final String more = options.moreOptionsText != null ? options.moreOptionsText : "More Options";
        final String fewer = options.fewerOptionsText != null ? options.fewerOptionsText : "Fewer Options";
        final JButton toggle = new JButton(more);
        toggle.addActionListener(e -> {
            detailsComponent.setVisible(!detailsComponent.isVisible());
            toggle.setText(detailsComponent.isVisible() ? fewer : more);
            Window w = SwingUtilities.getWindowAncestor(panel);
            if (w != null) {
                w.pack();
            }
        });
        return showDialog(options, panel, toggle);
    }

    /**
     * Shows the dialog unless the user ticked the check box before; then returns null without showing it.
     * Once shown, the tick is stored under key.
     */
    public static <T> T showDialogWithDontShowAgain(DialogOptions options, Object message, String key, String checkBoxText) {
        if (getPreferences().getBoolean(key, false)) {
            return null;
        }
        JCheckBox checkBox = new JCheckBox(checkBoxText);
        checkBox.setOpaque(false);
        T result = showDialog(options, message, checkBox);
        if (checkBox.isSelected()) {
            getPreferences().putBoolean(key, true);
        }
        return result;
    }

    public static void showOkDialogWithDontShowAgain(Component parent, String key, String message, String title) {
        showDialogWithDontShowAgain(new DialogOptions(OK_ONLY, title, parent, DialogIcon.INFORMATION), message, key, "Don't show this again");
    }

    /**
     * Like showDialogWithDontShowAgain, but remembers which button was pressed (not a cancelling one)
     * and returns that button next time without showing the dialog.
     */
    @SuppressWarnings("unchecked")
    public static <T> T showDialogWithRememberMyPreference(DialogOptions options, Object message, String key, String checkBoxText) {
        String remembered = getPreferences().get(key + ".choice", null);
        if (remembered != null) {
            for (Object button : options.getButtons()) {
                if (remembered.equals(String.valueOf(button))) {
                    return (T) button;
                }
            }
        }
        JCheckBox checkBox = new JCheckBox(checkBoxText);
        checkBox.setOpaque(false);
        T result = showDialog(options, message, checkBox);
        if (checkBox.isSelected() && result != null && !result.equals(options.getCancelButton())) {
            getPreferences().put(key + ".choice", String.valueOf(result));
        }
        return result;
    }

    /** Shows the dialog with an "Apply to all" check box. */
    public static Result showApplyToAllDialog(DialogOptions options, Object message) {
        JCheckBox checkBox = new JCheckBox("Apply to all");
        checkBox.setOpaque(false);
        Object button = showDialog(options, message, checkBox);
        return new Result(button, checkBox.isSelected());
    }

    /**
     * The message as a read-only wrapping text component no wider than the options allow; html renders HTML,
     * also a message with tags but no &lt;html&gt;; other text is escaped so that it wraps at words. Line breaks are kept.
     */
    public static JComponent createTextComponentForDialog(String message, boolean html, DialogOptions options) {
        if (html && message != null && !message.trim().toLowerCase().startsWith("<html>")) {
            String body = message.matches("(?s).*</?[a-zA-Z][a-zA-Z0-9]*( [^<>]*)?/?>.*") ? message
                    : message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            message = "<html>" + body.replace("\n", "<br>") + "</html>";
        }
        boolean isHtml = html && message != null && message.trim().toLowerCase().startsWith("<html>");
        JEditorPane pane = new JEditorPane(isHtml ? "text/html" : "text/plain", message == null ? "" : message);
        pane.setEditable(false);
        pane.setOpaque(false);
        pane.setBorder(BorderFactory.createEmptyBorder());
        pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        pane.setFont(UIManager.getFont("Label.font"));
        pane.addHyperlinkListener(new DefaultHyperlinkListener());
        pane.setCaretPosition(0); // a scrolled message opens at its top
        int maxWidth = options == null ? 500 : options.getMaxDimensions().width;
        pane.setSize(new Dimension(maxWidth, Short.MAX_VALUE));
        Dimension preferred = pane.getPreferredSize();
        pane.setPreferredSize(new Dimension(Math.min(maxWidth, preferred.width), preferred.height));
        return pane;
    }

    private static JComponent toComponent(Object message, DialogOptions options) {
        if (message instanceof JComponent) {
            return (JComponent) message;
        }
        if (message instanceof Component) {
            JPanel p = new JPanel(new BorderLayout());
            p.add((Component) message);
            return p;
        }
        return createTextComponentForDialog(message == null ? "" : message.toString(), true, options);
    }

    /** What closing the window returns: the cancel button, else the last button (such as "Close" or "Tell me again later"). */
    private static Object closeButton(DialogOptions options) {
        Object[] buttons = options.getButtons();
        Object cancel = options.getCancelButton();
        return cancel != null || buttons.length == 0 ? cancel : buttons[buttons.length - 1];
    }

    private static Window windowOf(Component c) {
        if (c == null) {
            return null;
        }
        return c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
    }

    private static void runOnEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
        }
    }

    private static Object showDialogOnEdt(final DialogOptions options, Object message, Component footer) {
        Window owner = windowOf(options.getParent());
        if (owner == null) {
            owner = getCurrentModalDialog();
        }
        final GDialog dialog = new GDialog(owner, options.getTitle());
        dialog.setModalityType(options.isModal() ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        final AtomicReference<Object> result = new AtomicReference<Object>(closeButton(options));

        JPanel content = new JPanel(new BorderLayout(12, 12));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        Icon icon = options.getIcon().getIcon();
        if (icon != null) {
            content.add(new JLabel(icon), BorderLayout.WEST);
        }
        JComponent messageComponent = toComponent(message, options);
        Dimension max = options.getMaxDimensions();
        Dimension preferred = messageComponent.getPreferredSize();
        if (preferred.width > max.width || preferred.height > max.height) {
            JScrollPane scroll = new JScrollPane(messageComponent);
            scroll.setBorder(BorderFactory.createEmptyBorder());
            scroll.setPreferredSize(new Dimension(Math.min(preferred.width + 20, max.width), Math.min(preferred.height + 20, max.height)));
            content.add(scroll, BorderLayout.CENTER);
        } else {
            content.add(messageComponent, BorderLayout.CENTER);
        }

        JPanel bottom = new JPanel(new BorderLayout());
        if (footer != null) {
            bottom.add(footer, BorderLayout.WEST);
        }
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        JButton defaultJButton = null;
        JButton closeJButton = null;
        for (final Object button : options.getButtons()) {
            final JButton jButton = new JButton(String.valueOf(button));
            final Runnable closer = () -> {
                result.set(button);
                dialog.dispose();
            };
            if (button instanceof DialogAction) {
                final DialogAction action = (DialogAction) button;
                jButton.setEnabled(action.isEnabled());
                jButton.setToolTipText(action.getTooltip());
                final java.beans.PropertyChangeListener listener = evt -> {
                    jButton.setEnabled(action.isEnabled());
                    jButton.setToolTipText(action.getTooltip());
                };
                action.addPropertyChangeListener(listener);
                dialog.addWindowListener(new WindowAdapter() {
                    public void windowClosed(WindowEvent e) {
                        action.removePropertyChangeListener(listener);
                    }
                });
                // Shared actions (OK, Cancel) may be on several dialogs: each press ties the action to this one.
                jButton.addActionListener(e -> {
                    action.attach(dialog, closer);
                    action.actionPerformed(e);
                });
            } else {
                jButton.addActionListener(e -> closer.run());
            }
            buttonPanel.add(jButton);
            if (button.equals(options.getDefaultButton())) {
                defaultJButton = jButton;
            }
            if (button.equals(result.get())) {
                closeJButton = jButton;
            }
        }
        bottom.add(buttonPanel, BorderLayout.EAST);
        content.add(bottom, BorderLayout.SOUTH);

        // Closing the window presses its close button (a DialogAction may refuse); with none shown it just closes.
        final JButton closingButton = closeJButton;
        final Runnable close = closingButton != null ? () -> closingButton.doClick(0) : dialog::dispose;
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close.run();
            }
        });
        dialog.getRootPane().registerKeyboardAction(e -> {
            if (MenuSelectionManager.defaultManager().getSelectedPath().length > 0) {
                MenuSelectionManager.defaultManager().clearSelectedPath(); // Escape closes an open menu, not the dialog
            } else {
                close.run();
            }
        },
                KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.setContentPane(content);
        if (defaultJButton != null) {
            dialog.getRootPane().setDefaultButton(defaultJButton);
        }
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        if (options.isModal()) {
            synchronized (openModalDialogs) {
                openModalDialogs.add(dialog);
            }
            try {
                dialog.setVisible(true);
            } finally {
                synchronized (openModalDialogs) {
                    openModalDialogs.remove(dialog);
                }
            }
            return result.get();
        }
        dialog.setVisible(true);
        return null;
    }
}
