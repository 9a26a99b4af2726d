/*
 * Runs the owner frame's help panel check for viewer documents on a separate thread.
 */
package com.nordedex.iseek.application;

class HelpPanelCheckThread extends Thread {
    final ISeekFrame owner;

    HelpPanelCheckThread(ISeekFrame owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.helpPanel.checkViewerDocumentsExist();
    }
}
