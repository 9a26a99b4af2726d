package com.nordedex.geneious.cli.jto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Run the operation with this unique id on the input documents (JSON type "documentOperation").
 */
public class CliDocumentOperationRequest extends CliTaskRequest {
    @JsonProperty("uniqueId")
    private String uniqueId;
    @JsonProperty("sequenceSelectionFile")
    private String sequenceSelectionFile;

    public String getUniqueId() {
        return uniqueId;
    }

    /** @return the path of an XML sequence selection, or null */
    public String getSequenceSelectionFile() {
        return sequenceSelectionFile;
    }
}
