/*
 * Builds the advanced search view lazily. The constructor gives the shared Search/Cancel action
 * this panel's search and cancel actions and binds Enter to the search button. The first setModel
 * call lays out an AdvancedQueryInput with the buttons. Searching reads the query from that input
 * and hands it to the current SearchServicePanel, which setDatabasePanel can replace. A model
 * listener puts the shared button back to Search when a search finishes, and AdvancedQueryInput
 * turns the condition rows and extended option values into one field query or an AND/OR compound
 * query.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.components.MoreOptionsButton;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.iseek.gui.SearchTermsPanel;

import javax.swing.*;
import javax.swing.border.EmptyBorder;
import java.awt.*;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The advanced search of a service: rows of field, condition and value (SearchTermsPanel) joined by
 * "all" or "any", the service's advanced extended options, the shared Search/Stop button and a
 * "Fewer Options" button that returns to the basic search (showBasic, supplied by the owner).
 */
public abstract class AdvancedSearchPanel extends JPanel {
    /**
     * Not final: setDatabasePanel swaps it, and searchAction and cancelAction use whichever panel
     * is current when they run.
     */
    private SearchServicePanel servicePanel;
    private final SearchPanel.SearchOrCancelAction searchOrCancelAction;
    private final MainMenuManager menuHelper;
    private final JButton searchButton;
    private final MoreOptionsButton showBasicButton = new MoreOptionsButton(true, true);
    /**
     * Null until the first setModel call; until then setTermText does nothing and getMainTermText
     * returns "".
     */
    private AdvancedQueryInput queryInput;
    /**
     * The one model this panel listens to; setModel moves the listener from the old model to the
     * new one.
     */
    private SearchModel currentModel;

    private final SearchModelListener modelListener = new SearchModelListener() {
        public void modelChanged() {
            // Deferred to the event dispatch thread so the shared button changes there, whichever
            // thread ended the search.
            SwingUtilities.invokeLater(() -> searchOrCancelAction.setCancel(false));
        }

        // A reset leaves the button as it is; it is switched back only when a search ends.
        public void modelReset() {
        }
    };

    private final AbstractAction searchAction = new AbstractAction("Search") {
        public void actionPerformed(ActionEvent e) {
            Query query;
            // getQuery throws IllegalArgumentException when a value cannot be read as its field's
            // type; no search starts then.
            try {
                query = queryInput.getQuery();
            } catch (IllegalArgumentException ex) {
                // Puts the shared button back to Search here, since no search will run that could
                // finish and reset it through the model.
                searchOrCancelAction.setCancel(false);
                JOptionPane.showMessageDialog(AdvancedSearchPanel.this, "A search value is not valid: " + ex.getMessage(), "Invalid Search", JOptionPane.WARNING_MESSAGE);
                return;
            }
            servicePanel.searchDatabase(query);
        }
    };

    private final AbstractAction cancelAction = new AbstractAction("Cancel") {
        public void actionPerformed(ActionEvent e) {
            servicePanel.cancelSearch();
        }
    };

    public AdvancedSearchPanel(SearchServicePanel servicePanel, SearchPanel.SearchOrCancelAction searchOrCancelAction, MainMenuManager menuHelper) {
        super(new BorderLayout(5, 5));
        setOpaque(false);
        setBorder(new EmptyBorder(10, 3, 10, 5));
        this.servicePanel = servicePanel;
        this.searchOrCancelAction = searchOrCancelAction;
        this.menuHelper = menuHelper;
        // Gives the shared Search/Cancel action this panel's own search and cancel actions.
        searchOrCancelAction.setAdvancedActions(searchAction, cancelAction);
        searchButton = new JButton(searchOrCancelAction);
        searchOrCancelAction.addSearchButton(searchButton, "");
        showBasicButton.setText("More Options", "Fewer Options");
        showBasicButton.setOpaque(false);
        // The button stays "Fewer Options" (reset after its own flip): pressing it leaves this panel.
        showBasicButton.addActionListener(e -> { SwingUtilities.invokeLater(() -> showBasicButton.setShowingMore(true)); showBasic(); });
        // Enter anywhere inside this panel presses the search button, so it takes the same path as
        // a click.
        registerKeyboardAction(e -> searchButton.doClick(), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /** Switches back to the basic search panel. */
    public abstract void showBasic();

    public void setModel(DatabaseService databaseService, SearchModel model) {
        // Detaches from the previous model first, so a search ending there no longer resets this
        // panel's button.
        if (currentModel != null) {
            currentModel.removeListener(modelListener);
        }
        model.addListener(modelListener);
        currentModel = model;
        // The input and buttons are built once; later calls only change the model listened to, and
        // databaseService is used by the first call alone.
        if (queryInput != null) {
            return;
        }
        // A null query gives SearchTermsPanel no query to show, leaves "all" selected and sets
        // each extended option to its default.
        queryInput = new AdvancedQueryInput(databaseService, null);
        removeAll();
        add(queryInput, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        buttons.setOpaque(false);
        buttons.add(searchButton);
        buttons.add(showBasicButton);
        add(buttons, BorderLayout.SOUTH);
        revalidate();
    }

    public void setDatabasePanel(SearchServicePanel servicePanel) {
        this.servicePanel = servicePanel;
    }

    /** Puts text into the value of the first condition row; with doSearch, searches straight away. */
    public void setTermText(String text, boolean doSearch) {
        if (queryInput == null) {
            return;
        }
        // The text is wrapped in a one-element array, the same array form getQuery reads field
        // values in.
        queryInput.termsPanel.setFirstValue(new Object[]{text});
        if (doSearch) {
            // doClick goes through the shared action, just as a press of the button would.
            searchButton.doClick();
        }
    }

    /** The value of the first condition row as text ("" when there is none). */
    public String getMainTermText() {
        if (queryInput == null || queryInput.termsPanel.getTerms().isEmpty()) {
            return "";
        }
        Object value = queryInput.termsPanel.getTerms().get(0).getInputComponent().getValue();
        // An array value (a multi-value input) reads as "" rather than its array text.
        return value == null || value instanceof Object[] ? "" : value.toString();
    }

    /**
     * The query input of the advanced search: condition rows joined by "all" (AND) or "any" (OR), plus
     * the service's advanced extended options.
     */
    public static class AdvancedQueryInput extends QueryInputComponent {
        /**
         * Package-visible so the enclosing panel can set and read the first row's value.
         */
        final SearchTermsPanel termsPanel;
        private final JComboBox<String> matchCombo = new JComboBox<String>(new String[]{"all", "any"});

        public AdvancedQueryInput(DatabaseService service, Query query) {
            setLayout(new BorderLayout(0, 4));
            // Only a single advanced term or a compound query can be shown as rows; any other
            // query gives the rows null.
            termsPanel = new SearchTermsPanel(service, query instanceof AdvancedSearchQueryTerm
                    || query instanceof com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery ? query : null);
            // An OR compound query is shown as "any"; every other query keeps the default "all".
            if (query instanceof com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery
                    && ((com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery) query).getOperator()
                    == com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery.Operator.OR) {
                matchCombo.setSelectedItem("any");
            }
            JPanel matchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            matchPanel.setOpaque(false);
            matchPanel.add(new JLabel("Match"));
            matchPanel.add(matchCombo);
            matchPanel.add(new JLabel("of the following:"));
            // The advanced extended options sit beside the match selector, each preset from the
            // query's own values.
            for (ExtendedInput input : getExtendedComponents(service, true, query)) {
                matchPanel.add(input.getComponent());
            }
            add(matchPanel, BorderLayout.NORTH);
            add(new JScrollPane(termsPanel), BorderLayout.CENTER);
        }

        /**
         * One condition gives a field query; several are joined by AND ("all") or OR ("any").
         * @throws IllegalArgumentException when a value cannot be read as its field's type
         */
        public Query getQuery() {
            // Read first, so a single condition is returned bare only when no extended values need
            // carrying.
            Map<String, Object> extendedValues = getExtendedOtionsValues(true);
            List<Query> children = new ArrayList<Query>();
            for (SearchTermsPanel.SearchTerm term : termsPanel.getTerms()) {
                Object value = term.getValue();
                // A single value is wrapped so every field query receives an array, e.g. "abc"
                // becomes {"abc"}.
                Object[] values = value instanceof Object[] ? (Object[]) value : new Object[]{value};
                children.add(Query.Factory.createFieldQuery(term.getField().field, term.getCondition(), values));
            }
            // One row and no advanced options gives the field query itself; one row plus an
            // option, or two rows, gives a compound query, and no rows gives an empty one.
            if (children.size() == 1 && extendedValues.isEmpty()) {
                return children.get(0);
            }
            Query[] array = children.toArray(new Query[0]);
            // The selected combo text picks the operator, "any" for OR and otherwise AND, with the
            // extended values attached.
            return "any".equals(matchCombo.getSelectedItem()) ? Query.Factory.createOrQuery(array, extendedValues)
                    : Query.Factory.createAndQuery(array, extendedValues);
        }
    }
}
