package com.nordedex.iseek.license;

import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.LicenseSource;
import com.nordedex.activation.ActivationType;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.License;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

/**
 * Licences that plugins declare for their features ({@link License.PluginLicense}). A plugin licence is active
 * once a FlexNet licence for its name was loaded, from trusted storage or from the licence server, as set
 * per licence with {@link #setLicenseType}.
 */
public final class PluginLicenseManager {
    /** Guards the plugin licences. */
    public static final Object lock = new Object();

    /** Where a plugin licence comes from. */
    public enum PluginLicenseType {
        flexNetServer,
        flexNetLocal
    }

    private static final Map<String, License.PluginLicense> registered = new LinkedHashMap<String, License.PluginLicense>();
    private static final Set<String> loaded = new LinkedHashSet<String>();

    private PluginLicenseManager() {
    }

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(PluginLicenseManager.class).node("pluginLicenseTypes");
    }

    /** Forgets all plugin licences loaded earlier. */
    public static void init() {
        synchronized (lock) {
            loaded.clear();
        }
    }

    /**
     * @param load whether to load the licence at once
     */
    public static void register(License.PluginLicense pluginLicense, boolean load) {
        synchronized (lock) {
            registered.put(pluginLicense.getName(), pluginLicense);
        }
        if (load) {
            loadLicense(pluginLicense.getName());
        }
    }

    /**
     * @param justThisPlugin true to check only this plugin's licence; false to also require the program's
     *                       licence to be usable
     */
    public static boolean isPluginLicenseActive(GeneiousPlugin plugin, License.PluginLicense pluginLicense, boolean justThisPlugin) {
        synchronized (lock) {
            if (!registered.containsKey(pluginLicense.getName()) || !loaded.contains(pluginLicense.getName())) {
                return false;
            }
        }
        return justThisPlugin || GeneiousLicenseImplementation.license.isValid();
    }

    public static License.PluginLicense getPluginLicense(String name) {
        synchronized (lock) {
            return registered.get(name);
        }
    }

    public static void removePluginLicense(String name) {
        synchronized (lock) {
            loaded.remove(name);
        }
    }

    public static void setLicenseType(String name, PluginLicenseType type) {
        getPreferences().put(name, type.name());
    }

    private static PluginLicenseType getLicenseType(String name) {
        try {
            return PluginLicenseType.valueOf(getPreferences().get(name, PluginLicenseType.flexNetLocal.name()));
        } catch (IllegalArgumentException e) {
            return PluginLicenseType.flexNetLocal;
        }
    }

    /**
     * @return whether FlexNet (trusted storage or the licence server, as set for this licence) holds a licence of this name
     */
    public static boolean hasLicense(String name) {
        LicenseSource source = getLicenseType(name) == PluginLicenseType.flexNetServer && FlexNetQueue.getServerName() != null
                ? new LicenseSource(FlexNetQueue.getServerName(), FlexNetQueue.getServerPort())
                : LicenseFeatures.getLocalLicenseSource();
        try {
            Feature[] features = LicenseFeatures.getFeatures(source, name, false);
            return features != null && features.length > 0;
        } catch (FlexlmException e) {
            return false;
        } catch (LicenseApiConnection.TimeoutException e) {
            return false;
        }
    }

    /**
     * @return true if the licence was found and is now active
     */
    public static boolean loadLicense(String name) {
        boolean found = hasLicense(name);
        synchronized (lock) {
            if (found) {
                loaded.add(name);
            } else {
                loaded.remove(name);
            }
        }
        return found;
    }

    /**
     * Loads every registered plugin licence again.
     * @param clearSource whether FlexNet's trusted storage is read afresh
     */
    public static void reloadLicenses(boolean clearSource) {
        if (clearSource) {
            LicenseFeatures.clearLicenseSource();
        }
        List<String> names;
        synchronized (lock) {
            names = new ArrayList<String>(registered.keySet());
        }
        for (String name : names) {
            loadLicense(name);
        }
    }

    /**
     * Stops using the plugin licences.
     * @param forget whether the registered licences are forgotten too
     */
    public static void release(boolean forget) {
        synchronized (lock) {
            loaded.clear();
            if (forget) {
                registered.clear();
            }
        }
    }

    /** @return the activation types of the registered plugin licences */
    public static List<ActivationType> getActivationTypes() {
        List<ActivationType> types = new ArrayList<ActivationType>();
        synchronized (lock) {
            for (String name : registered.keySet()) {
                types.add(new PluginActivationType(name));
            }
        }
        return types;
    }

    private static final class PluginActivationType extends ActivationType {
        PluginActivationType(String name) {
            super("PUBLISHER ACTIVATION", name, name);
        }
    }

    /** @return an HTML line per active plugin licence, or "" when none is active */
    public static String getLicenseSummary() {
        StringBuilder summary = new StringBuilder();
        synchronized (lock) {
            for (String name : loaded) {
                License.PluginLicense pluginLicense = registered.get(name);
                summary.append("<br>").append(pluginLicense == null ? name : pluginLicense.getLabel()).append(" license active");
            }
        }
        return summary.toString();
    }
}
