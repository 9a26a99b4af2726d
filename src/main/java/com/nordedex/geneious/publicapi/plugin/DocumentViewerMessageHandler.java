package com.nordedex.geneious.publicapi.plugin;

import org.jdom.Element;

/**
 * Passes messages between viewers of the same documents (e.g. a sequence selection made in one viewer
 * shown in the others). The plain handler handles nothing; viewers override what they understand.
 * Each method returns whether the message was handled.
 */
public class DocumentViewerMessageHandler {
    /**
     * @param message      the message content
     * @param senderName   who sent it (shown in status messages)
     * @param isVolatile   true when the receiving panel may switch to the viewer that handles it
     */
    public boolean handleMessage(Element message, String senderName, boolean isVolatile) {
        return false;
    }

    /**
     * @param selection  the sequences and residues selected
     * @param senderName who made the selection
     */
    public boolean setSequenceSelection(SequenceSelection selection, String senderName) {
        return false;
    }
}
