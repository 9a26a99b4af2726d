/*
 * Plugs a help button factory into the collapsed-node label painter. install() registers the
 * single shared instance as the painter's implementation, and get() then builds each button
 * through the GUI utilities' createHelpButton with the given help id and tooltip.
 */
package jebl.gui.trees.treeviewer.painters;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.obfuscation.DontObfuscateClassName;

import javax.swing.JButton;

public class GeneiousHelpButtonGetter extends CollapsedNodeLabelPainter.HelpButtonGetter.Factory implements DontObfuscateClassName {

    public static void install() {
        CollapsedNodeLabelPainter.HelpButtonGetter.setImplementation(instance);
    }

    private static GeneiousHelpButtonGetter instance = new GeneiousHelpButtonGetter();

    private GeneiousHelpButtonGetter() {
    }

    protected JButton get(String helpId, String tooltip) {
        return GuiUtilities.createHelpButton(helpId, tooltip);
    }


}
