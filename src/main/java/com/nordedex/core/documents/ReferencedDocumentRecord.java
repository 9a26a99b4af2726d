package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;

/**
 * A reference from one document to another: the URN and the revision of the referenced document
 * when the reference was made (-1 when unknown). Stored as "urn;revision".
 */
public final class ReferencedDocumentRecord {
    private static final char SEPARATOR = ';';
    private final URN urn;
    private final int revisionNumber;

    public ReferencedDocumentRecord(URN urn, int revisionNumber) {
        this.urn = urn;
        this.revisionNumber = revisionNumber;
    }

    /**
     * Parses the form written by toString(); a bare URN gives revision -1.
     * @throws IllegalArgumentException if the record is malformed
     */
    public ReferencedDocumentRecord(String record) {
        int separator = record.lastIndexOf(SEPARATOR);
        try {
            if (separator < 0) {
                this.urn = new URN(record);
                this.revisionNumber = -1;
            } else {
                this.urn = new URN(record.substring(0, separator));
                this.revisionNumber = Integer.parseInt(record.substring(separator + 1));
            }
        } catch (MalformedURNException | NumberFormatException e) {
            throw new IllegalArgumentException("Bad document reference " + record, e);
        }
    }

    public URN getUrn() {
        return urn;
    }

    public int getRevisionNumber() {
        return revisionNumber;
    }

    @Override
    public String toString() {
        return urn.toString() + SEPARATOR + revisionNumber;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReferencedDocumentRecord && urn.equals(((ReferencedDocumentRecord) o).urn)
                && revisionNumber == ((ReferencedDocumentRecord) o).revisionNumber;
    }

    @Override
    public int hashCode() {
        return urn.hashCode() * 31 + revisionNumber;
    }
}
