/*
 * Stops an agent's search when a cancel event arrives. If the agent's cancel flag is set, its
 * pending listeners are dropped. If the agent instead reports itself cancelled, those listeners
 * are first fired on their own thread. In either case the owner gets an empty listener manager and
 * its search is stopped.
 */
package com.nordedex.iseek.standard.agents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.virion.jam.util.SimpleListenerManager;

class CancelActionListener implements ActionListener {

    final QueryAgent owner;
    CancelActionListener(QueryAgent owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        if(owner.cancelFlag.get()) {
            owner.listenerManager = new SimpleListenerManager();
            owner.search.stop();
        }
        else if(owner.isCanceled()) {
            // Notify the pending listeners on a separate thread
            final SimpleListenerManager pending = new SimpleListenerManager(owner.listenerManager);
            new Thread(new Runnable() {
                final SimpleListenerManager manager = pending;
                public void run() {
                    manager.fire();
                }
            }, "cancel agent search").start();

            owner.listenerManager = new SimpleListenerManager();
            owner.search.stop();
        }
    }
}
