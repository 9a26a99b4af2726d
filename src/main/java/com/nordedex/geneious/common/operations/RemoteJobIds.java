package com.nordedex.geneious.common.operations;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * A remote job id is kept together with the id of the service that runs it: "serviceId" + SEPARATOR + "jobId".
 */
public final class RemoteJobIds {
    static final String SEPARATOR = "\t";

    private RemoteJobIds() {
    }

    public static String encode(GeneiousService service, String jobId) {
        return service.getUniqueID() + SEPARATOR + jobId;
    }

    /**
     * @return the id of the service in an encoded id, or null when it holds none
     */
    public static String getServiceId(String encoded) {
        int separator = encoded.indexOf(SEPARATOR);
        return separator < 0 ? null : encoded.substring(0, separator);
    }
}
