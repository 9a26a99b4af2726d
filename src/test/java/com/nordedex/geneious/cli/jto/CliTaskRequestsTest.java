/*
 * Checks that Jackson reads a JSON batch into CliTaskRequests, building each request as the
 * concrete class its "type" property names. It also checks that an unknown type is rejected and
 * that a bare JSON array is read into ExtraOption objects. Properties absent from a request's JSON
 * are expected to come back null.
 */
package com.nordedex.geneious.cli.jto;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Batch requests are read from JSON into the request kind that their "type" names.
 */
public class CliTaskRequestsTest {
    /**
     * JUnit builds a new test object per test method, so each test gets its own mapper with
     * default configuration.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    public void eachRequestIsReadAsItsKind() throws Exception {
        // A documentOperation with two direct inputs and an extra options file, followed by an
        // addDatabase with one input. Neither sets sequenceSelectionFile, and the addDatabase sets
        // no extraOptionsFile.
        String json = "{\"requests\": ["
                + "{\"type\": \"documentOperation\", \"uniqueId\": \"op1\", \"outputFile\": \"a.geneious\", \"exceptionFile\": \"a.txt\","
                + " \"directInputFiles\": [\"in1.fasta\", \"in2.fasta\"], \"extraOptionsFile\": \"extra.json\"},"
                + "{\"type\": \"addDatabase\", \"searchSuperServiceId\": \"svc\", \"databaseName\": \"db\", \"databaseTypeString\": \"PROTEIN\","
                + " \"outputFile\": \"b.geneious\", \"exceptionFile\": \"b.txt\", \"directInputFiles\": [\"db.fasta\"]}"
                + "]}";
        List<CliTaskRequest> requests = mapper.readValue(json, CliTaskRequests.class).getRequests();
        assertEquals(2, requests.size());
        // The casts throw ClassCastException if the wrong request class was chosen for either
        // element.
        CliDocumentOperationRequest operation = (CliDocumentOperationRequest) requests.get(0);
        assertEquals("op1", operation.getUniqueId());
        assertEquals(Arrays.asList("in1.fasta", "in2.fasta"), operation.getDirectInputFiles());
        assertEquals("extra.json", operation.getExtraOptionsFile());
        assertNull(operation.getSequenceSelectionFile());
        CliAddDatabaseRequest addDatabase = (CliAddDatabaseRequest) requests.get(1);
        assertEquals("PROTEIN", addDatabase.getDatabaseTypeString());
        assertEquals("b.txt", addDatabase.getExceptionFile());
        assertNull(addDatabase.getExtraOptionsFile());
    }

    @Test(expected = JsonMappingException.class)
    public void aRequestOfUnknownKindIsRejected() throws Exception {
        // "formatDisk" names no request kind, so reading must throw JsonMappingException; the test
        // passes only if it does.
        mapper.readValue("{\"requests\": [{\"type\": \"formatDisk\", \"outputFile\": \"a\"}]}", CliTaskRequests.class);
    }

    @Test
    public void extraOptionsAreReadFromAnArray() throws Exception {
        // Passing a plain List.class would leave the elements as maps, because of type erasure.
        // constructCollectionType tells Jackson to build each element as an ExtraOption.
        List<ExtraOption> options = mapper.readValue("[{\"name\": \"reference\", \"value\": \"x\", \"inputDocumentFiles\": [\"ref.fasta\"]}]",
                mapper.getTypeFactory().constructCollectionType(List.class, ExtraOption.class));
        assertEquals("reference", options.get(0).getName());
        assertEquals("x", options.get(0).getValueAsString());
        assertTrue(options.get(0).getInputDocumentFiles().contains("ref.fasta"));
    }
}
