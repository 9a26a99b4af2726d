package com.nordedex.iseek.standard.agents;

import com.nordedex.utilities.MessageListener;

class TableRefreshListener extends MessageListener {

    final AgentControlPanelOwner owner;

    TableRefreshListener(AgentControlPanelOwner owner) {
        this.owner = owner;
    }

    @Override
    public boolean accept(Object o) {
        // Switches from the empty-table model to the real model once the first agent exists. Later
        // calls change nothing.
        if(AgentManager.getAgentCount() > 0 && owner.panel.agentsTable.getModel() == owner.panel.emptyAgentsTableModel) {
            owner.panel.setTableModel(owner.panel.agentsTableModel);
        }
        return true;
    }
}
