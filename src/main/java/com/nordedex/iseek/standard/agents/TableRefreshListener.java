/*
 * On any message, switches the agent panel's table from its empty placeholder model to the real
 * agents model once at least one agent exists; it always returns true.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.utilities.MessageListener;

class TableRefreshListener extends MessageListener {

    final AgentControlPanel owner;

    TableRefreshListener(AgentControlPanel owner) {
        this.owner = owner;
    }

    @Override
    public boolean messageReceived(Object o) {
        if(AgentManager.getAgentCount() > 0 && owner.agentsTable.getModel() == owner.emptyAgentsTableModel) {
            owner.setTableModel(owner.agentsTableModel);
        }
        return true;
    }
}
