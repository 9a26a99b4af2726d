/*
 * Edits the list of wrapper options behind a plugin and keeps the plugin data in sync with it. The
 * options live in the `optionItems` list, which the JList shows through `OptionListModel`. The
 * toolbar actions, and a double-click on the list, change that list only through the model. After
 * each change `refreshOptions` rebuilds an `Options` object and pushes it to `WrapperPluginData`,
 * together with per-name alphabet, platform and category maps. When both nucleotide and protein
 * are supported, an extra alphabet-specific panel is shown, and its changes trigger the same
 * refresh.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.virion.jam.util.SimpleListener;

public class WrapperPluginEditorPage3 extends SettingsPanelHolder {
    private GeneiousAction addAction = new GeneiousAction("Add...", "Add a new option", StandardIcons.plus.getIcons()) {
        public void actionPerformed(ActionEvent actionEvent) {
            // The dialog gets two inputs: whether more than one alphabet is supported, and the
            // names already in use by existing options.
            OptionCreationOptions options = new OptionCreationOptions(pluginData.getSupportedAlphabets().size() > 1, collectOptionNames());
            if (Dialogs.showOptionsDialog(options, "Add Option", false)) {
                listModel.add(options.createOption());
                refreshOptions();
                updateButtonStates();
            }
        }
    };

    /**
     * A new set is built on each call, so callers can change it freely without touching
     * `optionItems`.
     */
    private Set<String> collectOptionNames() {
        Set<String> result = new HashSet<String>();
        for (WrapperOption optionItem : optionItems) {
            result.add(optionItem.getName());
        }
        return result;
    }

    private GeneiousAction editAction = new GeneiousAction("Edit...", "edit the selected option", StandardIcons.edit.getIcons()) {
        public void actionPerformed(ActionEvent actionEvent) {
            int index = optionList.getSelectedIndex();
            // The index is -1 when nothing is selected, which can also happen when a double-click
            // calls this action.
            if (index < 0) {
                return;
            }
            WrapperOption wrapperOption = listModel.get(index);
            Set<String> allNames = collectOptionNames();
            // The option's own name is taken out of the set, so keeping its current name is not
            // passed to the dialog as a name already used.
            allNames.remove(wrapperOption.getName());
            OptionCreationOptions options = new OptionCreationOptions(
                    wrapperOption,
                    pluginData.getSupportedAlphabets().size() > 1,
                    allNames);
            if(Dialogs.showOptionsDialog(options, "Edit Option", false)) {
                // The option is replaced at the same index, so its position is kept. The item
                // count and selection do not change, so the button states are not recomputed here.
                listModel.set(index, options.createOption());
                refreshOptions();
            }
        }
    };

    private GeneiousAction deleteAction = new GeneiousAction("Delete", "Deletes the selected option", StandardIcons.delete.getIcons()) {
        public void actionPerformed(ActionEvent actionEvent) {
            int index = optionList.getSelectedIndex();
            if (index < 0) {
                return;
            }
            // Removing an item can change both the selection and the count, so the button states
            // are checked again below.
            listModel.remove(index);
            refreshOptions();
            updateButtonStates();
        }
    };

    private GeneiousAction moveUpAction = new GeneiousAction("Move up", "", StandardIcons.upArrow.getIcons()) {
        public void actionPerformed(ActionEvent actionEvent) {
            int selectedIndex = optionList.getSelectedIndex();
            if(selectedIndex < 0) {
                return;
            }
            // This relies on `updateButtonStates` turning this action off at index 0. For example,
            // if item 2 is selected, it swaps with item 1 and the selection moves to 1, which
            // fires the selection listener.
            listModel.swap(selectedIndex, selectedIndex-1);
            optionList.setSelectedIndex(selectedIndex-1);
            refreshOptions();
        }
    };

    private GeneiousAction moveDownAction = new GeneiousAction("Move down", "", StandardIcons.downArrow.getIcons()) {
        public void actionPerformed(ActionEvent actionEvent) {
            int selectedIndex = optionList.getSelectedIndex();
            if(selectedIndex < 0) {
                return;
            }
            // Enabling follows `index < size - 1`. For example, with 3 items and index 1 selected,
            // items 1 and 2 swap and the selection moves to 2, after which the action turns off.
            listModel.swap(selectedIndex, selectedIndex+1);
            optionList.setSelectedIndex(selectedIndex+1);
            refreshOptions();
        }
    };

    /**
     * The plugin data is rebuilt from scratch out of `optionItems`. An option gets an alphabet or
     * platform entry only when its list differs from the full list. For example, an option limited
     * to protein is recorded, while one that allows every alphabet is left out.
     */
    private void refreshOptions() {
        Options options = buildOptions();
        Map<String, List<SequenceDocument.Alphabet>> alphabetConstraints = new HashMap<String, List<SequenceDocument.Alphabet>>();
        for (WrapperOption wrapperOption : optionItems) {
            List<SequenceDocument.Alphabet> alphabets = wrapperOption.getAlphabets();
            if(!alphabets.equals(WrapperOption.allAlphabets)) {
                alphabetConstraints.put(wrapperOption.getName(), alphabets);
            }
        }
        
        Map<String, List<Utils.Platform>> platformConstraints = new HashMap<String, List<Utils.Platform>>();
        for (WrapperOption wrapperOption : optionItems) {
            List<Utils.Platform> platforms = wrapperOption.getPlatforms();
            if(!platforms.equals(WrapperOption.allPlatforms)) {
                platformConstraints.put(wrapperOption.getName(), platforms);
            }
        }

        Map<String, String> categoryMapping = new HashMap<String, String>();
        for(WrapperOption wrapperOption : optionItems) {
            String category = wrapperOption.getCategory();
            // A null category or a single space both mean no category, so no mapping entry is
            // made.
            if(category != null && !category.equals(" ")) {
                categoryMapping.put(wrapperOption.getName(), category);
            }
        }

        pluginData.initialize(options, alphabetOptions, alphabetConstraints, platformConstraints, categoryMapping);
    }

    /**
     * Options are added in list order, so moving an item in the list changes where it appears in
     * the built options.
     */
    private Options buildOptions() {
        Options options = new Options(WrapperPluginEditorPage3.class);
        for (WrapperOption wrapperOption : optionItems) {
            wrapperOption.addToOptions(options);
        }
        return options;
    }

    /**
     * The preview builds its own `Options` object and shows it, without calling `initialize` on
     * the plugin data.
     */
    private GeneiousAction previewAction = new GeneiousAction("Preview", "") {
        public void actionPerformed(ActionEvent actionEvent) {
            Options options = buildOptions();
            Dialogs.showOptionsDialog(options, "Options Preview", false);
        }
    };
    private JPanel mainPanel;
    private final AlphabetSpecificOptions alphabetOptions;
    private JList optionList;
    /**
     * This is the only storage for the options. The list model reads it directly, so changes must
     * go through `listModel`, or the JList will not get the matching events.
     */
    private final List<WrapperOption> optionItems = new ArrayList<WrapperOption>();
    private OptionListModel listModel;
    private final WrapperPluginData pluginData;

    /**
     * The model has no storage of its own. Every method reads or writes the outer `optionItems`
     * and then fires the matching list event.
     */
    private class OptionListModel extends AbstractListModel {
        public OptionListModel(List<Options.Option> options, Map<String, List<SequenceDocument.Alphabet>> optionAlphabetConstraints, Map<String, List<Utils.Platform>> optionPlatformConstraints, Map<String, String> optionSeparators) {
            for (Options.Option option : options) {
                // Constraints are looked up by option name. A name that is missing from a map
                // yields null for that part of `OptionConstraints`.
                add(WrapperOption.fromOption(option, new WrapperOption.OptionConstraints(optionAlphabetConstraints.get(option.getName()), optionPlatformConstraints.get(option.getName()), optionSeparators.get(option.getName()))));
            }
        }

        public int getSize() {
            return optionItems.size();
        }

        public Object getElementAt(int index) {
            return optionItems.get(index);
        }

        public void add(WrapperOption wrapperOption) {
            optionItems.add(wrapperOption);
            // The item is appended first, so the new last index, `size - 1`, is the one reported
            // as added.
            fireIntervalAdded(this, optionItems.size() - 1, optionItems.size() - 1);
        }

        public void set(int index, WrapperOption wrapperOption) {
            optionItems.set(index, wrapperOption);
            fireContentsChanged(this, index, index);
        }

        public void remove(int index) {
            optionItems.remove(index);
            fireIntervalRemoved(this, index, index);
        }

        public WrapperOption get(int index) {
            return optionItems.get(index);
        }

        public void swap(int i1, int i2) {
            WrapperOption item = optionItems.get(i1);
            optionItems.set(i1, optionItems.get(i2));
            optionItems.set(i2, item);
            // One change event covers the range from the lower index to the higher one, for
            // example 1..2 for a swap of 2 and 1.
            fireContentsChanged(this, Math.min(i1, i2), Math.max(i1, i2));
        }
    }

    /**
     * `createOptionList` must run before `updateButtonStates`, because it assigns the `optionList`
     * field that `updateButtonStates` reads.
     */
    public WrapperPluginEditorPage3(WrapperPluginData pluginData) {
        this.pluginData = pluginData;

        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        GeneiousActionToolbar toolbar = createToolbar();
        mainPanel.add(toolbar);

        JPanel content = new JPanel(new BorderLayout());
        String helpText = "<html>This page lets you associate graphical options displayed to the user each time they use the plugin with command line options.</html>";
        JLabel helpLabel = new GLabel(helpText);
        content.add(helpLabel, BorderLayout.NORTH);
        content.add(createOptionList(), BorderLayout.CENTER);
        mainPanel.add(content);
        updateButtonStates();
        // The alphabet-specific panel is built only when both nucleotide and protein are
        // supported. Otherwise `alphabetOptions` stays null, and that null is what
        // `refreshOptions` passes on.
        if(pluginData.getSupportedAlphabets().contains(SequenceDocument.Alphabet.NUCLEOTIDE) && pluginData.getSupportedAlphabets().contains(SequenceDocument.Alphabet.PROTEIN)) {
            SimpleListener alphabetSpecificOptionsSaver = new SimpleListener() {
                public void objectChanged() {
                    refreshOptions();
                }
            };
            alphabetOptions = new AlphabetSpecificOptions(alphabetSpecificOptionsSaver, pluginData.getNucleotideSpecificOptions(), pluginData.getProteinSpecificOptions());
            mainPanel.add(alphabetOptions.getPanel());
        }
        else {
            alphabetOptions = null;
        }
    }

    private JComponent createOptionList() {
        optionList = new JList();

        // The initial items come from the plugin data's current options, matched by name to its
        // stored alphabet, platform and separator maps.
        listModel = new OptionListModel(pluginData.getOptions().getOptions(), pluginData.getOptionAlphabets(), pluginData.getOptionPlatforms(), pluginData.getOptionSeparators());
        optionList.setModel(listModel);
        optionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        optionList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateButtonStates();
            }
        });
        optionList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if(event.getClickCount() == 2) {
                    // A null event is passed, which the edit action's body does not read.
                    editAction.actionPerformed(null);
                }
            }
        });
        // The selection listener is already attached at this point, so selecting the first item
        // here also turns on Edit and Delete.
        if(listModel.getSize() > 0) {
            optionList.setSelectedIndex(0);
        }
        return new JScrollPane(optionList);
    }

    private void updateButtonStates() {
        boolean hasSelection = !optionList.getSelectionModel().isSelectionEmpty();
        int index = optionList.getSelectedIndex();
        editAction.setEnabled(hasSelection);
        moveUpAction.setEnabled(index > 0);
        // With no selection the index is -1, so this test can still pass on a non-empty list. The
        // `selectedIndex < 0` guard in `moveDownAction` then makes the action do nothing.
        moveDownAction.setEnabled(index < optionItems.size() - 1);
        deleteAction.setEnabled(hasSelection);
        // Preview depends only on whether the list has items, not on the selection.
        previewAction.setEnabled(!optionItems.isEmpty());
    }

    private GeneiousActionToolbar createToolbar() {
        // The toolbar stores its settings in the user preferences node for this class's package.
        GeneiousActionToolbar toolbar = new GeneiousActionToolbar(Preferences.userNodeForPackage(getClass()), false, true, true);
        toolbar.setPopupEnabled(false);
        toolbar.addAction(addAction);
        toolbar.addAction(editAction);
        toolbar.addAction(deleteAction);
        toolbar.addAction(moveUpAction);
        toolbar.addAction(moveDownAction);
        toolbar.addAction(previewAction);
        return toolbar;
    }

    @Override
    public JComponent getComponent() {
        return mainPanel;
    }
}
