/*
 * Groups several sequence alignments in one document and hands them out as a single list.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.List;

/** Several alignments in one document. */
public interface SequenceAlignmentListDocument extends PluginDocument {
    List<SequenceAlignmentDocument> getAlignments();
}
