package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.HashMap;
import java.util.Map;

/** Counts of what a list of sequences holds, without loading every sequence. */
public class SequenceListSummary {
    private int numberOfAnnotations;
    private final Map<String, Integer> annotationsByType = new HashMap<String, Integer>();

    /** A list of sequences that can give its summary. */
    public interface Provider {
        SequenceListSummary getSummary();
    }

    public SequenceListSummary(int numberOfAnnotations, Map<String, Integer> annotationsByType) {
        this.numberOfAnnotations = numberOfAnnotations;
        this.annotationsByType.putAll(annotationsByType);
    }

    public int getNumberOfAnnotations() {
        return numberOfAnnotations;
    }

    public int getNumberOfAnnotationsOfType(String type) {
        Integer count = annotationsByType.get(type);
        return count == null ? 0 : count;
    }
}
