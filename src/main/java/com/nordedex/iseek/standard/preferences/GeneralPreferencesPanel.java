/*
 * Builds the General preferences tab and saves what it shows: refresh discards and rebuilds every
 * control from the stored proxy settings, memory settings and data directory, and saveOptions
 * validates and writes them back, so refresh must run before saveOptions. Memory values go through
 * validateMaxMemory, and connection choices through applyProxySettings, which may download and
 * parse an auto-config file via fetchProxyConfig into the proxyHost and proxyPort fields. A new
 * data location runs through changeDataLocation, which vets the target and picks a
 * DataMoveStrategy; moveDataDirectory then shuts the main frame down and lets DataMoveTask move
 * the data and call changeDatabaseLocation to switch and relock.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.DelayDialog;
import com.nordedex.components.FileSelectionPanel;
import com.nordedex.components.GCheckBox;
import com.nordedex.components.HistorySearchField;
import com.nordedex.components.NumericDocuments;
import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.GeneiousUtilities;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.DataDirectoryLocker;
import com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation;
import com.nordedex.iseek.application.vmoptions.VmOptionsFileWasMalformedException;
import com.nordedex.iseek.application.vmoptions.VmOptionsUtils;
import com.nordedex.misc.MaxMemorySettings;
import com.nordedex.misc.MemoryArgUtils;
import com.nordedex.plugins.usageTracking.UsageTrackingPreferences;
import com.nordedex.utilities.GeneiousDirectories;
import com.nordedex.utilities.DriveDetection;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.EdtUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import unnamed.DebugLog;

public class GeneralPreferencesPanel implements PreferencesTab  {

    private static final String AUTO_MEMORY_LABEL = "Let " + ProductInfo.getProductName() + " decide how much memory to use";
    private static final String MAX_MEMORY_LABEL = "Max memory available to " + ProductInfo.getProductName() + ": ";
    private static final String AUTO_MEMORY_TOOLTIP = "Geneious will attempt to use as much system memory as it can. The amount will vary depending on how much system memory" +
            " you have available";
    private static final String HEAP_MEMORY_TOOLTIP = "Max Java heap memory available to " + ProductInfo.getProductName();

    /**
     * The proxy fields, combo, memory field and data location panel are recreated on each refresh,
     * while the check boxes below are created once and only reconfigured.
     */
    protected JTextField proxyHostField;
    protected JTextField proxyPortField;
    protected JButton proxyPasswordButton;
    private JLabel restartWarningLabel;
    protected JComboBox connectionTypeCombo;
    private JTextField maxMemoryField;
    private FileSelectionPanel dataLocationPanel;

    private JTextField configFileField;
    /**
     * The single component handed out as the tab; refresh empties and refills it.
     */
    OptionsPanel optionsPanel = new OptionsPanel();
    private JCheckBox checkUpdatesBox = new JCheckBox("Check for new versions of " + ProductInfo.getProductName());
    private JCheckBox betaVersionsBox = new JCheckBox("Also check for beta versions of " + ProductInfo.getProductName());
    private JCheckBox usageInfoBox = new GCheckBox("Send anonymous usage information");
    /**
     * Assigned only on an installer build whose VM options file is readable; until then null,
     * which isAutoMemorySelected allows for.
     */
    @Nullable
    private ButtonGroup memoryButtonGroup;
    @Nullable
    private JRadioButton autoMemoryRadio;
    @Nullable
    private JRadioButton fixedMemoryRadio;
    /**
     * Stored through the settings' proxy-auth flag, both when loaded in refresh and when saved in
     * saveOptions.
     */
    private JCheckBox blastSpeedupBox = new JCheckBox("Speedup blast (uses more memeory, slower loading of large documents)");

    /**
     * Keywords searched for in a downloaded auto-config file; whichever occurs last decides the
     * proxy type.
     */
    private static final String PROXY_RESULT_TYPE = "PROXY";
    private static final String SOCKS_RESULT_TYPE = "SOCKS";

    /**
     * True while the max memory text differs from the value shown at refresh; one of the two
     * triggers for the restart warning.
     */
    private boolean restartNeeded = false;
    /**
     * Whether the stored connection type is browser settings, as of the last refresh or save;
     * picking that entry while this is false triggers the restart warning.
     */
    private boolean usingBrowserSettings;

    @Override
    public Icon getTabIcon() {
        return null;
    }

    @Override
    public String getTabName() {
        return "General";
    }

    @Override
    public Component getTabComponent() {
        return optionsPanel;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void refresh() {
        // Start from an empty panel so each refresh rebuilds its rows rather than appending to
        // them.
        optionsPanel.removeAll();


        ProxySettings settings = GeneralPreferences.loadGeneralPreferences();

        // Item order matters: index 1 is the browser-settings entry, tested by index in
        // updateRestartWarning and saveOptions.
        connectionTypeCombo = new GComboBox(new String[]{"Use direct connection",
                    "Use browser connection settings",
                    "Use HTTP Proxy Server",
                    "Use SOCKS Proxy Server",
                    "Use auto config file"
                }
        );
        // The stored proxy URL is the entry's display text itself, so it selects the matching item
        // directly.
        connectionTypeCombo.setSelectedItem(settings.getProxyUrl());

        usingBrowserSettings = settings.getProxyUrl().equals("Use browser connection settings");

        try {
            // On IOException the error is logged and the absolute path is shown instead.
            dataLocationPanel = FileSelectionPanel.forDataDirectory(GeneiousDirectories.getDataDirectory().getCanonicalPath());
        } catch (IOException e) {
            ErrorLogger.handleException(e);
            dataLocationPanel = FileSelectionPanel.forDataDirectory(GeneiousDirectories.getDataDirectory().getAbsolutePath());
        }
        optionsPanel.addComponentWithLabel("Data Storage Location:", dataLocationPanel, true);

        // The memory flag is reset on every refresh so a previous edit doesn't keep the warning
        // showing.
        restartWarningLabel = new JLabel("");
        restartWarningLabel.setForeground(Color.RED);
        restartNeeded = false;
        // The combo must exist before this call, since updateRestartWarning reads its selected
        // index.
        updateRestartWarning();

        AbstractAction clearAction = new AbstractAction("Clear") {
            @Override
            public void actionPerformed(ActionEvent e) {
                HistorySearchField.clearHistory();
            }
        };
        JButton clearButton = new JButton(clearAction);
        clearButton.setOpaque(false);
        optionsPanel.addComponentWithLabel("Search History", clearButton, false);

        checkUpdatesBox.setToolTipText("Check for new versions every time " + ProductInfo.getProductName() + " starts up." +
                (BuildInfo.isBetaBuild() ? " (Must be enabled for beta versions)" : ""));
        betaVersionsBox.setToolTipText("A beta version may be made available prior to the official release for the purposes of testing." +
                (BuildInfo.isBetaBuild() ? " (Must be enabled for beta versions)" : ""));
        // On beta builds both update boxes are forced on and locked, and saveOptions leaves their
        // stored values alone.
        if (BuildInfo.isBetaBuild()) {
            betaVersionsBox.setSelected(true);
            betaVersionsBox.setEnabled(false);
            checkUpdatesBox.setSelected(true);
            checkUpdatesBox.setEnabled(false);
        }
        else {
            // The beta box mirrors the settings' HTTP-proxy flag and the update box the
            // browser-settings flag; saveOptions writes them back through the matching setters,
            // and the beta box stays editable only while update checking is ticked.
            betaVersionsBox.setSelected(settings.isHttpProxyEnabled());
            checkUpdatesBox.setSelected(settings.isBrowserSettingsEnabled());
            betaVersionsBox.setEnabled(checkUpdatesBox.isSelected());
            checkUpdatesBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    betaVersionsBox.setEnabled(checkUpdatesBox.isSelected());
                }
            });
        }
        blastSpeedupBox.setSelected(settings.isProxyAuthEnabled());
        betaVersionsBox.setOpaque(false);
        checkUpdatesBox.setOpaque(false);
        blastSpeedupBox.setOpaque(false);

        // Each press starts a separate update check through UpgradeCheckAction.
        GButton checkNowButton = new GButton(new UpgradeCheckAction(this, "Check for updates now"));
        optionsPanel.addComponent(checkUpdatesBox, false);
        optionsPanel.addComponent(betaVersionsBox, false);
        optionsPanel.addComponent(checkNowButton, false);

        // Usage tracking is read from and saved to its own preferences rather than ProxySettings.
        usageInfoBox.setSelected(UsageTrackingPreferences.isTrackingEnabled());
        usageInfoBox.setToolTipText(UsageTrackingPreferences.getOptInTooltip(true));
        optionsPanel.addComponent(usageInfoBox, false);

        // -1 marks an unknown max memory; the field then stays disabled.
        int currentMaxMb = -1;
        try {
            currentMaxMb = MaxMemorySettings.getMaxMemory();
        } catch (MaxMemorySettings.MaxMemoryReadException e) {
            DebugLog.warning("Unable to determine max memory: " + e);
        }

        maxMemoryField = new GTextField();
        maxMemoryField.setDocument(NumericDocuments.createIntegerDocument());
        maxMemoryField.setColumns(8);

        GLabel megabytesLabel = new GLabel(" Megabytes", false);
        ActionListener listener = null;
        // Installer builds with a readable VM options file get auto and fixed radio buttons; other
        // builds show a plain label beside the field.
        if (GeneiousUtilities.isInstalledByInstaller()) {
            if(VmOptionsConfigLocation.current.canRead()) {
                memoryButtonGroup = new ButtonGroup();
                Box box = new Box(BoxLayout.Y_AXIS);

                autoMemoryRadio = new JRadioButton(AUTO_MEMORY_LABEL);
                autoMemoryRadio.setOpaque(false);
                fixedMemoryRadio = new JRadioButton(MAX_MEMORY_LABEL);
                fixedMemoryRadio.setOpaque(false);
                List<JRadioButton> radioButtons = Arrays.asList(autoMemoryRadio, fixedMemoryRadio);

                Box horizontalBox = new Box(BoxLayout.X_AXIS);
                horizontalBox.add(autoMemoryRadio);
                horizontalBox.add(Box.createHorizontalGlue());
                box.add(horizontalBox);
                horizontalBox = new Box(BoxLayout.X_AXIS);
                horizontalBox.add(fixedMemoryRadio);
                horizontalBox.add(maxMemoryField);
                horizontalBox.add(megabytesLabel);
                box.add(horizontalBox);
                optionsPanel.addComponent(box, false);
                memoryButtonGroup.add(autoMemoryRadio);
                memoryButtonGroup.add(fixedMemoryRadio);
                autoMemoryRadio.setToolTipText(AUTO_MEMORY_TOOLTIP);
                fixedMemoryRadio.setToolTipText(HEAP_MEMORY_TOOLTIP);

                Integer maxHeap = null;
                String errorText = null;

                try {
                    // Auto is selected only when the max-heap option reads as exactly 0; a read
                    // error or an absent value leaves the fixed radio selected.
                    maxHeap = VmOptionsUtils.getOption(VmOptionsUtils.maxHeapCodec);
                } catch (IOException e) {
                    errorText = e.getMessage();
                } catch (VmOptionsFileWasMalformedException e) {
                    errorText = e.getMessage();
                } catch (VmOptionsUtils.VmOptionWasMalformedException e) {
                    errorText = e.getMessage();
                }
                if(errorText != null) {
                    DebugLog.warning("Could not determine max memory: " + errorText);
                }
                boolean autoSelected = maxHeap != null && maxHeap.intValue() == 0;

                // Example: a stored value of 0 with a running heap of 2048 MB shows 2048 in the
                // field.
                int currentHeapMb = MemoryArgUtils.getCurrentMaxMemoryMb();
                if(currentHeapMb > 0 && currentMaxMb == 0) { // use the current heap size in the max memory field when the stored value is 0
                    currentMaxMb = currentHeapMb;
                }



                memoryButtonGroup.setSelected(autoSelected ? autoMemoryRadio.getModel() : fixedMemoryRadio.getModel(), true);
                // Both radios are disabled when the VM options file can't be written.
                boolean canWrite = VmOptionsConfigLocation.current.canWrite();
                for(JRadioButton radio : radioButtons) {
                    radio.setEnabled(canWrite);
                }


                // listener will enable/disable max memory field as needed
                for(JRadioButton radio : radioButtons) {
                    // One listener per radio, each disabling the field while auto is selected; the
                    // last one created is kept for the initial sync below.
                    radio.addActionListener(listener = new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            boolean selected = !autoMemoryRadio.isSelected();
                            maxMemoryField.setEnabled(selected);
                        }
                    });
                }
            }
            else {
                DebugLog.error("Failed to read any vm arguments from standard location");
            }
        }
        else {
            Box box = new Box(BoxLayout.X_AXIS);
            box.add(new GLabel(MAX_MEMORY_LABEL));
            box.add(maxMemoryField);
            box.add(megabytesLabel);
            box.setToolTipText(HEAP_MEMORY_TOOLTIP);
            optionsPanel.addComponent(box, false);
        }

        // The field starts disabled and is filled and enabled only when max memory is known and
        // the VM options file is writable.
        maxMemoryField.setEnabled(false);
        if(currentMaxMb != -1 && VmOptionsConfigLocation.current.canWrite()) {
            final String originalValue = "" + currentMaxMb;
            maxMemoryField.setText(originalValue);
            maxMemoryField.setEnabled(true);
            // Example: with an original "4096", typing "40960" sets restartNeeded and shows the
            // warning; returning to "4096" clears it.
            maxMemoryField.addCaretListener(new CaretListener() {
                @Override
                public void caretUpdate(CaretEvent evt) {
                    restartNeeded = !originalValue.equals(maxMemoryField.getText());
                    updateRestartWarning();
                }
            });
        }
        // Applies the radio state once; this must follow the enabling above, or an auto selection
        // would leave the field editable.
        if(listener != null) {
            listener.actionPerformed(null);
        }

        GButton advancedButton = new GButton(new AbstractAction("Advanced...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                PreferencesEditor.showPreferencesEditorDialog();
            }
        });

        optionsPanel.addComponent(advancedButton, false);

        optionsPanel.addDividerWithLabel("Connection settings");
        optionsPanel.addComponent(connectionTypeCombo, false);

        // Host and config fields are seeded from the socks-host and PAC-URL settings; the port
        // comes from the HTTP-host setting further down.
        proxyHostField = new GTextField(settings.getSocksHost(), 25);
        proxyPortField = new GTextField();
        configFileField = new GTextField(settings.getPacUrl(), 25);

        optionsPanel.addComponentWithLabel("Proxy host:", proxyHostField, false);

        optionsPanel.addComponentWithLabel("Proxy port:", proxyPortField, false);
        proxyHostField.setMinimumSize(proxyHostField.getPreferredSize());

        optionsPanel.addComponentWithLabel("Config file location:", configFileField, false);
        configFileField.setMinimumSize(configFileField.getPreferredSize());

        JButton proxyHelpButton = new JButton(new AbstractAction("Proxy Help...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                Dialogs.showMessageDialog("If Geneious is not able to detect your proxy settings automatically (by default) then they must " +
                        "be set manually.\n\n" +
                        "To do this, open your default browser (eg. Internet Explorer or Safari) and go to the connection settings:\n\n" +
                        "In Internet Explorer these are under Tools -> Internet Options -> Connections -> Lan Settings...\n" +
                        "In Safari, Preferences -> Advanced -> Proxies(Change Settings...).\n" +
                        "In Firefox, Tools -> Options -> Connection Settings.\n\n" +
                        "If a proxy server or an automatic configuration script are specified here then they must be put into the " +
                        "Geneious preferences also. " +
                        "If the proxy server you wish to access requires a username and password then you can specify these using " +
                        "the \"Proxy Password...\" button.",
                        "Proxy Help", getTabComponent(), Dialogs.DialogIcon.INFORMATION);
            }
        });
        proxyHelpButton.setOpaque(false);
        // The dialog's result is read back in saveOptions through PreferenceSynchronizer's
        // credentials and bypass-local accessors.
        proxyPasswordButton = new GButton(new AbstractAction("Proxy Password...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                PreferenceSynchronizer.showProxyPasswordDialog();
            }
        });

        GPanel southPanel = new GPanel(new BorderLayout(5, 0));
        southPanel.add(proxyPasswordButton, BorderLayout.WEST);
        southPanel.add(proxyHelpButton, BorderLayout.EAST);
        optionsPanel.addComponent(southPanel, false);

        proxyPortField.setText(settings.getHttpHost());
        // The same fields that fetchProxyConfig overwrites, seeded so getProxyHost and
        // getProxyPort have values before any download.
        proxyPort = settings.getHttpHost();
        proxyHost = settings.getSocksHost();
        proxyPortField.setColumns(4);
        proxyPortField.setMinimumSize(proxyPortField.getPreferredSize());

        // Initial enabling only; false keeps the stored port text untouched.
        updateProxyFieldStates(settings.getProxyUrl(), false);

        restartWarningLabel.setHorizontalAlignment(SwingConstants.CENTER);

        optionsPanel.addSpanningComponent(restartWarningLabel);

        // Added last, on the new combo, so its events always find the fields built above.
        addConnectionListener();
    }

    private void addConnectionListener() {
        // Only SELECTED events are handled, so a change of item, which also fires a deselection,
        // updates the fields and warning once.
        connectionTypeCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    updateProxyFieldStates(e.getItem().toString(), true);
                    updateRestartWarning();
                }
            }
        });
    }

    /**
     * Example: with direct connection stored, picking index 1 shows the warning; switching away
     * from stored browser settings shows none unless the memory text changed.
     */
    private void updateRestartWarning() {
        if ((!usingBrowserSettings && connectionTypeCombo.getSelectedIndex() == 1) || restartNeeded) {
            restartWarningLabel.setText(ProductInfo.getProductName() + " must be restarted for changes to take effect!");
        }
        else {
            restartWarningLabel.setText(" ");
        }
    }

    /**
     * Host, port and password are enabled only for the proxy-server entries; on a user switch
     * (updatePortNum true) HTTP turns an empty or 1080 port into 8080, SOCKS turns an empty or
     * 8080 port into 1080, and a custom port such as 3128 is kept.
     */
    private void updateProxyFieldStates(String comboValue, boolean updatePortNum) {
        boolean states = comboValue.equals("Use Proxy Server - Autodetect Type") ||
                comboValue.equals("Use HTTP Proxy Server") ||
                comboValue.equals("Use SOCKS Proxy Server");
        proxyHostField.setEnabled(states);
        proxyPortField.setEnabled(states);
        proxyPasswordButton.setEnabled(states);

        String text = proxyPortField.getText();
        if (updatePortNum && states) {
            if (comboValue.equals("Use HTTP Proxy Server") && (text.equals("") || text.equals("1080"))) {
                proxyPortField.setText("8080");
            } else if (comboValue.equals("Use SOCKS Proxy Server") && (text.equals("") || text.equals("8080"))) {
                proxyPortField.setText("1080");
            }
        } else if ((updatePortNum && text.equals("8080")) ||
                text.equals("1080") && proxyHostField.getText().equals("")) {
            // Reached unless the user switched to a proxy entry: 8080 is cleared when the user
            // picked a non-proxy entry, and 1080 whenever the host is empty, even without
            // updatePortNum.
            proxyPortField.setText("");
        }

        // The config field is editable only for the auto config entry.
        configFileField.setEnabled(comboValue.equals("Use auto config file"));
    }

    private boolean isAutoMemorySelected() {
        // False on builds without the radio buttons, so callers use the typed value.
        return autoMemoryRadio != null && autoMemoryRadio.isSelected();
    }

    @Override
    public boolean saveOptions() {
        // The tab is expected to sit directly in a JDialog's root pane; that dialog parents every
        // message shown below.
        JDialog owner = (JDialog)optionsPanel.getRootPane().getParent();

        String maxMemoryString = maxMemoryField.getText();
        // Memory is validated only when the field holds text; getMaxMemory is called first so a
        // read failure skips the check with a warning instead of reaching validateMaxMemory, which
        // would throw. With auto selected the value passed is 0.
        if(maxMemoryString.length() != 0) {
            try {
                MaxMemorySettings.getMaxMemory();
                // A valid value is written inside validateMaxMemory, before the proxy step, so a
                // later failure returns false with memory already changed.
                if(!validateMaxMemory(owner, isAutoMemorySelected() ? 0 : Integer.parseInt(maxMemoryString), isAutoMemorySelected())) {
                    return false;
                }
            } catch (MaxMemorySettings.MaxMemoryReadException e) {
                DebugLog.warning("Unable to check max memory: " + e);
            }
        }

        // Two separate loads: oldSettings stays as stored for saveSettingsFrom to compare, while
        // newSettings is edited.
        ProxySettings oldSettings = GeneralPreferences.loadGeneralPreferences();
        ProxySettings newSettings = GeneralPreferences.loadGeneralPreferences();
        // A false here returns before update, usage or data location settings are touched; the
        // reason has already been shown.
        if(!applyProxySettings(owner, newSettings)) {
            return false;
        }

        if(!BuildInfo.isBetaBuild()) {
            newSettings.setHttpProxyEnabled(betaVersionsBox.isSelected() && betaVersionsBox.isEnabled());
            newSettings.setBrowserSettingsAllowed(checkUpdatesBox.isSelected());
        }
        // Usage tracking is stored directly, whatever the connection outcome.
        UsageTrackingPreferences.setTrackingEnabled(usageInfoBox.isSelected());

        newSettings.setProxyAuthEnabled(blastSpeedupBox.isSelected());
        newSettings.setCredentials(PreferenceSynchronizer.getProxyCredentials());
        newSettings.setBypassLocal(PreferenceSynchronizer.isBypassLocalSelected());
        // Updated now so later warnings compare against the type just saved.
        usingBrowserSettings = connectionTypeCombo.getSelectedIndex() == 1;
        boolean success = GeneralPreferences.applyConnectionSettings(newSettings, owner);

        // Settings are persisted only when applying them succeeded.
        if (success) {
            GeneralPreferences.saveSettingsFrom(oldSettings, newSettings);
        }
        // The data location change runs even if connection settings failed; a false there wins,
        // otherwise the connection result is returned.
        if (!changeDataLocationFromPath(owner, dataLocationPanel.getText(), false)) {
            return false;
        }
        return success;
    }

    private static boolean validateWritable(JDialog owner, File dataDirFile) {
        // Shows a platform-specific example of a writable folder; false tells the caller to stop.
        if (!dataDirFile.canWrite()) {
            String directoryName;
            switch(EdtUtilities.getPlatform()) {
                case Windows:
                    directoryName = "My Documents";
                    break;
                case MacOS:
                    directoryName = "Users/[Your Name]";
                    break;
                case Linux:
                    directoryName = "~/." + ProductInfo.getShortName();
                    break;
                default:
                    directoryName = "a subdirectory of your home directory";
            }
            Dialogs.showMessageDialog("The specified data storage location doesn't have write access.\n" +
                    "Please choose a location that does (e.g. " + directoryName + ")).",
                    "Invalid Directory", owner, Dialogs.DialogIcon.ERROR);
            return false;
        }
        return true;
    }


    public static String dataLocationWarning(String provider, boolean useHtml) {
        // A null provider gives the network-drive wording; otherwise the sync-service wording
        // names the provider, with a line break inserted when useHtml is true.
        if(provider == null) {
            return "can lead to very poor performance and/or occasional data loss.";
        }
        return "can lead to data loss and/or cause Geneious to crash when " + provider +
                (useHtml ? "<br>" : "") + " only partially synchronizes data before Geneious is used from another location.";
    }

    /**
     * Changes the data location to the given path.
     * @param owner the dialog that owns the change location dialog boxes(s)
     */
    public static boolean changeDataLocationFromPath(JDialog owner, String dataDir, boolean silent) {
        // Surrounding whitespace in the typed path is trimmed before use.
        File newDataDirectory = new File(dataDir.trim());
        return changeDataLocation(owner, newDataDirectory, silent);
    }

    /**
     * Changes the data location.
     * @param owner the dialog that owns the change location dialog boxes(s)
     * @param newDataDirectory the new location for the data
     * @param silent if true a dialog will not be shown asking what to do if the new data location already exists
     */
    public static boolean changeDataLocation(JDialog owner, File newDataDirectory, boolean silent) {
        // Must be called on the event thread, since it shows dialogs throughout.
        EdtUtilities.assertEventDispatchThread();
        File oldDataDirectory = GeneiousDirectories.getDataDirectory();
        DataMoveStrategy actionToDo = null;
        // Paths are compared absolutely, then canonically, so "/d/x/../x" and "/d/x" count as the
        // same place; if canonicalizing fails the absolute comparison stands.
        boolean changeDirectories = !newDataDirectory.getAbsolutePath().equals(oldDataDirectory.getAbsolutePath());
        try {
            if(newDataDirectory.getCanonicalPath().equals(oldDataDirectory.getCanonicalPath())) {
                changeDirectories = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        DebugLog.info("saveDataDirectory changed=" + changeDirectories + " old='" + oldDataDirectory + "' new='" + newDataDirectory + "' silent=" + silent);

        if (changeDirectories) {
            // A dataLocation system property pins the location and blocks any change.
            if(System.getProperty("dataLocation", null) != null) {
                Dialogs.showMessageDialog("Data location cannot be changed because it has been set by a command line parameter. (Only happens in development version)");
                return false;
            }
            File parent = newDataDirectory.getParentFile();
            // A null parent means the target is a filesystem root, which is refused.
            if (parent == null) {
                Dialogs.showMessageDialog("Data location cannot be the root folder of a hard drive. Please choose a different directory.");
                return false;
            }
            // Every ancestor is checked; example: if /a/data is a data directory, /a/data/sub is
            // refused.
            for(; parent != null; parent = parent.getParentFile()) {
                if(parent.exists() && GeneiousDirectories.isDataDirectory(parent)) { // newDataDirectory is inside another data directory
                    Dialogs.showMessageDialog("<html><b>The specified data location is within an existing data location.</b><br><br>Choose a different data location which is not inside another one.</html>");
                    return false;
                }
            }

            // Network drives and synced folders need an explicit Continue; Cancel is the default
            // button.
            boolean networkDrive = DriveDetection.isNetworkDrive(newDataDirectory);
            String sharedFolderProvider = DriveDetection.getSyncServiceName(newDataDirectory);
            if(networkDrive || sharedFolderProvider != null) {
                String location;
                String provider;
                String consequences;
                if(networkDrive) {
                    location = "on a";
                    provider = "network drive";
                    consequences = dataLocationWarning(null, false);
                }
                else {
                    location = "in a";
                    provider = sharedFolderProvider;
                    consequences = dataLocationWarning(provider, false);
                    provider += " folder";
                }
                String message = "<html><b>The new location looks like it might be %1$s %2$s.</b><br><br>" +
                        "Hosting your data %1$s %2$s " + consequences + "<br><br>" +
                        "We strongly recommend hosting your data on a local drive and using the built in Geneious backup " +
                        "feature to regularly backup your data to the %2$s instead.<br><br>" +
                        "If you want to directly store data in a central location and optionally share it with other people, " +
                        "you should set up 'Shared Database' as described in the Geneious manual.</html>";
                // %1$s is the preposition and %2$s the provider: a network drive reads "on a
                // network drive", a sync service X reads "in a X folder", with the consequences
                // built from X before " folder" is appended.
                message = String.format(message, location, provider);
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] { "Continue", "Cancel" }, "Data Location", owner, Dialogs.DialogIcon.WARNING);
                options.setDefaultButton("Cancel");
                if(((String) Dialogs.showDialog(options, message)).equals("Cancel")) {
                    return false;
                }
            }

            if (newDataDirectory.exists()) {
                // A plain file at the path is refused.
                if (!newDataDirectory.isDirectory()) {
                    Dialogs.showMessageDialog("The specified data storage location is not a directory. Please select a directory or a new location.",
                            "Invalid Directory", owner, Dialogs.DialogIcon.ERROR);
                    return false;
                }

                // An existing target must list successfully and be either empty or a data
                // directory; a null listing is reported as an inaccessible drive.
                boolean existingData = GeneiousDirectories.isDataDirectory(newDataDirectory);
                File[] files = newDataDirectory.listFiles();
                if(files == null) {
                    Dialogs.showMessageDialog("<html><b>Cannot access data directory</b><br><br>The chosen data directory cannot be accessed. The drive may not be connected: " + newDataDirectory + "</html>");
                    return false;
                }
                boolean newDataDirectoryEmpty = files.length == 0;

                if (!existingData && !newDataDirectoryEmpty) {
                    Dialogs.showMessageDialog("The specified data location must be empty or\nbe an existing Geneious data directory.",
                            "Invalid Directory", owner, Dialogs.DialogIcon.ERROR);
                    return false;
                }

                // A non-empty data directory is used as it stands, after confirmation unless
                // silent; an empty one falls through to the strategy choice below.
                if (!newDataDirectoryEmpty) { // Data directory already exists - no need to move data
                    if (!silent && !Dialogs.showOkCancelDialog("The specified directory already contains " + ProductInfo.getProductName() + " data. " +
                            "The data and preferences will be loaded. However, some preferences (such as window sizes) " +
                            "will not take effect unless you restart " + ProductInfo.getProductName() + ".", "Data Already Exists", owner)) {
                        return false;
                    }
                    actionToDo = DataMoveStrategy.switchToPreExistingData;  // don't need to move data
                }
                // Writability is checked for every existing target, whichever branch led here.
                if(!validateWritable(owner, newDataDirectory)) {
                    return false;
                }
            }

            boolean emptyDirCreatedHere = false;
            // Silent callers always move the current data; otherwise the user picks in a dialog.
            if (actionToDo == null) { // Have not chosen a course of action yet
                if (silent) {
                    actionToDo = DataMoveStrategy.moveCurrentData;
                } 
                else {
                    Options options = new Options(GeneralPreferencesPanel.class);
                    options.addLabel("<html>The new location you have chosen doesn't contain any " + ProductInfo.getProductName() + " data.<br>What would you like to do?</html>");

                    Options.OptionValue clearDatabase = new Options.OptionValue("clearDatabase", "Create an empty database at the new location",
                            "Create a new, empty data location - leaving the current data location as it is.");
                    Options.OptionValue copyDatabase = new Options.OptionValue("copyDatabase", "Copy my documents to the new location"
                            , "Create a copy of the current data at the new location - essentially leaving a backup");
                    Options.OptionValue moveDatabase = new Options.OptionValue("moveDatabase", "Move my documents to the new location",
                            "Move all current data to the new location");

                    // Copy is preselected, and any value other than clear or move maps to copying
                    // below.
                    final Options.RadioOption databaseActionRadioOption = options.addRadioOption("databaseAction", "", new Options.OptionValue[] {copyDatabase, moveDatabase, clearDatabase}, copyDatabase, Options.Alignment.VERTICAL_ALIGN);
                    JPanel panel = options.getPanel();

                    Dialogs.DialogAction answer = (Dialogs.DialogAction) Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Copy Old Data?", owner, Dialogs.DialogIcon.QUESTION), panel);

                    // Cancelling returns before anything is created or moved.
                    if (answer.equals(Dialogs.CANCEL)) {
                        return false;
                    }
                    if (databaseActionRadioOption.getValue().equals(clearDatabase)) {
                        actionToDo = DataMoveStrategy.createEmptyData;
                    }
                    else if(databaseActionRadioOption.getValue().equals(moveDatabase)) {
                        actionToDo = DataMoveStrategy.moveCurrentData;
                    }
                    else {
                        actionToDo = DataMoveStrategy.copyCurrentData;
                    }
                }
                // A missing target is created here and flagged so a failed move deletes it again;
                // an empty-database choice also initializes it first, and DataMoveTask then
                // tolerates only the marker file inside.
                if (!newDataDirectory.exists()) {
                    if (!newDataDirectory.mkdirs()) {
                        Dialogs.showMessageDialog("Failed to create directory.\n" +
                                "Check that the destination is not full and you have write access.", "Failed to create",
                                owner, Dialogs.DialogIcon.ERROR);
                        return false;
                    }
                    emptyDirCreatedHere = true;
                    if (actionToDo == DataMoveStrategy.createEmptyData) {
                        if (!GeneiousDirectories.initializeDataDirectory(newDataDirectory)) {
                            return false;
                        }
                    }
                    if(!validateWritable(owner, newDataDirectory)) {
                        return false;
                    }
                }
            }
            // Cleanup is deferred with RetryPolicy.Later, and only a directory created by this
            // call is removed.
            if (!moveDataDirectory(owner, newDataDirectory, actionToDo)) {
                if (emptyDirCreatedHere) {//Delete empty directory that was created in change prefs dialog
                    FileUtilities.deleteFileOrDirectory(newDataDirectory, FileUtilities.RetryPolicy.Later);
                }
                return false;
            }
        }
        // Also true when the location is unchanged, so saveOptions carries on.
        return true;
    }

    /**
     * The strategies available for what to do with the data
     */
    enum DataMoveStrategy {
        /**
         * DataMoveTask copies nothing for this one; it only switches and relocks.
         */
        switchToPreExistingData,
        copyCurrentData,
        moveCurrentData,
        /**
         * Only the user preferences file is carried over, and only when the old directory exists.
         */
        createEmptyData
    }

    /**
     * Moves the data directory to a new location
     * @param dialog the dialog that owns the data move progress dialog. If null, the dialog will be owned by the main frame
     * @param newDataDirectory The new location of the data directory (must already exist)
     * @return true if the move was successful, false if the move failed or was cancelled
     */
    static boolean moveDataDirectory(JDialog dialog, File newDataDirectory, DataMoveStrategy strategy) {
        // Starts true; DataMoveTask clears it on failure, and it is read after the progress
        // dialog's setVisible returns.
        final AtomicBoolean success = new AtomicBoolean(true);
        final DelayDialog progressDialog;
        if (dialog != null) {
            progressDialog = new DelayDialog(dialog, "Changing data location...");
        } else {
            progressDialog = new DelayDialog(GuiUtilities.getMainFrame(), "Changing data location...");
        }

        File currentDataDirectory = GeneiousDirectories.getDataDirectory();

        DebugLog.info("doDataLocationChange from " + currentDataDirectory + " to " + newDataDirectory + " strategy=" + strategy);
        // Callers must create the directory first; changeDataLocation does so for missing targets.
        if(!newDataDirectory.isDirectory() || !newDataDirectory.exists()) {
            throw new IllegalArgumentException("newDataDirectory must exist and be a directory");
        }

        // Shared by tryShutdown and the task: a non-null value stored here before the task runs
        // makes it abandon the move.
        AtomicReference errorRef = new AtomicReference();

        DataMoveTask toRunAfterShutdown = new DataMoveTask(progressDialog, errorRef, success, newDataDirectory, currentDataDirectory, dialog, strategy);

        // A false from tryShutdown returns false straight away, without showing the progress
        // dialog.
        if (!((ISeekFrame) GuiUtilities.getMainFrame()).tryShutdown(false, false, toRunAfterShutdown, errorRef)) {
            return false;
        }

        // The task polls until this dialog is visible and hides it when finished.
        progressDialog.setVisible(true);

        return success.get();
    }


    /**
     * Switches the application to use the specified directory for the data.
     *
     * @param newSharedDirectory the new directory for the data
     * @param shutdownFirst      if true the application will attempt to shut down before changing the location and
     *                           ISeekFrame.startupAfterShutdown() will be called afterwards.
     * @param owner              the component that owns the error dialog.
     * @return true if successful
     */
    public static boolean changeDatabaseLocation(final File newSharedDirectory, boolean shutdownFirst, final Component owner) {
        // Set false by either failure path of the runnable below.
        final AtomicBoolean success = new AtomicBoolean(true);
        Runnable toRunAfterShutdown = new Runnable() {
            @Override
            public void run() {
                File old = GeneiousDirectories.getDataDirectory();
                // The old lock is released before the new directory is set and locked; on a
                // non-success result the old directory is set back and relocked, and a failed
                // relock throws.
                DataDirectoryLocker.releaseDataDirectory();
                GeneiousDirectories.setDataDirectory(newSharedDirectory);
                try {
                    DataDirectoryLocker.LockResult result = DataDirectoryLocker.lockDataDirectory(true);
                    if (result != DataDirectoryLocker.LockResult.success) {
                        // upgradeDeclined reverts silently; any other non-success result is shown
                        // first.
                        if (result != DataDirectoryLocker.LockResult.upgradeDeclined) {
                            Dialogs.showMessageDialog("Could not change database location.\n\n" + result.getMessage(), "Could Not Change Database Location", owner, Dialogs.DialogIcon.ERROR);
                        }

                        //Go back to the original location
                        GeneiousDirectories.setDataDirectory(old);
                        try {
                            DataDirectoryLocker.lockDataDirectory(true);
                        } catch (IOException e1) {
                            throw new RuntimeException("Couldn't lock old data!", e1);
                        }
                        success.set(false);
                    }
                } catch (IOException e) {
                    // An IOException while locking reverts through revertDataDirectory, which also
                    // shows the error.
                    revertDataDirectory(old, e, owner);
                    success.set(false);
                } finally {
                    // Restarts only when this method did the shutdown; DataMoveTask passes false
                    // and restarts the frame itself.
                    if (shutdownFirst) {
                        ((ISeekFrame) GuiUtilities.getMainFrame()).startupAfterShutdown();
                    }
                }
            }
        };

        // With shutdownFirst the runnable goes to tryShutdown; otherwise it runs inline on the
        // calling thread, which is how DataMoveTask uses it.
        if (shutdownFirst) {
            if (!((ISeekFrame) GuiUtilities.getMainFrame()).tryShutdown(false, true, toRunAfterShutdown, null)) {
                return false;
            }
        } else {
            toRunAfterShutdown.run();
        }
        // Returns the flag as it stands when control reaches here.
        return success.get();
    }

    private static void revertDataDirectory(File old, Exception e, Component owner) {
        // Logs the cause with its stack trace, restores and relocks the old directory, then
        // reports the error; a failed relock throws RuntimeException before the dialog appears.
        DebugLog.warning("Encountered " + e.getClass().getName() + ": " + e.getMessage() + "\n" + ErrorLogger.getStackTraceAsString(e)
                + "\nReverting data directory to " + old.getAbsolutePath());
        //Go back to the original data directory
        GeneiousDirectories.setDataDirectory(old);
        try {
            DataDirectoryLocker.lockDataDirectory(true);
        } catch (IOException e1) {
            throw new RuntimeException("Couldn't lock old data!", e1);
        }
        Dialogs.showMessageDialog("The specified data directory could not be accessed:\n\n" + e.getMessage(), "Invalid Data Location", owner, Dialogs.DialogIcon.ERROR);
    }

    private boolean applyProxySettings(JDialog owner, ProxySettings settings) {
        // Direct connection leaves host, port and config URL empty, so the stored values survive;
        // only non-empty values overwrite settings at the end.
        String hostName = "";
        String hostPort = "";
        String configFileUrl = "";

        if(!connectionTypeCombo.getSelectedItem().equals("Use direct connection")) {
            if (connectionTypeCombo.getSelectedItem().equals("Use auto config file")) {

                URL url = null;

                String proxyResultType;
                try {
                    String configUrl;
                    configUrl = configFileField.getText();
                    // make sure URL contains a protocol so that we can use it in URL
                    if (configUrl.length() < 7 || !configUrl.substring(0, 7).contains(":")) {
                        configUrl = "http://" + configUrl;
                        configFileField.setText(configUrl);
                    }
                    url = new URL(configUrl);
                    // Fills proxyHost and proxyPort as a side effect when it returns a type.
                    proxyResultType = this.fetchProxyConfig(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    proxyResultType = null;
                }


                if (proxyResultType == null) {
                    Dialogs.showMessageDialog("Could not retrieve automatic configuration. Check your browser connection settings for correct settings.\n" +
                            "Note: this should be a .pac file on your local network.", "Failed to retrieve auto config", optionsPanel, Dialogs.DialogIcon.ERROR);
                    return false;
                } else { //proxy worked -use it
                    DebugLog.trace("proxy found: " + this.getProxyHost() + ":" + this.getProxyPort());
                    hostName = this.getProxyHost();
                    hostPort = "" + this.getProxyPort();
                    configFileUrl = configFileField.getText();

                    proxyHostField.setText(hostName);
                    proxyPortField.setText(hostPort);
                    // Selecting the parsed type fires the combo listener, and the proxy URL stored
                    // below becomes that HTTP or SOCKS entry, with the config URL kept in the PAC
                    // setting.
                    connectionTypeCombo.setSelectedItem(proxyResultType.equals(PROXY_RESULT_TYPE) ? "Use HTTP Proxy Server" : "Use SOCKS Proxy Server");
                }
            }
            else if(!connectionTypeCombo.getSelectedItem().equals("Use browser connection settings")) {
                hostPort = proxyPortField.getText();
                // A non-null validatePort result rejects the port before anything is stored.
                String error = EdtUtilities.validatePort(hostPort);
                if(error != null) {
                    Dialogs.showMessageDialog("The specified port is invalid. It must be a number between 0 and 9000", "Invalid Port", owner, Dialogs.DialogIcon.INFORMATION);
                    return false;
                }
                hostName = proxyHostField.getText();
            }
        }

        // Turn on/off the Browser Connection Settings (means editing the vm arguments) if needed.
        String oldProxyUrl = settings.getProxyUrl();
        String newProxyUrl = (String)connectionTypeCombo.getSelectedItem();
        // Only a change into or out of browser settings needs the VM options file writable;
        // staying on the same type skips the check.
        if(!oldProxyUrl.equals(newProxyUrl) && (oldProxyUrl.equals("Use browser connection settings") || newProxyUrl.equals("Use browser connection settings"))) {
            String failureTitle = "Could not set Use Browser Connection settings - ";
            String error = VmOptionsConfigLocation.current.getCannotWriteReasonIfAny();
            if(error != null) {
                Dialogs.showMessageDialog(failureTitle + error,
                        "Could not change proxy settings", null, Dialogs.DialogIcon.WARNING);
                return false;
            }
        }

        settings.setProxyUrl(newProxyUrl);

        // Empty values leave the existing stored host, port and config URL unchanged.
        if(!hostName.equals("")) {
            settings.setSocksHost(hostName);
        }
        if(!hostPort.equals("")) {
            settings.setHttpHost(hostPort);
        }
        if(!configFileUrl.equals("")) {
            settings.setPacUrl(configFileUrl);
        }
        return true;
    }

    /**
     * Checks run in order: unchanged, minimum size, then a RAM or test-VM check, and only after
     * all pass is the value written.
     */
    static boolean validateMaxMemory(JDialog owner, int maxValue, boolean useAutomaticSetting) {
        try {
            int oldValue = MaxMemorySettings.getMaxMemory();

            // An unchanged value is accepted without writing anything.
            if (maxValue == oldValue) {
                return true;
            }

            // Example: 128 is refused, and 0 passes only with the automatic setting.
            if (maxValue < 256 && !(useAutomaticSetting && maxValue == 0)) {
                Dialogs.showMessageDialog("The maximum memory value of " + maxValue
                        + "MB is too small. Please specify a "
                        + "value greater than " + 256
                        + "MB", "Invalid Maximum Memory", owner, Dialogs.DialogIcon.INFORMATION);
                return false;
            }


            // 64-bit VMs are checked against installed RAM; others are test-launched via
            // testMaxMemory.
            if(SystemUtilities.is64BitVM()) {
                if(!checkMemoryRecommendation(owner, maxValue)) {
                    return false;
                }
            }
            else {
                if (!testMaxMemory(owner, maxValue)) {
                    return false;
                }
            }

            // setMaxMemory returns null on success or a message to show.
            final String errorMessage = MaxMemorySettings.setMaxMemory(maxValue);
            if (errorMessage == null) {
                return true;
            }
            Dialogs.showMessageDialog(errorMessage, "Failed to Set Maximum Memory", owner, Dialogs.DialogIcon.ERROR);
            return false;
        } catch (NumberFormatException e) {
            Dialogs.showMessageDialog(maxValue + " is not a valid number for Max memory setting", "Invalid Memory Value",
                    owner, Dialogs.DialogIcon.INFORMATION);
            return false;
        } catch (MaxMemorySettings.MaxMemoryReadException e) {
            // A failed read of the current value becomes IllegalArgumentException; saveOptions
            // reads it first so its own calls skip validation instead.
            throw new IllegalArgumentException("changing max memory is not supported due to error: " + e);
        }
    }

    private static boolean needsMemoryOffset() {
        // True for 32-bit VMs on platforms other than Mac; picks the adjustment in testMaxMemory.
        return !SystemUtilities.isMac() && !SystemUtilities.is64BitVM();
    }

    /**
     * @param maxValue max heap that user is asking for
     * @return true if Geneious will not complain on startup about not being able to create a JVM.
     */
    private static boolean testMaxMemory(JDialog owner, int maxValue) {

        // The tested value is shifted: 100 less when needsMemoryOffset holds, else 200 more, so
        // 1200 tests 1100 on a 32-bit non-Mac VM and 1400 on a 32-bit Mac.
        int valueToTest = maxValue;
        if (needsMemoryOffset()) {
            valueToTest -= 100;
        } else {
            valueToTest += 200;
        }

        try {
            MaxMemorySettings.validateMaxMemory(valueToTest);
        } catch(MaxMemorySettings.TestVmDidNotSucceedException e) {
            String options = "";
            // Suggested ceiling: above 1500 suggests under 1500, from 1001 to 1500 suggests under
            // 1000, and 1000 or less gives no figure.
            if(maxValue > 1000) {
                String lower = "1000";
                if(maxValue > 1500) {
                    lower = "1500";
                }
                options = "(eg less than " + lower + "MB) ";
            }
            String message = "<html><b>Cannot set max memory to " + maxValue + "MB</b>.";

            if(SystemUtilities.is64BitVM()) {
                message += " Specify a smaller value.";
            }
            else {
                message += "<br><br>" +
                        "Specify a smaller value " + options + "or try using the 64-bit version of Geneious if your computer has 4GB or more of RAM and supports 64-bit." +
                        "<br><br>64-bit Geneious is available from our download page." +
                        " " + ProductInfo.Links.toHtmlLink(ProductInfo.Links.getDownloadPage());
            }
            message += "</html>";
            Dialogs.showMessageDialog(message, "Invalid Maximum Memory", owner, Dialogs.DialogIcon.INFORMATION);
            return false;
        }
        catch (MaxMemorySettings.MemoryTestFailedBaseException e) {
            // Other test failures only warn, and only above 1000 MB, naming the VM options file or
            // "unknown file" if its path can't be found; Cancel rejects the value.
            if (maxValue > 1000) {
                String path = "unknown file";
                try {
                    String error = VmOptionsConfigLocation.current.getCannotWriteReasonIfAny();
                    if (error != null) {
                        throw new IOException(error);
                    }
                    File f = VmOptionsConfigLocation.current.getFile();
                    if (f != null) {
                        path = f.getCanonicalPath();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                if (!Dialogs.showContinueCancelDialog("Setting maximum memory greater than 1000 Megabytes may cause " + ProductInfo.getProductName() + "" +
                        " to fail on start up.\n\n" + "If this happens then you will have to modify the file \"" + path +"\" in a text editor. " +
                        "Find the text \"-Xmx\" and the number directly following this is the current setting. Change this to a smaller number, " +
                        "save the file and launch Geneious again. This information is also in the manual (available " +
                        "<a href=\"http://desktop-links.example/assets/documentation/Manual.pdf\">here</a>)\n\n" +
                        "Are you sure you wish to use this value?",
                        "Unsafe Memory Value", owner, Dialogs.DialogIcon.WARNING)) {
                    return false;
                }
            }
        }

        return true;
    }

    private static boolean checkMemoryRecommendation(JDialog owner, int maxValue) {
        try {
            int physicalMemoryMb = (int)(EdtUtilities.getSystemMemory() / 1024L / 1024L);
            int available = physicalMemoryMb;
            // Gaps are a quarter of RAM capped at 2000 and 500 MB. Example with 16384 MB: topGap
            // 2000 and bottomGap 500, so 14384 is recommended and 15884 the upper limit; 16000
            // leaves 384 and is refused, 15000 leaves 1384 and asks to continue, 14000 passes.
            int topGap = Math.min(2000, (int)(available * .25));
            int bottomGap = Math.min(500, (int)(available * .25));
            String message = null;
            boolean isYesNoDialog = true;
            String recommendedMessage = "<br><br>We recommend a memory setting of " + StringUtilities.commaFormat(available - topGap) + " MB or less for this computer. ";
            // On small machines both gaps equal a quarter of RAM (1600 MB gives 400 each), and the
            // second sentence is left out.
            if(topGap != bottomGap) {
                recommendedMessage += "You could go as high as " + StringUtilities.commaFormat(available - bottomGap) + " MB but it may cause very poor performance if you do.";
            }
            recommendedMessage += "</html>";
            // Exceeding RAM or leaving less than bottomGap is refused outright; leaving less than
            // topGap only asks.
            if(maxValue > physicalMemoryMb) {
                message = "<html><b>Max memory is greater than the amount of RAM (" + StringUtilities.commaFormat(physicalMemoryMb) + " MB) in your computer.</b>" + recommendedMessage;
                isYesNoDialog = false;
            }
            else if(available - maxValue < bottomGap) {
                message = "<html><b>Max memory doesn't leave enough for other programs.</b><br><br>Your max memory setting is close to the amount of RAM (" + StringUtilities.commaFormat(physicalMemoryMb) + " MB) in your computer. " + recommendedMessage ;
                isYesNoDialog = false;
            }
            else if(available - maxValue < topGap) {
                message = "<html><b>Max memory doesn't leave much for other programs.</b><br><br>Your max memory setting is close to the amount of RAM (" + StringUtilities.commaFormat(physicalMemoryMb) + " MB) in your computer. " + recommendedMessage ;
            }

            if(message != null) {
                String title = "High Memory Setting";
                if(isYesNoDialog) {
                    if(!Dialogs.showContinueCancelDialog(message, title, owner, Dialogs.DialogIcon.WARNING)) {
                        return false;
                    }
                }
                else {
                    Dialogs.showMessageDialog(message, title, owner, Dialogs.DialogIcon.WARNING);
                    return false;
                }
            }
        } catch (Utils.CantGetSystemMemoryException e) {
            // Just skip the check
        }
        return true;
    }

    /**
     * Fetches and parses the proxy config at the specified URL
     *
     * @return PROXY_RESULT_TYPE or SOCKS_RESULT_TYPE, or null if it's not able to retrieve and interpret the config file
     */
    String fetchProxyConfig(URL proxyConfigUrl) {
        StringBuilder proxyConfiguration = new StringBuilder();

        InputStream reader;
        BufferedInputStream bufferedReader = null;

        try {
            URLConnection connection = proxyConfigUrl.openConnection();
            // Connecting and reading each give up after 5 seconds.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try {
                reader = connection.getInputStream();
            }
            catch(IllegalArgumentException e) {
                // An IllegalArgumentException from opening the stream is treated like any other
                // failure and gives null.
                DebugLog.debug("Illegal URL: " + e.getMessage());
                return null;
            }
            bufferedReader = new BufferedInputStream(reader);
            int byteReturned;

            // Each byte becomes one char, so multi-byte text isn't decoded as UTF-8.
            while ((byteReturned = bufferedReader.read()) != -1) {
                proxyConfiguration.append((char) byteReturned);
            }

        } catch (MalformedURLException e) {
            DebugLog.debug("Invalid URL: " + e.getMessage());

            return null;
        } catch (IOException e) {
            DebugLog.debug("I/O Error: " + e.getMessage());
            return null;

        } finally {
            // The stream is closed on every path, including the early returns.
            GeneralUtilities.attemptClose(bufferedReader);
        }

        // at this point, config file has been downloaded into proxyConfiguration
        String configString = new String(proxyConfiguration);

        // An empty download counts as failure.
        if (configString.equals("")) {
            return null;
        }

        // Without either keyword the user is told and null is returned.
        if (!configString.contains(PROXY_RESULT_TYPE) && !configString.contains(SOCKS_RESULT_TYPE)) {
            Dialogs.showMessageDialog("The specified proxy configuration file does not appear to contain a validproxy setup.\n\n" +
                    "If you are sure you should use a proxy configuration file then this probably means you should use " +
                    "\"Direct Connection\"", "Proxy Error", this.optionsPanel, Dialogs.DialogIcon.ERROR);

            return null;
        }

        String typeFound;
        int searchStart;

        int httpIndex = configString.lastIndexOf(PROXY_RESULT_TYPE);
        int socksIndex = configString.lastIndexOf(SOCKS_RESULT_TYPE);

        // settle on last result
        if (socksIndex > httpIndex) {
            typeFound = SOCKS_RESULT_TYPE;
            searchStart = socksIndex + SOCKS_RESULT_TYPE.length();
        } else {
            typeFound = PROXY_RESULT_TYPE;
            searchStart = httpIndex + PROXY_RESULT_TYPE.length();
        }

        String searchString = configString.substring(searchStart, configString.length());
        int quoteIndex = searchString.indexOf("\"");
        int scIndex = searchString.indexOf(";");
        // get rid of -1's should they exist
        if (quoteIndex == -1) {
            quoteIndex = Integer.MAX_VALUE;
        }
        if (scIndex == -1) {
            scIndex = Integer.MAX_VALUE;
        }

        int length = Math.min(quoteIndex, scIndex);
        if (length == Integer.MAX_VALUE) {
            // configString contains either the string PROXY or SOCKS but nothing like PROXY "xxx.xxx.xxx.xxx:8080"
            return null;
        }
        searchString = searchString.substring(0, length);
        searchString = searchString.trim();


        // Anything but exactly one colon fails, such as an IPv6 host or a missing port.
        String[] configValues = searchString.split(":");
        // there should be 2 user specified values. IP and Port #
        if (configValues.length != 2) {
            return null;
        }
        // The host is stored before the port is checked, so a non-numeric port returns null with
        // proxyHost already replaced.
        this.proxyHost = configValues[0];
        try {
            Integer.parseInt(configValues[1]);
            this.proxyPort = configValues[1];
        } catch (NumberFormatException e) {
            // port # should be a number. If else, config file is in some other form not yet coded for
            return null;
        }

        // at this point, valid result and typeFound specifies if its http or socks. Host and
        // port num member variables populated
        return typeFound;
    }

    /**
     * Set by refresh and replaced by fetchProxyConfig.
     */
    String getProxyHost() {
        return proxyHost;
    }

    String getProxyPort() {
        return proxyPort;
    }

    /**
     * Seeded in refresh from the stored settings and read by applyProxySettings after a successful
     * fetch.
     */
    private String proxyHost = "";
    private String proxyPort = "";
}
