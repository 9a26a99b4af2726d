/*
 * Modal dialog that creates a new query agent or edits an existing one. The user picks a subject
 * database, enters a query in an input panel belonging to that database, picks a destination
 * folder and sets how often the search runs. One query input is held per eligible service and
 * built on first use. Changing the subject swaps the matching input into the panel, and
 * currentQueryInput follows it so that create and save read the right query. Everything is built
 * and shown inside init, and because the dialog is modal the constructor returns only after the
 * dialog closes.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.components.GCheckBox;
import com.nordedex.components.ServiceTreeComboBox;
import com.nordedex.core.services.ServiceEvents;
import com.nordedex.core.services.ServicePanelManager;
import com.nordedex.geneious.publicapi.components.DialogButtonPanel;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.application.ServiceTreeComboBoxNewFolderAction;
import com.nordedex.iseek.application.SeekServiceRegistry;
import com.nordedex.iseek.databasepanel.AdvancedSearchPanel;
import com.nordedex.iseek.databasepanel.BasicSearchPanel;
import com.nordedex.iseek.databasepanel.QueryInputComponent;
import com.nordedex.iseek.databasepanel.SearchPanel;
import com.nordedex.utilities.MessageListener;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.border.EmptyBorder;

import org.virion.jam.components.WholeNumberField;
import org.virion.jam.framework.JeblDialog;

public class CreateAgentDialog extends JeblDialog {

    /**
     * The input panel shown now; createAgent and the Save action read the query from it.
     */
    private QueryInputComponent currentQueryInput;
    private WholeNumberField frequencyField;
    private JComboBox timeUnitCombo;
    private GCheckBox dontStoreFirstResultsCheck = new GCheckBox("Only get documents created after today", false);
    private ServiceTreeComboBox subjectDatabaseCombo;
    private ServiceTreeComboBox destination;
    /**
     * One lazily built input holder for each service that passes the database filter, so switching
     * back to a service brings back what was typed there.
     */
    private Map<GeneiousService, QueryInputHolder> queryInputs;
    private GPanel queryInputPanel;
    /**
     * Told after an agent is created; it is null when the dialog is built for editing.
     */
    private MessageListener listener;

    private static final int MAX_COMBO_WIDTH = 275;
    private static final int MIN_WIDTH = 600;

    /**
     * Edit mode: fields are filled in from the agent, and the buttons become Save and Cancel.
     */
    public CreateAgentDialog(Dialog parent, Agent agent) {
        super(parent);
        init(null, agent, null, null);
    }

    /**
     * Create mode started from a service pane, which is used as the first choice of destination.
     */
    public CreateAgentDialog(Dialog parent, ServiceEvents pane, MessageListener listener) {
        super(parent);
        this.listener = listener;
        init(pane, null, null, null);
    }

    /**
     * Create mode with the subject service and query filled in from an existing search.
     */
    public CreateAgentDialog(Frame parent, DatabaseService service, Query query, MessageListener listener) {
        super(parent);
        this.listener = listener;
        init(null, null, service, query);
    }

    public CreateAgentDialog(Dialog parent, DatabaseService service, Query query, MessageListener listener) {
        super(parent);
        this.listener = listener;
        init(null, null, service, query);
    }

    private void init(final ServiceEvents serviceEvents, final Agent editAgent, DatabaseService inputService, Query inputQuery) {
        setTitle(editAgent == null ? "Create Agent" : "Edit Agent");
        setModal(true);

        OptionsPanel optionsPanel = new OptionsPanel(false, true);
        optionsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        optionsPanel.addWeightedGap(0.2);

        // Keeps database services whose tree node is active and whose status is not UNAVAILABLE.
        final ServiceTreeComboBox.ServiceFilter databaseFilter = new ServiceTreeComboBox.ServiceFilter() {
            public boolean isTrue(GeneiousService input){
                ServiceEvents serviceEvents = SeekServiceRegistry.getServiceRoot().findNode(input);
                return input instanceof DatabaseService &&
                        serviceEvents.isActive() &&
                        serviceEvents.getStatus() != GeneiousService.ServiceStatus.UNAVAILABLE;
            }
        };
        // Decides which nodes appear in the subject tree. A visible node is dropped only if it is
        // a leaf that fails the database filter. A hidden node is kept only for the NCBI_BLAST ID
        // or a name of "blast" with an optional leading "t" and a trailing n, p or x, such as
        // "tblastx".
        ServiceTreeComboBox.ServiceFilter treeFilter = new ServiceTreeComboBox.ServiceFilter() {
            public boolean isTrue(GeneiousService input) {
                if(input.showInServiceTree()) {
                    //noinspection RedundantIfStatement
                    if(input.getChildServices().isEmpty() && !databaseFilter.isTrue(input)) {
                        return false;
                    } else {
                        return true;
                    }
                }
                else if(input.getUniqueID().equals("NCBI_BLAST") || input.getName().matches("^[t]?blast[npx]$")) {
                    return true;
                }

                return false;
            }
        };

        List<ServiceEvents> queryableServices = ServiceEvents.Hierarchy.collectDescendants(SeekServiceRegistry.getServiceRoot(), false);
        List<GeneiousService> serviceRoots = new ArrayList<GeneiousService>();
        List<ServiceEvents> activeServices = new ArrayList<ServiceEvents>();
        for(ServiceEvents pane : queryableServices) {
            GeneiousService service = pane.getService();
            String serviceClassName = service.getClass().getName();
            // Services whose class name contains LocalDatabaseService or ServerDatabase are left
            // out, so they give neither subject roots nor query inputs.
            if(serviceClassName.contains("LocalDatabaseService") || serviceClassName.contains("ServerDatabase")) {
                continue;
            }
            serviceRoots.add(service);
            activeServices.addAll(ServiceEvents.Hierarchy.collectDescendants(pane, true));
        }
        subjectDatabaseCombo = new ServiceTreeComboBox(serviceRoots, databaseFilter, treeFilter, true);
        subjectDatabaseCombo.setMaximumWidth(MAX_COMBO_WIDTH);
        optionsPanel.addComponentWithLabel("Search Database", subjectDatabaseCombo, false);

        destination = new ServiceTreeComboBox(com.nordedex.geneious.common.privateapi.DestinationServices.getServices(), null, null, false);
        destination.setMaximumWidth(MAX_COMBO_WIDTH);

        // DEAL WITH EDITING AN AGENT
        if(editAgent != null) {
            // Edit mode treats the agent as a QueryAgent, so its saved query fills the inputs
            // built below.
            inputQuery = ((QueryAgent) editAgent).getQuery();
            optionsPanel.addWeightedGap(0.2);
            // If the agent's service ID no longer resolves, inputService stays as passed and the
            // combo keeps its default selection.
            ServiceEvents pane = ServicePanelManager.getServiceById(editAgent.getServiceId());
            if(pane != null) {
                inputService = (DatabaseService)pane.getService();
            }
        }

        // DEAL WITH QUERYABLE SECTION
        optionsPanel.addWeightedGap(1);
        queryInputs = new HashMap<GeneiousService, QueryInputHolder>();

        QueryInputHolder defaultQueryInput = null;
        for(final ServiceEvents pane : activeServices) {
            GeneiousService service = pane.getService();
            if(databaseFilter.isTrue(service)) {
                DatabaseService serviceCast = (DatabaseService)service;
                boolean advanced = SearchPanel.isAdvancedSearchable(serviceCast);
                QueryInputHolder holder = new QueryInputHolder(advanced, serviceCast, inputQuery);
                queryInputs.put(pane.getService(), holder);
                if(defaultQueryInput == null) {
                    defaultQueryInput = holder;
                }
            }
        }

        queryInputPanel = new GPanel(new BorderLayout());
        // Starts with the first eligible service's input, so a query can be read before the
        // subject is ever changed.
        currentQueryInput = defaultQueryInput.getQueryInput();
        queryInputPanel.add(defaultQueryInput.getQueryInput(), BorderLayout.CENTER);
        subjectDatabaseCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
               if(e.getStateChange() == ItemEvent.SELECTED) {
                   subjectChanged();
               }
            }
        });
        optionsPanel.addSpanningComponent(queryInputPanel);
        optionsPanel.addWeightedGap(1);

        // A pane passed in sets the destination first; when editing, the agent's own destination
        // then takes its place.
        if(serviceEvents != null) {
            destination.setSelectedService(serviceEvents.getService());
        }
        if(editAgent != null) {
            final WritableDatabaseService destinationService = editAgent.getDestination();
            if(destinationService != null) {
                destination.setSelectedService(destinationService);
            }
        }

        // If the requested service differs from the current selection it is selected, and the
        // listener above reacts to that selection change. Otherwise subjectChanged is called here
        // so the panel and the dialog size are brought up to date.
        if(inputService != null && inputService != subjectDatabaseCombo.getSelectedService()) {
            subjectDatabaseCombo.setSelectedService(inputService);
        } else {
            subjectChanged();
        }

        JButton newFolderButton = new JButton(new ServiceTreeComboBoxNewFolderAction(destination, this));
        newFolderButton.setIcon(StandardIcons.folder.getIcons().getIcon16());
        newFolderButton.setRolloverIcon(StandardIcons.folder.getIcons().getIcon16());
        GPanel localSubPanel = new GPanel(new BorderLayout(3, 0));
        localSubPanel.add(destination, BorderLayout.CENTER);
        localSubPanel.add(newFolderButton, BorderLayout.EAST);
        optionsPanel.addComponentWithLabel("Deliver To", localSubPanel, false);
        optionsPanel.addWeightedGap(0.2);

        // The preferred height is taken from a new JComboBox so that the number field lines up
        // with the unit combo beside it.
        frequencyField = new WholeNumberField(1, 1000){
            // Fix the layout of this widget in the dialog
            public Dimension getPreferredSize() {
                double width = super.getPreferredSize().getWidth();
                double height = new JComboBox().getPreferredSize().getHeight();
                return new Dimension((int)width,(int)height);
            }
        };

        frequencyField.setValue(1);
        frequencyField.setColumns(3);
        GPanel timeChooserPanel = new GPanel(new FlowLayout(FlowLayout.LEFT));
        // These labels must match the strings getFrequency compares against; index 2, "Days", is
        // the default.
        String[] timeUnits = new String[] {"Minutes", "Hours", "Days", "Weeks"};
        timeUnitCombo = new GComboBox(timeUnits);
        timeUnitCombo.setSelectedIndex(2);
        timeChooserPanel.add(frequencyField);
        timeChooserPanel.add(timeUnitCombo);
        optionsPanel.addComponentWithLabel("Search every", timeChooserPanel, true);
        optionsPanel.addWeightedGap(0.2);

        AbstractAction cancel = new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        DialogButtonPanel dialogButtonPanel;
        if(editAgent == null) {
            // Create
            optionsPanel.addComponent(dontStoreFirstResultsCheck, false);
            optionsPanel.addWeightedGap(0.2);
            AbstractAction createAndRun = new AbstractAction("Create and Run") {
                public void actionPerformed(ActionEvent e) {
                    createAgent(true);
                    dispose();
                }
            };
            AbstractAction create = new AbstractAction("Create") {
                public void actionPerformed(ActionEvent e) {
                    createAgent(false);
                    dispose();
                }
            };
            dialogButtonPanel = new DialogButtonPanel(createAndRun, cancel, new Action[] {create});
        }
        else {
            // Edit
            int seconds = editAgent.getFrequencySeconds();
            String unit = "Minutes";
            if(seconds >= 60) {
                if(seconds >= 3600) {
                    unit = "Hours";
                    if(seconds >= 86400) {
                        unit = "Days";
                        if(seconds >= 604800) {
                            unit = "Weeks";
                            seconds /= 7;
                        }
                        seconds /= 24;
                    }
                    seconds /= 60;
                }
                seconds /= 60;
            }
            frequencyField.setValue(seconds);
            timeUnitCombo.setSelectedItem(unit);

            AbstractAction save = new AbstractAction("Save") {
                public void actionPerformed(ActionEvent e) {
                    final int frequency = getFrequency();
                    // Frequency and service ID are written only when they have changed, while the
                    // query and a non-null destination are always written back.
                    if(frequency != editAgent.getFrequencySeconds()) {
                        editAgent.setFrequencySeconds(frequency);
                    }

                    // The destination combo only lists destination services, and the cast assumes
                    // each of them is writable.
                    WritableDatabaseService service = (WritableDatabaseService) destination.getSelectedService();
                    if (editAgent instanceof QueryAgent && service != null) {
                        Agent agent = editAgent;
                        agent.setDestination(service);
                    }

                    String newServiceId = subjectDatabaseCombo.getSelectedService().getUniqueID();
                    if(!newServiceId.equals(editAgent.getServiceId())) {
                        editAgent.setServiceId(newServiceId);
                    }

                    Query query = currentQueryInput.getQuery();
                    editAgent.setQuery(query);
                    dispose();
                }
            };
            dialogButtonPanel = new DialogButtonPanel(save, cancel, new Action[0]);
        }
        optionsPanel.addSpanningComponent(dialogButtonPanel);
        getRootPane().setDefaultButton(dialogButtonPanel.getAffirmativeButton());

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(optionsPanel, BorderLayout.CENTER);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // The dialog is packed and sized before it is shown, and setVisible blocks here because
        // the dialog is modal.
        packRestrictedSize();
        setLocationRelativeTo(getParent());
        setVisible(true);
    }

    /**
     * Packs, raises the width to at least MIN_WIDTH and adds 50 pixels of height; for example a
     * packed size of 520 by 400 becomes 600 by 450.
     */
    public void packRestrictedSize() {
        pack();

        Dimension d = getSize();
        if (d.getWidth() < MIN_WIDTH) {
            d.width = MIN_WIDTH;
        }
        d.height += 50;
        setSize(d);
    }

    /**
     * Runs on every new subject selection and swaps in that service's cached input, repacking the
     * dialog to fit it.
     */
    private void subjectChanged() {
        queryInputPanel.removeAll();
        GeneiousService subject = (GeneiousService)subjectDatabaseCombo.getSelectedService();
        QueryInputHolder holder = queryInputs.get(subject);
        // A subject with no holder, such as a folder node in the tree, resets the selection to
        // index 0 and uses that service's input instead.
        if (holder == null) {
            subjectDatabaseCombo.setSelectedIndex(0);
            holder = queryInputs.get(subjectDatabaseCombo.getSelectedService());
        }

        QueryInputComponent input = holder.getQueryInput();
        if (input == null) {
            return;
        }
        currentQueryInput = input;
        queryInputPanel.add(input, BorderLayout.CENTER);
        queryInputPanel.revalidate();
        input.repaint();
        packRestrictedSize();
    }

    /**
     * The agent is saved before it is started. Either "Create and Run" or the checkbox marks its
     * first results to be skipped, before the start queues its first run.
     */
    private void createAgent(boolean runNow) {
        int seconds = getFrequency();
        WritableDatabaseService deliverService = (WritableDatabaseService)destination.getSelectedService();
        DatabaseService subjectService = (DatabaseService)subjectDatabaseCombo.getSelectedService();
        Query q = currentQueryInput.getQuery();

        // The checkbox value is also passed to the QueryAgent constructor, besides the skip flag
        // set below.
        Agent agent = new QueryAgent(q, subjectService, deliverService, seconds,
                dontStoreFirstResultsCheck.isSelected());
        AgentManager.saveNewAgent(agent);
        if (runNow || dontStoreFirstResultsCheck.isSelected()) {
           agent.setSkipFirstResults(true);
        }
        agent.start();
        // The listener gets null, so it is only told that something changed, not what.
        if (listener != null) {
            listener.messageReceived(null);
        }
    }

    /**
     * Converts the number and unit to seconds; for example 3 Hours gives 3 * 60 * 60 = 10800.
     */
    private int getFrequency() {
        int frequency = frequencyField.getValue();
        String timeUnit = timeUnitCombo.getSelectedItem().toString();
        int seconds;
        if (timeUnit.equals("Minutes")) {
            seconds = frequency * 60;
        } else if (timeUnit.equals("Hours")) {
            seconds = frequency * 60 * 60;
        } else if (timeUnit.equals("Days")) {
            seconds = frequency * 60 * 60 * 24;
        } else if (timeUnit.equals("Weeks")) {
            seconds = frequency * 60 * 60 * 24 * 7;
        } else {
            throw new IllegalArgumentException("Unknown time unit in timeUnitCombo");
        }
        return seconds;
    }

    /**
     * Keeps what is needed to build one service's query input, and creates that input only when it
     * is first asked for.
     */
    private static class QueryInputHolder {

        private boolean advancedSearchable;
        private DatabaseService service;
        private Query query;
        private QueryInputComponent queryInput = null;

        public QueryInputHolder(boolean advancedSearchable, DatabaseService service, Query query) {
            this.advancedSearchable = advancedSearchable;
            this.service = service;
            this.query = query;
        }

        /**
         * The component is made on the first call and cached, so later calls return the same
         * instance with whatever the user typed into it. It is an advanced input when the service
         * supports advanced search, otherwise a basic one.
         */
        public QueryInputComponent getQueryInput() {
            if (queryInput != null) {
                return queryInput;
            }
            if (!advancedSearchable) {
                queryInput = new BasicSearchPanel.BasicQueryInput(service, query);
            } else {
                queryInput = new AdvancedSearchPanel.AdvancedQueryInput(service, query);
            }
            return queryInput;
        }
    }
}
