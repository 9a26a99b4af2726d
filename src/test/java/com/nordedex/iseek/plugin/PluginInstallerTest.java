/*
 * Exercises PluginInstaller and the plugin table against temporary data directories. gplugin
 * points the program's data directory at a fresh folder and writes a one-entry zip named
 * renamed.gplugin there, which install unpacks into the plugins folder; installed then looks the
 * result up among PluginManager's loadable plugins. The wrapper test repeats registration as a new
 * start would before starting the plugin. The two Swing tests build a PluginTable on the event
 * thread and post mouse events to it, one counting uninstall requests and one catching uncaught
 * exceptions.
 */
package com.nordedex.iseek.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.nordedex.geneious.publicapi.components.DialogCloser;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperPluginFolder;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperPluginManager;
import com.nordedex.utilities.GeneiousDirectories;

public class PluginInstallerTest {

    /**
     * A minimal plugin whose class name names both the unpacked folder and the lookup in
     * installed; its description is the text the Plugin Info test counts.
     */
    public static class HelloPlugin extends GeneiousPlugin {
        public String getName() { return "Hello"; }
        public String getDescription() { return "Installed by a test"; }
        public String getHelp() { return ""; }
        public String getAuthors() { return ""; }
        public String getVersion() { return "1.0"; }
        public String getMinimumApiVersion() { return "4.0"; }
        public int getMaximumApiVersion() { return 4; }
    }

    /**
     * Returns null when no loadable plugin has that class name, which the uninstall checks take as
     * proof of removal; wrapper plugins are found here by their name, Sort Names.
     */
    private static PluginInfo installed(String className) {
        for (PluginInfo info : PluginManager.getLoadablePlugins()) {
            if (className.equals(info.getPluginClassName())) return info;
        }
        return null;
    }

    /** A new data location holding a .gplugin file with one entry, as a plugin's folder is exported. */
    private static File gplugin(String entry, String text) throws Exception {
        File data = Files.createTempDirectory("pluginData").toFile();
        // The data directory is switched before any install call, and the archive is placed inside
        // the new one.
        GeneiousDirectories.setDataDirectory(data);
        // The file name matches no folder in the archive, which lets the first test check that the
        // notes come from the unpacked entry's folder.
        File gplugin = new File(data, "renamed.gplugin");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(gplugin))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return gplugin;
    }

    /** A .gplugin is unpacked into the plugins folder, listed (restart required) and removed again on uninstall. */
    @Test
    public void gpluginIsListedAfterInstallAndGoneAfterUninstall() throws Exception {
        String className = HelloPlugin.class.getName();
        // The entry path is the class name followed by notes.txt, so the unpacked folder is named
        // after the class and carries the notes text Thanks.
        PluginInstaller.PluginErrorInfo result = PluginInstaller.install(gplugin(className + "/notes.txt", "Thanks"));
        assertTrue(result.message, result.success);
        assertEquals("the notes of the unpacked folder, not of one named after the file", "Thanks", result.notes);
        File folder = new File(PluginDetailsText.getPluginsDirectory(), className);
        assertTrue(folder.isDirectory());
        PluginInfo info = installed(className);
        assertNotNull("the installed plugin is in the plugin table", info);
        // Right after install, isLoaded is expected to be true, which the message reads as restart
        // required.
        assertTrue("installed while running: restart required", info.isLoaded());

        PluginInstaller.uninstall(info);
        assertNull(installed(className));
        assertFalse(folder.exists());
    }

    /** A file that is no archive (a FASTA file named .gplugin) is refused, and nothing is installed. */
    @Test
    public void aFileThatIsNoArchiveIsNotAPlugin() throws Exception {
        // The zip is written only to get a fresh data directory and file; its content is then
        // replaced with FASTA text so the .gplugin name no longer matches what the file holds.
        File fasta = gplugin("unused", "");
        Files.write(fasta.toPath(), ">seqA\nACGT\n".getBytes(StandardCharsets.UTF_8));
        PluginInstaller.PluginErrorInfo result = PluginInstaller.install(fasta);
        assertFalse(result.success);
        assertEquals("Not a Plugin", result.title);
        // A refused file must leave the plugins folder empty.
        assertEquals(0, PluginDetailsText.getPluginsDirectory().list().length);
    }

    /**
     * A wrapper plugin exported as .gplugin is listed once installed; started as at the next start it offers its
     * operation, which the same plugin in the wrapper plugin manager's development folder does not add again; uninstall
     * removes both the operation and the folder.
     */
    @Test
    public void installedWrapperPluginIsListedStartedOnceAndUninstalled() throws Exception {
        // A wrapper plugin definition with its name, authors and minimum API version as
        // attributes, one FASTA input and a sort command line; the entry path puts it in a folder
        // named Sort Names.
        String xml = "<wrapperPlugin name=\"Sort Names\" description=\"sorts\" authors=\"tests\" version=\"1.0\" minimumApiVersion=\"4.912\""
                + " type=\"GeneralOperation\"><input><format>fasta</format></input><commandLine>sort [inputFileNames]</commandLine>"
                + "<options sourceClass=\"com.nordedex.iseek.plugin.wrapperplugins.WrapperPluginEditorPage3\" name=\"options\" /></wrapperPlugin>";
        PluginInstaller.PluginErrorInfo result = PluginInstaller.install(gplugin("Sort Names/pluginWrapper.xml", xml));
        assertTrue(result.message, result.success);
        assertNotNull("the installed wrapper plugin is in the plugin table", installed("Sort Names"));
        // At the next start it is registered again, no longer "restart required".
        PluginManager.unregisterPlugin(installed("Sort Names"));
        PluginManager.registerBuiltInPlugins();
        PluginManager.registerInstalledPlugins();
        PluginInfo info = installed("Sort Names");
        assertFalse(info.isLoaded());
        // A manager over an empty temporary folder still finds the installed wrapper, and the name
        // is looked up in lower case.
        assertTrue("the wrapper plugin manager sees it", new WrapperPluginManager(Files.createTempDirectory("none").toFile()).nameExists("sort names"));
        for (PluginInfo listed : PluginManager.getLoadablePlugins()) {
            // Every listed row needs an install file, since Uninstall removes that file.
            assertNotNull("the installed table's Uninstall needs the install file of " + listed, listed.getInstallFile());
        }
        // Places the same XML in the development folder under the data directory, so the same
        // operation is defined twice and could be offered under one id twice.
        File developmentCopy = new File(GeneiousDirectories.getDataDirectory(), "WrapperPluginDevelopment/Sort Names");
        developmentCopy.mkdirs();
        Files.copy(new File(info.getInstallFile(), "pluginWrapper.xml").toPath(), new File(developmentCopy, "pluginWrapper.xml").toPath());

        // DialogCloser collects the titles of dialogs shown while it is open; any title at all
        // fails the check below.
        try (DialogCloser dialogs = new DialogCloser(false)) {
            PluginManager.initialisePlugin(info.getPlugin(), info.getPlugin().getName(), info.getPluginDirectory());
            new WrapperPluginFolder(developmentCopy).start();
            // The pause gives dialogs raised during start-up time to show before the titles are
            // read.
            Thread.sleep(300);
            assertEquals("no clash of two operations with one id", Collections.emptyList(), dialogs.getTitles());
        }
        // The id pairs the name Sort Names with the authors value tests from the XML.
        assertNotNull(OperationRegistry.getOperationById("Sort_Names_tests"));

        PluginInstaller.uninstall(info);
        assertNull(OperationRegistry.getOperationById("Sort_Names_tests"));
        // The install file is the unpacked folder, the one the XML was copied from, and must be
        // deleted along with the operation.
        assertFalse(info.getInstallFile().exists());
    }

    /** One click on an installed plugin's Uninstall button asks once, also when the click's press and release come together. */
    @Test
    public void oneClickOnUninstallAsksOnce() throws Exception {
        // Gives this test its own empty data directory.
        GeneiousDirectories.setDataDirectory(Files.createTempDirectory("pluginData").toFile());
        AtomicInteger asked = new AtomicInteger();
        SwingUtilities.invokeAndWait(() -> {
            // The table is built on the event thread, as Swing components must be.
            PluginTable plugins = new PluginTable(Collections.singletonList(new PluginInfo(new HelloPlugin())), true, PluginTable.PluginControl.UNINSTALL_BUTTON);
            plugins.setPluginUninstalledListener(new PluginTable.UninstallListener() {
                public void uninstall(PluginInfo plugin) {
                    asked.incrementAndGet();
                }
            });
            JTable table = (JTable) plugins.getViewport().getView();
            // Sizing the table makes getCellRect return a real area to aim the clicks at.
            table.setSize(700, 100);
            Rectangle cell = table.getCellRect(0, table.getColumnCount() - 2, true); // Uninstall, then Info
            EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
            // Press, release and click are posted while this runnable still holds the event
            // thread, so they are dispatched back to back once it returns, the way one quick click
            // arrives; only the press carries the button-down mask.
            for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                int modifiers = id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0;
                queue.postEvent(new MouseEvent(table, id, System.currentTimeMillis(), modifiers, cell.x + 5, cell.y + 5, 1, false, MouseEvent.BUTTON1));
            }
        });
        // The sleep lets the posted events run; a listener fired on both release and click would
        // make the count 2.
        Thread.sleep(1000);
        assertEquals(1, asked.get());
    }

    /** Plugin Info names each thing once, and closing it without a button (Escape, the window's close) is its Close. */
    @Test
    public void pluginInfoSaysEachThingOnceAndClosesWithoutError() throws Exception {
        // Exceptions from any thread, the event thread included, are gathered here, and the
        // previous handler is put back in finally.
        List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            SwingUtilities.invokeAndWait(() -> {
                JTable table = (JTable) new PluginTable(Collections.singletonList(new PluginInfo(new HelloPlugin())), true, PluginTable.PluginControl.UNINSTALL_BUTTON).getViewport().getView();
                table.setSize(700, 100);
                // Row 0, column 1 is clicked with a click count of 2, a double click, to open
                // Plugin Info.
                Rectangle cell = table.getCellRect(0, 1, true);
                Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED,
                        System.currentTimeMillis(), 0, cell.x + 5, cell.y + 5, 2, false, MouseEvent.BUTTON1));
            });
            Dialog info = DialogCloser.awaitShowing("Plugin Info");
            assertNotNull(info);
            JEditorPane pane = DialogCloser.find(info, JEditorPane.class, editor -> true);
            String text = pane.getDocument().getText(0, pane.getDocument().getLength());
            // split with limit -1 keeps trailing empty pieces, so pieces minus one counts matches
            // even at the end: a text ending in the description splits into two pieces, one match.
            assertEquals(text, 1, text.split("Installed by a test", -1).length - 1);
            // dispose closes the dialog without any button; the empty runnable after it waits
            // until the events queued before it have been handled, so exceptions from the close
            // are caught before the check.
            SwingUtilities.invokeAndWait(info::dispose);
            SwingUtilities.invokeAndWait(() -> { });
            assertEquals(Collections.emptyList(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
