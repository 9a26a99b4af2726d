package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers which service each retrieved summary document came from, so the full document can be
 * downloaded from it later. The service is kept by its unique id and found again in the service tree.
 */
public final class SourceLookup {

    public enum SourceNotFoundReason {
        /** The documents come from more than one service. */
        DifferentSourceServices,
        /** A document has no recorded source. */
        NoSourceService,
        /** The source service is not in the tree or not available. */
        SourceServiceNotAvailable
    }

    /**
     * The common source of some documents, or why there is none.
     */
    public static final class Result {
        private final DatabaseService service;
        private final SourceNotFoundReason notFoundReason;

        Result(DatabaseService service, SourceNotFoundReason notFoundReason) {
            this.service = service;
            this.notFoundReason = notFoundReason;
        }

        /** @return the source, or null */
        public DatabaseService getService() {
            return service;
        }

        /** @return why there is no source, or null if there is one */
        public SourceNotFoundReason getNotFoundReason() {
            return notFoundReason;
        }
    }

    private static final Map<URN, String> sourceIds = new ConcurrentHashMap<URN, String>();

    private SourceLookup() {
    }

    public static void setSourceService(AnnotatedPluginDocument document, DatabaseService service) {
        if (service == null) {
            sourceIds.remove(document.getURN());
        } else {
            sourceIds.put(document.getURN(), service.getUniqueID());
        }
    }

    /** Same as {@link #setSourceService}. */
    public static void setSource(AnnotatedPluginDocument document, DatabaseService service) {
        setSourceService(document, service);
    }

    /**
     * @return the summary documents among <code>documents</code>
     */
    public static List<AnnotatedPluginDocument> getSummaries(Collection<AnnotatedPluginDocument> documents) {
        List<AnnotatedPluginDocument> summaries = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument document : documents) {
            if (SummaryDocument.class.isAssignableFrom(document.getDocumentClass())) {
                summaries.add(document);
            }
        }
        return summaries;
    }

    public static Result lookup(List<AnnotatedPluginDocument> documents) {
        Set<String> ids = new HashSet<String>();
        for (AnnotatedPluginDocument document : documents) {
            String id = sourceIds.get(document.getURN());
            if (id == null) {
                return new Result(null, SourceNotFoundReason.NoSourceService);
            }
            ids.add(id);
        }
        if (ids.size() != 1) {
            return new Result(null, ids.isEmpty() ? SourceNotFoundReason.NoSourceService : SourceNotFoundReason.DifferentSourceServices);
        }
        ServiceEvents node = ServicePanelManager.getServiceById(ids.iterator().next());
        if (node == null || !node.isActive() || !(node.getService() instanceof DatabaseService)) {
            return new Result(null, SourceNotFoundReason.SourceServiceNotAvailable);
        }
        return new Result((DatabaseService) node.getService(), null);
    }

    /**
     * @return why the documents have no common available source, or null if they have one
     */
    public static SourceNotFoundReason getSourceNotFoundReason(List<AnnotatedPluginDocument> documents) {
        return lookup(documents).getNotFoundReason();
    }
}
