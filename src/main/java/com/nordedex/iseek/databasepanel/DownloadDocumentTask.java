package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.DocumentList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.doctable.DocumentTable;

/**
 * Puts a downloaded full document into the panel's table in place of its summary (the row with the
 * same URN), keeping the row selected if it was. Run on the download's executor; the table is changed
 * on the event dispatch thread.
 */
class DownloadDocumentTask implements Runnable {
    private final DatabaseServicePanel panel;
    private final AnnotatedPluginDocument downloadedDocument;

    DownloadDocumentTask(DatabaseServicePanel panel, AnnotatedPluginDocument downloadedDocument) {
        this.panel = panel;
        this.downloadedDocument = downloadedDocument;
    }

    public void run() {
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                DocumentTable table = panel.getDocumentTablePanel().getDocumentTable();
                DocumentList documents = table.getDocuments();
                AnnotatedPluginDocument summary = null;
                for (AnnotatedPluginDocument document : DocumentList.DocumentListUtils.copyDocuments(documents)) {
                    if (document.getURN().equals(downloadedDocument.getURN())) {
                        summary = document;
                        break;
                    }
                }
                boolean wasSelected = summary != null && table.getSelectedDocuments().contains(summary);
                if (summary != null) {
                    documents.remove(summary);
                }
                table.addDocument(downloadedDocument, null, wasSelected);
            }
        });
    }
}
