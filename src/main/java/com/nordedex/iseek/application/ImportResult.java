/*
 * Collects the outcome of an import. It holds either a success flag tied to a destination database
 * service, or a failure message with an optional exception, together with the source-to-target URN
 * pairs recorded as documents are imported. The three factory methods fix which of these fields
 * are set. addMapping keeps three lookup tables in step so that a mapping can be found from either
 * URN. showResult presents a failure to the user and does nothing for a result without a message.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.DebugLog;

public class ImportResult {

    /**
     * One imported document: its source URN, the URN it received in the target, and its position
     * in the import order.
     */
    static class UrnMapping {
        final URN source;
        final URN target;
        final int index;

        private UrnMapping(URN source, URN target, int index) {
            this.source = source;
            this.target = target;
            this.index = index;
        }
    }

    /**
     * Insertion-ordered, so iteration follows the order in which addMapping was called.
     */
    private Map<URN, UrnMapping> mappingsBySource = new LinkedHashMap<URN, UrnMapping>();
    private Map<URN, UrnMapping> mappingsByTarget = new LinkedHashMap<URN, UrnMapping>();
    /**
     * Keyed by target with the source as value; Guava's BiMap rejects a put whose source is
     * already bound to a different target.
     */
    private BiMap<URN, URN> urnPairs = HashBiMap.create();
    private final String message;
    private final Exception failureCause;
    private final WritableDatabaseService service;
    private final boolean successful;

    public static ImportResult forService(WritableDatabaseService service) {
        return new ImportResult(true, null, null, service);
    }

    /**
     * Neither successful nor carrying a message, so showResult shows nothing for it.
     */
    public static ImportResult empty() {
        return new ImportResult(false, null, null, null);
    }

    public static ImportResult failure(String message, Exception failureCause) {
        // A failure needs a message, because showResult returns early without one.
        if(message == null) {
            throw new NullPointerException();
        }
        return new ImportResult(false, message, failureCause, null);
    }

    private ImportResult(boolean successful, String message, Exception failureCause, WritableDatabaseService service) {
        this.successful = successful;
        this.message = message;
        this.failureCause = failureCause;
        this.service = service;
    }

    /**
     * @return bidirectional map of URN pairs, keyed by target URN with the source URN as value.
     */
    public BiMap<URN, URN> getUrnPairs() {
        // Returns the live map, so later addMapping calls are visible through it.
        return urnPairs;
    }

    UrnMapping getMappingBySource(URN sourceUrn) {
        return mappingsBySource.get(sourceUrn);
    }

    UrnMapping getMappingByTarget(URN returnedUrn) {
        return mappingsByTarget.get(returnedUrn);
    }

    public void addMapping(URN source, URN target, int importIndex) {
        // A repeated source or target replaces the earlier entry in the matching plain map, and
        // both plain maps are updated before the BiMap put runs.
        UrnMapping mapping = new UrnMapping(source, target, importIndex);
        mappingsBySource.put(source, mapping);
        mappingsByTarget.put(target, mapping);
        urnPairs.put(target, source);
    }

    WritableDatabaseService getService() {
        return service;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getMessage() {
        return message;
    }

    public Exception getFailureCause() {
        return failureCause;
    }


    public void showResult() {
        if(message == null) {
            return;
        }
        // Under tests the failure is only logged and its stack trace printed, so no dialog blocks
        // the run.
        if(TestGeneious.isRunningTest()) {
            DebugLog.log("Import failed: " + message);
            if(failureCause != null) {
                failureCause.printStackTrace();
            }
            return;
        }
        if(failureCause != null) {
            Exception cause = failureCause;
            // Escape angle brackets so the message is not treated as markup.
            if (cause.getMessage() != null && (cause.getMessage().contains("<") || cause.getMessage().contains(">"))) {
                // The original exception stays attached as the cause of the wrapper.
                cause = new RuntimeException(cause.getMessage().replace("<", "&lt;").replace(">", "&gt;"), cause);
            }

            ErrorLogger.reportError(message, cause);
        } else {
            // Without an exception only the message is shown, in an information dialog.
            Dialogs.showMessageDialog(message, "Import Failed", null, Dialogs.DialogIcon.INFORMATION);
        }
    }
}
