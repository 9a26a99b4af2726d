/*
 * Stacks a basic and an advanced search panel in one container, shows one at a time, and switches
 * between them by state keys while carrying the search text across. Both subpanels share one
 * SearchOrCancelAction. It toggles its buttons between Search and Stop and forwards each press to
 * the search or cancel action of the mode that was active when the search began. The panel also
 * follows the service's searchable status through a listener. It can start a basic search from
 * code, stopping any running one first.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.utilities.EdtUtilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListenerManager;

public class SearchPanel extends JPanel {
    private final BasicSearchPanel basicSearchPanel;
    private final AdvancedSearchPanel advancedSearchPanel;
    private final SearchOrCancelAction searchOrCancelAction;
    /**
     * State keys accepted by setState and returned by getState.
     */
    public static final String KEY_HIDDEN = "hidden";
    public static final String KEY_BASIC = "basic";
    public static final String KEY_ADVANCED = "advanced";
    /**
     * Supplies the standard actions whose visibility setState keeps in step with this panel.
     */
    private MainMenuManager menuHelper;

    public SearchPanel(SearchServicePanel databasePanel, MainMenuManager menuHelper) {
        this.menuHelper = menuHelper;
        searchOrCancelAction = new SearchOrCancelAction();
        setLayout(new BorderLayout());
        // Each subpanel is subclassed here so it can hide itself and show the other, copying the
        // term text and pointing the shared action at the new mode's search action.
        basicSearchPanel = new BasicSearchPanel(databasePanel, searchOrCancelAction, menuHelper) {
            public void showAdvanced() {
                String search = getSearchText();
                advancedSearchPanel.setTermText(search, false);
                searchOrCancelAction.toAdvanced();

                // setVisible here is the subpanel's own, so it hides itself.
                setVisible(false);
                advancedSearchPanel.setVisible(true);
            }

        };
        advancedSearchPanel = new AdvancedSearchPanel(databasePanel, searchOrCancelAction, menuHelper) {
            public void showBasic() {
                String search = getMainTermText();
                basicSearchPanel.setTermText(search, false);
                searchOrCancelAction.toBasic();
                setVisible(false);
                basicSearchPanel.setVisible(true);
                // Only the switch back to basic moves focus, to the basic search field.
                basicSearchPanel.focusSearchField();

            }

        };
        // Starts in basic mode: the advanced panel is hidden and the shared action targets the
        // basic search action.
        advancedSearchPanel.setVisible(false);
        searchOrCancelAction.toBasic();
        searchOrCancelAction.update();
        add(basicSearchPanel, BorderLayout.SOUTH);
        add(advancedSearchPanel, BorderLayout.NORTH);
    }

    /**
     * HIDDEN hides the whole panel. BASIC and ADVANCED show it, using the overridden setVisible
     * (which focuses the search field) only when changeFocus is true, then swap subpanels if the
     * other one is showing. Other keys change nothing except the menu sync below.
     */
    public void setState(String key, boolean changeFocus) {
        if (key.equals(KEY_HIDDEN)) {
            this.setVisible(false);
        }

        if (key.equals(KEY_BASIC)) {
            if (changeFocus) {
                setVisible(true);
            } else {
                super.setVisible(true);
            }
            if (!basicSearchPanel.isVisible())
                advancedSearchPanel.showBasic();
        }
        if (key.equals(KEY_ADVANCED)) {
            if (changeFocus) {
                setVisible(true);
            } else {
                super.setVisible(true);
            }
            if (!advancedSearchPanel.isVisible()) {
                basicSearchPanel.showAdvanced();
            }
        }

        // The standard actions' visibility is synced only while the panel is on screen.
        if (isShowing()) {
            menuHelper.getStandardActions().setVisible(isVisible());
        }
    }

    public String getState() {
        // A hidden panel reports hidden, whichever subpanel is visible inside it.
        if (!isVisible()) return KEY_HIDDEN;

        if (advancedSearchPanel.isVisible()) {
            return KEY_ADVANCED;
        } else {
            return KEY_BASIC;
        }
    }


    public void focusSearchField() {
        // Focus goes only to the basic field, and only when that panel is shown and enabled.
        if (basicSearchPanel.isVisible() && basicSearchPanel.isEnabled()) basicSearchPanel.focusSearchField();
    }

    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            focusSearchField();
        }
    }

    /**
     * Like setVisible, but never moves focus.
     */
    public void setVisibleNoFocusChange(boolean visible) {
        super.setVisible(visible);
    }

    /**
     * Each subpanel gets the controller's model for its own mode.
     */
    public void setModel(DatabaseService databaseService, SearchController controller) {
        basicSearchPanel.setModel(databaseService, controller.getBasicModel());
        advancedSearchPanel.setModel(databaseService, controller.getAdvancedModel());
        databaseService.addWeakDatabaseServiceListener(databaseServiceListener);
    }

    /**
     * Kept in a field so the panel holds a reference to the listener passed to
     * addWeakDatabaseServiceListener. Changes are applied through
     * ThreadUtilities.invokeNowOrLater.
     */
    private DatabaseServiceListener databaseServiceListener = new DatabaseServiceListener() {
        public void searchableStatusChanged(final boolean searchable, final String reason) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                @Override
                public void run() {
                    setSearchableStatus(searchable, reason);
                }
            });
        }
    };

    public void setDatabasePanel(SearchServicePanel searchServicePanel) {
        basicSearchPanel.setDatabasePanel(searchServicePanel);
        advancedSearchPanel.setDatabasePanel(searchServicePanel);
    }

    /**
     * True when the service offers basic search fields or extended options; a null array counts as
     * empty.
     */
    public static boolean isAdvancedSearchable(DatabaseService service) {
        QueryField[] basicSearchFields = service.getSearchFields();
        ExtendedSearchOption[] advancedSearchOptions = service.getExtendedSearchOptions(true);

        return (basicSearchFields != null && basicSearchFields.length > 0)
                || (advancedSearchOptions != null && advancedSearchOptions.length > 0);
    }

    public void setSearchableStatus(boolean searchable, String reason) {
        if (searchable) {
            basicSearchPanel.setEnabled(true, null);
        } else {
            // When searching becomes unavailable, a visible panel is first forced back to basic
            // mode without moving focus, then the basic panel is disabled with the reason.
            if (isVisible()) {
                setState(KEY_BASIC, false);
            }
            basicSearchPanel.setEnabled(false, reason);
        }
    }

    public void doBasicSearch(String search) {
        setState(KEY_BASIC, true);
        basicSearchPanel.setTermText(search, false);
        // A running search is stopped first. Stopping flips the action back to search mode, so the
        // queued "go" press starts the new search instead of cancelling again.
        if (searchOrCancelAction.isCancelAction()) {
            searchOrCancelAction.actionPerformed(new ActionEvent(SearchPanel.this, -1, "stop"));
        }
        // The new search is queued with invokeLater instead of being run directly.
        ThreadUtilities.invokeLater(new Runnable() {
            public void run() {
                searchOrCancelAction.actionPerformed(new ActionEvent(this, -1, "go"));
            }
        });

    }

    /**
     * Toggle action: each press switches between starting a search and stopping it.
     */
    public static class SearchOrCancelAction extends AbstractAction {

        /**
         * True after a press has started a search; the buttons then read Stop.
         */
        private boolean isCancelAction = false;

        private static final String searchDesc = "Search this service for the given keywords and constraints";
        private static final String cancelDesc = "Stop the currently running search";
        /**
         * Fired at the end of every update.
         */
        public SimpleListenerManager changeListener = new SimpleListenerManager();

        public SearchOrCancelAction() {
        }

        /**
         * Buttons and their extra tooltip text are kept in two parallel lists, matched by index.
         */
        public void addSearchButton(JButton button, String searchButtonAppendage) {
            searchButtons.add(button);
            searchButtonsExtraText.add(searchButtonAppendage);
        }

        public void toAdvanced() {
            currentSearchAction = advancedSearchAction;
        }

        public void toBasic() {
            currentSearchAction = basicSearchAction;
        }

        public void setAdvancedActions(Action search, Action cancel) {
            advancedSearchAction = search;
            advancedCancelAction = cancel;
        }

        public void setBasicActions(Action search, Action cancel) {
            basicSearchAction = search;
            basicCancelAction = cancel;
        }

        /**
         * When set, update leaves the button tooltips unchanged.
         */
        private boolean overrideToolTip = false;
    
        public void setToolTipText(String toolTip) {
            // Null restores the default tooltips: the cancel text while running, otherwise the
            // search text plus each button's extra text. Any other value is applied to all buttons
            // until null is passed again.
            if (toolTip == null) {
                for (int i = 0, searchButtonsSize = searchButtons.size(); i < searchButtonsSize; i++) {
                    JButton searchButton = searchButtons.get(i);
                    searchButton.setToolTipText(isCancelAction ?
                                cancelDesc : searchDesc + searchButtonsExtraText.get(i));

                }
                overrideToolTip = false;
            } else {
                overrideToolTip = true;
                for (JButton searchButton : searchButtons) {
                    searchButton.setToolTipText(toolTip);
                }
            }
        }

        private List<JButton> searchButtons = new ArrayList<JButton>();
        private List<String> searchButtonsExtraText = new ArrayList<String>();
        private Action basicSearchAction;
        private Action basicCancelAction;
        private Action advancedCancelAction;
        private Action advancedSearchAction;

        private Action currentSearchAction, currentCancelAction;

        private String getName(){
            return isCancelAction ? "Stop" : "Search";
        }
        public boolean isCancelAction() {
            return isCancelAction;
        }

        /**
         * Changes only the flag, labels and tooltips; no search or cancel action runs.
         */
        public void setCancel(boolean cancel) {
            isCancelAction = cancel;
            update();
        }

        public void update() {
            // Asserts that it runs on the event dispatch thread, since it updates Swing buttons.
            EdtUtilities.assertEventDispatchThread();
            for (int i = 0, searchButtonsSize = searchButtons.size(); i < searchButtonsSize; i++) {
                JButton searchButton = searchButtons.get(i);
                searchButton.setText(getName());
                if(!overrideToolTip) {
                    searchButton.setToolTipText(isCancelAction ?
                                cancelDesc : searchDesc + searchButtonsExtraText.get(i));
                }

            }
            changeListener.fire();
        }

        public void actionPerformed(ActionEvent e) {
            // When a search is starting, remember the cancel action that pairs with the current
            // mode's search action. A later Stop then cancels that mode's search even if the view
            // has switched since.
            if (!isCancelAction) {
                if (currentSearchAction == basicSearchAction) {
                    currentCancelAction = basicCancelAction;
                } else if (currentSearchAction == advancedSearchAction) {
                    currentCancelAction = advancedCancelAction;
                }                                
            }
            // Trace: from Search, the flag becomes true, the buttons read Stop and the search
            // action runs. Pressing again sets it false, the buttons read Search and the
            // remembered cancel action runs.
            isCancelAction = !isCancelAction;
            update();
            if (!isCancelAction) {
                currentCancelAction.actionPerformed(e);
            } else {
                currentSearchAction.actionPerformed(e);
            }
        }
    }

}
