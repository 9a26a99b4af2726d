/*
 * Paints each row of the agent table with one reused JLabel, looking up the agent by row index in
 * AgentManager's list and showing the cell value as its text. Unselected rows alternate background
 * colours and use the table's normal foreground only for enabled query agents, greying every other
 * agent, while selected rows take the table's selection colours.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Renders cells in the table that contains the agent name and whether it is
 * enabled or disabled.
 */
public class AgentTableCellRenderer implements TableCellRenderer {
    public static final Color ALTERNATE_ROW_COLOR = new Color(237, 243, 254);
    public static final Color ROW_COLOR = Color.WHITE;

    //we can treat this component as a singleton
    // because the table is only using it as a
    // rubber stamp.
    private JLabel label = new JLabel();
    public AgentTableCellRenderer() {
        label.setOpaque(true);
        label.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    }
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus,
                                                   int row, int column) {

        // The row index must match the order of AgentManager.getAgents(), which builds a fresh
        // copy of the list on every paint.
        return configureLabel(AgentManager.getAgents().get(row), table, value, isSelected, hasFocus, row, column);
    }

    private JLabel configureLabel(Agent agent, JTable table, Object value,
                                  boolean isSelected, boolean hasFocus,
                                  int row, int column) {
        // A null table is replaced by a new GTable so the selection and foreground colours still
        // resolve.
        if (table == null) {
            table = new GTable();
        }

        JLabel label = this.label;

        if (isSelected) {
            label.setBackground(table.getSelectionBackground());
            label.setForeground(table.getSelectionForeground());
        } else {
            // Even rows, starting with row 0, get the tinted colour and odd rows get white.
            if((row % 2) == 0) {
                label.setBackground(ALTERNATE_ROW_COLOR);
            } else {
                label.setBackground(ROW_COLOR);
            }
            // Only query agents can be enabled here; every other agent type is drawn with the
            // disabled colour.
            if(agent.isQueryAgent() && ((QueryAgent)agent).isEnabled()) {
                label.setForeground(table.getForeground());
            } else {
                label.setForeground(GuiUtilities.getDisabledLabelForegroundColor());
            }


        }
        // The cell value must be a String or null, or this cast throws.
        label.setText((String) value);
        label.setVerticalAlignment(SwingConstants.TOP);
    
        return label;
    }

};
