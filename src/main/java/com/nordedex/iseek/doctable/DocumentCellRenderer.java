/*
 * Draws a document cell as HTML in a label held inside a panel. getRendererComponent stores the
 * cell's HTML and returns the panel. The panel's overridden setters pass colours and font through
 * to the label, rebuilding the label text in bold whenever a bold font is set.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.components.GPanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

public class DocumentCellRenderer extends BaseCellRenderer {

    public DocumentCellRenderer() {
        label.setVerticalAlignment(JLabel.TOP);
        label.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
        // Empty panels above and below take all spare height, so the label (weighty 0) sits
        // vertically centred; REMAINDER puts each child on its own row.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weighty = 1;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(new GPanel(), gbc);
        gbc.weighty = 0;
        panel.add(label, gbc);
        gbc.weighty = 1;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        panel.add(new GPanel(), gbc);
        panel.setOpaque(true);

    }

    @Override
    public JComponent getRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) throws IllegalArgumentException {
        if (value == null) {
            value = "-";
        }
        return renderHtml(value.toString());
    }

    /**
     * Field initialisers run in order, and the panel's own construction can already call its
     * overridden setters, which read this label. The label must therefore stay above the panel.
     */
    final JLabel label = new JLabel();

    /**
     * The cell's HTML without the surrounding html and body tags, so a font change can rebuild the
     * label text. Declared before the panel for the same reason as the label.
     */
    private String cellHtml = "";

    JPanel panel = new JPanel(new GridBagLayout()) {
        @Override
        public void setBackground(Color bg) {
            super.setBackground(bg);
            label.setBackground(bg);
        }

        @Override
        public void setForeground(Color fg) {
            super.setForeground(fg);
            label.setForeground(fg);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // fill the background explicitly before painting the children
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            super.paintComponent(g);
        }

        @Override
        public void setFont(Font font) {
            super.setFont(font);

            // Rebuilding from the saved cellHtml rather than the label's current text keeps the b
            // tags from piling up across repeated calls.
            if(font.isBold()) {
                label.setText("<html><body><b>" + cellHtml + "</b></body></html>");
            }
            else {
                label.setText("<html><body>" + cellHtml + "</body></html>");
            }
        }
    };

    private JComponent renderHtml(String html) {
        cellHtml = html;
        label.setText("<html><body>" + html + "</body></html>");
        return panel;
    }

}
