/*
 * The application's main window: it builds the tool bar, the service tree, the service panel area
 * and the help panel, swaps in the panel that matches the selected service, saves the window
 * geometry, and runs the shutdown. The constructor registers this frame with several static
 * registries (MainFrameHelper, MainFrameCallbacks, the service utilities provider), and other code
 * reaches the current selection through them. Most helper callbacks read fields that are created
 * only in initializeComponents, so that method must run before selection, help or viewer callbacks
 * are used. Selection state is shared between the tree listener, the setSelectedServices
 * background thread and the filter listener. tryShutdown first confirms on the event thread, then
 * coordinates a shutdown thread, a force-quit prompt thread and a delay-dialog thread through one
 * AtomicBoolean.
 */
package com.nordedex.iseek.application;

import com.nordedex.apple.MacOsUtilities;
import com.nordedex.components.CollapsableSplitPane;
import com.nordedex.components.DelayDialog;
import com.nordedex.core.documents.DocumentList.DocumentListUtils;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.services.Filterable;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServicePanelManager;
import com.nordedex.core.services.ServiceEvents;
import com.nordedex.core.services.ServiceStatusListener;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.common.MainFrameCallbacks;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.talkback.geneious.GeneiousTalkback;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilitiesImplementation;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.iseek.application.versioncheck.StartupCheckThread;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.DynamicTreePanel;
import com.nordedex.iseek.gui.HelpPanel;
import com.nordedex.iseek.gui.MemoryMonitor;
import com.nordedex.iseek.gui.ServiceTree;
import com.nordedex.iseek.gui.ServiceTreePanel;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseUpgradeDialog;
import com.nordedex.iseek.plugin.DefaultServicePanel;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import com.nordedex.iseek.standard.preferences.IseekPreferences;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.ErrorDisplay;
import com.nordedex.utilities.EventQueueMonitor;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.FocusUtilities;
import com.nordedex.utilities.FontUtilities;
import com.nordedex.utilities.GeneiousDirectories;
import com.nordedex.utilities.HangChecker;
import com.nordedex.utilities.NamedTimer;
import com.nordedex.utilities.ServiceTreeFooter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.awt.print.Printable;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;
import javax.swing.border.MatteBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.virion.jam.framework.DocumentFrame;
import org.virion.jam.framework.Exportable;
import org.virion.jam.panels.SearchPanel;
import org.virion.jam.panels.SearchPanelListener;
import org.virion.jam.util.SimpleListener;

import unnamed.DebugLog;
import unnamed.DeferredListenerManager;
import unnamed.ServiceUtilitiesProvider;
import unnamed.LoggerFactory;

/**
 * A DocumentFrame used only as the application window: readFromFile and writeToFile always throw.
 * As the ServiceUtilitiesProvider, the constructor hands this instance to
 * ServiceUtilitiesImplementation.
 */
public class ISeekFrame extends DocumentFrame implements ServiceUtilitiesProvider {
    /**
     * Receives one "serviceSelectedClass=" entry, with the service's class name or "null", on
     * every servicesSelectionChanged call.
     */
    private static final Logger usageTrackingLogger = LoggerFactory.getUsageTrackingLogger();

    /**
     * Name of the thread that tryShutdown starts to save state and run ISeekMain.shutdown.
     */
    public static final String SHUTDOWN_THREAD_NAME = "shutdown geneious";

    /**
     * Returns the Preferences node for this class's package. It holds the window geometry keys
     * below, and it is also given to the service tree split pane. Each call fetches the node again
     * rather than caching it.
     */
    public static Preferences getPrefs() {
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(ISeekFrame.class);
    }

    /**
     * Created in the constructor. Its mainFrameInit runs first in initializeComponents, and it
     * supplies the tool bar, the standard actions and the menu bar.
     */
    MainMenuManager menuHelper;
    /**
     * Created in initializeComponents. servicesSelectionChanged calls updateForService on it, so
     * no selection event may arrive before it exists.
     */
    private ServiceActionsPanel actionPanelManager;

    /**
     * Stays null until initializeComponents creates it. setSelectedServices polls every 200 ms
     * until it is set, and the helper's getSelectedWritableDatabaseServices dereferences it
     * directly.
     */
    ServiceTreePanel serviceTree = null;
    private CollapsableSplitPane serviceTreeSplit;
    /**
     * Clear and enabled state are reset on every selection change. Its text is passed to
     * currentFilterTarget through filterListener.
     */
    SearchPanel filterBox; // for filtering the selected service panel

    private JPanel toolBarPanel = new JPanel(); // widgets at the top of the screen

    /**
     * Set in servicesSelectionChanged to the selected panel when that panel is Filterable,
     * otherwise to null. filterListener ignores the text while this is null.
     */
    private Filterable currentFilterTarget = null; // the object which is currently being filtered

    private ServicePanel selectedServicePanel = null; // the panel currently being displayed

    private ServiceEvents selectedService = null; // the service currently selected

    /**
     * The service seen by the previous servicesSelectionChanged call. It is used to fire
     * selection-change events only when the service really changes, and to detach
     * selectedServiceListener from the old service.
     */
    private ServiceEvents previouslySelectedService;

    HelpPanel helpPanel;

    private JPanel servicePanelWrapper;

    ServiceEvents overrideSelectedService; // overrides the tree selection while setSelectedServices is selecting it
    /**
     * Minimum width, in pixels, given to every panel placed in servicePanelWrapper, so the help
     * split cannot squeeze the panel below 100. The minimum height is 0, so height is not limited.
     */
    private static final int MIN_SERVICE_PANEL_WIDTH = 100;


    /**
     * Its selected state records whether the document view is expanded. setViewerExpanded compares
     * against it to skip calls that change nothing.
     */
    private GeneiousAction.ToggleAction expandViewerAction;
    private GeneiousAction splitLeftRight;
    private GeneiousAction splitTopBottom;

    /**
     * Adapter through which other components query and change this frame's selection and help
     * text. It is registered with ServicePanelManager and IseekPreferences.
     */
    MainFrameHelper mainFrameHelper;

    /**
     * Wires this frame into the static registries, builds the menu manager and closing behaviour,
     * and throws IllegalStateException in headless mode. No components are laid out here; that
     * happens in initializeComponents.
     */
    public ISeekFrame(String title) {
        // Full-screen support is enabled before the headless check, so on a headless Mac the call
        // is still made before the exception.
        if(SystemUtilities.isMac()) {
            MacOsUtilities.enableFullScreenSupport(this);
        }
        if(Geneious.isHeadless()) {
            throw new IllegalStateException("Cannot start up ISeekFrame when running in headless mode");
        }

        // The anonymous methods read frame fields such as helpPanel, serviceTree and menuHelper
        // when they are called. Several of these are still null until initializeComponents has
        // run.
        mainFrameHelper = new MainFrameHelper() {

            public ServicePanel getSelectedServicePanel() {
                return ISeekFrame.this.getSelectedServicePanel();
            }

            public ServiceEvents getSelectedService() {
                return ISeekFrame.this.getSelectedService();
            }

            @Override
            public List<WritableDatabaseService> getSelectedWritableDatabaseServices(boolean purposeUrlsRequired) {
                // Casts the tree to ServiceTree and delegates. A call made before serviceTree
                // exists fails with a NullPointerException.
                return ((ServiceTree)serviceTree.getTree()).getSelectedWritableDatabaseServices(purposeUrlsRequired);
            }

            public void setSelectedServices(List<ServiceEvents> services, Runnable onSelected, boolean runIfFailedToSelect) {
                ISeekFrame.this.setSelectedServices(services, onSelected, runIfFailedToSelect);
            }

            public void helpPanelViewerSelected(String name, Icon icon, JComponent contentComponent, AnnotatedPluginDocument[] documents, DocumentViewer viewer) {
                helpPanel.helpPanelViewerSelected(name, icon, contentComponent, documents, viewer);
            }

            // Runs on every document selection change. It schedules a document window check,
            // updates the viewer actions for database panels only, and starts a new
            // HelpPanelCheckThread each time.
            public void documentTableSelectionChanged() {
                DocumentWindows.scheduleDocumentCheck();

                ServicePanel servicePanel = getSelectedServicePanel();
                if(servicePanel instanceof DatabaseServicePanel) {
                    DatabaseServicePanel dsp = (DatabaseServicePanel) servicePanel;
                    // The expand and split actions are enabled only while at least one document is
                    // selected. For example, an empty selection of 0 documents disables all three.
                    setViewerActionsEnabled(dsp.getSelectedDocuments().size() > 0);
                }
                // update the help text in a separate thread
                (new HelpPanelCheckThread(ISeekFrame.this)).start();
            }

            public void documentTabelModelChanged() {
                menuHelper.getStandardActions().updateActionStates();
            }

            public boolean isTutorialShowing() {
                // Reports false before the help panel has been created.
                return helpPanel != null && helpPanel.isTutorialShowing();
            }

            public void setViewerExpanded(boolean expanded) {
                ISeekFrame.this.setViewerExpanded(expanded, false);
            }

            public void setHelpText(String title, String html) {
                // checks that this runs on the event dispatch thread
                EdtUtilities.isEdt();
                // servicesSelectionChanged sets this flag when the new database panel already has
                // selected documents. The next help text pushed through this helper is then
                // dropped once, and the flag is reset, so the service help just shown stays
                // visible.
                if(ignoreNextSetHelpText) {
                    ignoreNextSetHelpText = false;
                    return;
                }
                helpPanel.setHelpText(title, html);
            }

            public void showHelp() {
                helpPanel.showHelp();
            }

            public void resetHelpTextToDefault() {
                // Goes through the frame's setHelpTextToServiceHelp, which writes to helpPanel
                // directly and so is never swallowed by ignoreNextSetHelpText.
                setHelpTextToServiceHelp();
            }

            // Focus is requested first. Writing the character is queued with invokeLater, so it
            // runs after events already waiting on the queue. The concatenation with "" turns the
            // single char into a one-character string.
            public void focusDocumentFilter(final char initialCharacters) {
                filterBox.requestFocusInWindow();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        filterBox.setSearchText(""+initialCharacters);
                    }
                });
            }
        };
        // From here on, ServicePanelManager callers reach the selection through mainFrameHelper.
        ServicePanelManager.setMainFrameHelper(mainFrameHelper);

        ServiceUtilitiesImplementation.setImplementation(this);

        // Installs callbacks that let other code select a service by ID, rebuild table columns,
        // run a basic search in the background and read the selected panel's documents.
        MainFrameCallbacks.setImplementation(new MainFrameCallbacks() {


            // An unknown ID returns without selecting anything. On the event thread it returns
            // right after requesting the selection. On any other thread it blocks until the
            // selection has actually taken effect.
            protected void selectService(final String serviceId) {
                ServiceEvents service = ServicePanelManager.getServiceById(serviceId);

                if(service != null) {
                    // runIfFailedToSelect is false here, which has no effect because onSelected is
                    // null.
                    mainFrameHelper.setSelectedServices(java.util.Collections.singletonList(service), null, false);
                } else {
                    return;
                }

                // if we are not on the edt, wait for the service panel and table to be selected
                if(!EventQueue.isDispatchThread()) {
                    ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
                    ServiceEvents selectedService = mainFrameHelper.getSelectedService();
                    // Polls every 100 ms until a panel and a service are selected and the
                    // service's unique ID equals serviceId. For a DatabaseServicePanel, the
                    // panel's own service must match as well. For example, a matching service
                    // shown in a database panel for another ID keeps the loop waiting.
                    while(
                        servicePanel == null ||
                            selectedService == null ||
                            !selectedService.getService().getUniqueID().equals(serviceId) ||
                            (servicePanel instanceof DatabaseServicePanel &&!((DatabaseServicePanel)servicePanel).getService().getUniqueID().equals(serviceId))
                    ) {
                        ThreadUtilities.sleep(100);
                        servicePanel = mainFrameHelper.getSelectedServicePanel();
                        selectedService = mainFrameHelper.getSelectedService();
                    }
                }
            }

            // Only a database panel has a document table, and each level is null-checked, so other
            // panels or a panel without a table leave the columns untouched.
            protected void recreateDocumentTableColumns() {
                ServicePanel servicePanel = getSelectedServicePanel();
                if(servicePanel instanceof DatabaseServicePanel) {
                    DocumentTablePanel dtp = ((DatabaseServicePanel)servicePanel).getDocumentTablePanel();
                    if (dtp != null) {
                        DocumentTable dt = dtp.getDocumentTable();
                        if (dt != null) {
                            dt.recreateColumnModel();
                        }
                    }
                }
            }

            // The search runs on its own new thread with this callbacks object, so the caller is
            // not blocked.
            protected void runBasicSearch(String serviceId, String text) {
                ServiceSearchTask basicSearchTask = new ServiceSearchTask(this, serviceId, text);
                new Thread(basicSearchTask, "Run basic search").start();
            }

            // For a database panel, converts the list returned by getDocumentsCopy into an array.
            // Any other panel, or none, yields an empty array rather than null.
            protected AnnotatedPluginDocument[] getSelectedDocuments() {
                ServicePanel servicePanel = getSelectedServicePanel();
                if(servicePanel instanceof DatabaseServicePanel) {
                    return DocumentListUtils.toArray(((DatabaseServicePanel) servicePanel).getDocumentTablePanel().getDocumentsCopy());
                }
                return new AnnotatedPluginDocument[0];
            }
        });

        IseekPreferences.setServicePanelProvider(mainFrameHelper);


        // The context callbacks act on helpPanel, which is created only in initializeComponents.
        // They can be used only after that method has run.
        menuHelper = new MainMenuManager(mainFrameHelper, new ApplicationController.ControllerContext() {
            public void showHelp() {
                helpPanel.showHelp();
            }

            public void hideHelp() {
                helpPanel.setVisible(false);
            }

            public void showTutorial() {
                helpPanel.showTutorial();
            }
        });

        DocumentUtilitiesImplementation.setMenuHelper(menuHelper);

        // Supplies the back and forward navigation; its actions are added in initializeComponents
        // and refreshed after each selection change.
        backwardsAndForwards = new ApplicationHelper(menuHelper, mainFrameHelper);

        new EventQueueMonitor(1000, false, this);


        GuiUtilities.setMainFrame(this);
        // Routes ErrorDisplay messages to a modal error dialog with no owner component.
        ErrorDisplay.setHandler(new ErrorDisplay.Handler() {
            public void showError(String message) {
                Dialogs.showMessageDialog(message, "Error", null, Dialogs.DialogIcon.ERROR);
            }
        });
        FocusUtilities.trackFocus(this);
        setTitle(title);

        // clear the operation selection
        OperationRegistry.updateSelection(null, null);

        // Closing the window never disposes it directly. windowClosing goes through requestClose
        // and tryShutdown, and the frame is disposed only in doExit.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // this event is fired whenever the user clicks the red 'x'
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                requestClose();
            }
        });

        DocumentWindows.setMainFrame(this);
    }

    /**
     * All three actions are created in initializeComponents; calling this earlier throws a
     * NullPointerException.
     */
    final void setViewerActionsEnabled(boolean enabled) {
        expandViewerAction.setEnabled(enabled);
        splitLeftRight.setEnabled(enabled);
        splitTopBottom.setEnabled(enabled);
    }

    public void createServices() {
        SeekServiceRegistry.initializeAndGetServices();
    }

    public static boolean isTesting = false;

    /**
     * Installs the license implementation, logs elapsed times against the same start value so the
     * second figure includes the first, and keeps the frame title in step with the license. The
     * listener resets the title on every license type change.
     */
    public void performInitialisationAfterISeekFrameCreated() {
        long start = DebugLog.milliTime();
        LicenseImplementationInstaller.installLicenseImplementation(GeneiousLicenseImplementation.constructAndGetGeneiousLicenseImplementation());
        DebugLog.logElapsed(start, 1000, "inner loading license.");
        GeneiousLicenseImplementation.checkForOriginalLicenseClass();
        DebugLog.logElapsed(start, 1000, "loading license.");

        setTitle(GeneiousLicenseImplementation.getFrameTitle());
        com.nordedex.geneious.publicapi.plugin.License.addLicenseTypeChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                setTitle(GeneiousLicenseImplementation.getFrameTitle());
            }
        });
    }

    /**
     * Pauses hang checking, starts error logging, marks initialization as finished, starts
     * deferred listeners and upgrades documents in the local database service, in that order.
     */
    public void performInitialisationAfterMainFrameHasBeenInitialised() {
        ISeekMain.pauseHangChecking();
        ErrorLogger.initialize();


        // The flag is set before DeferredListenerManager starts and before the document upgrade,
        // so IsFinishedInitializing already reports true while those two steps run.
        isFinishedInitializing.set(true);
        DeferredListenerManager.initialize();

        ISeekServices.upgradeDocumentsIfNeeded(ISeekServices.getLocalDatabaseService());

        if(servicePanelWrapper != null && helpPanel != null) {
            // Logged only when both panels exist, that is, after initializeComponents has run.
            DebugLog.info("Main Frame initialization complete. isVisible=" + isVisible() + " isShowing=" + isShowing() + " servicePanel.isShowing=" + servicePanelWrapper.isShowing() + " helpPanel.isShowing="+helpPanel.isShowing() + " Valid=" + isValid() + " helpPanel pos=" + helpPanel.getLocation());
        }
    }


    /**
     * Static, so it is shared by every frame instance; it goes from false to true once and is
     * never reset here.
     */
    private static final AtomicBoolean isFinishedInitializing = new AtomicBoolean(false);
    public static boolean IsFinishedInitializing() {
        return isFinishedInitializing.get();
    }

    public static void showWelcomeDialog(Component iSeekFrame, SimpleListener onComplete) {
        LicenseCheck.checkLicense(iSeekFrame, onComplete);
    }
    /**
     * True while the license check dialog is running or after initialization has finished.
     */
    public static boolean isWelcomeDialogOrFinishedInitializing() {
        return LicenseCheck.isLicenseCheckRunning() || IsFinishedInitializing();
    }

    /**
     * Set to true just before the restart thread starts and back to false after plugins and
     * operations have resumed.
     */
    private static final AtomicBoolean isStartingPluginsAfterShutdown = new AtomicBoolean(false);
    public static boolean isStartingPluginsAfterShutdown() {
        return isStartingPluginsAfterShutdown.get();
    }
    /**
     * Restarts background work on a new thread: the preferences flush timer first, then the
     * plugins, then the paused operations.
     */
    public void startupAfterShutdown() {
        isStartingPluginsAfterShutdown.set(true);
        new Thread("Start plugins after shutdown"){
            @Override
            public void run() {
                // restart the plugin manager.
                FilePreferencesFactory.startFlushingTimer();
                PluginManager.startPlugins();
                OperationRegistry.resumeOperations();
                isStartingPluginsAfterShutdown.set(false);
            }
        }.start();
    }

    /**
     * Always returns false, whatever tryShutdown decides. The window is closed only by doExit.
     */
    public boolean requestClose() {
        tryShutdown(true, true, null, null);
        return false;
    }

    /**
     * Shuts down the services and then exits, or runs onExit instead of exiting if it is given.
     *
     * @param userInitiated true if the shutdown was initiated by the user
     * @return false if the shutdown was cancelled.
     */
    public boolean tryShutdown(final boolean userInitiated, final boolean showDelayDialog, final Runnable onExit, final AtomicReference<String> shutdownError) {
        // While startup is still running, it waits, inside a DelayDialog owned by the focused
        // component or by none, until ISeekMain stops initializing, checking every 100 ms.
        if(ISeekMain.isInitializing()) {
            Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            JComponent dialogOwner = c instanceof JComponent ? (JComponent) c : null;
            DelayDialog.executeTask(dialogOwner, "Changing data location...", new Runnable() {
                public void run() {
                    while(ISeekMain.isInitializing()) {
                        DebugLog.trace("Waiting for initializingStuffWhileWelcomeDialogDisplayed to complete before changing data location...");
                        ThreadUtilities.sleep(100);
                    }
                }
            });
        }

        EdtUtilities.isEdt();

        // set once the shutdown thread has finished
        final AtomicBoolean finished = new AtomicBoolean(false);

        final long startTime = SystemUtilities.milliTime();

        // Each check can cancel: user confirmation (only for user-initiated shutdowns), running
        // operations, open document windows, the help panel, and the services. A refusal returns
        // false before any thread starts, so nothing has been shut down yet.
        if(userInitiated && !confirmClose()) {
            return false;
        }
        if(!OperationRegistry.confirmShutdown()) {
            return false;
        }

        if(!DocumentWindows.tryCloseAllDocuments()) {
            return false;
        }
        if (helpPanel != null) {
            if(!helpPanel.clear()) {
                return false;
            }
        }

        if (!ServicePanelManager.confirmServicesShutdown()) {
            return false;
        }

        // For example, a user-initiated shutdown adds a second line asking not to terminate the
        // program.
        String message = "Shutting down " + ProductInfo.getProductName() + " services, this may take a while.";
        if(userInitiated) {
            message += "\nPlease do not terminate " + ProductInfo.getProductName() + ".";
        }

        final DelayDialog shutdownDialog = new DelayDialog(this, message);

        // Looked up only for user-initiated shutdowns. A non-null value makes ISeekMain.shutdown's
        // first argument true, and doExit then runs a full backup from it.
        final File lastBackup;

        if(userInitiated) {
            lastBackup = BackupAction.checkLastBackupDate();
        } else {
            lastBackup = null;
        }

        // Runs the real shutdown off the EDT so the delay and force-quit dialogs can still be
        // shown. "finished" is set only after shutdown returns or throws IOException, and before
        // doExit, so the watcher threads stop prompting once services are down.
        Thread shutdownThread = new Thread(SHUTDOWN_THREAD_NAME) {
            @Override
            public void run() {
                // The license is shut down only when the user asked to close.
                if(userInitiated) {
                    GeneiousLicenseImplementation.shutdown();
                }
                // The verification file and the window preferences are written before the services
                // stop. savePreferences runs here off the event thread.
                DataDirectoryLocker.writeVerificationFile(GeneiousDirectories.getDataDirectory());
                ISeekFrame.this.savePreferences();

                try {
                    // The first argument is true for any non-user shutdown, or when a backup file
                    // was found. For example, a user shutdown with lastBackup null passes false.
                    // The second argument is true only when the caller supplied a reference for
                    // the error.
                    ISeekMain.shutdown(!userInitiated || lastBackup != null, shutdownError != null);
                } catch (IOException e1) {
                    // The IOException message goes into the caller's reference, and the thread
                    // still goes on to mark finished and exit.
                    shutdownError.set(e1.getMessage());
                }

                long elapsed = SystemUtilities.milliTime() - startTime;
                final int maxNonTimeoutElapsedTime = 50;
                // Only shutdowns longer than 50 ms are logged.
                if(elapsed > maxNonTimeoutElapsedTime) {
                    DebugLog.log("Took " + elapsed + " ms to shutdown");
                }

                // Set before doExit so the prompt and delay-dialog threads stop showing dialogs
                // while the exit proceeds.
                finished.set(true);
                doExit(shutdownDialog, lastBackup, onExit);

            }
        };
        shutdownThread.start();

        // Repeats forever in rounds. Each round waits, then returns if shutdown has finished.
        // Otherwise it shows a wait-or-force dialog and re-shows the delay dialog. Choosing the
        // force button while shutdown is still running releases the data directory lock and exits
        // with status 10.
        Thread forceExitThread = new Thread("ask user if they wish to force quit every 10 seconds") {
            @Override
            public void run() {

                while(true) {

                    final long startTime= SystemUtilities.milliTime();
                    // The wait is 10,000 ms for a user shutdown and 20,000 ms otherwise. The
                    // dialog prints i/1000, so it says 10 seconds in the user case.
                    final int i = userInitiated ? 10*1000 : 20*1000;
                    // Sleeps in 500 ms steps, so a round ends up to half a second after i has
                    // elapsed.
                    while( SystemUtilities.milliTime()- startTime <i) {
                        ThreadUtilities.sleep(500);
                    }

                    // finished is checked only once per round, after the full wait.
                    if(finished.get()) {
                        return;
                    }

                    // Runs through invokeNowOrWait. The next waiting period starts only after this
                    // call returns, so it does not overlap an open dialog.
                    ThreadUtilities.invokeNowOrWait(new Runnable() {
                        @Override
                        public void run() {
                            String prefix;
                            if(userInitiated) {
                                prefix = ProductInfo.getProductName() + " has taken more than " + (i/1000) + " seconds to shutdown.";
                            }
                            else {
                                prefix = "Uh oh, " + ProductInfo.getProductName() + " is taking a long time to shutdown its services. Unfortunately the program cannot recover from this.";
                            }

                            String message = prefix + "\n\nYou can either wait for longer (recommended) or force "+ ProductInfo.getProductName() + " to shutdown (not recommended).";

                            // A report is generated and written to hang.log in the data directory
                            // each round. The file path is added to the message only when the
                            // write succeeded; on IOException only the stack trace is printed.
                            final File file = GeneiousDirectories.getDataFile("hang.log");

                            String output = GeneiousTalkback.INSTANCE.getReportGenerator().generateReport(null).text;
                            try {
                                FileUtilities.writeTextToFile(file, output);
                                message += "\n\nIf this continues to happen, please use the Support button in the Geneious toolbar to contact us and send us the file " + file;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }


                            // waitLabel holds the second button's text, "Shutdown Now" or
                            // "Shutdown" plus the product name, which is the force choice.
                            // Comparing the result with it detects that choice.
                            String waitLabel = "Shutdown " + (userInitiated ? "Now" : ProductInfo.getProductName());
                            Object result = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Wait (recommended)", waitLabel}, "Cannot Shutdown Services", shutdownDialog, Dialogs.DialogIcon.WARNING), message);
                            // finished is checked again because shutdown may have completed while
                            // the dialog was open. In that case the force choice is ignored.
                            if(!finished.get() && waitLabel.equals(result)) {
                                DataDirectoryLocker.releaseDataDirectory();
                                System.exit(10);
                            }
                        }
                    });
                            // After the prompt, the delay dialog is shown again, but only while
                            // shutdown is unfinished and the caller asked for it.
                            ThreadUtilities.invokeNowOrLater(new Runnable() {
                                public void run() {
                                    if(!finished.get() && showDelayDialog) {
                                        shutdownDialog.setVisible(true);
                                    }
                                }
                        });

                }
            }
        };

        forceExitThread.start();

        // Waits 1000 ms before showing the delay dialog, so a shutdown that finishes within a
        // second never shows it.
        Thread delayDialogThread = new Thread("Wait until time to show shutdown dialog") {
            @Override
            public void run() {
                ThreadUtilities.sleep(1000);
                javax.swing.SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if(!finished.get() && showDelayDialog) {
                            shutdownDialog.setVisible(true);
                        }
                    }
                });
            }
        };

        delayDialogThread.start();

        // True means the shutdown threads are running; the result of the shutdown itself is not
        // reported here.
        return true;
    }

    /**
     * Runs on a new thread. It hides the delay dialog, runs a full backup when lastBackup is set
     * (not in headless mode), and reports any Throwable as an informational error. In the finally
     * block it then runs onExit instead of exiting when one is given.
     */
    private void doExit(final DelayDialog shutdownDialog, final File lastBackup, final Runnable onExit) {
        Thread alertDialogThread = new Thread("Do exit") {
            @Override
            public void run() {
                try {
                    if(!Geneious.isHeadless()) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                shutdownDialog.setVisible(false);
                            }
                        });

                        if(lastBackup != null) {
                            BackupAction.doFullBackup(true, lastBackup);
                        }
                    }
                } catch (Throwable e) {
                    ErrorLogger.reportError("An error occurred while checking backup status", e, null, null, Dialogs.DialogIcon.INFORMATION, true);
                }
                finally {
                    if(onExit != null) {
                        onExit.run();
                    } else {
                        // On Windows, one shutdown hook found by ShutdownHookFinder is
                        // unregistered before System.exit is called.
                        if(SystemUtilities.isWindows()) {
                            // Applies only on Windows, and only when ShutdownHookFinder returns a
                            // hook.
                            Thread shutdownHook = ShutdownHookFinder.findWToolkitShutdownHook();
                            if(shutdownHook != null) {
                                Runtime.getRuntime().removeShutdownHook(shutdownHook);
                            }
                        }

                        DebugLog.info("Almost ready to call System.exit");
                        // The normal exit disposes the frame and calls System.exit(0) on the event
                        // thread.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                DebugLog.info("Dispose now ...");
                                dispose();
                                DebugLog.info("Shutting down from swing thread...");
                                System.exit(0);
                            }
                        });
                        // If the event thread has not exited within 10,000 ms, this thread calls
                        // System.exit(0) itself.
                        ThreadUtilities.sleep(10000L);
                        DebugLog.info("Shutting down outside of swing thread...");
                        System.exit(0);
                    }
                }
            }
        };
        alertDialogThread.start();
    }

    /**
     * Keys in the getPrefs node. The MAXIMIZED variants receive the size and position along an
     * axis while the window is maximized along that axis; the plain variants receive them
     * otherwise.
     */
    public static final String KEY_WIDTH = "width";
    public static final String KEY_X = "x";
    public static final String KEY_MAXIMIZED_WIDTH = "maximizedWidth";
    public static final String KEY_MAXIMIZED_X = "maximizedX";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_Y = "y";
    public static final String KEY_MAXIMIZED_HEIGHT = "maximizedHeight";
    public static final String KEY_MAXIMIZED_Y = "maximizedY";
    public static final String KEY_EXTENDED_STATE = "extendedState";

    /**
     * Restores the size (default 1100 x 720), the extended state (default maximized except on Mac)
     * and the location (default centred). It then keeps the window on screen and saves again on
     * every resize, move or state change.
     */
    private void loadPreferences() {
        Preferences prefs = getPrefs();

        int width = prefs.getInt(KEY_WIDTH, 1100);
        int height = prefs.getInt(KEY_HEIGHT, 720);

        setSize(new Dimension(width, height));

        int state = prefs.getInt(KEY_EXTENDED_STATE, SystemUtilities.isMac() ? Frame.NORMAL : Frame.MAXIMIZED_BOTH);
        // An iconified state is never restored, and on Mac every stored state is replaced by
        // NORMAL.
        if(state == Frame.ICONIFIED || SystemUtilities.isMac()) {
            state = Frame.NORMAL;
        }

        if(SystemUtilities.isLinux()) {
            // on Linux the extended state is applied later on the event thread
            final int state2 = state;
            // On Linux the state is applied later, from the event queue, instead of immediately.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setExtendedState(state2);
                }
            });
        }
        else {
            setExtendedState(state);
        }

        Dimension screenSize = getToolkit().getScreenSize();
        Rectangle bounds = getBounds();
        // Without stored values the window is centred. For example, a 1920 x 1080 screen and a
        // 1100 x 720 window give (410, 180).
        setLocation(prefs.getInt(KEY_X, (screenSize.width-bounds.width)/2),
                prefs.getInt(KEY_Y, (screenSize.height-bounds.height) / 2));


        GuiUtilities.ensureWindowIsOnScreen(this);

        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                savePreferencesSoon();
            }

            public void componentMoved(ComponentEvent e) {
                savePreferencesSoon();
            }
        });
        addWindowStateListener(new WindowStateListener() {
            public void windowStateChanged(WindowEvent e) {
                savePreferencesSoon();
            }
        });
    }
    
    /**
     * Each resize, move or state event queues one save on the event thread, so rapid changes
     * trigger several saves.
     */
    private void savePreferencesSoon() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                savePreferences();
            }
        });
    }

    /**
     * Does nothing while the frame is hidden or iconified. Mac is treated as NORMAL, and each axis
     * is written under the plain or the maximized key depending on the state. Help panel
     * preferences are saved as well.
     */
    public void savePreferences() {
        if(!isVisible()) {
            return;
        }

        int state = getExtendedState();

        if(state == Frame.ICONIFIED) {
            // if iconified, don't record new settings
            return;
        }

        if(SystemUtilities.isMac()) {
            state = Frame.NORMAL;
        }

        Preferences prefs = getPrefs();

        // MAXIMIZED_VERT maximizes only the height, so the width and x are still the user's own.
        // For example, that state writes width and x to the plain keys and height and y to the
        // maximized keys.
        if(state == Frame.NORMAL || state == Frame.MAXIMIZED_VERT) {
            prefs.putInt(KEY_WIDTH, getWidth());
            prefs.putInt(KEY_X, (int)getLocation().getX());
        }
        else {
            prefs.putInt(KEY_MAXIMIZED_WIDTH, getWidth());
            prefs.putInt(KEY_MAXIMIZED_X, (int)getLocation().getX());
        }
        if(state == Frame.NORMAL || state == Frame.MAXIMIZED_HORIZ) {
            prefs.putInt(KEY_HEIGHT, getHeight());
            prefs.putInt(KEY_Y, (int)getLocation().getY());
        }
        else {
            prefs.putInt(KEY_MAXIMIZED_HEIGHT, getHeight());
            prefs.putInt(KEY_MAXIMIZED_Y, (int)getLocation().getY());
        }
        // Stores the real extended state rather than the Mac-adjusted one. loadPreferences
        // replaces it with NORMAL on Mac anyway.
        prefs.putInt(KEY_EXTENDED_STATE, getExtendedState());

        if(helpPanel != null) {
            helpPanel.savePreferences();
        }

    }

    /**
     * Builds the window. The left side holds the service tree above the actions area; the right
     * side is a split of the service panel and the help panel; the tool bar and filter run across
     * the top. It then adds the actions, the listeners and the background checks, and runs a first
     * selection pass.
     */
    public void initializeComponents() {
        menuHelper.mainFrameInit();

        loadPreferences();

        IseekPreferences.setActionToolbar(menuHelper.getToolBar());

        toolBarPanel.setBorder(new MatteBorder(0, 0, 1, 0, Color.gray));

        JPanel serviceTreePanel = new JPanel(new BorderLayout());
        JPanel bottomButtonPanel = new JPanel(new BorderLayout(0, 0));
        bottomButtonPanel.add(serviceTreePanel, BorderLayout.CENTER);

        actionPanelManager = new ServiceActionsPanel(menuHelper);

        JPanel actionsPanel = new GPanel(new BorderLayout(0, 0));

        JPanel evolvePanel = generateEvolvePanel();
        actionsPanel.add(evolvePanel, BorderLayout.SOUTH);
        bottomButtonPanel.add(actionsPanel, BorderLayout.SOUTH);

        // On Mac only, the service action panel is placed above the evolve panel, and the evolve
        // panel gets its own top and right borders.
        if(SystemUtilities.isMac()) {
            evolvePanel.setBorder(new MatteBorder(1, 0, 0, 1, Color.gray));

            JPanel actionsPanelNew = new GPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));

            actionsPanelNew.add(actionPanelManager.getActionPanel(), BorderLayout.CENTER);
            actionsPanel.add(actionsPanelNew, BorderLayout.NORTH);
        }

        servicePanelWrapper = new JPanel();
        servicePanelWrapper.setLayout(new BorderLayout());

        helpPanel = new HelpPanel(menuHelper);

        final JSplitPane serviceContentSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        // With a resize weight of 1, extra width goes to the service panel and the help panel
        // keeps its width.
        serviceContentSplit.setResizeWeight(1);
        serviceContentSplit.setBorder(null);
        serviceContentSplit.setLeftComponent(servicePanelWrapper);
        serviceContentSplit.setRightComponent(helpPanel);

        // loads the help panel preferences once the window has opened, then removes itself
        final WindowAdapter openedListener = new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                helpPanel.loadPreferences();

                // The adapter is captured in self because this inside the Runnable refers to the
                // Runnable. Removal happens in a later runnable, outside the event dispatch that
                // is running the listener.
                final WindowAdapter self = this;
                ThreadUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        removeWindowListener(self);
                    }
                });
            }
        };

        addWindowListener(openedListener);

        serviceTreeSplit = new CollapsableSplitPane(JSplitPane.HORIZONTAL_SPLIT, bottomButtonPanel, serviceContentSplit, 252);
        serviceTreeSplit.setBorder(null);
        // The split pane keeps its state in the same preferences node as the window geometry.
        serviceTreeSplit.setPreferences(getPrefs());

        backwardsAndForwards.addNavigationActions();


        JPopupMenu filterOptionsMenu = new GPopupMenu();
        filterOptionsMenu.add("Any Field");

        // Shortcut is Alt plus the platform menu key plus F. The tooltip text is built from the
        // same key stroke, so the two stay in step.
        GeneiousActionOptions focusFilterActionOptions = new GeneiousActionOptions("Focus Filter").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_F, GuiUtilities.MENU_MASK | InputEvent.ALT_MASK));
        filterBox = new SearchPanel("Filter",null, true);
        String shortcutText = GuiUtilities.getStringForKeyStroke(focusFilterActionOptions.getShortcut());
        filterBox.setToolTipText("Filter documents by... (" + shortcutText + ")");
        filterBox.addSearchPanelListener(filterListener);

        menuHelper.addAction(new GeneiousAction(focusFilterActionOptions) {
            public void actionPerformed(ActionEvent e) {
                filterBox.requestFocusInWindow();
            }
        });

        JToolBar filterToolbar = new JToolBar();
        filterToolbar.setFloatable(false);
        filterToolbar.setLayout(new GridBagLayout());
        filterToolbar.setOpaque(SystemUtilities.isLinux());

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);

        JPanel spacer = new JPanel();
        spacer.setFocusable(true);
        filterToolbar.add(spacer, gridBagConstraints);

        // GridBagLayout copies the constraints when a component is added, so these new insets
        // apply to the branding image and the filter box but not to the spacer added before.
        gridBagConstraints.insets = new Insets(1, 0, 1, 8);
        addBrandingImage(filterToolbar, gridBagConstraints);
        filterToolbar.add(filterBox, gridBagConstraints);
        filterToolbar.add(menuHelper.getStandardActions().getFilterToolbarAction().asToolbarButton());

        toolBarPanel.setLayout(new BorderLayout(0, 0));
        toolBarPanel.add(menuHelper.getToolBar(), BorderLayout.CENTER);
        toolBarPanel.add(filterToolbar, BorderLayout.EAST);

        JPanel northPanel = new JPanel(new BorderLayout(0, 0));
        northPanel.add(toolBarPanel, BorderLayout.NORTH);
        getContentPane().setLayout(new BorderLayout(0, 0));
        getContentPane().add(northPanel, BorderLayout.NORTH);
        getContentPane().add(serviceTreeSplit, BorderLayout.CENTER);

        // Created only after the layout is built. Every tree selection change rebuilds the service
        // panel through servicesSelectionChanged.
        serviceTree = new ServiceTreePanel(SeekServiceRegistry.getServiceRoot(), menuHelper, true);

        serviceTree.getTree().getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                servicesSelectionChanged();
            }
        });

        // Changing or extending the tree selection is vetoed while the current panel reports it
        // cannot close. With no panel, the change is always allowed.
        serviceTree.addAllowSelectionToChangeListener(new DynamicTreePanel.SelectionChangeListener() {
            public boolean canChangeSelection(TreePath[] paths) {
                ServicePanel sp = getSelectedServicePanel();
                return sp == null || sp.canClose();
            }

            public boolean canAddToSelection(TreePath[] paths) {
                ServicePanel sp = getSelectedServicePanel();
                return sp == null || sp.canClose();
            }
        });

        serviceTreePanel.add(serviceTree, BorderLayout.CENTER);
        serviceTreePanel.add(ServiceTreeFooter.create(), BorderLayout.SOUTH);

        // Shortcut is Shift plus the menu key plus O on Mac, and Shift plus the menu key plus
        // Enter elsewhere. Toggling passes fromAction as true, because the toggle has already
        // changed its own state.
        expandViewerAction = new GeneiousAction.ToggleAction(new NordedexActionOptions(new GeneiousActionOptions("Expand Document View", null, null, null, GeneiousActionOptions.MainMenu.View, false, false, KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_O : KeyEvent.VK_ENTER, InputEvent.SHIFT_MASK | GuiUtilities.MENU_MASK), false), 0.43)) {
            public void actionToggled(ActionEvent e, boolean selected) {
                setViewerExpanded(isSelected(), true);
            }
        };

        // Opening a search in any database panel leaves the expanded view.
        DatabaseServicePanel.staticSearchOpeningListeners.add(new SimpleListener() {
            public void objectChanged() {
                setViewerExpanded(false, false);
            }
        });
        // When the tree pane collapses while the tree has focus, focus moves to the document table
        // for a database panel and to the filter box otherwise.
        serviceTreeSplit.collapseListeners.add(new SimpleListener() {
            public void objectChanged() {
                if(serviceTree.getTree().hasFocus()) {
                    if(getSelectedServicePanel() instanceof DatabaseServicePanel) {
                        ((DatabaseServicePanel)getSelectedServicePanel()).getDocumentTablePanel().getDocumentTable().requestFocusInWindow();
                    }
                    else {
                        filterBox.requestFocusInWindow();
                    }
                }
            }
        });

        menuHelper.addAction(expandViewerAction);
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.5));

        // Split with false for left and right; splitTopBottom below passes true for top and
        // bottom.
        splitLeftRight = new GeneiousAction(MainMenuManager.SPLIT_HORIZONTAL_ACTION_OPTIONS) {
            public void actionPerformed(@SuppressWarnings("unused") ActionEvent e) {
                splitViewer(false);
            }
        };
        splitTopBottom = new GeneiousAction(MainMenuManager.SPLIT_VERTICAL_ACTION_OPTIONS) {
            public void actionPerformed(@SuppressWarnings("unused") ActionEvent e) {
                splitViewer(true);
            }
        };
        menuHelper.addAction(splitLeftRight);
        menuHelper.addAction(splitTopBottom);

        // Must come after the service tree is created, because the memory panel takes its font
        // from it.
        actionsPanel.add(createMemoryUsagePanel(), BorderLayout.CENTER);
        
        menuHelper.assignMainFrameMenuBar(this);

        // set initial state
        validate();
        // The first pass shows whatever the tree has selected, or the default panel when nothing
        // is selected.
        servicesSelectionChanged();

        // if user clicks on treeview, then show service help
        serviceTree.getTree().addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent focusEvent) {
                setHelpTextToServiceHelp();
            }
        });

        // check whether a new version is available
        new StartupCheckThread().start();

        // check again every 24 hours
        if (!EdtUtilities.isEdt()) {
            // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day between checks.
            new NamedTimer("UpgradeCheckTimer", 1000 * 60 * 60 * 24, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    new StartupCheckThread().start();
                }
            }).start();

            new Thread("ConflictDetectionTimer"){
                @Override
                public void run() {
                    while(true) {
                        // Runs for the life of the process, verifying the data directory every
                        // 60,000 ms.
                        ThreadUtilities.sleep(1000 * 60);
                        DataDirectoryLocker.verifyWriteIfEnabled(GeneiousDirectories.getDataDirectory());
                    }
                }
            }.start();
        }

        // The null event attaches the activation listener to this frame.
        monitorGeneiousActivationStateAndReportToHangWatcher(null);
        
        // hide any visible tool tip when the window loses focus
        addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent windowEvent) {
            }

            public void windowLostFocus(WindowEvent windowEvent) {
                // remove the tool tip by toggling the sharedInstance enabled state.
                ToolTipManager.sharedInstance().setEnabled(false);
                ToolTipManager.sharedInstance().setEnabled(true);
            }
        });
    }

    /**
     * Keeps HangChecker's idea of whether the application is active. When a window with this
     * listener deactivates and focus goes to another window, the same listener class is attached
     * to that window. A null opposite window means focus left the application.
     */
    private void monitorGeneiousActivationStateAndReportToHangWatcher(final WindowEvent e) {
        // Each call builds a new adapter, but every instance has the same anonymous class. The
        // class comparison below therefore detects a window that already has one.
        final WindowAdapter l2 =  new WindowAdapter() {
            public void windowActivated(WindowEvent e) {
                HangChecker.setApplicationActive(true);
            }

            public void windowDeactivated(WindowEvent e) {
                monitorGeneiousActivationStateAndReportToHangWatcher(e);
            }
        };

        if(e != null) {
            // No opposite window means focus went outside the application, so it is marked
            // inactive and no listener is added.
            if(e.getOppositeWindow() == null) {
                HangChecker.setApplicationActive(false);
                return;
            }
            boolean listenerExists = false;

            WindowListener[] ll = e.getOppositeWindow().getWindowListeners();
            for (WindowListener listener : ll) {
                if (listener.getClass().equals(l2.getClass())) {
                    listenerExists = true;
                    break;
                }
            }
            if(listenerExists) {
                // already listening
                return;
            }
            else {
                e.getOppositeWindow().addWindowListener(l2);
            }
        }
        else {
            // The initial call, with a null event, attaches the listener to this frame only.
            addWindowListener(l2);
        }
    }

    /**
     * Two monitor panels in a panel whose visibility follows the memory monitor preference. The
     * font is scaled by 1.1 on Windows and 0.9 elsewhere.
     */
    private JPanel createMemoryUsagePanel() {
        Font panelFont = FontUtilities.scaleFont(serviceTree.getFont(), SystemUtilities.isWindows() ? 1.1 : 0.9);

        final JComponent memoryUsagePanel = MemoryMonitor.createPanel(panelFont, false);
        final JComponent swapSizePanel = MemoryMonitor.createPanel(panelFont, true);
        // The swap panel starts hidden on Java 8 or later, or when the product hides swap size.
        swapSizePanel.setVisible(!SystemUtilities.isJava8OrLater() && !ProductInfo.isSwapSizeHidden());


        JPanel panel = new JPanel(new BorderLayout());
        panel.add(memoryUsagePanel, BorderLayout.NORTH);
        panel.add(swapSizePanel, BorderLayout.SOUTH);

        panel.setVisible(IseekPreferences.isShowMemoryMonitor());
        // Every preference change re-reads the flag. panel is captured without final, which Java 8
        // allows for an effectively final local.
        IseekPreferences.listeners.add(new SimpleListener() {
            public void objectChanged() {
                panel.setVisible(IseekPreferences.isShowMemoryMonitor());
            }
        });

        MouseAdapter l = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if ((e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) != 0) {
                    // Alt-click toggles the swap panel. On Java 8 or later it always ends up
                    // hidden.
                    swapSizePanel.setVisible(!SystemUtilities.isJava8OrLater() && !swapSizePanel.isVisible());
                }
            }
        };
        memoryUsagePanel.addMouseListener(l);
        swapSizePanel.addMouseListener(l);

        return panel;
    }

    /**
     * Adds nothing when there are no branding properties or no branding.image. Toolkit.createImage
     * loads the image from the file path lazily.
     */
    private void addBrandingImage(JToolBar panel, GridBagConstraints gridBagConstraints) {
        Map<String, String> brandingProperties = getBrandingProperties();
        if(brandingProperties == null) {
            return;
        }

        String path =brandingProperties.get("branding.image");
        if(path == null) {
            return;
        }
        Image image = Toolkit.getDefaultToolkit().createImage(path);
        JButton imageLabel = new JButton(new ImageIcon(image));
        imageLabel.setBorderPainted(false);
        imageLabel.setContentAreaFilled(false);
        imageLabel.setFocusPainted(false);
        String webPageUrl = brandingProperties.get("branding.url");
        // A malformed URL is ignored. The button is still added, but with no hand cursor and no
        // click action.
        if(webPageUrl != null) {
            try {
                final URL url = new URL(webPageUrl);
                imageLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                imageLabel.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        SystemUtilities.openUrl(url);
                    }
                });
            } catch (MalformedURLException e) {
            }
        }
        panel.add(imageLabel, gridBagConstraints);
    }

    /**
     * Reads branding-properties.xml from the current working directory. Each property child of the
     * root maps its name attribute to its value attribute; a repeated name keeps the last value.
     * Returns null when the file is missing or cannot be read or parsed.
     */
    Map<String, String> getBrandingProperties() {
        File brandingXmlFile = new File("branding-properties.xml");
        if(!brandingXmlFile.exists()) {
            return null;
        }
        try {
            FastSaxBuilder builder = new FastSaxBuilder();
            Document xmlDocument = builder.build(brandingXmlFile);

            Element rootElement = xmlDocument.getRootElement();
            Map<String, String> properties = new HashMap<String, String>();
            for (Element propertyElement : (List<Element>) rootElement.getChildren("property")) {
                properties.put(propertyElement.getAttributeValue("name"), propertyElement.getAttributeValue("value"));
            }
            return properties;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (JDOMException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the evolve panel: it paints a vertical gradient over its whole area, brightened while
     * the mouse hovers. A click opens the license upgrade dialog, and the panel is hidden while a
     * pro license is active.
     */
    private JPanel generateEvolvePanel() {
        final AtomicBoolean hover = new AtomicBoolean(false);

        final JPanel evolvePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 1)) {
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);

                Color topColour = new Color(0xff8800);
                Color bottomColour = new Color(0xb12900);
                // brighter() lightens both ends of the gradient while the pointer is over the
                // panel.
                if(hover.get()) {
                    topColour = topColour.brighter();
                    bottomColour = bottomColour.brighter();
                }
                ((Graphics2D)g).setPaint(new GradientPaint(0, 0, topColour, 0, getHeight(), bottomColour));
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };

        evolvePanel.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                hover.set(true);
                evolvePanel.repaint();
            }
            public void mouseExited(MouseEvent e) {
                hover.set(false);
                evolvePanel.repaint();
            }
            public void mouseReleased(MouseEvent e) {
                // Mouse coordinates are relative to the panel, so a release outside its bounds
                // after a press inside does not open the dialog.
                if(e.getX() >= 0 && e.getX() <= evolvePanel.getWidth() && e.getY() >= 0 && e.getY() <= evolvePanel.getHeight()) {
                    LicenseUpgradeDialog.show("Features " + License.restrictedName(true), ISeekFrame.this, false);
                    checkEvolveButtonVisibility(evolvePanel);
                }
            }
        });
        // In the SOUTH slot of a BorderLayout only the preferred height of 20 counts; the width
        // stretches to fill.
        evolvePanel.setPreferredSize(new Dimension(10, 20));
        evolvePanel.setOpaque(true);
        evolvePanel.setBorder(new MatteBorder(0, 0, 0, 1, Color.gray));
        evolvePanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        JLabel label = new JLabel("<html><font color=\"white\">Features " + License.restrictedName(true) + "</font></html>");
        evolvePanel.add(label);

        checkEvolveButtonVisibility(evolvePanel);

        com.nordedex.geneious.publicapi.plugin.License.addLicenseTypeChangeListener(new SimpleListener() {
            public void objectChanged() {
                checkEvolveButtonVisibility(evolvePanel);
            }
        });

        return evolvePanel;
    }

    private void checkEvolveButtonVisibility(JPanel evolvePanel) {
        evolvePanel.setVisible(!License.isProVersion());
    }


    /**
     * Records that expanding the viewer hid the help panel, so collapsing shows it again.
     * Otherwise the help stays as the user left it.
     */
    private boolean helpWasVisible = false;

    /**
     * Without fromAction, a call that matches the current toggle state does nothing. The selected
     * panel is cast to DatabaseServicePanel, so it must be one whenever the state actually
     * changes; the expand action is enabled only in that case.
     */
    final void setViewerExpanded(boolean expandViewer, boolean fromAction) {
        if(!fromAction && expandViewer == expandViewerAction.isSelected()) {
            return;
        }

        expandViewerAction.setSelected(expandViewer);

        if(expandViewer && helpPanel.isVisible()) {
            helpPanel.setVisible(false);
            menuHelper.getStandardActions().helpAction.setSelected(false);
            helpWasVisible = true;
        }
        else {
            if(!expandViewer && helpWasVisible) {
                helpPanel.setVisible(true);
                menuHelper.getStandardActions().helpAction.setSelected(true);
            }
            helpWasVisible = false;
        }

        DatabaseServicePanel dsp = (DatabaseServicePanel) getSelectedServicePanel();
        dsp.setDocumentTableCollapsed(expandViewer);
        // Focus is measured before the split collapses. When the table did not have focus, focus
        // moves to the selected viewer's component, or else to the filter box.
        boolean focused = FocusUtilities.hasFocus(dsp.getDocumentTablePanel());
        serviceTreeSplit.setCollapsed(expandViewer);


        if(!focused) {
            DocumentViewerWrapper dvc = dsp.getDocumentTablePanel().getSelectedDocumentViewerWrapper();
            if(dvc != null && dvc.getComponent() != null) {
                dvc.getComponent().requestFocusInWindow();
            }
            else {
                filterBox.requestFocusInWindow();
            }
        }
    }

    /**
     * Casts like setViewerExpanded does; the split actions are enabled only while a database panel
     * has selected documents.
     */
    private void splitViewer(boolean vertical) {
        ((DatabaseServicePanel)getSelectedServicePanel()).getDocumentTablePanel().getViewersPanel().split(vertical);
    }

    /**
     * Starting a search filters the current target by an any-field contains query, for example
     * "abc" matching any field containing abc. Stopping clears the filter. Both do nothing when
     * there is no target.
     */
    private final SearchPanelListener filterListener = new SearchPanelListener() {
        public void searchStarted(String text) {
            DebugLog.info("search started(" + text + ")");
            SearchQuery query = SearchQuery.Factory.createFieldQuery(SearchQuery.ANY_FIELD, Condition.CONTAINS, new Object[]{text});
            Filterable target = getFilterTarget();
            if(target != null) {
                target.filterBy(query);
                getSelectedServicePanel().repaint();
            }
        }

        public void searchStopped() {
            Filterable target = getFilterTarget();
            if(target != null) {
                target.clearFilter();
            }
        }
    };


    /**
     * Attached only to a single selected service. Any real status change rebuilds the panel on the
     * event thread; a status change to the same value is ignored.
     */
    ServiceStatusListener selectedServiceListener = new ServiceStatusListener.ServiceChangeAdapter() {
        public void serviceStatusChanged(ServiceEvents service, final GeneiousService.ServiceStatus previous, final GeneiousService.ServiceStatus current) {
            if(current == previous) {
                return;
            }
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    servicesSelectionChanged();
                }
            });
        }
    };

    /**
     * Created once, on first use, and reused whenever the selected service has no panel of its own
     * or nothing is selected.
     */
    DefaultServicePanel defaultServicePanel;
    
    /**
     * Rebuilds everything that depends on the selected service: filter, menus, listeners, the
     * panel shown, help text, viewer actions and navigation. It must run on the event thread,
     * after initializeComponents.
     */
    final void servicesSelectionChanged() {
        EdtUtilities.isEdt();

        // In expanded view it first collapses, then queues a fresh pass and returns, so the panel
        // swap happens with the normal layout.
        if (expandViewerAction.isSelected()) {
            setViewerExpanded(false, false);
            ThreadUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    servicesSelectionChanged();
                }
            });
            return;
        }

        if (defaultServicePanel == null) {
            defaultServicePanel = new DefaultServicePanel(null);
        }

        selectedService = serviceTree.getSelectedService();
        if (TestGeneious.isRunningTest()) {
            com.nordedex.geneious.publicapi.utilities.GeneralUtilities.println("selectedService=" + (selectedService != null ? selectedService.getName() : "[null]"));
        }
        List<WritableDatabaseService> selectedServices = serviceTree.getExtraSelectedServices();

        // An override from setSelectedServices wins over the tree and drops any extra selected
        // services.
        if (overrideSelectedService != null) {
            selectedService = overrideSelectedService;
            selectedServices = java.util.Collections.emptyList();
        }
        // Operation selection is cleared unless the selected service is a writable database.
        if (selectedService == null || !(selectedService.getService() instanceof WritableDatabaseService)) {
            OperationRegistry.updateSelection(null, null);
        }

        DebugLog.info("selected service =" + (selectedService != null ? selectedService.getName() : "null"));
        DebugLog.info("previouslySelectedService service =" + (previouslySelectedService != null ? previouslySelectedService.getName() : "null"));

        // Clear the filter
        filterBox.clearSearchText();
        menuHelper.serviceUnselected();
        // Compared by identity; reselecting the same service fires no selection change.
        if (previouslySelectedService != selectedService) {
            ServiceEvents.serviceChanges.fireSelectionChanged(previouslySelectedService, selectedService);
        }

        // Detached here and attached again below for a single selection, so reselecting the same
        // service does not add the listener twice.
        if (previouslySelectedService != null) {
            previouslySelectedService.removeListener(selectedServiceListener);
        }

        String classname = selectedService == null ? "null" : selectedService.getService().getClass().getName();
        usageTrackingLogger.info("serviceSelectedClass=" + classname);
        boolean servicePanelChanged = false;

        // With extra services selected, a new DatabaseServicePanel is built on every pass, and the
        // primary service must be a DatabaseService. This branch attaches no status listener and
        // does not call menuHelper.serviceSelected.
        if(selectedService != null && !selectedServices.isEmpty()) {
            DatabaseServicePanel dsp = new DatabaseServicePanel((DatabaseService) selectedService.getService(), selectedServices, menuHelper, mainFrameHelper, true, "");

            if(selectedServicePanel != null) {
                selectedServicePanel.servicePanelUnselected();
            }

            selectedServicePanel = dsp;
            servicePanelChanged = true;
        } else if (selectedService != null) {
            ServicePanel newServicePanel = defaultServicePanel;
            selectedService.addListener(selectedServiceListener);

            // getServicePanel is called a second time to take its value; a null result keeps the
            // default panel.
            if (selectedService.getServicePanel(menuHelper, mainFrameHelper) != null) {
                newServicePanel = selectedService.getServicePanel(menuHelper, mainFrameHelper);
            }

            // When the service returns the same panel again, no unselected or selected callbacks
            // run.
            if (newServicePanel != selectedServicePanel) {
                if (selectedServicePanel != null) {
                    selectedServicePanel.servicePanelUnselected();
                }
                selectedServicePanel = newServicePanel;
                servicePanelChanged = true;
            }
            menuHelper.serviceSelected(selectedService);
        } else {
            if (selectedServicePanel != null) {
                selectedServicePanel.servicePanelUnselected();
            }
            selectedServicePanel = null;
        }

        actionPanelManager.updateForService(selectedService);

        // Updated before servicePanelSelected runs, so that callback already sees this service as
        // the previous one.
        previouslySelectedService = selectedService;

        if (servicePanelChanged && selectedServicePanel != null) {
            selectedServicePanel.servicePanelSelected();
        }

        if (selectedServicePanel != null) {
            filterBox.setEnabled(selectedServicePanel instanceof Filterable);

            if (selectedServicePanel instanceof Filterable) {
                currentFilterTarget = (Filterable) selectedServicePanel;
            } else {
                currentFilterTarget = null;
            }
            // Fires the just-cleared search text so listeners act on the new target.
            filterBox.fireSearchTextChanged();
        } else {
            filterBox.setEnabled(false);
        }
        if (selectedServicePanel == null) {
            selectedServicePanel = defaultServicePanel;
        }
        // The wrapper always holds exactly one panel; the old one is removed first.
        servicePanelWrapper.removeAll();
        selectedServicePanel.setMinimumSize(new Dimension(MIN_SERVICE_PANEL_WIDTH, 0));
        servicePanelWrapper.add(selectedServicePanel, BorderLayout.CENTER);
        servicePanelWrapper.validate();
        selectedServicePanel.repaint();

        setHelpTextToServiceHelp();

        if (selectedServicePanel instanceof DatabaseServicePanel) {
            boolean hasSelected = ((DatabaseServicePanel) selectedServicePanel).getSelectedDocuments().size() > 0;
            // Documents already selected will push their own help text, so that next push is
            // skipped once.
            if (hasSelected) {
                ignoreNextSetHelpText = true;
            }
            setViewerActionsEnabled(hasSelected);
        } else {
            setViewerActionsEnabled(false);
        }

        ApplicationHelper.updateNavigationActions();

        menuHelper.getStandardActions().updateActionStates();
    }
    
    
    /**
     * Without a selected service it shows "Welcome to" and the product name with empty HTML. It
     * uses selectedService and ignores the override. It writes to helpPanel directly, bypassing
     * ignoreNextSetHelpText.
     */
    final void setHelpTextToServiceHelp() {
        String title = "Welcome to " + ProductInfo.getProductName();
        String html = "";
        if (selectedService != null) {
            html = selectedService.getHelp();
            title = selectedService.getName();
        }
        if (helpPanel != null) {
            helpPanel.setHelpText(title, html);
        }
    }

    private ApplicationHelper backwardsAndForwards;
    /**
     * Read and reset by mainFrameHelper.setHelpText; set by servicesSelectionChanged.
     */
    boolean ignoreNextSetHelpText = false;

    /**
     * During setSelectedServices the requested service is reported before the tree has caught up.
     */
    public ServiceEvents getSelectedService() {
        if (overrideSelectedService != null) {
            return overrideSelectedService;
        }
        return selectedService;
    }

    public ServicePanel getSelectedServicePanel() {
        return selectedServicePanel;
    }

    public Filterable getFilterTarget() {
        return currentFilterTarget;
    }

    /**
     * Always throws, whatever the file.
     */
    protected boolean readFromFile(File file) throws IOException {
        throw new RuntimeException("Cannot read file - this is a read-only application");
    }

    protected boolean writeToFile(File file) {
        throw new RuntimeException("Cannot write file - this is a read-only application");
    }


    /**
     * Prefers the component shown in the help panel when the help panel is visible and contains
     * the menu target. Otherwise it uses the selected service panel, and returns null when there
     * is none.
     */
    @Override
    public JComponent getExportableComponent() {

        if (helpPanel != null && helpPanel.isVisible() && FocusUtilities.isAncestorOf(helpPanel, menuHelper.getMenuTargetComponent())) {
            JComponent c = helpPanel.getCurrentComponent();
            if (c != null) {
                c = getExportableComponent(c);
            }
            if (c != null) {
                return c;
            }
        }

        ServicePanel selectedServicePanel = getSelectedServicePanel();
        if (selectedServicePanel != null) {
            return selectedServicePanel.getExportableComponent();
        }
        return null;
    }

    /**
     * Unwraps until a usable component is found. A viewer wrapper or Printable is returned as is,
     * an Exportable delegates, a scroll pane yields its view, and a JPanel with one JComponent
     * child is descended. For example, JPanel > JPanel > JScrollPane(JTable) gives the JTable.
     */
    private JComponent getExportableComponent(JComponent exportableComponent) {
        while (exportableComponent != null) {
            if (exportableComponent instanceof DocumentViewerWrapper) {
                return exportableComponent;
            } else if (exportableComponent instanceof Printable) {
                return exportableComponent;
            } else if (exportableComponent instanceof Exportable) {
                return ((Exportable) exportableComponent).getExportableComponent();
            } else if (exportableComponent instanceof JScrollPane) {
                Component child = ((JScrollPane) exportableComponent).getViewport().getView();
                if (child instanceof JComponent) {
                    return (JComponent) child;
                } else {
                    return exportableComponent;
                }
            } else if (exportableComponent instanceof JPanel && exportableComponent.getComponentCount() == 1) {
                Component child = exportableComponent.getComponent(0);
                if (child instanceof JComponent) {
                    exportableComponent = (JComponent) child;
                } else {
                    return exportableComponent;
                }
            } else {
                return exportableComponent;
            }
        }
        return null;
    }

    /**
     * @param onSelected runs once the services have been selected, or after failing to select them if runOnFailure is true
     */
    public void setSelectedServices(final List<ServiceEvents> overrideSelectedServices, final Runnable onSelected, final boolean runOnFailure) {
        // An empty list fails the assertion when assertions are enabled; otherwise it returns
        // silently.
        if(overrideSelectedServices.isEmpty()) {
            assert false : "setSelectedService empty?!";
            return;
        }
        // Set on the calling thread, so getSelectedService reports the first requested service at
        // once.
        overrideSelectedService = overrideSelectedServices.get(0);

        Thread t = new Thread("setSelectedService") {
            public void run() {
                // Cleared as soon as the thread starts, unless another call has replaced it
                // meanwhile.
                if (overrideSelectedService == overrideSelectedServices.get(0)) {
                    overrideSelectedService = null;
                }

                // Waits in 200 ms steps for initializeComponents to create the tree.
                while (serviceTree == null) {
                    ThreadUtilities.sleep(200);
                }

                final AtomicBoolean selected = new AtomicBoolean();
                // Runs on the event thread. onSelected runs only when the tree accepted the
                // selection, and in that case it runs on the event thread too.
                final Runnable selector = new Runnable() {
                    public void run() {
                        final List<GeneiousService> geneiousServices = new ArrayList<GeneiousService>();
                        for (ServiceEvents serviceEvents : overrideSelectedServices) {
                            geneiousServices.add(serviceEvents.getService());
                        }
                        boolean didSelect = serviceTree.selectServices(geneiousServices);
                        if(didSelect && onSelected != null) {
                            onSelected.run();
                        }
                        selected.set(didSelect);
                    }
                };

                // Up to 15 attempts, with 100 ms sleeps between them, which is 1,400 ms of
                // sleeping in the worst case.
                int attempt = 0;
                do {
                    if(attempt != 0) {
                        ThreadUtilities.sleep(100);
                    }
                    ThreadUtilities.invokeNowOrWait(selector);
                }
                while(!selected.get() && ++attempt < 15);

                if(!selected.get()) { // tried 15 times, something is wrong
                    // On failure onSelected runs on this background thread, not the event thread.
                    if(runOnFailure) {
                        onSelected.run();
                    }
                    DebugLog.warn("Failed to select service " + overrideSelectedServices.get(0).getName());
                }
            }
        };
        t.start();

    }

    /**
     * Uses the service from the last selection pass and ignores any override.
     */
    public GeneiousService getSelectedGeneiousService() {
        if (selectedService == null) {
            return null;
        }
        return selectedService.getService();
    }

    @Override
    public boolean canClose() {
        ServicePanel servicePanel = getSelectedServicePanel();
        if (servicePanel != null) {
            return servicePanel.canClose();
        }
        return true;
    }

    /**
     * When set, confirmClose returns true without asking.
     */
    private boolean closedViaTermSignal = false;
    public void setClosedViaTermSignal() {
        closedViaTermSignal = true;
    }

    /**
     * Asks with a dialog that can remember the answer under "confirmExitProgram". Only the exit
     * button's text counts as consent; Cancel or closing the dialog returns false.
     */
    private boolean confirmClose() {
        if(closedViaTermSignal) {
            return true;
        }
        // Mac wording uses Quit and other platforms use Exit, for example "Quit" plus the program
        // name.
        String exitButton = (SystemUtilities.isMac() ? "Quit " : "Exit ") + Geneious.getName();

        String dialogTitle = "Confirm " + (SystemUtilities.isMac() ? "Quit" : "Exit");
        String dialogMessage = "Are you sure you want to " + (SystemUtilities.isMac() ? "quit" : "exit") + " " + Geneious.getName() + "?";
        Object result = Dialogs.showDialogWithRememberMyPreference(new Dialogs.DialogOptions(new String[]{exitButton, "Cancel"}, dialogTitle, this, Dialogs.DialogIcon.QUESTION), dialogMessage, "confirmExitProgram", "Don't ask again");
        //return true if they clicked 'Exit'
        return exitButton.equals(result);
    }

    public ServiceTreePanel getServiceTree(){
        return serviceTree;
    }

    public MainMenuManager getMenuHelper() {
        return menuHelper;
    }

}
