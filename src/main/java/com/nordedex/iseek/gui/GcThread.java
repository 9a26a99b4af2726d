/*
 * Frees memory off the event thread by releasing cached memory, pausing, requesting garbage
 * collection and pausing again, then runs the owner's action on the Swing thread.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.privateapi.MemoryUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import javax.swing.SwingUtilities;

class GcThread extends Thread {
    final CleanupTask owner;

    GcThread(CleanupTask cleanupTask, String s) {
        super(s);
        this.owner = cleanupTask;
    }

    public void run() {
        MemoryUtilities.releaseCachedMemory();
        ThreadUtilities.sleep(100);
        System.gc();
        ThreadUtilities.sleep(200);
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    owner.action.run();
                    // The busy flag is cleared only after the action has run, so it stays set for
                    // the whole cleanup.
                    owner.busy.set(false);
                }
            });
    }
}
