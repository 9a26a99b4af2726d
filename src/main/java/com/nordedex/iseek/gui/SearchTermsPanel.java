/*
 * Builds a Swing panel of stacked search rows, each letting the user pick a field from a
 * DatabaseService, a condition for it and a value. The constructor turns no query, one
 * AdvancedSearchQueryTerm or a CompoundSearchQuery of them into rows through addRule; each row is
 * a TermPanel whose TermControls exposes the current choice as a SearchTerm. The child components,
 * termPanels and terms stay aligned by index, so addRule and removeRule change all three at the
 * same position. Each row's plus and minus buttons find their row through the button's parent, and
 * each row rebuilds its field list when the service's fields or the preferences change.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.AddButton;
import com.nordedex.components.RemoveButton;
import com.nordedex.components.SearchInputComponent;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.standard.preferences.PreferencesDialog;
import com.nordedex.utilities.ExtendableInteger;
import com.nordedex.utilities.ExtendableLong;
import com.nordedex.utilities.LongDisplayedAsBytes;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Displays a series of rows each with a single search input filter on it.
 */
public class SearchTermsPanel extends JPanel {
    
    /**
     * Remembered so that rows added later get the same listener in addRule; stays null until
     * addKeyListener is called.
     */
    private KeyListener keyListener = null;

    /**
     *
     * @param searchable the database service whose search fields populate the panel
     * @param query the query to populate this panel with.  If this query is a Compound query then the
     * term queries on it should be {@link AdvancedSearchQueryTerm}
     */
    public SearchTermsPanel(DatabaseService searchable, Query query) {
        // Must be set before any addRule call, because TermPanel's constructor reads searchable to
        // fill its field combo.
        this.searchable = searchable;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        setOpaque(false);
        if (query != null) {
            if (query instanceof AdvancedSearchQueryTerm) {
                addRule(null, (AdvancedSearchQueryTerm)query);
            } else if (query instanceof CompoundSearchQuery) {
                CompoundSearchQuery compoundQuery = (CompoundSearchQuery)query;
                SearchTerm previous = null;
                for (Query querychild : compoundQuery.getChildren()) {
                    if (querychild instanceof AdvancedSearchQueryTerm) {
                        addRule(previous, (AdvancedSearchQueryTerm)querychild);
                        // addRule inserts just after previous, or at index 0 when previous is
                        // null, so this fetches the row just added and keeps the query's order:
                        // children A, B, C end up at indexes 0, 1, 2.
                        previous = terms.get(previous == null ? 0 : terms.indexOf(previous) + 1);
                    } else {
                        // Any child that is not an AdvancedSearchQueryTerm rejects the whole
                        // query, including children already turned into rows.
                        throw new IllegalArgumentException("SearchTermsPanel can only be constructed from a CompoundQuery containing AdvancedTermQuerys");
                    }
                }
            } else {
                throw new IllegalArgumentException("SearchTermsPanel can only be constructed from a Compound or AdvancedTerm query");
            }
        } else {
            // With no query the panel starts with one empty row.
            addRule(null, null);
        }
        setOpaque(true);
        setBackground(Color.white);        
    }

    /**
     * Registers the listener on each row's input component rather than on the panel itself. A
     * later call replaces the remembered listener for new rows, while existing rows keep every
     * listener they were given.
     */
    @Override
    public void addKeyListener(KeyListener kl) {
        keyListener = kl;
        for (SearchTerm term : terms) {
            term.getInputComponent().addKeyListener(kl);
        }
    }
    
    /**
     * Fired when a row is inserted after another row or removed; inserting at the top, as the
     * constructor does for its first row, does not fire it.
     */
    public SimpleListenerManager termCountListeners = new SimpleListenerManager();
    
    /**
     * The view is read-only but live, so it reflects rows added or removed later.
     */
    public List<SearchTerm> getTerms() {
        return Collections.unmodifiableList(terms);
    }

    /**
     * Sums each row's preferred height plus 6 pixels of padding; two rows of 28 pixels give 68.
     * Only the height is replaced, keeping the current preferred width.
     */
    private void calculateHeight() {
        int newHeight = 0;
        for (Component comp : getComponents()) {
            if (comp instanceof TermPanel) {
                TermPanel termPanel = (TermPanel)comp;
                newHeight += termPanel.getPreferredSize().height + 6;   // padding
            }
        }
        Dimension d = getPreferredSize();
        d.height = newHeight;
        setPreferredSize(d);
        updateUI();
    }

    /**
     * A null afterTerm puts the row at the top; otherwise it goes directly below afterTerm. A null
     * query leaves the row at its default field and first condition.
     */
    private void addRule(SearchTerm afterTerm, AdvancedSearchQueryTerm query) {
        final TermControls termControls = new TermControls();
        TermPanel newTerm = new TermPanel(termControls, query);
        termControls.inputComponent.addKeyListener(keyListener);
        if (afterTerm != null) {
            int index = terms.indexOf(afterTerm);
            add(newTerm, index + 1);
            termPanels.add(index + 1, newTerm);
            terms.add(index + 1, termControls);
            termCountListeners.fire();
        } else {
            add(newTerm, 0);
            termPanels.add(0, newTerm);
            terms.add(0, termControls);
        }
        // The shared remove action is enabled only while more than one row exists, so the last row
        // cannot be removed.
        removeAction.setEnabled(terms.size() > 1);
        calculateHeight();
        validate();
        repaint();

    }

    private void removeRule(SearchTerm term) {
        // The index from terms is also used for the child components and termPanels, which relies
        // on the three staying aligned.
        int index = terms.indexOf(term);
        remove(index);
        
        // Unregisters the row's global preferences listener; the database listener was added as a
        // weak listener and is not removed here.
        termPanels.get(index).removeListener();
        termPanels.remove(index);
        terms.remove(index);
        removeAction.setEnabled(terms.size() > 1);
        calculateHeight();
        validate();
        repaint();
        termCountListeners.fire();
    }

    /**
     * Needs at least one row; a CompoundSearchQuery with no children leaves none, and get(0) then
     * throws IndexOutOfBoundsException.
     */
    public void setFirstValue(Object[] value) {
        SearchTerm term = terms.get(0);
        term.getInputComponent().setValue(value);
    }

    /**
     * Wraps a Condition for the condition combo, showing its name and comparing by the wrapped
     * condition so a query's condition can be matched against combo items.
     */
    private static class ConditionItem {

        public final Condition condition;

        public ConditionItem(Condition condition) {
            this.condition = condition;
        }

        @Override
        public int hashCode() {
            return condition.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ConditionItem)) {
                return false;
            }
            ConditionItem item = (ConditionItem) obj;
            return condition.equals(item.condition);
        }

        @Override
        public String toString() {
            return condition.name;
        }
    }

    /**
     * Returns Object[] because it feeds combo constructors and DefaultComboBoxModel directly.
     */
    private Object[] wrapConditions(Condition[] wrapMe) {
        List<ConditionItem> result = new ArrayList<ConditionItem>();
        for (Condition c : wrapMe) {
            result.add(new ConditionItem(c));
        }
        return result.toArray();
    }

    /**
     * decorates the queryField class for display on the search panel
     */
    public static class QueryFieldItem implements GComboBox.DescriptionProvider {

        /**
         * Wrapped field; equality uses only its name and description, not its conditions.
         */
        public final QueryField queryField;

        /**
         * A null description counts as empty so hashCode, equals and getDescription work with it.
         */
        private String descriptionOrEmpty() {
            String desc = queryField.field.getDescription();
            if (desc == null) desc = "";
            return desc;
        }
        
        public QueryFieldItem(QueryField queryField) {
            this.queryField = queryField;
        }

        public String getFieldName() {
            return queryField.field.getName();
        }
        

        @Override
        public int hashCode() {
            return getFieldName().hashCode() * 31 + descriptionOrEmpty().hashCode();
        }

        /**
         * Matching by name and description lets an item built from a query's field with no
         * conditions find the combo's full item for that field.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof QueryFieldItem)) {
                return false;
            }
            QueryFieldItem item = (QueryFieldItem) obj;
            return item.getFieldName().equals(getFieldName()) && 
                item.descriptionOrEmpty().equals(descriptionOrEmpty());
        }

        /**
         * Blank when the description just repeats the name: name "Length" with description
         * "Length" gives "".
         */
        public String getDescription() {
            String fieldName = queryField.field.getName();
            String desc = descriptionOrEmpty();
            if (desc != null && desc.equals(fieldName)) {
                return "";
            } else {
                return desc;
            }
        }

        @Override
        public String toString() {
            return queryField.field.getName();
        }
    }

    /**
     * Holds one row's combos and input component; TermPanel's constructor fills these fields, so
     * the getters need it to have run first.
     */
    static class TermControls implements SearchTerm {

        JComboBox fieldCombo;
        private JComboBox conditionCombo;
        SearchInputComponent inputComponent;

        @Override
        public QueryField getField() {
            // Assumes the combo model holds QueryFieldItems, which every model set in this class
            // does.
            return ((QueryFieldItem) fieldCombo.getSelectedItem()).queryField;
        }

        @Override
        public Condition getCondition() {
            return ((ConditionItem) conditionCombo.getSelectedItem()).condition;
        }
        
        /**
         * 
         * @return the value for this query, can be empty if the user has not yet entered one
         * @throws IllegalArgumentException
         *      If the value is invalid and cannot be parsed
         */
        @Override
        public Object getValue() throws IllegalArgumentException {
            // Only a String value whose field expects another type is converted; when the field
            // expects String the text is returned unchanged.
            Object value = inputComponent.getValue();
            Class expectedValue = getField().field.getValueType();
            if (value instanceof String && !value.getClass().isAssignableFrom(expectedValue)) {
                // convert the entered text to the field's value type; other types are returned as is
                if (expectedValue == Integer.class) {
                    // Text "42" on an Integer field returns 42; "abc" throws
                    // NumberFormatException, which is an IllegalArgumentException.
                    return Integer.parseInt((String)value);
                } else if (expectedValue == LongDisplayedAsBytes.class) {
                    return new LongDisplayedAsBytes(Long.parseLong((String) value));
                } else if (expectedValue == Double.class) {
                    return Double.parseDouble((String)value);
                } else if (expectedValue == Float.class) {
                    return Float.parseFloat((String)value);
                }
            }
            return value;
        }

        @Override
        public SearchInputComponent getInputComponent() {
            return inputComponent;
        }
    }

    /**
     * Wraps each field and sorts them: the field whose code is "all", ignoring case, comes first,
     * the rest by name ignoring case. Names "Name", "all" and "Description" sort to all,
     * Description, Name.
     */
    private QueryFieldItem[] orderFields(QueryField[] fields) {
        QueryFieldItem[] result = new QueryFieldItem[fields.length];
        for (int i = 0; i < fields.length; i++) {
            result[i] = new QueryFieldItem(fields[i]);
        }
        Arrays.sort(result, new Comparator() {

            public int compareItems(QueryFieldItem item1, QueryFieldItem item2) {
                if (item1.queryField.field.getCode().equalsIgnoreCase("all")) {
                    return -1;
                }
                if (item2.queryField.field.getCode().equalsIgnoreCase("all")) {
                    return 1;
                }
                return item1.queryField.field.getName().compareToIgnoreCase(item2.queryField.field.getName());
            }

            public int compare(Object obj1, Object obj2) {
                return compareItems((QueryFieldItem) obj1, (QueryFieldItem) obj2);
            }
        });
        return result;
    }

    /**
     * One row of the panel: field combo, condition combo, input component, then add and remove
     * buttons, laid out left to right.
     */
    class TermPanel extends JPanel {

        DatabaseServiceListener databaseServiceListener;
        SimpleListener prefListener;
        private QueryFieldItem[] searchFields;
        private final TermControls term;

        /**
         * Rebuilds the field combo from the service's current fields, reselecting the previous
         * field by name; if none matches, the new model's first item stays selected. With no
         * fields it falls back to a single all-text field with CONTAINS only.
         */
        private Runnable fieldsChanged = new Runnable() {
            public void run() {
                if (term != null && term.fieldCombo != null) {
                    QueryFieldItem selected = (QueryFieldItem) term.fieldCombo.getSelectedItem();
                    String selectedName = "";
                    if (selected != null) {
                        selectedName = selected.queryField.field.getName();
                    }
                    QueryField[] availableFields = searchable.getSearchFields();
                    if (availableFields == null || availableFields.length == 0) {
                        QueryField anyTextField = new QueryField(DocumentField.ALL, new Condition[]{Condition.CONTAINS});
                        availableFields = new QueryField[]{anyTextField};
                    }
                    searchFields = orderFields(availableFields);
                    term.fieldCombo.setModel(new DefaultComboBoxModel<QueryFieldItem>(searchFields));
                    for (int i = 0; i < searchFields.length; i++) {
                        if (selectedName.equals(searchFields[i].queryField.field.getName())) {
                            term.fieldCombo.setSelectedIndex(i);
                        }
                    }

                    //update the conditions and the input components.
                    ItemListener[] listeners = term.fieldCombo.getItemListeners();
                    // Calls each item listener directly with a SELECTED event so the condition
                    // combo and input component are rebuilt for the selected field.
                    for (ItemListener listener : listeners) {
                        listener.itemStateChanged(new ItemEvent(term.fieldCombo, ItemEvent.ITEM_STATE_CHANGED, term.fieldCombo.getSelectedItem(), ItemEvent.SELECTED));
                    }
                    
                }
            }
        };

        TermPanel(final TermControls controls, final AdvancedSearchQueryTerm query) {
            term = controls;
            
            // Defers the rebuild through CallSoon instead of running fieldsChanged directly.
            databaseServiceListener = new DatabaseServiceListener() {
                public void fieldsChanged() {
                    CallSoon.add(fieldsChanged, 100, true);
                }
            };
            // Preference changes take the same deferred path as a change of fields.
            prefListener = new SimpleListener() {
                public void objectChanged() {
                    databaseServiceListener.fieldsChanged();
                }
            };
            // Registered globally, so it stays until removeListener is called from removeRule.
            PreferencesDialog.addGlobalListener(prefListener);           
                            
            setLayout(new GridBagLayout());
            setOpaque(false);
            QueryField[] availableFields = searchable.getSearchFields();
            // Null is treated as no fields, and no fields fall back to the all-text field below,
            // so the combo always has a selection when getField is first called.
            if (availableFields == null) {
                availableFields = new QueryField[0];
            }
            searchFields = orderFields(availableFields);
            // Added as a weak listener, so the service does not keep the row alive.
            searchable.addWeakDatabaseServiceListener(databaseServiceListener);
            if (searchFields == null || searchFields.length == 0) {
                QueryField anyTextField = new QueryField(DocumentField.ALL, new Condition[]{Condition.CONTAINS});
                searchFields = orderFields(new QueryField[]{anyTextField});
            }
            controls.fieldCombo = new GComboBox(searchFields);
            controls.fieldCombo.setMaximumRowCount( 25 );
            controls.fieldCombo.setOpaque(false);
            // The prototype fixes the combo's width rather than sizing it to the longest field
            // name.
            controls.fieldCombo.setPrototypeDisplayValue("A very long field name...");
            // Starts with the conditions of the first field, the default selection.
            controls.conditionCombo = new GComboBox(wrapConditions(controls.getField().conditions));
            controls.conditionCombo.setOpaque(false);
            controls.conditionCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    QueryField queryField = controls.getField();
                    setInputComponent(queryField, controls, controls.conditionCombo.getSelectedIndex());
                    revalidate();
                }
            });
            // On a field change the condition model is replaced first, so the index passed on is
            // the new model's first condition.
            controls.fieldCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    QueryField queryField = controls.getField();
                    Condition[] possibleConditions = queryField.conditions;
                    controls.conditionCombo.setModel(
                            new DefaultComboBoxModel(wrapConditions(possibleConditions))
                            );
                    setInputComponent(queryField, controls, controls.conditionCombo.getSelectedIndex());
                    revalidate();
                }
            });
            // Created before setInputComponent, which switches the component this object shows.
            controls.inputComponent = new SearchInputComponent(13);
            setInputComponent(controls.getField(), controls, controls.conditionCombo.getSelectedIndex());

            // Selecting the field fires the field listener and resets the conditions, so the
            // condition is chosen afterwards and the values last, once the matching input is
            // shown. An unmatched field or condition leaves the default selection.
            if (query != null) {
                QueryFieldItem fieldItem = new QueryFieldItem(new QueryField(query.getField(),new Condition[]{}));
                setSelectedItem(controls.fieldCombo, fieldItem);
                ConditionItem conditionItem = new ConditionItem(query.getCondition());
                setSelectedItem(controls.conditionCombo, conditionItem);
                controls.inputComponent.setValue(query.getValues());
            }

            // keep the controls from shrinking below their preferred size
            controls.fieldCombo.setMinimumSize(controls.fieldCombo.getPreferredSize());
            controls.conditionCombo.setMinimumSize(controls.conditionCombo.getPreferredSize());
            controls.inputComponent.getSelectedComponent().setMinimumSize(controls.inputComponent.getSelectedComponent().getPreferredSize());

            // Both actions are shared by every row, so enabling or disabling removeAction affects
            // every minus button at once.
            JButton addButton = new AddButton(addAction);
            addButton.putClientProperty("JButton.buttonType", "toolbar");
            addButton.setToolTipText("Add search condition");
            addButton.setEnabled(true);
            JButton removeButton = new RemoveButton(removeAction);
            removeButton.putClientProperty("JButton.buttonType", "toolbar");
            removeButton.setToolTipText("Remove search condition");

            // gridx -1 is RELATIVE, placing each component right of the previous one. Only the
            // input component gets horizontal weight and fills both ways, so it takes any extra
            // width; on Mac the combos also fill horizontally.
            GridBagConstraints gc = new GridBagConstraints();
            gc.fill = GridBagConstraints.NONE;
            if (SystemUtilities.isMac()){
                gc.fill = GridBagConstraints.HORIZONTAL;
            }
            gc.weightx = 0.0;
            gc.weighty = 0.0;
            gc.anchor = GridBagConstraints.CENTER;
            gc.gridx = -1;
            gc.insets = new Insets(0, 3, 0, 3);
            add(controls.fieldCombo, gc);
            add(controls.conditionCombo, gc);
            gc.weightx = 1.0;
            gc.fill = GridBagConstraints.BOTH;
            add(controls.inputComponent, gc);
            gc.fill = GridBagConstraints.NONE;
            gc.weightx = 0.0;
            add(addButton, gc);
            add(removeButton, gc);
        }
        
        /**
         * Matches with equals against each item in turn; with no match the selection is left
         * unchanged.
         */
        private void setSelectedItem(JComboBox comboBox, Object item) {
            for (int i = 0; i < comboBox.getItemCount(); i++) {
                if (item.equals(comboBox.getItemAt(i))) {
                    comboBox.setSelectedIndex(i);
                    return;
                }
            }
        }
        
        public void removeListener() {
            PreferencesDialog.removeGlobalListener(prefListener);
        }

        /**
         * A condition taking two arguments counts as a range. The input kind follows the value
         * type: dates, then enumerated fields with their values, integer-like types, other
         * numbers, strings, then everything else. Integer-like types are tested before Number
         * because Integer and Long are Numbers too.
         */
        private void setInputComponent(QueryField queryField, TermControls controls, int selectedConditionIndex) {
            boolean isRange = queryField.conditions[selectedConditionIndex].numberOfArgs() == 2;
            if (queryField.field.getValueType() == Date.class) {
                if (isRange) {
                    controls.inputComponent.setSelectedComponent(3, null);
                } else {
                    controls.inputComponent.setSelectedComponent(1, null);
                }
            } else if (queryField.field.isEnumeratedField()) {
                controls.inputComponent.setSelectedComponent(
                        9,
                        queryField.field.getEnumerationValues());

            } else if (isIntegerField(queryField)) {
                if (isRange) {
                    controls.inputComponent.setSelectedComponent(
                            14, null);
                } else {
                    controls.inputComponent.setSelectedComponent(
                            6, null);
                }

            } else {
                
                if (Number.class.isAssignableFrom(queryField.field.getValueType())) {
                    if (isRange) {
                        controls.inputComponent.setSelectedComponent(15, null);
                    } else {
                        controls.inputComponent.setSelectedComponent(7, null);
                    }
                } else if (queryField.field.getValueType() == String.class) {
                    controls.inputComponent.setSelectedComponent(13, null);
                } else {
                    controls.inputComponent.setSelectedComponent(2, null);
                }
            }

        }

        public SearchTerm getTerm() {
            return term;
        }
    }

    /**
     * What a row exposes to callers; TermControls' getValue may throw IllegalArgumentException
     * when the entered text cannot be parsed.
     */
    public interface SearchTerm {

        QueryField getField();

        Condition getCondition();

        Object getValue();
        
        SearchInputComponent getInputComponent();
    }

    /**
     * Uses isAssignableFrom, so subclasses of these four types also count as integer fields.
     */
    private boolean isIntegerField(QueryField queryField) {
        for (Class c : new Class[]{Integer.class, Long.class, ExtendableInteger.class, ExtendableLong.class}) {
            if (c.isAssignableFrom(queryField.field.getValueType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the row through the clicked button's parent, which works because the buttons are added
     * directly to TermPanel.
     */
    private AbstractAction removeAction = new AbstractAction("-") {

        public void actionPerformed(ActionEvent e) {
            TermPanel termPanel = (TermPanel) ((JComponent) e.getSource()).getParent();

            removeRule(termPanel.getTerm());
        }
    };
    /**
     * Inserts a new empty row directly below the row whose plus button was clicked.
     */
    private AbstractAction addAction = new AbstractAction("+") {

        public void actionPerformed(ActionEvent e) {
            TermPanel termPanel = (TermPanel) ((JComponent) e.getSource()).getParent();
            addRule(termPanel.getTerm(), null);
        }
    };
    /**
     * Field initializers run before the constructor body, so the actions and both lists exist when
     * the constructor calls addRule, even though they are declared last.
     */
    private DatabaseService searchable;
    /**
     * Aligned by index with termPanels and with the panel's child components.
     */
    private ArrayList<SearchTerm> terms = new ArrayList<SearchTerm>();
    private ArrayList<TermPanel> termPanels = new ArrayList<TermPanel>();

    
}
