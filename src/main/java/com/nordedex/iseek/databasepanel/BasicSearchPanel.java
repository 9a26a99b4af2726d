/*
 * Builds a one-row search bar with a query input, a shared search/cancel button, a busy animation,
 * either a more-options or a create-agent button, and a close button for browsable services. The
 * constructor ties the shared SearchPanel.SearchOrCancelAction to this panel's searchAction and
 * cancelSearchAction, and starts the animation whenever that action is in cancel mode. setModel
 * must be called before the input or the row layout exists. Its first call builds both, and every
 * call moves the model listener to the new model. A search reads the query from the nested
 * BasicQueryInput and passes it to the SearchServicePanel, which also decides which optional
 * buttons appear. BasicQueryInput guesses protein, nucleotide or text search from the typed text
 * until the user picks a type by hand.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.components.AnimatedLabel;
import com.nordedex.components.CloseButton;
import com.nordedex.components.HistorySearchField;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.geneious.publicapi.components.BigIconComboBox;
import com.nordedex.geneious.publicapi.components.MoreOptionsButton;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.utilities.EdtUtilities;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import jebl.evolution.sequences.SequenceType;

import org.apache.log4j.Logger;
import org.virion.jam.util.SimpleListener;

import unnamed.LoggerFactory;

/**
 * Panel for searching a database.
 */
public abstract class BasicSearchPanel extends JPanel  {

    /**
     * Records the class of the service behind each basic search, one line per search.
     */
    private static final Logger usageTrackingLogger = LoggerFactory.getLogger();
    private SearchServicePanel servicePanel;
    private final SearchPanel.SearchOrCancelAction searchOrCancelAction;
    private JButton searchButton;
    /**
     * Its label is set to empty strings while the search field is narrow, and restored once there
     * is room again.
     */
    private MoreOptionsButton showAdvancedButton = new MoreOptionsButton(true, false);
    private JButton closeSearchButton;
    private JButton createAgentButton;
    private AnimatedLabel animation;
    /**
     * True while the more-options button is in the row, false while the create-agent button (or
     * neither) is; fieldsChanged compares it with the service so it only swaps buttons on a real
     * change.
     */
    private boolean advancedEnabled = true;
    private BasicQueryInput queryInput;
    /**
     * Adds a 10 px gap on the right of a component; BasicQueryInput uses it as well.
     */
    private final static Insets DEFAULT_INSETS = new Insets(0, 0, 0, 10);
    private MainMenuManager menuHelper;
    private static final int MIN_PREFERRED_TEXTFIELD_WIDTH = 150;
    /**
     * Static, so it is measured once, on the first setModel of any panel, and shared by all of
     * them; -1 means not yet measured.
     */
    private static int buttonWidthDifference = -1;
    private DatabaseServiceListener listener;
    /**
     * Any change to the current model puts the shared action back into search mode. Calls from
     * other threads are moved onto the event thread, because the action drives Swing buttons.
     */
    SearchModelListener modelListener = new SearchModelListener() {
        public void modelChanged() {
            if(!SwingUtilities.isEventDispatchThread()) {
                ThreadUtilities.invokeLater(new Runnable() {
                    public void run() {
                        searchOrCancelAction.setCancel(false);         
                    }
                });
            }
            else {
                searchOrCancelAction.setCancel(false);                                
            }
        }
        public void modelReset() {
            // don't care
        }
    };
    /**
     * Guards the one-time construction of the input and layout in setModel.
     */
    private boolean modelSet = false;
    private SearchModel currentModel = null;

    /**
     * Hiding this panel or its parent re-enables type guessing; it is created and registered only
     * once.
     */
    ComponentAdapter visibilityListener;

    public BasicSearchPanel(final SearchServicePanel searchServicePanel, final SearchPanel.SearchOrCancelAction searchOrCancelAction, MainMenuManager mainMenuHelper) {
        this.menuHelper = mainMenuHelper;
        setBorder(new EmptyBorder(10, 3, 10, 5));
        this.searchOrCancelAction = searchOrCancelAction;
        // The shared action is in cancel mode while a search runs, so the spinner is animated
        // exactly then. The listener only reads animation when it fires, after the constructor has
        // assigned it.
        searchOrCancelAction.changeListener.add(new SimpleListener() {
            public void objectChanged() {
        if(BasicSearchPanel.this.searchOrCancelAction.isCancelAction()) {
            animation.startAnimation();
        }   else {
            animation.stopAnimation(); 
        }
            }
        });


        setOpaque(false);
        setLayout(new GridBagLayout());

        // searchAction and cancelSearchAction are field initializers, so they already exist when
        // the constructor body hands them to the shared action.
        searchButton = new JButton(searchOrCancelAction);
        searchOrCancelAction.addSearchButton(searchButton, "");




        // need to create actions that will perform the searches
        searchOrCancelAction.setBasicActions(searchAction, cancelSearchAction);

        // Hides the enclosing container and the standard actions, then runs an empty query; the
        // Escape key binding in setModel does the same.
        closeSearchButton = new CloseButton(null, false);
        closeSearchButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                BasicSearchPanel.this.getParent().setVisible(false);
                BasicSearchPanel.this.menuHelper.getStandardActions().setVisible(false);
                servicePanel.searchDatabase(SearchQuery.Factory.createEmptyQuery());
            }
        });

        this.servicePanel = searchServicePanel;
        closeSearchButton.setMargin(new Insets(0, 0, 0, 0));

        // Fixed at 16x16 so the row keeps the same space whether or not the spinner is animating.
        animation = new AnimatedLabel(0) {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(16, 16);
            }
            @Override
            public Dimension getMinimumSize() {
                return new Dimension(16, 16);
            }

        };



    }

    /**
     * Does nothing until setModel has created the input.
     */
    public void focusSearchField(){
        if(queryInput != null) {
            queryInput.focusSearchField();
        }
    }

    /**
     * Only the model-listener swap runs on every call. Later calls do not rebuild the input, so
     * the databaseService passed to them is not used.
     */
    public void setModel(DatabaseService databaseService, SearchModel model) {
        // need to remove old listener
        if(currentModel != null) {
            currentModel.removeListener(modelListener);
        }
        // add listener to the new model
        model.addListener(modelListener);
        currentModel = model;

        if(modelSet) {
            return;
        }

        queryInput = new BasicQueryInput(databaseService, null);

        // record the width difference between the button with and without text
        if(buttonWidthDifference == -1){
            // Measures the button with and without its label; for example, 120 px with text and 30
            // px without gives a difference of 90 px.
            int oldWidth = (int)showAdvancedButton.getPreferredSize().getWidth();
            showAdvancedButton.setText("", "");
            final int emptyButtonWidth = (int)showAdvancedButton.getPreferredSize().getWidth();
            buttonWidthDifference = oldWidth - emptyButtonWidth;
            showAdvancedButton.setText("More Options", "Fewer Options");
        }

        // Hysteresis: the label is dropped once the field is under 150 px. It comes back only when
        // the field would still be at least 150 px after the label takes its width back, e.g. 240
        // px with a 90 px difference. Widths in between leave the label as it is, so the row does
        // not flip back and forth.
        final ComponentAdapter resizeListener = new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                if(queryInput.getSearchTextField().getSize().getWidth() < MIN_PREFERRED_TEXTFIELD_WIDTH) {
                    showAdvancedButton.setText("", "");
                }
                else if(queryInput.getSearchTextField().getSize().getWidth() - buttonWidthDifference >= MIN_PREFERRED_TEXTFIELD_WIDTH) {
                    showAdvancedButton.setText("More Options", "Fewer Options");
                }
            }
        };
        queryInput.getSearchTextField().addComponentListener(resizeListener);

        // when the panel becomes part of a visible UI tree, manually fire the component resize
        addAncestorListener(new AncestorListener() {
            // A zero width means the panel has not been laid out yet; measuring then would always
            // drop the label.
            public void ancestorAdded(AncestorEvent event) {
                if((int)getSize().getWidth() == 0)return;
                // The event argument is passed as null because the resize listener never reads it.
                resizeListener.componentResized(null);
            }
            public void ancestorRemoved(AncestorEvent event) {
            }
            public void ancestorMoved(AncestorEvent event) {
            }
        });


        modelSet = true;
        // Clears anything added to the panel before the row is built.
        removeAll();
        final GridBagConstraints
                constraints = new GridBagConstraints();

        // always want the text field to be big but not make the panel stupidly high
        constraints.weighty = 0;
        constraints.insets = new Insets(0,0,0,0);

        constraints.fill = GridBagConstraints.BOTH;
        // The query input alone takes the spare horizontal space; everything added after it keeps
        // its preferred width.
        constraints.weightx = 1;
        add(queryInput, constraints);
        searchButton.setOpaque(false);
        constraints.weightx = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = DEFAULT_INSETS;
        add(searchButton, constraints);

        // The animation reuses the search button's constraints, including the 10 px right gap.
        add(animation, constraints);
        constraints.weightx = 0;

        showAdvancedButton.setOpaque(false);
        showAdvancedButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showAdvanced();
            }
        });

        // Creates an agent from the query currently entered, not from the last search that ran.
        createAgentButton = new ProOnlyComponents.Button(new GeneiousAction(new GeneiousActionOptions("Create Agent...").setToolbarName("Create Agent...")){
            public void actionPerformed(ActionEvent e) {
                servicePanel.createAgent(getQuery());
            }
        });
        createAgentButton.setOpaque(false);
        createAgentButton.setMnemonic('C');
        createAgentButton.setToolTipText("Create an agent that will automatically search this service periodically");

        // Initially the row holds the more-options button, or the create-agent button when
        // advanced search is off and agents are supported, or neither.
        advancedEnabled = servicePanel.isAdvancedSearchable();
        if(advancedEnabled) {
            add(showAdvancedButton, constraints);
        }
        else  {
            if(servicePanel.isAgentSearchable()) {
                add(createAgentButton, constraints);
            }
        }

        // fieldsChanged re-checks the service on the event thread and swaps the more-options and
        // create-agent buttons. A swapped-in button is added at the end of the row, after the
        // close button. It uses the shared constraints object, which by then has fill NONE.
        listener = new DatabaseServiceListener() {
            public void fieldsChanged() {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                   public void run() {
                       if(servicePanel.isAdvancedSearchable() && !advancedEnabled) {
                           advancedEnabled = true;
                           remove(createAgentButton);
                           add(showAdvancedButton, constraints);
                           revalidate();
                           repaint();
                       }   else if(!servicePanel.isAdvancedSearchable() && advancedEnabled) {
                           advancedEnabled = false;
                           remove(showAdvancedButton);
                           if(servicePanel.isAgentSearchable()) {
                               add(createAgentButton, constraints);
                           }
                           revalidate();
                           repaint();
                       }
                   }
                });
            }

            // Rebuilds the input's extended controls from the current query so that their values
            // carry over.
            public void extendedSearchOptionsChanged() {
                queryInput.reloadExtendedOptions();
            }
        };
        // The listener field keeps the listener referenced for as long as the panel exists.
        databaseService.addWeakDatabaseServiceListener(listener);
        // The close button keeps its natural size.
        constraints.fill = GridBagConstraints.NONE;

        if(servicePanel.isBrowsable()) {
            add(closeSearchButton, constraints);
        }



        // Clicking the button, rather than calling searchAction, lets Enter perform whatever the
        // shared action is doing at that moment, search or cancel.
        AbstractAction searchButtonAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                searchButton.doClick();
            }
        };
        AbstractAction closeSearchAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                BasicSearchPanel.this.getParent().setVisible(false);
                BasicSearchPanel.this.menuHelper.getStandardActions().setVisible(false);
                servicePanel.searchDatabase(SearchQuery.Factory.createEmptyQuery());
            }
        };
        // Fires for Enter pressed in any focused component inside this panel, including the text
        // field.
        registerKeyboardAction(searchButtonAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        if(servicePanel.isBrowsable()) {
            registerKeyboardAction(closeSearchAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }

        // This registration needs a parent to exist already, because the parent is watched too.
        if(visibilityListener == null) {
            visibilityListener = new ComponentAdapter() {
                public void componentHidden(ComponentEvent e) {
                    queryInput.enableTypeGuessing();
                }
            };
            addComponentListener(visibilityListener);
            getParent().addComponentListener(visibilityListener);
        }
    }

    private Query getQuery() {
        return queryInput.getQuery();
    }

    /**
     * Returns an empty string before setModel has created the input.
     */
    public String getSearchText() {
        final String text;
        if(queryInput != null) {
            text = queryInput.getSearchText();
        }
        else {
            text = "";
        }
        return text;
    }

    public void setDatabasePanel(SearchServicePanel databasePanel) {
        this.servicePanel = databasePanel;
    }

    /**
     * Needs setModel to have run first. With doSearch, it behaves exactly like a click on the
     * search button.
     */
    public void setTermText(String term, boolean doSearch) {
        queryInput.getSearchTextField().setText(term);
        if(doSearch) {
            searchButton.doClick();
        }
    }

    public abstract void showAdvanced();

    /**
     * Needs setModel to have run, since it touches the input and the create-agent button created
     * there. The disabled message becomes the action's tooltip, and enabling clears it.
     */
    public void setEnabled(boolean enabled, String disabledMessage) {
        super.setEnabled(enabled);
        queryInput.setEnabled(enabled, disabledMessage);
        searchButton.setEnabled(enabled);
        showAdvancedButton.setEnabled(enabled);
        createAgentButton.setEnabled(enabled);
        if(!enabled) {
            searchOrCancelAction.setToolTipText(disabledMessage);
        }
        else {
            searchOrCancelAction.setToolTipText(null);
        }
    }   

    AbstractAction searchAction = new AbstractAction("Search") {
        public void actionPerformed(ActionEvent e) {

            // The query and the history entry both come from the same text field, so what is saved
            // matches what is searched.
            final Query query = getQuery();
            String queryText = queryInput.getSearchText();
            // Adds the typed text to the field's search history.
            queryInput.getSearchTextField().saveDictionaryWord(queryText);
            repaint();

            usageTrackingLogger.info("serviceBasicSearchClass=" + servicePanel.getService().getClass().getName());
            
            servicePanel.searchDatabase(query);
            revalidate();
            repaint();
        }
    };
    

    /**
     * The service cancels the search; the action goes back to search mode only when the model
     * changes.
     */
    AbstractAction cancelSearchAction = new AbstractAction("Cancel") {
        public void actionPerformed(ActionEvent e) {
            repaint();
            servicePanel.cancelSearch();
            revalidate();
            repaint();
        }
    };

    /**
     * @return the component that allows entering and selecting of inputs.
     */
    public QueryInputComponent getQueryInput() {
        return queryInput;
    }
    /**
     * Input row: extended controls other than checkboxes on the left, the text field in the
     * middle, and checkboxes on the right. It also owns the automatic search-type guessing.
     */
    public static class BasicQueryInput extends QueryInputComponent {
        HistorySearchField searchTextField = null;
        private boolean typeGuessingEnabled= true;

        /**
         * Every caret move, from typing or from moving the cursor, re-runs the type guess while
         * guessing is enabled.
         */
        private final CaretListener typeGuessingCaretListener = new CaretListener() {
            public void caretUpdate(CaretEvent e) {
                detectSearchType();
            }
        };

        /** bumped up when we're setting the box automatically */
        private int settingTypeAutomatically = 0; 

        private final DatabaseService databaseService;

        /**
         * The query may be null; the text is prefilled only from a BasicSearchQuery.
         */
        public BasicQueryInput(DatabaseService service, Query query) {
            super();
            this.databaseService = service;

            BasicSearchQuery backinQuery = null;

            if(query instanceof BasicSearchQuery) {
                backinQuery = (BasicSearchQuery) query;
            }

            searchTextField = new HistorySearchField("searchHistory", "Enter search text");
            searchTextField.addFocusListener(new FocusListener() {
                // Gaining focus selects all existing text, so typing replaces it.
                public void focusGained(FocusEvent e) {
                    int searchTextLength = searchTextField.getText().length();
                    if(searchTextLength > 0) {
                        // select the text and place the cursor at the end of the string.
                        searchTextField.setSelectionStart(0);
                        searchTextField.setSelectionEnd(searchTextLength);
                    }
                }

                public void focusLost(FocusEvent e) {
                }
            });
            if(backinQuery != null && backinQuery != null) {
                searchTextField.setText(backinQuery.getSearchText());
            }


            initializeExtendedInputAndLayout(query);
        }

        /**
         * Rebuilds on the event thread.
         */
        public void reloadExtendedOptions() {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
               public void run() {
                initializeExtendedInputAndLayout(getQuery());
               } 
            });           
        }

        /**
         * Clears and rebuilds the whole row, so it can be called again whenever the extended
         * options change.
         */
        private void initializeExtendedInputAndLayout(Query query) {

            this.removeAll();
            this.setLayout(new GridBagLayout());

            final GridBagConstraints
                    searchPanelConstraints = new GridBagConstraints();
            searchPanelConstraints.weighty = 0;
            searchPanelConstraints.insets = DEFAULT_INSETS;
            searchPanelConstraints.fill = GridBagConstraints.BOTH;
            searchPanelConstraints.weightx = 0;



            boolean showTypeGuessing = false;
            // The query passed in supplies initial values for the extended controls; the
            // constructor may pass null.
            QueryInputComponent.ExtendedInput[] inputs = getExtendedComponents(databaseService, false, query );
            for(ExtendedInput extraInput : inputs) {
                final JComponent component = extraInput.getComponent();
                if(component instanceof BigIconComboBox) {
                    BigIconComboBox numberedComboBox = (BigIconComboBox)component;
                    showTypeGuessing = true;
                    // A selection made while settingTypeAutomatically is above zero comes from
                    // detectSearchType and is ignored. Any other selection is the user's choice
                    // and turns guessing off until the panel is hidden.
                    numberedComboBox.addItemListener(new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                            // The listener will turn off type guessing if the system itself isn't setting the selected type of search
                            //  since every time the user enters a new character it will try and set the type of search that it thinks they will query on
                            if(e.getStateChange() == ItemEvent.SELECTED && settingTypeAutomatically == 0) {
                                typeGuessingEnabled = false;
                            }
                        }
                    });
                }

                // we add the first set of controls to the first panel.
                if(!(component instanceof JCheckBox)) {

                    // Keeps the type combo close to the text field, with a 3 px gap instead of 10
                    // px.
                    if(component instanceof BigIconComboBox) {
                        searchPanelConstraints.insets= new Insets(0, 0, 0, 3);
                    }
                    else {
                        searchPanelConstraints.insets = DEFAULT_INSETS;
                    }
                    add(component, searchPanelConstraints);
                }
            }
            // Removing the listener first stops repeated rebuilds from attaching it twice; it is
            // re-added only when a type combo exists.
            this.searchTextField.removeCaretListener(typeGuessingCaretListener);
            if(showTypeGuessing) {
                this.searchTextField.addCaretListener(typeGuessingCaretListener);
            }

            searchPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
            searchPanelConstraints.weightx = 1;

            // so if we have no extra components the textfield won't be too big
            if(!SystemUtilities.isMac()) { // Windows and Linux
                // Pads the text field's height on Windows and Linux.
                searchPanelConstraints.ipady= 4;  // make the text field a bit nicer and bigger
            }

            add(searchTextField, searchPanelConstraints);

            // remove the extra vertical space from the text input
            searchPanelConstraints.ipady = 0;
            // Checkboxes keep their natural width to the right of the text field.
            searchPanelConstraints.weightx = 0;
            for(ExtendedInput extraInput : inputs) {
                final JComponent component = extraInput.getComponent();
                if((component instanceof JCheckBox)) {
                    add(component, searchPanelConstraints);
                }
            }
            this.revalidate();
            this.repaint();
        }

        /**
         * Combines the field text with the current values of the extended options.
         */
        public Query getQuery() {
            return SearchQuery.Factory.createQuery(searchTextField.getText(), getExtendedOtionsValues(false));
        }

        /**
         * The history popup is turned off while focus is requested and the text selected, then
         * turned back on in a separate step.
         */
        public void focusSearchField() {

            ThreadUtilities.invokeNowOrLater(new Runnable() {
               public void run() {
                    if(searchTextField != null) {
                        searchTextField.setPopupEnabled(false);
                        searchTextField.requestFocusInWindow();
                        searchTextField.selectAll();
                        ThreadUtilities.invokeNowOrLater(new Runnable() {
                           public void run() {
                                searchTextField.setPopupEnabled(true);
                           }
                        });
                   }
               }
            });
        }

        public HistorySearchField getSearchTextField() {
            return searchTextField;
        }

        /**
         * Amino-acid text longer than 3 characters selects protein, and nucleotide text longer
         * than 10 selects nucleotide. Anything else selects text: for example, a 6-letter
         * nucleotide string stays a text search. The counter is raised around the selection so
         * that the combo's item listener does not treat it as a user choice.
         */
        private void detectSearchType() {
            if(!typeGuessingEnabled) {
                return;
            }
            settingTypeAutomatically++;
            String searchText = getSearchText();
            SequenceType tryToGuessSequence = EdtUtilities.getSequenceType(searchText);
            if(tryToGuessSequence == SequenceType.AMINO_ACID && searchText.length() > 3) {
                setSelectedSearchItem(PROTEIN_ITEM);
            }   else if(tryToGuessSequence == SequenceType.NUCLEOTIDE && searchText.length() > 10) {
                setSelectedSearchItem(NUCLEOTIDE_ITEM);
            }   else {
                setSelectedSearchItem(TEXT_ITEM);
            }
            settingTypeAutomatically--;
        }

        /**
         * Finds a BigIconComboBox and sets the selection 
         */
        private void setSelectedSearchItem(BigIconComboBox.BigIconComboItem searchItem) {
            // Applies the item to every type combo among the basic extended inputs.
            for(String key : basicExtendedInputComponents.keySet()) {
                JComponent component = basicExtendedInputComponents.get(key);
                if(component instanceof BigIconComboBox) {
                    BigIconComboBox combo = (BigIconComboBox)component;
                    combo.setSelectedItem(searchItem);
                }
            }
        }

        /**
         * No code here assigns it, so enabling the field restores a null tooltip.
         */
        private String toolTip = null;
        /**
         * A similarity query supplies its first value as the text; any other query type than basic
         * or similarity throws a RuntimeException.
         */
        public String getSearchText() {

            final Query query = getQuery();
            String searchText;
            if(query instanceof BasicSearchQuery) {
                BasicSearchQuery basicQuery = ((BasicSearchQuery) query);
                searchText = basicQuery.getSearchText();
            }
            else if(query instanceof SearchQuery.SimilarityQuery) {
                searchText = (String) ((SearchQuery.SimilarityQuery)query).getValues()[0];
            }
            else {
                throw new RuntimeException("unsupported basic search type");
            }
            return searchText;
        }
        /**
         * Called when this panel or its parent is hidden, ending a manual type choice.
         */
        public void enableTypeGuessing() {
            typeGuessingEnabled = true;
        }

        public void setEnabled(boolean enabled, String disabledMessage) {
            if(!enabled) {
                searchTextField.setEnabled(enabled, disabledMessage);
            }   else {
                 searchTextField.setEnabled(enabled, toolTip);
            }
        }
    }

}
