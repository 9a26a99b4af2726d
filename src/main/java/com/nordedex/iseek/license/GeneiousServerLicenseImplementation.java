package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.iseek.application.LicenseImplementationInstaller;

import org.virion.jam.util.SimpleListener;

/**
 * License Implementation for Geneious Server.
 */
public class GeneiousServerLicenseImplementation implements LicenseImplementationInstaller.LicenseImplementation {
    /**
     * @param license listener to be notified when the geneious licence changes.
     */
    @Override
    public void addLicenseTypeChangeListener(SimpleListener license) {
        // do nothing.
    }

    /**
     * @param license listener to remove from the list that is fired when the Geneious license changes.
     */
    @Override
    public void removeLicenseTypeChangeListener(SimpleListener license) {
        // do nothing.
    }

    /**
     * @param license added as a weak listener.
     */
    @Override
    public void addWeakLicenseTypeChangeListener(SimpleListener license) {
        // do nothing.
    }

    /**
     * @param license the listener to remove as a weak reference.
     */
    @Override
    public void removeWeakLicenseTypeChangeListener(SimpleListener license) {
        // do nothing.
    }

    /**
     * @return whether this is the pro version.
     */
    @Override
    public boolean isProVersion() {
        // The server always reports pro, whatever license is present.
        return true;
    }

    /**
     * @return true if the current license is for a commercial user
     */
    @Override
    public boolean isCommercialUser() {
        // Never reported as commercial.
        return false;
    }

    /**
     * Checks whether the given plugin is active.
     *
     * @param plugin Plugin to check status of.
     * @param license The license we care about.
     * @return true if the plugin is active for the current user, false otherwise
     */
    @Override
    public boolean isPluginLicenseActive(GeneiousPlugin plugin, License.PluginLicense license, boolean justRunThisPluginsCheck) {
        // Every plugin license counts as active; justRunThisPluginsCheck is ignored.
        return true;
    }

    /**
     * Called once this instance is set in {@link com.nordedex.iseek.application.LicenseImplementationInstaller}
     */
    @Override
    public void initAfterBeingSet() {
        // do nothing.
    }
}
