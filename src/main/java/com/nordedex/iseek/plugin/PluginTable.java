/*
 * Shows plugins in a sortable Swing table inside a scroll pane, in one of two modes: rows built
 * from installed plugins, or rows built from downloadable plugins fetched on a background thread
 * and handed back on the event thread. Each row is a PluginRow that holds its display HTML, its
 * checkbox flags and its own Info, Install and Uninstall buttons. PluginTableModel exposes a
 * changeable list of columns over those rows. initializeTable wraps that model in a TableSorter,
 * picks the action column from PluginControl and registers renderers and editors keyed by column
 * class. Data loads and checkbox edits notify the state-changed listeners, and callers then read
 * the chosen states as maps keyed by plugin. When there are no rows, a centred gray message label
 * is shown in place of the table.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.ButtonEditorRenderer;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.doctable.BaseCellRenderer;
import com.nordedex.iseek.gui.xjam.TableSorter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * The viewport shows either the table or the empty-message panel. The table field is replaced on
 * every load, so code must fetch the table and its model fresh each time rather than keep
 * references to them.
 */
public class PluginTable extends JScrollPane {

    /**
     * Age limit in whole days for the NEW status. A release 13.9 days old gives 13 after integer
     * division and counts as NEW, while one exactly 14 days old does not.
     */
    private static final int NEW_THRESHOLD = 14;

    /**
     * Recreated by initializeEmpty and initializeTable; getPluginTableModel reaches the model
     * through this field.
     */
    private JTable table;
    /**
     * Shown centred in the empty view. Its text may be HTML, such as the downloading message or a
     * download failure message.
     */
    JLabel emptyLabel = new JLabel();

    /**
     * Called by the row Install and Uninstall buttons; a click before the matching listener is set
     * throws IllegalStateException.
     */
    private InstallListener installClickedListener;
    private UninstallListener uninstallClickedListener;

    /**
     * Fired after each non-empty data load and on every checkbox editor change, so listeners can
     * re-read the state maps.
     */
    private final SimpleListenerManager stateChangedListeners = new SimpleListenerManager();
    private static final String DOWNLOADING_MESSAGE;

    static {
        // Builds an HTML label with a spinner image whose file URL is resolved from the
        // resources/images folder relative to the working directory. A MalformedURLException is
        // rethrown as a RuntimeException, which makes loading of the class fail.
        String imageString;
        try {
            imageString = "<img src=\"" + new File("resources" + File.separator + "images", "activity_white.gif").toURL() + "\">";
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        DOWNLOADING_MESSAGE = "<html><table><tr><td>" + imageString + "</td><td>Downloading plugin information...</td></tr></table></html>";
    }

    /**
     * When true, an Info button column is added after the action column.
     */
    private final boolean showInfoButton;
    /**
     * Chooses the single action column that initializeTable adds, and whether the info dialog
     * offers Install.
     */
    private final PluginControl pluginControl;
    /**
     * Passed to the fetch calls in download mode; always false in installed-plugin mode.
     */
    final boolean includeBetaVersions;

    public static final int DEFAULT_WIDTH = 700, DEFAULT_HEIGHT = 440;

    /**
     * These three fields are null only in installed-plugin mode, and
     * downloadAvailablePluginInformation checks for that through updates. In download mode,
     * updates chooses upgrades or new plugins and also chooses the update or install info HTML for
     * each row.
     */
    final EditorPage.AnnouncementType announcementType;
    final Boolean updates;
    final Boolean includeAlreadyAnnouncedVersions;

    /**
     * Status cell values. The tooltip code tells them apart with equals, so each string must stay
     * distinct. The image variants embed icon URLs obtained from IconUtilities.
     */
    private final String STATUS_PRO = "<html><head><2></head><img src=\"" + IconUtilities.createIconUrl(IconUtilities.getIcons("padlock13.png").getOriginalIcon()) + "\"></html>";
    private final String STATUS_BETA = "<html><head><6></head><font color=\"red\"><i>beta</i></font></html>";
    private final String STATUS_NEW = "<html><head><1></head><font color=\"green\"><i>NEW</i></font></html>";
    private final String STATUS_NONE = "<html><head><5></head></html>";
    private final String STATUS_EXCITING = "<html><head><4></head><img src=\"" + IconUtilities.createIconUrl(IconUtilities.getIcons("star16.png").getIcon16()) + "\"></html>";
    private final String STATUS_PAYFOR = "<html><head><3></head><img src=\"" + IconUtilities.createIconUrl(IconUtilities.getIcons("payFor16.png").getIcon16()) + "\"></html>";

    /**
     * Installed-plugin mode: the three download-mode fields stay null and rows are built at once
     * from the given list, so an empty list shows the empty panel.
     */
    public PluginTable(List<PluginInfo> installed, boolean showInfoButton, PluginControl pluginControl) {
        setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
        updates = null;
        includeAlreadyAnnouncedVersions = null;
        announcementType = null;
        this.pluginControl = pluginControl;
        this.showInfoButton = showInfoButton;
        this.includeBetaVersions = false;
        setInstalledPluginsData(installed);
    }

    /**
     * Download mode: updates true means an upgrade list and needs a null announcementType, while
     * updates false means new plugins and needs a non-null one. Either mismatch throws
     * IllegalArgumentException. The table starts empty until data is set or downloaded.
     */
    public PluginTable(boolean showInfoButton, PluginControl pluginControl, boolean includeBetaVersions, boolean updates, EditorPage.AnnouncementType announcementType, boolean includeAlreadyAnnouncedVersions) {
        if(updates &&  announcementType != null ) {
            throw new IllegalArgumentException("announcementType must be null if " + "updates" + " is true");
        }
        if(!updates && announcementType == null) {
            throw new IllegalArgumentException("announcementType must not be null if " + "gs" + " is false");
        }
        this.includeAlreadyAnnouncedVersions = includeAlreadyAnnouncedVersions;

        setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
        this.updates = updates;
        this.announcementType = announcementType;
        this.includeBetaVersions = includeBetaVersions;
        this.pluginControl = pluginControl;
        this.showInfoButton = showInfoButton;
        initializeEmpty();
    }

    /**
     * Each constant maps to one column that initializeTable adds: an Install, Enabled or Update
     * checkbox, or an Uninstall or Install button.
     */
    public enum PluginControl {
        INSTALL,
        UNINSTALL_BUTTON,
        ENABLE,
        UPDATE, INSTALL_BUTTON
    }

    // Marker column classes that select the checkbox renderer and editor registered for each column
    private static final class EnabledCheckboxMarker {}
    private static final class UpdateCheckboxMarker {}
    private static final class InstallCheckboxMarker {}

    /**
     * Column positions are not fixed. The columns list holds the order in which columns were
     * added, and every lookup maps an index to a column through indexOf. An absent column gives
     * -1, which never equals a real index.
     */
    private static final class PluginTableModel extends AbstractTableModel {

        private List<PluginRow> pluginRows;

        private final List<Column> columns = new ArrayList<Column>();

        /**
         * JTable uses the column class to choose the default renderer and editor, and
         * isCellEditable decides editability by it as well.
         */
        private enum Column {
            STATUS(String.class),
            DESCRIPTION(String.class),
            CATEGORIES(String.class),
            INFO(JButton.class),
            UNINSTALL_BUTTON(JButton.class),
            UPDATE(UpdateCheckboxMarker.class),
            INSTALL(InstallCheckboxMarker.class),
            ENABLED(EnabledCheckboxMarker.class),
            INSTALL_BUTTON(JButton.class);

            private final Class columnClass;

            private Column(Class columnClass) {
                this.columnClass = columnClass;
            }

            public Class getColumnClass() {
                return columnClass;
            }
        }

        /**
         * Starts with only DESCRIPTION and CATEGORIES. The rows list is kept as passed in, not
         * copied.
         */
        public PluginTableModel(List<PluginRow> pluginRows) {
            columns.add(Column.DESCRIPTION);
            columns.add(Column.CATEGORIES);
            this.pluginRows = pluginRows;
            this.fireTableDataChanged();
        }

        /**
         * Only the description and categories columns get header text; status, button and checkbox
         * columns get a single space.
         */
        public String getColumnName(int column) {
            if(column == columns.indexOf(Column.DESCRIPTION)) {
                return "Description";
            }
            if(column == columns.indexOf(Column.CATEGORIES)) {
                return "Categories";
            }
            return " ";
        }

        /**
         * Each add method appends to the end and fires a structure change, so the order of calls
         * in initializeTable sets the left-to-right order of the columns.
         */
        private void addInfoColumn() {
            columns.add(Column.INFO);
            this.fireTableStructureChanged();
        }

        private void addUninstallColumn() {
            columns.add(Column.UNINSTALL_BUTTON);
            this.fireTableStructureChanged();
        }

        private void addInstallColumn() {
            columns.add(Column.INSTALL);
            this.fireTableStructureChanged();
        }

        public void addInstallButtonColumn() {
            columns.add(Column.INSTALL_BUTTON);
            this.fireTableStructureChanged();
        }

        private void addEnabledColumn() {
            columns.add(Column.ENABLED);
            this.fireTableStructureChanged();
        }

        private void addUpdateColumn() {
            columns.add(Column.UPDATE);
            this.fireTableStructureChanged();
        }

        /**
         * Inserting at position 0 moves every other column one place right, for example
         * DESCRIPTION from 0 to 1; removing STATUS shifts them back.
         */
        public void setStatusVisible(boolean visible) {
            if(visible) {
                columns.add(0, Column.STATUS);
            }
            else {
                columns.remove(Column.STATUS);
            }
            this.fireTableStructureChanged();
        }

        public int getRowCount() {
            return pluginRows.size();
        }

        public int getColumnCount() {
            return columns.size();
        }

        /**
         * Delegates to the column lookup below. A null result is rejected with
         * IllegalArgumentException naming the column header and the plugin, so every cell shown
         * must have a non-null value.
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            PluginRow row = pluginRows.get(rowIndex);
            Object returnValue = getValueAt(columnIndex, row);
            if(returnValue != null) {
                return returnValue;
            }
            String columnName = getColumnName(columnIndex);
            if(columnName == null) {
                throw new IllegalArgumentException("Unknown column in plugin table: " + columnIndex);
            }
            throw new IllegalArgumentException("Null value in PluginRow: Column " + columnName + " of " + row.getName());
        }

        /**
         * Checkbox columns return autoboxed Booleans, and button columns return the row's own
         * JButton for the button renderer to draw.
         */
        private Object getValueAt(int columnIndex, PluginRow row) {
            if(columnIndex == columns.indexOf(Column.DESCRIPTION)) {
                return row.getHtml();
            }
            else if(columnIndex == columns.indexOf(Column.STATUS)) {
                return row.getStatus();
            }
            else if(columnIndex == columns.indexOf(Column.CATEGORIES)) {
                return row.getCategories();
            }
            else if(columnIndex == columns.indexOf(Column.INSTALL)) {
                return row.isInstallSelected();
            }
            else if(columnIndex == columns.indexOf(Column.ENABLED)) {
                return row.isEnabled();
            }
            else if(columnIndex == columns.indexOf(Column.UPDATE)) {
                return row.isUpdateSelected();
            }
            else if(columnIndex == columns.indexOf(Column.INFO)) {
                return row.getInfoButton();
            }
            else if(columnIndex == columns.indexOf(Column.UNINSTALL_BUTTON)) {
                return row.getUninstallButton();
            }
            else if(columnIndex == columns.indexOf(Column.INSTALL_BUTTON)) {
                return row.getInstallButton();
            }
            return null;
        }

        private PluginRow getPluginAt(int i) {
            return pluginRows.get(i);
        }

        /**
         * Only the three checkbox columns accept edits; values for any other column are ignored.
         * The cast expects the Boolean that the checkbox editor supplies.
         */
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            PluginRow row = pluginRows.get(rowIndex);
            if(columnIndex == columns.indexOf(Column.INSTALL)) {
                row.setInstallSelected((Boolean)value);
            }
            else if(columnIndex == columns.indexOf(Column.ENABLED)) {
                row.setEnabled((Boolean)value);
            }
            else if(columnIndex == columns.indexOf(Column.UPDATE)) {
                row.setUpdateSelected((Boolean)value);
            }
        }

        /**
         * Button columns are editable so that their editor receives the mouse clicks. Checkbox
         * columns are editable through their marker classes, and text columns are read-only.
         */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return getColumnClass(columnIndex) == JButton.class
                    || getColumnClass(columnIndex) == InstallCheckboxMarker.class
                    || getColumnClass(columnIndex) == UpdateCheckboxMarker.class
                    || getColumnClass(columnIndex) == EnabledCheckboxMarker.class;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return columns.get(columnIndex).getColumnClass();
        }

        /**
         * Each index getter returns -1 when that column is absent, and initializeTable uses this
         * to decide whether to size a button column.
         */
        public int getInfoIndex() {
            return columns.indexOf(Column.INFO);
        }

        public int getUninstallIndex() {
            return columns.indexOf(Column.UNINSTALL_BUTTON);
        }

        public int getInstallIndex() {
            return columns.indexOf(Column.INSTALL_BUTTON);
        }

        public int getStatusIndex() {
            return columns.indexOf(Column.STATUS);
        }

        public int getDescriptionIndex() {
            return columns.indexOf(Column.DESCRIPTION);
        }

        public int getCategoriesIndex() {
            return columns.indexOf(Column.CATEGORIES);
        }

        /**
         * Reads the first checkbox column present, checking ENABLED, then INSTALL, then UPDATE. It
         * throws IllegalStateException when the table has only button columns. Keys are each row's
         * installed plugin.
         */
        public Map<PluginInfo, Boolean> getInstalledPluginStates() {
            Map<PluginInfo, Boolean> pluginEnableMap = new HashMap<PluginInfo, Boolean>();
            for (PluginRow pluginRow : pluginRows) {
                Boolean enabled;
                if (columns.contains(Column.ENABLED)) {
                    enabled = pluginRow.isEnabled();
                } else if (columns.contains(Column.INSTALL)) {
                    enabled = pluginRow.isInstallSelected();
                } else if (columns.contains(Column.UPDATE)) {
                    enabled = pluginRow.isUpdateSelected();
                } else {
                    throw new IllegalStateException("No checkboxes in the table");
                }
                pluginEnableMap.put(pluginRow.getInstalledPlugin(), enabled);
            }
            return pluginEnableMap;
        }

        /**
         * Chooses the checkbox column the same way as above, but keys the map by each row's
         * downloadable plugin.
         */
        public Map<PluginDescription.DownloadablePlugin, Boolean> getDownloadablePluginStates() {
            Map<PluginDescription.DownloadablePlugin, Boolean> pluginEnableMap = new HashMap<PluginDescription.DownloadablePlugin, Boolean>();
            for (PluginRow pluginRow : pluginRows) {
                Boolean enabled;
                if (columns.contains(Column.ENABLED)) {
                    enabled = pluginRow.isEnabled();
                } else if (columns.contains(Column.INSTALL)) {
                    enabled = pluginRow.isInstallSelected();
                } else if (columns.contains(Column.UPDATE)) {
                    enabled = pluginRow.isUpdateSelected();
                } else {
                    throw new IllegalStateException("No checkboxes in the table");
                }
                pluginEnableMap.put(pluginRow.getDownloadablePlugin(), enabled);
            }
            return pluginEnableMap;
        }
    }

    /**
     * An inner class, so its buttons and info dialog can reach the table's listeners,
     * pluginControl, updates and status strings. A row built from an installed plugin has a null
     * downloadable plugin, and the reverse also holds; the buttons check this before acting.
     */
    private final class PluginRow {
        private final String html;
        private final String description;
        private boolean enabled;
        /**
         * Update checkboxes start ticked and install checkboxes start clear.
         */
        private boolean updateSelected = true;
        private boolean installSelected = false;
        private final String name;

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getHtml() {
            return html;
        }

        public String getCategories() {
            return categories;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isUpdateSelected() {
            return updateSelected;
        }

        public boolean isInstallSelected() {
            return installSelected;
        }

        private final String infoHtml;
        private final String categories;
        private final String status;
        private final PluginInfo installedPlugin;
        private final PluginDescription.DownloadablePlugin downloadablePlugin;

        /**
         * Each row owns its buttons. The table draws them through the button renderer, and clicks
         * reach these actions through the button editor.
         */
        private final JButton infoButton = new JButton(new AbstractAction("Info") {
            public void actionPerformed(ActionEvent e) {
                showInfoDialog();
            }
        });

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Forwards to the uninstall listener. It throws if the row was not built from an installed
         * plugin or if no listener is set.
         */
        private final JButton uninstallButton = new JButton(new AbstractAction("Uninstall") {
            public void actionPerformed(ActionEvent e) {
                if(installedPlugin == null) {
                    throw new IllegalStateException("Uninstall button should only be available for installed plugins");
                }
                if(uninstallClickedListener == null) {
                    throw new IllegalStateException("plugin uninstalled listener has not been set");
                }
                uninstallClickedListener.uninstall(installedPlugin);
            }
        });
        /**
         * Calls the install listener, then relabels the button and disables it. The setEnabled
         * call resolves to the action's own inherited method, not the row's, so the action is
         * disabled and the button bound to it is disabled with it; a second click then does
         * nothing.
         */
        private final JButton installButton = new JButton(new AbstractAction("Install") {
            public void actionPerformed(ActionEvent e) {
                if(downloadablePlugin == null) {
                    throw new IllegalStateException("Install button should only be available for downloadable plugins");
                }
                if(installClickedListener == null) {
                    throw new IllegalStateException("plugin installed listener has not been set");
                }
                installClickedListener.install(downloadablePlugin);
                installButton.setText("Installing");
                setEnabled(false);
            }
        });

        public void setUpdateSelected(boolean updateSelected) {
            this.updateSelected = updateSelected;
        }

        public void setInstallSelected(boolean installSelected) {
            this.installSelected = installSelected;
        }

        /**
         * Builds the row from an installed plugin. The description HTML gets a restart note when
         * isLoaded is true, and status and categories are empty.
         */
        public PluginRow(PluginInfo installedPlugin) {
            GeneiousPlugin plugin = installedPlugin.getPlugin();
            name = plugin.getName();
            this.html = "<html><b>" + plugin.getName() + "</b>: " + (installedPlugin.isLoaded() ? "<i>Restart required.</i> " : "") + "<font color=\"#777777\">" + plugin.getDescription() + "</font></html>";
            description = plugin.getDescription();
            // Enabled starts from the plugin's current enabled state.
            enabled = PluginManager.isPluginEnabled(installedPlugin.getPluginClassName());
            String pluginDetailsText = PluginDetailsText.getDetails(plugin);
            String infoHtml = "<html><b>" + plugin.getName() + "</b><br>";
            infoHtml += "Authors: " + plugin.getAuthors() + "<br><br>";
            infoHtml += plugin.getDescription() + "<br><br>";

            // Extra details are added only when they exist and differ from the plain description,
            // so the dialog never shows the same text twice.
            if(pluginDetailsText != null && !pluginDetailsText.equals(this.description)) {
                infoHtml += pluginDetailsText + "<br><br>";
            }
            this.infoHtml = infoHtml + "Version: " + plugin.getVersion() + "</html>";
            this.status = "";
            this.categories = "";
            this.installedPlugin = installedPlugin;
            this.downloadablePlugin = null;
            configureButtons();
        }

        public JButton getInfoButton() {
            return infoButton;
        }

        public JButton getUninstallButton() {
            return uninstallButton;
        }

        public String getStatus() {
            return status;
        }

        public JButton getInstallButton() {
            return installButton;
        }

        public PluginInfo getInstalledPlugin() {
            return installedPlugin;
        }

        public PluginDescription.DownloadablePlugin getDownloadablePlugin() {
            return downloadablePlugin;
        }

        /**
         * Builds the row from a downloadable plugin. The status is the first match in the order
         * pay-for, pro-only without a pro license, beta, new, exciting, none. For example, a
         * commercial beta plugin shows the pay-for icon, not beta.
         */
        public PluginRow(PluginDescription.DownloadablePlugin plugin, boolean isInstalling) {
            PluginDescription pluginDescription = plugin.getPluginDescription();
            name = pluginDescription.getName();
            this.html = "<html><b>" + pluginDescription.getName() + "</b>: " + "<font color=\"#777777\">" + pluginDescription.getDescription() + "</font></html>";
            description = pluginDescription.getDescription();
            this.downloadablePlugin = plugin;
            this.installedPlugin = null;
            // The whole number of days since release comes from the integer division below. A
            // release date in the future gives a negative count and so also counts as NEW.
            long timeSinceReleaseMillis = new Date().getTime() - pluginDescription.getReleaseDate().getTime();
            if(pluginDescription.isCommercial()) {
                status = STATUS_PAYFOR;
            } else if(pluginDescription.requiresPro() && !License.isProVersion()) {
                status = STATUS_PRO;
            } else if(downloadablePlugin.isBeta()) {
                status = STATUS_BETA;
            } else if(timeSinceReleaseMillis / 1000 / 60 / 60 / 24 < NEW_THRESHOLD) {
                status = STATUS_NEW;
            } else if(pluginDescription.isExciting()) {
                status = STATUS_EXCITING;
            }
            else {
                status = STATUS_NONE;
            }
            enabled = false;
            this.categories = pluginDescription.getCategories();
            // updates is null in installed mode, so this equals check falls through to the install
            // info in that case.
            if (Boolean.TRUE.equals(updates)) {
                this.infoHtml = plugin.getUpdateInfoHtml();
            } else {
                this.infoHtml = plugin.getInstallInfoHtml();
            }

            // A plugin already in the install queue shows a disabled Installing button after a
            // reload, matching the state a click would leave.
            if(isInstalling) {
                installButton.setText("Installing");
                installButton.setEnabled(false);
            }

            configureButtons();
        }

        /**
         * The info and uninstall buttons get negative side margins so they fit narrow fixed-width
         * columns; the install button keeps zero margins.
         */
        private void configureButtons() {
            styleButton(infoButton, new Insets(0, -10, 0, -10));
            styleButton(uninstallButton, new Insets(0, -10, 0, -10));
            styleButton(installButton, new Insets(0, 0, 0, 0));
        }

        /**
         * Buttons are made non-focusable and draw no rollover or focus ring, since they are
         * painted inside table cells.
         */
        private void styleButton(JButton button, Insets margin) {
            button.setFocusable(false);
            button.setRolloverEnabled(false);
            button.setFocusPainted(false);
            button.setMargin(margin);
        }

        /**
         * Shows infoHtml with a Close button, plus Install in INSTALL_BUTTON mode. Choosing
         * Install clicks the row's install button, which runs the same path as a direct click.
         */
        void showInfoDialog() {
            String close = "Close";
            String install = "Install";
            String[] buttons = new String[]{ close };
            if(pluginControl == PluginControl.INSTALL_BUTTON) {
                buttons = new String[] { install, close};
            }
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(buttons, "Plugin Info", table, Dialogs.DialogIcon.NO_ICON);
            options.setDefaultButton(close);

            if(Dialogs.showDialog(options, infoHtml).equals(install)) {
                installButton.doClick(0);
            }
        }
    }

    /**
     * One checkbox is reconfigured and returned for every cell. Unselected rows alternate the even
     * and odd row colours by view row number, and a null value is drawn unchecked.
     */
    private static class CheckboxRenderer extends DefaultTableCellRenderer {
        private final JCheckBox checkBox;

        public CheckboxRenderer(String title) {
            checkBox = new JCheckBox(title);
            checkBox.setBackground(Color.white);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // A null table is replaced with a fresh GTable only so its colours can be read.
            if (table == null) {
                table = new GTable();
            }

            if (isSelected) {
                checkBox.setBackground(table.getSelectionBackground());
                checkBox.setForeground(table.getSelectionForeground());
            }
            else {
                checkBox.setForeground(table.getForeground());
                if((row % 2) == 0) {
                    checkBox.setBackground(BaseCellRenderer.EVEN_ROW_COLOR);
                }
                else {
                    checkBox.setBackground(BaseCellRenderer.ODD_ROW_COLOR);
                }
            }

            Boolean checked = (Boolean)value;
            if(checked == null) {
                checked = Boolean.FALSE;
            }
            checkBox.setSelected(checked);

            return checkBox;
        }
    }

    /**
     * Non-static so it can fire the outer table's state-changed listeners. A change listener sees
     * every change of the button model, such as pressed or armed, so it can fire several times per
     * click.
     */
    private class CheckboxEditor extends DefaultCellEditor {
        public CheckboxEditor(String title) {
            super(new JCheckBox(title));
            ((JCheckBox)getComponent()).setOpaque(true);
            ((JCheckBox)getComponent()).addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    PluginTable.this.stateChangedListeners.fire();
                }
            });
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {

            if (table == null) {
                table = new GTable();
            }

            // The superclass sets the checkbox from the value; only the colours are adjusted here,
            // matching the renderer so a cell looks the same while it is being edited.
            Component comp = super.getTableCellEditorComponent(table, value, isSelected, row, column);
            if (isSelected) {
                comp.setBackground(table.getSelectionBackground());
                comp.setForeground(table.getSelectionForeground());
            }
            else {
                comp.setForeground(table.getForeground());
                if ((row % 2) == 0) {
                    comp.setBackground(BaseCellRenderer.EVEN_ROW_COLOR);
                }
                else {
                    comp.setBackground(BaseCellRenderer.ODD_ROW_COLOR);
                }
            }

            return comp;
        }
    }

    /**
     * One label is shared by all text cells; the centred variant is used for the status column.
     */
    private static class StringRenderer extends DefaultTableCellRenderer {
        private JLabel comp = new JLabel();

        public StringRenderer(boolean centre) {
            comp.setOpaque(true);
            if (centre) {
                comp.setHorizontalAlignment(SwingConstants.CENTER);
            }
            boolean isWindows = SystemUtilities.isWindows();
            // Outer empty padding is 2 pixels on the left unless centred, and 2 on the right on
            // Windows. The inner matte border is a 1-pixel light gray line on the right that acts
            // as a column divider.
            comp.setBorder(new CompoundBorder(
                    new EmptyBorder(0, centre ? 0 : 2, 0, isWindows ? 2 : 0),
                    new MatteBorder(0, 0, 0, 1, Color.lightGray)
            ));
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (table == null) {
                table = new GTable();
            }

            // Description and status values are HTML strings, which the label renders as markup.
            if (value != null) {
                comp.setText(value.toString());
            }
            if (isSelected) {
                comp.setBackground(table.getSelectionBackground());
                comp.setForeground(table.getSelectionForeground());
            }
            else if ((row % 2) == 0) {
                comp.setBackground(BaseCellRenderer.EVEN_ROW_COLOR);
            }
            else {
                comp.setBackground(BaseCellRenderer.ODD_ROW_COLOR);
            }
            if (!isSelected) {
                comp.setForeground(table.getForeground());
            }

            return comp;
        }
    }

    public void setPluginInstalledListener(InstallListener installListener) {
        this.installClickedListener = installListener;
    }

    /**
     * Callback for the row Install buttons and for the Install choice in the info dialog.
     */
    public static abstract class InstallListener {
        public abstract void install(PluginDescription.DownloadablePlugin plugin);
    }

    public void setPluginUninstalledListener(UninstallListener uninstallListener) {
        this.uninstallClickedListener = uninstallListener;
    }

    /**
     * Callback for the row Uninstall buttons.
     */
    public static abstract class UninstallListener {
        public abstract void uninstall(PluginInfo plugin);
    }

    /**
     * Rebuilds the whole table from installed plugins, with no status column. An empty list
     * switches to the empty panel and fires no listeners.
     */
    public void setInstalledPluginsData(List<PluginInfo> installed) {
        if(installed.isEmpty()) {
            initializeEmpty();
            return;
        }

        List<PluginTable.PluginRow> tableData = new ArrayList<PluginTable.PluginRow>();
        for (PluginInfo plugin : installed) {
            tableData.add(new PluginTable.PluginRow(plugin));
        }
        initializeTable(tableData, false);
        stateChangedListeners.fire();
    }

    /**
     * Rebuilds the table from downloadable plugins, with the status column shown. installQueue
     * marks the rows whose install button starts disabled. An empty list shows the empty panel
     * without firing listeners.
     */
    public void setDownloadablePluginsData(List<PluginDescription.DownloadablePlugin> downloadablePlugins, Set<PluginDescription.DownloadablePlugin> installQueue) {
        if(downloadablePlugins.isEmpty()) {
            initializeEmpty();
            return;
        }

        List<PluginTable.PluginRow> tableData = new ArrayList<PluginTable.PluginRow>();
        for (PluginDescription.DownloadablePlugin plugin : downloadablePlugins) {
            boolean isInInstallQueue = installQueue.contains(plugin);
            tableData.add(new PluginTable.PluginRow(plugin, isInInstallQueue));
        }
        initializeTable(tableData, true);
        stateChangedListeners.fire();
    }

    /**
     * Accepts HTML, as used for the downloading and error messages.
     */
    public void setEmptyMessage(String message) {
        emptyLabel.setText(message);
    }

    /**
     * Replaces the table with a fresh GTable that has no rows, and puts emptyLabel in a white
     * panel in place of any earlier table.
     */
    private void initializeEmpty() {
        table = new GTable();

        emptyLabel.setForeground(Color.gray);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Color.white);
        panel.add(emptyLabel);
        setViewportView(panel);
    }

    /**
     * Only valid in download mode. The message is replaced only when the table has no rows, so a
     * list already on screen stays visible while a refresh runs.
     */
    public void downloadAvailablePluginInformation(final Set<PluginDescription.DownloadablePlugin> installQueue) {
        if(updates == null) {
            throw new IllegalStateException("This table was constructed from installed plugins, downloadPluginInformation cannot be called.");
        }

        if(table.getRowCount() == 0) {
            setEmptyMessage(DOWNLOADING_MESSAGE);
        }

        // The fetch runs off the event thread. Its result or error is handed back through
        // invokeLater, since Swing components must be changed on that thread.
        Thread thread = new Thread("Download available plugin information") {
            @Override
            public void run() {
                try {
                    // updates chooses between upgrades and new plugins. Both calls pass the beta
                    // and already-announced flags, and the new-plugin call also passes the
                    // announcement type.
                    final List<PluginDescription.DownloadablePlugin> downloadablePlugins = updates.booleanValue() ?
                            EditorPage.fetchAvailableUpgrades(includeBetaVersions, includeAlreadyAnnouncedVersions.booleanValue()) :
                            EditorPage.fetchNewPlugins(includeBetaVersions, announcementType, includeAlreadyAnnouncedVersions.booleanValue());
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // The empty message is set first so that, if the fetched list is
                            // empty, the panel shown by setDownloadablePluginsData already has the
                            // right text.
                            setEmptyMessage(updates.booleanValue() ? "No plugin updates available" : "No new plugins available");
                            setDownloadablePluginsData(downloadablePlugins, installQueue);
                        }
                    });
                } catch (final IOException e) {
                    // Only IOException is reported in the label; its stack trace also goes to
                    // standard error.
                    e.printStackTrace();
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            setEmptyMessage("<html>Failed to download plugin information:<br>" + e.getMessage() + "</html>");
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Builds a new model, sorter and table on each call. Column order comes from the calls below.
     * For example, status visible with INSTALL_BUTTON and the Info button gives STATUS 0,
     * DESCRIPTION 1, CATEGORIES 2, INSTALL_BUTTON 3 and INFO 4.
     */
    private void initializeTable(final List<PluginRow> data, final boolean isStatusVisible) {
        final PluginTableModel model = new PluginTableModel(data);
        final TableSorter sorter = new TableSorter(model);
        table = new GTable(sorter) {
            // Chooses the tooltip by column. View rows are mapped to model rows through the
            // sorter. Column indices can be compared with model indices directly because
            // reordering is turned off further down.
            public String getToolTipText(MouseEvent e) {
                Point p = e.getPoint();
                int row = rowAtPoint(p);
                int col = getColumnModel().getColumnIndexAtX(p.x);;
                if (col == getPluginTableModel().getDescriptionIndex()) {
                    String desc = model.getPluginAt(sorter.modelIndex(row)).getDescription();
                    // An empty description gives no tooltip.
                    return desc.length() == 0 ? null : formatDescriptionForTooltip(desc);
                }
                else if(col == getPluginTableModel().getCategoriesIndex()) {
                    return model.getPluginAt(sorter.modelIndex(row)).getCategories();
                }
                else if(col == getPluginTableModel().getStatusIndex()) {
                    // The status value is read through the table itself, which already works in
                    // view rows.
                    String statusText = (String)this.getValueAt(row, col);
                    if(statusText.equals(STATUS_BETA)) {
                        return "<html><b>Beta</b>: A beta version may be made available prior to the official release for the purposes of testing.</html>";
                    }
                    if(statusText.equals(STATUS_NEW)) {
                        return "<html><b>New</b>: A plugin release in the last 14 days.";
                    }
                    if(statusText.equals(STATUS_PRO)) {
                        return "<html><b>Restricted</b>: This plugin will be restricted because you don't have an active license.";
                    }
                    if(statusText.equals(STATUS_EXCITING)) {
                        // The exciting label is the announcement type's text with its first letter
                        // capitalised.
                        String formatted = EditorPage.AnnouncementType.CHECK_FOR_EXCITING_ONLY.toString();
                        String capitalizedFirstLetter = formatted.substring(0, 1).toUpperCase() + formatted.substring(1);
                        return "<html><b>" + capitalizedFirstLetter + "</b>: " + EditorPage.AnnouncementType.CHECK_FOR_EXCITING_ONLY.getDescription();
                    }
                    if(statusText.equals(STATUS_PAYFOR)) {
                        return "<html><b>Pay-for</b>: This plugin requires its own separately purchased license (trial may be available)";
                    }
                }
                return null;
            }
        };
        // Outside macOS the row height is raised to at least the font height, so text is not
        // clipped.
        if(!SystemUtilities.isMac()) {
            int preferredRowHeight = table.getFontMetrics(table.getFont()).getHeight();
            table.setRowHeight(Math.max(preferredRowHeight, table.getRowHeight()));
        }
        sorter.setTableHeader(table.getTableHeader());

        // Status must be inserted before the control and info columns are added, so that those
        // columns land after CATEGORIES.
        getPluginTableModel().setStatusVisible(isStatusVisible);


        switch(pluginControl) {
            case INSTALL:
                getPluginTableModel().addInstallColumn();
                break;
            case INSTALL_BUTTON:
                getPluginTableModel().addInstallButtonColumn();
                break;
            case ENABLE:
                getPluginTableModel().addEnabledColumn();
                break;
            case UNINSTALL_BUTTON:
                getPluginTableModel().addUninstallColumn();
                break;
            case UPDATE:
                getPluginTableModel().addUpdateColumn();
                break;

        }
        if(showInfoButton) {
            getPluginTableModel().addInfoColumn();
        }

        // Renderers and editors are registered by column class, so each marker class routes its
        // checkbox column to its own titled checkbox.
        table.setDefaultRenderer(JButton.class, new ButtonEditorRenderer());
        table.setDefaultEditor(JButton.class, new ButtonEditorRenderer());
        table.setDefaultRenderer(EnabledCheckboxMarker.class, new CheckboxRenderer("Enabled"));
        table.setDefaultEditor(EnabledCheckboxMarker.class, new CheckboxEditor("Enabled"));
        table.setDefaultRenderer(InstallCheckboxMarker.class, new CheckboxRenderer("Install"));
        table.setDefaultEditor(InstallCheckboxMarker.class, new CheckboxEditor("Install"));
        table.setDefaultRenderer(UpdateCheckboxMarker.class, new CheckboxRenderer("Update"));
        table.setDefaultEditor(UpdateCheckboxMarker.class, new CheckboxEditor("Update"));
        table.setDefaultRenderer(String.class, new StringRenderer(false));

        if(showInfoButton) {
            adjustColumnWidth("Info", getPluginTableModel().getInfoIndex());
        }

        // The status column gets centred text and a fixed width of 40 scaled pixels.
        if (isStatusVisible) {
            table.getColumnModel().getColumn(getPluginTableModel().getStatusIndex()).setCellRenderer(new StringRenderer(true));
            int preferredWidth = (int)(40 * GuiUtilities.getScaleFactor());
            table.getColumnModel().getColumn(getPluginTableModel().getStatusIndex()).setPreferredWidth(preferredWidth);
            table.getColumnModel().getColumn(getPluginTableModel().getStatusIndex()).setMinWidth(preferredWidth);
            table.getColumnModel().getColumn(getPluginTableModel().getStatusIndex()).setMaxWidth(preferredWidth);
        }
        // Description takes the spare width, while categories keeps at least 100 pixels.
        table.getColumnModel().getColumn(getPluginTableModel().getDescriptionIndex()).setPreferredWidth(1000);
        table.getColumnModel().getColumn(getPluginTableModel().getCategoriesIndex()).setPreferredWidth(100);
        table.getColumnModel().getColumn(getPluginTableModel().getCategoriesIndex()).setMinWidth(100);
        // Starts just after CATEGORIES. The remaining checkbox columns get a fixed 82 pixels,
        // while button columns are skipped here and sized to their label below.
        for (int i = (isStatusVisible ? 3 : 2); i < table.getColumnModel().getColumnCount(); i++) {
            if(i == getPluginTableModel().getInfoIndex() || i == getPluginTableModel().getUninstallIndex() || i == getPluginTableModel().getInstallIndex()) {
                continue;
            }
            table.getColumnModel().getColumn(i).setPreferredWidth(82);
            table.getColumnModel().getColumn(i).setMinWidth(82);
            table.getColumnModel().getColumn(i).setMaxWidth(82);
        }

        if(getPluginTableModel().getUninstallIndex() > -1) {
            adjustColumnWidth("Uninstall", getPluginTableModel().getUninstallIndex());
        }
        if(getPluginTableModel().getInstallIndex() > -1) {
            adjustColumnWidth("Install", getPluginTableModel().getInstallIndex());
        }

        // Zero spacing lets the renderers' own borders draw the grid lines.
        table.setIntercellSpacing(new Dimension(0, 0));
        table.getTableHeader().setResizingAllowed(true);
        table.getTableHeader().setReorderingAllowed(false);

        setViewportView(table);
        setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // In the sort call below, index 1 is DESCRIPTION when the status column is shown and
        // CATEGORIES otherwise.
        getViewport().setBackground(Color.WHITE);

        // sort ascending by the second column
        sorter.setSortingStatus(1, 1);
        // A double-click anywhere in a row opens that row's info dialog, mapping the view row to
        // the model row through the sorter.
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if(e.getClickCount() >= 2) {
                    Point p = e.getPoint();
                    int row = table.rowAtPoint(p);
                    model.getPluginAt(sorter.modelIndex(row)).showInfoDialog();
                }
            }
        });
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Repaints on focus change so the selection colours are redrawn.
        table.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                repaint();
            }

            public void focusLost(FocusEvent e) {
                repaint();
            }
        });
    }

    /**
     * Returns null when there is no table or its model is not a TableSorter.
     * getInstalledPluginStates and getDownloadablePluginStates turn that null into an empty map.
     */
    private PluginTableModel getPluginTableModel() {
        if(table == null) {
            return null;
        }
        TableModel model = table.getModel();
        if(model == null || !(model instanceof TableSorter)) {
            return null;
        }
        return (PluginTableModel)((TableSorter)model).getTableModel();
    }

    /**
     * Never shown; it is used only to measure the preferred width of a button with a given label.
     */
    private static final JButton REF_BUTTON = new JButton(new AbstractAction("") {
        public void actionPerformed(ActionEvent e) {
            // do nothing
        }
    });
    /**
     * Fixes a column to the width of a button showing the given text, setting the minimum, maximum
     * and preferred widths so the column cannot be resized.
     */
    private void adjustColumnWidth(String text, int columnIndex) {
        REF_BUTTON.setText(text);
        int width = (int)REF_BUTTON.getPreferredSize().getWidth();
        table.getColumnModel().getColumn(columnIndex).setMinWidth(width);
        table.getColumnModel().getColumn(columnIndex).setMaxWidth(width);
        table.getColumnModel().getColumn(columnIndex).setPreferredWidth(width);
    }

    /**
     * Strips tags and wraps the text in html tags. Then, every 100 characters, it replaces the
     * next space with a line break. A 250-character description becomes 263 characters with both
     * tags. The first break replaces the space at or after index 100, the next search starts at
     * 200, and the loop re-reads the growing length each time.
     */
    private static String formatDescriptionForTooltip(String description) {
        description = stripHtmlTags(description);
        String dummyDescription = "<html>" + description + "</html>";
        for(int i=100; i < dummyDescription.length(); i+=100) {
            int nextSpace = dummyDescription.indexOf(" ", i);
            if(nextSpace != -1) {
                dummyDescription = dummyDescription.substring(0, nextSpace) + "<br>" + dummyDescription.substring(nextSpace + 1, dummyDescription.length());
            }
        }
        return dummyDescription;
    }

    /**
     * Keeps only the text outside angle-bracket tags, so a<b>c</b>d gives acd. When a '<' has no
     * closing '>', the text from that '<' onward is dropped, so ab<cd gives ab.
     */
    private static String stripHtmlTags(String description) {
        String stripped = "";
        int lastClose = 0;
        int nextOpen = 0;
        while((nextOpen = description.indexOf('<', lastClose)) != -1) {
            stripped += description.substring(lastClose, nextOpen);
            lastClose = description.indexOf('>', nextOpen);
            if(lastClose == -1) {
                break;
            }
            lastClose++;
        }

        if(lastClose != -1) {
            stripped += description.substring(lastClose, description.length());
        }
        return stripped;
    }

    /**
     * Registered listeners hear about data loads and checkbox edits.
     */
    public void addStateChangedListener(SimpleListener l) {
        stateChangedListeners.add(l);
    }

    public void removeStateChangeListener(SimpleListener l) {
        stateChangedListeners.remove(l);
    }

    /**
     * Returns an empty map in the empty view. Otherwise the model's choice of checkbox column
     * applies, and it throws when there is none.
     */
    public Map<PluginInfo, Boolean> getInstalledPluginStates() {
        if(getPluginTableModel() == null) {
            return Collections.emptyMap();
        }
        return getPluginTableModel().getInstalledPluginStates();
    }

    /**
     * Same behaviour as getInstalledPluginStates, but keyed by downloadable plugin.
     */
    public Map<PluginDescription.DownloadablePlugin, Boolean> getDownloadablePluginStates() {
        if(getPluginTableModel() == null) {
            return Collections.emptyMap();
        }
        return getPluginTableModel().getDownloadablePluginStates();
    }
}
