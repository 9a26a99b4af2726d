/*
 * A named dialog action whose performed callback returns true unconditionally and does no other
 * work.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;

class AcceptDialogAction extends Dialogs.DialogAction{
    AcceptDialogAction(String name) {
        super(name);
    }

    public boolean performed(GDialog dialog) {
        return true;
    }
}
