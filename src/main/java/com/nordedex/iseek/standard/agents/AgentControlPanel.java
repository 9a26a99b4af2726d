/*
 * Shows the agents held by AgentManager in a table and lets the user create, edit, delete, run and
 * switch them on and off. Two table models take turns: a one-cell placeholder while there are no
 * agents, and a live model that reads AgentManager on every cell request, so no copy of the agents
 * is kept here. refresh() keeps the table in step with the agents. The buttons call it after each
 * change, agentAdded hands it to the event thread, and a two-second Swing timer calls it while the
 * panel is showing, so the state column follows running agents.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.core.services.ServiceEvents;
import com.nordedex.core.services.ServicePanelManager;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.License;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * The Agents window's content: the table of agents (query, database, destination, state) and buttons to create,
 * edit, delete, run, and switch agents on and off. The table rows are the agents in {@link AgentManager}'s order.
 */
public class AgentControlPanel extends JPanel implements AgentManager.AgentListener {

    static final String[] COLUMNS = {"Agent", "Database", "Deliver To", "State"};

    /**
     * A single read-only column and row that hold the hint text, so the hint can't be edited.
     */
    final DefaultTableModel emptyAgentsTableModel = new DefaultTableModel(new Object[][]{{"No agents. Press \"New Agent...\" to create one."}}, new Object[]{"Agent"}) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    /**
     * Rows are read from AgentManager on each call, so fireTableDataChanged is enough to show a
     * changed list.
     */
    final AbstractTableModel agentsTableModel = new AbstractTableModel() {
        public int getRowCount() {
            return AgentManager.getAgentCount();
        }

        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        public Object getValueAt(int row, int column) {
            List<Agent> agents = AgentManager.getAgents();
            // The count and the list come from separate calls, so the list can be shorter than the
            // row count the table last asked for; such rows show empty text instead of failing.
            if (row >= agents.size()) return "";
            Agent agent = agents.get(row);
            switch (column) {
                case 0:
                    // Only a query agent whose query is set shows query text here.
                    return agent instanceof QueryAgent && ((QueryAgent) agent).getQuery() != null ? ((QueryAgent) agent).getQuery().toString() : "";
                case 1:
                    // When no registered service has the stored id, the raw id is shown with "(not
                    // available)".
                    ServiceEvents node = ServicePanelManager.getServiceById(agent.getServiceId());
                    return node == null ? agent.getServiceId() + " (not available)" : node.getService().getName();
                case 2:
                    return agent.getDestination() == null ? "(not available)" : agent.getDestination().getName();
                default:
                    // Only query agents have a state: a disabled one shows "Off", an enabled one
                    // shows the scheduler's description of its next run.
                    if (agent instanceof QueryAgent) {
                        QueryAgent queryAgent = (QueryAgent) agent;
                        return queryAgent.isEnabled() ? queryAgent.describeStatus() : "Off";
                    }
                    return "";
            }
        }
    };

    final JTable agentsTable = new JTable();
    private final AgentTableCellRenderer renderer = new AgentTableCellRenderer();

    public AgentControlPanel() {
        super(new BorderLayout());
        agentsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Chosen once here; refresh() swaps models later as the agent count crosses zero.
        setTableModel(AgentManager.getAgentCount() > 0 ? agentsTableModel : emptyAgentsTableModel);
        add(new JScrollPane(agentsTable), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(new JButton(new AbstractAction("New Agent...") {
            public void actionPerformed(ActionEvent e) {
                // Without a pro licence only a message appears and no dialog opens.
                if (!License.isProVersion()) {
                    Dialogs.showMessageDialog("Agents need a license. Without one they are " + License.restrictedName(false) + ".",
                            "Agents", AgentControlPanel.this, Dialogs.DialogIcon.INFORMATION);
                    return;
                }
                new CreateAgentDialog(getDialog(), (ServiceEvents) null, new TableRefreshListener(AgentControlPanel.this));
                refresh();
            }
        }));
        buttons.add(new JButton(new AbstractAction("Edit...") {
            public void actionPerformed(ActionEvent e) {
                Agent agent = getSelectedAgent();
                if (agent != null) {
                    new CreateAgentDialog(getDialog(), agent);
                    refresh();
                }
            }
        }));
        buttons.add(new JButton(new AbstractAction("Delete") {
            public void actionPerformed(ActionEvent e) {
                Agent agent = getSelectedAgent();
                // Nothing happens when no agent is selected or the user declines the confirmation.
                if (agent != null && Dialogs.showYesNoDialog("Delete the selected agent?", "Delete Agent", AgentControlPanel.this, Dialogs.DialogIcon.QUESTION)) {
                    AgentManager.deleteAgent(agent);
                    refresh();
                }
            }
        }));
        buttons.add(new JButton(new AbstractAction("Run Now") {
            public void actionPerformed(ActionEvent e) {
                Agent agent = getSelectedAgent();
                // Run Now and On/Off act only on query agents; other selected agents are ignored.
                if (agent instanceof QueryAgent) {
                    ((QueryAgent) agent).runNow();
                }
            }
        }));
        buttons.add(new JButton(new AbstractAction("On/Off") {
            public void actionPerformed(ActionEvent e) {
                Agent agent = getSelectedAgent();
                if (agent instanceof QueryAgent) {
                    QueryAgent queryAgent = (QueryAgent) agent;
                    queryAgent.setEnabled(!queryAgent.isEnabled());
                    refresh();
                }
            }
        }));
        add(buttons, BorderLayout.SOUTH);

        // Registered so that agents added elsewhere reach agentAdded.
        AgentManager.addListener(this);
        // The state column changes as agents run; it is redrawn while the panel shows.
        final Timer timer = new Timer(2000, new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refresh();
            }
        });
        // The timer runs only while the panel is showing, so a closed window stops refreshing; the
        // refresh on showing brings the table up to date at once.
        addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                if (isShowing()) {
                    refresh();
                    timer.start();
                } else {
                    timer.stop();
                }
            }
        });
    }

    /**
     * JTable rebuilds its columns on each setModel, so the renderer must be set again after every
     * swap to the live model.
     */
    void setTableModel(TableModel model) {
        agentsTable.setModel(model);
        if (model == agentsTableModel) {
            for (int i = 0; i < agentsTable.getColumnCount(); i++) {
                agentsTable.getColumnModel().getColumn(i).setCellRenderer(renderer);
            }
        }
    }

    public void agentAdded(Agent agent) {
        // The call may come from any thread, so the refresh is handed to the Swing event thread,
        // where the table may be changed.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                refresh();
            }
        });
    }

    void refresh() {
        // Agents with the placeholder showing swap in the live model; agents with the live model
        // showing redraw it; no agents bring back the placeholder.
        if (AgentManager.getAgentCount() > 0) {
            if (agentsTable.getModel() != agentsTableModel) {
                setTableModel(agentsTableModel);
            } else {
                // fireTableDataChanged clears the selection, so the index is saved and set again
                // if it still exists; e.g. with row 2 selected and one of three agents deleted, 2
                // rows remain and nothing is reselected.
                int selected = agentsTable.getSelectedRow();
                agentsTableModel.fireTableDataChanged();
                if (selected >= 0 && selected < agentsTable.getRowCount()) {
                    agentsTable.setRowSelectionInterval(selected, selected);
                }
            }
        } else if (agentsTable.getModel() != emptyAgentsTableModel) {
            setTableModel(emptyAgentsTableModel);
        }
    }

    private Agent getSelectedAgent() {
        int row = agentsTable.getSelectedRow();
        // While the placeholder shows, a selected row is the hint text, not an agent.
        if (row < 0 || agentsTable.getModel() != agentsTableModel) return null;
        List<Agent> agents = AgentManager.getAgents();
        return row < agents.size() ? agents.get(row) : null;
    }

    /**
     * Null when the panel is not inside a dialog; CreateAgentDialog then gets no owner.
     */
    private Dialog getDialog() {
        Window window = SwingUtilities.getWindowAncestor(this);
        return window instanceof Dialog ? (Dialog) window : null;
    }
}
