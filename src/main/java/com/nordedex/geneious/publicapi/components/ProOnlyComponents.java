package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.License;

import javax.swing.*;
import java.awt.event.ActionEvent;

/** Components of features that need the full (Pro) licence. */
public class ProOnlyComponents {

    /**
     * A button that runs its action only with a Pro licence; without one, pressing it explains that the
     * feature needs the licence and runs nothing. The licence is checked on every press.
     */
    public static class Button extends JButton {
        public Button(final GeneiousAction action) {
            super(action.getOptions().getToolbarName());
            setToolTipText(action.getDescription());
            addActionListener(e -> {
                if (License.isProVersion()) {
                    action.actionPerformed(new ActionEvent(Button.this, ActionEvent.ACTION_PERFORMED, e.getActionCommand()));
                } else {
                    Dialogs.showMessageDialog(action.getName() + " needs a licence.",
                            License.proOnlyName(action.getName()), Button.this, Dialogs.DialogIcon.INFORMATION);
                }
            });
            action.addPropertyChangeListener(evt -> {
                if ("enabled".equals(evt.getPropertyName())) {
                    setEnabled(action.isEnabled());
                }
            });
            setEnabled(action.isEnabled());
        }
    }
}
