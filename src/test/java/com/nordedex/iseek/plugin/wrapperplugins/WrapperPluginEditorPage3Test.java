/*
 * Builds the third editor page on the Swing event thread, finds its "Add..." button and clicks it
 * through invokeLater, so the test thread stays free while the click handler shows the "Add
 * Option" dialog. The test thread then sends that dialog a window-closing event. Once the event
 * queue has been flushed, it checks that no dialog is left showing and that the plugin data holds
 * no options.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.nordedex.geneious.publicapi.components.DialogCloser;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

public class WrapperPluginEditorPage3Test {

    /** Closing the "Add Option" window cancels: no option is added and no "switch cannot be empty" message shows. */
    @Test
    public void closingAddOptionAddsNothing() throws Exception {
        WrapperPluginData data = new WrapperPluginData();
        data.setSupportedAlphabets(Arrays.asList(SequenceDocument.Alphabet.NUCLEOTIDE));
        // The AtomicReference carries the button out of the event-thread lambda, which can only
        // capture effectively final locals.
        AtomicReference<AbstractButton> add = new AtomicReference<AbstractButton>();
        SwingUtilities.invokeAndWait(() -> {
            JComponent page = new WrapperPluginEditorPage3(data).getComponent();
            add.set(DialogCloser.find(page, AbstractButton.class, button -> "Add...".equals(button.getText())));
        });
        assertNotNull(add.get());
        SwingUtilities.invokeLater(add.get()::doClick);
        Dialog addOption = DialogCloser.awaitShowing("Add Option");
        assertNotNull(addOption);
        SwingUtilities.invokeAndWait(() -> addOption.dispatchEvent(new WindowEvent(addOption, WindowEvent.WINDOW_CLOSING)));
        SwingUtilities.invokeAndWait(() -> { }); // a message would be showing by now
        List<String> showing = new ArrayList<String>();
        // Window.getWindows also returns hidden and disposed windows, so only dialogs that are
        // still showing are collected.
        for (Window window : Window.getWindows()) {
            if (window instanceof Dialog && window.isShowing()) showing.add(((Dialog) window).getTitle());
        }
        assertEquals(new ArrayList<String>(), showing);
        assertEquals(0, data.getOptions().getOptions().size());
    }
}
