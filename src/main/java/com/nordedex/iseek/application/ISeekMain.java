/*
 * Starts either the desktop client or the headless command-line runtime, and coordinates their
 * shutdown. main installs process-wide exception handling and logging suppression, then
 * startGeneious sets system properties and the look and feel, shows the splash, locks the data
 * directory, clears the temp folder and runs version checks. It then hands the arguments to
 * processArguments on a separate startup thread. That thread either constructs ISeekMain, whose
 * constructor builds the main frame while the welcome dialog runs, or installs a license, services
 * and a shutdown hook and runs the CLI. Static fields hold the splash window, the startup marker
 * file, the hang checker and the initializing and shutting-down flags that other classes query.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.DocumentEvents;
import com.nordedex.geneious.common.GeneiousUtilities;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.common.privateapi.PrivateDataLocation;
import com.nordedex.geneious.common.talkback.client.TalkbackClient;
import com.nordedex.geneious.common.talkback.geneious.TalkbackEvents;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.PublicApiComponentsAccessor;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.HeadlessOperationUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.launcherwrapper.FileMessageReader;
import com.nordedex.iseek.application.launcherwrapper.GeneiousUrlHandler;
import com.nordedex.iseek.application.launcherwrapper.MacOsIntegration;
import com.nordedex.iseek.application.launcherwrapper.WindowsPipeReader;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.GeneiousServerLicenseImplementation;
import com.nordedex.iseek.plugin.PluginDetailsText;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.plugin.fileimport.FileImportManager;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import com.nordedex.iseek.standard.preferences.ProxySettings;
import com.nordedex.misc.MaxMemorySettings;
import com.nordedex.plugins.usageTracking.UsageTrackingPreferences;
import com.nordedex.security.gui.SplashWindow;
import com.nordedex.utilities.AsyncShutdown;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.FileChooser;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.GeneiousDirectories;
import com.nordedex.utilities.HangChecker;
import com.nordedex.utilities.LoggingSuppressor;
import com.nordedex.utilities.LookAndFeelManager;
import com.nordedex.utilities.MemoryUtilities;
import com.nordedex.utilities.SystemDefaults;
import com.nordedex.utilities.Utils;
import com.nordedex.windows.WindowsPipeClient;

import java.awt.BorderLayout;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.JTableHeader;

import jebl.util.ProgressListener;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.virion.jam.util.SimpleListener;

import unnamed.CommandLineArgs;
import unnamed.DebugLog;
import unnamed.GeneiousCli;
import unnamed.LoggerFactory;
import unnamed.ShutdownCoordinator;
import unnamed.TaskExecutor;

/**
 * This is where the Geneious gui client is constructed and launched
 */
public class ISeekMain {
    private static final Logger logger = LoggerFactory.getLogger();

    /**
     * Marker named by startupMarkerName inside the data directory. It exists while a client
     * startup is in progress and is deleted once the main frame is built, so finding it at launch
     * means the previous startup never completed.
     */
    private static File startupMarkerFile;

    static {
        //catch all logging events and route them to the debug log
        logger.addAppender(new AppenderSkeleton() {
            // Forwards each logged event's message, via toString, to DebugLog.info whatever the
            // event's level. An event or message that is null is dropped rather than written.
            @Override
            protected void append(LoggingEvent loggingEvent) {
                if (loggingEvent != null) {
                    Object message = loggingEvent.getMessage();
                    if (message != null)
                        DebugLog.info(message.toString());
                }
            }

            @Override
            public void close() {

            }

            // No layout is needed because only the raw message object is forwarded, never a
            // formatted line.
            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
    }

    private static final boolean flagEnabled = true;
    /**
     * Set on the event thread by showSplashWindow and left null in headless runs, which is why
     * showStatus and isSplashVisible check for null before using it.
     */
    private static SplashWindow splashWindow;
    /**
     * Null until processPluginArguments sees an extraPlugins= argument; after that it holds the
     * ';'-separated entries, e.g. extraPlugins=a.jar;b.jar gives {a.jar, b.jar}.
     */
    private static String[] extraPluginPaths;

    /**
     * Captured when the class initializes, so the startup duration logged in processArguments is
     * measured from class initialization rather than from the first line of main.
     */
    private static final long startTimeMillis = System.currentTimeMillis();

    /**
     * True only while initializeAfterWelcome is registering handlers, creating services and
     * importing samples; isInitializing exposes it to other threads.
     */
    private static java.util.concurrent.atomic.AtomicBoolean initializingServices = new java.util.concurrent.atomic.AtomicBoolean(false);

    /**
     * Called only after a successful data directory lock, by which point the preferences factory
     * property set in startGeneious is already in effect.
     */
    private static Preferences nodePreferences() { return Preferences.userNodeForPackage(ISeekMain.class); }

    public static String[] getExtraPluginPaths() {
        return extraPluginPaths;
    }

    /**
     * Creates the splash on the event thread and blocks until that is done. It also makes the
     * splash the default dialog owner, so prompts shown during startup (lock, Java version, clock)
     * are parented to it until the constructor hands ownership to the main frame.
     */
    private static void showSplashWindow(){
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                splashWindow = new SplashWindow(true);
                Dialogs.setDefaultDialogOwner(splashWindow);
                splashWindow.fireStatusChange("Starting "+ProductInfo.getName()+" ...");
            }
        });

    }

    public static boolean isSplashVisible() {
        return splashWindow != null && splashWindow.isVisible();
    }

    /**
     * Callable from any thread: the text is logged at once and the splash update is queued on the
     * event thread, where a missing splash (headless runs, or before showSplashWindow) makes it a
     * no-op. Null or empty text is replaced by Loading....
     */
    public static void showStatus(String status) {
        // Ensure status is not empty or null
        if(status == null || status.isEmpty()) {
            status = "Loading...";
        }
        DebugLog.trace("Status: "+status);
        final String message = status;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if(splashWindow != null) {
                    splashWindow.fireStatusChange(message);
                }
            }
        });
    }

    /**
     * Builds and shows the main client window, blocking the calling startup thread until the frame
     * is visible. Services are created while the welcome dialog runs on its own thread. The
     * frame's components are initialized only after that dialog and any other splash-owned window
     * have closed and plugin restarts have finished. InterruptedException and
     * InvocationTargetException from the event-thread hand-offs are logged instead of propagated.
     */
    private ISeekMain() {
        ToolTipManager.sharedInstance().setDismissDelay(60*1000);  //make tooltips last longer
        try {


            final AtomicReference<ISeekFrame> frameRef = new AtomicReference<ISeekFrame>();
            // The look and feel is settled before the frame is constructed, so the frame's
            // components are created with the final theme.
            ThreadUtilities.invokeAndWait(new Runnable() {
                public void run(){
                    applyWindowsTheme();
                    frameRef.set(new ISeekFrame(ProductInfo.getName()));
                    DebugLog.trace("after application creation");
                }
            }
            );


            // On SIGTERM the close is marked as signal-driven and requested on the event thread,
            // so termination goes through the frame's own close request.
            sun.misc.Signal.handle(new sun.misc.Signal("TERM"), new sun.misc.SignalHandler (){
                @Override
                public void handle(final sun.misc.Signal signal) {
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        @Override
                        public void run() {
                            frameRef.get().setClosedViaTermSignal();
                            frameRef.get().requestClose();
                        }
                    });

                }
            });

            // Runs on the startup thread after the frame object exists but before the welcome
            // dialog and service creation start.
            frameRef.get().performInitialisationAfterISeekFrameCreated();

            // The welcome dialog runs on its own thread and sets this flag through the listener
            // when it closes. The constructor polls the flag every 50 ms only after
            // initializeAfterWelcome returns, so service creation overlaps with the time the user
            // spends in the dialog.
            final AtomicBoolean welcomeClosed = new AtomicBoolean(false);

            final SimpleListener welcomeListener = new SimpleListener() {
                public void objectChanged() {
                    welcomeClosed.set(true);
                }
            };
            new Thread("show welcome dialog"){
                public void run() {
                    ISeekFrame.showWelcomeDialog(splashWindow, welcomeListener);
                }
            }.start();

            showStatus("Checking for updates...");

            new com.nordedex.iseek.application.versioncheck.BetaExpiryChecker().checkExpiry();
            initializeAfterWelcome(frameRef.get());

            //ensure the dialog is fully closed
            while (!welcomeClosed.get()) {
                ThreadUtilities.sleep(50);
            }

            // Choosing another data location in the welcome dialog restarts plugins, and the frame
            // is not initialized until that restart has finished.
            while(ISeekFrame.isStartingPluginsAfterShutdown()) {
                DebugLog.debug("Waiting for plugin initialization to complete after changing data location from welcome dialog");
                ThreadUtilities.sleep(50);
            }

            // When the usage-tracking prompt was never displayed, outside tests on versions above
            // 6.0.0, tracking is marked as displayed and switched off. The explanatory dialog appears only when
            // not running from a distribution.
            if(!UsageTrackingPreferences.hasPromptBeenDisplayed() && !TestGeneious.isRunningTest() && com.nordedex.utilities.VersionUtilities.compareVersions(Geneious.getVersion(), "6.0.0") > 0) {
                DebugLog.warn("user has not been asked about usage tracking, disabling usage tracking");
                if(!PrivateApiUtilities.isRunningFromADistribution()) {
                    Dialogs.showMessageDialog("<b>Dev-only message</b>: For some reason you have not been asked whether you would like to participate in usage tracking. If you think you should have been asked then talk to a usage tracking developer. <b>Usage tracking will now be disabled</b>.", "Not asked about usage tracking");
                }
                UsageTrackingPreferences.markDisplayed();
                UsageTrackingPreferences.setTrackingEnabled(false);
            }

            checkCollaborationMessage();

            DebugLog.info("UserDataDirectory=" + GeneiousDirectories.getDataDirectory());
            // Checked after the welcome dialog because that dialog can change the data location.
            // This RuntimeException is not caught by the handlers below, so it leaves the startup
            // thread and reaches the default uncaught exception handler installed in main.
            if(!GeneiousDirectories.getDataDirectory().exists()) {
                throw new RuntimeException("UserDataDirectory doesn't exist! '"+GeneiousDirectories.getDataDirectory()+"'");
            }
            
            showStatus("Building caches...");

            PerformanceWarmup.warmUp();
            showStatus("Loading interface...");

            //it's possible that the welcome dialog is still shutting
            //before the gui has fully initialized.
            // therefore we wait until
            //the welcomeDialog is either closed or pretty much closed
            boolean hasOwned = hasShowingOwnedWindow(splashWindow);
            while(hasOwned) {
                ThreadUtilities.sleep(50);
                hasOwned = hasShowingOwnedWindow(splashWindow);
            }

            // Runs on the event thread in one step. Components are initialized before the frame is
            // shown, and the frame then replaces the splash as the default owner for both Dialogs
            // and JOptionPane before the splash is stopped.
            ThreadUtilities.invokeAndWait(new Runnable() {
                public void run(){
                    frameRef.get().initializeComponents();
                    frameRef.get().setVisible(true);
                    Dialogs.setDefaultDialogOwner(frameRef.get());
                    JOptionPane.setRootFrame(frameRef.get());
                    MacOsIntegration.setMacOsMenusEnabled(true);
                    splashWindow.stop();
                }
            });


            frameRef.get().performInitialisationAfterMainFrameHasBeenInitialised();

            // Resuming operations runs on its own thread, so the constructor does not wait for it,
            // and neither does the startup duration that processArguments logs.
            new Thread(){
                public void run() {
                    OperationRegistry.resumeOperations();
                }
            }.start();

        }
        catch (InterruptedException ex) {
            DebugLog.warn(StringUtilities.formatStackTrace(ex));
        }
        catch (InvocationTargetException ex) {
            ErrorLogger.logException(ex);
        }

    }
    public static boolean isInitializing() {
        return initializingServices.get();
    }
    /**
     * Runs on the startup thread while the welcome dialog is open. File handlers are registered
     * before the frame creates its services, and options profiles are initialized after them.
     * Sample files are copied and imported before the data subdirectories are ensured, and the
     * initializing flag is cleared once every step has returned.
     */
    private void initializeAfterWelcome(ISeekFrame frame) {
        DebugLog.trace("initializeStuffWhileWelcomeDialogDisplayed");
        initializingServices.set(true);

        PluginManager.registerFileHandlers();

        DebugLog.trace("before service creation");
        frame.createServices();
        DebugLog.trace("after service creation");
        PublicApiComponentsAccessor.initializeOptionsProfiles();

        SampleImporter.copySampleFiles(false);
        SampleImporter.importSamples();

        GeneiousDirectories.ensureDirectories();

        initializingServices.set(false);
        DebugLog.trace("done initializeStuffWhileWelcomeDialogDisplayed");
    }

    /**
     * True when any window owned by the splash is still showing, such as the welcome dialog while
     * it closes. The constructor polls this every 50 ms before it shows the frame.
     */
    private static boolean hasShowingOwnedWindow(JFrame frame) {
        for (Window window : frame.getOwnedWindows()) {
            if (window.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the collaboration notice at most once. It appears when this package's preferences lack
     * the showCollaborationMessage flag and the p2p global preferences node has at least one
     * child. The flag is stored only after the notice is shown, so a user without p2p preferences
     * is checked again on every start. If the child names can't be read, the array stays empty and
     * nothing is shown.
     */
    private static void checkCollaborationMessage() {
        Preferences prefs = Preferences.userNodeForPackage(ISeekMain.class);
        final String key = "showCollaborationMessage";
        if(prefs.getBoolean(key, false)) {
            return;
        }
        Preferences p2pPrefs = Preferences.userRoot().node("/com/nordedex/plugins/p2p/global");
        String[] children = new String[0];
        try {
            children = p2pPrefs.childrenNames();
        } catch (BackingStoreException e) {
            // ignore
        }
        if(children.length > 0) {
            Dialogs.showMessageDialog("<html><b>Collaboration now requires plugin download</b><br><br>To continue using collaboration you will need to download the Collaboration plugin from Tools &gt; Plugins. We recommend using a Shared Database instead if possible.", "Collaboration Moved", null, Dialogs.DialogIcon.INFORMATION);
            prefs.putBoolean(key, true);
        }
    }

    /**
     * Runs on the startup thread that startGeneious creates. It starts listeners for launcher
     * pipes, applies output redirection, rendering properties and proxy settings, and passes files
     * and URLs to processPluginArguments. It then either builds the client or runs the headless
     * CLI. In the client path the startup marker is deleted once the constructor returns, so the
     * next launch doesn't report an unfinished startup.
     */
    private static void processArguments(String[] args) {
        // Output is redirected only outside development builds, and -dontCheckSwingErrors anywhere
        // in the arguments turns the redirection off.
        boolean useSystemStreams = !ProductInfo.isDevelopment();
        final String arg_macosNamedPipe = "-macosNamedPipe=";
        final String arg_linuxNamedPipe = "-linuxNamedPipe=";
        final String arg_windowsNamedPipe = "-windowsNamedPipe=";

        for (String arg : args) {

            if(arg.equals("-distributionVersion")) {
                // accepted without any action
            }
            if(arg.equals("-dontCheckSwingErrors")) {
                useSystemStreams = false;
            }
            // The value is expected in quotes, which are stripped by dropping its first and last
            // character: -macosNamedPipe="/tmp/pipe" gives /tmp/pipe. The Linux form below is
            // handled the same way.
            if(arg.startsWith(arg_macosNamedPipe)){
                String[] namedPipe = arg.split("=",2);
                String portWithQuotes = namedPipe[1];
                String port = portWithQuotes.substring(1, portWithQuotes.length() -1);
                File f = new File(port);
                MacOsIntegration.startPipeListener(f);

            }
            if(arg.startsWith(arg_linuxNamedPipe)){
                String[] namedPipe = arg.split("=",2);
                String portWithQuotes = namedPipe[1];
                String port = portWithQuotes.substring(1, portWithQuotes.length() -1);
                File f = new File(port);
                // If the pipe file can't be opened, the trace is printed, no reader starts and
                // startup continues. A started reader is a daemon thread, so it never keeps the
                // JVM alive.
                FileMessageReader messageReader = null;
                try {
                    messageReader = new FileMessageReader(f);
                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if(messageReader != null) {
                    messageReader.setDaemon(true);

                    messageReader.start();
                }

            }
            // Unlike the macOS and Linux forms, the Windows pipe path is used exactly as given,
            // without stripping quotes. Connection or mode-switch failures are printed and startup
            // continues without a reader.
            if(arg.startsWith(arg_windowsNamedPipe)){
                String[] namedPipe = arg.split("=",2);
                String pipePath = namedPipe[1];

                try {
                    WindowsPipeReader windowsPipeReader = new WindowsPipeReader(pipePath);
                    windowsPipeReader.setDaemon(true);
                    windowsPipeReader.start();

                }
                catch (WindowsPipeClient.CouldNotConnectToPipeException e) {
                    e.printStackTrace();
                }
                catch (WindowsPipeClient.CouldNotSwitchModesException e) {
                    e.printStackTrace();
                }
            }
        }

        if(SystemUtilities.isMac())  {
            MacOsIntegration.installMacOsListener();
        }

        DebugLog.trace("java.library.path="+System.getProperty("java.library.path"));

        if (useSystemStreams) {
            EdtUtilities.redirectOutput();
        }
        System.setProperty("sun.java2d.print.shapetext", "true");

        System.setProperty("apple.awt.showGrowBox", "true");
        System.setProperty("apple.awt.antialiasing", "on");
        System.setProperty("apple.awt.textantialiasing", "on");
        System.setProperty("apple.awt.rendering", "VALUE_RENDER_SPEED");

        // Whether the stored proxy URL is the auto-config choice is read before
        // applyConnectionSettings runs. The settings are saved back only in that case.
        ProxySettings proxySettings = com.nordedex.iseek.standard.preferences.GeneralPreferences.loadGeneralPreferences();
        boolean wasAutoConfig = proxySettings.getProxyUrl().equals("Use auto config file");
        com.nordedex.iseek.standard.preferences.GeneralPreferences.applyConnectionSettings(proxySettings, null);
        if(wasAutoConfig) {
            com.nordedex.iseek.standard.preferences.GeneralPreferences.saveSettings(proxySettings);
        }

        SystemDefaults.apply();
        // Files named on the command line are imported, and URL arguments handled, here, before
        // the client frame exists.
        processPluginArguments(args);

        DebugLog.trace("build date ="+ProductInfo.getBuildDate());

        final String shutdownHookName = "ISeekMainUsageTrackingLogShutdownHook";
        Runtime.getRuntime().addShutdownHook(new Thread(shutdownHookName){
            public void run() {

            }
        });
        
        // The client path blocks in the constructor until the main frame is visible and then logs
        // the time since class initialization. For example, class initialization at 1,000 ms and a
        // return at 9,500 ms logs 8,500 milliseconds.
        if (!Geneious.isHeadless()) {
            new ISeekMain();
            long startupDuration = System.currentTimeMillis() - startTimeMillis;
            DebugLog.debug("Initialization Complete. Took %,d milliseconds to initialize Geneious %s with data location=%s", startupDuration, Geneious.getVersion(), GeneiousDirectories.getDataDirectory());
            logger.info("geneiousStartupDuration=" + startupDuration);
            startupMarkerFile.delete();

            startupMarkerFile = new File(GeneiousDirectories.getDataDirectory(), startupMarkerName);
            startupMarkerFile.delete();
        }
        else {
            // A headless run uses the server license when the server class can be loaded and the
            // standard license otherwise, and the license is installed before file handlers and
            // services are set up.
            if(isGeneiousServerPresent()) {
                LicenseImplementationInstaller.installLicenseImplementation(new GeneiousServerLicenseImplementation());
            } else {
                LicenseImplementationInstaller.installLicenseImplementation(GeneiousLicenseImplementation.constructAndGetGeneiousLicenseImplementation());
            }
            PluginManager.registerFileHandlers();
            SeekServiceRegistry.initializeAndGetServices();

            // Outside a servlet container, a JVM shutdown hook marks the shutdown and runs
            // shutdown without the plugin step. False is passed for the lock flag, so the
            // IOException isn't expected there.
            if(!PrivateApiUtilities.isRunningFromServlet()) {
                Runtime.getRuntime().addShutdownHook(new Thread(){
                    public void run() {
                        markShuttingDown();
                        try {
                            shutdown(false, false);
                        }
                        catch (IOException e) {
                            throw new IllegalStateException("Should not have thrown IOException because we passed in false for throwExceptionIfCantReleaseLock", e);
                        }
                    }
                });
            }
            // A leading cli argument is dropped before the CLI's main sees the rest: {cli, --help}
            // becomes {--help}. Arguments that are not a CLI invocation go to runCliTasks
            // unchanged.
            if(CommandLineArgs.isCliInvocation(args)) {
                if(args[0].equals("cli")) {
                    String[] newArgs = new String[args.length - 1];
                    System.arraycopy(args, 1, newArgs, 0, args.length - 1);
                    args = newArgs;
                }
                GeneiousCli.main(args);
            } else {
                GeneiousCli.runCliTasks(args);
            }
            // The explicit exit ends the JVM even if non-daemon threads remain. It is skipped in
            // tests and inside a servlet container.
            if(!(TestGeneious.isRunningTest() || PrivateApiUtilities.isRunningFromServlet())) {
                System.exit(0);
            }
        }
    }


    /**
     * On Linux only, replaces the default proxy selector with a wrapper that delegates to the
     * previous default while holding a private lock, so at most one thread is inside select or
     * connectFailed at a time. Other platforms keep the JDK selector unchanged.
     */
    static void installProxySelector() {
        if(!SystemUtilities.isLinux()) {
            return;
        }
        ProxySelector.setDefault(new ProxySelector() {
            final ProxySelector defaultSelector = ProxySelector.getDefault();
            final Object lock = new Object();

            @Override
            public List<Proxy> select(URI uri) {
                synchronized (lock) {
                    return defaultSelector.select(uri);
                }
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                synchronized (lock) {
                    defaultSelector.connectFailed(uri, sa, ioe);
                }
            }
        });
    }

    /**
     * The first two are the action names main accepts after -doThisAction:, and
     * LOAD_PLUGINS_FROM_ARG has the same text as the prefix processPluginArguments checks.
     */
    public static final String PRINT_USER_HOME_ARG = "PrintUserHomeAndExit";
    public static final String PRINT_DYLD_PATH_ARG = "PrintDyldLibraryPathAndExit";
    public static final String LOAD_PLUGINS_FROM_ARG = "LoadPluginsFrom=";

    /**
     * Each known action prints one value of the environment and exits with status 0. Any other name is
     * ignored and startup continues.
     */
    private static void runDoThisAction(String doThisStr) {
        if(doThisStr.equals(PRINT_USER_HOME_ARG)) {
            System.out.println("UserHome="+System.getProperty("user.home"));
            System.exit(0);
        }
        else if(doThisStr.equals(PRINT_DYLD_PATH_ARG)) {
            System.out.println("DYLD_LIBRARY_PATH="+System.getenv("DYLD_LIBRARY_PATH"));
            System.exit(0);
        }
    }

    /**
     * Detects the server edition by trying to load its main class. A missing class makes
     * processArguments install the desktop license implementation instead.
     */
    private static boolean isGeneiousServerPresent() {
        try {
            Class.forName("com.nordedex.geneiousserver.GeneiousServer");
            return true;
        }
        catch (ClassNotFoundException e) {
            //fall through
        }
        return false;
    }

    /**
     * Each argument is classified once, and the checks run in order. An existing file path wins
     * over the prefixes, so a file literally named like extraPlugins=x is imported, not parsed.
     * Files are imported, and then URLs handled, only after the whole list has been classified.
     */
    private static void processPluginArguments(String[] args) {
        final String arg_extraPlugins = "extraPlugins=";
        final String arg_pluginDevelopmentPath = "LoadPluginsFrom=";

        List<File> filesToImport = new ArrayList<File>();
        List<String> urlsToAction = new ArrayList<String>();

        for (String arg : args) {
            final File possibleFile = new File(arg);
            if (possibleFile.exists()) {
                filesToImport.add(possibleFile);
            } else if (arg.startsWith(arg_extraPlugins)) {
                extraPluginPaths = arg.substring(arg_extraPlugins.length()).split(";");
            } else if (arg.startsWith(arg_pluginDevelopmentPath)) {
                // A LoadPluginsFrom= directory that doesn't exist is reported on standard output
                // and otherwise ignored.
                final File pathToLoadFrom = new File(arg.substring(arg_pluginDevelopmentPath.length()));

                if (pathToLoadFrom.exists()) {
                    PluginDetailsText.loadPluginsFrom(pathToLoadFrom);
                } else {
                    System.out.println("Invalid path for " + arg_pluginDevelopmentPath + ": " + pathToLoadFrom.getAbsolutePath() + " does not exist");
                }
            }
            else if(arg.startsWith("geneious://")) {
                urlsToAction.add(arg);
            }
        }
        for (File file : filesToImport) {
            FileImportManager.importOnDoubleClick(file);
        }
        for(String urlToAction : urlsToAction) {
            GeneiousUrlHandler.handleUrl(urlToAction);
        }
    }

    /**
     * On Windows, keeps only the text before the first ';' in java.io.tmpdir: C:\Temp;D:\Other
     * becomes C:\Temp. A ';' at index 0, or none at all, leaves the property unchanged.
     */
    private static void fixWindowsTempDirectory() {
        if(SystemUtilities.isWindows()) {
            String tmpDir = System.getProperty("java.io.tmpdir");
            int index = tmpDir.indexOf(';');
            if(index > 0) {
                System.setProperty("java.io.tmpdir", tmpDir.substring(0, index));
            }
        }
    }

    /**
     * Process entry point. The test flag and headless state are set first because later steps,
     * such as the isHeadless checks in the exception reporter and in startGeneious, read them.
     */
    public static void main(final String[] args) {
        TestGeneious.setNotRunningTest();


        HeadlessOperationUtilities.setStateOfHeadlessModeForGeneious(args);

        // The same reporter class handles uncaught exceptions on every thread. Through the
        // sun.awt.exception.handler property, which names the class rather than passing an
        // instance, it also handles exceptions thrown while AWT dispatches events.
        Thread.setDefaultUncaughtExceptionHandler(new ISeekMain.UncaughtExceptionReporter());
        System.setProperty("sun.awt.exception.handler", UncaughtExceptionReporter.class.getName());

        boolean suppressLogging = true;
        for (String arg : args) {
            final String doThisPre = "-doThisAction:";
            if (arg.startsWith(doThisPre)) {
                // Only the exact form -doThisAction:Name is acted on, because the split on ':'
                // must give two parts; a value containing another ':' is ignored. A known name
                // exits here, before logging is configured.
                String[] split = arg.split(":");
                if (split.length == 2) {
                    runDoThisAction(split[1]);
                }

            }
            if(arg.equals("-dontCleanStandardOut")) {
                suppressLogging = false;
            }
        }

        // Library log output is suppressed unless -dontCleanStandardOut appears anywhere in the
        // arguments.
        if(suppressLogging) {
            LoggingSuppressor.suppressPackage("org.jmol.");
            LoggingSuppressor.suppressClass("java.awt.datatransfer.SystemFlavorMap");
            LoggingSuppressor.suppressClass("org.biojava.bio.program.scf");
        }



            startGeneious(args);

    }

    /**
     * Runs on the launching thread and ends by starting a separate startup thread, which runs
     * processArguments. System properties such as the preferences factory are set before anything
     * here reads preferences, because the JDK settles on its factory at first use.
     */
    public static void startGeneious(final String[] args) {
        if (Geneious.isHeadless()) {
            // Reports the maximum heap in MiB: 4294967296 bytes / 1024 / 1024 prints 4096 MiB.
            System.out.println(ProductInfo.getName() + " started with " + Runtime.getRuntime().maxMemory() / 1024 / 1024 + " MiB of memory");
        }
        TestGeneious.setRunningApplication();
        installProxySelector();

        System.setProperty("com.apple.macos.useScreenMenuBar", "true");
        System.setProperty("apple.laf.useScreenMenuBar", "true");

        // Direct3D rendering is turned off unless the property was already set.
        if(System.getProperty("sun.java2d.d3d") == null) {
            System.setProperty("sun.java2d.d3d", "false");
        }
        System.setProperty("java.util.prefs.PreferencesFactory", "com.nordedex.utilities.FilePreferencesFactory");
        fixWindowsTempDirectory();

        // Client look and feel: an explicit swing.defaultlaf is honoured through the default look
        // and feel. Otherwise Linux desktops other than GNOME, or with no sun.desktop value, get
        // Metal, and every other case gets the system look and feel.
        if (Geneious.isClient()) {
            if (System.getProperty("swing.defaultlaf") == null) {
                String desktop = System.getProperty("sun.desktop");
                if(SystemUtilities.isLinux() && (desktop == null || !desktop.equals("gnome"))) {
                    LookAndFeelManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel", false);
                } else {
                    LookAndFeelManager.setSystemLookAndFeel();
                }
            } else {
                LookAndFeelManager.setDefaultLookAndFeel();
            }
        }

        if(GeneiousUtilities.runStartupCheck()) {
            GeneiousUtilities.runStartupCheck();
        }

        AppBootstrap.initialise();
        try {
            if (!Geneious.isHeadless())
                showSplashWindow();
        } catch (RuntimeException ex) {
            // A HeadlessException wrapped in the RuntimeException means no display is available
            // even though headless mode was not requested, so the process ends with status 1.
            if (ex.getCause() instanceof HeadlessException) {
                System.err.println("Headless system detected, exiting. To see command line options, use --help.");
                System.exit(1);
            }
        }
        
        check64BitConfiguration();

        checkClockNotStuck();

        final String runOffExternalDriveHint = "If you store your data on an external drive make sure the drive is connected before starting " + ProductInfo.getProductName() + ".";

        // Whether a marker survives from the previous launch is recorded before locking, because a
        // successful client lock recreates the file. A surviving marker later triggers the offer
        // to switch to a temporary data location.
        startupMarkerFile = new File(GeneiousDirectories.getDataDirectory(), startupMarkerName);
        boolean startupMarkerExisted = startupMarkerFile.exists();

        try {
            // The fresh-location flag is computed from whether the data directory exists, before
            // any locking is attempted.
            PrivateDataLocation.setFreshLocation(!GeneiousDirectories.getDataDirectory().exists());
            DataDirectoryLocker.LockResult result = DataDirectoryLocker.lockDataDirectory(false);
            if (result == DataDirectoryLocker.LockResult.success) {
                if (!Geneious.isHeadless()) {
                    startupMarkerFile = new File(GeneiousDirectories.getDataDirectory(), startupMarkerName);
                    startupMarkerFile.createNewFile();
                }
                // creates this class's preferences node
                nodePreferences();
            }
            // Lock outcomes: alreadyLocked shows the in-use dialog (or logs in headless mode) and
            // exits 0, and upgradeDeclined exits 0. Any other failure asks for a new location.
            // Success continues and offers a switch only when the marker survived.
            if (result == DataDirectoryLocker.LockResult.alreadyLocked) {
                String message = "<html><b>Another copy of " + ProductInfo.getProductName() + " is already using your data.</b><br><br>" +
                        "A data location can only be used by one copy of " + ProductInfo.getProductName() + " at a time. Geneious may already be running on your computer or " +
                        "somebody else may be using the same data location if it is stored on a network drive.";
                String details = "If you are sure " + ProductInfo.getProductName() + " is not already running then you may bypass this by deleting the following file: " + DataDirectoryLocker.getLockFile().getAbsolutePath() + ".\n\n" +
                        "This problem can occur if " + ProductInfo.getProductName() + " encounters a serious system error.";
                if (!Geneious.isHeadless()) {
                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{"Quit"}, "Data Location Already In Use", null, Dialogs.DialogIcon.INFORMATION);
                    options.setMoreOptionsButtonText("Details", "Hide Details");
                    Dialogs.showMoreOptionsDialog(options, message, details);
                } else {
                    DebugLog.warn("Data directory locked. "+
                            " Geneious" + (Geneious.isServer() ? " Server " : "") + " may still be running or may not have been shutdown correctly. " +
                            details);
                }
                System.exit(0);
            }
            else if(result == DataDirectoryLocker.LockResult.upgradeDeclined) {
                System.exit(0);
            }
            else if (result != DataDirectoryLocker.LockResult.success) {
                showInvalidLocationDialog("There is a problem accessing the location where you normally store your data at " + GeneiousDirectories.getDataDirectory() + "\n\n" + result.getMessage());
            } else {
                if(!ProductInfo.isDevelopment()) {
                    // no additional setup is needed here
                }
                if (startupMarkerExisted) {
                    promptForNewLocation(true, "It looks like Geneious didn't finish starting up last time. Among other possibilities, this may indicate a problem with your database.\n\n" +
                                                "Would you like to try temporarily switching to a new database? Your existing database will not be disturbed.",
                            "Change Data Location", "New data location", "Change Location", "Use existing location");

                }
            }


        } catch (IOException ex) {
            // For an IOException during locking, the dialog shows only the parenthesised part of
            // the exception text, as describeIOException extracts it, followed by the
            // external-drive hint.
            showInvalidLocationDialog("The location where " + ProductInfo.getProductName() + " normally stores data (" + GeneiousDirectories.getDataDirectory() + ") has become invalid. " + describeIOException(ex) + ". " + runOffExternalDriveHint);
        }
        
       // Runs only after locking has settled which data directory is in use. Its progress is shown
       // on the splash.
       clearTempFolderWithProgress();

        if (!Geneious.isHeadless()) {
            startHangChecking();
        }

        FilePreferencesFactory.startFlushingTimer();

        // A true result from checkJavaVersion means the user chose Quit, and the older-version
        // confirmation is consulted only when checkJavaVersion returns false. Either way, the lock
        // taken above is released before exiting.
        if(checkJavaVersion() || VersionsRunManager.confirmStartingOlderVersion()) {
            DataDirectoryLocker.releaseDataDirectory();
            System.exit(0);
        }

        warnAboutUnsupportedPlatform();

        // Development builds only, on the first run of a new version in the client. If the stored
        // max-memory preference differs from the running setting, it is applied. When setMaxMemory
        // returns null, the preferences are flushed, a restart is launched, and this process
        // releases the lock and exits. A failed flush leaves this process running.
        if (VersionsRunManager.isNewVersionRun() && !Geneious.isHeadless() && Geneious.isClient() && ProductInfo.isDevelopment()) {
            final String maybeMaxMemoryPref = MaxMemorySettings.getMemorySettingsPreferences().get(MaxMemorySettings.MAX_MEMORY_PREF_KEY, null);
            if (maybeMaxMemoryPref != null) {
                int maxMemPref = Integer.valueOf(maybeMaxMemoryPref);
                try {
                    if (maxMemPref != MaxMemorySettings.getMaxMemory()) {
                        String msg = MaxMemorySettings.setMaxMemory(maxMemPref);
                        if (msg == null) {
                            try {
                                MaxMemorySettings.getMemorySettingsPreferences().flush();
                                GeneiousUtilities.restartGeneious();
                                DataDirectoryLocker.releaseDataDirectory();
                                System.exit(0);
                            } catch (BackingStoreException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (MaxMemorySettings.MaxMemoryReadException e) {
                    DebugLog.warn("Couldn't test max memory: " + e.getMessage());
                }
            }
        }

        // Recorded after the version checks above, so isNewVersionRun and
        // confirmStartingOlderVersion see the previous run's state.
        VersionsRunManager.markVersionRun();


        final Runnable argumentsTask = new Runnable() {
            public void run() {
                processArguments(args);
            }
        };

        final String getThreadName = "startup geneious";
        // The startup thread's name comes from the same variable that is listed as a tracked
        // event, so the two always match.
        TalkbackEvents.setTrackedEvents(Arrays.asList("shutdown geneious",getThreadName));
    	Thread t = new Thread(argumentsTask, getThreadName );
        t.setPriority(Thread.NORM_PRIORITY);
        t.start();
    }
    /**
     * Samples the clock three times, 100 ms and then 1000 ms apart, and treats the clock as stuck
     * only if every sample is stuck. After reporting, the user may continue; declining exits with
     * status -1.
     */
    private static void checkClockNotStuck() {
        if(isClockStuckOnHour()) {
            ThreadUtilities.sleep(100);
            if(isClockStuckOnHour()) {
                ThreadUtilities.sleep(1000);
                if(isClockStuckOnHour()) {
                    TalkbackClient.report("ClockStuckOnTheHour");
                    Date dtStart = new Date(System.currentTimeMillis());
                    if(!Dialogs.showContinueCancelDialog("<html>It appears your system clock isn't working properly. It seems to be stuck at "+
                            dtStart.toString()+".<br><br>" +
                            "Geneious is unlikely to function correctly and will" +
                            " probably crash if you continue.", "Clock not working", null, Dialogs.DialogIcon.ERROR)) {
                        System.exit(-1);
                    }
                }
            }
        }
    }

    /**
     * True for times such as 10:00:00.000 or 10:30:00.000 and false for 10:30:00.001. A working
     * clock won't give true for two readings taken 100 ms apart.
     */
    private static boolean isClockStuckOnHour() {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(System.currentTimeMillis());
        return (cal.get(Calendar.MINUTE) == 0 || cal.get(Calendar.MINUTE) == 30) && cal.get(Calendar.SECOND) == 0 && cal.get(Calendar.MILLISECOND) == 0;
    }

    /**
     * Only 64-bit VMs are checked. The configuration counts as correct when the concurrent
     * collector option is present (or the VM is 14 or later) and the permgen size is 0 or above
     * 250,000,000 bytes. For example, 268435456 bytes (256 MiB) passes, while 134217728 (128 MiB)
     * triggers the warning.
     */
    private static void check64BitConfiguration() {
        if(!SystemUtilities.is64BitVM()) {
            return;
        }
        List<String> inputArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
        // The concurrent mark sweep collector was removed in Java 14; later VMs can't be given the option.
        boolean hasConcurrentGarbageCollectionOption = Runtime.version().feature() >= 14;

        for (String inputArgument : inputArguments) {
            if ("-XX:+UseConcMarkSweepGC".equals(inputArgument)) {
                hasConcurrentGarbageCollectionOption = true;
            }
        }
        long permGenBytes = MemoryUtilities.getPermGenBytes();
        if (!hasConcurrentGarbageCollectionOption || !(permGenBytes == 0 || permGenBytes > 250000000)) {

            String warning = "<html>This installation of Geneious isn't correctly configured for 64 bit systems. This could happen if you installed 64 bit Geneious to the same folder as 32 bit Geneious was previously installed to. Please quit and reinstall Geneious to a new location.<br><br>If you continue, Geneious may not function correctly.";
            if(ProductInfo.isDevelopment()) {
                warning += "<br><br>Dev Note: 64 bit VMs need -XX:+UseConcMarkSweepGC and at least 256MB permgen space (-XX:MaxPermSize=256M) or free memory tests don't work leading to out of memory errors.";
            }
            warning += "</html>";
            // Tests and headless runs don't prompt. The permgen size is appended to the warning,
            // which is thrown as an IllegalStateException on Java 6 or later and only logged
            // otherwise.
            if (TestGeneious.isRunningTest() || Geneious.isHeadless()) {
                warning += " permgen size="+permGenBytes;
                if(SystemUtilities.isJava6OrLater()) {
                    throw new IllegalStateException(warning);
                }
                else {
                    DebugLog.warn(warning);
                }
            } else {
                // Quit is the default button, and any answer other than Continue exits with status
                // -1. The report is sent only when the user continues.
                String[] options = {"Continue", "Quit"};
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(options, "Incorrectly configured for 64 bit system",
                        null, Dialogs.DialogIcon.WARNING);
                dialogOptions.setDefaultButton(options[1]);
                if (!options[0].equals(Dialogs.showDialog(dialogOptions, warning))) {
                    System.exit(-1);
                }
                TalkbackClient.report("Incorrect64BitVmOptions");
            }
        }
    }





    public static String startupMarkerName = "started.up";

    /**
     * Set by markShuttingDown and not cleared anywhere in this class; isShuttingDown lets any
     * thread read it.
     */
    private static AtomicBoolean shutdownInProgress = new AtomicBoolean(false);

    public static boolean isShuttingDown() {
        return shutdownInProgress.get();
    }

    public static void markShuttingDown() {
        shutdownInProgress.set(true);
    }

    /**
     * Stops work in a fixed order. Operations and task executors go first, then agents, note type
     * storage, registered shutdown handlers, service panels and async shutdown work. Next come the
     * plugin call (only when disablePlugins is true), document events and the preferences factory.
     * The data directory lock is released last, so the location stays locked until every earlier
     * step has run. throwExceptionIfCantReleaseLock is passed straight to releaseLock.
     */
    public static void shutdown(boolean disablePlugins, boolean throwExceptionIfCantReleaseLock) throws IOException {

        OperationRegistry.shutDownOperations();
        TaskExecutor.shutdownGroupExecutors();
        com.nordedex.iseek.standard.agents.AgentManager.shutdown();
        NoteTypeStorage.getNoteTypeStorage().shutdown();
        ShutdownCoordinator.instance().shutdownAll();
        com.nordedex.core.services.ServicePanelManager.shutdown();
        AsyncShutdown.shutdown();
        if(disablePlugins) {
            PluginManager.enableAutoStartPlugins();
        }
        DocumentEvents.shutdown();

        FilePreferencesFactory.shutdown();

        DataDirectoryLocker.releaseLock(throwExceptionIfCantReleaseLock);
    }
    

    /**
     * checkJavaVersion uses MINIMUM_JAVA8_UPDATE for non-development builds. The Java 6 and 7
     * minimums feed isOutdatedJava and the outdated-Java dialog text.
     */
    public static final int MINIMUM_JAVA8_UPDATE = 71;
    static final int minimumJava6Update = SystemUtilities.isLinux() ? 18 : 26;
    static final int minimumJava7Update = 12;

    /**
     * Shows platform notices that the user can suppress. On macOS it shows one of two notices,
     * each with its own don't-show-again key. On Linux it shows a single dialog combining a 32-bit
     * notice and an unsupported-distribution notice, only when at least one applies. Other
     * platforms get nothing.
     */
    private static void warnAboutUnsupportedPlatform() {
        if(SystemUtilities.isMac()) {
            if(LookAndFeelManager.isLegacyJava() && SystemUtilities.is64BitOS()) {
                StringBuilder message = new StringBuilder("<b>This computer will not be able to run Geneious R10 onwards unless your Mac OS is upgraded.</b>\n\n");
                message.append("Geneious is being updated to work with latest version of Java because Apple is no longer supporting legacy Java 6. Unfortunately this is not available for Mac OS X 10.6 (Snow Leopard).\n\n");
                message.append("Geneious R9 will continue to work on this computer. When you decide to upgrade to R10, you will also need to upgrade your Mac OS.");
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{"OK"}, "Notice for Future Upgrades", null, Dialogs.DialogIcon.WARNING),  message.toString(), "_unsupported64bitSnowLeopard", "Don't show again");
            }
            else if(!SystemUtilities.is64BitOS()) {
                StringBuilder message = new StringBuilder("<b>This computer will not be able to run Geneious R10 onwards.</b>\n\n");
                message.append("Geneious is being updated to work with latest version of Java because Apple is no longer supporting legacy Java 6. Unfortunately your computer is not able to run the latest Java because it has a 32-bit processor.\n\n");
                message.append("Geneious R9 will continue to work on this computer. When you decide to upgrade to R10, you will need to use a Mac with a 64-bit processor and Mac OS X 10.7 or above.");
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{"OK"}, "Notice for Future Upgrades", null, Dialogs.DialogIcon.WARNING),  message.toString(), "_unsupported32bitMacOs", "Don't show again");
            }
        }
        else if(SystemUtilities.isLinux()) {
            StringBuilder message = new StringBuilder("");
            if(!SystemUtilities.is64BitOS()) {
                message.append("<b>Geneious R9 is the last major version to run on 32-bit Linux</b><br><br>You can continue to upgrade Geneious to versions in the form 9.x.y.<br> Future upgrade to Geneious R10 on Linux will require a 64-bit OS.<br><br>");
            }
            if(!PrivateApiUtilities.isLinuxDistroSupported()) {
                message.append("<b>Your operating system is not officially supported by Geneious.</b><br><br>We only test and support the following Linux systems:<br><br>" +
                        "\u2022 CentOS 6<br>\u2022 Red Hat Enterprise Linux 6<br>\u2022 Ubuntu Desktop LTS<br><br>"+
                        "You can continue to use Geneious but we reserve the right to refuse support if you encounter an issue that we cannot reproduce on one of these systems.");
                DebugLog.warn("Using Geneious on unsupported Linux distro");
            }
            if(message.length() > 0) {
                String messageStr = "<html>" + message.append("</html>").toString();
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new Dialogs.DialogAction[]{Dialogs.CONTINUE}, "Unsupported Operating System", null, Dialogs.DialogIcon.WARNING), messageStr, "unsupportedLinuxDistro2", "Don't show again");
            }
        }
    }

    /**
     * The listener's timer starts one second in the future, so the first status appears only more
     * than 1.1 s after creation and later ones at most about every 100 ms. For example, v = 0.4
     * shows Deleting temporary files (40%).... isCanceled is always false, so deletion runs to the
     * end, after which the status returns to the starting text.
     */
    private static void clearTempFolderWithProgress()
    {
        //clears the temp folder
        deleteAndRecreateTempFolder(new jebl.util.ProgressListener(){
            private long startTime = SystemUtilities.milliTime()+1000;

            protected void _setProgress(double v) {
                final long now = SystemUtilities.currentTimeMillis();
                if(v>0 &&  (now > startTime+100)){
                    startTime = now;
                    showStatus("Deleting temporary files ("+String.format("%1.0f%%", v*100)+")...");
                }
            }

            protected void _setIndeterminateProgress() {
            }

            protected void _setMessage(String message) {
            }

            public boolean isCanceled(){
                return false;
            }
        });
        showStatus("Starting "+ProductInfo.getName()+" ...");
    }

    /**
     * Deletes the temp directory with progress reporting, then recreates it. Success is judged by
     * the directory existing, not by the mkdirs result, so a directory that survived a failed
     * deletion is accepted. Failed creation is retried with 100 ms sleeps and System.gc calls from
     * the sixth failure on. The eleventh failed attempt throws an IllegalStateException.
     */
    public static void deleteAndRecreateTempFolder(ProgressListener progressListener) {
        final File tempDirectory = GeneiousDirectories.getTempDirectory();
        long start = DebugLog.startTimer();
        boolean existedBeforeClear = tempDirectory.exists();
        boolean successfullyDeleted = FileUtilities.deleteDirectory(tempDirectory, progressListener);
        if(!successfullyDeleted) {
            // If we have failed to delete, then logging a warning and trying to recreate the temp dir.
            // This may not make the temp dir but may be good enough.
            DebugLog.warn("Failed to delete temp folder: "+tempDirectory+" parent.exists="+tempDirectory.getParentFile().exists()+" folder.exists="+tempDirectory.exists());
        }
        int retryCount = 0;
        while(true) {
            boolean success = tempDirectory.mkdirs();
            if(tempDirectory.exists()) {
                DebugLog.logElapsed(start, 50, "clear temp folder "+tempDirectory);
                DebugLog.info("Finished clearing temp folder :"+tempDirectory);
                return;
            }
            retryCount++;
            String failedToCreateMessage = "Failed to create temp folder '" + tempDirectory + "' after " + retryCount + " attempts. Sleeping and trying again...";
            DebugLog.warn(failedToCreateMessage);
            if(retryCount > 10) {
                throw new IllegalStateException("Can't create temp folder: '" + tempDirectory + "'"+
                        ". deletedSuccessfully="+successfullyDeleted+" mkdirsResult="+success+" parent folder.exists="+
                        tempDirectory.getParentFile().exists()+" tempFolderExistedBeforeClear="+existedBeforeClear);
            }
            ThreadUtilities.sleep(100);
            if(retryCount > 5) {
                System.gc();
            }
        }
    }


    /**
     * Returns the text between the first '(' and the next ')', e.g. "C:\data (Access is denied)"
     * gives Access is denied. With no such pair, the whole message is wrapped in parentheses, e.g.
     * (Disk full).
     */
    private static String describeIOException(IOException ex) {
        String message = ex.getMessage();
        int openParen = message.indexOf("(");
        int endParen = message.indexOf(")", openParen);
        if(openParen == -1 || endParen == -1) {
            return "("+message+")";
        }
        return message.substring(openParen+1, endParen);
    }

    /**
     * Used when the data location can't be used at all, so cancelling exits the process instead of
     * keeping the old location.
     */
    private static void showInvalidLocationDialog(String reason) {
        promptForNewLocation(false, reason, "Invalid Data Location", "Please select a new location", "OK", "Cancel");
    }

    /**
     * Blocks until the user answers, and in headless mode it only logs and exits 1. Accepting
     * records a new location only when the text differs from the current path. With no new
     * location, it returns if the change was optional and exits 0 otherwise. A chosen location
     * becomes the data directory and is locked. On failure, the invalid-location prompt reopens
     * with the reason appended, recursing until a lock succeeds or the user cancels.
     */
    private static void promptForNewLocation(final boolean changeInProgress, final String reason, final String title, final String label, final String acceptText, final String cancelText) {
        if(Geneious.isHeadless()) {
            DebugLog.warn(reason+" You can specify a different data location by setting the system property dataLocation"+(Geneious.isServer() ? " in your application server" : "."));
            System.exit(1);
        }
        final AtomicReference<File> newLocationRef = new AtomicReference<File>(null);
        final AtomicBoolean deletedExistingTempDirectory = new AtomicBoolean(false);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                final String currentLocation = GeneiousDirectories.getDataDirectory().getPath();
                DebugLog.debug("promptForNewLocation. currentLocation="+currentLocation+" reason="+reason);

                final JTextField newLocation = new JTextField(currentLocation);
                String messageAndTextFieldLabel = reason+"\n\n"+label+":";
                final Dialogs.DialogAction[] actions = new Dialogs.DialogAction[2];
                actions[0] = new AcceptDialogAction(acceptText) {
                    public void actionPerformed(ActionEvent e) {
                        if(!currentLocation.equals(newLocation.getText())) {
                            newLocationRef.set(new File(newLocation.getText()));
                            super.actionPerformed(e);
                        }
                    }
                };
                // The listener is run once by hand so the accept button starts disabled while the
                // field still holds the current path; its null event argument is never read.
                if(changeInProgress) {
                    final DocumentListener activator = new DocumentListener() {
                        public void insertUpdate(DocumentEvent e) { actions[0].setEnabled(!currentLocation.equals(newLocation.getText())); }
                        public void removeUpdate(DocumentEvent e) { actions[0].setEnabled(!currentLocation.equals(newLocation.getText())); }
                        public void changedUpdate(DocumentEvent e) { actions[0].setEnabled(!currentLocation.equals(newLocation.getText())); }
                    };
                    activator.changedUpdate(null);
                    newLocation.getDocument().addDocumentListener(activator);
                }
                
                // The second action records nothing, so choosing it leaves the new location null.
                actions[1] = new AcceptDialogAction(cancelText);
                
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(actions, title,
                        null, Dialogs.DialogIcon.QUESTION);
                // Browse starts in the parent of whatever path the field currently holds and
                // writes the chosen folder's absolute path back into the field.
                JButton browse = new JButton(new AbstractAction("Browse...") {
                    public void actionPerformed(ActionEvent e) {
                        File dataDirLocation = FileChooser.chooseFolder(new File(newLocation.getText()).getParent(), "Select Data Location");
                        if(dataDirLocation != null) {
                            newLocation.setText(dataDirLocation.getAbsolutePath());
                        }
                    }
                });
                JComponent message = Dialogs.createTextComponentForDialog(messageAndTextFieldLabel, true, options);
                GPanel wrapperPanel = new GPanel(new BorderLayout());
                GPanel changeLocationPanel = new GPanel(new BorderLayout(5, 0));
                changeLocationPanel.add(newLocation, BorderLayout.CENTER);
                changeLocationPanel.add(browse, BorderLayout.EAST); 
                wrapperPanel.add(message, BorderLayout.CENTER);
                wrapperPanel.add(changeLocationPanel, BorderLayout.SOUTH);
                Dialogs.showDialog(options, wrapperPanel);
            }
        });
        final File newDataLocation = newLocationRef.get();

        DebugLog.debug("newDataLocation="+newDataLocation);
        if(newDataLocation == null) {
            if(changeInProgress) {
                return;
            }
            else {
                System.exit(0);
            }
        }
        else if(changeInProgress) {
            // When switching away from a location that was locked successfully, that lock is
            // released before the new location is locked.
            DataDirectoryLocker.releaseDataDirectory();
        }

        GeneiousDirectories.setDataDirectory(newDataLocation);
        PrivateDataLocation.setFreshLocation(false);
        //try again
        String errorMessage = "That data location does not appear valid. Please try a different location";
        try {
            if(!deletedExistingTempDirectory.get()) {
                GeneiousDirectories.getTempDirectory();
            }

            DataDirectoryLocker.LockResult result = DataDirectoryLocker.lockDataDirectory(false);
            if (result == DataDirectoryLocker.LockResult.success) {
                // Success
                return;
            } else {
                errorMessage += ":\n\n" + result.getMessage();
            }
        } catch (IOException e) {
            errorMessage += ":\n\n" + e.getMessage();
        }
        showInvalidLocationDialog(errorMessage);
    }

    /**
     * Returns true only when the user picks Quit in the outdated-Java dialog. Outside development
     * builds, a VM before Java 8, or 1.8.0_N with N below 71 (e.g. 1.8.0_60), gets a warning. In
     * tests that warning throws; otherwise cancelling it exits 1. 1.8.0_71, or a version without
     * the 1.8.0_ prefix, passes.
     */
    private static boolean checkJavaVersion() {
        String fullVersion = System.getProperty("java.version");
        if(!ProductInfo.isDevelopment()) {
            boolean badVersion = false;
            if(!SystemUtilities.isJava8OrLater()) {
                badVersion = true;
            } else {
                String prefix = "1.8.0_";
                if(fullVersion.startsWith(prefix)) {
                    if(Integer.parseInt(fullVersion.substring(prefix.length())) < ISeekMain.MINIMUM_JAVA8_UPDATE) {
                        badVersion = true;
                    }
                }
            }
            if(badVersion) {
                String message = "You should be running Geneious with Java 8 update " + ISeekMain.MINIMUM_JAVA8_UPDATE + " or later but you are using " + fullVersion;
                DebugLog.warn(message);
                if(TestGeneious.isRunningTest()) {
                    throw new RuntimeException(message);
                }
                if(!Dialogs.showContinueCancelDialog(message, "Update Java", null, Dialogs.DialogIcon.WARNING)) {
                    System.exit(1);
                }
            }
        }
        if(isOutdatedJava(fullVersion)) {
            String message = "<html><b>You are using an outdated version of Java ("+fullVersion+") that may contain serious bugs that can crash Geneious.</b><br><br>";
            if (SystemUtilities.isMac()) {
                message += "Please update Java using \"Software Update\" in the Apple menu.";
            } else {
                message += "You must update Java or install the version of Geneious that comes bundled with Java.<br><br>Minimum requirement: Java 6 update "+
                        minimumJava6Update+" or Java 7 update "+minimumJava7Update;
            }
            message+="</html>";
            String quit = "Quit";
            String[] options = {quit};
            return  quit.equals(Dialogs.showDialog(new Dialogs.DialogOptions(options, "Please Update Java", null, Dialogs.DialogIcon.WARNING), message));
        }
        return false;
    }

    /**
     * Never outdated on Linux or for null. 1.6.0_N is outdated when N is below minimumJava6Update
     * (26 off Linux, so 1.6.0_20 is). Plain 1.7.0 always is, and 1.7.0_N is when N is below 12
     * (1.7.0_10 yes, 1.7.0_15 no). A suffix that isn't a plain integer, like 1.7.0_15-ea, prints
     * the parse error and counts as not outdated.
     */
    static boolean isOutdatedJava(String fullVersion) {
        String prefixSixString = "1.6.0_";
        String prefixSevenString = "1.7.0_";
        String exactSevenString = "1.7.0";

        boolean outdatedJava = false;
        if(SystemUtilities.isLinux()) {
            return false;
        }
        if(fullVersion != null) {
            if(fullVersion.startsWith(prefixSixString)) {
                try {
                    int patchNumber = Integer.parseInt(fullVersion.substring(prefixSixString.length()));
                    outdatedJava = patchNumber < minimumJava6Update;
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                } 
            }
            if(exactSevenString.equals(fullVersion)) {
                    outdatedJava = true;
            }
            else if(fullVersion.startsWith(prefixSevenString)) {
                try {
                    int patchNumber = Integer.parseInt(fullVersion.substring(prefixSevenString.length()));
                    outdatedJava = patchNumber < minimumJava7Update;
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return outdatedJava;
    }


    /**
     * Windows only, called on the event thread before the frame exists. If the current look and
     * feel fails the header-render test, the Windows look and feel is tried. If that also fails,
     * the user is warned and Metal is set, with a log line if even Metal fails. The warning text
     * depends on whether os.name contains Vista and the Java version doesn't start with 1.5.
     */
    private void applyWindowsTheme() {
        if(EdtUtilities.getPlatform() != Utils.Platform.Windows) return;
        if(!isSwingThemeSupported()) {
            LookAndFeelManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel", false);

            if (!isSwingThemeSupported()) {
                //an invalid theme is selected
                final String osName = System.getProperty("os.name");
                final String version = System.getProperty("java.version");
                String newAppearanceError;
                if(osName.contains("Vista") && !version.startsWith("1.5")) {
                    newAppearanceError = "Unfortunately your system has Java " + version + " installed. This version of Java has a bug meaning " + ProductInfo.getProductName()
                            + " is unable to use the standard Windows appearance scheme. " + ProductInfo.getProductName()
                            + " will now switch to a non-standard appearence theme to avoid this error. " +
                            "This will have no impact on the function of " + ProductInfo.getProductName() + " - it will only cause it to look slightly ugly." +
                            "<br><br>To avoid this problem you can either upgrade the version of Java you have installed, or install the version" +
                            " of "+ ProductInfo.getProductName() +" from our website that comes bundled with a version of Java that does not have this problem.";
                }
                else {
                    newAppearanceError = "Unfortunately " + ProductInfo.getProductName() + " does not support" +
                            " your current " + osName + " Apperance settings.\n" +
                            "The default \"" + osName + "\" scheme is recommend for use with " + ProductInfo.getProductName() + ".\n" +
                            "If you wish to change these settings you should right-click on your desktop, select \"Properties\", select the \"Appearance\" " +
                            "tab and change the \"Windows and buttons\" setting.\n\n" +
                            ProductInfo.getProductName() + " will now switch to a non-standard theme to avoid this error. " +
                            "This will have no impact on the function of " + ProductInfo.getProductName() + " - it will only cause it to look slightly ugly.";
                }
                Dialogs.showOkDialogWithDontShowAgain(null, "invalidWindowsThemeWarning", newAppearanceError, "Unsupported " + osName + " Style");

                LookAndFeelManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel", false);
                if (!isSwingThemeSupported()) {
                    DebugLog.warn("Theme still unsupported!");
                }
            }
        }
    }

    /**
     * Renders the default header cell for an empty table. A NullPointerException during that
     * render is taken to mean the current look and feel can't handle the theme.
     */
    private static boolean isSwingThemeSupported() {
        try {
            JTable table = new JTable();
            new JTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, "", false, false, 0, 0);
            return true;
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Installed as the default uncaught handler and named in sun.awt.exception.handler. In a
     * servlet it logs at SEVERE and keeps running. In headless mode it prints the trace to
     * standard output and exits 1. In the client it hands the error to ErrorLogger, with an exit
     * callback only while the frame hasn't finished initializing, so startup failures end the
     * process after logging.
     */
    public static class UncaughtExceptionReporter implements Thread.UncaughtExceptionHandler
    {

        @Override
        public void uncaughtException(final Thread t, final Throwable e) {
            if(PrivateApiUtilities.isRunningFromServlet()) {
                java.util.logging.Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Uncaught exception occurred: "+e.getMessage(), e);
            }
            else if(Geneious.isHeadless()) {
                System.out.println("Uncaught exception occurred: "+e.getMessage());
                e.printStackTrace(System.out);
                System.exit(1);
            }
            else {
                Runnable afterErrorLogged = null;
                if(!ISeekFrame.IsFinishedInitializing()){
                    afterErrorLogged = new Runnable() {
                        @Override
                        public void run() {
                            System.exit(1);
                        }
                    };
                }
                ErrorLogger.logUncaught(t, e, afterErrorLogged);
            }
        }

        /**
         * Applies the client handling to exceptions reported directly rather than thrown: the
         * process exits after logging only when the frame hasn't finished initializing. Unlike
         * uncaughtException, it doesn't check for servlet or headless mode.
         */
        public void reportException(final Throwable throwable) {
            Runnable afterErrorLogged = null;
            if(!ISeekFrame.IsFinishedInitializing()) {
                afterErrorLogged = new Runnable() {
                    @Override
                    public void run() {
                        System.exit(1);
                    }
                };
            }
            ErrorLogger.logException(throwable, afterErrorLogged);
        }
    }

    /**
     * Client only. Any value of the disableHangChecking property, even an empty one, turns
     * checking off. Otherwise a checker is built with 60000 and routes hang and recovery reports
     * to ErrorLogger.
     */
    private static void startHangChecking() {
		//we also can disable hangChecking with a system property
		boolean disableHangChecking = System.getProperty("disableHangChecking", null) != null;
		
		if (!disableHangChecking)
		{
			hangChecker = new HangChecker(60000, new HangChecker.Listener()
			{

				public void onHang(String stackTrace)
				{
					ErrorLogger.logHang(stackTrace);
				}

				public void onRecover()
				{
					ErrorLogger.logHangRecovered();
				}
			});
			hangChecker.setEnabled(true);
		}
	}
	
	/**
	 * Null in headless runs or when hang checking is disabled, which is why pauseHangChecking
	 * checks it first.
	 */
	public static HangChecker hangChecker = null;

	/**
	 * Disables the checker and shortens its timeout to 30000 ms; nothing in this class re-enables
	 * it.
	 */
	public static void pauseHangChecking()
	{
		if (hangChecker != null)
		{
			hangChecker.setEnabled(false);
			hangChecker.setTimeoutMillis(30000);
		}
    }
}
