/*
 * Builds page 2 of the wrapper editor on the Swing event thread and checks it. One test checks
 * that building the page leaves a plugin's two output rows in the data, in order. The other opens
 * the page's command line help and checks the dialog's width and scroll position. Both register
 * the file handlers first.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.nordedex.geneious.publicapi.components.DialogCloser;
import com.nordedex.iseek.plugin.PluginManager;

public class WrapperPluginEditorPage2Test {

    /** A plugin that writes two output files opens on this page with a row for each, which the page keeps. */
    @Test
    public void aPluginWithTwoOutputsKeepsBoth() throws Exception {
        PluginManager.registerFileHandlers();
        WrapperPluginData data = new WrapperPluginData();
        data.setPluginType(WrapperPluginData.PluginType.TreeBuilder);
        data.setOutputs(new ArrayList<WrapperPluginData.OutputSpec>(Arrays.asList(new WrapperPluginData.OutputSpec("tree.nwk", "[inputNames] Tree", "autoDetect", ""),
                new WrapperPluginData.OutputSpec("log.txt", "[inputNames] Log", "autoDetect", ""))));
        // The component is built on the event thread with invokeAndWait, so the outputs are read
        // only after the page has finished with the data.
        SwingUtilities.invokeAndWait(() -> new WrapperPluginEditorPage2(data).getComponent());
        List<String> files = new ArrayList<String>();
        for (WrapperPluginData.OutputSpec output : data.getOutputs()) {
            files.add(output.filename);
        }
        assertEquals(Arrays.asList("tree.nwk", "log.txt"), files);
    }

    /** The wizard's "Command Line Options" help wraps its text to the dialog's width and opens at its top, so it can be read. */
    @Test
    public void commandLineOptionsHelpFitsTheScreen() throws Exception {
        PluginManager.registerFileHandlers(); // the FASTA exporter
        AtomicReference<AbstractButton> help = new AtomicReference<AbstractButton>();
        SwingUtilities.invokeAndWait(() -> help.set(DialogCloser.find(new WrapperPluginEditorPage2(new WrapperPluginData()).getComponent(), AbstractButton.class, button -> "Help".equals(button.getText()))));
        assertNotNull(help.get());
        // invokeLater clicks without waiting, so the test thread stays free to wait for the dialog
        // even if the click blocks while it is open.
        SwingUtilities.invokeLater(help.get()::doClick);
        Dialog dialog = DialogCloser.awaitShowing("Command Line Options");
        assertNotNull(dialog);
        int width = dialog.getWidth();
        JScrollPane scroll = DialogCloser.find(dialog, JScrollPane.class, pane -> true);
        assertNotNull(scroll);
        assertEquals(0, scroll.getVerticalScrollBar().getValue());
        // The dialog is disposed before the width check, so a failing assertion does not leave it
        // open.
        SwingUtilities.invokeAndWait(dialog::dispose);
        assertTrue("width " + width, width < 800);
    }
}
