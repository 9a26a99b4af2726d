/*
 * Starts the application's shared services. initialise points the Java preferences system at a
 * file-backed factory and then runs configureApplication, which checks the build, pins the XML
 * parser and the default locale, and installs the implementation classes the rest of the program
 * calls through: XML serializing, documents, plugins, files, sequences, imports, queries,
 * components and the private API. The nested PrivateApiImplementation is the private-API
 * implementation installed there. It answers each call by delegating to the local database
 * service, the service panel manager, the plugin manager, the license and release-list classes, or
 * the clipboard helpers in EdtUtilities. On a Mac with Java 7 or later, start-up also creates a
 * timer with a ten-second interval that drains an internal JDK image cache.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.DocumentListTransferable;
import com.nordedex.core.documents.DocumentSupport;
import com.nordedex.core.services.ServiceEvents;
import com.nordedex.core.services.ServicePanelManager;
import com.nordedex.geneious.common.CommonFields;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.privateapi.SequenceSelectionTransfer;
import com.nordedex.geneious.common.privateapi.PrivateApi;
import com.nordedex.geneious.privateApi.PrivateApiUtilitiesImplementation;
import com.nordedex.geneious.publicapi.components.ComponentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.databaseservice.QueryFactoryImplementation;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.ImportedFileOriginalTextImplementation;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintableFactoryImplementation;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.PluginUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.FileUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.ImportUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.versioncheck.ReleaseListParser;
import com.nordedex.iseek.application.versioncheck.UpgradeVersion;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.plugin.PluginDetailsText;
import com.nordedex.iseek.plugin.PluginInfo;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.LongDisplayedAsBytes;
import com.nordedex.utilities.NamedTimer;
import com.nordedex.utilities.UtilitiesSetup;
import com.nordedex.utilities.VersionUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;

import jebl.gui.trees.treeviewer.painters.GeneiousHelpButtonGetter;

import org.virion.jam.panels.StatusProvider;

import unnamed.DebugLog;
import unnamed.TextSource;

public class AppBootstrap {

    /**
     * Sets the preferences factory and then configures the application.
     */
    public static void initialise() {
        // Set before configureApplication runs because the Preferences API reads its factory
        // property once, on first use; any preferences read during configuration would otherwise
        // go to the platform's default store.
        System.setProperty("java.util.prefs.PreferencesFactory", "com.nordedex.utilities.FilePreferencesFactory");
        configureApplication();
    }

    /**
     * Implementation of the private API.
     */
    public static class PrivateApiImplementation implements PrivateApi.Implementation {

        /**
         * Both getDatabaseService and getWritableDatabaseService return the result of the same
         * ISeekServices call, so callers of either one get the local writable service.
         */
        @Override
        public WritableDatabaseService getDatabaseService() {
            return ISeekServices.getLocalDatabaseService();
        }

        @Override
        public WritableDatabaseService getWritableDatabaseService() {
            return ISeekServices.getLocalDatabaseService();
        }

        public String getLicenseKeyHash() {
            return GeneiousLicenseImplementation.getLicenseKeyHash();
        }

        public boolean hasLicensee() {
            return GeneiousLicenseImplementation.hasLicensee();
        }

        /**
         * @param interestingPropertyName - the interesting property name of the service.
         * @return the database panel for that interesting property
         */
        public JComponent getDatabasePanel(final String interestingPropertyName) {
            return ISeekServices.selectViewerByName(interestingPropertyName);
        }

        @Override
        public void addWritableDatabaseServicesListener(PluginUtilities.WritableDatabaseServicesListener listener) {
            ISeekServices.addWritableDatabaseServicesListener(listener);
        }

        @Override
        public void removeWritableDatabaseServicesListener(PluginUtilities.WritableDatabaseServicesListener listener) {
            ISeekServices.removeWritableDatabaseServicesListener(listener);
        }

        /**
         * Opening a panel is only allowed on the event dispatch thread, and openDatabasePanel
         * asserts this, so the work goes through ThreadUtilities.invokeNowOrLater. When called
         * from another thread, the provider may be set after this method returns. If no service
         * has the given name, the provider is dropped without an error.
         */
        @Override
        public void setDatabaseStatusProvider(final String serviceName, final StatusProvider statusProvider) {

            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    DatabaseServicePanel service = openDatabasePanel(serviceName, false);
                    if (service != null) {
                        service.setStatusProvider(statusProvider);
                    }
                }
            });
        }
        /**
         * Returns null when no service is registered under the id. Throws IllegalArgumentException
         * when the service is not a WritableDatabaseService. Otherwise it asks the service for its
         * panel, passing showWhenOpen through (setDatabaseStatusProvider passes false), and casts
         * the result to DatabaseServicePanel.
         */
        private static DatabaseServicePanel openDatabasePanel(final String serviceName, boolean showWhenOpen) {
            EdtUtilities.assertEventDispatchThread();
            ServiceEvents serviceEvents = ServicePanelManager.getServiceById(serviceName);
            if (serviceEvents == null) {
                return null;
            }
            if (!(serviceEvents.getService() instanceof WritableDatabaseService)) {
                throw new IllegalArgumentException(serviceName + " is not a DatabaseService");
            }
            return (DatabaseServicePanel)serviceEvents.getServicePanel(showWhenOpen, DocumentUtilitiesImplementation.getMenuHelper(), ServicePanelManager.getInstance());
        }

        /**
         * Polls until the service is available or the time has run out.
         *
         * @param interestingPropertyName The interesting property name of the service to wait for
         * @param millisToWait            The number of milliseconds to wait
         * @return true if the service became available within the specified time period, false if timed out.
         */
        public boolean waitForService(String interestingPropertyName, int millisToWait) {
            // The deadline is fixed once, and the do-while checks the service at least once, so a
            // millisToWait of 0 or less still returns true for a service that is already active.
            // For example, with 500 the loop keeps re-checking until the clock passes start + 500
            // ms and then returns false.
            long end = System.currentTimeMillis() + millisToWait;
            do {
                ServiceEvents events = ServicePanelManager.getServiceById(interestingPropertyName);
                if(events != null && events.isActive()) {
                    return true;
                }
            } while(System.currentTimeMillis() < end);
            return false;
        }

        public File getInstallFolder() {
            return PluginDetailsText.getInstallFolder();
        }

        public File getDataFolder() {
            return PluginDetailsText.getDataFolder();
        }

        public void selectService(String interestingPropertyName) {
            ServicePanelManager.getInstance().setSelectedServices(java.util.Collections.singletonList(ServicePanelManager.getServiceById(interestingPropertyName)), null, false);
        }


        /**
         * Each entry joins the plugin class name and its version with one space. For example, a
         * plugin class com.example.Aligner at version 2.1 gives "com.example.Aligner 2.1". The
         * order follows PluginManager.getLoadablePlugins().
         */
        public List<String> getInstalledPluginVersions() {
            java.util.List<String> installedPlugins = new ArrayList<String>();
            for (PluginInfo plugin : PluginManager.getLoadablePlugins()) {
                installedPlugins.add(plugin.getPluginClassName() + " " + plugin.getPlugin().getVersion());
            }
            return installedPlugins;
        }

        /**
         * Trial mode is decided here only by whether SampleImporter reports imported samples; no
         * license state is consulted.
         */
        public boolean isTrialMode() {
            return SampleImporter.hasImportedSamples();
        }

        /**
         * Sums each document's DATA_SIZE field, which must hold a LongDisplayedAsBytes or the cast
         * throws, and passes the total to the clipboard copy under the label "document content".
         * For example, documents of 1,024 and 2,048 bytes give 3,072. The list is copied, so later
         * changes to the caller's list do not reach the transferable. A non-null noEditor selects
         * the five-argument constructor, and selecting after the transfer is turned off.
         */
        public void storeDocuments(List<AnnotatedPluginDocument> documents, SequenceDocument noEditor, SequenceSelectionTransfer.DocumentSelection callback) {
            long dataSize = 0;
            for(AnnotatedPluginDocument doc : documents) {
                Object dataSizeObject = doc.getFieldValue(CommonFields.DATA_SIZE.getCode());
                dataSize += ((LongDisplayedAsBytes) dataSizeObject).longValue();
            }
            DocumentListTransferable t = noEditor != null ?
                        new DocumentListTransferable(new ArrayList<AnnotatedPluginDocument>(documents), "", null, callback, noEditor) :
                        new DocumentListTransferable(new ArrayList<AnnotatedPluginDocument>(documents), "", null, callback);
            t.setSelectAfterTransfer(false);
            EdtUtilities.copyToClipboard(t, dataSize, "document content");
        }

        /**
         * Returns null when no transferable of the annotated-document flavor is stored. Otherwise
         * it returns a fresh ArrayList, so the caller can add to or remove from it without
         * touching the stored transferable.
         */
        public List<AnnotatedPluginDocument> getStoredDocuments() {
            DocumentListTransferable documentsTransferable = (DocumentListTransferable)EdtUtilities.getStoredTransferable(DocumentListTransferable.annotatedDocumentFlavor);
            if(documentsTransferable == null) {
                return null;
            }
            return new ArrayList<AnnotatedPluginDocument>(documentsTransferable.getDocuments());
        }

        public SequenceDocument getStoredSequence() {
            return EdtUtilities.getStoredSequence();
        }

        /**
         * Passes the string form of ProductInfo.isReleaseBuild(), "true" or "false", to
         * getRelease. The entry's download URL is returned only when the entry's version compares
         * equal to the running version. A missing parser, a missing entry or a version mismatch
         * all give null.
         */
        public String getRegisteredLicensee() {
            ReleaseListParser releaseListParser = ReleaseListParser.getInstance();
            if(releaseListParser == null) {
                return null;
            }
            UpgradeVersion currentVersion = releaseListParser.getRelease(ProductInfo.isReleaseBuild() + "");

            if(currentVersion == null) {
                return null;
            }
            if(VersionUtilities.compareVersions(currentVersion.getVersion(), ProductInfo.getVersion()) != 0) {
                return null;
            }
            else {
                return currentVersion.getDownloadUrl();
            }
        }

        /**
         * Gives one entry per loadable plugin, using PluginInfo.toString(), in the same order as
         * getInstalledPluginVersions.
         */
        public List<String> getPluginDescriptions() {
            java.util.List<String> descriptions = new ArrayList<String>();
            for (PluginInfo plugin : PluginManager.getLoadablePlugins()) {
                descriptions.add(plugin.toString());
            }
            return descriptions;
        }
    }

    /**
     * Stops start-up with a RuntimeException when the version string is empty, and in non-release
     * builds when the JVM runs without -ea. The system property, locale and implementation
     * installs that follow then run in a fixed sequence.
     */
    public static void configureApplication() {
        if(Geneious.getVersion().isEmpty()) {
            throw new RuntimeException("Version shouldn't be empty");
        }

        if (!ProductInfo.isReleaseBuild()) {
            // The assignment only runs when assertions are enabled
            boolean assertionFailed = false;
            //noinspection AssertWithSideEffects,ConstantConditions
            assert assertionFailed = true;
            // Still being false here means the assert statement was skipped, so a non-release
            // build refuses to start rather than run without assertion checks.
            if (!assertionFailed) {
                throw new RuntimeException("Assertions should be enabled. Use -ea in commandline options");
            }
        }

        // Use the JDK's built-in Xerces SAX parser
        System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");

        // force default locale to be English
        SystemUtilities.getDefaultLocale();
        // This runs after SystemUtilities.getDefaultLocale(), so that call still sees the locale
        // the JVM started with. From here on, Locale.getDefault() returns UK English for all
        // locale-sensitive formatting.
        Locale.setDefault(Locale.UK);

        GTextPane.initializeWorkAroundJavaBug6406218();
        installMemoryLeakWorkaround();
        XMLSerializerImplementation.setImplementation();
        ImportedFileOriginalTextImplementation.setImplementation();
        DocumentUtilitiesImplementation.setImplementation();
        UtilitiesSetup.initialize();
        PrivateApiUtilitiesImplementation.setImplementation();
        // A note type storage is only installed when none exists yet, so one set up earlier is
        // kept rather than replaced.
        if(NoteTypeStorage.getNoteTypeStorage() == null) {
            NoteTypeStorage.setImplementation();
        }
        ExtendedPrintableFactoryImplementation.initialise();
        PluginUtilitiesImplementation.setImplementation();
        FileUtilitiesImplementation.setImplementation();
        SequenceUtilitiesImplementation.setImplementation();
        ImportUtilitiesImplementation.setImplementation();
        QueryFactoryImplementation.setImplementation();
        ComponentUtilitiesImplementation.setImplementation();
        WritableDatabaseServiceActions.setImplemtation();
        GeneiousHelpButtonGetter.install();

        // Install implementation of private API
        PrivateApi.setImplementation(new PrivateApiImplementation());

        // Runs after PrivateApi has its implementation, so any private-API call made during this
        // initialisation is already served by PrivateApiImplementation.
        DocumentSupport.initialize();

        // The provider reads EdtUtilities' stored text on each getText call, so it returns
        // whatever text is stored at that moment rather than a value captured here.
        TextSource.setProvider(new TextSource.Provider() {
            public String getText() {
                return EdtUtilities.getStoredText();
            }
        });
    }

    /**
     * Works around a memory leak in MultiResolutionToolkitImage on Mac with Java 7 or later by periodically
     * processing the queue of its observer cache.
     */
    private static void installMemoryLeakWorkaround() {
        if(!SystemUtilities.isMac() || !SystemUtilities.isJava7OrLater()) {
            return;
        }

        // Declared final outside the try so that the timer's listener can capture them. If any
        // reflective step fails, the method returns before the timer is created.
        final Object observerCache;
        final Method processQueueMethod;
        try {
            // Reaches JDK-internal classes by name. On a JDK where these classes, the INSTANCE
            // field or processQueue do not exist or cannot be opened, the exception is printed and
            // logged as a warning, and start-up continues without the timer.
            Class<?> observerCacheClass = Class.forName("sun.awt.image.MultiResolutionToolkitImage$ObserverCache");
            Field instanceField = observerCacheClass.getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);
            observerCache = instanceField.get(null);

            Class<?> softCacheClass = Class.forName("sun.misc.SoftCache");
            processQueueMethod = softCacheClass.getDeclaredMethod("processQueue");
            processQueueMethod.setAccessible(true);
        } catch (final Exception e) {
            e.printStackTrace();
            DebugLog.warn("Failed to initialize memory leak workaround: " + e.getMessage());
            return;
        }

        // The interval is given as 10 * 1000 = 10,000 ms, that is, ten seconds between runs of the
        // listener.
        new NamedTimer("MultiResolutionToolkitImageMemoryLeakFix", 10 * 1000, new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                long startTime = DebugLog.startTimer();
                try {
                    // Holds the cache's monitor during the reflective call, so processQueue does
                    // not run alongside other code that synchronizes on the same cache object.
                    synchronized (observerCache) {
                        processQueueMethod.invoke(observerCache);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    DebugLog.warn("Failed to apply memory leak workaround: " + e1.getMessage());
                }
                // Passes the start time together with a 1000 ms threshold, so a slow pass is
                // reported under the timer's name.
                DebugLog.reportIfSlow(startTime, 1000, "MultiResolutionToolkitImageMemoryLeakFix");
            }
        }).start();
    }
}
