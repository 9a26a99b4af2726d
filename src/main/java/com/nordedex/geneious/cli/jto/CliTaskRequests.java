package com.nordedex.geneious.cli.jto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of command line requests, read from JSON: <code>{"requests": [ ... ]}</code>. Each request names
 * its kind in the property "type" (see {@link CliTaskRequest}).
 */
public class CliTaskRequests {
    @JsonProperty("requests")
    private List<CliTaskRequest> requests = new ArrayList<CliTaskRequest>();

    public CliTaskRequests() {
    }

    public CliTaskRequests(List<CliTaskRequest> requests) {
        this.requests = requests;
    }

    public List<CliTaskRequest> getRequests() {
        return requests;
    }
}
