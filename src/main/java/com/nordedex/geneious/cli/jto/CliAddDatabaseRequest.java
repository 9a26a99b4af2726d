package com.nordedex.geneious.cli.jto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Add a sequence database to a search service (JSON type "addDatabase"). With a database type
 * ("databaseTypeString") the first input file is handed to the service as it is; without one the inputs
 * are imported and the type comes from the first document.
 */
public class CliAddDatabaseRequest extends CliTaskRequest {
    @JsonProperty("searchSuperServiceId")
    private String searchSuperServiceId;
    @JsonProperty("databaseName")
    private String databaseName;
    @JsonProperty("databaseTypeString")
    private String databaseTypeString;

    public String getSearchSuperServiceId() {
        return searchSuperServiceId;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /** @return NUCLEOTIDE, PROTEIN, NUCLEOTIDE_ALIGNMENT or PROTEIN_ALIGNMENT, or null */
    public String getDatabaseTypeString() {
        return databaseTypeString;
    }
}
