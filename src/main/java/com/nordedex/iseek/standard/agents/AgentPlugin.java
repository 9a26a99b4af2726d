/*
 * Adds an "Agents" entry to the View menu that opens one shared dialog hosting an
 * AgentControlPanel. The dialog is built on the first showDialog call and reused afterwards, and
 * initialize clears it so the next call builds a new one. Closing it or pressing Escape only hides
 * it. Its width and height are saved to user preferences on every resize and read back the next
 * time it is built.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

import org.virion.jam.framework.JeblDialog;

public class AgentPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by every showDialog call: null until the first call builds it, and set back to null
     * by initialize.
     */
    private static JDialog dialog;

    private static final String WIDTH_PREF_KEY = "agentDialogWidth";
    private static final String HEIGHT_PREF_KEY = "agentDialogHeight";

    /**
     * Width and height are stored under the two keys below in the user preference node for this
     * package, so they carry over between sessions.
     */
    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(AgentPlugin.class);
    }

    /**
     * @return The name of the plugin.
     */
    public String getName() {
        return "Agents";
    }

    /**
     * Clearing the static dialog makes the next showDialog build a fresh dialog and panel instead
     * of reusing one from an earlier initialization.
     */
    public void initialize(File pluginFile, File userDataDirectory) {
        dialog = null;
    }


    /**
     * @return A short description of what the plugin does.
     */
    public String getDescription() {
        return "Scheduled searches that run automatically and retrieve new documents";
    }

    public String getVersion() {
        return ProductInfo.getVersion();
    }

    /**
     * @return The highest version of the API for which this plugin is compatible.
     */
    public int getMaximumApiVersion() {
        return Geneious.getMajorApiVersion();
    }

    /**
     * @return The <b>lowest</b> version of the API for which this plugin is designed.
     */
    public String getMinimumApiVersion() {
        return Geneious.getApiVersion();
    }

    private static final class AgentOperation extends DocumentAction {

        public GeneiousActionOptions getActionOptions() {
            // Puts the action under the View main menu with the agent icon; the remaining
            // arguments are passed to NordedexActionOptions as they stand.
            return new NordedexActionOptions("Agents", "Automatically keep your data up to date using agents."
                    , StandardIcons.agent.getIcons(), null, GeneiousActionOptions.MainMenu.View, false, true, null, false,
                    0.15);
        }

        public String getHelp() {
            return null;
        }

        public void actionPerformed(AnnotatedPluginDocument[] annotatedPluginDocuments) {
            // Swing components should be created and shown on the event dispatch thread, so
            // showDialog is routed through ThreadUtilities.invokeNowOrLater rather than called
            // directly.
            ThreadUtilities.invokeNowOrLater(
                    new Runnable() {
                        public void run() {
                            showDialog();
                        }
                    }
            );
        }

        public DocumentSelectionSignature[] getSelectionSignatures() {
            // An empty array, so the action asks for no particular document selection.
            return new DocumentSelectionSignature[0];
        }
    }


    @Override
    public DocumentAction[] getDocumentActions() {
        return new DocumentAction[] {new AgentOperation()};
    }

    /**
     * Builds the dialog on the first call only; later calls skip straight to making the existing
     * instance visible and returning it.
     */
    public static JDialog showDialog() {
        if(dialog == null) {
            dialog = new JeblDialog(GuiUtilities.getMainFrame(), "Agents");
            final AgentControlPanel panel = new AgentControlPanel();
            Container contentPane = dialog.getContentPane();
            contentPane.setLayout(new BorderLayout());
            contentPane.add(panel, BorderLayout.CENTER);
            // Hiding rather than disposing keeps the same window, and the panel inside it, for the
            // next showDialog call.
            dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

            Preferences prefs = getPreferences();
            // Falls back to 700 by 500 when no size has been saved yet.
            dialog.setSize(prefs.getInt(WIDTH_PREF_KEY, 700), prefs.getInt(HEIGHT_PREF_KEY, 500));
            dialog.setLocationRelativeTo(GuiUtilities.getMainFrame());
            dialog.addComponentListener(new ComponentAdapter() {

                public void componentResized(ComponentEvent e) {
                    Preferences prefs = getPreferences();
                    prefs.putInt(WIDTH_PREF_KEY, dialog.getWidth());
                    prefs.putInt(HEIGHT_PREF_KEY, dialog.getHeight());
                }
            });

            panel.getActionMap().put("escape_close", new AbstractAction(){
                public void actionPerformed(ActionEvent actionevent) {
                    dialog.setVisible(false);
                }
            });
            // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child of the panel has focus;
            // like the close button, it hides the dialog instead of disposing it.
            InputMap inputs = panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
            inputs.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape_close");
        }

        dialog.setVisible(true);
        return dialog;
    }
}
