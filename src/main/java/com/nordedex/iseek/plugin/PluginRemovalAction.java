/*
 * A dialog action that, when performed, deletes the jar file or folder of its context's plugin
 * through PluginInstaller and then returns true.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;

class PluginRemovalAction extends Dialogs.DialogAction{
    final PluginRemovalContext parent;

    PluginRemovalAction(PluginRemovalContext parent, String actionName) {
        super(actionName);
        this.parent = parent;
    }

    public boolean performed(GDialog dialog) {
        PluginInstaller.removePluginFile(parent.plugin.pluginJarFileOrFolder);
        return true;
    }
}
