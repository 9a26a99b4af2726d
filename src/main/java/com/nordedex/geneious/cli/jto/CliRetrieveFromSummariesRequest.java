package com.nordedex.geneious.cli.jto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Retrieve the full documents for the input summary documents from the search service of this program
 * (JSON type "retrieveFromSummaries").
 */
public class CliRetrieveFromSummariesRequest extends CliTaskRequest {
    @JsonProperty("blastProgram")
    private String blastProgram;

    public String getBlastProgram() {
        return blastProgram;
    }
}
