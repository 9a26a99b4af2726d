/*
 * Shows, in the main window's side panel, either help text (a bold title over read-only HTML), the
 * fixed tutorial text, or a viewer's component moved in from elsewhere. Only one of these shows at
 * a time, in the content area. When a viewer is shown it stays until clear() swaps the help pane
 * back and tells the viewer it is no longer viewed. While a viewer shows, new help text is stored
 * but not displayed. Visibility and width are saved to and loaded from per-user preferences.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.iseek.application.MainMenuManager;

import javax.swing.*;
import java.awt.*;
import java.util.prefs.Preferences;

/**
 * The side panel of the main window. It shows the help of what is selected (a title and HTML text),
 * the getting-started tutorial text, or a viewer the user moved into it. Its visibility and width are
 * kept in the preferences.
 */
public class HelpPanel extends JPanel {
    private static final String VISIBLE_KEY = "helpPanelVisible";
    private static final String WIDTH_KEY = "helpPanelWidth";
    private static final String TUTORIAL_HTML = "<html><b>Getting started</b><br><br>"
            + "Import sequence files with File &gt; Import or by dropping them on a folder. "
            + "Select documents in the table to see them in the viewers below it. "
            + "Use the toolbar and the Tools menu to run operations on the selected documents.</html>";

    private final MainMenuManager menuHelper;
    private final JLabel titleLabel = new JLabel(" ");
    /**
     * Read-only HTML pane for the help and tutorial text; its links open through
     * DefaultHyperlinkListener.
     */
    private final JEditorPane helpPane = new JEditorPane("text/html", "");
    private final JPanel content = new JPanel(new BorderLayout());
    private final JScrollPane helpScroll = new JScrollPane(helpPane);
    /**
     * The component now in the content area: the help scroll pane or a viewer's component.
     */
    private JComponent currentComponent;
    private DocumentViewer currentViewer;
    private AnnotatedPluginDocument[] currentDocuments = new AnnotatedPluginDocument[0];
    /**
     * Set only by showTutorial; any later help text or viewer clears it.
     */
    private boolean tutorialShowing;

    public HelpPanel(MainMenuManager menuHelper) {
        super(new BorderLayout());
        this.menuHelper = menuHelper;
        helpPane.setEditable(false);
        // Makes the HTML use the component's own font and colours rather than the HTML renderer's
        // defaults.
        helpPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        helpPane.addHyperlinkListener(new DefaultHyperlinkListener());
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        titleLabel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        JButton close = new JButton("\u2715");
        close.setBorderPainted(false);
        close.setContentAreaFilled(false);
        close.setToolTipText("Hide the help panel");
        close.addActionListener(e -> setVisible(false));
        JPanel top = new JPanel(new BorderLayout());
        top.add(titleLabel, BorderLayout.CENTER);
        top.add(close, BorderLayout.EAST);
        add(top, BorderLayout.NORTH);
        content.add(helpScroll, BorderLayout.CENTER);
        add(content, BorderLayout.CENTER);
        setPreferredSize(new Dimension(250, 400));
        // Starts on the help pane, matching what the content area holds.
        currentComponent = helpScroll;
    }

    private static Preferences getPrefs() {
        return Preferences.userNodeForPackage(HelpPanel.class);
    }

    /** Shows the help of what is selected. */
    public void setHelpText(String title, String html) {
        tutorialShowing = false;
        titleLabel.setText(title == null || title.isEmpty() ? " " : title);
        helpPane.setText(html == null ? "" : html);
        helpPane.setCaretPosition(0);
        // While a viewer occupies the panel, the new text is kept in the pane but stays hidden
        // until clear() brings the pane back.
        if (currentViewer == null) {
            showComponent(helpScroll);
        }
    }

    public void showHelp() {
        setVisible(true);
    }

    public void showTutorial() {
        // The order matters: setHelpText resets tutorialShowing to false, so the flag must be set
        // after it.
        clear();
        setHelpText("Tutorial", TUTORIAL_HTML);
        tutorialShowing = true;
        setVisible(true);
    }

    public boolean isTutorialShowing() {
        // A tutorial the user has hidden with the close button no longer counts as showing.
        return tutorialShowing && isVisible();
    }

    /** Shows a viewer (its component) in the panel instead of the help, until cleared. */
    public void helpPanelViewerSelected(String name, Icon icon, JComponent contentComponent, AnnotatedPluginDocument[] documents, DocumentViewer viewer) {
        // clear() always returns true, so this check never stops the viewer from being shown.
        if (!clear()) {
            return;
        }
        tutorialShowing = false;
        titleLabel.setText(name);
        titleLabel.setIcon(icon);
        currentViewer = viewer;
        // Copied so that later changes to the caller's array do not change which documents are
        // checked for deletion.
        currentDocuments = documents == null ? new AnnotatedPluginDocument[0] : documents.clone();
        showComponent(contentComponent);
        setVisible(true);
    }

    private void showComponent(JComponent component) {
        // Drops whatever was shown before, whether the help pane or an earlier viewer's component.
        content.removeAll();
        content.add(component, BorderLayout.CENTER);
        currentComponent = component;
        content.revalidate();
        content.repaint();
    }

    public JComponent getCurrentComponent() {
        return currentComponent;
    }

    /** Takes a viewer shown here down (telling it so) and shows the help again; always succeeds. */
    public boolean clear() {
        if (currentViewer != null) {
            NoLongerViewedListener listener = currentViewer.getNoLongerViewedListener();
            if (listener != null) {
                // Tells the outgoing viewer it has been taken down before its component is
                // replaced.
                listener.noLongerViewed(true);
            }
            currentViewer = null;
            currentDocuments = new AnnotatedPluginDocument[0];
            titleLabel.setIcon(null);
            showComponent(helpScroll);
        }
        return true;
    }

    /** Clears a viewer shown here whose documents were deleted. May be called on any thread. */
    public void checkViewerDocumentsExist() {
        // Reads the documents on the calling thread but posts the clearing to the event dispatch
        // thread, since it changes Swing components.
        for (AnnotatedPluginDocument document : currentDocuments) {
            if (document.isDeletedFromWritableDatabaseService()) {
                SwingUtilities.invokeLater(this::clear);
                return;
            }
        }
    }

    public void savePreferences() {
        getPrefs().putBoolean(VISIBLE_KEY, isVisible());
        // A width of 0 means the panel has not been laid out yet; skipping it keeps the last saved
        // width.
        if (getWidth() > 0) {
            getPrefs().putInt(WIDTH_KEY, getWidth());
        }
    }

    public void loadPreferences() {
        // Only the width comes from the preferences (250 when none is saved); the height stays at
        // the current preferred height.
        setPreferredSize(new Dimension(getPrefs().getInt(WIDTH_KEY, 250), getPreferredSize().height));
        setVisible(getPrefs().getBoolean(VISIBLE_KEY, true));
        revalidate();
    }

    MainMenuManager getMenuHelper() {
        return menuHelper;
    }
}
