/*
 * Runs on its own thread to select the documents named by a parsed URN link. Each URN string is
 * parsed and looked up, with found and missing URNs collected separately. Missing ones are
 * reported together in one HTML dialog, and then the found ones are selected.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.List;

class UrlDocumentSelector extends Thread {
    final GeneiousUrlHandler.ParsedUrl parsedUrl;

    UrlDocumentSelector(GeneiousUrlHandler.ParsedUrl parsedUrl, String name) {
        super(name);
        this.parsedUrl = parsedUrl;
    }

    public void run() {
        List<URN> foundUrns = new ArrayList<URN>();
        List<URN> missingUrns = new ArrayList<URN>();
        // handleUrl starts this thread only when url is null, which means the URN list is set.
        for (String urnString : parsedUrl.urns) {
            try {
                URN urn = new URN(urnString);
                if (DocumentUtilities.getDocumentByURN(urn) != null) {
                    foundUrns.add(urn);
                } else {
                    missingUrns.add(urn);
                }
            } catch (MalformedURNException e) {
                // One malformed URN stops the whole selection, including URNs already found.
                Dialogs.showMessageDialog(e.getMessage());
                return;
            }
        }
        // Missing documents do not block the others. For example, with URNs A and B where only A
        // exists, the dialog lists B and A is still selected.
        if (missingUrns.size() > 0) {
            StringBuilder message = new StringBuilder("<html><b>Some of the linked documents could not be found.</b><br>" +
                    "<br>" +
                    "If the documents may be on a shared database then make sure the database is connected.<br>" +
                    "<br>" +
                    "URNs:<br>" +
                    "<br>");
            for (URN urn : missingUrns) {
                message.append(urn).append("<br>");
            }
            message.append("</html>");
            Dialogs.showMessageDialog(message.toString(), "Unable to Locate Documents");
        }
        // Also called when nothing was found, in which case the list is empty.
        DocumentUtilities.selectDocuments(foundUrns);
    }
}
