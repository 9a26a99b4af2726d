// Stand-in for the JEBL tree viewer's CollapsedNodeLabelPainter (jebl.gui.trees.treeviewer.painters),
// in the modified form this program calls: only its help-button hook. Written from the callers in
// this tree, not from the library's source.
package jebl.gui.trees.treeviewer.painters;

import javax.swing.JButton;

public class CollapsedNodeLabelPainter {

    /** Where the painter gets the help button it shows. */
    public static class HelpButtonGetter {
        private static Factory implementation;

        public static void setImplementation(Factory factory) {
            implementation = factory;
        }

        /** Makes help buttons. */
        public abstract static class Factory {
            protected abstract JButton get(String helpId, String tooltip);
        }
    }
}
