package com.nordedex.iseek.plugin.wrapperplugins;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.nordedex.iseek.plugin.PluginManager;

public class WrapperPluginEditorPage2Test {

    /** The wizard's "Command Line Options" help wraps its text to the dialog's width, so it can be read on the screen. */
    @Test
    public void commandLineOptionsHelpFitsTheScreen() throws Exception {
        PluginManager.registerFileHandlers(); // the FASTA exporter
        AtomicReference<AbstractButton> help = new AtomicReference<AbstractButton>();
        SwingUtilities.invokeAndWait(() -> help.set(findHelp(new WrapperPluginEditorPage2(new WrapperPluginData()).getComponent2())));
        assertNotNull(help.get());
        SwingUtilities.invokeLater(help.get()::doClick);
        Dialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++, Thread.sleep(50)) {
            for (Window window : Window.getWindows()) {
                if (window instanceof Dialog && window.isShowing() && "Command Line Options".equals(((Dialog) window).getTitle())) dialog = (Dialog) window;
            }
        }
        assertNotNull(dialog);
        int width = dialog.getWidth();
        SwingUtilities.invokeAndWait(dialog::dispose);
        assertTrue("width " + width, width < 800);
    }

    private static AbstractButton findHelp(Container container) {
        for (Component child : container.getComponents()) {
            if (child instanceof AbstractButton && "Help".equals(((AbstractButton) child).getText())) return (AbstractButton) child;
            AbstractButton found = child instanceof Container ? findHelp((Container) child) : null;
            if (found != null) return found;
        }
        return null;
    }
}
