package com.nordedex.iseek.plugin.wrapperplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.nordedex.geneious.publicapi.components.DialogCloser;
import com.nordedex.iseek.plugin.PluginManager;

public class WrapperPluginEditorPage2Test {

    /** The wizard's "Command Line Options" help wraps its text to the dialog's width and opens at its top, so it can be read. */
    @Test
    public void commandLineOptionsHelpFitsTheScreen() throws Exception {
        PluginManager.registerFileHandlers(); // the FASTA exporter
        AtomicReference<AbstractButton> help = new AtomicReference<AbstractButton>();
        SwingUtilities.invokeAndWait(() -> help.set(DialogCloser.find(new WrapperPluginEditorPage2(new WrapperPluginData()).getComponent(), AbstractButton.class, button -> "Help".equals(button.getText()))));
        assertNotNull(help.get());
        SwingUtilities.invokeLater(help.get()::doClick);
        Dialog dialog = DialogCloser.awaitShowing("Command Line Options");
        assertNotNull(dialog);
        int width = dialog.getWidth();
        JScrollPane scroll = DialogCloser.find(dialog, JScrollPane.class, pane -> true);
        assertNotNull(scroll);
        assertEquals(0, scroll.getVerticalScrollBar().getValue());
        SwingUtilities.invokeAndWait(dialog::dispose);
        assertTrue("width " + width, width < 800);
    }
}
