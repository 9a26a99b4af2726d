package com.nordedex.geneious.cli.jto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One command line request of a batch. In JSON the property "type" says which kind it is:
 * "documentOperation", "blastSearch", "addDatabase" or "retrieveFromSummaries". Every request names its
 * output file and exception file, its input files ("directInputFiles") and optionally a JSON file of
 * {@link ExtraOption}s ("extraOptionsFile").
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = CliDocumentOperationRequest.class, name = "documentOperation"),
        @JsonSubTypes.Type(value = CliBlastSearchRequest.class, name = "blastSearch"),
        @JsonSubTypes.Type(value = CliAddDatabaseRequest.class, name = "addDatabase"),
        @JsonSubTypes.Type(value = CliRetrieveFromSummariesRequest.class, name = "retrieveFromSummaries")
})
public abstract class CliTaskRequest {
    @JsonProperty("outputFile")
    private String outputFile;
    @JsonProperty("exceptionFile")
    private String exceptionFile;
    @JsonProperty("directInputFiles")
    private List<String> directInputFiles = new ArrayList<String>();
    @JsonProperty("extraOptionsFile")
    private String extraOptionsFile;

    public String getOutputFile() {
        return outputFile;
    }

    public String getExceptionFile() {
        return exceptionFile;
    }

    public List<String> getDirectInputFiles() {
        return directInputFiles;
    }

    /** @return the path of a JSON array of {@link ExtraOption}s, or null */
    public String getExtraOptionsFile() {
        return extraOptionsFile;
    }
}
