package com.nordedex.iseek.license;

import org.virion.jam.util.SimpleListener;

/**
 * Background work after the licence changed: the plugin licences are loaded again, as they depend on the
 * main licence.
 */
final class TaskExecutor extends Thread {

    TaskExecutor(SimpleListener cause) {
        super("License changed");
        setDaemon(true);
    }

    @Override
    public void run() {
        PluginLicenseManager.reloadLicenses(false);
    }
}
