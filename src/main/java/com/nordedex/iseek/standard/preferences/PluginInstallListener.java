/*
 * Handles an install request from the available-plugins table of the preferences pane. It stops
 * when install prerequisites fail, when the plugin is already being installed, or when the user
 * declines a restricted plugin without a pro license; otherwise it starts the download. It shares
 * the owner's pendingInstalls set and table refresh: the plugin is added to the set before the
 * download starts and removed in the completion callback.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.iseek.plugin.PluginDescription;
import com.nordedex.iseek.plugin.PluginDetailsText;
import com.nordedex.iseek.plugin.PluginInstaller;
import com.nordedex.iseek.plugin.PluginTable;
import com.nordedex.iseek.plugin.EditorPage;

import java.util.Collections;

import org.virion.jam.util.SimpleListener;

class PluginInstallListener extends PluginTable.InstallListener {
    /**
     * Supplies the shared pending-install set, the table used as dialog owner and the
     * refreshTables() call used after each outcome.
     */
    final PluginsAndFeaturesPreferencePane owner;

    PluginInstallListener(PluginsAndFeaturesPreferencePane owner) {
        this.owner = owner;
    }

    @Override
    public void install(final PluginDescription.DownloadablePlugin plugin1) {
        // The plugin class name is the key passed to EditorPage.isAnnounced below.
        String pluginUrl = plugin1.getPluginDescription().getPluginClassName();
        if(!PluginDetailsText.canInstall()) {
            PluginInstaller.PluginErrorInfo errorInfo = PluginInstaller.checkPrerequisites();
            // The prerequisite check supplies the title and message shown when installing is not
            // possible.
            Dialogs.showMessageDialog(errorInfo.title + "\n\n" + errorInfo.message);
            owner.refreshTables();
            return;
        }

        // A second request for the same plugin during its download only shows a notice and does
        // not refresh the tables.
        if(EditorPage.isAnnounced(pluginUrl)) {
            Dialogs.showMessageDialog(plugin1.getPluginDescription().getName()+" is already being download and installed.", "Already Installing", owner.availablePluginTable, Dialogs.DialogIcon.INFORMATION);
            return;
        }

        // The license warning appears only for restricted plugins and only when this is not the
        // pro version; answering no abandons the install.
        if(plugin1.getPluginDescription().isRestricted() && !License.isProVersion()) {
            if(!Dialogs.showYesNoDialog("<html>This plugin is Restricted. You will only be able to use it if you " +
                    "purchase a license (visit "+ ProductInfo.Urls.buildUrl(ProductInfo.Urls.getPurchaseSite())+
                    ").<br><br>Do you wish to continue?</html>", "Restricted Plugin", owner.availablePluginTable, Dialogs.DialogIcon.INFORMATION)) {
                owner.refreshTables();
                return;
            }
        }

        owner.pendingInstalls.add(plugin1); //this ensures that, even if the table is regenerated, this plugin will still be marked as currently installing
        EditorPage.downloadAndInstall(Collections.singletonList(plugin1), new SimpleListener() {
            @Override
            public void objectChanged() {
                // The plugin is removed before the refresh, so the rebuilt table no longer marks
                // it as installing.
                owner.pendingInstalls.remove(plugin1);
                owner.refreshTables();
            }
        }, owner.availablePluginTable, false);
    }
}
