package com.nordedex.geneious.plugins;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;

import java.awt.event.ActionEvent;

/**
 * An action of the program's own. A licensed-only one does not run without a licence. It can be semi-disabled: it stays clickable, but then only tells the user why it
 * can't run instead of running.
 */
public abstract class NordedexAction extends GeneiousAction {
    private volatile boolean semiDisabled;
    private volatile String semiDisabledMessage;

    public NordedexAction(GeneiousActionOptions options) {
        super(options);
    }

    /**
     * Does what the action is for (not called while semi-disabled).
     */
    public abstract void actionDone(ActionEvent event);

    /**
     * A licensed-only action is refused without a licence; a semi-disabled one only says why it can't run.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        GeneiousActionOptions options = getOptions();
        if (options != null && options.isProOnly() && !License.isProVersion()) {
            Dialogs.showMessageDialog(getName() + " is " + License.restrictedName(false) + " because you don't have an active license.",
                    License.proOnlyName(getName()));
            return;
        }
        if (semiDisabled) {
            String message = semiDisabledMessage;
            Dialogs.showMessageDialog(message == null ? getName() + " can't be used on the current selection." : message, getName());
            return;
        }
        actionDone(event);
    }

    public boolean isSemiDisabled() {
        return semiDisabled;
    }

    public void setSemiDisabled(boolean semiDisabled) {
        boolean old = this.semiDisabled;
        this.semiDisabled = semiDisabled;
        firePropertyChange("semiDisabled", old, semiDisabled);
    }

    public String getSemiDisabledMessage() {
        return semiDisabledMessage;
    }

    public void setSemiDisabledMessage(String semiDisabledMessage) {
        this.semiDisabledMessage = semiDisabledMessage;
    }
}
