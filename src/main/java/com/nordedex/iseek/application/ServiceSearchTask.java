/*
 * Switches the main frame to the service with the given ID and runs a basic text search in its
 * panel. The selected panel must be a DatabaseServicePanel, otherwise IllegalArgumentException is
 * thrown. The search itself is handed to ThreadUtilities.invokeNowOrLater.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServicePanelManager;
import com.nordedex.geneious.common.MainFrameCallbacks;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;

class ServiceSearchTask implements Runnable {
    final String sourceId;
    final String searchText;
    final MainFrameCallbacks owner;

    ServiceSearchTask(MainFrameCallbacks owner, String sourceId, String searchText) {
        this.owner = owner;
        this.sourceId = sourceId;
        this.searchText = searchText;
    }

    @Override
    public void run() {
        MainFrameCallbacks.selectServiceInMainFrame(sourceId);
        ServicePanel servicePanel = ServicePanelManager.getMainFrameHelper().getSelectedServicePanel();
        if (!(servicePanel instanceof DatabaseServicePanel)) {
            throw new IllegalArgumentException("Service is not a database service!");
        }
        final DatabaseServicePanel searchPanel = (DatabaseServicePanel)servicePanel;
        // Checked only when assertions are enabled; it catches the selection call picking a
        // service other than sourceId.
        assert searchPanel.getService().getUniqueID().equals(sourceId) : "Sources panel not selected!";
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                searchPanel.doBasicSearch(searchText);
            }
        });
    }
}
