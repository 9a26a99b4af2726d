package com.nordedex.geneious.publicapi.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.AbstractBorder;
import javax.swing.border.TitledBorder;

/**
 * A panel that lays out settings in rows: a label column and a component column, components spanning both, gaps
 * and labelled dividers, and bordered groups of rows.
 */
public class OptionsPanel extends JPanel {
    private final boolean compact;
    private final boolean fillHorizontally;
    private JPanel target = this;
    private int row = 0;
    private int groupRow = 0;

    public OptionsPanel() {
        this(false, false);
    }

    /**
     * @param compact less space between rows
     * @param fillHorizontally components take the width of their column by default
     */
    public OptionsPanel(boolean compact, boolean fillHorizontally) {
        super(new GridBagLayout());
        this.compact = compact;
        this.fillHorizontally = fillHorizontally;
        setOpaque(false);
    }

    private GridBagConstraints constraints(int x, int width, boolean fill, double weightY) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = target == this ? row : groupRow;
        c.gridwidth = width;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = fill ? 1 : 0;
        c.weighty = weightY;
        c.fill = fill ? (weightY > 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL) : GridBagConstraints.NONE;
        int gap = compact ? 1 : 3;
        c.insets = new Insets(gap, 4, gap, 4);
        return c;
    }

    private void nextRow() {
        if (target == this) {
            row++;
        } else {
            groupRow++;
        }
    }

    public void addComponent(JComponent component) {
        addComponent(component, fillHorizontally);
    }

    /**
     * Adds a component in the component column, with no label.
     */
    public void addComponent(JComponent component, boolean fill) {
        target.add(component, constraints(1, 1, fill, 0));
        nextRow();
    }

    /**
     * Adds a component with a label before it.
     * @return the label
     */
    public JLabel addComponentWithLabel(String label, JComponent component, boolean fill) {
        JLabel jLabel = new JLabel(label);
        jLabel.setLabelFor(component);
        target.add(jLabel, constraints(0, 1, false, 0));
        target.add(component, constraints(1, 1, fill, 0));
        nextRow();
        return jLabel;
    }

    /**
     * Adds a component across both columns.
     */
    public void addSpanningComponent(JComponent component) {
        addSpanningComponent(component, fillHorizontally, GridBagConstraints.WEST);
    }

    public void addSpanningComponent(JComponent component, boolean fill, int anchor) {
        GridBagConstraints c = constraints(0, 2, fill, 0);
        c.anchor = anchor;
        target.add(component, c);
        nextRow();
    }

    /**
     * Adds a component across both columns that also takes a share of any extra height.
     * @param gap space above and below it, in pixels
     * @param weightY its share of the extra height
     */
    public void addSpanningComponent(JComponent component, boolean fill, int gap, double weightY) {
        GridBagConstraints c = constraints(0, 2, fill, weightY);
        c.insets = new Insets(gap, 4, gap, 4);
        target.add(component, c);
        nextRow();
    }

    public void addGap() {
        addGap(compact ? 4 : 10);
    }

    public void addGap(int height) {
        JPanel gap = new JPanel();
        gap.setOpaque(false);
        gap.setPreferredSize(new java.awt.Dimension(1, height));
        target.add(gap, constraints(0, 2, false, 0));
        nextRow();
    }

    /**
     * Adds an empty row that takes the given share of any extra height.
     */
    public void addWeightedGap(double weightY) {
        JPanel gap = new JPanel();
        gap.setOpaque(false);
        target.add(gap, constraints(0, 2, true, weightY));
        nextRow();
    }

    /**
     * Adds a line across the panel with a label at its start.
     */
    public void addDividerWithLabel(String label) {
        JPanel divider = new JPanel(new GridBagLayout());
        divider.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        divider.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 6, 0, 0);
        divider.add(new JSeparator(), c);
        target.add(divider, constraints(0, 2, true, 0));
        nextRow();
    }

    /**
     * Rows added until {@link #endBorderedGroup()} go into a box with a titled border.
     */
    public void beginBorderedGroup(String title, boolean fill) {
        if (target != this) {
            endBorderedGroup();
        }
        JPanel group = new JPanel(new GridBagLayout());
        group.setOpaque(false);
        group.setBorder(new RoundedLineBorder(title, false));
        add(group, constraints(0, 2, fill || fillHorizontally, 0));
        row++;
        target = group;
        groupRow = 0;
    }

    public void endBorderedGroup() {
        target = this;
    }

    @Override
    public void removeAll() {
        super.removeAll();
        target = this;
        row = 0;
        groupRow = 0;
    }

    /**
     * A rounded line border with a title, drawn bold when asked.
     */
    public static class RoundedLineBorder extends TitledBorder {

        public RoundedLineBorder(String title, boolean bold) {
            super(new RoundedLine(), title);
            if (bold) {
                setTitleFont(new JLabel().getFont().deriveFont(java.awt.Font.BOLD));
            }
        }

        private static final class RoundedLine extends AbstractBorder {
            @Override
            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(Color.GRAY);
                g2.setStroke(new BasicStroke(1));
                g2.drawRoundRect(x, y, width - 1, height - 1, 10, 10);
                g2.dispose();
            }

            @Override
            public Insets getBorderInsets(Component c) {
                return new Insets(4, 6, 4, 6);
            }
        }
    }
}
