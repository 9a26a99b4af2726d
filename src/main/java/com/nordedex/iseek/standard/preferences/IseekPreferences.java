/*
 * Keeps the application's user preferences in the java.util.prefs user node for this package.
 * Small rows, select generated and the destination policy are cached in static fields, so their
 * getters need no store lookup. Most setters write the store and fire the shared listeners so
 * views can update; the cached and sequence-view setters first return early when the value is
 * unchanged. The static initialiser re-reads the cached values whenever PreferenceUtils signals a
 * change, and copies the stored sequence-view and document-history flags into SequenceViewSettings
 * and EdtUtilities when the class loads. Tips and memory monitor are read from the store on every
 * call.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.SequenceViewSettings;

import java.util.prefs.Preferences;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import unnamed.PreferenceUtils;

/**
 * Setter/getter for user preferences (e.g. whether to use small rows).
 */
public class IseekPreferences {

    private static final String SMALL_ROWS_KEY = "smallDocumentTableRows";
    private static final String ASK_WHERE_KEY = "askWhereToPutDocs2";
    private static final String SELECT_GENERATED_KEY = "selectGeneratedDocs";
    private static final String STORE_HISTORY_KEY = "storeDocumentHistory";

    private static final String ACTIVE_LINKS_KEY = "shouldTryCreateActiveLinks";
    private static final String SHOW_TIPS_KEY = "showTips";
    private static final String SHOW_MEMORY_MONITOR_KEY = "showMemoryMonitor";

    private static final String OLD_SEQUENCE_CONTROLS_KEY = "useOldSequenceViewControls2";
    private static final String PER_DOCUMENT_PREFS_KEY = "usePerDocumentSequenceViewPrefs2";

    /**
     * Every read and write goes through this one per-user node for this class's package, so all
     * the keys above share one namespace.
     */
    static Preferences getPreferences() {
        return Preferences.userNodeForPackage(IseekPreferences.class);
    }

    /**
     * Falls back to SelectedLocalFolderOtherwiseAsk both when the key is absent and when the
     * stored text names no constant, because valueOf throws IllegalArgumentException for unknown
     * names; e.g. a stored "Foo" yields SelectedLocalFolderOtherwiseAsk.
     */
    private static GeneratedDocumentsDestinationPolicy readInitialDestinationPolicy() {
        try {
            return GeneratedDocumentsDestinationPolicy.valueOf(getPreferences().get(ASK_WHERE_KEY, GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk.name()));
        } catch (IllegalArgumentException e) {
            return GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk;
        }
    }

    /**
     * Cached copies read by the getters instead of the store; inside this class they change only
     * through the setters or the PreferenceUtils listener below.
     */
    private static boolean smallRows = getPreferences().getBoolean(SMALL_ROWS_KEY, true);
    static boolean selectGenerated = getPreferences().getBoolean(SELECT_GENERATED_KEY, true);
    static GeneratedDocumentsDestinationPolicy destinationPolicy = readInitialDestinationPolicy();
    /**
     * Fired after a setter changes a value; objectChanged carries no argument, so listeners must
     * query the getters again to see what changed.
     */
    public static final SimpleListenerManager listeners = new SimpleListenerManager();
    /**
     * setSmallRows uses this to find the visible document table; setServicePanelProvider replaces
     * it.
     */
    private static MainFrameHelper servicePanelProvider;
    private static GeneiousActionToolbar actionToolbar;

    static {
        // Runs when PreferenceUtils announces a change and reloads the three cached values from
        // the store.
        PreferenceUtils.listenerManager.add(new SimpleListener() {
            @Override
            public void objectChanged() {
                // setSmallRows may update the document table, so run it through
                // ThreadUtilities.invokeNowOrWait and wait for it to finish.
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    @Override
                    public void run() {
                        // Calling setSmallRows instead of assigning the field skips the work when
                        // the value is unchanged, and otherwise updates the open table and fires
                        // listeners.
                        setSmallRows(getPreferences().getBoolean(SMALL_ROWS_KEY, true));
                    }
                });
                // Assigned directly, so unlike setSelectGenerated this path fires no listeners for
                // this value.
                selectGenerated = getPreferences().getBoolean(SELECT_GENERATED_KEY, true);
                GeneratedDocumentsDestinationPolicy db;
                try {
                    // Same fallback as readInitialDestinationPolicy when the stored name is not a
                    // constant.
                    db = GeneratedDocumentsDestinationPolicy.valueOf(getPreferences().get(ASK_WHERE_KEY, GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk.name()));
                } catch (IllegalArgumentException e) {
                    db = GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk;
                }
                destinationPolicy = db;
            }
        });
        Preferences prefs = getPreferences();
        // Copies the stored flags into the shared settings holders once, at class load; the
        // setters below keep them in step afterwards.
        SequenceViewSettings.setUseOldSequenceViewControls(prefs.getBoolean(OLD_SEQUENCE_CONTROLS_KEY, false));
        SequenceViewSettings.setUsePerDocumentSequenceViewPrefs(prefs.getBoolean(PER_DOCUMENT_PREFS_KEY, false));
        EdtUtilities.setStoreDocumentHistory(prefs.getBoolean(STORE_HISTORY_KEY, true));
        EdtUtilities.setShouldTryCreateActiveLinks(prefs.getBoolean(ACTIVE_LINKS_KEY, true));

        // Gives setSmallRows a non-null provider until setServicePanelProvider supplies another.
        servicePanelProvider = new MainFrameHelper() {
        };
    }

    public static void setSmallRows(boolean smallRows) {
        // An equal value returns before any write, so a repeated call neither touches the store
        // nor fires listeners.
        if (IseekPreferences.smallRows == smallRows) {
            return;
        }
        IseekPreferences.smallRows = smallRows;
        getPreferences().putBoolean(SMALL_ROWS_KEY, smallRows);
        //update the document table panel if active here
        ServicePanel servicePanel = servicePanelProvider.getSelectedServicePanel();
        // The open table is updated at once only when the selected panel is a
        // DatabaseServicePanel.
        if (servicePanel instanceof DatabaseServicePanel) {
            ((DatabaseServicePanel) servicePanel).getDocumentTablePanel().getDocumentTable().setSmallRows(smallRows);
        }
        // Fired last, after the field, the store and any open table already hold the new value.
        listeners.fire();
    }

    public static boolean isSmallRows() {
        return smallRows;
    }

    public static void setDestinationPolicy(GeneratedDocumentsDestinationPolicy destinationPolicy) {
        if (destinationPolicy == IseekPreferences.destinationPolicy) {
            return;
        }
        IseekPreferences.destinationPolicy = destinationPolicy;
        // Stored by constant name, which is what valueOf parses back on load.
        getPreferences().put(ASK_WHERE_KEY, destinationPolicy.name());
        listeners.fire();
    }

    public static GeneratedDocumentsDestinationPolicy getDestinationPolicy() {
        // AlwaysToDefaultDestination is reported as SelectedLocalFolderOtherwiseAsk even though it
        // stays stored; e.g. after setDestinationPolicy(AlwaysToDefaultDestination) this returns
        // SelectedLocalFolderOtherwiseAsk.
        return destinationPolicy == GeneratedDocumentsDestinationPolicy.AlwaysToDefaultDestination
                ? GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk
                : destinationPolicy;
    }

    public static void setServicePanelProvider(MainFrameHelper servicePanelProvider) {
        IseekPreferences.servicePanelProvider = servicePanelProvider;
    }

    public static boolean isShowTips() {
        // Read from the store on each call, not cached; defaults to true.
        return getPreferences().getBoolean(SHOW_TIPS_KEY, true);
    }

    public static void setShowTips(boolean showTips) {
        // There is no equality check, so listeners fire even when the value is unchanged.
        getPreferences().putBoolean(SHOW_TIPS_KEY, showTips);
        listeners.fire();
    }

    public static boolean isShowMemoryMonitor() {
        return getPreferences().getBoolean(SHOW_MEMORY_MONITOR_KEY, true);
    }

    public static void setShowMemoryMonitor(boolean showMemoryMonitor) {
        getPreferences().putBoolean(SHOW_MEMORY_MONITOR_KEY, showMemoryMonitor);
        listeners.fire();
    }

    public enum GeneratedDocumentsDestinationPolicy {
        /**
         * The text is the label returned by toString; the stored form is name(), not this text.
         */
        AlwaysAsk("To a folder I choose each time"),
        SelectedLocalFolderOtherwiseAsk("To selected local folder, or ask if none selected"),
        AlwaysToDefaultDestination("To the saved default folder");

        private String string;

        GeneratedDocumentsDestinationPolicy(String string) {
            this.string = string;
        }

        @Override
        public String toString() {
            return string;
        }
    }

    public static void setSelectGenerated(boolean selectGenerated2) {
        if (selectGenerated2 == selectGenerated) {
            return;
        }
        selectGenerated = selectGenerated2;
        getPreferences().putBoolean(SELECT_GENERATED_KEY, selectGenerated2);
        listeners.fire();
    }

    public static boolean isSelectGenerated() {
        return selectGenerated;
    }

    public static void setActionToolbar(GeneiousActionToolbar actionToolbar) {
        IseekPreferences.actionToolbar = actionToolbar;
    }

    public static GeneiousActionToolbar getActionToolbar() {
        return actionToolbar;
    }

    public static void setPerDocumentSequenceViewPrefs(boolean is) {
        // The live value sits in SequenceViewSettings, so the new value is compared with it, and
        // the store is written only when they differ.
        if (is == SequenceViewSettings.isUsePerDocumentSequenceViewPrefs()) {
            return;
        }
        SequenceViewSettings.setUsePerDocumentSequenceViewPrefs(is);
        getPreferences().putBoolean(PER_DOCUMENT_PREFS_KEY, is);
        listeners.fire();
    }

    public static void setOldSequenceViewControls(boolean is) {
        if (is == SequenceViewSettings.isUseOldSequenceViewControls()) {
            return;
        }
        SequenceViewSettings.setUseOldSequenceViewControls(is);
        getPreferences().putBoolean(OLD_SEQUENCE_CONTROLS_KEY, is);
        listeners.fire();
    }

    static void setStoreDocumentHistory(boolean value) {
        // Updates the live flag and the store but fires no listeners.
        EdtUtilities.setStoreDocumentHistory(value);
        getPreferences().putBoolean(STORE_HISTORY_KEY, value);
    }

    static void setShouldTryCreateActiveLinks(boolean value) {
        EdtUtilities.setShouldTryCreateActiveLinks(value);
        getPreferences().putBoolean(ACTIVE_LINKS_KEY, value);
    }

    static boolean isStoreDocumentHistory() {
        // Reads the store, not EdtUtilities, so it gives the last stored value; defaults to true.
        return getPreferences().getBoolean(STORE_HISTORY_KEY, true);
    }

    static boolean isShouldTryCreateActiveLinks() {
        return getPreferences().getBoolean(ACTIVE_LINKS_KEY, true);
    }
}
