/*
 * Swing container that shows a set of document viewers and keeps the help text, the menu and any
 * listeners in step with the one the user is looking at. Callers reset it with clearTabs, add each
 * viewer with addTab, then call doneAddingTabs. Viewers whose factory has INFO precedence are
 * gathered into one "Info" tab of expandable sections, with only one section open at a time. Other
 * viewers get their own tabs. With no tabs an empty panel is shown, and with exactly one the
 * component is shown directly without tabs. previousComponent records which of these is on screen,
 * and viewer selection is derived from it. On a tab change the user may be asked to save the
 * viewer being left. That viewer is then told it is no longer viewed, the help is refreshed and
 * tab-change listeners are fired.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.AbstractExpandableOptions;
import com.nordedex.components.TabExpandableOptions;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.iseek.plugin.NoDocumentViewerFactory;
import com.nordedex.utilities.FocusUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import unnamed.DebugLog;
import unnamed.LoggerFactory;

public class ViewerTabs extends JComponent {

    /**
     * Receives a record of the new viewer's name each time the user switches viewer tabs.
     */
    static final Logger usageTrackingLogger = LoggerFactory.getUsageTrackingLogger();
    /**
     * Help text shown when the selected viewer's factory returns null help.
     */
    private static final String NO_HELP_HELP = "<i><font color=\"gray\">No help available for this viewer</font></i>";
    private JTabbedPane tabbedPane;
    private TabExpandableOptions infoTabbedPane;
    /**
     * Whatever doneAddingTabs last added to this component: the empty panel, the single viewer
     * component or the tab pane. getSelectedViewerWrapper decides how to find the selection from
     * its type.
     */
    private Component previousComponent;
    /**
     * The viewer that was selected at the last handled tab change; the change listener compares
     * against it to spot a real switch.
     */
    DocumentViewerWrapper oldTab = null;
    MainMenuManager menuHelper;
    private MainFrameHelper mainFrameHelper;
    private PropertyChangeListener viewerFocusListener;
    private Border tabbedPaneBorder;
    /**
     * Every wrapper passed to addTab since the last clearTabs, in the order added, including those
     * placed in the Info tab.
     */
    private List<DocumentViewerWrapper> currentlyDisplayedViewers = new ArrayList<DocumentViewerWrapper>();
    /**
     * Listeners fired only when the selection moves from one viewer to a different one.
     */
    SimpleListenerManager tabChangeListeners = new SimpleListenerManager();

    public ViewerTabs(MainMenuManager menuHelper, MainFrameHelper mainFrameHelper) {
        this.menuHelper = menuHelper;
        this.mainFrameHelper = mainFrameHelper;
        // When focus moves into this component, the help panel is refreshed for the selected
        // viewer. The listener does nothing while no viewers are shown.
        viewerFocusListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (currentlyDisplayedViewers.isEmpty()) {
                    return;
                }
                if (FocusUtilities.containsFocus(ViewerTabs.this)) {
                    DocumentViewerWrapper viewerWrapper = getSelectedViewerWrapper();
                    if (viewerWrapper == null) {
                        return;
                    }
                    updateHelp();
                }
            }
        };
        FocusChangeListeners.addListener(viewerFocusListener);
        setLayout(new BorderLayout());
    }

    /**
     * Routes section changes inside the Info tab to the same handler as top-level tab changes,
     * passing a null event.
     */
    private SimpleListener simpleChangeListener = new SimpleListener() {
        @Override
        public void objectChanged() {
            changeListener.stateChanged(null);
        }
    };

    /**
     * Handles a selection change in either the tab pane or the Info sections. The save prompt, the
     * no-longer-viewed notice, the help refresh and the listener firing happen only when a
     * previous viewer exists and differs from the new one. The menu is updated on every call.
     */
    private ChangeListener changeListener = new ChangeListener() {

        public void stateChanged(ChangeEvent e) {
            DocumentViewerWrapper newTab = getSelectedViewerWrapper();
            if(newTab != null) {
                if (oldTab != null && newTab != oldTab) {
                    usageTrackingLogger.info("viewerTabChange=" + newTab.getName());
                    // ask if they want to save any changes they made for viewers in the tab they're leaving
                    if (oldTab.isSaveActionEnabled()) {
                        GeneiousAction saveAction = oldTab.getSaveAction();
                        String save = "Save";
                        String dontSave = "Don't Save";
                        String message = "<html><b>Do you want to save changes?</b><br><br>You have made changes in " + oldTab.getName() + " that will only" +
                                " appear in other viewers if you save.<br><br>If you don't save, you can still change back to "+oldTab.getName()+" and save later as long" +
                                " as you don't make further changes in another viewer.</html>";
                        String choice = Dialogs.showDialog(new Dialogs.DialogOptions(new String[] {save, dontSave}, "Save Changes?", ViewerTabs.this, Dialogs.DialogIcon.QUESTION), message);
                        if(save.equals(choice)) {
                            saveAction.actionPerformed(null);
                            if(saveAction.isEnabled()) {
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        Dialogs.showMessageDialog("Changes could not be saved.");
                                    }
                                });
                            }
                        }
                    }

                    // Tells the viewer being left that it is no longer viewed, passing true, once
                    // any save has been handled.
                    NoLongerViewedListener listener = oldTab.getNoLongerViewedListener();
                    if (listener != null) {
                        DebugLog.log("((Abortable)component).abort() from changeListener");
                        listener.noLongerViewed(true);
                    }

                    updateHelp();
                    tabChangeListeners.fire();
                }
                // The new tab is recorded even when no switch was detected, so the next change
                // compares against the current selection.
                oldTab = newTab;
            }
            menuHelper.visibleViewerChanged();
        }
    };

    /**
     * Sets the main frame's help panel to the selected viewer's factory help. It does nothing when
     * no viewer is selected or the viewer has no factory.
     */
    final void updateHelp() {
        DocumentViewerWrapper newTab = getSelectedViewerWrapper();
        if (newTab == null) {
            return;
        }
        final DocumentViewerFactory viewerFactory = newTab.getViewerFactory();
        if(viewerFactory == null) {
            return;
        }
        final String title = newTab.getName() + " Help";
        final String help = viewerFactory.getHelp();
        // Only the help text update is deferred to the Swing event queue; the title and help text
        // are read straight away.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                mainFrameHelper.setHelpText(title, help == null ? NO_HELP_HELP : help);
            }
        });
    }

    /**
     * Finds the selected viewer from what is on screen. It returns null before doneAddingTabs has
     * run, for the empty panel and for other components. With a single viewer it is that
     * component, and with tabs it is the selected tab or, for the Info tab, its open section.
     */
    public DocumentViewerWrapper getSelectedViewerWrapper() {
        if(previousComponent == null) {
            return null;
        }
        if(previousComponent instanceof JTabbedPane) {
            Component c = tabbedPane.getSelectedComponent();
            if(c == null) {
                return null;
            }
            DocumentViewerWrapper newTab;
            if (c instanceof DocumentViewerWrapper) { // a regular viewer tab is selected
                newTab = (DocumentViewerWrapper)c;
            }
            else { // the Info tab is selected
                List<String> selectedViewer = infoTabbedPane.getSelectedTabs();
                if (selectedViewer.isEmpty()) {
                    return null;
                }
                if (selectedViewer.size() != 1) {
                    throw new IllegalStateException("More than one tab selected! " + selectedViewer);
                }
                newTab = (DocumentViewerWrapper)infoTabbedPane.getSectionComponent(selectedViewer.get(0));
            }
            return newTab;
        }
        if(previousComponent instanceof DocumentViewerWrapper) {
            return (DocumentViewerWrapper)previousComponent;
        }
        return null;
    }

    /**
     * Returns a copy, so callers cannot change the internal list.
     */
    public List<DocumentViewerWrapper> getCurrentlyDisplayedViewers() {
        return new ArrayList<DocumentViewerWrapper>(currentlyDisplayedViewers);
    }
    public void addTabChangeListener(SimpleListener listener) {
        tabChangeListeners.add(listener);
    }

    public void removeTabChangeListener(SimpleListener listener) {
        tabChangeListeners.remove(listener);
    }

    /**
     * Only applied by clearTabs, so it takes effect on the next reset.
     */
    public void setTabbedPaneBorder(Border tabbedPaneBorder) {
        this.tabbedPaneBorder = tabbedPaneBorder;
    }

    /**
     * Resets to an empty state ready for addTab. Each call creates a fresh tab pane and moves the
     * change listener to it, so events from the discarded pane no longer reach the handler. The
     * Info sections and their listener are dropped as well.
     */
    public void clearTabs() {
        oldTab = null;

        if(previousComponent != null) {
            remove(previousComponent);
        }

        currentlyDisplayedViewers.clear();

        if (infoTabbedPane != null) {
            infoTabbedPane.removeTabChangeListener(simpleChangeListener);
            infoTabbedPane.removeAllSections();
            infoTabbedPane = null;
        }
        if(tabbedPane == null) {
            setLayout(new BorderLayout());            
            this.setOpaque(false);
            tabbedPane = new JTabbedPane();
        }
        else {
            tabbedPane.removeChangeListener(changeListener);
            tabbedPane.removeAll();
            tabbedPane = new JTabbedPane();
        }
        tabbedPane.setBorder(tabbedPaneBorder);
        tabbedPane.addChangeListener(changeListener);
    }

    /**
     * Needs a prior clearTabs, which creates the tab pane. INFO-precedence viewers become a named
     * section of the Info tab, which is created on first use. Every other viewer gets its own tab,
     * with the factory's icon and description when a factory exists.
     */
    public void addTab(DocumentViewerWrapper viewerPanel) {
        DocumentViewerFactory viewerFactory = viewerPanel.getViewerFactory();
        if (viewerFactory != null && viewerFactory.getPrecedence() == DocumentViewerFactory.ViewPrecedence.INFO) {
            if (infoTabbedPane == null) {
                infoTabbedPane = new TabExpandableOptions("ViewerTabs", false, 0);
                infoTabbedPane.setOneTabAtATime(true);
                infoTabbedPane.setCollapsingEnabled(false);
                infoTabbedPane.addTabChangeListener(simpleChangeListener);
                infoTabbedPane.setShowNamesInTabs(true);
                infoTabbedPane.setShowSectionHeadings(false);
            }
            AbstractExpandableOptions.SectionDescriptor tabHeading = new AbstractExpandableOptions.SectionDescriptor(viewerPanel.getName(), viewerPanel.getName(), null);
            tabHeading.setEnabled(true);
            // The position keeps "Properties" first and the rest in case-insensitive name order;
            // the section at position 0 is opened.
            int index = getIndexInInfoTabs(viewerPanel);
            infoTabbedPane.addSection(tabHeading, viewerPanel, false, index);
            if (index == 0) {
                infoTabbedPane.setExpanded(viewerPanel.getName(), true, true);
            }
        } else {
            tabbedPane.add(viewerPanel.getName(), viewerPanel);
            if(viewerFactory != null) {
                int componentIndex = tabbedPane.indexOfComponent(viewerPanel);
                tabbedPane.setIconAt(componentIndex, ViewersPanel.getIcon(viewerFactory));
                tabbedPane.setToolTipTextAt(componentIndex, viewerFactory.getDescription());
            }
        }

        currentlyDisplayedViewers.add(viewerPanel);
    }

    /**
     * Works out where a new Info section goes. "Properties" always gets 0. Otherwise the result is
     * the first existing non-Properties section whose name sorts after the new one. For example,
     * with Properties, Alignment and Tree present, "Notes" passes Alignment and stops before Tree,
     * giving 2.
     */
    private int getIndexInInfoTabs(DocumentViewerWrapper wrapper) {
        if (wrapper.getName().equals("Properties")) {
            return 0;
        }

        for (int i = 0; i < infoTabbedPane.getNumberOfSections(); i++) {
            DocumentViewerWrapper current = (DocumentViewerWrapper)infoTabbedPane.getSection(i);
            if (current.getName().equals("Properties")) {
                continue;
            }
            if (wrapper.getName().compareToIgnoreCase(current.getName()) < 0) {
                return i;
            }
        }
        // -1 when no existing section sorts after the new name.
        return -1;
    }

    /**
     * Finishes a round of addTab calls and picks the display form by tab count. The Info tab, if
     * any, is added last, so it counts as a tab here.
     */
    public void doneAddingTabs() {
        if (infoTabbedPane != null) {
            tabbedPane.addTab("Info", infoTabbedPane);
            infoTabbedPane.loadPreferences();
        }

        if(tabbedPane.getTabCount() == 0) {
            JPanel emptyPanel = new JPanel(new BorderLayout());
            emptyPanel.setOpaque(false);
            emptyPanel.setMinimumSize(new Dimension(200, 50));
            add(emptyPanel, BorderLayout.CENTER);
            repaint();
            previousComponent = emptyPanel;
        }
        else if(tabbedPane.getTabCount() == 1){
            DebugLog.log("1 viewer");
            Component component = tabbedPane.getComponentAt(0);
            tabbedPane.remove(component);
            add(component, BorderLayout.CENTER);
            revalidate();
            previousComponent = component;
            DocumentViewerWrapper viewerWrapper = currentlyDisplayedViewers.isEmpty() ? null : currentlyDisplayedViewers.get(0);
            DocumentViewerFactory factory = viewerWrapper == null ? null : viewerWrapper.getViewerFactory();
            if(factory != null && !(factory instanceof NoDocumentViewerFactory)) {
                String title = viewerWrapper.getName() + " Help";
                String help = factory.getHelp();
                mainFrameHelper.setHelpText(title, help == null ? NO_HELP_HELP : help);
            }
            else{
                mainFrameHelper.resetHelpTextToDefault();
            }
        }
        else{
            // Setting oldTab to the initially selected viewer first means the stateChanged call
            // below sees no switch. It then only records the tab and updates the menu, with no
            // save prompt or notice.
            oldTab = (DocumentViewerWrapper)tabbedPane.getSelectedComponent();
            add(tabbedPane, BorderLayout.CENTER);
            previousComponent = tabbedPane;
            tabbedPane.revalidate();
            repaint();
            changeListener.stateChanged(null);

            DocumentViewerWrapper viewerWrapper = getSelectedViewerWrapper();
            DocumentViewerFactory viewerFactory = viewerWrapper.getViewerFactory();
            if(viewerFactory != null){
                String title = viewerWrapper.getName() + " Help";
                String help = viewerFactory.getHelp();
                mainFrameHelper.setHelpText(title, help == null ? NO_HELP_HELP : help);
            }
        }
    }

    /**
     * For an INFO viewer, opens its section and brings the Info tab to the front; any other viewer
     * is selected by its tab title.
     */
    public void setSelectedViewer(DocumentViewerWrapper viewerPanel) {
        if (viewerPanel.getViewerFactory() != null && viewerPanel.getViewerFactory().getPrecedence() == DocumentViewerFactory.ViewPrecedence.INFO) {
            infoTabbedPane.setExpanded(viewerPanel.getName(), true, true);
            tabbedPane.setSelectedComponent(infoTabbedPane);
        }
        else {
            setSelectedViewer(viewerPanel.getName(), false);
        }
    }

    /**
     * Selects a viewer by name and returns its component, or null. When there are no tabs or the
     * named viewer is already selected, the current selection is returned unchanged. Otherwise tab
     * titles are searched before Info section names.
     */
    public JComponent setSelectedViewer(final String viewerName, boolean throwIfNotFound) {
        final AtomicReference<DocumentViewerWrapper> selectedViewer = new AtomicReference<DocumentViewerWrapper>(null);
        if(tabbedPane.getTabCount() == 0 || (getSelectedViewerWrapper() != null && getSelectedViewerWrapper().getName().equals(viewerName))) {
            selectedViewer.set(getSelectedViewerWrapper());
        }
        else{
            // The search runs through ThreadUtilities.invokeNowOrWait and its result is read after
            // that call returns, so it is passed out through the AtomicReference set inside the
            // Runnable.
            Runnable r = new Runnable() {
                public void run() {
                    for(int i = 0; i < tabbedPane.getTabCount(); i++) {
                        String title = tabbedPane.getTitleAt(i);
                        if(title.equals(viewerName)) {
                            tabbedPane.setSelectedIndex(i);
                            selectedViewer.set(getSelectedViewerWrapper());
                            return;
                        }
                    }

                    if(infoTabbedPane != null) {
                        selectedViewer.set((DocumentViewerWrapper)infoTabbedPane.getSectionComponent(viewerName));
                        if (selectedViewer.get() != null) {
                            tabbedPane.setSelectedComponent(infoTabbedPane);
                            infoTabbedPane.setExpanded(viewerName, true, true);
                        }
                    }
                }
            };
            ThreadUtilities.invokeNowOrWait(r);
        }
        DocumentViewerWrapper returnedViewer = selectedViewer.get();
        // Only throws when more than one tab exists, so a missing name with zero tabs returns null
        // even when throwIfNotFound is set.
        if(throwIfNotFound && returnedViewer == null && tabbedPane.getTabCount() > 1) {
            String error = "ERROR: Failed to find " + viewerName + " in ";
            for(int i = 0; i < tabbedPane.getTabCount(); i++) {
                error += tabbedPane.getTitleAt(i) + ";";
            }
            GeneralUtilities.println(error);
            throw new IllegalStateException(error);
        }
        return returnedViewer != null ? returnedViewer.getComponent() : null;
    }

    /**
     * Forgets what is on screen, so getSelectedViewerWrapper returns null until doneAddingTabs
     * runs again.
     */
    public void clearStuffForTesting() {
        previousComponent = null;
    }

    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }
}
