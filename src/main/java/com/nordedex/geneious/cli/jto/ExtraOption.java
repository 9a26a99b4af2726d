package com.nordedex.geneious.cli.jto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A value for one option of a request: <code>{"name": ..., "value": ..., "inputDocumentFiles": [...]}</code>.
 * Documents imported from the input document files are given to the option (a document selection, or the
 * documents a tag refers to).
 */
public class ExtraOption {
    @JsonProperty("name")
    private String name;
    @JsonProperty("value")
    private String valueAsString;
    @JsonProperty("inputDocumentFiles")
    private List<String> inputDocumentFiles = new ArrayList<String>();

    public ExtraOption() {
    }

    public ExtraOption(String name, String valueAsString, List<String> inputDocumentFiles) {
        this.name = name;
        this.valueAsString = valueAsString;
        this.inputDocumentFiles = inputDocumentFiles;
    }

    public String getName() {
        return name;
    }

    public String getValueAsString() {
        return valueAsString;
    }

    public List<String> getInputDocumentFiles() {
        return inputDocumentFiles;
    }
}
