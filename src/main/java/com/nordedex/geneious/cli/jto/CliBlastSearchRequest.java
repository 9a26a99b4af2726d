package com.nordedex.geneious.cli.jto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Run a sequence search with this program on the input sequences (JSON type "blastSearch").
 */
public class CliBlastSearchRequest extends CliTaskRequest {
    @JsonProperty("blastProgram")
    private String blastProgram;
    @JsonProperty("sequenceSelectionFile")
    private String sequenceSelectionFile;

    public String getBlastProgram() {
        return blastProgram;
    }

    /** @return the path of an XML sequence selection, or null */
    public String getSequenceSelectionFile() {
        return sequenceSelectionFile;
    }
}
