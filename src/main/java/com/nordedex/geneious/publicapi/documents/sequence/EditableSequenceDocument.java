package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.List;

/** A sequence whose topology and annotations can be changed. */
public interface EditableSequenceDocument extends SequenceDocument {
    void setCircular(boolean circular);

    void setAnnotations(List<SequenceAnnotation> annotations);
}
