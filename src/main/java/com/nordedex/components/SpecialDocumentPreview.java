/*
 * Builds a fixed-size white box, centred in a transparent panel, with an icon and two-line heading
 * on top, an HTML description in the middle, and a busy bar beside right-aligned buttons at the
 * bottom. The constructor lays out the components once and then fills them through setValues and
 * setActions. Those methods and setBusy change only the content, so they can be called again to
 * reuse the same panel.
 */
package com.nordedex.components;

import javax.swing.*;
import java.awt.*;

/**
 * A panel shown in place of a document viewer: a centred box of the given size with an icon, a title,
 * a subtitle (e.g. the document type), a description and up to two action buttons, plus a busy bar
 * while something is in progress.
 */
public class SpecialDocumentPreview extends JPanel {
    private final JLabel iconLabel = new JLabel();
    private final JLabel titleLabel = new JLabel();
    private final JLabel subtitleLabel = new JLabel();
    private final JEditorPane descriptionPane = new JEditorPane("text/html", "");
    private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
    private final JProgressBar busyBar = new JProgressBar();

    public SpecialDocumentPreview(Icon icon, String title, String subtitle, String description, Action action1, Action action2, int width, int height) {
        // GridBagLayout with default constraints keeps the box at its preferred size and centres
        // it instead of stretching it to fill the panel.
        super(new GridBagLayout());
        setOpaque(false);
        JPanel box = new JPanel(new BorderLayout(10, 8));
        box.setBackground(Color.WHITE);
        box.setBorder(BorderFactory.createCompoundBorder(new RoundedShadowBorder(), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        box.setPreferredSize(new Dimension(width, height));

        // The title is bold and two points larger than the default label font.
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() + 2f));
        subtitleLabel.setForeground(Color.GRAY);
        // A one-column GridLayout stacks the title above the subtitle in rows of equal height.
        JPanel heading = new JPanel(new GridLayout(0, 1));
        heading.setOpaque(false);
        heading.add(titleLabel);
        heading.add(subtitleLabel);
        JPanel top = new JPanel(new BorderLayout(10, 0));
        top.setOpaque(false);
        top.add(iconLabel, BorderLayout.WEST);
        top.add(heading, BorderLayout.CENTER);

        descriptionPane.setEditable(false);
        descriptionPane.setOpaque(false);
        // This makes the HTML pane use the font set on the next line instead of its own stylesheet
        // default.
        descriptionPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        descriptionPane.setFont(UIManager.getFont("Label.font"));
        descriptionPane.addHyperlinkListener(new com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener());

        busyBar.setIndeterminate(true);
        busyBar.setVisible(false);
        buttonPanel.setOpaque(false);
        JPanel bottom = new JPanel(new BorderLayout(10, 0));
        bottom.setOpaque(false);
        bottom.add(busyBar, BorderLayout.CENTER);
        bottom.add(buttonPanel, BorderLayout.EAST);

        box.add(top, BorderLayout.NORTH);
        box.add(descriptionPane, BorderLayout.CENTER);
        box.add(bottom, BorderLayout.SOUTH);
        add(box, new GridBagConstraints());

        setValues(icon, title, subtitle, description);
        setActions(action1, action2);
    }

    /** Shows new content; null parts are left empty. */
    public void setValues(Icon icon, String title, String subtitle, String description) {
        iconLabel.setIcon(icon);
        titleLabel.setText(title == null ? "" : title);
        subtitleLabel.setText(subtitle == null ? "" : subtitle);
        String text = description == null ? "" : description;
        // Text that already starts with <html>, in any case, is used as markup. Any other text is
        // escaped and its newlines become <br>, so "a<b\nc" becomes "<html>a&lt;b<br>c</html>".
        if (!text.toLowerCase().startsWith("<html>")) {
            // The & is replaced first so that the entities added by the later replacements are not
            // escaped again.
            text = "<html>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>") + "</html>";
        }
        descriptionPane.setText(text);
        revalidate();
        repaint();
    }

    /** Replaces the buttons; a null action gives no button. */
    public void setActions(Action action1, Action action2) {
        // Clearing the panel first makes repeated calls replace the buttons rather than add to
        // them. With both actions null the panel stays empty.
        buttonPanel.removeAll();
        for (Action action : new Action[]{action1, action2}) {
            if (action != null) {
                buttonPanel.add(new JButton(action));
            }
        }
        buttonPanel.revalidate();
        buttonPanel.repaint();
    }

    public void setBusy(boolean busy) {
        // The bar is indeterminate, so it only shows activity and carries no progress value.
        busyBar.setVisible(busy);
    }
}
